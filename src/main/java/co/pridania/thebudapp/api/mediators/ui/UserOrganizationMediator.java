/*
 * Maps five SDK notifications onto a UserOrganizationGroupListener. Both user lists go to the same
 * renderUsers name, chosen by the cast of the body (a paginated list or a search result), and a
 * found one-to-one group is handed on to be joined. A failed user list shows the SDK's error
 * message, while a failed search shows the general service unavailable message.
 */
package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.interfaces.UserOrganizationGroupListener;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.search.SearchResult;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * Passes an organisation's users, and the users search, to the directory screen, and opens the
 * one-to-one group the SDK found or created for a chosen user.
 */
public class UserOrganizationMediator extends UiProgressMediator {

    /**
     * Set once by the constructor and used for every result this mediator passes on.
     */
    private final UserOrganizationGroupListener mListener;

    public UserOrganizationMediator(String mediatorName, BaseActivity baseActivity, UserOrganizationGroupListener listener) {
        super(mediatorName, baseActivity);
        mListener = listener;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "SdkOrganizationUsersListReceived",
                "SdkOrganizationUsersSearchResultListReceived",
                "SdkOneOnOneGroupInfoReceivedNotification",
                "SdkOrganizationUsersListError",
                "SdkOrganizationUsersSearchError"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // Each notification is traced by name before it is handled.
        Utils.MVC_TRACE_LOGGER.d("handleNotification " + notification.getName());
        switch (notification.getName()) {
            case "SdkOrganizationUsersListReceived":
                // The cast picks the renderUsers overload; a body of another type throws
                // ClassCastException.
                mListener.renderUsers((ListItemsPaginatedResult) notification.getBody());
                break;
            case "SdkOrganizationUsersSearchResultListReceived":
                mListener.renderUsers((SearchResult) notification.getBody());
                break;
            case "SdkOneOnOneGroupInfoReceivedNotification":
                mListener.joinOneToOneGroup((SdkGroup) notification.getBody());
                break;
            case "SdkOrganizationUsersListError":
                // The body is passed on as an SdkErrorMessage, so the message shown comes from the
                // SDK error.
                showNetworkErrorMessageFromError((SdkErrorMessage) notification.getBody());
                break;
            case "SdkOrganizationUsersSearchError":
                // A failed search carries only whether it was a further page.
                showServiceUnavailableMessage();
                break;
            default:
                // Any other name is logged as a warning and otherwise ignored.
                mLogger.w(notification.getName());
                break;
        }
    }
}
