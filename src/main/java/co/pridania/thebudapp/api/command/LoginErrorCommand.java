/*
 * Handles refused credentials in three steps: it logs the SDK out, clears the stored current user,
 * then shows activation through the top-level mediator.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The stored credentials were refused: they are dropped and registration starts again.
 */
public class LoginErrorCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("LoginErrorCommand");
        // The notification body is ignored.
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.logout();
        // This runs after the SDK logout and before activation shows, so registration starts with
        // no user kept in preferences.
        App.preferenceManager.setCurrentUser(null);
        CoreTopLevelMediator topLevelMediator = (CoreTopLevelMediator) getFacade().retrieveMediator("TopLevelMediator");
        topLevelMediator.showActivation();
    }
}
