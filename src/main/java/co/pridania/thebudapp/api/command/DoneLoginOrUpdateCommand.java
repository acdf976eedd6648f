package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.mediators.IProgressMediator;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is a map with the logged-in or updated User under "userParameter" and, after a login, "extraParameters" with
 * "shouldForceGroupCreation". The user is kept; a login moves on to the groups list, or to creating a first group when
 * the server asks for one; an update ends the settings screen's progress.
 */
public class DoneLoginOrUpdateCommand
        extends SimpleCommand {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("DoneLoginOrUpdateCommand");
        Map<String, Object> parameters = (Map<String, Object>) notification.getBody();
        User user = (User) parameters.get("userParameter");
        App.preferenceManager.setCurrentUser(user);
        if ("SdkCurrentUserProfileUpdated".equals(notification.getName())) {
            IProgressMediator settingsMediator = (IProgressMediator) getFacade().retrieveMediator(StartUpdateUserCommand.RELATED_PROGRESS_MEDIATOR_NAME);
            if (settingsMediator != null) {
                settingsMediator.actionDoneOk();
            }
            return;
        }
        IProgressMediator introMediator = (IProgressMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
        if (introMediator != null) {
            introMediator.actionDoneOk();
        }
        Map<String, Object> extraParameters = (Map<String, Object>) parameters.get("extraParameters");
        boolean shouldForceGroupCreation = extraParameters != null && "true".equals(extraParameters.get("shouldForceGroupCreation"));
        CoreTopLevelMediator topLevelMediator = (CoreTopLevelMediator) getFacade().retrieveMediator("TopLevelMediator");
        if (shouldForceGroupCreation) {
            topLevelMediator.showForcedCreateGroup();
        } else {
            topLevelMediator.showGroupsList();
        }
    }
}
