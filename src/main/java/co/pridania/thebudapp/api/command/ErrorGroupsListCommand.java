/*
 * Ends a pending groups listing on the mediator named "GroupsListMediator". The body chooses
 * between cancel and failure handling, and actionDoneOk is called in both cases.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.util.Utils;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Listing the groups failed or was cancelled (the body tells which): the groups list stops waiting.
 */
public class ErrorGroupsListCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("ErrorGroupsListCommand");
        CoreGroupsMediator groupsMediator = (CoreGroupsMediator) getFacade().retrieveMediator("GroupsListMediator");
        // Only Boolean.TRUE means the listing was cancelled; false, null or any other body is
        // handled as a load failure.
        if (Boolean.TRUE.equals(notification.getBody())) {
            groupsMediator.cancelListingGroups();
        } else {
            groupsMediator.onLoadGroupFail();
        }
        groupsMediator.actionDoneOk();
    }
}
