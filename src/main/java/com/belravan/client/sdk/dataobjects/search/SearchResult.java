package com.belravan.client.sdk.dataobjects.search;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;

/**
 * One page of results of a search, shown like a page of a list: the items found (groups, users
 * or organizations) and whether it is a page after the first, with the query and the total
 * number of hits.
 */
public class SearchResult extends ListItemsPaginatedResult {

    private String query;
    private int hitsNumber;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getHitsNumber() {
        return hitsNumber;
    }

    public void setHitsNumber(int hitsNumber) {
        this.hitsNumber = hitsNumber;
    }
}
