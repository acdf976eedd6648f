/*
 * Routes the result of a group-details request: when the call failed and the network is
 * unreachable, the group is loaded from the local database instead; otherwise the result goes to
 * the request's listener, and a received group not yet stored is saved as temporary group info.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

class GroupDetailsReceiver implements ISdkProxy.onGroupDetailsReceivedListener {
    final GroupDetailsRequest request;

    GroupDetailsReceiver(GroupDetailsRequest request) {
        this.request = request;
    }

    @Override
    public void onGroupDetailsReceived(SdkGroup groupInfo, SdkErrorMessage error) {
        // if we have error and we have no network connection, try to get group info from database
        if (error != null && !request.sdkProxy.isNetworkReachable()) {
            // The request's listener is passed on, so the database load reports to it and this
            // method delivers nothing itself.
            request.sdkProxy.loadGroupFromDatabaseById(request.groupId, request.listener);
        } else {
            // With no listener, nothing is delivered and nothing is saved, even for a non-null
            // group.
            if (request.listener != null) {
                request.listener.onGroupDetailsReceived(groupInfo, error);
                if (groupInfo != null) {
                    if (!request.sdkProxy.groupInfoExistsWithId(request.groupId)) {
                        // save a temp group info
                        request.sdkProxy.saveTempGroupInfo(groupInfo);
                    }
                }
            }
        }
    }
}
