/*
 * Auth-check callback. When access is reported as authorized, it flags to the SDK proxy that a
 * session-related API call failed and should notify.
 */
package com.belravan.client.sdk.internal;

class ParentSessionAccessListener implements ApiProxy.AuthAccessCheckListener {

    final ApiProxy$16 parent;

    ParentSessionAccessListener(ApiProxy$16 parent) {
        this.parent = parent;
    }

    @Override
    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
        if (accessAuthorized) {
            SdkProxy sdkProxy = parent.apiProxy.getSdkProxy();
            sdkProxy.sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
    
}
