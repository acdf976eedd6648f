/*
 * Auth-check callback. When access is reported as authorized, it reaches the proxy through the
 * parent's own parent and flags a session-related API failure that should notify.
 */
package com.belravan.client.sdk.internal;

class SessionNotifyAccessListener implements ApiProxy.AuthAccessCheckListener {

    final ApiProxy$13$1 parent;

    SessionNotifyAccessListener(ApiProxy$13$1 parent) {
        this.parent = parent;
    }

    @Override
    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
        if (accessAuthorized) {
            SdkProxy sdkProxy = parent.parent.apiProxy.getSdkProxy();
            sdkProxy.sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
    
}
