/*
 * Receives one paginated list result for the implementer to render.
 */
package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;

public interface OrganizationListener {
    void renderOrganization(ListItemsPaginatedResult listResult);
}
