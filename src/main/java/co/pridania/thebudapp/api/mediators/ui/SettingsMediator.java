/*
 * Handles a failed profile update: the error type comes from the notification, or else from the
 * SdkErrorMessage body, progress ends, and an error alert matching that type is shown through the
 * screen's mediator support. Only three error types have their own message; every other type, null
 * included, falls to the general update error.
 */
package co.pridania.thebudapp.api.mediators.ui;

import android.content.Context;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.IImageFragmentProgressMediator;
import co.pridania.thebudapp.api.mediators.ISettingsMediator;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;
import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * The profile settings screen: the progress of a profile update, and its errors, each shown as
 * an alert that says what was wrong.
 */
public class SettingsMediator extends UiProgressMediator implements ISettingsMediator, IImageFragmentProgressMediator {
    /**
     * The tag the alert is shown under.
     */
    private static final String SPECIAL_ERROR = "SPECIAL_ERROR";

    public SettingsMediator(String mediatorName, Context context, View rootView, IBaseMediatorSupport baseMediatorSupport) {
        super(mediatorName, context, rootView, baseMediatorSupport);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"SdkCurrentUserProfileUpdateError"};
    }

    @Override
    public void handleNotification(INotification notification) {
        Object body = notification.getBody();
        // The notification type wins; the body's error type is used only when the type is null.
        String errorType = notification.getType();
        if (errorType == null && body instanceof SdkErrorMessage) {
            errorType = ((SdkErrorMessage) body).getErrorType();
        }
        // Progress ends as done rather than with an error, since the alert below already reports
        // the failure.
        actionDoneOk();
        handleSpecialError(errorType);
    }

    /**
     * Shows the alert for a profile error type; an unknown type gets the general message.
     */
    public void handleSpecialError(String errorType) {
        int messageResId;
        // Comparing from the literal keeps a null type safe: "SdkUserNameIsNotValidErrorType"
        // gives the name message, null goes to the general one.
        if ("SdkUserNameIsNotValidErrorType".equals(errorType)) {
            messageResId = R.string.user_name_not_valid_error_message;
        } else if ("SdkUserPictureIsTooLargeErrorType".equals(errorType)) {
            messageResId = R.string.user_picture_too_large_error_message;
        } else if ("SdkUserThemeIsNotFoundType".equals(errorType)) {
            messageResId = R.string.user_theme_not_found_error_message;
        } else {
            messageResId = R.string.user_update_error_message;
        }
        getBaseMediatorSupport().showDialog(BudAlertDialog.newErrorInstance(messageResId), SPECIAL_ERROR);
    }
}
