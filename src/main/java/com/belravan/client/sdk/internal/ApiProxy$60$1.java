package com.belravan.client.sdk.internal;

class ApiProxy$60$1 implements Runnable {
    final ApiProxy$60 this$1;

    ApiProxy$60$1(ApiProxy$60 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Sends SdkSendEmailError through the enclosing proxy's notification call.
     */
    public void run() {
        this.this$1.this$0.sendNotification("SdkSendEmailError");
    }
}
