/*
 * Covers leaving and deleting groups from the edit screen, and removal seen on return. The user
 * and Olga each own a group with the other as member. The user leaves Olga's group, then deletes
 * her own; each time `confirmLeaveOrDelete` checks the button label and accepts the confirmation
 * dialog, and `groupNames` reads the backend. Finally Olga deletes a new group while the groups
 * screen is stopped, and the screen, once restarted, must no longer list it.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LeaveDeleteGroupTest extends AppTestBase {

    /**
     * A member leaves another user's group, then deletes a group of her own; the edit
     * screen offers "leave" and "delete" accordingly, each ends on a new groups screen, and the
     * backend keeps neither membership; a group that its owner deletes while the user is away
     * from the groups screen is gone from it on return.
     */
    @Test
    public void leaveThenDeleteOwnGroup() {
        String me = "+36209000001", olga = "+36209000002";
        backend.seedOrganization("Org Nine", false, Map.of(me, "Anna Nine", olga, "Olga Nine"));
        Peer olgaPeer = Peer.register(backend, olga, "Olga Nine");
        olgaPeer.createGroup("Nine Theirs", me);
        // The user registers as a peer first to own "Nine Mine", then registers again through the
        // screens below.
        Peer.register(backend, me, "Anna Nine").createGroup("Nine Mine", olga);
        registerThroughScreen(me, "Anna Nine");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();

        ActivityController<GroupEditActivity> edit = GroupEditTest.openGroupEdit(groups, "Nine Theirs");
        confirmLeaveOrDelete(edit.get(), R.string.leave_group);
        // Leaving ends on a new groups screen, so the later steps need this fresh reference.
        groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        assertEquals(List.of("Nine Mine"), groupNames(me));
        // The finished edit screen's controller is torn down by hand so that it does not stay
        // alive.
        edit.pause().stop().destroy();

        confirmLeaveOrDelete(GroupEditTest.openGroupEdit(groups, "Nine Mine").get(), R.string.delete_group);
        waitUntil("deleting on the backend", 15000, () -> groupNames(me).isEmpty());
        ActivityController<GroupsActivity_v3> screen = waitForActivity(GroupsActivity_v3.class, 15000);

        String again = olgaPeer.createGroup("Nine Again", me);
        View list = screen.get().findViewById(R.id.lv_group_list);
        waitUntil("the new group listed", 15000, () -> Screens.showsText(list, "Nine Again"));
        // The screen is stopped before the delete, so the change happens while the user is away.
        screen.pause().stop();
        olgaPeer.call("group/delete.json", "group_id", again);
        pause(2000);
        // `restart` then `resume` brings the same activity back, as returning to it would.
        screen.restart().resume();
        waitUntil("the empty groups list", 15000, () -> screen.get().findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        // This extra wait gives a late redraw time to show the deleted group, so its absence is
        // meaningful.
        pause(1000);
        assertEquals(false, Screens.showsText(list, "Nine Again"));
        // Olga keeps only her own group: "Nine Mine" and "Nine Again" were both deleted.
        assertEquals(List.of("Nine Theirs"), groupNames(olga));
    }

    /**
     * The label shows whether the screen offers "leave" or "delete"; only once an AlertDialog is
     * showing is its positive button pressed.
     */
    private static void confirmLeaveOrDelete(GroupEditActivity edit, int label) {
        assertEquals(edit.getString(label), ((TextView) edit.findViewById(R.id.delete_leave_group_text)).getText().toString());
        edit.findViewById(R.id.delete_leave_group_layout).performClick();
        waitUntil("the confirmation", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<String> groupNames(String phone) {
        // Maps the backend's groups for this phone to their names, in the backend's order.
        return backend.groupsOf(phone).stream().map(g -> (String) g.get("name")).collect(Collectors.toList());
    }
}
