/*
 * Handles the HTTP response to a report-user request. Every response or failure first unregisters
 * the call from the network retry module. On success it updates server time and posts the
 * report-sent notification with the user id to the main handler. On failure, four meta.code values
 * each send a specific report error that carries the retry interceptor, meta.status and the user
 * id. Any other outcome is silent for a mandatory app update, or else sends a general error and
 * starts an unauthorized-access check with no listener.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ReportUserCallback implements Callback {
    /**
     * The proxy, the reported user id and the retry interceptor are fixed at construction and
     * passed along with every error sent from here.
     */
    final ApiProxy apiProxy;
    final UserId userId;
    final RetryInterceptor retryInterceptor;


    ReportUserCallback(ApiProxy apiProxy, UserId userId, RetryInterceptor retryInterceptor) {
        this.apiProxy = apiProxy;
        this.userId = userId;
        this.retryInterceptor = retryInterceptor;
    }
    
    /**
     * On a transport failure the call is only unregistered, and no error notification is sent from
     * here.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        // Unregister the call.
        apiProxy.networkRetryModule.unregisterRetryCall(call);
    }

    /**
     * The call is unregistered before the body is read, so it leaves the retry module on every
     * response, whether it succeeded or not.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Unregister the call.
        apiProxy.networkRetryModule.unregisterRetryCall(call);

        // Get the response as a string.
        String jsonData = response.body().string();
        // The whole body is consumed into a string here and parsed once, and both branches reuse
        // that map.
        Map<String, Object> json = ApiProxy.jsonToMap(jsonData);

        // The success notification is posted to the main handler, and its only payload is the
        // reported user id.
        if (response.isSuccessful()) {
            // Update server time.
            apiProxy.updateServerTime(json, true);

            // Fire notification.
            apiProxy.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    apiProxy.sendNotification("SdkReportUserSent", userId);
                }
            });
        } else {
            boolean specialError = false;
            // Check the error type.
            if (null != json && json.size() > 0) {
                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                String errorCode = StructContentUtil.getString(metaObject, "code");

                if (null != errorCode) {
                    String status = StructContentUtil.getString(metaObject, "status");

                    // Exact string match. For example, "400.0035" sends the
                    // group-creator-not-allowed type, while any other code leaves specialError
                    // false and goes to the generic path.
                    switch (errorCode) {
                        // Process specific error codes.
                        case "400.0004":
                            // User not found.
                            specialError = true;
                            apiProxy.sendError("SdkReportUserError",
                                    retryInterceptor, status, userId, "SdkUserNotFoundErrorType");
                            break;
                        case "400.0015":
                            // Group not found.
                            specialError = true;
                            apiProxy.sendError("SdkReportUserError",
                                    retryInterceptor, status, userId, "SdkGroupNotFoundErrorType");
                            break;
                        case "400.0016":
                            // User removed.
                            specialError = true;
                            apiProxy.sendError("SdkReportUserError",
                                    retryInterceptor, status, userId, "SdkUserRemovedFromThisGroupErrorType");
                            break;
                        case "400.0035":
                            // Group creator.
                            specialError = true;
                            apiProxy.sendError("SdkReportUserError",
                                    retryInterceptor, status, userId, "SdkReportGroupCreatorIsNotAllowedErrorType");
                            break;
                    }
                }
            }

            // Only unmatched codes reach the update check; if an update is required, no error at
            // all is sent.
            if (!specialError && apiProxy.mandatoryAppUpdate(json)) {
                // Since mandatory update is needed, we shall not display error messages, so do nothing.
            } else if (!specialError) {
                // General/generic error.
                apiProxy.sendError("SdkReportUserError",
                        response, retryInterceptor, userId, "SdkGeneralErrorType");
                // The auth check is started with no listener.
                apiProxy.unauthorizedAccess(json, null);
            }
        }
    }

    
}
