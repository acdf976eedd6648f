package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the SdkGroupsUpdate of a full list of the user's groups; the groups list shows it.
 */
public class DoneGroupsListCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("DoneGroupsListCommand");
        CoreGroupsMediator groupsMediator = (CoreGroupsMediator) getFacade().retrieveMediator("GroupsListMediator");
        groupsMediator.onFullDumpAcquired((SdkGroupsUpdate) notification.getBody());
        groupsMediator.actionDoneOk();
    }
}
