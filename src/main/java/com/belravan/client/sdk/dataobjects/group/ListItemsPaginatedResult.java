package com.belravan.client.sdk.dataobjects.group;

import java.util.List;

/**
 * One page of a list; paginated is true for a page after the first.
 */
public class ListItemsPaginatedResult {

    private List items;
    private boolean paginated;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public boolean isPaginated() {
        return paginated;
    }

    public void setPaginated(boolean paginated) {
        this.paginated = paginated;
    }
}
