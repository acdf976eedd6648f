package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.modules.SearchModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Proxy that issues the organization, user and group list and search requests. Each call builds
 * its own OkHttpClient around a fresh RetryInterceptor and returns the enqueued Call, so the
 * caller can cancel it.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {

	/**
	 * Bound to the main looper, so list results posted through it reach the facade on the UI
	 * thread, not on the OkHttp callback thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	NetworkRetryModule networkRetryModule;

	/**
	 * Posts limit and skip as form fields. The result goes out as SdkOrganizationsListReceived
	 * carrying a ListItemsPaginatedResult.
	 */
	@Override
	public Call listOrganizations(GroupsListLoadInfo loadInfo) {
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder();
		HttpUrl.Builder urlBuilder2 = urlBuilder.addPathSegment("organizations").addPathSegment("list");
		FormBody.Builder formbodyBuilder;

		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		// The limit covers every requested page in one request: 3 pages with a page size of 20
		// asks for 60 items.
		int limit = loadInfo.getLoadPagesNumber() * configurations.getExploreGroupsPageSize();
		int skip = loadInfo.getSkipGroupsNumber();
		formbodyBuilder = baseFormBodyWithToken();

		formbodyBuilder.add("limit", String.format(Locale.US, "%d", limit));
		// A negative skip is sent as 0. Formatting with Locale.US keeps the digits ASCII whatever
		// the device locale is.
		formbodyBuilder.add("skip", String.format(Locale.US, "%d", (skip < 0) ? 0 : skip));

		final Request okRequest = new Request.Builder()
				.url(urlBuilder2.build())
				.post(formbodyBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		// Both callbacks run on an OkHttp worker thread, not the main thread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// The call is unregistered on failure and on response alike, so the retry module
				// never keeps a finished call.
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				// The body can be read only once. It is parsed before the success check because
				// the error branch also inspects the JSON.
				final String bodyText = response.body().string();
				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);
					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");

					// A missing "results" key yields an empty list instead of a null one.
					if (resultsList == null)
						resultsList = ImmutableList.of();

					// Lists.transform returns a lazy view, so copying it into an ArrayList runs
					// Organization.FROM once per item rather than on every access.
					final List<Organization> listOfOrganizations = new ArrayList<>(Lists.transform(resultsList, Organization.FROM));
					final ListItemsPaginatedResult result = new ListItemsPaginatedResult();

					result.setItems(listOfOrganizations);
					// A result counts as paginated only when items were skipped, so the first page
					// (skip 0 or negative) is never marked paginated.
					result.setPaginated(loadInfo.getSkipGroupsNumber() <= 0 ? false : true);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							getFacade().sendNotification("SdkOrganizationsListReceived", result);
						}
					});
				} else {
					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {
						// An error is reported only when no mandatory update was signalled and the
						// access check says access is authorized. Otherwise no error notification
						// is sent from here.
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									ApiProxy.access$200(ApiProxy.this, "SdkOrganizationsListError", response, retryInterceptor, null, "SdkGeneralErrorType");
								}
							}
						});
					}
				}
			}
		});

		return call;
	}

	/**
	 * GET variant of the list call. Limit, skip and platform go in the query string and the token
	 * is added afterwards.
	 */
	@Override
	public Call listOrganizationUsers(final String orgId, GroupsListLoadInfo loadInfo) {
		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		// Uses the user directory page size, so 2 pages of 25 sends limit=50.
		int limit = loadInfo.getLoadPagesNumber() * configurations.getUserDirectoryPageSize();
		int skip = loadInfo.getSkipGroupsNumber();

		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder();
		HttpUrl.Builder urlBuilder2 = urlBuilder.addPathSegment("users").addPathSegment("org_users_list.json");

		urlBuilder2.addQueryParameter("limit", String.format(Locale.US, "%d", limit));
		urlBuilder2.addQueryParameter("skip", String.format(Locale.US, "%d", (skip < 0) ? 0 : skip));
		urlBuilder2.addQueryParameter("platform", User.PlatformType.android.toString());

		addToken(urlBuilder2);

		final Request okRequest = new Request.Builder()
				.url(urlBuilder2.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();
				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);
					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");

					if (resultsList == null)
						resultsList = ImmutableList.of();

					final List<User> listOfUsers = new ArrayList<>(Lists.transform(resultsList, User.FROM));
					final ListItemsPaginatedResult result = new ListItemsPaginatedResult();

					result.setItems(listOfUsers);
					result.setPaginated(loadInfo.getSkipGroupsNumber() <= 0 ? false : true);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							getFacade().sendNotification("SdkOrganizationUsersListReceived", result);
						}
					});
				} else {
					if (mandatoryAppUpdate(json) == false) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									ApiProxy.access$200(ApiProxy.this, "SdkOrganizationUsersListError", response, retryInterceptor, null, "SdkGeneralErrorType");
								}
							}
						});
					}
				}
			}
		});

		return call;
	}

	/**
	 * Lists public groups. When loadFixedSizeLists is set, it also parses the promoted, recently
	 * created and full lists.
	 */
	@Override
	public Call listPublicGroups(boolean loadFixedSizeLists, final boolean loadingGroupsForMainExploreSection, GroupsListLoadInfo loadInfo) {
		IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		// The main explore section uses its own limit per page instead of the group list page
		// size.
		int limit = loadInfo.getLoadPagesNumber() * (loadingGroupsForMainExploreSection ? configurationsProxy.getMainExploreSectionGroupsLimit() : configurationsProxy.getGroupListPageSize());
		int skip = loadInfo.getSkipGroupsNumber();
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder();

		HttpUrl.Builder urlBuilder2 = urlBuilder.addPathSegment("groups").addPathSegment("public_lists.json");
		HttpUrl.Builder queryBuilder;

		queryBuilder = urlBuilder2.addQueryParameter("limit", String.format(Locale.US, "%d", limit));
		// The server expects "1" or "0" here, not a boolean literal.
		queryBuilder = queryBuilder.addQueryParameter("fetch_fixed_size_lists", (loadFixedSizeLists == true) ? "1" : "0");
		queryBuilder = queryBuilder.addQueryParameter("skip", String.format(Locale.US, "%d", (skip < 0) ? 0 : skip));

		addToken(queryBuilder);

		final Request okRequest = new Request.Builder()
				.url(queryBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);

		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();
				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);

					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> generalGroups = StructContentUtil.getListOfMaps(responseMap, "general");
					if (generalGroups == null)
						generalGroups = ImmutableList.of();
					final List<Group> generalGroupsParsedAsList = new ArrayList<>(Lists.transform(generalGroups, Group.FROM));

					final ExploreGroupsResult result = new ExploreGroupsResult();
					result.setItems(generalGroupsParsedAsList);
					result.setPaginated(loadInfo.getSkipGroupsNumber() <= 0 ? false : true);

					// Each of the three keys is always put, with an empty list when the server
					// omits it, so readers of the map can rely on all three being present.
					if (loadFixedSizeLists == true) {
						Map<String, List<Group>> elementsMap = new HashMap<String, List<Group>>();

						List<Map<String, Object>> promoted = StructContentUtil.getListOfMaps(responseMap, "promoted");
						if (promoted == null)
							promoted = ImmutableList.of();
						final List<Group> promotedGroups = new ArrayList<>(Lists.transform(promoted, Group.FROM));
						elementsMap.put("promotedGroups", promotedGroups);

						List<Map<String, Object>> recentlyCreated = StructContentUtil.getListOfMaps(responseMap, "recently_created");
						if (recentlyCreated == null)
							recentlyCreated = ImmutableList.of();
						final List<Group> recentlyCreatedGroups = new ArrayList<>(Lists.transform(recentlyCreated, Group.FROM));
						elementsMap.put("recentlyCreatedGroups", recentlyCreatedGroups);

						List<Map<String, Object>> full = StructContentUtil.getListOfMaps(responseMap, "full");
						if (full == null)
							full = ImmutableList.of();
						final List<Group> fullGroups = new ArrayList<>(Lists.transform(full, Group.FROM));
						elementsMap.put("fullGroups", fullGroups);

						result.setFixedSizeLists(elementsMap);
					}

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// One notification name per destination. The explore section and the
							// explore page both carry the same success type.
							getFacade().sendNotification(loadingGroupsForMainExploreSection ? "ApiExploreSectionGroupsListResult" : "SdkExplorePageGroupListReceived", result, "ApiGroupsListResultTypeRegularSuccess");
						}
					});

				} else {

					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {

						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									// Unlike the other list calls, this error path is posted to
									// the main thread before it is reported.
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// The explore section error reuses the success
											// notification name and sets it apart by its error
											// type and the false argument.
											if (loadingGroupsForMainExploreSection)
												ApiProxy.access$200(ApiProxy.this, "ApiExploreSectionGroupsListResult", response, retryInterceptor, false, "ApiExploreSectionGroupsListResultRegularErrorInBodyType");
											else
												ApiProxy.access$200(ApiProxy.this, "SdkExplorePageGroupListError", response, retryInterceptor, null, "SdkGeneralErrorType");
										}
									});
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	/**
	 * Cursor-based search. Without a cursor the first page is requested, and a later page passes
	 * the cursor returned by the previous response.
	 */
	@Override
	public Call searchOrganizations(final String searchPattern, final String cursor) {

		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("organizations.json");
		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		FormBody.Builder formbodyBuilder;

		formbodyBuilder = baseFormBodyWithToken()
				.add("size", String.format(Locale.US, "%d", configurations.getGroupSearchPageSize()))
				.add("query", searchPattern);

		// An empty or null cursor is left out entirely rather than sent as an empty field.
		if (Strings.isNullOrEmpty(cursor) == false)
			formbodyBuilder.add("cursor", cursor);
		
		final Request okRequest = new Request.Builder()
				.url(urlBuilder.build())
				.post(formbodyBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();

				final Map<String, Object> json = jsonToMap(bodyText);


				if (response.isSuccessful()) {
					updateServerTime(json, true);

					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");
					final List<Organization> resultsParsedAsList = new ArrayList<>(Lists.transform(resultsList, Organization.FROM));

					String newCursor = null;
					Integer totalHits = null;

					Map<String, Object> extra = StructContentUtil.getMap(responseMap, "extra");

					// The cursor and the hit count stay null when "extra" is absent or empty,
					// which the search module receives as given.
					if (extra != null && extra.size() > 0) {
						newCursor = StructContentUtil.getString(extra, "cursor");
						totalHits = StructContentUtil.getInteger(extra, "hits");
					}


					// Results reach the search module directly on the callback thread, not through
					// mainHandler. The request cursor goes along with the new one so the module
					// can tell which page they answer.
					getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).receivedSearchResults(resultsParsedAsList, searchPattern, cursor, newCursor, totalHits);

				} else {

					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {

						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									// The failure is keyed by query and request cursor, matching
									// how results are delivered.
									getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).searchFailedForQuery(searchPattern, cursor);
								}
							}
						});
					}
				}
			}
		});

		return call;

	}


	/**
	 * Same flow as searchOrganizations, on the users endpoint and with the
	 * SEARCH_ORGANIZATION_USERS module.
	 */
	@Override
	public Call searchOrganizationUsers(final String searchPattern, final String cursor, final String organizationId) {
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("users.json");
		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		FormBody.Builder formbodyBuilder;

		formbodyBuilder = baseFormBodyWithToken()
				.add("size", String.format(Locale.US, "%d", configurations.getGroupSearchPageSize()))
				.add("query", searchPattern);

		if (Strings.isNullOrEmpty(cursor) == false)
			formbodyBuilder.add("cursor", cursor);

		// organization_id is sent only when it is non-empty, so a null or empty id searches
		// without that filter.
		if (Strings.isNullOrEmpty(organizationId) == false)
			formbodyBuilder.add("organization_id", organizationId);

		final Request okRequest = new Request.Builder()
				.url(urlBuilder.build())
				.post(formbodyBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();

				final Map<String, Object> json = jsonToMap(bodyText);


				if (response.isSuccessful()) {
					updateServerTime(json, true);

					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");
					final List<User> resultsParsedAsList = new ArrayList<>(Lists.transform(resultsList, User.FROM));

					String newCursor = null;
					Integer totalHits = null;

					Map<String, Object> extra = StructContentUtil.getMap(responseMap, "extra");

					if (extra != null && extra.size() > 0) {
						newCursor = StructContentUtil.getString(extra, "cursor");
						totalHits = StructContentUtil.getInteger(extra, "hits");
					}


					getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).receivedSearchResults(resultsParsedAsList, searchPattern, cursor, newCursor, totalHits);

				} else {

					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {

						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).searchFailedForQuery(searchPattern, cursor);
								}
							}
						});
					}
				}
			}
		});

		return call;
	}

	/**
	 * Called with the outcome of the access check. The list and search error paths report their
	 * errors only when accessAuthorized is true.
	 */
	public interface AuthAccessCheckListener {
		void onAuthAccessCheckCompleted(final boolean accessAuthorized);
	}

}
