/*
 * Runnable that passes a received notification body to the connect/disconnect handler. The
 * parent's connectOp flag chooses the state name, and no error type is sent.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.SdkNotificationBody;

class ApiProxy$29$1 implements Runnable {
    final ApiProxy$29 parent;
    final SdkNotificationBody body;

    ApiProxy$29$1(ApiProxy$29 parent, SdkNotificationBody sdkNotificationBody) {
        this.parent = parent;
        this.body = sdkNotificationBody;
    }

    public void run() {
        // The third argument is null because a success carries no error type. Error reports use a
        // separate runnable.
        this.parent.apiProxy.getHandleConnectDisconnectProxy().handleStateChange(this.parent.connectOp ? "ApiGroupConnect" : "ApiGroupDisconnect", this.body, null);
    }
}
