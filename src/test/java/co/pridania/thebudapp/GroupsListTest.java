/*
 * Drives the groups screen against the test backend. A second registered member creates groups and
 * connects to their calls, the user registers through the screens, and the tests poll both the
 * list's adapter and its laid-out rows. `rowText` reads only rows the RecyclerView currently has
 * attached, so each lookup follows a scroll and waits until the wanted row is bound.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.fragment.GroupFragment_v3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GroupsListTest extends AppTestBase {

    /**
     * A user added to 16 groups by someone else registers and sees the groups screen: the
     * first page, the next page on scrolling down, and the group that the other member is
     * connected to shown live; a lower group whose call starts turns live and moves up.
     */
    @Test
    public void groupsListPagesAndLiveState() {
        String me = "+36206000001", other = "+36206000002";
        // Both numbers join the organization before either registers, so each can add the other to
        // groups.
        backend.seedOrganization("Org Six", false, Map.of(me, "Anna Six", other, "Olga Six"));
        Peer olga = Peer.register(backend, other, "Olga Six");
        List<String> ids = new ArrayList<>();
        // Sixteen groups is one more than the 15 the first page is expected to hold, so the
        // sixteenth can only arrive with the next page.
        for (int i = 1; i <= 16; i++) {
            ids.add(olga.createGroup("Six " + i, me));
        }
        // `ids.get(15)` is "Six 16", the last one created; the other member connecting there is
        // what should make that row show live.
        olga.call("session/connect.json", "group_id", ids.get(15));
        registerThroughScreen(me, "Anna Six");
        GroupsActivity_v3 activity = waitForActivity(GroupsActivity_v3.class, 15000).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.lv_group_list);
        GroupFragment_v3.GroupAdapter adapter = (GroupFragment_v3.GroupAdapter) list.getAdapter();
        // The test waits rather than asserts, because the list loads asynchronously after
        // registration.
        waitUntil("the first page", 15000, () -> adapter.getDataCount() == 15);

        // The scroll distance is far beyond the list's height, so the list lands at its end
        // whatever the row height; reaching the end is what asks for the next page.
        list.scrollBy(0, 100000);
        waitUntil("the next page", 15000, () -> adapter.getDataCount() == 16);

        list.scrollToPosition(0);
        // `rowText` gives null for a row that is not laid out, so this waits until the top rows
        // are bound again after the jump.
        waitUntil("the top of the list", 5000, () -> rowText(list, "Six 15", R.id.group_last_online) != null);
        String live = activity.getString(R.string.live_cap);
        assertEquals(live, rowText(list, "Six 16", R.id.group_last_online));
        // The neighbouring "Six 15" has no connected member, so it must show something other than
        // the live label.
        assertNotEquals(live, rowText(list, "Six 15", R.id.group_last_online));

        list.scrollBy(0, 100000);
        // "Six 1", the first group created, is expected at the bottom of the list.
        waitUntil("the lowest group", 5000, () -> rowText(list, "Six 1", R.id.group_last_online) != null);
        olga.call("session/connect.json", "group_id", ids.get(0));
        // The row dropping out of the bottom (`rowText` turning null) is how the move up is
        // detected.
        waitUntil("the group gone live leaves the bottom", 15000, () -> rowText(list, "Six 1", R.id.group_last_online) == null);
        list.scrollToPosition(0);
        // The count must still be 16, so the live group moved rather than being added again as a
        // second row.
        waitUntil("the group live at the top", 5000, () -> live.equals(rowText(list, "Six 1", R.id.group_last_online)) && adapter.getDataCount() == 16);
    }

    /**
     * The row of each group shows its last message, which another member sent while the
     * user was away, who sent it and how many messages the user missed.
     */
    @Test
    public void lastMessageShownInTheRow() throws Exception {
        String me = "+36200069001", other = "+36200069002";
        backend.seedOrganization("Org Six B", false, Map.of(me, "Anna Sixb", other, "Bela Sixb"));
        String[] groups = {"Sixb group", "Sixb second", "Sixb third"};
        for (int i = 0; i < groups.length; i++) {
            // Each group is seeded with its own peer, and group i gets i+1 messages numbered 0 to
            // i.
            ChatPeer bela = new ChatPeer(backend, other, "Bela Sixb", backend.seedGroup(groups[i], other, me));
            for (int n = 0; n <= i; n++) {
                bela.send("See you at " + groups[i] + " " + n);
            }
            // Copied into a final local so the lambda can use it.
            int sent = i + 1;
            // The peer is closed only once its received list holds at least as many entries as it
            // sent.
            waitUntil("the member's messages", 10000, () -> bela.received.size() >= sent);
            bela.close();
        }

        registerThroughScreen(me, "Anna Sixb");
        RecyclerView list = (RecyclerView) waitForActivity(GroupsActivity_v3.class, 15000).get().findViewById(R.id.lv_group_list);
        for (int i = 0; i < groups.length; i++) {
            // The last message of group i carries number i; for "Sixb third" (i = 2) it is "See
            // you at Sixb third 2".
            String group = groups[i], last = "See you at " + group + " " + i;
            waitUntil("the last message in the row of " + group, 15000, () -> last.equals(rowText(list, group, R.id.tv_description_message)));
            assertEquals("Bela:", rowText(list, group, R.id.tv_description_group));
            // The missed count is the number sent to that group: 1, 2 and 3.
            assertEquals(String.valueOf(i + 1), rowText(list, group, R.id.tv_group_message_count));
        }
    }

    /** A text of the row showing this group name, or null. */
    static String rowText(RecyclerView list, String groupName, int viewId) {
        // Only attached child views are scanned, not the adapter's data, so a group that is
        // scrolled off gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            if (title != null && groupName.equals(title.getText().toString())) {
                // The first row whose title equals the name wins, and its text in the view
                // `viewId` is returned.
                return ((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString();
            }
        }
        return null;
    }
}
