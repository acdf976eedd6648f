package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.showsText;

import android.app.PendingIntent;

import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.ui.activity.GroupsActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderGroupsTest extends AppTestBase {

    /**
     * Jobs 6/7 (older screens): a registered member of a group opens the media service's
     * notification, which shows the older groups screen listing the groups from the backend.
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
    }
}
