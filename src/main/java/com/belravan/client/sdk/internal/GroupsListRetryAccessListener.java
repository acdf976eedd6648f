/*
 * Auth-check callback for a failed groups-list response. When access is authorized, it dispatches
 * the stored response with the parent's retry interceptor as a groups-list server error. The error
 * uses the regular error-in-body type.
 */
package com.belravan.client.sdk.internal;

import okhttp3.Response;

class GroupsListRetryAccessListener implements ApiProxy.AuthAccessCheckListener {
    
    final ApiProxy$15 parent;
    final Response response;

    GroupsListRetryAccessListener(ApiProxy$15 parent, Response response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
        if (accessAuthorized) {
            parent.apiProxy.dispatchServerError(
                    "ApiGroupsListResult",
                    response,
                    parent.retryInterceptor,
                    false,
                    "ApiGroupsListResultRegularErrorInBodyType");
        }
    }
    
}
