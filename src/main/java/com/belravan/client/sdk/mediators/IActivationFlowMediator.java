/*
 * Declares the PureMVC mediator contract for the activation flow. It fixes the mediator's
 * registration name and the notification names exchanged during activation. Implementers must
 * provide three methods: two that show the phone-number and activation-code screens, and one that
 * receives a User once a code is accepted.
 */
package com.belravan.client.sdk.mediators;

import com.belravan.client.sdk.dataobjects.user.User;

import org.puremvc.java.multicore.interfaces.IMediator;

public interface IActivationFlowMediator extends IMediator {
    public static final String NAME = "ActivationFlowMediator";

    /**
     * Several constants have string values that differ from their names, for example
     * SETTINGS_SEND_UPDATE_USER_REQUEST maps to "SettingsUpdateUserRequest". Senders and listeners
     * must therefore share the constant rather than rebuild the literal.
     */
    public static final String ACTIVATION_FLOW_SEND_CODE_REQUEST = "ActivationFlowSendCodeRequest";
    public static final String ACTIVATION_FLOW_ACTIVATE_CODE_REQUEST = "ActivationFlowActivateCodeRequest";
    public static final String ACTIVATION_FLOW_UPDATE_USER_REQUEST = "ActivationFlowUpdateUserRequest";
    public static final String SETTINGS_SEND_UPDATE_USER_REQUEST = "SettingsUpdateUserRequest";
    public static final String CONTACTS_SYNC = "ContactsSync";


    public static final String ACTIVATION_FLOW_TOKEN_SENT_SHOW_ACTIVATION_CODE = "ActivationFlowTokenSent";
    public static final String ACTIVATION_FLOW_USER_ACTIVATED_SHOW_USER_NAME = "ActivationFlowUserActivated";


    public abstract void showPhoneNoScreen();
    public abstract void showActivationCodeScreen();
    public abstract void onCodeValid(User user);
}
