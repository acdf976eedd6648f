/*
 * Robolectric test of sending media from the group chat. Real files are written to disk, handed to
 * the chat as if they had been picked in the caption builder or taken by the camera app, and then
 * checked on the receiving side through a ChatPeer. The photo is a PNG written with ImageIO and
 * the video a short clip made with the ffmpeg command-line tool, so ffmpeg and ffprobe must be on
 * the path. A received message counts only once it carries a server URL, and its bytes are
 * downloaded from that URL to compare with what was sent. The helpers media, peerImages and find
 * read the peer's received list or the chat's laid-out rows.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaItem;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.MediaCaptionBuilderActivity;
import co.pridania.thebudapp.ui.activity.MediaPreviewActivity;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

public class ChatMediaTest extends AppTestBase {
    /**
     * A fresh folder per test holds the generated photo, the video and the downloaded copy of the
     * video.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A photo with a caption and a video picked in the media builder reach the other
     * member as media messages whose files the backend holds (the video re-encoded to 1280x720),
     * the video without a caption gets the default one, and the photo opens in the preview; a photo
     * taken with the camera app is sent too.
     */
    @Test
    public void sendPhotoAndVideo() throws Exception {
        String me = "+36200180001", other = "+36200180002";
        backend.seedOrganization("Media org", false, Map.of(me, "Anna Media", other, "Bela Media"));
        String groupId = backend.seedGroup("Media group", other, me);
        ChatPeer bela = new ChatPeer(backend, other, "Bela Media", groupId);
        bela.send("ready");
        GroupCallActivity chat = ChatTest.openGroupChat(me, "Anna Media", "1");
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_list_view);
        waitUntil("the chat to join", 10000, () -> ChatTest.shows(messages, "ready"));

        File photo = folder.newFile("photo.png");
        // A 40x30 black RGB image; its bytes are later compared exactly with the download, so the
        // photo must reach the server unchanged.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        File video = new File(folder.getRoot(), "clip.mp4");
        // lavfi's testsrc makes a one-second 160x120 clip at 5 frames per second; -loglevel error
        // limits output to errors, and inheritIO sends that output to the test's console.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=5", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        // A non-zero exit code stops the test before anything is sent.
        assertEquals(0, ffmpeg.waitFor());

        chat.findViewById(R.id.arrow_up).performClick();
        chat.findViewById(R.id.iv_gallery).performClick();
        // The gallery button starts the caption builder for a result; its intent is taken so the
        // test can reply with its own list.
        Intent builder = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaCaptionBuilderActivity.class.getName(), builder.getComponent().getClassName());
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(MediaItem.PHOTO, Uri.fromFile(photo)));
        // Only the photo gets a caption; the video is left without one so that the default body
        // "Sent video" can be checked.
        picked.get(0).setDescription("Our photo");
        picked.add(new MediaItem(MediaItem.VIDEO, Uri.fromFile(video)));
        shadowOf(chat).receiveResult(builder, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_media_list", picked));

        // The long timeout leaves room for both uploads and for re-encoding the video.
        waitUntil("the member to get both", 60000, () -> media(bela, ChatMessage.MediaType.IMAGE) != null
                && media(bela, ChatMessage.MediaType.VIDEO) != null);
        ChatMessage photoMessage = media(bela, ChatMessage.MediaType.IMAGE);
        assertEquals("Our photo", photoMessage.getBody());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(photoMessage.getServerUrl()));
        assertEquals("Sent video", media(bela, ChatMessage.MediaType.VIDEO).getBody());
        File sent = folder.newFile("sent.mp4");
        Files.write(sent.toPath(), fetch(media(bela, ChatMessage.MediaType.VIDEO).getServerUrl()));
        // With csv=p=0 ffprobe prints just "width,height" of the first video stream; the trim
        // drops the trailing newline, so a 1280x720 upload yields "1280,720".
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", sent.getPath()).start();
        assertEquals("1280,720", new String(probe.getInputStream().readAllBytes()).trim());

        // The photo row shows only after the chat has its own copy; clicking its image should
        // start the preview.
        waitUntil("the photo in the chat", 10000, () -> find(messages, R.id.iv_image) != null);
        find(messages, R.id.iv_image).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview is built from the captured intent and taken through create, start and resume
        // by setup() so its views can be read.
        MediaPreviewActivity previewActivity = org.robolectric.Robolectric.buildActivity(MediaPreviewActivity.class, preview).setup().get();
        assertEquals(2, preview.getParcelableArrayListExtra(MediaPreviewActivity.EXTRA_MEDIA).size());
        assertEquals(true, ((TextView) previewActivity.findViewById(R.id.user_name)).getText().toString().contains("Anna Media"));

        // A photo taken with the camera app, which writes it through the address it is handed.
        chat.findViewById(R.id.arrow_up).performClick();
        chat.findViewById(R.id.iv_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera intent must carry a content URI with write permission granted, and the test
        // writes a 30x30 JPEG through that URI just as a camera app would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result carries no data intent, so the chat has to take the photo from the output URI
        // it handed out.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // A count of two images means the camera photo arrived in addition to the picked one.
        waitUntil("the camera photo", 30000, () -> peerImages(bela) == 2);
        bela.close();
    }

    /**
     * Returns the first received message of this media type that already has a server URL, or
     * null; messages still without a URL are skipped.
     */
    private static ChatMessage media(ChatPeer peer, ChatMessage.MediaType type) {
        for (ChatMessage message : peer.received) {
            if (message.getMediaType() == type && message.getServerUrl() != null) {
                return message;
            }
        }
        return null;
    }

    private static long peerImages(ChatPeer peer) {
        return peer.received.stream().filter(m -> m.getMediaType() == ChatMessage.MediaType.IMAGE && m.getServerUrl() != null).count();
    }

    /**
     * Reads the whole response body at the URL into memory.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Same row search as in ChatActionsTest: only attached rows, first shown match, null when
     * there is none.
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
