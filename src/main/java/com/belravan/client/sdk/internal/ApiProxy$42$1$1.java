package com.belravan.client.sdk.internal;

class ApiProxy$42$1$1 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$42$1 this$2;

    ApiProxy$42$1$1(ApiProxy$42$1 this$2) {
        this.this$2 = this$2;
    }

    /**
     * Passes true to the session failure call, and only while auth access still holds.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            ApiProxy.access$2200(this.this$2.this$1.this$0).sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
}
