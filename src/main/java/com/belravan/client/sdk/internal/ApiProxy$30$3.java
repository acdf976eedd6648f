package com.belravan.client.sdk.internal;

class ApiProxy$30$3 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$30 this$1;

    ApiProxy$30$3(ApiProxy$30 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Acts only when access holds and the operation was a connect; disconnects are ignored here.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess && this.this$1.val$connectOp) {
            ApiProxy.access$2200(this.this$1.this$0).sessionOtherRelatedAPIFailedAndShouldNotify(false);
        }
    }
}
