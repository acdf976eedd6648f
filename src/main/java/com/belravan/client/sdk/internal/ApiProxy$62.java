package com.belravan.client.sdk.internal;

import android.os.Handler;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.internal.modules.chat.ChatMediaProxy;
import com.belravan.client.sdk.internal.modules.chat.GroupMediaToUpload;
import com.belravan.client.sdk.network.util.CountingFileRequestBody;

/**
 * Turns upload byte counts into percentage updates for one chat message.
 */
class ApiProxy$62 implements CountingFileRequestBody.ProgressListener {
    final ApiProxy this$0;
    final ChatMessage val$chatMessage;
    final Handler val$handler;
    final GroupMediaToUpload val$mediaToUpload;
    final ChatMediaProxy val$photosProxy;
    final long val$totalSize;
    int current;

    ApiProxy$62(ApiProxy this$0, long j, GroupMediaToUpload groupMediaToUpload, Handler handler, ChatMediaProxy chatMediaProxy, ChatMessage chatMessage) {
        this.this$0 = this$0;
        this.val$totalSize = j;
        this.val$mediaToUpload = groupMediaToUpload;
        this.val$handler = handler;
        this.val$photosProxy = chatMediaProxy;
        this.val$chatMessage = chatMessage;
        this.current = 0;
    }

    /**
     * Converts bytes sent to a percentage; for example, 250 of 1000 bytes gives 25.
     */
    public void transferred(long num) {
        float currentProgress = (((float) num) / ((float) this.val$totalSize)) * 100.0f;
        // Video uploads report the second half of the overall progress
        if (this.val$mediaToUpload.getMimeType().equals("video/*")) {
            // For example, 40 percent of the file becomes 70 overall.
            currentProgress = 50.0f + (currentProgress / 2.0f);
        }
        // Posts only when the whole-number percent changes, so 25.1 and 25.9 share one post.
        if (this.current != ((int) currentProgress)) {
            this.current = (int) currentProgress;
            this.val$handler.post(new ApiProxy$62$1(this, currentProgress));
        }
    }
}
