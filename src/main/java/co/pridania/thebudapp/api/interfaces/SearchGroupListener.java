/*
 * Declares callbacks for search and explore results. renderGroup and updateGroup are each
 * overloaded, so the argument's static type decides which one runs.
 */
package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.search.SearchResult;

public interface SearchGroupListener  {
    void renderGroup(ExploreGroupsResult groupsResult);
    void topSectionGroup(ExploreGroupsResult groupResponse);
    void updateGroup(GroupId mGroupId);
    void updateGroup(SdkGroup mGroup);
    void renderGroup(SearchResult groupsResult);
}
