/*
 * Passes each change of the SDK's service connection state to a ServiceConnectionListener given by
 * the screen.
 */
package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.interfaces.ServiceConnectionListener;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.util.Utils;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * Tells a screen when the SDK's connection to the service changes.
 */
public class NetworkMediator extends UiProgressMediator {

    private final ServiceConnectionListener mServiceConnectionListener;

    public NetworkMediator(String mediatorName, BaseActivity baseActivity, ServiceConnectionListener serviceConnectionListener) {
        super(mediatorName, baseActivity);
        mServiceConnectionListener = serviceConnectionListener;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"SdkServiceConnectionStateChanged"};
    }

    @Override
    public void handleNotification(INotification notification) {
        // The body is ignored and the state read afresh from the SDK proxy, so the listener gets
        // the state at handling time.
        mServiceConnectionListener.onServiceConnectionChange(Utils.getSdkProxy().sdkServiceConnectionState());
    }
}
