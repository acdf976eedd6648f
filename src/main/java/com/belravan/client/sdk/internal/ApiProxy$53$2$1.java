package com.belravan.client.sdk.internal;

class ApiProxy$53$2$1 implements Runnable {
    final ApiProxy$53$2 this$2;

    ApiProxy$53$2$1(ApiProxy$53$2 this$2) {
        this.this$2 = this$2;
    }

    /**
     * The main explore section gets its own result notification, with false and an in-body error
     * type. Other explore pages get a general error notification.
     */
    public void run() {
        if (this.this$2.this$1.val$loadForMainExploreSection) {
            ApiProxy.access$200(this.this$2.this$1.this$0, "ApiExploreSectionGroupsListResult", this.this$2.val$response, this.this$2.this$1.val$retryInterceptor, Boolean.valueOf(false), "ApiExploreSectionGroupsListResultRegularErrorInBodyType");
        } else {
            ApiProxy.access$200(this.this$2.this$1.this$0, "SdkExplorePageGroupListError", this.this$2.val$response, this.this$2.this$1.val$retryInterceptor, null, "SdkGeneralErrorType");
        }
    }
}
