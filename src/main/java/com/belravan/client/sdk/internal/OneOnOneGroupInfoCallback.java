/*
 * Handles the HTTP response to a one-on-one group info request. On success it updates server time
 * and parses the group. If response.extra.group_status is "exists", the group is stored in current
 * groups and the main database; if not, it is kept as temporary info when no group with that id is
 * known. The group is then posted to the main handler as a notification. On failure only meta.code
 * "400.0015" sends a specific group-not-found error. Otherwise the callback stays silent for a
 * mandatory update, or sends a generic error and starts an unauthorized-access check with no
 * listener.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class OneOnOneGroupInfoCallback implements Callback {
    
    final ApiProxy apiProxy;

    OneOnOneGroupInfoCallback(ApiProxy apiProxy) {
        this.apiProxy = apiProxy;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Get the response as a string.
        String jsonData = response.body().string();
        // The body is read into a string once and parsed here, and both the success and the error
        // branch use this one map.
        final Map<String, Object> json = ApiProxy.jsonToMap(jsonData);

        if (response.isSuccessful()) {
            // Update server time.
            apiProxy.updateServerTime(json, true);

            // Get group json.
            final SdkGroup sdkGroup = apiProxy.parseSdkGroup(json);

            // A null parse skips all storage, but the notification below is still posted.
            if (null != sdkGroup) {
                final SdkProxy sdkProxy = apiProxy.getSdkProxy();

                // Verify if group_status is 'exists'. Then save the data to the database.
                String groupStatus = null;
                Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                Map<String, Object> extraObject = StructContentUtil.getMap(responseObject, "extra");
                // If extra is absent or empty, group_status stays null, which sends the group down
                // the temporary-save branch.
                if (null != extraObject && extraObject.size() > 0) {
                    groupStatus = StructContentUtil.getString(extraObject, "group_status");
                }
                // The null check comes first, so equals is never called on a null status. When the
                // status is not "exists", the group is saved temporarily only if no group info
                // with its id exists; group info that is already known is left as it is.
                if (null != groupStatus && groupStatus.equals("exists")) {
                    // Group exists, save it to database.
                    apiProxy.getSdkProxy().updateCurrentGroupsWithGroup(sdkGroup);
                    // The main database proxy is looked up by name from the facade, so the group
                    // reaches both the in-memory current groups and the database.
                    final MainDatabaseProxy proxy = (MainDatabaseProxy) apiProxy.getFacade().retrieveProxy("MainDatabaseProxy");
                    proxy.updateDatabaseWithGroup(sdkGroup);
                } else if (!sdkProxy.groupInfoExistsWithId(sdkGroup.getGroup().getGroupId())) {
                    // Group doesn't exist, save it temporarily.
                    sdkProxy.saveTempOneOnOneGroupInfo(sdkGroup);
                }
            }

            // Dispatch event.
            apiProxy.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main handler. sdkGroup may be null here, because posting does
                    // not depend on whether parsing succeeded.
                    apiProxy.sendNotification("SdkOneOnOneGroupInfoReceivedNotification", sdkGroup);
                }
            });
        } else {
            // Only "400.0015" counts as a specific error on this path; every other code takes the
            // generic handling below.
            boolean specialError = false;
            // Check the error type.
            if (null != json && json.size() > 0) {
                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                String errorCode = StructContentUtil.getString(metaObject, "code");

                if (null != errorCode) {
                    String status = StructContentUtil.getString(metaObject, "status");

                    switch (errorCode) {
                        // Process specific error codes.
                        case "400.0015":
                            // Group not found.
                            specialError = true;
                            apiProxy.sendError(
                                    "SdkOneOnOneGroupInfoErrorNotification",
                                    status, null, "SdkGroupNotFoundErrorType");
                            break;
                    }
                }
            }

            // Reached with specialError false only when no specific code matched, and a required
            // app update then suppresses the error entirely.
            if (!specialError && apiProxy.mandatoryAppUpdate(json)) {
                // Since mandatory update is needed, we shall not display error messages, so do nothing.
            } else if (!specialError) {
                // General/generic error.
                apiProxy.sendError("SdkOneOnOneGroupInfoErrorNotification", response);
                // The auth check is started with no listener.
                apiProxy.unauthorizedAccess(json, null);
            }
        }
    }

    
}
