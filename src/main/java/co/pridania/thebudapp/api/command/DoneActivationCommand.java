/*
 * Passes the activated user to onCodeValid on the intro mediator, which is looked up by
 * IIntroMediator.NAME and used through IActivationFlowMediator.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.mediators.IActivationFlowMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The code was accepted. The body is the ActivationData that now holds the user; registration asks for the name.
 */
public class DoneActivationCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("DoneActivationCommand");
        Object body = notification.getBody();
        // The body may be an ActivationData, whose user is taken, or a User itself; any other type
        // throws ClassCastException.
        User user = body instanceof ActivationData ? ((ActivationData) body).getUser() : (User) body;
        // The mediator must already be registered under IIntroMediator.NAME and must implement
        // IActivationFlowMediator.
        IActivationFlowMediator introMediator = (IActivationFlowMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
        introMediator.onCodeValid(user);
    }
}
