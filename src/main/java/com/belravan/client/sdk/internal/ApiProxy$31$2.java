/*
 * Runnable that sends the SdkGroupsRealTimeWentOffline notification through the given SdkProxy.
 * The notification carries the list of ids for groups that went offline.
 */
package com.belravan.client.sdk.internal;

import java.util.List;

class ApiProxy$31$2 implements Runnable {
    final ApiProxy$31 parent;
    final SdkProxy sdkProxy;
    final List wentOfflineGroupsIds;

    ApiProxy$31$2(ApiProxy$31 parent, SdkProxy sdkProxy, List wentOfflineGroupsIds) {
        this.parent = parent;
        this.sdkProxy = sdkProxy;
        this.wentOfflineGroupsIds = wentOfflineGroupsIds;
    }

    public void run() {
        this.sdkProxy.sendNotification("SdkGroupsRealTimeWentOffline", this.wentOfflineGroupsIds);
    }
}
