/*
 * Runnable that sends the SdkSendEmailError notification through the ApiProxy, with no payload.
 */
package com.belravan.client.sdk.internal;

class ApiProxy$61$1 implements Runnable {
    final ApiProxy$61 parent;

    ApiProxy$61$1(ApiProxy$61 parent) {
        this.parent = parent;
    }

    public void run() {
        this.parent.apiProxy.sendNotification("SdkSendEmailError");
    }
}
