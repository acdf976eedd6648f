/*
 * Runs the app's media-sharing screens against the backend. One test shares and views media inside
 * a live group call; the other shares a gallery photo from the older groups screen. Peer objects
 * stand for the other group members and act only through backend requests. sharing() reads the
 * group's shared_media_info as text, so each wait can match on "media_type=…". Every step waits
 * for the server or call state it needs before the next one starts, because these changes arrive
 * while the test is polling.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.ShareMediaActivity;
import co.pridania.thebudapp.ui.activity.ViewSharedMediaActivity;
import co.pridania.thebudapp.ui.fragment.GroupCallFragment.CallState;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

public class ShareMediaTest extends AppTestBase {

    /** In a live call the user shares live video and stops; then Bela's live video opens in the viewer, and Bela's photo follows it there. */
    @Test
    public void shareVideoAndViewPhoto() throws Exception {
        Peer bela = Peer.register(backend, "+3620016001", "Bela");
        String groupId = bela.createGroup("Call 16", "+3620016002");
        // Bela's group is created with the app user's number as its other member, so openGroup can
        // open that group's call screen for the user.
        GroupCallActivity call = GroupCallTest.openGroup("+3620016002");
        call.findViewById(R.id.fab_group_call_header).performClick();
        // mCallState is static, so each wait reads the state of whichever call screen is current,
        // not only this instance.
        waitUntil("the server connection", 15000, () -> GroupCallActivity.mCallState == CallState.SERVER_CONNECTED);
        // Bela joins the same session through the backend; only after that does the test expect
        // CONNECTED.
        bela.call("session/connect.json", "group_id", groupId);
        waitUntil("the call to go live", 10000, () -> GroupCallActivity.mCallState == CallState.CONNECTED);

        shadowOf(call).clickMenuItem(R.id.video_group);
        ShareMediaActivity share = waitForActivity(ShareMediaActivity.class, 5000).get();
        // The sharing is checked on the server, as Bela would see it, not in the app's views.
        waitUntil("live video shared", 10000, () -> sharing(bela, groupId).contains("media_type=LiveVideo"));
        share.findViewById(R.id.bt_stop_sharing).performClick();
        // An ended share is recognised by media_type vanishing from the text of shared_media_info.
        waitUntil("the sharing to end", 10000, () -> !sharing(bela, groupId).contains("media_type"));

        // Bela starts a share and sends live video, both as backend requests; the app is expected
        // to open the viewer by itself.
        bela.call("media_sharing/start_media_sharing.json", "group_id", groupId);
        bela.call("media_sharing/share_live_video.json", "group_id", groupId);
        ViewSharedMediaActivity viewer = waitForActivity(ViewSharedMediaActivity.class, 10000).get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.view_shared_media_shared_video).getVisibility());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG made in memory is enough here, since only the image view's visibility is
        // checked.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        bela.sharePhoto(groupId, jpeg.toByteArray());
        // The photo must appear in the viewer already open, so no new activity is awaited.
        waitUntil("the photo in the viewer", 10000,
                () -> viewer.findViewById(R.id.view_shared_media_shared_image).getVisibility() == View.VISIBLE);
    }

    /**
     * Older screen: the user joins a group on the older groups screen and shares a photo
     * from the gallery; the backend then shows the group that photo, shared by the user.
     */
    @Test
    public void sharePhotoFromOlderScreen() throws Exception {
        String me = "+3620016011";
        Peer dora = Peer.register(backend, "+3620016012", "Dora");
        String groupId = dora.createGroup("Photos 16", me);
        // Registration goes through the app's own screens and ends on GroupsActivity_v3; the group
        // is then joined from the older GroupsActivity.
        registerThroughScreen(me, "Ede");
        waitForActivity(GroupsActivity_v3.class, 15000);
        GroupsActivity groups = OlderGroupsTest.joinOnOlderScreen("Photos 16");

        groups.findViewById(R.id.top_group_image_share).performClick();
        ShareMediaActivity share = waitForActivity(ShareMediaActivity.class, 5000).get();
        // The 40x30 size is compared at the end with the image the backend hands back.
        File photo = File.createTempFile("photo", ".jpg");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", photo);
        // The share screen started a picker for a result; answering it with RESULT_OK and the
        // file's Uri plays the gallery's part.
        Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        waitUntil("the photo shared", 15000, () -> sharing(dora, groupId).contains("media_type=Photo"));
        Map<?, ?> info = (Map<?, ?>) dora.call("group/get.json", "group_id", groupId).get("shared_media_info");
        String url = (String) ((Map<?, ?>) ((Map<?, ?>) info.get("photo")).get("small_picture")).get("url");
        BufferedImage shared = ImageIO.read(new java.net.URL(url));
        assertEquals(backend.userId(me), info.get("user_id"));
        // Comparing "40x30"-style strings checks both sides at once, and a failure shows both
        // sizes.
        assertEquals(image.getWidth() + "x" + image.getHeight(), shared.getWidth() + "x" + shared.getHeight());
    }

    /**
     * String.valueOf turns a missing shared_media_info into "null", so a group with nothing shared
     * gives text without media_type.
     */
    private static String sharing(Peer peer, String groupId) {
        return String.valueOf(peer.call("group/get.json", "group_id", groupId).get("shared_media_info"));
    }
}
