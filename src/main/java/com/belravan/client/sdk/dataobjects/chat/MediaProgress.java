/*
 * Pairs a message id with a float upload or download progress value; no range is checked or
 * enforced.
 */
package com.belravan.client.sdk.dataobjects.chat;

public class MediaProgress {

    private String messageId;
    private float progress;

    public MediaProgress(String messageId, float progress) {
        this.messageId = messageId;
        this.progress = progress;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
