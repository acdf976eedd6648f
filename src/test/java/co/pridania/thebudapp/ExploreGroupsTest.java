package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupDetailActivity;
import co.pridania.thebudapp.ui.activity.GroupExploreActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExploreGroupsTest extends AppTestBase {

    /** Job 10: the explore list shows the public groups; joining an open one and asking to join another reach the server. */
    @Test
    public void exploreJoinAndAsk() {
        String me = "+362010001", owner = "+362010002";
        String org = backend.seedOrganization("Explorers", false, Map.of(me, "Mia", owner, "Olga"));
        backend.seedGroup("Home 10", org, false, false, owner, me);
        String open = backend.seedGroup("Open 10", org, true, false, owner);
        String ask = backend.seedGroup("Ask 10", org, true, true, owner);
        RecyclerView list = list(openExplore(me));
        find(list, "Open 10");
        find(list, "Ask 10").findViewById(R.id.iv_ask_to_join).performClick();
        row(list, "Open 10").findViewById(R.id.iv_add_group).performClick();
        waitUntil("the join and the request", 10000,
                () -> backend.groupPhones(open, "members").contains(me) && backend.groupPhones(ask, "pending").contains(me));
        waitUntil("the rows updated", 5000, () -> spots(list, "Ask 10").equals(list.getContext().getString(R.string.request_sent))
                && !row(list, "Open 10").findViewById(R.id.iv_add_group).hasOnClickListeners());
    }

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
        backend.seedJoinRequest(asked, me, "Max");
        String open = backend.seedGroup("Open 10b", org, true, false, owner, guest);
        backend.setGroupMaxUsers(open, 3);
        RecyclerView list = list(openExplore(me));
        assertFalse(find(list, "Member 10b").findViewById(R.id.iv_add_group).hasOnClickListeners());
        find(list, "Asked 10b");
        assertEquals(list.getContext().getString(R.string.request_sent), spots(list, "Asked 10b"));

        backend.setGroupMaxUsers(open, 4);
        find(list, "Open 10b").performClick();
        GroupDetailActivity details = waitForActivity(GroupDetailActivity.class, 5000).get();
        waitUntil("the fresh details", 10000, () -> text(details.findViewById(R.id.tv_spots)).equals("2 " + details.getString(R.string.spots_left)));
        assertEquals("Open 10b", text(details.findViewById(R.id.title_group)));
        assertEquals(details.getString(R.string.members) + ": 2", text(details.findViewById(R.id.tv_members)));

        backend.setGroupMaxUsers(open, 2);
        details.findViewById(R.id.bt_join).performClick();
        waitUntil("the join refused", 10000, () -> details.findViewById(R.id.bt_join).getVisibility() == View.VISIBLE);
        assertFalse(backend.groupPhones(open, "members").contains(me));

        backend.setGroupMaxUsers(open, 3);
        details.findViewById(R.id.bt_join).performClick();
        waitUntil("the call screen", 10000, () -> {
            android.content.Intent next = shadowOf(details).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(GroupCallActivity.class.getName());
        });
        assertEquals(List.of(owner, guest, me), backend.groupPhones(open, "members"));
    }

    /** Searching in explore finds the matching public groups of the user's organisation; clearing brings the list back. */
    @Test
    public void searchPublicGroupsOfOrganisation() {
        String me = "+362010021", owner = "+362010022", stranger = "+362010023";
        String org = backend.seedOrganization("Quizzers", false, Map.of(me, "Kim", owner, "Ian"));
        String otherOrg = backend.seedOrganization("Strangers", false, Map.of(stranger, "Sid"));
        backend.seedGroup("Home 10c", org, false, false, owner, me);
        backend.seedGroup("Quiz 10 Mine", org, true, false, owner);
        backend.seedGroup("Quiz 10 Other", otherOrg, true, false, stranger);
        backend.seedGroup("Chess 10c", org, true, false, owner);
        GroupExploreActivity explore = openExplore(me);
        RecyclerView list = list(explore);
        find(list, "Chess 10c");

        SearchView field = SearchMyGroupsTest.searchView(explore);
        field.setQuery("quiz 10", false);
        waitUntil("the search results", 10000, () -> row(list, "Chess 10c") == null && row(list, "Quiz 10 Mine") != null);
        assertEquals(List.of("Quiz 10 Mine"), SearchMyGroupsTest.titles(list));

        field.setQuery("", false);
        find(list, "Quiz 10 Other");
    }

    private static GroupExploreActivity openExplore(String phone) {
        registerThroughScreen(phone, "Explorer");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        groups.findViewById(R.id.tv_all_chats).performClick();
        return waitForActivity(GroupExploreActivity.class, 5000).get();
    }

    private static RecyclerView list(GroupExploreActivity explore) {
        return (RecyclerView) explore.findViewById(R.id.my_recycler_view);
    }

    /** The explore list loads its next page when scrolled to the end. */
    @Test
    public void nextPageOnScroll() {
        String me = "+362010031", owner = "+362010032";
        String org = backend.seedOrganization("Pagers", false, Map.of(me, "Pia", owner, "Pat"));
        backend.seedGroup("Home 10d", org, false, false, owner, me);
        int pageSize = 20;
        for (int i = 0; i <= pageSize; i++) {
            backend.seedGroup("Page 10d " + i, org, true, false, owner);
        }
        RecyclerView list = list(openExplore(me));
        find(list, "Page 10d " + pageSize);
    }

    /** Scrolls the explore list down, loading further pages, until a row with this title shows; returns it. */
    private static View find(RecyclerView list, String title) {
        waitUntil(title + " in the list", 15000, () -> row(list, title) != null || scrolled(list));
        return row(list, title);
    }

    private static boolean scrolled(RecyclerView list) {
        list.scrollBy(0, list.getHeight() / 2);
        return false;
    }

    private static String spots(RecyclerView list, String title) {
        return text(row(list, title).findViewById(R.id.spots_number_group));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The shown row whose title is this, or null. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
