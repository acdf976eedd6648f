/*
 * Fetches the proxy registered as "SdkProxy" and calls listPublicGroupsInExploreSection. It passes
 * no offset, and the notification body is ignored.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Lists the public groups of the explore section.
 */
public class ExploreFixedGroupCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("ExploreFixedGroupCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.listPublicGroupsInExploreSection();
    }
}
