/*
 * Cancels group searches by stopping the my-groups search first and the public-groups search
 * second on the SDK proxy.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Stops the searches in the user's groups and in public groups.
 */
public class SearchCancelGroupCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("SearchCancelGroupCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.stopMyGroupsSearch();
        // Both stops run on every call, and the notification body and type are ignored.
        sdkProxy.stopPublicGroupsSearch();
    }
}
