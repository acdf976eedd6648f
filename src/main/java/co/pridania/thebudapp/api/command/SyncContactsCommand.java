package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the list of the phone numbers of the user's contacts, which the server keeps.
 */
public class SyncContactsCommand
        extends SimpleCommand {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("SyncContactsCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.saveUserContacts((List<String>) notification.getBody());
    }
}
