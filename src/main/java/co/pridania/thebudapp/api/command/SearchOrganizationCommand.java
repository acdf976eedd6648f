/*
 * Starts an organisation search in the SDK, using the search term taken from the notification
 * body.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the search term; a search in the organisations starts.
 */
public class SearchOrganizationCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("SearchOrganizationCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // A null body passes through the cast as null, while a body that is not a String throws
        // ClassCastException.
        sdkProxy.startSearchOrganizations((String) notification.getBody());
    }
}
