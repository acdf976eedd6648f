/*
 * Upload progress listener that turns bytes sent into a percentage and posts it, through the given
 * handler, to the media proxy under the chat message's id. A post happens only when the
 * whole-number percentage changes, so many byte callbacks within one percent cause at most one
 * update.
 */
package com.belravan.client.sdk.internal;

import android.os.Handler;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.internal.modules.chat.ChatMediaProxy;
import com.belravan.client.sdk.internal.modules.chat.GroupMediaToUpload;
import com.belravan.client.sdk.network.util.CountingFileRequestBody;

class ApiProxy$62 implements CountingFileRequestBody.ProgressListener {
    final ApiProxy apiProxy;
    final ChatMessage chatMessage;
    final Handler handler;
    final GroupMediaToUpload mediaToUpload;
    final ChatMediaProxy photosProxy;
    final long totalSize;
    /**
     * Last whole percent that was posted. Because it starts at 0, progress below 1% is never
     * posted.
     */
    int current;

    ApiProxy$62(ApiProxy apiProxy, long totalSize, GroupMediaToUpload groupMediaToUpload, Handler handler, ChatMediaProxy chatMediaProxy, ChatMessage chatMessage) {
        this.apiProxy = apiProxy;
        this.totalSize = totalSize;
        this.mediaToUpload = groupMediaToUpload;
        this.handler = handler;
        this.photosProxy = chatMediaProxy;
        this.chatMessage = chatMessage;
        this.current = 0;
    }

    public void transferred(long num) {
        // For example, 250 of 1000 bytes gives 25.0.
        float currentProgress = (((float) num) / ((float) this.totalSize)) * 100.0f;
        // Video uploads report the second half of the overall progress
        if (this.mediaToUpload.getMimeType().equals("video/*")) {
            // For example, 25% of the file becomes 62.5%, so video progress runs from 50 to 100.
            currentProgress = 50.0f + (currentProgress / 2.0f);
        }
        // Truncated values are compared, so 62.5 and 62.9 post once, and the posted value keeps
        // its fraction.
        if (this.current != ((int) currentProgress)) {
            this.current = (int) currentProgress;
            this.handler.post(new ApiProxy$62$1(this, currentProgress));
        }
    }
}
