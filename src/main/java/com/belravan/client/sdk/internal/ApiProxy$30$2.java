package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;

class ApiProxy$30$2 implements Runnable {
    final ApiProxy$30 this$1;
    final String val$errorType;
    final SdkErrorMessage val$errorMessage;

    ApiProxy$30$2(ApiProxy$30 this$1, SdkErrorMessage sdkErrorMessage, String str) {
        this.this$1 = this$1;
        this.val$errorMessage = sdkErrorMessage;
        this.val$errorType = str;
    }

    /**
     * Reports a connect or disconnect error, picked by connectOp, and passes both the error
     * message and the error type on to handleStateChange.
     */
    public void run() {
        ApiProxy.access$4400(this.this$1.this$0).handleStateChange(this.this$1.val$connectOp ? "ApiGroupConnectError" : "ApiGroupDisconnectError", this.val$errorMessage, this.val$errorType);
    }
}
