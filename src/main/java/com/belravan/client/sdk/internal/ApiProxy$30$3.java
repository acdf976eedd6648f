/*
 * Runs after an auth access check. Only when access is confirmed and the parent is connecting does
 * it tell the session proxy, with false, that a related call failed.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$30$3 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$30 parent;

    ApiProxy$30$3(ApiProxy$30 parent) {
        this.parent = parent;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess && this.parent.connectOp) {
            this.parent.apiProxy.getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(false);
        }
    }
}
