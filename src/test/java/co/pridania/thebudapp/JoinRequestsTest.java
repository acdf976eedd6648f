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

public class JoinRequestsTest extends AppTestBase {

    /** Job 12: the owner opens the group's join requests, approves one and rejects the other. */
    @Test
    public void approveAndReject() {
        String me = "+362012001", rita = "+362012002", sam = "+362012003";
        String org = backend.seedOrganization("Club owners", false, Map.of(me, "Owen"));
        String group = backend.seedGroup("Club 12", org, true, true, me);
        backend.seedJoinRequest(group, rita, "Rita");
        backend.seedJoinRequest(group, sam, "Sam");
        registerThroughScreen(me, "Owen");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.lv_group_list);
        waitUntil("the group", 10000, () -> ExploreGroupsTest.row(list, "Club 12") != null);
        ExploreGroupsTest.row(list, "Club 12").findViewById(R.id.group_layout).performClick();
        GroupCallActivity call = waitForActivity(GroupCallActivity.class, 5000).get();
        waitUntil("the requests banner", 10000, () -> call.findViewById(R.id.ly_review).getVisibility() == View.VISIBLE);
        call.findViewById(R.id.bt_review_request).performClick();
        RequestedUserActivity requests = waitForActivity(RequestedUserActivity.class, 5000).get();
        RecyclerView users = (RecyclerView) requests.findViewById(R.id.my_recycler_view);
        waitUntil("the two requests", 10000, () -> ExploreGroupsTest.row(users, "Rita") != null && ExploreGroupsTest.row(users, "Sam") != null);
        ExploreGroupsTest.row(users, "Rita").findViewById(R.id.bt_approve).performClick();
        waitUntil("Rita's answer", 10000, () -> ExploreGroupsTest.row(users, "Rita") == null);
        ExploreGroupsTest.row(users, "Sam").findViewById(R.id.bt_reject).performClick();
        waitUntil("Sam's answer", 10000, () -> ExploreGroupsTest.row(users, "Sam") == null);
        assertTrue(backend.groupPhones(group, "members").contains(rita));
        assertEquals(List.of(sam), backend.groupPhones(group, "rejected"));
        assertEquals(List.of(), backend.groupPhones(group, "pending"));
        assertEquals(View.VISIBLE, requests.findViewById(R.id.empty_view).getVisibility());
    }
}
