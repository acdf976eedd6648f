package com.belravan.client.sdk.dataobjects.group;

import java.util.List;
import java.util.Map;

/**
 * One page of public groups, and on request the fixed-size lists shown above it, keyed
 * "promotedGroups", "recentlyCreatedGroups" and "fullGroups".
 */
public class ExploreGroupsResult {

    private List<Group> items;
    private boolean paginated;
    private Map<String, List<Group>> fixedSizeLists;

    public List<Group> getItems() {
        return items;
    }

    public void setItems(List<Group> items) {
        this.items = items;
    }

    public boolean isPaginated() {
        return paginated;
    }

    public void setPaginated(boolean paginated) {
        this.paginated = paginated;
    }

    public Map<String, List<Group>> getFixedSizeLists() {
        return fixedSizeLists;
    }

    public void setFixedSizeLists(Map<String, List<Group>> fixedSizeLists) {
        this.fixedSizeLists = fixedSizeLists;
    }
}
