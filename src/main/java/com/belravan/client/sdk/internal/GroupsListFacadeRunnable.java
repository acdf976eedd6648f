package com.belravan.client.sdk.internal;

import java.util.Map;

/**
 * Sends the same notification and type as GroupsListSuccessRunnable, but is held by ApiProxy$15
 * instead of ApiProxy$14.
 */
class GroupsListFacadeRunnable implements Runnable {

    final ApiProxy$15 parent;
    final Map sdkGroupMap;

    GroupsListFacadeRunnable(ApiProxy$15 parent, Map map) {
        this.parent = parent;
        this.sdkGroupMap = map;
    }

    /**
     * A new list of groups was received. Send the notification about it.
     */
    @Override
    public void run() {
        parent.apiProxy.getFacade().sendNotification("ApiGroupsListResult", sdkGroupMap,
                "ApiGroupsListResultTypeRegularSuccess");
    }

}
