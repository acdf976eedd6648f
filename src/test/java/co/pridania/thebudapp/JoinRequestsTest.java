/*
 * Tests how a group owner answers join requests. `seed` writes an organization, an ask-to-join
 * group and pending requests straight into the backend. `openRequests` registers the owner through
 * the screens, opens the group's call screen, follows its review banner and returns the request
 * list. Each test clicks buttons in rows found by `ExploreGroupsTest.row`, then checks the
 * backend's member, pending and rejected lists.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.RequestedUserActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class JoinRequestsTest extends AppTestBase {

    /** The owner opens the group's join requests, approves one and rejects the other. */
    @Test
    public void approveAndReject() {
        String me = "+362012001", rita = "+362012002", sam = "+362012003";
        String group = seed(me, "Club 12", Map.of(rita, "Rita", sam, "Sam"));
        RecyclerView users = openRequests(me, "Club 12");
        // The list's context is cast to the requests activity so that its empty view can be
        // checked at the end.
        RequestedUserActivity requests = (RequestedUserActivity) users.getContext();
        // Both rows must be shown before any click, so neither answer can race the list's loading.
        waitUntil("the two requests", 10000, () -> ExploreGroupsTest.row(users, "Rita") != null && ExploreGroupsTest.row(users, "Sam") != null);
        ExploreGroupsTest.row(users, "Rita").findViewById(R.id.bt_approve).performClick();
        // A row leaving the list marks its answer as handled; the next click waits for that.
        waitUntil("Rita's answer", 10000, () -> ExploreGroupsTest.row(users, "Rita") == null);
        ExploreGroupsTest.row(users, "Sam").findViewById(R.id.bt_reject).performClick();
        waitUntil("Sam's answer", 10000, () -> ExploreGroupsTest.row(users, "Sam") == null);
        // `contains` is used because the members also include the owner.
        assertTrue(backend.groupPhones(group, "members").contains(rita));
        assertEquals(List.of(sam), backend.groupPhones(group, "rejected"));
        assertEquals(List.of(), backend.groupPhones(group, "pending"));
        // With both requests answered, nothing is pending, so the empty view is shown.
        assertEquals(View.VISIBLE, requests.findViewById(R.id.empty_view).getVisibility());
    }

    /** Approving a request while the group is full is refused and the user told so: the request stays, with its buttons back. */
    @Test
    public void approveRefusedWhenFull() {
        String me = "+362012011", tom = "+362012012";
        String group = seed(me, "Full 12", Map.of(tom, "Tom"));
        // A limit of one user is already filled by the owner, so approving Tom must be refused.
        backend.setGroupMaxUsers(group, 1);
        RecyclerView users = openRequests(me, "Full 12");
        waitUntil("the request", 10000, () -> ExploreGroupsTest.row(users, "Tom") != null);
        // The count of shown dialogs is taken before the click, so the refusal is detected as
        // growth in that count.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ExploreGroupsTest.row(users, "Tom").findViewById(R.id.bt_approve).performClick();
        waitUntil("the refusal shown", 10000, () -> ShadowDialog.getShownDialogs().size() > dialogs);
        waitUntil("the buttons back", 5000, () -> ExploreGroupsTest.row(users, "Tom").findViewById(R.id.bt_approve).getVisibility() == View.VISIBLE);
        // The backend is left unchanged: Tom still pending and the owner the only member.
        assertEquals(List.of(tom), backend.groupPhones(group, "pending"));
        assertEquals(List.of(me), backend.groupPhones(group, "members"));
    }

    /** Seeds the owner's ask-to-join group with requests from the given numbers and names. */
    private static String seed(String owner, String name, Map<String, String> askers) {
        String org = backend.seedOrganization(name + " org", false, Map.of(owner, "Owen"));
        String group = backend.seedGroup(name, org, true, true, owner);
        // Each phone and name pair becomes one pending request on the group.
        askers.forEach((phone, asker) -> backend.seedJoinRequest(group, phone, asker));
        return group;
    }

    /** Starts as the owner and opens the group's join requests from its call screen. */
    private static RecyclerView openRequests(String owner, String name) {
        registerThroughScreen(owner, "Owen");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.lv_group_list);
        waitUntil("the group", 10000, () -> ExploreGroupsTest.row(list, name) != null);
        ExploreGroupsTest.row(list, name).findViewById(R.id.group_layout).performClick();
        GroupCallActivity call = waitForActivity(GroupCallActivity.class, 5000).get();
        // The review button lies in a banner that becomes visible only after the screen has
        // loaded, so clicking earlier could miss it.
        waitUntil("the requests banner", 10000, () -> call.findViewById(R.id.ly_review).getVisibility() == View.VISIBLE);
        call.findViewById(R.id.bt_review_request).performClick();
        RequestedUserActivity requests = waitForActivity(RequestedUserActivity.class, 5000).get();
        return (RecyclerView) requests.findViewById(R.id.my_recycler_view);
    }
}
