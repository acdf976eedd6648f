/*
 * Robolectric tests of adding people to a group's live call. In each one, Peers registered with
 * the backend create the group with the app's user as a member, and the app opens that group's
 * call. Each test waits on the static GroupCallActivity.mCallState for SERVER_CONNECTED, lets a
 * Peer connect its session, then waits for CONNECTED. It then walks the +Bud screens, confirms
 * with the check menu item, waits for that screen to finish and reads the group back from the
 * backend. row polls a RecyclerView, laying it out each time, until a row with the given title has
 * a view holder.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.PendingIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupMembersActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity;
import co.pridania.thebudapp.ui.activity.PlusBudActivity;
import co.pridania.thebudapp.ui.activity.PlusBudOrganizationActivity;
import co.pridania.thebudapp.ui.fragment.GroupCallFragment.CallState;
import co.pridania.thebudapp.ui.fragment.GroupSelectFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlusBudTest extends AppTestBase {

    /** From a live call, the members view adds a person of the organisation to the call's group. */
    @Test
    public void addPersonToLiveCall() {
        // A LinkedHashMap keeps this seeding order. Cili (+3620015003) is not in the group at
        // first and is the person added later.
        Map<String, String> people = new LinkedHashMap<>();
        people.put("+3620015001", "Bela");
        people.put("+3620015002", "Anna");
        people.put("+3620015003", "Cili");
        backend.seedOrganization("Org 15", false, people);
        Peer bela = Peer.register(backend, "+3620015001", "Bela");
        // The group holds Bela as its creator and +3620015002, the number the app uses below.
        String groupId = bela.createGroup("Call 15", "+3620015002");
        GroupCallActivity call = GroupCallTest.openGroup("+3620015002");
        // The call reaches SERVER_CONNECTED first and goes CONNECTED only after another member
        // connects, so Bela's connect sits between the two waits.
        call.findViewById(R.id.fab_group_call_header).performClick();
        waitUntil("the server connection", 15000, () -> GroupCallActivity.mCallState == CallState.SERVER_CONNECTED);
        bela.call("session/connect.json", "group_id", groupId);
        waitUntil("the call to go live", 10000, () -> GroupCallActivity.mCallState == CallState.CONNECTED);

        // The members screen is reached from the participants icon, and its add_buds button opens
        // the organisation's people.
        call.findViewById(R.id.iv_participants).performClick();
        waitForActivity(GroupMembersActivity.class, 5000).get().findViewById(R.id.add_buds).performClick();
        PlusBudOrganizationActivity plus = waitForActivity(PlusBudOrganizationActivity.class, 5000).get();
        RecyclerView list = plus.findViewById(R.id.my_recycler_view);
        // Taps the row's inner content view rather than the row itself.
        row(list, "Cili").findViewById(R.id.content).performClick();
        // The check item commits the choice. Waiting for the screen to finish gives the request
        // time to reach the backend before the group is read.
        shadowOf(plus).clickMenuItem(R.id.menu_check);
        waitUntil("the screen to close", 10000, plus::isFinishing);
        // The group map is checked as text for Cili's number.
        assertTrue(bela.call("group/get.json", "group_id", groupId).toString().contains("+3620015003"));
    }

    /**
     * With a group: in a live call of one group, the older groups screen (opened through the
     * media service's notification) shows the call in its header, whose +Bud opens the choice of
     * people; ticking another group there adds that group's members to the call's group.
     */
    @Test
    public void addGroupToLiveCall() throws Exception {
        // Friends 15 holds the app's user (+3620015013) and +3620015014; these are the members
        // expected to end up in the live group.
        Peer cili = Peer.register(backend, "+3620015011", "Cili");
        String friendsId = cili.createGroup("Friends 15", "+3620015013", "+3620015014");
        Peer bela = Peer.register(backend, "+3620015012", "Bela");
        String groupId = bela.createGroup("Live 15", "+3620015013");
        RecyclerView groups = GroupCallTest.showGroups("+3620015013");
        // mCallState is a static field, so it is reset here so that the waits below see only this
        // call's changes.
        GroupCallActivity.mCallState = CallState.DISCONNECTED;
        row(groups, "Live 15").findViewById(R.id.group_layout).performClick();
        GroupCallActivity call = waitForActivity(GroupCallActivity.class, 5000).get();
        call.findViewById(R.id.fab_group_call_header).performClick();
        waitUntil("the server connection", 15000, () -> GroupCallActivity.mCallState == CallState.SERVER_CONNECTED);

        // While waiting for others, the user opens the media service's notification (the older
        // groups screen); Bela's connect makes the call live, which that screen's header shows.
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // The launch intent is a private method of MediaService, reached by reflection; sending
        // its PendingIntent opens the same screen the notification would.
        Method launch = MediaService.class.getDeclaredMethod("getDefaultLaunchActivityIntent");
        launch.setAccessible(true);
        ((PendingIntent) launch.invoke(service)).send();
        // The older groups screen is opened before Bela connects, so the header has to change
        // while the screen is open.
        GroupsActivity older = waitForActivity(GroupsActivity.class, 10000).get();
        bela.call("session/connect.json", "group_id", groupId);
        waitUntil("the call to go live", 10000, () -> GroupCallActivity.mCallState == CallState.CONNECTED);
        TextView header = older.findViewById(R.id.top_group_name);
        // The header shows the live call's group name, so "Live 15" means it noticed the call
        // going live.
        waitUntil("the call in the header", 15000, () -> header.getText().toString().equals("Live 15"));
        older.findViewById(R.id.top_group_plus_bud).performClick();
        PlusBudActivity plus = waitForActivity(PlusBudActivity.class, 5000).get();
        // If no GroupSelectFragment is found, list stays null; if there are several, the last one
        // wins.
        RecyclerView list = null;
        for (Fragment f : plus.getFragmentManager().getFragments()) {
            if (f instanceof GroupSelectFragment) {
                list = f.getView().findViewById(R.id.my_recycler_view);
            }
        }
        // Here the whole row view returned by row is clicked, not an inner view.
        row(list, "Friends 15").performClick();
        shadowOf(plus).clickMenuItem(R.id.menu_check);
        waitUntil("the screen to close", 10000, plus::isFinishing);
        // containsAll lets the live group hold more members than Friends (Bela at least); the
        // message prints both phone lists.
        List<String> friends = backend.groupPhones(friendsId, "members");
        assertTrue(friends + " in " + backend.groupPhones(groupId, "members"),
                backend.groupPhones(groupId, "members").containsAll(friends));
    }

    /** Waits for the list to show a row with this title, and returns the row. */
    private static View row(RecyclerView list, String title) {
        // A one-element array lets the lambda hand the found view out, since captured locals must
        // be effectively final.
        View[] found = new View[1];
        waitUntil(title + " in the list", 10000, () -> {
            // Measuring and laying out at a fixed 1000 by 2000 size on every poll makes the
            // RecyclerView bind holders. Positions laid out beyond that height have no holder, and
            // findViewHolderForAdapterPosition returns null for them.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                // The title must equal the title_group text exactly, not just contain it.
                if (h != null && title.equals(((TextView) h.itemView.findViewById(R.id.title_group)).getText().toString())) {
                    found[0] = h.itemView;
                    return true;
                }
            }
            return false;
        });
        // found[0] is set whenever the condition returned true.
        return found[0];
    }
}
