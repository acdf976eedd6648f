/*
 * Runnable that sends SdkInvitePhoneStatusesListReceived through the facade, carrying the status
 * map it holds.
 */
package com.belravan.client.sdk.internal;

import java.util.Map;

class ApiProxy$57$1 implements Runnable {
    final ApiProxy$57 parent;
    final Map statuses;

    ApiProxy$57$1(ApiProxy$57 parent, Map statuses) {
        this.parent = parent;
        this.statuses = statuses;
    }

    public void run() {
        this.parent.apiProxy.getFacade().sendNotification("SdkInvitePhoneStatusesListReceived", this.statuses);
    }
}
