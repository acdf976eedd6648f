/*
 * Robolectric tests of the search screen that finds the user's own groups. Groups are seeded in
 * the backend or created by a Peer. The user registers through the screens and opens search from
 * the groups screen. The tests set the query on the toolbar's SearchView without submitting and
 * poll the RecyclerView. titles reads only the rows currently laid out, sorted, so the paging
 * check keeps scrolling and collects matches into a set. searchView waits for the toolbar menu
 * before taking its action view.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.SearchGroupActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SearchMyGroupsTest extends AppTestBase {

    /**
     * The search screen finds the user's own groups whose name matches, page after page (a further
     * page that comes back empty keeps the rows shown), and opens one.
     */
    @Test
    public void searchFindsOwnGroups() {
        String me = "+362011001", other = "+362011002";
        // Both users belong to the organisation; the returned id ties the seeded groups to it.
        String org = backend.seedOrganization("Searchers", false, Map.of(me, "Sue", other, "Otto"));
        backend.seedGroup("Birds 11 Alpha", org, false, false, other, me);
        backend.seedGroup("Birds 11 Beta", org, false, false, me);
        backend.seedGroup("Cats 11", org, false, false, me);
        // Only the other user is in this group, so it must not appear among the two results at
        // 640.
        backend.seedGroup("Birds 11 Foreign", org, true, false, other);
        // There are 21 Frogs groups; seeing them all needs further pages as the list is scrolled.
        for (int i = 1; i <= 21; i++) {
            backend.seedGroup("Frogs 11 " + i, org, false, false, me);
        }
        registerThroughScreen(me, "Sue");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        groups.findViewById(R.id.iv_search).performClick();
        SearchGroupActivity search = waitForActivity(SearchGroupActivity.class, 5000).get();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.my_recycler_view);
        SearchView field = searchView(search);

        field.setQuery("frogs 11", false);
        Set<String> frogs = new HashSet<>();
        // Each poll adds the Frogs titles now shown and scrolls half the list's height to load
        // more. The set ignores repeats, and the wait ends at 21 distinct names.
        waitUntil("every match, page after page", 15000, () -> {
            titles(list).stream().filter(t -> t.startsWith("Frogs")).forEach(frogs::add);
            list.scrollBy(0, list.getHeight() / 2);
            return frogs.size() == 21;
        });

        // The further page comes back empty, as a group of the first page was deleted meanwhile.
        Peer tom = Peer.register(backend, "+362011003", "Tom");
        List<String> toads = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            toads.add(tom.createGroup("Toads 11 " + i, me));
        }
        field.setQuery("toads 11", false);
        waitUntil("the first page", 10000, () -> titles(list).stream().anyMatch(t -> t.startsWith("Toads")));
        // After this delete only 15 Toads groups remain, so the further page the list asks for
        // comes back empty.
        tom.call("group/delete.json", "group_id", toads.get(0));
        waitUntil("the empty further page", 15000, () -> {
            list.scrollBy(0, list.getHeight());
            // The || makes the wait end also when the list is hidden. Asserts 635–636 then tell
            // the two cases apart: the list must be visible and the empty view hidden. Otherwise
            // 16 adapter items are expected, with the row at position 15 laid out but GONE.
            return list.getVisibility() != View.VISIBLE || list.getAdapter().getItemCount() == 16
                    && list.findViewHolderForAdapterPosition(15) != null
                    && list.findViewHolderForAdapterPosition(15).itemView.getVisibility() == View.GONE;
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.empty_view).getVisibility());

        field.setQuery("birds 11", false);
        // titles is sorted, so the two matches compare in alphabetical order.
        waitUntil("the matching groups", 10000, () -> titles(list).size() == 2);
        assertEquals(List.of("Birds 11 Alpha", "Birds 11 Beta"), titles(list));

        ExploreGroupsTest.row(list, "Birds 11 Beta").performClick();
        // Robolectric records the started activity instead of running it, so only its class is
        // checked.
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(GroupCallActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A search without hits shows the empty view; clearing the field empties the list. */
    @Test
    public void noHitsAndClearing() {
        String me = "+362011011";
        String org = backend.seedOrganization("Clearers", false, Map.of(me, "Cy"));
        backend.seedGroup("Owls 11", org, false, false, me);
        registerThroughScreen(me, "Cy");
        waitForActivity(GroupsActivity_v3.class, 15000).get().findViewById(R.id.iv_search).performClick();
        SearchGroupActivity search = waitForActivity(SearchGroupActivity.class, 5000).get();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.my_recycler_view);
        SearchView field = searchView(search);

        field.setQuery("zebras", false);
        waitUntil("no results", 10000, () -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        field.setQuery("owls", false);
        // The list must equal exactly this one title.
        waitUntil("the result", 10000, () -> titles(list).equals(List.of("Owls 11")));
        assertEquals(View.GONE, search.findViewById(R.id.empty_view).getVisibility());
        // An empty query leaves the list empty rather than listing every group.
        field.setQuery("", false);
        waitUntil("the list emptied", 5000, () -> titles(list).isEmpty());
    }

    static SearchView searchView(android.app.Activity activity) {
        // Menu items exist only once the toolbar menu is built, so its size is polled before the
        // item is looked up.
        waitUntil("the search field", 5000, () -> ((Toolbar) activity.findViewById(R.id.search_toolbar)).getMenu().size() > 0);
        return (SearchView) ((Toolbar) activity.findViewById(R.id.search_toolbar)).getMenu().findItem(R.id.search_group).getActionView();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Goes through child views, which are the rows laid out now, not every item the adapter
        // holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            // A hidden list yields no titles, so it counts as empty.
            if (name != null && list.getVisibility() == View.VISIBLE) {
                titles.add(name.getText().toString());
            }
        }
        // sort(null) uses natural String order, so comparisons do not depend on the order rows are
        // shown in.
        titles.sort(null);
        return titles;
    }
}
