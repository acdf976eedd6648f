package com.belravan.client.sdk.internal;

class ApiProxy$60$2 implements Runnable {
    final ApiProxy$60 this$1;

    ApiProxy$60$2(ApiProxy$60 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Sends SdkEmailSent through the enclosing proxy's notification call.
     */
    public void run() {
        this.this$1.this$0.sendNotification("SdkEmailSent");
    }
}
