/*
 * Every media message is tracked by its id in one set, from the start of its upload or download
 * until the outcome goes to XMPPChatProxy, so isMessageInProgress and the duplicate check in
 * downloadMedia read the same state. Photo uploads and all downloads run on a shared pool of two
 * threads, while a video upload calls VideoChatUploadTask.doInBackground directly on the caller's
 * thread. Files are named after the message id inside a chat_media folder: the cache directory
 * holds copies made for upload, and the files directory holds downloads. Copy progress and video
 * compression progress both reach the client through onProgressChange.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.content.Context;
import android.net.Uri;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.MediaProgress;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Moves the photos and videos of group chats between the device and the server. Uploads go
 * through IApiProxy.uploadMedia (videos are first shrunk by VideoChatUploadTask); the result comes
 * back in mediaUploaded or uploadFailed and is handed on to XMPPChatProxy, which sends the media
 * message. Downloads store the file of a received media message on the device and hand the
 * message back to XMPPChatProxy. Progress is sent to the client as "SdkGroupChatMediaProgress".
 */
public class ChatMediaProxy extends Proxy {
    public static final String NAME = "ChatMediaProxy";
    private static final String MEDIA_FOLDER = "chat_media";

    private final Logger mLogger = new Logger(this);
    private final Context mContext;
    /**
     * At most two photo uploads or downloads run at once; further tasks wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /**
     * Shared by the pool threads and the callers. downloadMedia uses the result of add to refuse
     * an id that is already present.
     */
    private final Set<String> mMessagesInProgress = Collections.synchronizedSet(new HashSet<String>());
    private OkHttpClient mHttpClient;

    public ChatMediaProxy(Context context) {
        super(NAME);
        mContext = context;
    }

    public boolean isMessageInProgress(String messageId) {
        return mMessagesInProgress.contains(messageId);
    }

