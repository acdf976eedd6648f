/*
 * Runs after an auth access check. Only when access is confirmed does it send
 * SdkOrganizationUsersListError, with the stored response, the parent's retry interceptor and the
 * general error type.
 */
package com.belravan.client.sdk.internal;

import okhttp3.Response;

class ApiProxy$55$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$55 parent;
    final Response response;

    ApiProxy$55$2(ApiProxy$55 parent, Response response) {
        this.parent = parent;
        this.response = response;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.apiProxy.sendError("SdkOrganizationUsersListError", this.response, this.parent.retryInterceptor, null, "SdkGeneralErrorType");
        }
    }
}
