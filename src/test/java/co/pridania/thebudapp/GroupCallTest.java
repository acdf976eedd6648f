/*
 * Exercises a live group call from the group screen. A second user, driven through the backend API
 * as a Peer, creates the groups and later joins the call. The test user connects, mutes, toggles
 * the speaker, watches the timer and header, opens the members screen and hangs up. Call state is
 * read from a static field on GroupCallActivity, reset before the group is opened. The default
 * time zone is changed by the test and restored after each test.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupMembersActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.fragment.GroupCallFragment.CallState;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GroupCallTest extends AppTestBase {

    /** Registers a new user and waits for the groups screen to list the user's first group; returns the list. */
    static RecyclerView showGroups(String phone) {
        registerThroughScreen(phone, "Anna " + phone);
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        RecyclerView list = groups.findViewById(R.id.lv_group_list);
        waitUntil("the group in the list", 15000, () -> {
            // Each check forces a measure and a layout into a fixed 1000 by 2000 box, so the
            // adapter's rows are bound and position 0 can have a view holder.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            // Only a first row holding group_layout counts as the group row.
            return first != null && first.itemView.findViewById(R.id.group_layout) != null;
        });
        return list;
    }

    /** Opens the one group of a new user from the groups screen. */
    static GroupCallActivity openGroup(String phone) {
        RecyclerView list = showGroups(phone);
        GroupCallActivity.mCallState = CallState.DISCONNECTED; // as in a fresh process; an earlier test's screen is never destroyed
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_layout).performClick();
        return waitForActivity(GroupCallActivity.class, 5000).get();
    }

    /** Whether the peer sees the user online in the group (by the backend's group details). */
    static boolean online(Peer peer, String groupId, String userId) {
        // The backend's group details hold "online_users_info" with an "online_users" list; the
        // check is whether the list's string form contains the user id.
        Map<?, ?> info = (Map<?, ?>) peer.call("group/get.json", "group_id", groupId).get("online_users_info");
        return ((List<?>) info.get("online_users")).toString().contains(userId);
    }

    /**
     * Captured when the class loads, before any test changes the default.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(ZONE);
    }

    /** With a second group: connect, mute, speaker, timer (in a half-hour time zone), another member's connect, the call header opens and closes, members view, disconnect. */
    @Test
    public void groupCall() {
        // A zone with a half-hour offset. The timer check expects 00:01 to 00:09, which would fail
        // if elapsed time were shifted by this offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Peer bela = Peer.register(backend, "+3620013001", "Bela");
        // A second group is made first, so the user belongs to two groups when the call group is
        // opened.
        bela.createGroup("Other 13", "+3620013002");
        String groupId = bela.createGroup("Call 13", "+3620013002");
        GroupCallActivity call = openGroup("+3620013002");
        // The user's server id, used to ask the backend whether they are online.
        String me = App.preferenceManager.getCurrentUser().getUserId().getIdentifier();

        call.findViewById(R.id.fab_group_call_header).performClick();
        // SERVER_CONNECTED is reached with the user alone in the call; the peer must then be
        // online-checked by the backend.
        waitUntil("the server connection", 15000, () -> GroupCallActivity.mCallState == CallState.SERVER_CONNECTED);
        assertTrue(online(bela, groupId, me));

        // The peer connects through the API, which is what moves the local state to CONNECTED.
        bela.call("session/connect.json", "group_id", groupId);
        waitUntil("Bela's connect to go live", 10000, () -> GroupCallActivity.mCallState == CallState.CONNECTED);

        shadowOf(call).clickMenuItem(R.id.mute_group);
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_muted).getVisibility());
        // The peer's view of the group details is matched by string form, so "mute_state=true" has
        // to appear in the map's printed text.
        waitUntil("the mute state on the server", 5000,
                () -> bela.call("group/get.json", "group_id", groupId).toString().contains("mute_state=true"));
        // Read before the click, so the toggle is checked whichever way the speaker started.
        boolean speaker = App.stateManager.isSpeakerEnabled();
        shadowOf(call).clickMenuItem(R.id.speaker_group);
        assertEquals(!speaker, App.stateManager.isSpeakerEnabled());

        TextView timer = call.findViewById(R.id.header_connected_time_counter);
        // Matches 00:01 to 00:09: the counter has started and is still within its first ten
        // seconds.
        waitUntil("the timer to count", 5000, () -> timer.getText().toString().matches("00:0[1-9]"));
        View header = call.findViewById(R.id.call_header_layout);
        assertTrue(header.getHeight() > 0);
        // Each header control must be at least partly visible on screen, not just present.
        for (int control : new int[] {R.id.header_connected_time_counter, R.id.iv_participants, R.id.fab_group_call}) {
            assertTrue(call.findViewById(control).getGlobalVisibleRect(new Rect()));
        }

        call.findViewById(R.id.iv_participants).performClick();
        waitForActivity(GroupMembersActivity.class, 5000);

        call.findViewById(R.id.fab_group_call).performClick();
        // The local call ends first, then the backend must show the user offline.
        waitUntil("the call to end", 10000, () -> GroupCallActivity.mCallState != CallState.CONNECTED);
        waitUntil("the server to see the disconnect", 10000, () -> !online(bela, groupId, me));
        bela.call("session/disconnect.json", "group_id", groupId);
        // The header stays open while the peer is still in the call and closes only after the peer
        // disconnects too.
        waitUntil("the call header to close", 10000, () -> header.getHeight() == 0);
    }
}
