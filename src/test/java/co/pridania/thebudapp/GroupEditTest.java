/*
 * Tests the group edit screen, reached through the groups list and the group call screen. It
 * covers renaming, changing the type, removing and adding members, re-inviting a pending member,
 * reporting the group, setting a photo and visiting the notification settings. Groups are made
 * through Peer before the same phone registers through the screens. Results between screens are
 * passed by hand with Robolectric shadows. Swipes are simulated by calling onSwipeItem on the
 * members fragment's adapter, fetched by reflection. Each test then waits for the backend to hold
 * the saved state.
 */
package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.returnResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.GroupNotificationSettingsActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.PlusBudOrganizationActivity;
import co.pridania.thebudapp.ui.adapter.MySwipeableItemAdapter;
import co.pridania.thebudapp.ui.fragment.MembersFragment;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.MainDatabaseProxy;

import com.rey.material.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class GroupEditTest extends AppTestBase {

    /**
     * The owner opens a group from the groups list, renames it, makes it private, swipes a
     * member away and adds a colleague; the backend holds the new name, type and members.
     */
    @Test
    public void editGroupNameTypeAndMembers() {
        String me = "+36208000001", bela = "+36208000002", cili = "+36208000003";
        backend.seedOrganization("Org Eight", false, Map.of(me, "Anna Eight", bela, "Bela Eight", cili, "Cili Eight"));
        // The owner's account is made through the API first, so registering the same phone through
        // the screen signs in to a user who already has the group.
        Peer.register(backend, me, "Anna Eight").createGroup("Eight", bela);
        GroupEditActivity edit = openGroupEdit(me, "Anna Eight", "Eight").get();

        ((EditText) edit.findViewById(R.id.textfield_et_label_name)).setText("Eight Private");
        ((Spinner) edit.findViewById(R.id.spinner_label)).setSelection(2);
        // A right swipe removes the member; together with the added colleague, the owner and Cili
        // remain.
        swipe(edit, "Bela Eight", MySwipeableItemAdapter.RESULT_SWIPED_RIGHT);
        edit.findViewById(R.id.add_buds_layout).performClick();
        PlusBudOrganizationActivity pick = waitForActivity(PlusBudOrganizationActivity.class, 5000).get();
        CreateGroupTest.clickRow((RecyclerView) pick.findViewById(R.id.my_recycler_view), "Cili Eight");
        shadowOf(pick).clickMenuItem(R.id.menu_check);
        shadowOf(edit).receiveResult(pick.getIntent(), Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        shadowOf(edit).clickMenuItem(R.id.menu_check);

        waitUntil("the new name on the backend", 15000, () -> "Eight Private".equals(backend.groupsOf(me).get(0).get("name")));
        Map<String, Object> group = backend.groupsOf(me).get(0);
        // Spinner position 2 is the choice that must end up as is_public false on the backend.
        assertEquals(false, group.get("is_public"));
        assertEquals(List.of(me, cili), CreateGroupTest.phones(group));
    }

    /**
     * The group with a pending (never registered) member is stored on the device; the owner swipes that member
     * left, the backend re-invites them and the screen says so.
     */
    @Test
    public void reinvitePendingMember() {
        String me = "+36208000011", bela = "+36208000012";
        // No organisation is seeded and this phone never registers, so the second member stays
        // pending.
        String groupId = Peer.register(backend, me, "Anna Eightb").createGroup("Eight B", bela);
        GroupEditActivity edit = openGroupEdit(me, "Anna Eightb", "Eight B").get();
        MainDatabaseProxy db = (MainDatabaseProxy) Utils.getFacade().retrieveProxy("MainDatabaseProxy");
        waitUntil("the group in the local database", 5000, () -> db.getGroupDetailsById(new GroupId(groupId)) != null);
        // The owner plus the pending member.
        assertEquals(2, db.getGroupDetailsById(new GroupId(groupId)).getGroup().getUsers().size());

        MembersFragment members = (MembersFragment) edit.getFragmentManager().findFragmentById(R.id.group_members_fragment);
        int pending = 0;
        // Walks to the first inactive user; if every user were active this would run past the
        // list's end and throw.
        while (members.getCurrentUsersList().get(pending).getActive()) {
            pending++;
        }
        // The adapter is a private field, read by reflection; a null view holder is passed since
        // only the position and result are needed.
        MySwipeableItemAdapter adapter = ReflectionHelpers.getField(members, "mAdapter");
        adapter.onSwipeItem(null, pending, MySwipeableItemAdapter.RESULT_SWIPED_LEFT);

        // Exactly one re-invitation must be recorded for that phone.
        waitUntil("the re-invitation on the backend", 15000, () -> backend.reinvites(groupId, bela) == 1);
        // Idling the main looper lets the posted snackbar be shown before its text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The snackbar's text view id comes from the design support library.
        TextView snack = (TextView) edit.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(edit.getString(R.string.reinvite_sent), snack.getText().toString());
    }

    /** The owner reports the group by email, picks a photo, opens and closes the notification settings, saves; the server has the photo. */
    @Test
    public void groupPhoto() throws Exception {
        String me = "+36200089001";
        backend.seedOrganization("Org Eight C", false, Map.of(me, "Anna Eightc"));
        Peer.register(backend, me, "Anna Eightc").createGroup("Eight C", "+36200089002");
        GroupEditActivity edit = openGroupEdit(me, "Anna Eightc", "Eight C").get();

        edit.findViewById(R.id.tv_notification_report_group).performClick();
        // The report starts a chooser, and the mail itself is the intent wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Report Group", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Eight C"));

        edit.findViewById(R.id.user_avatar).performClick();
        File photo = File.createTempFile("group", ".png");
        // Writes a 48 by 32 PNG to a temp file; the final check compares bytes, so the file must
        // reach the server unchanged.
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The avatar click asks the gallery for a result, which is answered here with the file's
        // Uri.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent; // the gallery
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        edit.findViewById(R.id.tv_notification_setting).performClick();
        GroupNotificationSettingsActivity settings = waitForActivity(GroupNotificationSettingsActivity.class, 5000).get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The finished settings screen is handed back to the edit screen before saving.
        returnResult(settings, edit);
        shadowOf(edit).clickMenuItem(R.id.menu_check);

        waitUntil("the picture on the server", 15000, () -> backend.groupsOf(me).get(0).get("picture") != null);
        // The backend's picture is a map whose "url" is downloaded and compared with the file
        // written above.
        String url = (String) ((Map<?, ?>) backend.groupsOf(me).get(0).get("picture")).get("url");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), new URL(url).openStream().readAllBytes());
    }

    /** Registers through the screen, opens the group from the groups list and its edit screen. */
    static ActivityController<GroupEditActivity> openGroupEdit(String phone, String name, String groupName) {
        registerThroughScreen(phone, name);
        return openGroupEdit(waitForActivity(GroupsActivity_v3.class, 15000).get(), groupName);
    }

    /** Opens the group from the groups list, and its edit screen from the group screen. */
    static ActivityController<GroupEditActivity> openGroupEdit(GroupsActivity_v3 groups, String groupName) {
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.lv_group_list);
        // Waits until a row with this title is laid out in the groups list.
        waitUntil("the group in the list", 15000, () -> GroupsListTest.rowText(list, groupName, R.id.title_group) != null);
        // Every laid-out row with a matching title gets clicked, so duplicate names would open
        // more than one screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            if (title != null && groupName.equals(title.getText().toString())) {
                list.getChildAt(i).findViewById(R.id.group_layout).performClick();
            }
        }
        GroupCallActivity call = waitForActivity(GroupCallActivity.class, 5000).get();
        // The group info area of the call screen opens the edit screen.
        call.findViewById(R.id.ln_group_info).performClick();
        return waitForActivity(GroupEditActivity.class, 5000);
    }

    /** Hands the members list a finished swipe of this member's row, as the swipe manager does. */
    static void swipe(GroupEditActivity edit, String name, int result) {
        MembersFragment members = (MembersFragment) edit.getFragmentManager().findFragmentById(R.id.group_members_fragment);
        List<User> users = members.getCurrentUsersList();
        // The index in the fragment's user list is passed as the adapter position, which assumes
        // both have the same order; if no member has this display name, an AssertionError is
        // thrown.
        for (int i = 0; i < users.size(); i++) {
            if (name.equals(users.get(i).getDisplayName())) {
                MySwipeableItemAdapter adapter = ReflectionHelpers.getField(members, "mAdapter");
                adapter.onSwipeItem(null, i, result);
                return;
            }
        }
        throw new AssertionError("no member " + name);
    }
}
