/*
 * Requests an activation code for the body's PhoneNo, after switching the registration mediator
 * into its progress state.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.mediators.IProgressMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the PhoneNo that the activation code is sent to.
 */
public class StartSendActivationCodeCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartSendActivationCodeCommand");
        IProgressMediator progressMediator = (IProgressMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
        // This runs before the SDK call, so progress is visible for the whole request; the
        // argument passed is null.
        progressMediator.actionInProgress(null);
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // A body that is not a PhoneNo throws ClassCastException here, after progress has already
        // started.
        sdkProxy.sendActivationCode((PhoneNo) notification.getBody());
    }
}
