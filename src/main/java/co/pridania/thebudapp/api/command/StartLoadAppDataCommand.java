/*
 * Starts loading application data through the SDK proxy; the notification's body and type are not
 * used.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Loads the app settings and, with stored credentials, logs in.
 */
public class StartLoadAppDataCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartLoadAppDataCommand");
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        // Requires a proxy registered as "SdkProxy"; otherwise retrieveProxy returns null and this
        // call throws.
        sdkProxy.startLoadingApplicationData();
    }
}
