/*
 * Forwards group-info and join notifications from the SDK to a JoinGroupListener supplied by the
 * screen that created this mediator. handleNotification switches on the notification name, casts
 * the body to the group object that case carries, and calls the matching listener method. Session
 * establishment is accepted and ignored. The two subscribed error notifications have no case, so
 * they reach the default branch and are only logged.
 */
package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.interfaces.JoinGroupListener;
import co.pridania.thebudapp.api.mediators.IGroupDetailsMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.google.common.collect.ImmutableMap;

import org.puremvc.java.multicore.interfaces.INotification;

public class GroupDetailsMediator extends UiProgressMediator implements IGroupDetailsMediator {

    /**
     * Receives every forwarded group; it is set once in the constructor.
     */
    private JoinGroupListener mJoinGroupListener;

    public GroupDetailsMediator(String mediatorName, BaseActivity baseActivity, JoinGroupListener joinGroupListener) {
        super(mediatorName, baseActivity);
        mJoinGroupListener =joinGroupListener;
    }

    @Override
    public String[] listNotificationInterests() {
        // Subscribed names. Both error notifications are listed here even though
        // handleNotification has no case for them.
        return new String[]{
                "SdkGroupInfoReceivedNotification",
                "SdkGetGroupInfoErrorNotification",
                "SdkUserJoinedGroupNotification",
                "SdkJoinGroupErrorNotification",
                "SdkUserSessionFullyEstablished",
                "SdkAnswerToJoinGroupRequestSucceededNotification"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        String notificationName = notification.getName();
        Utils.MVC_TRACE_LOGGER.d("handleNotification " + notificationName);

        switch (notificationName) {
            case "SdkUserJoinedGroupNotification":
                SdkGroup sdkGroup = (SdkGroup) notification.getBody();
                // On join, the full SdkGroup from the body is passed to joinGroup.
                mJoinGroupListener.joinGroup(sdkGroup);
                break;

            case "SdkGroupInfoReceivedNotification":
                sdkGroup = (SdkGroup) notification.getBody();
                mJoinGroupListener.renderGroup(sdkGroup);
                break;

            case "SdkAnswerToJoinGroupRequestSucceededNotification":
                // This body is a raw ImmutableMap, and the group is read from the "groupParameter"
                // key and cast to SdkGroup.
                SdkGroup group = (SdkGroup) ((ImmutableMap) notification.getBody()).get("groupParameter");
                mJoinGroupListener.updateGroupForse(group);
                break;

            case "SdkUserSessionFullyEstablished":

                break;

            default:
                // Any name without a case, including the two error notifications, is only logged.
                Utils.MVC_TRACE_LOGGER.wtf("handleNotification FAILED in " + getClass().getSimpleName());
        }
    }
}
