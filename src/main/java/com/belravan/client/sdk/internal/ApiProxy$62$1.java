package com.belravan.client.sdk.internal;

class ApiProxy$62$1 implements Runnable {
    final ApiProxy$62 this$1;
    final float val$currentProgress;

    ApiProxy$62$1(ApiProxy$62 this$1, float f) {
        this.this$1 = this$1;
        this.val$currentProgress = f;
    }

    /**
     * Reports the percentage for this chat message on the given handler's thread.
     */
    public void run() {
        this.this$1.val$photosProxy.onProgressChange(this.this$1.val$chatMessage.getId(), this.val$currentProgress);
    }
}
