/*
 * Runs after an auth access check and reaches ApiProxy through two parent links. Only when access
 * is confirmed does it tell the session proxy, with true, that a related call failed.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$42$1$1 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$42$1 parent;

    ApiProxy$42$1$1(ApiProxy$42$1 parent) {
        this.parent = parent;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.parent.apiProxy.getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
        }
    }
}
