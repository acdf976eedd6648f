/*
 * Sends organization list and organization search results from the SDK to an OrganizationListener.
 * The full list and the search results both arrive as ListItemsPaginatedResult and go to the same
 * renderOrganization call, so the listener gets no indication of which request produced them. The
 * two error notifications and session establishment are received and have no effect. Any other
 * name is logged in the default branch.
 */
package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.interfaces.OrganizationListener;
import co.pridania.thebudapp.api.mediators.IOrganizationMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;

import org.puremvc.java.multicore.interfaces.INotification;

public class OrganizationMediator extends UiProgressMediator implements IOrganizationMediator {

    /**
     * Set once in the constructor; every result notification is rendered through it.
     */
    private OrganizationListener mOrganizationListener;

    public OrganizationMediator(String mediatorName, BaseActivity baseActivity, OrganizationListener searchGroupListener) {
        super(mediatorName, baseActivity);
        mOrganizationListener = searchGroupListener;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "SdkUserSessionFullyEstablished",
                "SdkOrganizationsListReceived",
                "SdkOrganizationsListError",
                "SdkOrganizationsSearchError",
                "SdkOrganizationsSearchResultListReceived"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        String notificationName = notification.getName();
        Utils.MVC_TRACE_LOGGER.d("handleNotification " + notificationName);

        switch (notificationName) {
            case "SdkOrganizationsListReceived":
                // The body of a full-list result is cast to ListItemsPaginatedResult.
                ListItemsPaginatedResult organizations = (ListItemsPaginatedResult) notification.getBody();
                mOrganizationListener.renderOrganization(organizations);
                break;

            case "SdkOrganizationsListError":

                break;

            case "SdkOrganizationsSearchResultListReceived":
                // Search results use the same body type and the same render call as the full list.
                organizations = (ListItemsPaginatedResult) notification.getBody();
                mOrganizationListener.renderOrganization(organizations);
                break;

            case "SdkOrganizationsSearchError":

                break;

            case "SdkUserSessionFullyEstablished":

                break;

            default:
                // Reached only by names missing from the switch; such a notification is logged and
                // nothing else happens.
                Utils.MVC_TRACE_LOGGER.wtf("handleNotification FAILED in " + getClass().getSimpleName());
        }
    }
}
