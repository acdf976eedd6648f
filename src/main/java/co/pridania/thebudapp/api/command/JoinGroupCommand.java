/*
 * Joins the user to the group whose GroupId arrives as the notification body, using the SDK proxy.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the GroupId of a public group that the user joins.
 */
public class JoinGroupCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("JoinGroupCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // The body is cast without a check, so any other type throws ClassCastException before the
        // SDK is called.
        sdkProxy.joinToGroup((GroupId) notification.getBody());
    }
}