    /**
     * Uploads the photo or video at uri for chatMessage, which is already shown as SENDING.
     */
    public void uploadMedia(final ChatMessage chatMessage, final GroupId groupId, final Uri uri) {
        // The id is added without the check that downloadMedia makes, and it leaves the set in
        // mediaUploaded or uploadFailed.
        mMessagesInProgress.add(chatMessage.getId());
        if (chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) {
            File destination = new File(mediaFolder(mContext.getCacheDir()), chatMessage.getId() + ".mp4");
            VideoChatUploadTask task = new VideoChatUploadTask(chatMessage, destination, mContext, getFacade(), uri, groupId);
            task.setVideoCompressionProgress(new VideoChatUploadTask.VideoCompressionProgress() {
                // Compression progress is halved, so a value of 80 from the task is sent as 40.
                @Override
                public void progress(float progress) {
                    // Compression is the first half of the way; the upload reports from 50 on.
                    onProgressChange(chatMessage.getId(), progress / 2);
                }

                @Override
                public void error(String error) {
                    mLogger.e("video compression failed for message " + chatMessage.getId() + ": " + error);
                }
            });
            // Called directly, so whatever doInBackground does before it returns happens on the
            // thread that called uploadMedia.
            task.doInBackground();
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The copy is named after the message. For example, id m1 with a content
                        // URI ending in /media/42 gives m1.jpg, because that last segment has no
                        // dot.
                        File file = new File(mediaFolder(mContext.getCacheDir()), chatMessage.getId() + extensionOf(uri.toString(), ".jpg"));
                        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                            // A null message id turns progress reporting off for the photo copy.
                            copy(in, file, null, 0);
                        }
                        GroupMediaToUpload mediaToUpload = new GroupMediaToUpload();
                        mediaToUpload.setUri(file.getPath());
                        mediaToUpload.setMimeType(imageMimeType(file.getName()));
                        IApiProxy apiProxy = (IApiProxy) getFacade().retrieveProxy("ApiProxy");
                        apiProxy.uploadMedia(chatMessage, mediaToUpload, groupId);
                    } catch (Exception e) {
                        mLogger.e("cannot upload photo " + uri, e);
                        // Covers a failed copy, a null input stream and any exception thrown while
                        // starting the upload, so the message still leaves the in-progress set and
                        // is reported as failed.
                        uploadFailed(groupId, chatMessage);
                    }
                }
            });
        }
    }

    public void reUploadMedia(ChatMessage chatMessage, GroupId groupId, Uri uri) {
        // Takes the same path as a first upload, so the id is added again and a fresh copy
        // overwrites the earlier file of the same name.
        uploadMedia(chatMessage, groupId, uri);
    }

    public void mediaUploaded(GroupId groupId, ChatMedia chatMedia) {
        ChatMessage chatMessage = chatMedia.getChatMessage();
        mMessagesInProgress.remove(chatMessage.getId());
        // The local URL is taken from the message, so the sent media keeps pointing at the file on
        // the device.
        chatMedia.setLocalUrl(chatMessage.getLocalUrl());
        XMPPChatProxy chatProxy = getChatProxy();
        if (chatProxy != null) {
            chatProxy.sendMediaMessage(groupId, chatMedia);
        } else {
            // Without a registered XMPPChatProxy the media cannot be sent, so the upload counts as
            // failed.
            uploadFailed(groupId, chatMessage);
        }
    }

    public void uploadFailed(GroupId groupId, ChatMessage chatMessage) {
        mLogger.d("media upload failed for message " + chatMessage.getId());
        mMessagesInProgress.remove(chatMessage.getId());
        XMPPChatProxy chatProxy = getChatProxy();
        if (chatProxy != null) {
            chatProxy.failedUpload(groupId, chatMessage);
        } else {
            // When no chat proxy is registered, the message is marked failed here and the client
            // is told directly.
            chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.FAILED_TO_SEND);
            sendNotification("SdkGroupChatMessageFailedToSend", chatMessage);
        }
    }

    public void onProgressChange(String messageId, float progress) {
        sendNotification("SdkGroupChatMediaProgress", new MediaProgress(messageId, progress));
    }

    /**
     * Fetches the file of a media message from its server URL into the app's files and hands the
     * message, now with its local URL, back to the chat.
     */
    public void downloadMedia(final GroupId groupId, final ChatMessage chatMessage) {
        final String serverUrl = chatMessage.getServerUrl();
        // The call ends on an empty or missing URL, or when a transfer of this message is already
        // running. The add both tests for a running transfer and claims the id.
        if (Strings.isNullOrEmpty(serverUrl) || !mMessagesInProgress.add(chatMessage.getId())) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String defaultExtension = chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO ? ".mp4" : ".jpg";
                // Downloads go to the files directory, not the cache. For example, a URL ending in
                // clip.MP4 for message m7 gives chat_media/m7.mp4.
                File file = new File(mediaFolder(mContext.getFilesDir()), chatMessage.getId() + extensionOf(serverUrl, defaultExtension));
                boolean downloaded = false;
                try (Response response = getHttpClient().newCall(new Request.Builder().url(serverUrl).build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        copy(response.body().byteStream(), file, chatMessage.getId(), response.body().contentLength());
                        downloaded = true;
                    } else {
                        mLogger.e("media download of " + serverUrl + " answered " + response.code());
                    }
                } catch (Exception e) {
                    mLogger.e("media download of " + serverUrl + " failed", e);
                }
                // The id is freed before the result is handed on, so a retry started from either
                // callback is not refused as a duplicate.
                mMessagesInProgress.remove(chatMessage.getId());
                XMPPChatProxy chatProxy = getChatProxy();
                if (downloaded) {
                    chatMessage.setLocalUrl(Uri.fromFile(file).toString());
                    if (chatProxy != null) {
                        chatProxy.mediaMessageReceived(groupId, chatMessage);
                    }
                } else if (chatProxy != null) {
                    chatProxy.mediaMessageFailReceived(groupId, chatMessage);
                }
            }
        });
    }

    private XMPPChatProxy getChatProxy() {
        return (XMPPChatProxy) getFacade().retrieveProxy(XMPPChatProxy.NAME);
    }

    /**
     * The client is built once, on first use, and shared by both pool threads. The method is
     * synchronized so that two first downloads cannot build two clients.
     */
    private synchronized OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }
        return mHttpClient;
    }

    private static File mediaFolder(File parent) {
        File folder = new File(parent, MEDIA_FOLDER);
        // Missing folders are created; a folder that already exists is returned as it is.
        folder.mkdirs();
        return folder;
    }

    /** The extension of the last path segment of url (".png"), or the given default. */
    private static String extensionOf(String url, String defaultExtension) {
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // At most four characters may follow the dot. photo.jpeg gives .jpeg, while archive.backup
        // and a segment with no dot both give the default.
        if (dot < 0 || path.length() - dot > 5) {
            return defaultExtension;
        }
        return path.substring(dot).toLowerCase();
    }

    private static String imageMimeType(String fileName) {
        if (fileName.endsWith(".png")) {
            return "image/png";
        } else if (fileName.endsWith(".gif")) {
            return "image/gif";
        } else if (fileName.endsWith(".webp")) {
            return "image/webp";
        }
        // Any other name, including the .jpg default and .jpeg, is sent as JPEG. The tests can
        // assume lowercase because extensionOf lowercases the extension.
        return "image/jpeg";
    }

    /** Copies in to file, reporting progress for messageId when it and the length are known. */
    private void copy(InputStream in, File file, String messageId, long length) throws IOException {
        // ContentResolver.openInputStream may return null. Turning that into an IOException lets
        // the caller's catch report the failure.
        if (in == null) {
            throw new IOException("no content for " + file.getName());
        }
        byte[] buffer = new byte[16 * 1024];
        long done = 0;
        int lastPercent = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (messageId != null && length > 0) {
                    // Long arithmetic keeps done * 100 from overflowing. With a length of
                    // 1,000,000, the first 16 KB buffer gives 16384 * 100 / 1000000 = 1.
                    int percent = (int) (done * 100 / length);
                    // Only a changed percent is sent, so one copy sends at most 100 notifications,
                    // and nothing is sent before 1 percent is reached.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        onProgressChange(messageId, percent);
                    }
                }
            }
        }
    }
}
