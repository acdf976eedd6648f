/*
 * Runs with an IOException caught from a groups-list call. It dispatches only the exception's
 * message to the proxy as a groups-list server error of the regular error-in-body type.
 */
package com.belravan.client.sdk.internal;

import java.io.IOException;

class GroupsListErrorRunnable implements Runnable {

    final ApiProxy$14 parent;
    final IOException error;

    GroupsListErrorRunnable(ApiProxy$14 parent, IOException e) {
        this.parent = parent;
        this.error = e;
    }

    @Override
    public void run() {
        parent.apiProxy.dispatchServerErrorWithMessage("ApiGroupsListResult",
                error.getMessage(),
                "ApiGroupsListResultRegularErrorInBodyType");
    }
    
}
