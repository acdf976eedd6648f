/*
 * Runnable that sends the SdkOrganizationsListReceived notification through the ApiProxy's facade.
 * The notification carries the paginated organizations result the runnable was built with.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;

class ApiProxy$56$1 implements Runnable {
    final ApiProxy$56 parent;
    final ListItemsPaginatedResult result;

    ApiProxy$56$1(ApiProxy$56 parent, ListItemsPaginatedResult listItemsPaginatedResult) {
        this.parent = parent;
        this.result = listItemsPaginatedResult;
    }

    public void run() {
        this.parent.apiProxy.getFacade().sendNotification("SdkOrganizationsListReceived", this.result);
    }
}
