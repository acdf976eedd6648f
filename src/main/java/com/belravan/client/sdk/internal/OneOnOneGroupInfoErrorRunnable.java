/*
 * Reports a failed request through answer-to-join-group error notifications, running with the
 * parsed body map and the response; the proxy is reached through a one-on-one group info callback.
 * Six meta.code values each choose a specific error type, which is sent with meta.status. Every
 * error from here carries a null user id. Unmatched, missing or empty input takes the generic
 * path: nothing is sent when a mandatory app update applies, and otherwise a general error is sent
 * and an auth check may flag a session failure.
 */
package com.belravan.client.sdk.internal;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

import okhttp3.Response;

class OneOnOneGroupInfoErrorRunnable implements Runnable {

    /**
     * Only its proxy is used, for sending errors, checking for updates and reaching the SDK proxy.
     */
    final OneOnOneGroupInfoCallback parent;
    final Map json;
    final Response response;

    OneOnOneGroupInfoErrorRunnable(OneOnOneGroupInfoCallback parent, Map json, Response response) {
        this.parent = parent;
        this.json = json;
        this.response = response;
    }

    @Override
    public void run() {
        // Check the error type.
        boolean specialError = false;
        // A null or empty map leaves specialError false without reading meta, so the generic path
        // handles it.
        if (null != json && json.size() > 0) {
            Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
            String errorCode = StructContentUtil.getString(metaObject, "code");

            // A missing code skips the switch entirely, and status is read only when a code is
            // present.
            if (null != errorCode) {
                String status = StructContentUtil.getString(metaObject, "status");

                // Exact string match. For example, "400.0034" sends the already-member type, while
                // any code outside the six listed cases leaves specialError false.
                switch (errorCode) {
                    // Process specific error codes.
                    case "400.0015":
                        // Group not found.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, null, "SdkGroupNotFoundErrorType");
                        break;
                    case "400.0003":
                        // Group full.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, null, "SdkUpdateGroupTooManyUsersErrorType");
                        break;
                    case "400.0029":
                        // Private group.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, null, "SdkJoinPrivateGroupIsNotAllowedErrorType");
                        break;
                    case "400.0033":
                        // Ask to join types only.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, null, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                        break;
                    case "400.0034":
                        // Already a member.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, null, "SdkUserIsAlreadyMemberErrorType");
                        break;
                    // This code maps to the join-request-not-found error type.
                    case "400.0037":
                        specialError = true;
                       parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, null, "SdkJoinRequestIsNotFoundErrorType");
                        break;
                }
            }
        }

        // The update check is evaluated only when no specific error was sent, so a matched code is
        // reported regardless of update state.
        if (!specialError && parent.apiProxy.mandatoryAppUpdate(json)) {
            // Since mandatory update is needed, we shall not display error messages, so do nothing.
        } else if (!specialError) {
            // General/generic error.
            parent.apiProxy.sendError("SdkAnswerToJoinGroupRequestErrorNotification",
                    response, null, "SdkGeneralErrorType");
            // The general error is sent before this auth check, and the session failure is flagged
            // only if the check reports access as authorized.
            parent.apiProxy.unauthorizedAccess(json, new ApiProxy.AuthAccessCheckListener() {
                @Override
                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                    if (accessAuthorized) {
                        SdkProxy sdkProxy = parent.apiProxy.getSdkProxy();
                        sdkProxy.sessionOtherRelatedAPIFailedAndShouldNotify(true);
                    }
                }
            });
        }
    }
    
}
