/*
 * Holds an error message given at construction. When run, it reports that message to the SDK proxy
 * as the group-address error state, with the general error type.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;

class GroupAddressErrorRunnable implements Runnable {

    final ApiProxy$26 parent;
    final SdkErrorMessage errorMessage;

    GroupAddressErrorRunnable(ApiProxy$26 parent, SdkErrorMessage errorMessage) {
        this.parent = parent;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        parent.apiProxy.getSdkProxy().handleStateChange("ApiGroupGetAddressError",
                errorMessage, "SdkGeneralErrorType");
    }
    
}
