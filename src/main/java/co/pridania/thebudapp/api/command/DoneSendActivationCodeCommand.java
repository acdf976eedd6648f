/*
 * Looks up the mediator registered as IIntroMediator.NAME, treats it as an IActivationFlowMediator
 * and shows the activation code screen. The notification body is not read.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.mediators.IActivationFlowMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The code was sent: registration asks for it.
 */
public class DoneSendActivationCodeCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("DoneSendActivationCodeCommand");
        // Registration must have registered that mediator before this notification arrives.
        IActivationFlowMediator introMediator = (IActivationFlowMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
        introMediator.showActivationCodeScreen();
    }
}
