package com.belravan.client.sdk.dataobjects;

import org.joda.time.DateTime;

/**
 * The body of an SDK notification: when it happened, its data and, for a failure, the error text.
 */
public class SdkNotificationBody {

    private DateTime date;
    private Object data;
    private String errorMessage;

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "SdkNotificationBody{date=" + date + ", data=" + data + ", errorMessage=" + errorMessage + "}";
    }
}
