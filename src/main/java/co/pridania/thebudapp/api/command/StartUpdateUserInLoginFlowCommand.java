/*
 * Stores the details the user chose during registration: the registration mediator shows progress,
 * then the SDK updates the user from the body's ActivationData.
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
 * The body is the ActivationData with the name the user chose; the new user is stored on the server.
 */
public class StartUpdateUserInLoginFlowCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartUpdateUserInLoginFlowCommand");
        // This is the same lookup the other registration commands use; the mediator under
        // IIntroMediator.NAME must be an IProgressMediator.
        IProgressMediator progressMediator = (IProgressMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
        progressMediator.actionInProgress(null);
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // This is called after progress is shown; a body that is not ActivationData throws
        // ClassCastException at this cast.
        sdkProxy.updateUserFromActivationData((ActivationData) notification.getBody());
    }
}
