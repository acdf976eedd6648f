package com.belravan.client.sdk.dataobjects.search;

import java.util.List;

/**
 * One page of results of a search: the query, the items found (groups, users or
 * organizations), the total number of hits, and whether it is a page after the first.
 */
public class SearchResult {

    private String query;
    private List items;
    private int hitsNumber;
    private boolean paginated;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public int getHitsNumber() {
        return hitsNumber;
    }

    public void setHitsNumber(int hitsNumber) {
        this.hitsNumber = hitsNumber;
    }

    public boolean isPaginated() {
        return paginated;
    }

    public void setPaginated(boolean paginated) {
        this.paginated = paginated;
    }
}
