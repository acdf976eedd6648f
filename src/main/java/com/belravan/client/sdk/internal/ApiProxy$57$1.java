package com.belravan.client.sdk.internal;

import java.util.Map;

class ApiProxy$57$1 implements Runnable {
    final ApiProxy$57 this$1;
    final Map val$statuses;

    ApiProxy$57$1(ApiProxy$57 this$1, Map map) {
        this.this$1 = this$1;
        this.val$statuses = map;
    }

    /**
     * Forwards the phone statuses map as SdkInvitePhoneStatusesListReceived.
     */
    public void run() {
        ApiProxy.access$5900(this.this$1.this$0).sendNotification("SdkInvitePhoneStatusesListReceived", this.val$statuses);
    }
}
