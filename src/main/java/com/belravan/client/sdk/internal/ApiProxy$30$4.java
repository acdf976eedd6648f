/*
 * Runs after an auth access check and tells the session proxy that listening for updates failed.
 * If access is not confirmed, it does nothing.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$30$4 implements ApiProxy.AuthAccessCheckListener {
    final ApiProxy$30 parent;

    ApiProxy$30$4(ApiProxy$30 parent) {
        this.parent = parent;
    }

    public void onAuthAccessCheckCompleted(boolean hasAccess) {
        if (hasAccess) {
            this.parent.apiProxy.getSessionProxy().listeningUpdatesFailed();
        }
    }
}
