package com.belravan.client.sdk.dataobjects;

/**
 * The text of an in-app notification, and whether it shows an ongoing action.
 */
public class BudNotificationData {

    private String text;
    private boolean isProgress;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isProgress() {
        return isProgress;
    }

    public void setIsProgress(boolean isProgress) {
        this.isProgress = isProgress;
    }
}
