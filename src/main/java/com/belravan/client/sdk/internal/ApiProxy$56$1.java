package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;

class ApiProxy$56$1 implements Runnable {
    final ApiProxy$56 this$1;
    final ListItemsPaginatedResult val$result;

    ApiProxy$56$1(ApiProxy$56 this$1, ListItemsPaginatedResult listItemsPaginatedResult) {
        this.this$1 = this$1;
        this.val$result = listItemsPaginatedResult;
    }

    /**
     * Publishes the paginated organizations result through the facade as
     * SdkOrganizationsListReceived.
     */
    public void run() {
        this.this$1.this$0.getFacade().sendNotification("SdkOrganizationsListReceived", this.val$result);
    }
}
