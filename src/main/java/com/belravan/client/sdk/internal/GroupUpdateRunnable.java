/*
 * Holds a map builder. When run, it builds the map and sends it to the facade as the group update
 * result.
 */
package com.belravan.client.sdk.internal;

import com.google.common.collect.ImmutableMap;

class GroupUpdateRunnable implements Runnable {

    final ApiProxy$26 parent;
    final ImmutableMap.Builder body;

    GroupUpdateRunnable(ApiProxy$26 parent, ImmutableMap.Builder builder) {
        this.parent = parent;
        this.body = builder;
    }

    @Override
    public void run() {
        // The map is built here, at run time, so it includes every entry added to the builder
        // before this runnable executes.
        parent.apiProxy.getFacade().sendNotification("ApiGroupUpdateResult", body.build());
    }

    
}
