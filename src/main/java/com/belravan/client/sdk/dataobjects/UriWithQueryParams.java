/*
 * Splits a URI into the text before '?' and a map of query parameters, and joins the two back into
 * a URL. fromURI does the split with Guava's Splitter. toURL rebuilds the query with '=' and '&'
 * in the map's iteration order, without encoding anything. Both setters return this so they can be
 * chained.
 */
package com.belravan.client.sdk.dataobjects;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class UriWithQueryParams {
    private Map<String, String> queryParams;

    private String urlWithoutQuery;

    public String getUrlWithoutQuery() {
        return urlWithoutQuery;
    }

    public UriWithQueryParams setUrlWithoutQuery(String urlWithoutQuery) {
        this.urlWithoutQuery = urlWithoutQuery;
        return this;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public UriWithQueryParams setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
        return this;
    }

    public URL toURL() {
        StringBuffer sb = new StringBuffer(urlWithoutQuery);
        if (queryParams != null && queryParams.size() > 0) {
            sb.append("?");
            for (Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> queryParam = it.next();
                sb.append(queryParam.getKey());
                sb.append("=");
                sb.append(queryParam.getValue());
                if (it.hasNext()) {
                    sb.append("&");
                }
            }
        }

        try {
            return new URL(sb.toString());
        } catch (MalformedURLException e) {
            // The checked exception is wrapped in an unchecked one, and the message includes both
            // fields through toString.
            throw new RuntimeException("Error creating URL from " + toString(), e);
        }
    }

    public static UriWithQueryParams fromURI(URI uri) {
        String allUri = uri.toString();
        String url;
        Map<String, String> queryParams = null;
        int queryIndex = allUri.indexOf("?");
        if (queryIndex != -1 && allUri.length() > queryIndex) {
            url = allUri.substring(0, queryIndex);
            String queryPart = allUri.substring(queryIndex + 1);
            if (queryPart.length() > 0) {
                // Guava returns an unmodifiable map here. It throws IllegalArgumentException for a
                // pair without exactly one '=', such as "a", or for a repeated key, such as
                // "a=1&a=2". Only the first '?' splits, so later '?' characters stay inside the
                // query values.
                queryParams = Splitter.on("&").withKeyValueSeparator("=").split(queryPart);
            }
        } else {
            url = (queryIndex != -1 ? allUri.substring(0, queryIndex) : allUri);
        }
        if (queryParams == null) {
            // Results of fromURI therefore always carry a non-null map, empty when there is no
            // query text.
            queryParams = new ImmutableMap.Builder<String, String>().build();
        }
        return new UriWithQueryParams().setUrlWithoutQuery(url).setQueryParams(queryParams);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("urlWithoutQuery", urlWithoutQuery).add("queryParams", queryParams).toString();
    }
}
