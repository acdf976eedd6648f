/*
 * Runs after an auth access check. Only when access is confirmed does it tell the session proxy,
 * with true, that a related call failed.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$40$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$40 parent;

    ApiProxy$40$2(ApiProxy$40 parent) {
        this.parent = parent;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.apiProxy.getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
}
