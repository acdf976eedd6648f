/*
 * Sends an invitation through the SDK proxy to the phone number carried in the notification body.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the PhoneNo to invite and the type the invitation's text.
 */
public class InviteUserCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("InviteUserCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // The type string is passed unchanged as the invitation text, so a null type reaches the
        // SDK as null.
        sdkProxy.inviteContact((PhoneNo) notification.getBody(), notification.getType());
    }
}
