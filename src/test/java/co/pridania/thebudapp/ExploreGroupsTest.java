/*
 * Tests the explore screen reached from the groups screen. It lists public groups, each row
 * showing a spots text and join or ask buttons; search narrows the list; scrolling loads later
 * pages. Static helpers open the screen, scroll until a titled row appears and read its texts, and
 * GroupDetailsTest imports them. Rows are read only from the children laid out at that moment, so
 * find keeps scrolling while it waits.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupExploreActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExploreGroupsTest extends AppTestBase {

    /** The explore list shows the public groups; joining an open one and asking to join another reach the server. */
    @Test
    public void exploreJoinAndAsk() {
        String me = "+362010001", owner = "+362010002";
        String org = backend.seedOrganization("Explorers", false, Map.of(me, "Mia", owner, "Olga"));
        // Gives the user a group, so registration ends on the groups screen that openExplore waits
        // for, not on the first-group edit screen. The phones after the two flags become the
        // group's members, owner first.
        backend.seedGroup("Home 10", org, false, false, owner, me);
        String open = backend.seedGroup("Open 10", org, true, false, owner);
        String ask = backend.seedGroup("Ask 10", org, true, true, owner);
        // With only the owner in it and a limit of one, this group is full, so its spots field
        // shows the no-spots text.
        backend.setGroupMaxUsers(backend.seedGroup("Full 10", org, true, false, owner), 1);
        RecyclerView list = list(openExplore(me));
        find(list, "Full 10");
        assertEquals(list.getContext().getString(R.string.no_spots_left), spots(list, "Full 10"));
        find(list, "Open 10");
        // The request is sent before the join, and both rows are looked up again because scrolling
        // may have rebound the list's rows.
        find(list, "Ask 10").findViewById(R.id.iv_ask_to_join).performClick();
        row(list, "Open 10").findViewById(R.id.iv_add_group).performClick();
        // Both server effects are awaited together: the user is a member of the open group and
        // pending in the other.
        waitUntil("the join and the request", 10000,
                () -> backend.groupPhones(open, "members").contains(me) && backend.groupPhones(ask, "pending").contains(me));
        // After the answers the rows change in place: the asked group's spots field shows the
        // request text, and the open group's add button no longer has a click listener.
        waitUntil("the rows updated", 5000, () -> spots(list, "Ask 10").equals(list.getContext().getString(R.string.request_sent))
                && !row(list, "Open 10").findViewById(R.id.iv_add_group).hasOnClickListeners());
    }

    /** Searching in explore finds the matching public groups of the user's organisation, or shows that nothing was found; clearing brings the list back. */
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
        // The query matches both quiz groups by name, but only the one in the user's organisation
        // is expected.
        field.setQuery("quiz 10", false);
        waitUntil("the search results", 10000, () -> row(list, "Chess 10c") == null && row(list, "Quiz 10 Mine") != null);
        assertEquals(List.of("Quiz 10 Mine"), SearchMyGroupsTest.titles(list));

        // A query matching no group shows the empty view rather than an empty list.
        field.setQuery("vitorlázás", false);
        waitUntil("nothing found", 10000, () -> explore.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        // Clearing the query brings back the unfiltered list, which includes the other
        // organisation's public group that the search left out.
        field.setQuery("", false);
        find(list, "Quiz 10 Other");
    }

    static GroupExploreActivity openExplore(String phone) {
        // Every user registered here gets the same display name; only the phone tells them apart.
        registerThroughScreen(phone, "Explorer");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        groups.findViewById(R.id.tv_all_chats).performClick();
        return waitForActivity(GroupExploreActivity.class, 5000).get();
    }

    static RecyclerView list(GroupExploreActivity explore) {
        return (RecyclerView) explore.findViewById(R.id.my_recycler_view);
    }

    /** The explore list loads its next page when scrolled to the end. */
    @Test
    public void nextPageOnScroll() {
        String me = "+362010031", owner = "+362010032";
        String org = backend.seedOrganization("Pagers", false, Map.of(me, "Pia", owner, "Pat"));
        backend.seedGroup("Home 10d", org, false, false, owner, me);
        int pageSize = 20;
        // Runs from 0 to pageSize inclusive, seeding 21 groups, one more than a page of 20. The
        // last one seeded is then looked for, which needs scrolling to the end of the list.
        for (int i = 0; i <= pageSize; i++) {
            backend.seedGroup("Page 10d " + i, org, true, false, owner);
        }
        RecyclerView list = list(openExplore(me));
        find(list, "Page 10d " + pageSize);
    }

    /** Scrolls the explore list down, loading further pages, until a row with this title shows; returns it. */
    static View find(RecyclerView list, String title) {
        // scrolled always returns false, so it acts only as a side effect: each failed check
        // scrolls half a screen down, and the wait ends only when the row shows.
        waitUntil(title + " in the list", 15000, () -> row(list, title) != null || scrolled(list));
        return row(list, title);
    }

    private static boolean scrolled(RecyclerView list) {
        // If the list has no height yet, this scrolls by zero and nothing new is loaded.
        list.scrollBy(0, list.getHeight() / 2);
        return false;
    }

    /**
     * The row must be shown; for a missing title, row returns null and this throws
     * NullPointerException. The same field also carries the request-sent text.
     */
    static String spots(RecyclerView list, String title) {
        return text(row(list, title).findViewById(R.id.spots_number_group));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The shown row whose title is this, or null. */
    static View row(RecyclerView list, String title) {
        // Only laid-out children are checked, so a row scrolled off screen reads as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
