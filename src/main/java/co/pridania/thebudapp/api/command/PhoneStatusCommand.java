package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is a list of phone numbers whose invitation status is asked for.
 */
public class PhoneStatusCommand
        extends SimpleCommand {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("PhoneStatusCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.checkInviteStatusOfPhoneNumbers((List<String>) notification.getBody());
    }
}
