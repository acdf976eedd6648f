/*
 * Chooses the first screen by whether the SDK proxy holds credentials, showing either the groups
 * list or activation through the top-level mediator.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Where the app starts: the groups list when credentials are stored, registration otherwise.
 */
public class StartupRedirectCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartupRedirectCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // Both the proxy and the mediator are fetched before the branch, so each must be
        // registered whichever way the branch goes.
        CoreTopLevelMediator topLevelMediator = (CoreTopLevelMediator) getFacade().retrieveMediator("TopLevelMediator");
        if (sdkProxy.hasCredentials()) {
            topLevelMediator.showGroupsList();
        } else {
            // This branch is reached whenever hasCredentials returns false.
            topLevelMediator.showActivation();
        }
    }
}
