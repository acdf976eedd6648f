package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.SdkNotificationBody;

class ApiProxy$29$1 implements Runnable {
    final ApiProxy$29 this$1;
    final SdkNotificationBody val$body;

    ApiProxy$29$1(ApiProxy$29 this$1, SdkNotificationBody sdkNotificationBody) {
        this.this$1 = this$1;
        this.val$body = sdkNotificationBody;
    }

    /**
     * Reports a successful group connect or disconnect, chosen by the connectOp flag, with no
     * error type.
     */
    public void run() {
        ApiProxy.access$4300(this.this$1.this$0).handleStateChange(this.this$1.val$connectOp ? "ApiGroupConnect" : "ApiGroupDisconnect", this.val$body, null);
    }
}
