/*
 * Robolectric tests of the actions on a message in the group chat screen, run against the backend
 * and chat server that the test base provides. Each test seeds an organization and a group, lets a
 * ChatPeer post into the room, then registers and opens the chat through ChatTest.openGroupChat
 * and waits for that message to show. The helpers work only on the rows the RecyclerView has laid
 * out: find returns the first shown view with an id, menu opens the profile popup and clicks an
 * item, and confirm accepts the latest dialog. Effects are checked on the backend by polling with
 * waitUntil, since they arrive asynchronously.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;

import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaItem;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

public class ChatActionsTest extends AppTestBase {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; only resendFailedMessage
     * uses it here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * On another member's message the owner copies the text, reports (bans) the member,
     * opens a one-to-one chat with them and removes them from the group.
     */
    @Test
    public void actionsOnAMember() throws Exception {
        String me = "+36200190001", other = "+36200190002";
        backend.seedOrganization("Actions org", false, Map.of(me, "Anna Owner", other, "Bela Member"));
        String groupId = backend.seedGroup("Actions group", me, other);
        ChatPeer bela = new ChatPeer(backend, other, "Bela Member", groupId);
        bela.send("copy me");
        // The peer leaves before the app logs in, so the message must arrive as room history and
        // be the one missed message that openGroupChat waits for.
        bela.close();
        GroupCallActivity chat = ChatTest.openGroupChat(me, "Anna Owner", "1");
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_list_view);
        waitUntil("the member's message", 10000, () -> ChatTest.shows(messages, "copy me"));

        // A long press on the text copies it; the check reads item 0 of the primary clip, so a
        // long press that copied nothing would fail on a null clip.
        find(messages, R.id.tv_message_text).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String bId = backend.userId(other), aId = backend.userId(me);
        // Reporting asks for confirmation first, so confirm() must run before the backend is
        // polled.
        menu(messages, R.id.action_report);
        confirm();
        waitUntil("the report", 10000, () -> backend.isReported(groupId, aId, bId));

        menu(messages, R.id.action_message);
        // The one-to-one chat is not launched; the started intent is inspected instead, and the
        // condition holds once its EXTRA_GROUP is a two-user one-on-one group whose room the
        // member has joined.
        waitUntil("the one-to-one chat", 10000, () -> {
            Intent next = shadowOf(chat).getNextStartedActivity();
            SdkGroup group = next == null ? null : next.getParcelableExtra("EXTRA_GROUP");
            return group != null && group.getGroup().getType() == Group.GroupType.ONE_ON_ONE
                    && group.getGroup().getUsers().size() == 2 && backend.isRoomMember(group.getGroup().getGroupId().getIdentifier(), bId);
        });

        // Removal is confirmed like the report; afterwards the member is gone from the room while
        // the owner is still in it.
        menu(messages, R.id.action_remove_from_group);
        confirm();
        waitUntil("the member removed", 10000, () -> !backend.isRoomMember(groupId, bId));
        assertTrue(backend.isRoomMember(groupId, aId));
    }

    /** A photo whose upload failed shows as not delivered; retrying sends it again. */
    @Test
    public void resendFailedMessage() throws Exception {
        String me = "+36200190011", other = "+36200190012";
        backend.seedOrganization("Resend org", false, Map.of(me, "Anna Resend", other, "Bela Resend"));
        String groupId = backend.seedGroup("Resend group", other, me);
        ChatPeer bela = new ChatPeer(backend, other, "Bela Resend", groupId);
        bela.send("ready");
        GroupCallActivity chat = ChatTest.openGroupChat(me, "Anna Resend", "1");
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_list_view);
        waitUntil("the chat to join", 10000, () -> ChatTest.shows(messages, "ready"));

        // The file is not created here, so the picked photo points at a missing file and its
        // upload ends with the error mark that the next wait looks for.
        File photo = new File(folder.getRoot(), "later.png");
        chat.findViewById(R.id.arrow_up).performClick();
        chat.findViewById(R.id.iv_gallery).performClick();
        Intent builder = shadowOf(chat).getNextStartedActivityForResult().intent;
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(MediaItem.PHOTO, Uri.fromFile(photo)));
        // The test answers the builder activity itself, handing back the picked list under
        // "extra_media_list", the same key the chat reads in ChatMediaTest.
        shadowOf(chat).receiveResult(builder, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_media_list", picked));
        waitUntil("the failed message", 10000, () -> find(messages, R.id.iv_message_error) != null);

        // The three bytes are written only now, so the retry finds a file to upload.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        find(messages, R.id.iv_message_error).performClick();
        // Idling the main looper commits the dialog fragment that the error click shows, so it can
        // be found under the tag "dialog".
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment retry = (DialogFragment) chat.getFragmentManager().findFragmentByTag("dialog");
        retry.getView().findViewById(R.id.tv_retry).performClick();
        // Delivery counts only once the peer gets a message carrying a server URL, that is, after
        // the upload went through.
        waitUntil("the photo to reach the member", 15000, () -> bela.received.stream().anyMatch(m -> m.getServerUrl() != null));
        waitUntil("the error mark gone", 10000, () -> find(messages, R.id.iv_message_error) == null);
        bela.close();
    }

    /**
     * Opens the popup of the first shown row's profile image and clicks each entry whose MenuItem
     * id equals item. The popup's content is either a view holding android.R.id.list or the
     * ListView itself, so both are tried. The adapter's items are cast to MenuItem, so a popup
     * holding other items throws ClassCastException.
     */
    private static void menu(RecyclerView messages, int item) {
        find(messages, R.id.profile_image).performClick();
        // The popup shows only after the click's work on the main looper has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        if (list == null) {
            list = (ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Presses the positive button of the most recently shown dialog, which must be a support
     * AlertDialog for the cast to hold.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Looks only through the attached child rows, so rows scrolled out of view are missed; returns
     * the first matching view that isShown, meaning it and all its ancestors are visible, or null
     * when there is none.
     */
    private static View find(RecyclerView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
