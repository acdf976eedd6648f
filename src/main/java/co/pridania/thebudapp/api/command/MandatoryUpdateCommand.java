package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.MandatoryUpdateData;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the MandatoryUpdateData of an app version the server no longer serves; the user is asked to update.
 */
public class MandatoryUpdateCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("MandatoryUpdateCommand");
        CoreTopLevelMediator topLevelMediator = (CoreTopLevelMediator) getFacade().retrieveMediator("TopLevelMediator");
        topLevelMediator.showMandatoryUpdate((MandatoryUpdateData) notification.getBody());
    }
}
