/*
 * When run, sends the facade the groups-list result, carrying the group map given at construction
 * and marked as a regular success.
 */
package com.belravan.client.sdk.internal;

import java.util.Map;

class GroupsListSuccessRunnable implements Runnable {

    final ApiProxy$14 parent;
    final Map sdkGroupMap;

    GroupsListSuccessRunnable(ApiProxy$14 parent, Map map) {
        this.parent = parent;
        this.sdkGroupMap = map;
    }

    @Override
    public void run() {
        parent.apiProxy.getFacade().sendNotification("ApiGroupsListResult", sdkGroupMap,
                "ApiGroupsListResultTypeRegularSuccess");
    }

}
