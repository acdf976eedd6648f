package com.belravan.client.sdk.internal;

class ApiProxy$38$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$38 this$1;

    ApiProxy$38$2(ApiProxy$38 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Passes true to the session failure call, and only while auth access still holds.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            ApiProxy.access$2200(this.this$1.this$0).sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
}
