/*
 * Reacts to the "AppForegroundStateChanged" PureMVC notification, whose body is a Boolean. When
 * the SdkProxy is registered and logged in, entering the foreground starts a system-triggered
 * group listing and entering the background updates last-seen online dates. On entering the
 * foreground, chat notification info and the chat message notification queue are also reset,
 * whether or not the user is logged in.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.util.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ForegroundStateChangeListener extends Mediator {

    public static final String NAME = "ForegroundStateChangeListener";

    private static final Logger sLogger =
            new Logger(Logger.getLogTag(ForegroundStateChangeListener.class));

    public ForegroundStateChangeListener(String mediatorName) {
        // Registered under a caller-given name with no view component.
        super(mediatorName, null);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"AppForegroundStateChanged"};
    }

    @Override
    public void handleNotification(INotification notification) {
        if (notification.getName()
                .equalsIgnoreCase("AppForegroundStateChanged")) {

            final SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
            // Returning early covers notifications that arrive before SdkProxy is registered.
            if (null == sdkProxy) {
                return;
            }

            // The body must be a non-null Boolean; unboxing null throws.
            boolean foreground = (Boolean) notification.getBody();
            sLogger.d("APP_FOREGROUND_STATE_CHANGED : foreground = " + foreground);

            if (sdkProxy.isLoggedIn()) {
                if (foreground) {
                    sdkProxy.listGroups(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER, false);
                } else {
                    sdkProxy.updateLastSeenGroupsCameOnlineDates();
                }
            }

            if (foreground) {
                sdkProxy.clearChatNotificationsInfo();

                // Unlike SdkProxy, this proxy is not null-checked, so it must already be
                // registered when a foreground notification arrives.
                final UserNotificationsProxy proxy =
                        (UserNotificationsProxy) getFacade().retrieveProxy(
                                "UserNotificationsProxy");
                proxy.resetChatMessageNotificationsQueue();
            }
        }
    }
}
