/*
 * Runnable that reports a failed connect or disconnect to the connect/disconnect handler. It
 * passes on the error message and error type it was built with.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;

class ApiProxy$29$2 implements Runnable {
    final ApiProxy$29 parent;
    final String errorType;
    final SdkErrorMessage errorMessage;

    ApiProxy$29$2(ApiProxy$29 parent, SdkErrorMessage sdkErrorMessage, String errorType) {
        this.parent = parent;
        this.errorMessage = sdkErrorMessage;
        this.errorType = errorType;
    }

    public void run() {
        // A connectOp of true picks ApiGroupConnectError, and false picks ApiGroupDisconnectError.
        this.parent.apiProxy.getHandleConnectDisconnectProxy().handleStateChange(this.parent.connectOp ? "ApiGroupConnectError" : "ApiGroupDisconnectError", this.errorMessage, this.errorType);
    }
}
