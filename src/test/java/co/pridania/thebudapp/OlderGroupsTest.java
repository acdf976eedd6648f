package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.showsText;

import android.app.PendingIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.ui.activity.CreateManageGroupActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.SettingsActivity;

import com.belravan.client.sdk.dataobjects.group.Group;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderGroupsTest extends AppTestBase {

    /**
     * Older screens: a registered member of a group opens the media service's
     * notification, which shows the older groups screen listing the groups from the backend; its
     * side menu leads to the older settings and create screens, and the user creates a group there
     * through the older create screen.
     */
    @Test
    public void notificationOpensOlderGroupsScreen() throws Exception {
        String me = "+36206100001";
        registerMemberOfGroup(me, "Gina Six");
        GroupsActivity groups = openOlderScreen("Gina Six's group");

        // The side menu, opened by the header's logo: new group, settings and share. No frames are
        // drawn here, so the test moves the menu's slide on as drawing would.
        groups.findViewById(R.id.top_group_logo).performClick();
        View drawer = groups.findViewById(R.id.drawer_layout);
        ListView menu = (ListView) groups.findViewById(R.id.navList);
        waitUntil("the side menu's entries", 5000, () -> {
            drawer.computeScroll();
            return menu.getChildCount() == 3 && showsText(menu, "New group") && showsText(menu, "Settings") && showsText(menu, "Share");
        });
        tapEntry(menu, "Settings");
        waitForActivity(SettingsActivity.class, 10000);
        tapEntry(menu, "New group");
        waitForActivity(CreateManageGroupActivity.class, 10000).pause().stop().destroy(); // the user goes back

        // The older create screen: the list's new-group button, a name, Done.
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

    /**
     * Older screen: the user joins their own group from the older list and renames it
     * through the header's manage button; the backend and the older screen then hold the new name.
     */
    @Test
    public void manageTopGroupFromOlderScreen() throws Exception {
        String me = "+3620007011";
        Peer.register(backend, "+3620007012", "Bodo Seven");
        Peer.register(backend, me, "Olga Seven").createGroup("Olga's team", "+3620007012");
        registerThroughScreen(me, "Olga Seven");
        waitForActivity(GroupsActivity_v3.class, 15000);
        GroupsActivity groups = joinOnOlderScreen("Olga's team");

        groups.findViewById(R.id.top_group_manage).performClick();
        CreateManageGroupActivity manage = waitForActivity(CreateManageGroupActivity.class, 10000).get();
        ((EditText) manage.findViewById(R.id.textfield_et_label_name)).setText("Olga's renamed team");
        manage.findViewById(R.id.bt_done).performClick();
        waitUntil("the new name on the backend", 15000,
                () -> "Olga's renamed team".equals(backend.groupsOf(me).get(0).get("name")));
        waitUntil("the manage screen to close", 10000, manage::isFinishing);
        Screens.returnResult(manage, groups);
        waitUntil("the new name on the older screen", 15000,
                () -> showsText(groups.getWindow().getDecorView(), "Olga's renamed team"));
    }

    /** Taps the side menu's entry that shows this title. */
    private static void tapEntry(ListView menu, String title) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (showsText(menu.getChildAt(i), title)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no side menu entry " + title);
    }

    /** Opens the older groups screen through the media service's notification, once it lists the group. */
    static GroupsActivity openOlderScreen(String groupName) throws Exception {
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // The pending intent the service puts on its notification (setContentIntent).
        Method launch = MediaService.class.getDeclaredMethod("getDefaultLaunchActivityIntent");
        launch.setAccessible(true);
        ((PendingIntent) launch.invoke(service)).send();
        GroupsActivity groups = waitForActivity(GroupsActivity.class, 10000).get();
        waitUntil("the group on the older groups screen", 15000,
                () -> showsText(groups.getWindow().getDecorView(), groupName));
        return groups;
    }

    /** Opens the older screen and taps the group in its list; the app connects to the group's call. */
    static GroupsActivity joinOnOlderScreen(String groupName) throws Exception {
        GroupsActivity groups = openOlderScreen(groupName);
        Screens.tapText(groups.findViewById(R.id.groups_list), groupName);
        waitUntil("the server connection", 15000,
                () -> App.preferenceManager.getConnectionState() == Group.ConnectionState.SERVER_CONNECTED);
        return groups;
    }
}
