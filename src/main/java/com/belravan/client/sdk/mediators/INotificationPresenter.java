package com.belravan.client.sdk.mediators;

import com.belravan.client.sdk.dataobjects.BudNotificationData;

/**
 * Shows and hides the in-app notification bar.
 */
public interface INotificationPresenter {
    void showNotification(BudNotificationData data);

    void hideNotification();
}
