package com.belravan.client.sdk.internal;

import java.util.List;

class ApiProxy$31$2 implements Runnable {
    final ApiProxy$31 this$1;
    final SdkProxy val$sdkProxy;
    final List val$wentOfflineGroupsIds;

    ApiProxy$31$2(ApiProxy$31 this$1, SdkProxy sdkProxy, List list) {
        this.this$1 = this$1;
        this.val$sdkProxy = sdkProxy;
        this.val$wentOfflineGroupsIds = list;
    }

    /**
     * Sends the whole list of group ids that went offline as one SdkGroupsRealTimeWentOffline
     * notification.
     */
    public void run() {
        this.val$sdkProxy.sendNotification("SdkGroupsRealTimeWentOffline", this.val$wentOfflineGroupsIds);
    }
}
