/*
 * Starts either creating or updating a group, depending on which notification triggered it. The
 * group arrives as the notification body. The command marks the matching create-or-manage screen
 * as busy, then calls the SDK proxy's updateGroup, or createGroup with the members' phone numbers.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.ui.CreateManageGroupMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.mediators.IProgressMediator;
import com.google.common.collect.Lists;

import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class StartCreateOrManageGroupCommand
        extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        Facade facade = getFacade();

        Group group = (Group) notification.getBody();

        Utils.MVC_TRACE_LOGGER.d("StartCreateGroup " + group);

        // Only the exact name "UpdateGroupRequest" selects the update path; "CreateGroupRequest"
        // and any other name take the create path.
        boolean isUpdate = notification.getName().equals("UpdateGroupRequest");
        IProgressMediator progressMediator = (IProgressMediator) getFacade().retrieveMediator(CreateManageGroupMediator
                .getMediatorName(isUpdate));
        // Progress is shown only if a mediator is registered under that name; the SDK request is
        // sent either way.
        if (progressMediator != null) {
            progressMediator.actionInProgress(null);
        }

        ISdkProxy sdkProxy = (ISdkProxy) facade.retrieveProxy("SdkProxy");
        if (isUpdate) {
            sdkProxy.updateGroup(group);
        } else {
            // Lists.transform gives a lazy view, so each PhoneNo is computed from its User by
            // User.GET_PHONE_NO when read.
            List<PhoneNo> phoneNumbers = Lists.transform(group.getUsers(), User.GET_PHONE_NO);
            sdkProxy.createGroup(group, phoneNumbers);
        }
    }
}
