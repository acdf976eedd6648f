/*
 * Drives group creation through the real screens under Robolectric against the test backend. A
 * user registered through the sign-up screen lands on the group edit screen, types a name, and
 * picks members in the organisation picker. The picker's result is handed back to the edit screen
 * by hand before saving. The second test checks that bad names are stopped on the device: a blank
 * name raises no dialog, a 51-character name raises one quoting the limit, and nothing reaches the
 * backend. Helpers collect the texts of a view tree, click a list row by title and read a group's
 * member phones sorted.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.PlusBudOrganizationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CreateGroupTest extends AppTestBase {

    /**
     * A new user of an organisation, asked to create a first group, names it and adds one
     * colleague from the directory and one found by phone number; the backend holds all three.
     */
    @Test
    public void createGroupWithMembers() {
        // These numbers are already in sorted order, which is the order the final assertion
        // compares against, because phones sorts what the backend returns.
        String me = "+36207000001", bela = "+36207000002", cili = "+36207000003";
        backend.seedOrganization("Org Seven", false, Map.of(me, "Anna Seven", bela, "Bela Seven", cili, "Cili Seven"));
        registerThroughScreen(me, "Anna Seven");
        // For a user with no group, registration ends on the group edit screen rather than the
        // groups list.
        GroupEditActivity edit = waitForActivity(GroupEditActivity.class, 15000).get();
        ((EditText) edit.findViewById(R.id.textfield_et_label_name)).setText("Seven Buds");

        edit.findViewById(R.id.add_buds_layout).performClick();
        PlusBudOrganizationActivity pick = waitForActivity(PlusBudOrganizationActivity.class, 5000).get();
        RecyclerView list = (RecyclerView) pick.findViewById(R.id.my_recycler_view);
        clickRow(list, "Bela Seven");
        // The picker's search is the action view of its menu item; a query by phone number brings
        // the third colleague into the same list, where she is clicked like the first.
        SearchView search = (SearchView) shadowOf(pick).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery(cili, false);
        clickRow(list, "Cili Seven");
        shadowOf(pick).clickMenuItem(R.id.menu_check);
        // The finished picker's result is not delivered to its caller here, so its request and
        // result intents are passed to the edit screen by hand; without this the edit screen never
        // learns the picked members.
        shadowOf(edit).receiveResult(pick.getIntent(), Activity.RESULT_OK, shadowOf(pick).getResultIntent());

        shadowOf(edit).clickMenuItem(R.id.menu_check);
        // Saving is asynchronous, so the group is awaited on the backend instead of being read at
        // once.
        waitUntil("the group on the backend", 15000, () -> !backend.groupsOf(me).isEmpty());
        Map<String, Object> group = backend.groupsOf(me).get(0);
        assertEquals("Seven Buds", group.get("name"));
        // The creator counts as a member, so three phones are expected, not two.
        assertEquals(List.of(me, bela, cili), phones(group));
    }

    /**
     * The name rules are checked before anything is sent: an empty name keeps the screen open,
     * and a name over the server's limit (50) is refused with a message that names the limit.
     */
    @Test
    public void groupNameRulesShownBeforeSending() {
        String me = "+36207000011";
        backend.seedOrganization("Org Seven B", false, Map.of(me, "Anna Sevenb"));
        registerThroughScreen(me, "Anna Sevenb");
        GroupEditActivity edit = waitForActivity(GroupEditActivity.class, 15000).get();
        EditText name = (EditText) edit.findViewById(R.id.textfield_et_label_name);

        // Two spaces count as an empty name; after idling the main looper, any dialog posted by
        // the check would exist, so finding none shows the name was stopped silently.
        name.setText("  ");
        shadowOf(edit).clickMenuItem(R.id.menu_check);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Fills 51 '\0' chars and turns each into 'x': one character over the limit of 50.
        name.setText(new String(new char[51]).replace('\0', 'x'));
        shadowOf(edit).clickMenuItem(R.id.menu_check);
        // The expected body comes from the same string resource with 50 filled in, so the test
        // follows the wording without copying it.
        String body = edit.getString(R.string.group_name_is_too_long_body, 50);
        waitUntil("the too-long message", 5000, () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(body));
        assertEquals(false, edit.isFinishing());
        assertEquals(List.of(), backend.groupsOf(me));
    }

    /**
     * Depth-first over the view tree: a TextView (including subclasses) adds its text and is not
     * descended into, a ViewGroup adds its children's texts in child order, and any other view
     * adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /** Waits for a row showing this name and clicks it. */
    static void clickRow(RecyclerView list, String name) {
        // A one-element array carries the found row out of the lambda, which may only capture
        // effectively final locals.
        final View[] row = new View[1];
        waitUntil("a row " + name, 10000, () -> {
            // Only rows currently laid out as children are searched, and a child without a
            // title_group view is skipped.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
                if (title != null && name.equals(title.getText().toString())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // Clicks the row saved by the check that succeeded.
        row[0].performClick();
    }

    /** The members' phone numbers of a group as the backend shows it, sorted. */
    @SuppressWarnings("unchecked")
    static List<String> phones(Map<String, Object> group) {
        List<String> result = new ArrayList<>();
        // The backend returns "users" as a list of maps, each with a "phone_number" entry; the
        // casts rely on that shape.
        for (Map<String, Object> user : (List<Map<String, Object>>) group.get("users")) {
            result.add((String) user.get("phone_number"));
        }
        // Sorting makes comparisons independent of the order the server lists members in.
        Collections.sort(result);
        return result;
    }
}
