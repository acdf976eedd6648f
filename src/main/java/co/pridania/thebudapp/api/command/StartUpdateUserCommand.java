/*
 * Starts saving a user profile. The User in the notification body goes to the SDK proxy's
 * updateUser after the settings mediator is told the action is in progress.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.ISettingsMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.mediators.IProgressMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class StartUpdateUserCommand
        extends SimpleCommand {
    /**
     * Takes the value of ISettingsMediator.NAME, so this lookup and the settings mediator's
     * registration use the same name.
     */
    public static final String RELATED_PROGRESS_MEDIATOR_NAME = ISettingsMediator.NAME;

    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("StartUpdateUserCommand");

        Facade facade = getFacade();

        User user = (User) notification.getBody();

        // That mediator must already be registered, because the result is used without a null
        // check.
        IProgressMediator progressMediator = (IProgressMediator) facade.retrieveMediator(RELATED_PROGRESS_MEDIATOR_NAME);
        progressMediator.actionInProgress(null);

        ISdkProxy sdkProxy = (ISdkProxy) facade.retrieveProxy("SdkProxy");
        sdkProxy.updateUser(user);
    }
}
