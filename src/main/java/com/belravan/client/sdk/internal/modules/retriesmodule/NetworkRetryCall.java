package com.belravan.client.sdk.internal.modules.retriesmodule;

import com.belravan.client.sdk.ISdkProxy;

import info.quavinia.base.net.httpclient.HttpCall;

import okhttp3.Call;

/**
 * An {@link HttpCall} whose client carries a {@link RetryInterceptor}; the failure transition and
 * type of its last error come from that interceptor.
 */
public class NetworkRetryCall extends HttpCall {

    private final RetryInterceptor retryInterceptor;

    public NetworkRetryCall(Call call, RetryInterceptor retryInterceptor) {
        super(call);
        this.retryInterceptor = retryInterceptor;
    }

    public ISdkProxy.OnFailureTransitionType failureTransitionFromLastErrorMessage() {
        return retryInterceptor.failureTransitionFromLastErrorMessage();
    }

    public ISdkProxy.SdkFailureType failureTypeFromLastErrorMessage() {
        return retryInterceptor.failureTypeFromLastErrorMessage();
    }
}
