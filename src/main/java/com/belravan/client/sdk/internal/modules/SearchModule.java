package com.belravan.client.sdk.internal.modules;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.dataobjects.search.SearchResult;
import com.belravan.client.sdk.internal.ApiProxy;
import com.belravan.client.sdk.internal.ApiUtil;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.puremvc.java.multicore.interfaces.IFacade;

public class SearchModule {
    public enum SearchType {
        NOT_DEFINED,
        SEARCH_IN_MY_GROUPS,
        SEARCH_IN_PUBLIC_GROUPS,
        SEARCH_ORGANIZATION_USERS,
        SEARCH_ORGANIZATIONS
    }

    private WeakReference<IFacade> facadeWeakReference;
    private SearchType searchType;
    private final AtomicReference<Call> searchCall = new AtomicReference<>();
    private final AtomicReference<String> searchOrganizationId = new AtomicReference<>();
    private final AtomicReference<String> searchQuery = new AtomicReference<>();
    private final AtomicReference<String> searchCursor = new AtomicReference<>();

    private Logger logger = new Logger(this);
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private SdkProxy getSdkProxy() {
        return (SdkProxy) facadeWeakReference.get().retrieveProxy("SdkProxy");
    }

    private ApiProxy getApiProxy() {
        return (ApiProxy) facadeWeakReference.get().retrieveProxy("ApiProxy");
    }

    private static final ImmutableMap<SearchType, String> ALL_SUCCESS_NOTIFICATIONS =
            new ImmutableMap.Builder<SearchType, String>()
                    .put(SearchType.SEARCH_IN_MY_GROUPS, "SdkMyGroupsSearchResultListReceived")
                    .put(SearchType.SEARCH_IN_PUBLIC_GROUPS, "SdkPublicGroupsSearchResultListReceived")
                    .put(SearchType.SEARCH_ORGANIZATION_USERS, "SdkOrganizationUsersSearchResultListReceived")
                    .put(SearchType.SEARCH_ORGANIZATIONS, "SdkOrganizationsSearchResultListReceived")
                    .build();

    private static final ImmutableMap<SearchType, String> ALL_ERROR_NOTIFICATIONS =
            new ImmutableMap.Builder<SearchType, String>()
                    .put(SearchType.SEARCH_IN_MY_GROUPS, "SdkMyGroupsSearchError")
                    .put(SearchType.SEARCH_IN_PUBLIC_GROUPS, "SdkPublicGroupsSearchError")
                    .put(SearchType.SEARCH_ORGANIZATION_USERS, "SdkOrganizationUsersSearchError")
                    .put(SearchType.SEARCH_ORGANIZATIONS, "SdkOrganizationsSearchError")
                    .build();

    public SearchModule(IFacade facade, SearchType searchType) {
        this.facadeWeakReference = new WeakReference<IFacade>(facade);
        this.searchType = searchType;
    }

    public void startSearch(String query, String organizationId) {
        stopSearch();
        // Set before the call starts: an answer that comes back at once is matched against them.
        searchOrganizationId.set(organizationId);
        searchQuery.set(query);
        startSearchCall(organizationId, null, query);
        if (searchCall.get() == null) {
            stopSearch();
        }
    }

    private boolean compareOrganizationIds(String id1, String id2) {
        if (Strings.isNullOrEmpty(id1)) {
            return Strings.isNullOrEmpty(id2);
        } else {
            return id1.equals(id2);
        }
    }

    public void loadNextPageForSearch(String query, String organizationId) {
        String currentQuery = searchQuery.get();
        // check if we already search with this query and orgnizationId
        if (currentQuery == null || !currentQuery.equals(query)
                || !compareOrganizationIds(searchOrganizationId.get(), organizationId)
                || Strings.isNullOrEmpty(searchCursor.get())) {
            startSearch(query, organizationId);
        } else {
            //stop current search call and start new with append result
            cancelSearchCall();
            startSearchCall(organizationId, searchCursor.get(), query);
        }
    }

    public void stopSearch() {
        cancelSearchCall();
        searchQuery.set(null);
        searchCursor.set(null);
        searchOrganizationId.set(null);
    }

    private void startSearchCall(String organizationId, String cursor, String query) {
        ApiProxy api = getApiProxy();
        if (searchType == SearchType.SEARCH_IN_MY_GROUPS) {
            searchCall.set(api.searchMyGroups(query, cursor));
        } else if (searchType == SearchType.SEARCH_IN_PUBLIC_GROUPS) {
            searchCall.set(api.searchPublicGroups(query, cursor, organizationId));
        } else if (searchType == SearchType.SEARCH_ORGANIZATION_USERS) {
            searchCall.set(api.searchOrganizationUsers(query, cursor, organizationId));
        } else if (searchType == SearchType.SEARCH_ORGANIZATIONS) {
            searchCall.set(api.searchOrganizations(query, cursor));
        }
    }

    private void cancelSearchCall() {
        ApiUtil.cancelOperation(searchCall, "searchCall", logger);
    }

    public void receivedSearchResults(final List items, String query, String oldCursor, String newCursor, Integer hitsNumber) {
        if (query != null && query.equals(searchQuery.get())) {
            final SearchResult result = new SearchResult();
            result.setQuery(query);
            result.setPaginated(!Strings.isNullOrEmpty(oldCursor));
            result.setHitsNumber(hitsNumber != null ? hitsNumber : 0);
            List<Object> resultItems = new ArrayList<>(items);
            result.setItems(resultItems);
            searchCursor.set(newCursor);

            final String notificationName = ALL_SUCCESS_NOTIFICATIONS.get(searchType);
            if (notificationName != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        facadeWeakReference.get().sendNotification(notificationName, result);
                    }
                });
            }
        }
    }

    public void searchFailedForQuery(String query, String oldCursor) {
        if (query != null && query.equals(searchQuery.get())) {
            final String notificationName = ALL_ERROR_NOTIFICATIONS.get(searchType);
            final boolean paginated = !Strings.isNullOrEmpty(oldCursor);
            if (notificationName != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        facadeWeakReference.get().sendNotification(notificationName, paginated);
                    }
                });
            }
        }
    }
}
