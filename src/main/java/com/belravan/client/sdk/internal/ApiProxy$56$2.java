/*
 * Runs after an auth access check. Only when access is confirmed does it send
 * SdkOrganizationsListError, with the stored response, the parent's retry interceptor and the
 * general error type.
 */
package com.belravan.client.sdk.internal;

import okhttp3.Response;

class ApiProxy$56$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$56 parent;
    final Response response;

    ApiProxy$56$2(ApiProxy$56 parent, Response response) {
        this.parent = parent;
        this.response = response;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.apiProxy.sendError("SdkOrganizationsListError", this.response, this.parent.retryInterceptor, null, "SdkGeneralErrorType");
        }
    }
}
