/*
 * Declares callbacks that render users from either a paginated list or a search result, and that
 * hand over a one-to-one group to join.
 */
package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.search.SearchResult;

public interface UserOrganizationGroupListener {
    void renderUsers(ListItemsPaginatedResult listResult);

    void renderUsers(SearchResult listResult);

    void joinOneToOneGroup(SdkGroup group);
}
