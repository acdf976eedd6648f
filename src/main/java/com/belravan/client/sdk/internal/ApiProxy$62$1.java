/*
 * Runnable that passes one upload progress percentage to the media proxy, keyed by the chat
 * message's id.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$62$1 implements Runnable {
    final ApiProxy$62 parent;
    final float currentProgress;

    ApiProxy$62$1(ApiProxy$62 parent, float currentProgress) {
        this.parent = parent;
        this.currentProgress = currentProgress;
    }

    public void run() {
        this.parent.photosProxy.onProgressChange(this.parent.chatMessage.getId(), this.currentProgress);
    }
}
