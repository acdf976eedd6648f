/*
 * Runs after an auth access check. Only when access is confirmed does it send
 * SdkInvitePhoneStatusesError, with the parent's retry interceptor and the stored response; this
 * call passes no error type.
 */
package com.belravan.client.sdk.internal;

import okhttp3.Response;

class ApiProxy$57$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$57 parent;
    final Response response;

    ApiProxy$57$2(ApiProxy$57 parent, Response response) {
        this.parent = parent;
        this.response = response;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.apiProxy.sendError("SdkInvitePhoneStatusesError", this.parent.retryInterceptor, this.response);
        }
    }
}
