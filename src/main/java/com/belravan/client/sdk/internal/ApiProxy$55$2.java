package com.belravan.client.sdk.internal;

import okhttp3.Response;

class ApiProxy$55$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$55 this$1;
    final Response val$response;

    ApiProxy$55$2(ApiProxy$55 this$1, Response response) {
        this.this$1 = this$1;
        this.val$response = response;
    }

    /**
     * Reports the organization users list error only while auth access holds; otherwise nothing is
     * sent.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            ApiProxy.access$200(this.this$1.this$0, "SdkOrganizationUsersListError", this.val$response, this.this$1.val$retryInterceptor, null, "SdkGeneralErrorType");
        }
    }
}
