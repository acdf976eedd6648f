package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.showsText;

import android.app.PendingIntent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.ui.activity.CreateManageGroupActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderGroupsTest extends AppTestBase {

    /**
     * Jobs 6/7 (older screens): a registered member of a group opens the media service's
     * notification, which shows the older groups screen listing the groups from the backend, and
     * creates a group there through the older create screen.
     */
    @Test
    public void notificationOpensOlderGroupsScreen() throws Exception {
        String me = "+36206100001";
        registerMemberOfGroup(me, "Gina Six");
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // The pending intent the service puts on its notification (setContentIntent).
        Method launch = MediaService.class.getDeclaredMethod("getDefaultLaunchActivityIntent");
        launch.setAccessible(true);
        ((PendingIntent) launch.invoke(service)).send();

        GroupsActivity groups = waitForActivity(GroupsActivity.class, 10000).get();
        waitUntil("the group on the older groups screen", 15000,
                () -> showsText(groups.getWindow().getDecorView(), "Gina Six's group"));

        // Job 7 on the older create screen: the list's new-group button, a name, Done.
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.groups_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the new-group button", 5000, () -> groups.findViewById(R.id.bt_new_group) != null);
        groups.findViewById(R.id.bt_new_group).performClick();
        CreateManageGroupActivity create = waitForActivity(CreateManageGroupActivity.class, 10000).get();
        ((EditText) create.findViewById(R.id.textfield_et_label_name)).setText("Gina's new group");
        create.findViewById(R.id.bt_done).performClick();
        waitUntil("the group on the backend", 15000, () -> backend.groupsOf(me).stream()
                .anyMatch(g -> "Gina's new group".equals(g.get("name"))));
        waitUntil("the create screen to close", 10000, create::isFinishing);
    }
}
