/*
 * Stops the organisation-users search on the SDK proxy, ignoring the notification body and type.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Stops the search in the organisation's users.
 */
public class StopSearchUserCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StopSearchUserCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // Ends the search that SearchUserCommand starts with startSearchUsers.
        sdkProxy.stopUsersSearch();
    }
}
