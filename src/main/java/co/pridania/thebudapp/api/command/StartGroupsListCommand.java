package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the OperationTriggerType of the request; the SDK lists the groups with progress shown.
 */
public class StartGroupsListCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartGroupsListCommand");
        ISdkProxy.OperationTriggerType triggerType = (ISdkProxy.OperationTriggerType) notification.getBody();
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.listGroups(triggerType, true);
    }
}
