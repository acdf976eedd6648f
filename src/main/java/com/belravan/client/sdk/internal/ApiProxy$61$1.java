package com.belravan.client.sdk.internal;

class ApiProxy$61$1 implements Runnable {
    final ApiProxy$61 this$1;

    ApiProxy$61$1(ApiProxy$61 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Runs on the main handler to report that the email send failed.
     */
    public void run() {
        this.this$1.this$0.sendNotification("SdkSendEmailError");
    }
}
