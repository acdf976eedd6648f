/*
 * Unpacks a SwitchGroupActionData body and calls the SDK proxy's connectToGroup, passing the group
 * to connect to first and the group to disconnect from second.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SwitchGroupActionData;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the SwitchGroupActionData: the group to connect to, and the one to refresh.
 */
public class GroupConnectStartCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("GroupConnectStartCommand");
        SwitchGroupActionData switchGroupActionData = (SwitchGroupActionData) notification.getBody();
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // The argument order matters: swapping the two ids would connect to the group that is
        // meant to be left.
        sdkProxy.connectToGroup(switchGroupActionData.getConnectGroupId(), switchGroupActionData.getDisconnectGroupId());
    }
}
