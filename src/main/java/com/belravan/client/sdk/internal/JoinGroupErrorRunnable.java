/*
 * Reports a failed answer to a join-group request, running with the response body parsed into a
 * map and with the response itself. It reads meta.code from the map, and six known codes each send
 * a specific error type along with meta.status and the callback's user id. Any other code, a
 * missing code or an empty map falls through to the generic path. That path stays silent when a
 * mandatory app update applies; otherwise it sends a general error and starts an auth-access
 * check.
 */
package com.belravan.client.sdk.internal;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

import okhttp3.Response;

class JoinGroupErrorRunnable implements Runnable {

    /**
     * Supplies the proxy and the user id that every error sent from here carries.
     */
    final ReportUserCallback parent;
    final Map json;
    final Response response;

    JoinGroupErrorRunnable(ReportUserCallback parent, Map json, Response response) {
        this.parent = parent;
        this.json = json;
        this.response = response;
    }

    @Override
    public void run() {
        // Check the error type.
        boolean specialError = false;
        // A null or empty map skips code matching, so specialError stays false and the generic
        // path below runs.
        if (null != json && json.size() > 0) {
            Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
            String errorCode = StructContentUtil.getString(metaObject, "code");

            // Without a code no specific type can be chosen, so status is read only once a code
            // exists, because only the specific errors pass it.
            if (null != errorCode) {
                String status = StructContentUtil.getString(metaObject, "status");

                // Codes match exactly as strings. For example, "400.0003" sends the too-many-users
                // type, while an unlisted code such as "400.0099" matches no case and leaves
                // specialError false.
                switch (errorCode) {
                    // Process specific error codes.
                    case "400.0015":
                        // Group not found.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, parent.userId, "SdkGroupNotFoundErrorType");
                        break;
                    case "400.0003":
                        // Group full.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, parent.userId, "SdkUpdateGroupTooManyUsersErrorType");
                        break;
                    case "400.0029":
                        // Private group.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, parent.userId, "SdkJoinPrivateGroupIsNotAllowedErrorType");
                        break;
                    case "400.0033":
                        // Ask to join types only.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, parent.userId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                        break;
                    case "400.0034":
                        // Already a member.
                        specialError = true;
                        parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, parent.userId, "SdkUserIsAlreadyMemberErrorType");
                        break;
                    // This code sends the join-request-not-found error type.
                    case "400.0037":
                        specialError = true;
                       parent.apiProxy.sendError(
                                "SdkAnswerToJoinGroupRequestErrorNotification",
                                status, parent.userId, "SdkJoinRequestIsNotFoundErrorType");
                        break;
                }
            }
        }

        // The mandatory-update check runs only when no specific error was sent, so a matched code
        // is still reported even if an update is required.
        if (!specialError && parent.apiProxy.mandatoryAppUpdate(json)) {
            // Since mandatory update is needed, we shall not display error messages, so do nothing.
        } else if (!specialError) {
            // General/generic error.
            parent.apiProxy.sendError("SdkAnswerToJoinGroupRequestErrorNotification",
                    response, parent.userId, "SdkGeneralErrorType");
            // After the general error, an auth check runs. Only when that check reports access as
            // authorized is the session-related failure flagged to the SDK proxy.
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
