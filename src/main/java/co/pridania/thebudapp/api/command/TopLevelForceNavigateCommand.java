/*
 * Navigates to the groups list through the top-level mediator's forced method, ignoring the
 * notification's contents.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.util.Utils;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Moves to the groups list, closing the screens above it.
 */
public class TopLevelForceNavigateCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("TopLevelForceNavigateCommand");
        // The mediator must be registered as "TopLevelMediator" and must be a
        // CoreTopLevelMediator.
        CoreTopLevelMediator topLevelMediator = (CoreTopLevelMediator) getFacade().retrieveMediator("TopLevelMediator");
        // Uses forceShowGroupsList instead of showGroupsList, which is the call
        // TopLevelNavigateCommand makes.
        topLevelMediator.forceShowGroupsList();
    }
}
