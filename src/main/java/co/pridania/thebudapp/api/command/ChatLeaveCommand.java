/*
 * A PureMVC command that takes the notification body as a GroupId and asks the proxy registered as
 * "SdkProxy" to leave that group's chat. A body of another type throws ClassCastException.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the GroupId whose chat room is left.
 */
public class ChatLeaveCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("ChatLeaveCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.leaveGroupChat((GroupId) notification.getBody());
    }
}
