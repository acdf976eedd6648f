/*
 * Runnable that sends the SdkEmailSent notification through the ApiProxy, with no payload.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$60$2 implements Runnable {
    final ApiProxy$60 parent;

    ApiProxy$60$2(ApiProxy$60 parent) {
        this.parent = parent;
    }

    public void run() {
        this.parent.apiProxy.sendNotification("SdkEmailSent");
    }
}
