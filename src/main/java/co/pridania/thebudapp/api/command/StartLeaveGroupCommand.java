/*
 * Starts leaving the group given as the notification body: it marks the manage-group screen as
 * busy, then asks the SDK proxy to leave that group by its id.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.mediators.IProgressMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class StartLeaveGroupCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Group group = (Group) notification.getBody();

        Utils.MVC_TRACE_LOGGER.d("StartLeaveGroupCommand " + group);

        // A mediator must be registered as "ManageGroupMediator" when this runs, because the
        // result is used without a null check.
        IProgressMediator progressMediator = (IProgressMediator) getFacade().retrieveMediator("ManageGroupMediator");
        progressMediator.actionInProgress(null);

        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.leaveGroup(group.getGroupId());
    }
}
