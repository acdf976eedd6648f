package com.belravan.client.sdk.internal;

import okhttp3.Response;

class ApiProxy$56$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$56 this$1;
    final Response val$response;

    ApiProxy$56$2(ApiProxy$56 this$1, Response response) {
        this.this$1 = this$1;
        this.val$response = response;
    }

    /**
     * Reports the organizations list error only while auth access holds; otherwise nothing is
     * sent.
     */
    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            ApiProxy.access$200(this.this$1.this$0, "SdkOrganizationsListError", this.val$response, this.this$1.val$retryInterceptor, null, "SdkGeneralErrorType");
        }
    }
}
