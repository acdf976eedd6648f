/*
 * Auth-check callback for a group update. When access is reported as authorized, it flags to the
 * SDK proxy that a session-related API call failed and should notify.
 */
package com.belravan.client.sdk.internal;

class GroupUpdateAccessListener implements ApiProxy.AuthAccessCheckListener {
    
    final ApiProxy$26 parent;

    GroupUpdateAccessListener(ApiProxy$26 parent) {
        this.parent = parent;
    }

    @Override
    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
        if (accessAuthorized) {
            // Some other error.
            SdkProxy sdkProxy = parent.apiProxy.getSdkProxy();
            sdkProxy.sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }

    
}
