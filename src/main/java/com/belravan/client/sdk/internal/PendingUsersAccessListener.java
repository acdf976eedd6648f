/*
 * Auth-check callback for a failed pending-users request. On authorized access it dispatches the
 * parent's response as a pending-users-list error with the general error type. The proxy, retry
 * interceptor and group id are all reached through the parent's own parent.
 */
package com.belravan.client.sdk.internal;

class PendingUsersAccessListener implements ApiProxy.AuthAccessCheckListener {

    final ApiProxy$21$2 parent;

    PendingUsersAccessListener(ApiProxy$21$2 parent) {
        this.parent = parent;
    }

    @Override
    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
        if (accessAuthorized) {
            // Some other error.
            parent.parent.apiProxy.dispatchServerError(
                    "SdkPendingUsersListError",
                    parent.response,
                    parent.parent.retryInterceptor,
                    parent.parent.groupId,
                    "SdkGeneralErrorType");
        }
    }

    
}
