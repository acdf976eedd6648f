/*
 * Runs after an auth access check. Only when access is confirmed does it tell the session proxy,
 * with true, that a related call failed.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$39$2 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$39 parent;

    ApiProxy$39$2(ApiProxy$39 parent) {
        this.parent = parent;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.apiProxy.getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
}
