/*
 * Checks the directory drawer on the groups screen. It lists the other users of the signed-in
 * user's organisation, a search field filters it, and tapping a row opens a one-to-one chat screen
 * backed by a server room. The same call screen then gets a new intent carrying a stored group,
 * and its header must switch to that group. names reads the titles of the laid-out rows, sorted,
 * so the assertions ignore list order.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.internal.MainDatabaseProxy;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DirectoryTest extends AppTestBase {

    /**
     * The drawer lists the other users of the user's organisation (not those of other
     * organisations), a search narrows the list, and a tap opens a one-to-one chat named after the other user;
     * a group opened on that screen afterwards shows its edit label again.
     */
    @Test
    public void directoryOpensOneToOneChat() {
        String me = "+36200200001";
        backend.seedOrganization("Directory org", false, Map.of(me, "Anna Dir", "+36200200002", "Bela Dir", "+36200200003", "Cili Dir"));
        // A second organisation is seeded so the directory can be seen to leave its user out.
        backend.seedOrganization("Other org", false, Map.of("+36200200004", "Dora Other"));
        String groupId = backend.seedGroup("Directory group", me);
        registerThroughScreen(me, "Anna Dir");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        groups.findViewById(R.id.iv_menu).performClick();
        RecyclerView users = (RecyclerView) groups.findViewById(R.id.my_recycler_view);
        // Exactly the two colleagues are expected: the user does not see their own entry.
        waitUntil("the organisation's users", 10000, () -> names(users).equals(List.of("Bela Dir", "Cili Dir")));

        ((EditText) groups.findViewById(R.id.et_search)).setText("cil");
        // The lowercase query "cil" matching "Cili Dir" shows the search ignores case.
        waitUntil("the search result", 10000, () -> names(users).equals(List.of("Cili Dir")));

        // The click goes to the row's content view, not the row itself.
        users.getChildAt(0).findViewById(R.id.content).performClick();
        ActivityController<GroupCallActivity> controller = waitForActivity(GroupCallActivity.class, 10000);
        GroupCallActivity call = controller.get();
        assertEquals("Cili Dir", ((TextView) call.findViewById(R.id.tv_group_name)).getText().toString());
        // The chat arrives in the "EXTRA_GROUP" extra; its type and the colleague's room
        // membership on the backend show a real one-to-one chat was made.
        SdkGroup chat = call.getIntent().getParcelableExtra("EXTRA_GROUP");
        assertEquals(Group.GroupType.ONE_ON_ONE, chat.getGroup().getType());
        assertEquals(true, backend.isRoomMember(chat.getGroup().getGroupId().getIdentifier(), backend.userId("+36200200003")));

        // The local database proxy is looked up by name through the app facade; the seeded group
        // must have been synced into it before it can be sent in an intent.
        MainDatabaseProxy db = (MainDatabaseProxy) Utils.getFacade().retrieveProxy("MainDatabaseProxy");
        waitUntil("the group in the local database", 5000, () -> db.getGroupDetailsById(new GroupId(groupId)) != null);
        // newIntent delivers the intent to the running call screen instead of starting another, so
        // the header must refresh for the new group.
        controller.newIntent(new Intent().putExtra("EXTRA_GROUP", db.getGroupDetailsById(new GroupId(groupId))));
        assertEquals("Directory group", ((TextView) call.findViewById(R.id.tv_group_name)).getText().toString());
        // For a regular group the edit label is shown again.
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_group_edit).getVisibility());
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        // A null comparator sorts the names in natural order.
        names.sort(null);
        return names;
    }
}
