/*
 * Turns the outcomes of group create, update, delete and leave requests into dialogs and
 * completion signals for the create and manage group screens. PureMVC notifications arrive in
 * handleNotification. If a notification has a type string, it is looked up in the static title and
 * body maps and shown as an alert. If it has only a name, a success either ends the progress state
 * through actionDoneOk or sends the user back to the groups list. When the SDK reports users it
 * could not add, the inform methods build one grouped message and store a Runnable, which onEvent
 * posts to the main thread once the string alert is dismissed. The other IGroupsListCallback
 * methods have empty bodies.
 */
package co.pridania.thebudapp.api.mediators.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Pair;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.IGroupsListCallback;
import co.pridania.thebudapp.api.mediators.ICreateManageGroupMediator;
import co.pridania.thebudapp.ui.activity.PlusBudActivity;
import co.pridania.thebudapp.ui.activity.PlusBudOrganizationActivity;
import co.pridania.thebudapp.ui.activity.SimpleActivity;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;
import co.pridania.thebudapp.ui.dialog.BudStringAlertDialog;
import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.FailedToAddGroupInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;

public class CreateManageGroupMediator extends UiProgressMediator
        implements ICreateManageGroupMediator, IGroupsListCallback {

    /**
     * Dialog tags passed to showDialog for the failed-users alert, one for the update flow and one
     * for the create flow.
     */
    private static final String UPDATE_GROUP_FAILED_USERS = "UPDATE_GROUP_FAILED_USERS";
    private static final String CREATE_GROUP_FAILED_USERS = "CREATE_GROUP_FAILED_USERS";

    /**
     * Tag for every error alert shown from the typed-notification branch of handleNotification.
     */
    public static final String CREATE_MANAGE_GROUP_ERROR = "CREATE_MANAGE_GROUP_ERROR";

    /**
     * Tag for the fallback dialog shown when no failure entry has a type this class sorts into a
     * section.
     */
    private static final String UNKNOWN_PROBLEM = "UNKNOWN_PROBLEM";

    /**
     * Error types whose body string takes a number. handleNotification fills it with the matching
     * limit from the configurations proxy. The last two entries have no case in that switch, so
     * their bodies are formatted with 0.
     */
    private static final Map<String, Pair<Integer, Integer>> NOTIFICATION_TYPE_TO_MESSAGE_LINK_DYNAMIC = new HashMap<String, Pair<Integer, Integer>>() {{
        put("SdkUserHasTooManyGroupsErrorType", new Pair<>(R.string.user_has_too_many_groups, R.string.user_has_too_many_groups_body));
        put("SdkUpdateGroupTooManyUsersErrorType", new Pair<>(R.string.group_has_too_many_users, R.string.group_has_too_many_users_body));
        put("SdkGroupNameIsNotValidErrorType", new Pair<>(R.string.group_name_is_too_long, R.string.group_name_is_too_long_body));
        put("SdkUserIsNotAllowedToPlusBudInThisGroupErrorType", new Pair<>(R.string.not_allowed, R.string.you_are_not_allowed_to_add_user));
        put("SdkUserIsNotConnectedToGroupErrorType", new Pair<>(R.string.not_connected, R.string.group_is_currently_not_connected));
    }};

    /**
     * Error types shown with a fixed title and body. This map is checked before the dynamic one,
     * so a type listed in both would use these strings.
     */
    private static final Map<String, Pair<Integer, Integer>> NOTIFICATION_TYPE_TO_MESSAGE_LINK_STATIC = new HashMap<String, Pair<Integer, Integer>>() {{
        put("SdkUpdateGroupIsUnauthorizedErrorType", new Pair<>(R.string.unauthorized_group_update, R.string.unauthorized_group_update_body));
        put("SdkUpdateGroupLiveRemoveUsersIsForbiddenErrorType", new Pair<>(R.string.user_removal_forbidden, R.string.user_removal_forbidden_body));
        put("SdkOwnerCantLeaveGroupErrorType", new Pair<>(R.string.owner_cant_leave_group, R.string.owner_cant_leave_group_body));
    }};

    /**
     * Invalid phone number error types for create and update, checked only after both message
     * maps.
     */
    private static final Map<String, Pair<Integer, Integer>> DYNAMIC_BODY_NOTIFICACTIONS = new HashMap<String, Pair<Integer, Integer>>() {{
        put("SdkCreateGroupInvalidPhoneNumbersErrorType", new Pair<>(R.string.some_numbers_are_invalid, R.string.some_numbers_are_invalid_body_first_part));
        put("SdkUpdateGroupInvalidPhoneNumbersErrorType", new Pair<>(R.string.some_numbers_are_invalid, R.string.some_numbers_are_invalid_body_first_part));
    }};

    /**
     * Pending action set by the inform methods and consumed by onEvent when the alert is
     * dismissed. The field is static, so every instance shares it, and a later inform call
     * replaces an action that has not yet run.
     */
    private static Runnable runnableToLaunchOnDialogDismiss;

    /**
     * A null root view is passed up, and the caller supplies its own mediator support.
     */
    public CreateManageGroupMediator(Activity simpleActivity, boolean isEdit, IBaseMediatorSupport mediatorSupport) {
        super(getMediatorName(isEdit), simpleActivity, null, mediatorSupport);
    }

    /**
     * SimpleActivity supplies its root view and also acts as the mediator support.
     */
    public CreateManageGroupMediator(SimpleActivity simpleActivity, boolean isEdit) {
        super(getMediatorName(isEdit), simpleActivity, simpleActivity.getRootView(), simpleActivity);
    }

    public CreateManageGroupMediator(PlusBudActivity simpleActivity, boolean isEdit) {
        super(getMediatorName(isEdit), simpleActivity, null, simpleActivity);
    }

    public CreateManageGroupMediator(PlusBudOrganizationActivity simpleActivity, boolean isEdit) {
        super(getMediatorName(isEdit), simpleActivity, null, simpleActivity);
    }

    /**
     * Both values of isEdit give the same name, so the create and edit variants register under one
     * mediator name.
     */
    public static String getMediatorName(boolean isEdit) {
        return "ManageGroupMediator";
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    @Override
    public void onTopGroupUpdated(SdkGroup topGroup) {

    }

    @Override
    public void onGroupsSet(List<SdkGroup> sdkGroups) {
    }

    @Override
    public void onFullDumpAcquired(SdkGroupsUpdate sdkGroupsUpdate) {
    }

    @Override
    public void refreshChangedGroups(List<SdkGroup> changedGroups, boolean isResortingNeeded) {
    }

    @Override
    public void onConnectedToGroup(SdkGroupUpdate sdkGroupUpdate) {
    }

    @Override
    public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {
    }

    @Override
    public void switchToSilence() {
    }

    @Override
    public void onTemporaryDisconnected(SdkGroupUpdate sdkGroupUpdate) {
    }

    @Override
    public void onTemporaryReconnecting(SdkGroupUpdate sdkGroupUpdate) {
    }

    @Override
    public void onTempDisconnectTimerTick(long millisUntilFinished) {
    }

    @Override
    public void onConnectedTimeTimerTick(long millisSinceConnected) {
    }

    @Override
    public void onTopGroupPhotoShareStateChange(boolean wasSharingPhoto, boolean isSharingPhoto) {

    }

    @Override
    public void onTopGroupVideoShareStateChange(boolean wasSharingVideo, boolean isSharingVideo) {

    }

    @Override
    public void onTopGroupVideoSharePauseResume(boolean wasPaused, boolean isPaused) {

    }

    @Override
    public void onMicStateChanged(boolean isMicEnabled) {
    }

    @Override
    public void isNetworkEnabled(boolean isEnabled) {
    }

    @Override
    public void onLocalDump(SdkGroupsUpdate sdkGroupsUpdate) {
    }

    @Override
    public void onGroupUpdated(SdkGroup sdkGroup) {
    }

    @Override
    public void onGroupUpdated(Group group) {
    }

    @Override
    public void onLoadGroupFail() {
    }

    @Override
    public void onUserLeftAloneChanged(boolean isAlone, String name) {
    }

    @Override
    public void informOnGroupCreationAboutFailedUsers(List<FailedToAddUserInfo> failedToAddUserInfos, Runnable runnable) {
        // The dialog is shown first and the runnable stored afterwards; onEvent posts it when a
        // BudStringAlertDialog dismiss event arrives.
        showDialogAboutFailedUsers(failedToAddUserInfos, R.string.some_users_cant_be_added_to_created_group_first_part, CREATE_GROUP_FAILED_USERS);
        runnableToLaunchOnDialogDismiss = runnable;
    }

    @Override
    public void informOnGroupUpdateAboutFailedUsers(List<FailedToAddUserInfo> failedToAddUserInfos, Runnable runnable) {
        // Same flow as group creation, but with the lead-in text and dialog tag for an update.
        showDialogAboutFailedUsers(failedToAddUserInfos, R.string.some_users_cant_be_added_to_updated_group_first_part, UPDATE_GROUP_FAILED_USERS);
        runnableToLaunchOnDialogDismiss = runnable;
    }

    @Override
    public void informOnGroupUpdateAboutFailedUsersAndGroups(
            List<FailedToAddUserInfo> usersFailedToAdd,
            List<FailedToAddGroupInfo> groupsFailedToAdd,
            Runnable runnableToLaunchOnUserConfirmation
    ) {
        // Only the user failures go into the dialog text, using the update wording.
        showDialogAboutFailedUsers(usersFailedToAdd, R.string.some_users_cant_be_added_to_updated_group_first_part, UPDATE_GROUP_FAILED_USERS);
        runnableToLaunchOnDialogDismiss = runnableToLaunchOnUserConfirmation;
    }

    @Override
    public String[] listNotificationInterests() {
        // Names this mediator subscribes to; one entry is also an error type string that is
        // handled in the typed branch.
        return new String[]{
                "SdkCreateGroupError",
                "SdkUpdateGroupError",
                "SdkDeleteGroupError",
                "SdkLeaveGroupError",
                "SdkUserIsNotConnectedToGroupErrorType",
                "SdkGroupConnectionStateUpdated",
                "SdkGroupUpdated",
                "SdkGroupCreated",
                "SdkUserLeftGroup",
                "SdkUserDeletedGroup",
                "SdkUserSessionFullyEstablished"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // The name identifies the event, and a non-null type marks it as an error with a specific
        // cause.
        String notificationName = notification.getName();
        String notificationType = notification.getType();
        Utils.MVC_TRACE_LOGGER.d("handleNotification=" + notificationName + "." + notificationType);

        // Any notification that carries a type is handled completely inside this branch. The
        // checks run in a fixed order: static map, dynamic map, invalid-number types, general
        // error, session established, and finally the catch-all.
        if (notificationType != null) {
            if (NOTIFICATION_TYPE_TO_MESSAGE_LINK_STATIC.containsKey(notificationType)) {
                final Pair<Integer, Integer> titleAndBody = NOTIFICATION_TYPE_TO_MESSAGE_LINK_STATIC.get(notificationType);
                mBaseMediatorSupport.showDialog(
                        BudAlertDialog.newInstance(titleAndBody.first, titleAndBody.second),
                        CREATE_MANAGE_GROUP_ERROR
                );
                // The progress dialog is hidden after each error alert so it does not stay up once
                // the request has failed.
                hideProgressDialogRemoveCallbacks();
            } else if (NOTIFICATION_TYPE_TO_MESSAGE_LINK_DYNAMIC.containsKey(notificationType)) {
                final Pair<Integer, Integer> titleAndBody = NOTIFICATION_TYPE_TO_MESSAGE_LINK_DYNAMIC.get(notificationType);
                final String title = mContext.getString(titleAndBody.first);
                final IConfigurationsProxy configurationsProxy =
                        (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
                int limitationInt;
                // Picks the limit for the body. For example, SdkUserHasTooManyGroupsErrorType uses
                // getMaxGroupsForUser; if that returns 5, the body is formatted with 5.
                switch (notificationType) {
                    case "SdkUserHasTooManyGroupsErrorType":
                        limitationInt = configurationsProxy.getMaxGroupsForUser();
                        break;
                    case "SdkUpdateGroupTooManyUsersErrorType":
                        limitationInt = configurationsProxy.getMaxUsersInGroup();
                        break;
                    case "SdkGroupNameIsNotValidErrorType":
                        limitationInt = configurationsProxy.getGroupNameMaxLength();
                        break;
                    default:
                        limitationInt = 0;
                }

                // getString with an argument fills the format placeholder in the body resource
                // with limitationInt.
                final String body = mContext.getString(titleAndBody.second, limitationInt);
                mBaseMediatorSupport.showDialog(
                        BudStringAlertDialog.newInstance(title, body),
                        CREATE_MANAGE_GROUP_ERROR
                );

                hideProgressDialogRemoveCallbacks();
            } else if (DYNAMIC_BODY_NOTIFICACTIONS.containsKey(notificationType)) {
                throw new RuntimeException(
                        "What the hell? \n" + DYNAMIC_BODY_NOTIFICACTIONS.get(notificationType) + "\n" + notification
                );
            } else if (notificationType.equals("SdkGeneralErrorType")) {
                // For the general error type, the notification body is cast to SdkErrorMessage.
                showNetworkErrorMessageFromError((SdkErrorMessage) notification.getBody());
            } else if (notificationType.equals("SdkUserSessionFullyEstablished")) {
                // When the session is re-established, any notification currently shown is hidden.
                hideNotification();
            } else {
                // An unrecognised type is logged and reported as a failed action, using the
                // notification's string form as the message.
                mLogger.e("Something strange going on with notification " + notification);
                actionDoneWithError(notification.toString());
            }
            // Returning here keeps typed notifications out of the name switch below.
            return;
        }
        switch (notificationName) {
            case "SdkGroupCreated":
            case "SdkGroupUpdated":
                // On a successful create or update, progress is hidden before the action is
                // reported as done.
                hideProgressDialogRemoveCallbacks();
                actionDoneOk();
                break;
            case "SdkUserLeftGroup":
            case "SdkUserDeletedGroup":
                // When the user has left or deleted the group, ForceToGroups is sent so another
                // component can switch to the groups list.
                sendNotification("ForceToGroups");
                break;
            case "SdkGroupConnectionStateUpdated": {
                // The body is cast to SdkGroupUpdate. Only DISCONNECTED leads to a call, and that
                // call goes to onDisconnectedFromGroup, which has an empty body here.
                SdkGroupUpdate sdkGroupUpdate = (SdkGroupUpdate) notification.getBody();
                Group.ConnectionState connectionState = sdkGroupUpdate.getConnectionState();
                mLogger.d("switching to connection state = " + connectionState);
                mLogger.d("group name is = " + sdkGroupUpdate.getSdkGroup().getGroup().getName());
                switch (connectionState) {
                    case DISCONNECTED:
                        onDisconnectedFromGroup(sdkGroupUpdate);
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    protected boolean hasCorePart() {
        // Returns false to tell the base mediator there is no core part.
        return false;
    }

    /**
     * Sorts failure entries by error type into a too-many-groups list and an invalid-number list.
     * It then shows one string alert whose body has up to two sections, each made of a lead-in
     * string, the comma-separated names and a closing string. If neither list receives an entry, a
     * generic unknown-problem dialog is shown instead.
     */
    private void showDialogAboutFailedUsers(
            List<FailedToAddUserInfo> failedToAddUserInfos,
            int tooManyGroupsTextFirstPart,
            String dialogTag
    ) {
        // Progress is hidden first, whichever dialog is shown afterwards.
        hideProgressDialogRemoveCallbacks();
        Resources resources = mContext.getResources();
        StringBuilder bodyTextBuilder = new StringBuilder();
        String title = resources.getString(R.string.some_users_cant_be_added_to_group);

        List<FailedToAddUserInfo> tooManyGroupsUsers = new LinkedList<>();
        List<FailedToAddUserInfo> invalidNumberUsers = new LinkedList<>();

        for (FailedToAddUserInfo failedToAddUserInfo : failedToAddUserInfos) {
            // ERROR_NOT_DEFINED entries are only logged. Any other enum value has no case and is
            // skipped without a log entry.
            switch (failedToAddUserInfo.getErrorType()) {
                case ERROR_INVALID_PHONENUMBER:
                    invalidNumberUsers.add(failedToAddUserInfo);
                    break;
                case ERROR_TOO_MANY_GROUPS:
                    tooManyGroupsUsers.add(failedToAddUserInfo);
                    break;
                case ERROR_NOT_DEFINED:
                    Utils.TRACE_LOGGER.e("Error type not defined for " + failedToAddUserInfo);
                    break;
            }
        }

        // Example: an input holding only ERROR_NOT_DEFINED entries gives 0 + 0 here and falls into
        // the unknown-problem dialog.
        if (tooManyGroupsUsers.size() + invalidNumberUsers.size() == 0) {
            mBaseMediatorSupport.showDialog(BudAlertDialog.newErrorInstance(R.string.unknown_problem), UNKNOWN_PROBLEM);
        } else {

            // Example: two too-many-groups users named Ann and Bob, plus one invalid number, give:
            // lead-in, "Ann, Bob", closing text, a newline, then the invalid-number section.
            if (tooManyGroupsUsers.size() > 0) {
                appendFailsInfo(tooManyGroupsUsers, tooManyGroupsTextFirstPart, R.string.some_users_cant_be_added_to_managed_group_second_part, resources, bodyTextBuilder);
                // The newline separates the two sections. It is appended even when no
                // invalid-number section follows.
                bodyTextBuilder.append("\n");
            }

            // The invalid-number section always uses its own lead-in and closing strings,
            // whichever flow made the call.
            if (invalidNumberUsers.size() > 0) {
                appendFailsInfo(invalidNumberUsers, R.string.some_numbers_are_invalid_body_first_part, R.string.some_numbers_are_invalid_body_second_part, resources, bodyTextBuilder);
            }

            mBaseMediatorSupport.showDialog(BudStringAlertDialog.newInstance(title, bodyTextBuilder.toString()), dialogTag);
        }
    }

    /**
     * Appends into the given builder and returns that same builder. Callers pass only non-empty
     * lists, because removing the trailing separator assumes at least one name was written.
     */
    private StringBuilder appendFailsInfo(List<FailedToAddUserInfo> failedToAddUserInfos, int bodyPartOne, int bodyPartTwo, Resources resources, StringBuilder stringBuilder) {
        StringBuilder bodyText = stringBuilder.append(resources.getString(bodyPartOne));
        for (FailedToAddUserInfo failedToAddUserInfo : failedToAddUserInfos) {
            // The display name is used when present; otherwise the entry's phone number is
            // written.
            if (failedToAddUserInfo.getDisplayName() != null) bodyText.append(failedToAddUserInfo.getDisplayName());
            else                                              bodyText.append(failedToAddUserInfo.getPhoneNumber().getNumber());
            bodyText.append(", ");
        }
        // drop the trailing ", " separator
        bodyText.delete(bodyText.length() - 2, bodyText.length());
        // The closing text goes right after the last name once the separator has been removed.
        bodyText.append(resources.getString(bodyPartTwo));
        return bodyText;
    }

    /**
     * Runs when a BudStringAlertDialog dismiss event is delivered; no method in this class calls
     * it directly.
     */
    @SuppressWarnings("unused")
    public void onEvent(BudStringAlertDialog.OnDismissEvent onDismissEvent) {
        hideProgressDialog();
        if (runnableToLaunchOnDialogDismiss != null) {
            // The stored action is posted to the main thread handler instead of being run inline
            // from the event delivery.
            mMainThreadHandler.post(runnableToLaunchOnDialogDismiss);
            // Cleared so that dismissing a later string alert does not run the same action again.
            runnableToLaunchOnDialogDismiss = null;
        }
    }
}
