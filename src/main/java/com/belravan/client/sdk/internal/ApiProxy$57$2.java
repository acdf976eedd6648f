package com.belravan.client.sdk.internal;

import okhttp3.Response;

class ApiProxy$57$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$57 this$1;
    final Response val$response;

    ApiProxy$57$2(ApiProxy$57 this$1, Response response) {
        this.this$1 = this$1;
        this.val$response = response;
    }

    /**
     * Reports SdkInvitePhoneStatusesError with the retry interceptor and the response, and only
     * while auth access holds.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            ApiProxy.access$1000(this.this$1.this$0, "SdkInvitePhoneStatusesError", this.this$1.val$retryInterceptor, this.val$response);
        }
    }
}
