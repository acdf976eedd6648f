package com.belravan.client.sdk.internal;

class ApiProxy$31$4 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$31 this$1;

    ApiProxy$31$4(ApiProxy$31 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Reports the listening-updates failure only while auth access holds, whatever connectOp is.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            ApiProxy.access$2200(this.this$1.this$0).listeningUpdatesFailed();
        }
    }
}
