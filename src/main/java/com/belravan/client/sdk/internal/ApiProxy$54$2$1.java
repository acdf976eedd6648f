/*
 * Runnable that reports a failed group-list load through sendError, using the parent's response
 * and the grandparent's retry interceptor.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$54$2$1 implements Runnable {
    final ApiProxy$54$2 parent;

    ApiProxy$54$2$1(ApiProxy$54$2 parent) {
        this.parent = parent;
    }

    public void run() {
        // The main explore section gets its own result name, a false flag and a body-error type.
        // Any other caller gets SdkExplorePageGroupListError with the general type.
        if (this.parent.parent.loadForMainExploreSection) {
            this.parent.parent.apiProxy.sendError("ApiExploreSectionGroupsListResult", this.parent.response, this.parent.parent.retryInterceptor, Boolean.valueOf(false), "ApiExploreSectionGroupsListResultRegularErrorInBodyType");
        } else {
            this.parent.parent.apiProxy.sendError("SdkExplorePageGroupListError", this.parent.response, this.parent.parent.retryInterceptor, null, "SdkGeneralErrorType");
        }
    }
}
