/*
 * Submits the typed activation code: the registration mediator shows progress first, then the SDK
 * proxy activates the user with the body's ActivationData.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.mediators.IProgressMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the ActivationData with the phone number and the code the user typed.
 */
public class StartActivatePhoneWithCodeCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartActivatePhoneWithCodeCommand");
        // The mediator registered under IIntroMediator.NAME must implement IProgressMediator, or
        // this cast throws ClassCastException.
        IProgressMediator progressMediator = (IProgressMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
        // Progress is shown before the request starts, so the screen is busy while activation
        // runs.
        progressMediator.actionInProgress(null);
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.activateUser((ActivationData) notification.getBody());
    }
}
