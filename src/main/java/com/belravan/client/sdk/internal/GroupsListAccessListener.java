/*
 * Auth-check callback for a failed groups-list request. On authorized access it passes the stored
 * HTTP response and the parent's retry interceptor to the proxy's server-error dispatch. The error
 * goes out as a groups-list result with the regular error-in-body type.
 */
package com.belravan.client.sdk.internal;

import okhttp3.Response;

class GroupsListAccessListener implements ApiProxy.AuthAccessCheckListener {

    final ApiProxy$14 parent;
    final Response response;

    GroupsListAccessListener(ApiProxy$14 parent, Response response) {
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
