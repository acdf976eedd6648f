/*
 * Uses ExploreGroupsTest's helpers to open the explore list and a public group's details screen.
 * Between steps the backend's member limit is changed to steer the spots shown and whether a join
 * is accepted. The first test checks how the list shows memberships and requests, the details
 * numbers, a refused join and a later one that starts the call screen. The second sends a join
 * request from the details screen.
 */
package co.pridania.thebudapp;

import static co.pridania.thebudapp.ExploreGroupsTest.find;
import static co.pridania.thebudapp.ExploreGroupsTest.list;
import static co.pridania.thebudapp.ExploreGroupsTest.openExplore;
import static co.pridania.thebudapp.ExploreGroupsTest.spots;
import static co.pridania.thebudapp.ExploreGroupsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupDetailActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A public group's details, opened from the explore list. */
public class GroupDetailsTest extends AppTestBase {

    /**
     * The list shows what the server says of the user (a member, a request sent); the details screen shows the group,
     * a join refused because the group filled up brings the button back, and with room again the join goes through.
     */
    @Test
    public void detailsAndJoinRefusedWhenFull() {
        String me = "+362010011", owner = "+362010012", guest = "+362010013";
        String org = backend.seedOrganization("Details", false, Map.of(me, "Max", owner, "Ola"));
        backend.seedGroup("Home 10b", org, false, false, owner, me);
        backend.seedGroup("Member 10b", org, true, false, owner, me);
        String asked = backend.seedGroup("Asked 10b", org, true, true, owner);
        // The request exists before the screen opens, so the list must learn it from the server.
        backend.seedJoinRequest(asked, me, "Max");
        String open = backend.seedGroup("Open 10b", org, true, false, owner, guest);
        // With the owner and guest as members and a limit of 3, one spot is left when the list
        // loads.
        backend.setGroupMaxUsers(open, 3);
        RecyclerView list = list(openExplore(me));
        // A group the user already belongs to keeps its add button without a click listener.
        assertFalse(find(list, "Member 10b").findViewById(R.id.iv_add_group).hasOnClickListeners());
        find(list, "Asked 10b");
        assertEquals(list.getContext().getString(R.string.request_sent), spots(list, "Asked 10b"));

        // Raising the limit to 4 after the list loaded means "2 spots left" can only come from
        // details fetched afresh, not from the list's copy.
        backend.setGroupMaxUsers(open, 4);
        find(list, "Open 10b").performClick();
        GroupDetailActivity details = waitForActivity(GroupDetailActivity.class, 5000).get();
        waitUntil("the fresh details", 10000, () -> text(details.findViewById(R.id.tv_spots)).equals("2 " + details.getString(R.string.spots_left)));
        assertEquals("Open 10b", text(details.findViewById(R.id.title_group)));
        assertEquals(details.getString(R.string.members) + ": 2", text(details.findViewById(R.id.tv_members)));

        // A limit of 2 with two members leaves no room, so the server refuses the join and the
        // button is shown again.
        backend.setGroupMaxUsers(open, 2);
        details.findViewById(R.id.bt_join).performClick();
        waitUntil("the join refused", 10000, () -> details.findViewById(R.id.bt_join).getVisibility() == View.VISIBLE);
        assertFalse(backend.groupPhones(open, "members").contains(me));

        // A limit of 3 leaves one spot, so this join succeeds and the user is added after the
        // existing members.
        backend.setGroupMaxUsers(open, 3);
        details.findViewById(R.id.bt_join).performClick();
        waitUntil("the call screen", 10000, () -> {
            // The started activity is read from the shadow's queue of started intents; each call
            // takes the next one off.
            Intent next = shadowOf(details).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(GroupCallActivity.class.getName());
        });
        assertEquals(List.of(owner, guest, me), backend.groupPhones(open, "members"));
    }

    /** Asking to join from the details screen sends the request and shows it as sent, with no button left. */
    @Test
    public void askFromDetails() {
        String me = "+362010041", owner = "+362010042";
        String org = backend.seedOrganization("Askers", false, Map.of(me, "Ada", owner, "Oz"));
        backend.seedGroup("Home 10e", org, false, false, owner, me);
        String ask = backend.seedGroup("Ask 10e", org, true, true, owner);
        RecyclerView list = list(openExplore(me));
        // Set after the list opened; with only the owner and a limit of 5, the details must show 4
        // spots.
        backend.setGroupMaxUsers(ask, 5);
        find(list, "Ask 10e").performClick();
        GroupDetailActivity details = waitForActivity(GroupDetailActivity.class, 5000).get();
        // The fresh details come first, so that they can't overwrite the request's answer.
        waitUntil("the fresh details", 10000, () -> text(details.findViewById(R.id.tv_spots)).equals("4 " + details.getString(R.string.spots_left)));
        // A group that needs a request offers no direct join button.
        assertEquals(View.GONE, details.findViewById(R.id.bt_join).getVisibility());
        details.findViewById(R.id.bt_ask_to_join).performClick();
        waitUntil("the request shown as sent", 10000,
                () -> text(details.findViewById(R.id.tv_spots)).equals(details.getString(R.string.request_sent)));
        assertEquals(View.GONE, details.findViewById(R.id.bt_ask_to_join).getVisibility());
        // Exactly one pending request, the user's own.
        assertEquals(List.of(me), backend.groupPhones(ask, "pending"));
    }
}
