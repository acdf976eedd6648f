/*
 * Auth-check callback for a group action. When the check reports access as authorized, it tells
 * the SDK proxy that a session-related API call failed and should notify.
 */
package com.belravan.client.sdk.internal;

class GroupActionSessionAccessListener implements ApiProxy.AuthAccessCheckListener {

    final ApiProxy$25 parent;

    GroupActionSessionAccessListener(ApiProxy$25 parent) {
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
