/*
 * Listens to four SDK notifications: the start of the activation flow opens the phone number
 * screen, and the three error notifications end the running action with an error text. The screen
 * steps (phone number, activation code, valid code) are sent on to subscribed
 * IActivationFlowMediator listeners. The activation code and valid code steps first call
 * actionDoneOk, which sets the state to IDLE, and only then move the screen on; the phone number
 * step leaves the progress state as it is.
 */
package co.pridania.thebudapp.api.mediators.core;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.mediators.IActivationFlowMediator;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * The core of registration: phone number, activation code, name. The registration screen
 * subscribes to it; the SDK's answers move the screen on, and its errors are shown there.
 */
public class CoreIntroMediator extends CoreProgressMediator<IActivationFlowMediator> implements IActivationFlowMediator {

    public CoreIntroMediator(String mediatorName) {
        super(mediatorName);
    }

    @Override
    public String[] listNotificationInterests() {
        // Only the first name has its own case; the other three all fall to the default branch of
        // handleNotification.
        return new String[]{
                "SdkProceedAppStartWithActivation",
                "SdkSendActivationCodeInLoginFlowError",
                "SdkActivateCodeInLoginFlowError",
                "SdkUpdateActivatedUserInLoginFlowError"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "SdkProceedAppStartWithActivation":
                showPhoneNoScreen();
                break;
            // Reached by the three error notifications; each one ends the current action through
            // actionDoneWithError, which sets IDLE and passes the text to progress listeners.
            default:
                Object body = notification.getBody();
                // A body that is not an SdkErrorMessage is shown as its string form; a null body
                // becomes the text "null" instead of throwing.
                String error = String.valueOf(body);
                if (body instanceof SdkErrorMessage) {
                    SdkErrorMessage message = (SdkErrorMessage) body;
                    // An error of a known type goes on as its type, which the screen tells in its own words.
                    error = message.hasUndefinedErrorType() ? message.getErrorMessage() : message.getErrorType();
                }
                mLogger.e(notification.getName() + ": " + error);
                actionDoneWithError(error);
                break;
        }
    }

    @Override
    public void showPhoneNoScreen() {
        // Unlike the next two steps this one does not call actionDoneOk, so a running progress
        // state stays set.
        notifyListeners(new CallbackSender<IActivationFlowMediator>() {
            @Override
            public void sendCallback(IActivationFlowMediator listener) {
                listener.showPhoneNoScreen();
            }
        });
    }

    @Override
    public void showActivationCodeScreen() {
        // Clearing progress before the screen change means listeners get actionDoneOk before
        // showActivationCodeScreen.
        actionDoneOk();
        notifyListeners(new CallbackSender<IActivationFlowMediator>() {
            @Override
            public void sendCallback(IActivationFlowMediator listener) {
                listener.showActivationCodeScreen();
            }
        });
    }

    @Override
    public void onCodeValid(final User user) {
        actionDoneOk();
        notifyListeners(new CallbackSender<IActivationFlowMediator>() {
            @Override
            public void sendCallback(IActivationFlowMediator listener) {
                listener.onCodeValid(user);
            }
        });
    }
}
