/*
 * Handles the result of an asynchronous OkHttp upload for one chat message in one group. On a
 * successful status, the body is parsed with the ApiProxy's Gson into a GeneralResponse. The first
 * file's mime, filename and URL are copied into a new ChatMedia linked back to the message, which
 * is then handed to the proxy. Network failures and unsuccessful statuses both report uploadFailed
 * with the same group and message.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.modules.chat.ChatMediaProxy;
import com.belravan.client.sdk.model.GeneralResponse;
import com.belravan.client.sdk.model.media.UploadMediaResponse;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for a media upload call; notifies the media proxy whether the upload succeeded or failed.
 */
class UploadMediaCallback implements Callback {
    final ApiProxy apiProxy;
    final ChatMediaProxy photosProxy;
    final GroupId groupId;
    final ChatMessage chatMessage;

    UploadMediaCallback(ApiProxy apiProxy, ChatMediaProxy proxy, GroupId id, ChatMessage message) {
        this.apiProxy = apiProxy;
        this.photosProxy = proxy;
        this.groupId = id;
        this.chatMessage = message;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        photosProxy.uploadFailed(groupId, chatMessage);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // isSuccessful means a 2xx status. string() reads the whole body and closes it, so this
        // path needs no separate close.
        if (response.isSuccessful()) {
            final GeneralResponse<UploadMediaResponse> uploadMedia =
                    apiProxy.mGson.fromJson(response.body().string(),
                            new TypeToken<GeneralResponse<UploadMediaResponse>>() {}.getType());
            final ChatMedia chatMedia = new ChatMedia();

            // Only file1 is read; any further files in the response are ignored.
            chatMedia.setMime(uploadMedia.getResponse().getFiles().getFile1().getMime());
            chatMedia.setFilename(uploadMedia.getResponse().getFiles().getFile1().getFilename());
            chatMedia.setServerUrl(uploadMedia.getResponse().getFiles().getFile1().getUrl());
            chatMedia.setChatMessage(chatMessage);

            photosProxy.mediaUploaded(groupId, chatMedia);
        } else {
            // The unread body is closed to release the connection before failure is reported.
            response.close();
            photosProxy.uploadFailed(groupId, chatMessage);
        }
    }
}
