package co.pridania.thebudapp.ui.fragment;

import android.app.DialogFragment;

import com.belravan.client.sdk.dataobjects.BudNotificationData;

/**
 * What a mediator asks of the screen it serves: close it, show a dialog on it, and show or hide
 * the notification bar at its top.
 */
public interface IBaseMediatorSupport {
    void close();

    void showDialog(DialogFragment dialogFragment, String dialogTag);

    void showNotification(BudNotificationData data);

    void hideNotification();
}
