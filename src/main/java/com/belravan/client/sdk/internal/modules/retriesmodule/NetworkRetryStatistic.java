package com.belravan.client.sdk.internal.modules.retriesmodule;

/**
 * One failed attempt recorded by {@link RetryInterceptor}: the URL, the status code and a reason.
 */
public class NetworkRetryStatistic {

    private String extraPath;

    private int failureCode;

    private String failureReason;

    public void setExtraPath(String extraPath) {
        this.extraPath = extraPath;
    }

    public void setFailureCode(int failureCode) {
        this.failureCode = failureCode;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
