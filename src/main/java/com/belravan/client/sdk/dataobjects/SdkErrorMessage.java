/*
 * Holds the details of one SDK failure: a message, a text error type, an untyped body, and the
 * failure kind and follow-up transition from ISdkProxy. Every field starts null and is filled
 * through setters, and hasUndefinedErrorType reports whether the text type carries any specific
 * meaning.
 */
package com.belravan.client.sdk.dataobjects;

import com.belravan.client.sdk.ISdkProxy;
import com.google.common.base.Strings;

public class SdkErrorMessage {

    private String errorMessage;
    private String errorType;
    /**
     * Typed as Object, so callers must know what the failing call put here before casting it.
     */
    private Object body;
    private ISdkProxy.SdkFailureType failureType;
    private ISdkProxy.OnFailureTransitionType onFailureTransition;

    public SdkErrorMessage() {

    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public ISdkProxy.SdkFailureType getFailureType() {
        return failureType;
    }

    public void setFailureType(ISdkProxy.SdkFailureType failureType) {
        this.failureType = failureType;
    }

    public ISdkProxy.OnFailureTransitionType getOnFailureTransition() {
        return onFailureTransition;
    }

    public void setOnFailureTransition(ISdkProxy.OnFailureTransitionType onFailureTransition) {
        this.onFailureTransition = onFailureTransition;
    }

    public boolean hasUndefinedErrorType() {
        // True for null, for an empty string, or for "SdkGeneralErrorType" in any letter case;
        // "sdkgeneralerrortype" also counts as undefined, while "Timeout" does not.
        return Strings.isNullOrEmpty(errorType) || errorType.equalsIgnoreCase("SdkGeneralErrorType");
    }

    @Override
    public String toString() {
        // Fields that were never set print as null, and body is shown through its own toString.
        return "SdkErrorMessage{" +
                "errorMessage='" + errorMessage + '\'' +
                ", errorType='" + errorType + '\'' +
                ", body=" + body +
                ", failureType=" + failureType +
                ", onFailureTransition=" + onFailureTransition +
                '}';
    }
}
