/*
 * Runs with a send-activation-code response and its parsed body map. On success it updates server
 * time and notifies the facade that the activation token was sent to the parent's phone number. On
 * failure, meta.code "400.0012", compared ignoring case, dispatches an invalid-phone-number error.
 * Any other failure dispatches a payload-free error, unless a mandatory app update applies.
 */
package com.belravan.client.sdk.internal;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

import okhttp3.Response;

class SendActivationCodeRunnable implements Runnable {

    final ApiProxy$10 parent;
    final Response response;
    final Map json;

    /**
     * Constructor.
     * @param parent  The parent.
     */
    SendActivationCodeRunnable(ApiProxy$10 parent, Response response, Map map) {
        this.parent = parent;
        this.response = response;
        this.json = map;
    }

    @Override
    public void run() {
        // Success is judged by the HTTP status alone, and the body is used only to update server
        // time.
        if (response.isSuccessful()) {
            parent.apiProxy.updateServerTime(json, false);
            // Activation token sent.
            parent.apiProxy.getFacade().sendNotification("ApiActivationTokenSent",
                    parent.activatePhoneNumber);
        } else {
            // Request failed.
            Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
            String errorCode = StructContentUtil.getString(metaObject, "code");

            // The null check guards the comparison. A missing code, or any code other than
            // "400.0012", falls to the update check below.
            if (null != errorCode && errorCode.equalsIgnoreCase("400.0012")) {
                // Invalid phone number.
                parent.apiProxy.dispatchServerError(
                        "SdkSendActivationCodeInLoginFlowError",
                        response,
                        null,
                        "SdkSendActivationCodeInvalidPhoneNumberErrorType");
            } else if (!parent.apiProxy.mandatoryAppUpdate(json)) {
                // Generic error
                parent.apiProxy.dispatchServerErrorWithoutPayload(
                        "SdkSendActivationCodeInLoginFlowError", response);
            }
        }
    }

}
