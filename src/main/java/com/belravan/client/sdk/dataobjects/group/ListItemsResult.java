package com.belravan.client.sdk.dataobjects.group;

import java.util.List;

/**
 * A whole list of items, such as the users waiting to join a group.
 */
public class ListItemsResult {

    private List items;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
