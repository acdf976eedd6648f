package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import co.pridania.budrtcclient.BudRTCICEServer;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SdkNotificationBody;
import com.belravan.client.sdk.dataobjects.group.BalancerInfo;
import com.belravan.client.sdk.dataobjects.group.FailedToAddGroupInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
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

import org.joda.time.DateTime;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Proxy for the API requests
 */
public class ApiProxy extends Proxy implements
        IApiProxy,
        SdkInternalNotifications,
        SdkExternalNotifications {
	private final CredentialsStore credentials;
	private ApiUtil sessionUtil;
	NetworkRetryModule networkRetryModule;
	private Logger logger = new Logger(this);

	/**
	 * OkHttp callbacks run on background threads. Every notification and state change in this
	 * class is posted through this handler so it is handled on the main thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface AuthAccessCheckListener {
		/**
		 * Called after the auth access check has been completed
		 *
		 * @param accessAuthorized true if the check says that access is authorized
		 */
		void onAuthAccessCheckCompleted(boolean accessAuthorized);
	}

	@Override
	public void updateGroupWithTransientUsersAndGroups(GroupId groupId, List<PhoneNo> phoneNumbers, List<GroupId> groupIds) {
		// Each request builds its own client so that the retry interceptor of this policy applies
		// only to this call.
		final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroup);
		final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		final OkHttpClient okHttpClient = builder.build();
		final HttpUrl.Builder build = baseUrlBuilder()
				.addPathSegment("group")
				.addPathSegment("add_transient_users_and_groups.json");

		final FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId();
		formBody.add("group_id", groupId.getIdentifier());

		// A null or empty list leaves the field out entirely rather than sending "[]".
		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			// comma separated list of double-quoted phone numbers
			String phoneNoListStringValue = Joiner.on(',').join(Iterables.transform(phoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS));

			// the same list surrounded by square brackets
			formBody.add("phone_numbers_to_add", String.format(Locale.US, "[%s]", phoneNoListStringValue));
		}
		String listString;
		// Same shape as the phone numbers: each id is mapped by
		// GroupId.TO_DOUBLE_QUOTES_IDENTIFIER, joined with commas and wrapped in square brackets.
		// A null or empty list omits the field.
		if (groupIds != null && groupIds.size() > 0) {
            java.util.List<String> groupIdsAsStrings = Lists.transform(groupIds, GroupId.TO_DOUBLE_QUOTES_IDENTIFIER);
            String str = Joiner.on(',').join(groupIdsAsStrings);
            listString = String.format(Locale.US, "[%s]", str);

            formBody.add("group_ids_to_add", listString);
		}

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.post(formBody.build())
				.build();
		okHttpClient.newCall(okRequest).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				// OkHttp lets a response body be read only once. The JSON is parsed before the
				// status check because error responses also carry the meta code used below.
				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				if (response.isSuccessful()) {
					updateServerTimeAndSession(json);

					final Group group = parseGroup(json);

					// A successful reply without a parseable group is still reported as a
					// not-found error.
					if (group != null) {
						SdkGroup updateSdkGroup = getSdkProxy().updateExistingSdkGroupWithUpdatedGroupInfo(group);
						getSdkProxy().updateUserStatesFSMsWithTransientUsersInfoInGroup(group);

						// Partial failures travel inside the success notification rather than as
						// an error.
						List<FailedToAddUserInfo> usersFailedToAdd = parseFailedToAddUsersInGroupResponse(json);
						List<FailedToAddGroupInfo> groupsFailedToAdd = parseFailedToAddGroupsInGroupResponse(json);

						final ImmutableMap.Builder<String, Object> body = new ImmutableMap.Builder<String, Object>()
								.put("failedToAddUsers", usersFailedToAdd)
								.put("failedToAddGroups", groupsFailedToAdd)
								;
						// ImmutableMap.Builder rejects null values, so groupInfo is added only
						// when the SDK group was updated. Listeners must cope with the key being
						// absent.
						if (updateSdkGroup != null) {
							body.put("groupInfo", updateSdkGroup);
						}

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								getFacade().sendNotification("ApiGroupUpdateResult", body.build());
							}
						});
					} else {
						sendError("SdkUpdateGroupError", "group not found", "SdkGroupNotFoundErrorType");
					}
				} else {
					// Known meta codes map to specific error types and suppress the generic error
					// below. 400.0013 counts only when the top-level "extra" map is non-empty;
					// otherwise it falls through to the generic path.
					boolean specialErrorSent = false;
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String code = StructContentUtil.getString(meta, "code");
						if (code != null) {
							String status = StructContentUtil.getString(meta, "status");
							switch (code) {
								case "400.0015":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkGroupNotFoundErrorType");
									specialErrorSent = true;
									break;

								case "400.0016":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUserRemovedFromThisGroupErrorType");
									specialErrorSent = true;
									break;

								case "401.0011":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUpdateGroupIsUnauthorizedErrorType");
									specialErrorSent = true;
									break;

								case "400.0017":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUserIsNotConnectedToGroupErrorType");
									specialErrorSent = true;
									break;

								case "400.0028":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUserIsNotAllowedToPlusBudInThisGroupErrorType");
									specialErrorSent = true;
									break;

								// The argument errors come from the top-level "extra" map, not
								// from "meta", and are passed as the error data instead of a
								// status.
								case "400.0013": {
									Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
									if (extra != null && extra.size() > 0) {
										Map<String, Object> argumentErrors = StructContentUtil.getMap(extra, "argument_errors");
										sendError("SdkUpdateGroupError", retryInterceptor, null, argumentErrors, "SdkUpdateGroupInvalidPhoneNumbersErrorType");

										specialErrorSent = true;
									}
								}
								break;

								default:
									break;
							}
						}
					}

					// The generic error and the auth check run only if no specific error was sent
					// and no mandatory app update is signalled. The session proxy is told only
					// when access is still authorized, that is, when the failure was not an auth
					// problem.
					if (!specialErrorSent && !mandatoryAppUpdate(json)) {
						sendError("SdkUpdateGroupError", retryInterceptor, response);

						unauthorizedAccess(json, new AuthAccessCheckListener() {

							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});

	}

	@Override
	public Call sipAddressForGroupWithId(final GroupId groupId) {
		final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.GetSipAddress);
		final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		final OkHttpClient okHttpClient = builder.build();
		final HttpUrl.Builder build = baseBalancerUrlBuilder()
				.addPathSegment("groups")
				.addPathSegment(String.format(Locale.US, "%s", groupId.getIdentifier()))
				.addQueryParameter("user_id", credentials.getUser().getUserId().getIdentifier());
		addToken(build);

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.build();

		final Call getAddressCall = buildNewCall(okHttpClient, okRequest);
		// The call is unregistered from the retry module on both outcomes, so no finished call
		// stays tracked.
		getAddressCall.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				if (response.isSuccessful()) {
					String _group = StructContentUtil.getString(json, "groupId");
					final String sipAddress = StructContentUtil.getString(json, "sipAddress");

					// The reply is accepted only if its groupId matches the requested one ignoring
					// case and sipAddress is non-empty. Anything else becomes a general error with
					// an undefined failure transition.
					if (_group.equalsIgnoreCase(groupId.getIdentifier()) && !Strings.isNullOrEmpty(sipAddress)) {
						final SdkNotificationBody body = new SdkNotificationBody();
						body.setDate(serverTime());

						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("groupId", groupId);
						dataMap.put("sipAddress", sipAddress);

						java.util.List<Map<String, Object>> iceServers = StructContentUtil.getListOfMaps(json, "iceServers");
						// The iceServers key is set only when the response lists at least one
						// server, so consumers must handle its absence.
						if (iceServers != null && iceServers.size() > 0) {
							java.util.List<Object> serverObjects = new ArrayList<>();
							for (Map<String, Object> server : iceServers) {
								BudRTCICEServer iceServer = BalancerInfo.serverFromMap(server);
								serverObjects.add(iceServer);
							}

							dataMap.put("iceServers", serverObjects);
						}

						body.setData(dataMap);

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								getHandleConnectDisconnectProxy().handleStateChange("ApiGroupGetAddress", body, null);
							}
						});

					} else {
						final SdkNotificationBody body = new SdkNotificationBody();
						body.setData(groupId);
						body.setErrorMessage("wrong group id or empty sip address");

						final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage(body.getErrorMessage(),
								body,
								ISdkProxy.OnFailureTransitionType.NOT_DEFINED,
								ISdkProxy.SdkFailureType.GENERAL,
								"SdkGeneralErrorType");

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								getHandleConnectDisconnectProxy().handleStateChange("ApiGroupGetAddressError", errorMessage, "SdkGeneralErrorType");
							}
						});
					}
				} else {
					final SdkNotificationBody body = new SdkNotificationBody();
					body.setErrorMessage(response.toString());
					body.setData(groupId);

					final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage(body.getErrorMessage(),
							body,
							retryInterceptor.failureTransitionFromLastErrorMessage(),
							retryInterceptor.failureTypeFromLastErrorMessage(),
							"SdkGeneralErrorType");

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							getHandleConnectDisconnectProxy().handleStateChange("ApiGroupGetAddressError", errorMessage, "SdkGeneralErrorType");
						}
					});

					// Unlike the update path, this notifies the session proxy on every non-success
					// reply, with no auth check.
					getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(false);
				}
			}
		});

		return getAddressCall;
	}

	/**
	 * Blocking call: execute() runs on the calling thread, so it must not be made from the main
	 * thread. Throws IllegalArgumentException when not logged in and IOException on transport
	 * failure. A rejected request returns null after the auth check.
	 */
	@Override
	public Session startSession(String oldSessionIdentifier) throws IOException {
		Preconditions.checkArgument(isLoggedIn(), "startSession can be called only when loggedIn");

		Session result = null;

		final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.SessionStart);
		final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		final OkHttpClient okHttpClient = builder.build();

		final HttpUrl.Builder build = baseUrlBuilder()
				.addPathSegment("session")
				.addPathSegment("start.json");

		final FormBody.Builder formBody = baseFormBodyWithToken();
		// old_session_id is sent only when non-null and non-empty.
		if (!Strings.isNullOrEmpty(oldSessionIdentifier)) {
			formBody.add("old_session_id", oldSessionIdentifier);
		}

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.post(formBody.build())
				.build();

		final Call newCall = this.buildNewCall(okHttpClient, okRequest);
		Response response = newCall.execute();
		String jsonData = response.body().string();
		networkRetryModule.unregisterRetryCall(newCall);

		final Map<String, Object> json = jsonToMap(jsonData);
		if (response.isSuccessful()) {
			result = updateServerTimeAndSession(json);
		} else {
			logger.d("throw exception on start session error");
			unauthorizedAccess(json, null);
		}

		return result;
	}

	@Override
	public void endSession(final ISessionProxy.SessionEndTransitionReason sessionEndReason) {
		Preconditions.checkArgument(isLoggedIn(), "endSession can be called only when loggedIn");

		final OkHttpClient.Builder builder = baseBuilderClient();
		final OkHttpClient okHttpClient = builder.build();
		final HttpUrl.Builder build = baseUrlBuilder()
				.addPathSegment("session")
				.addPathSegment("end.json");

		final FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId();
		final String sessionDisconnectedBecauseUserInPhoneCallPrettyPrint =
				ISessionProxy.SessionEndTransitionReason.PHONE_CALL_INTERRUPTION == sessionEndReason ? "1" : "0";

		// "1" only for PHONE_CALL_INTERRUPTION; every other reason, including null, sends "0".
		formBody.add("in_phone_call", sessionDisconnectedBecauseUserInPhoneCallPrettyPrint);

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.post(formBody.build())
				.build();

		okHttpClient.newCall(okRequest).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				if (response.isSuccessful()) {
					updateServerTime(json, false);

					getSessionProxy().removeOldSessionIdentifier();
				}
			}
		});
	}


	@Override
	public void loadImageWithPicture(Picture picture) {

	}

	@Override
	public Call connectToGroupWithId(final GroupId groupId) {
		return connectOrDisconnect(true, groupId);
	}

	@Override
	public Call disconnectFromGroupWithId(final GroupId groupId) {
		return connectOrDisconnect(false, groupId);
	}

	/**
	 * Throws IllegalArgumentException for an empty group identifier. The one-element array holds
	 * the call, which stays null on the no-credentials path.
	 */
	private Call connectOrDisconnect(final boolean isConnect, final GroupId groupId) {
		String operation = isConnect ? "connect" : "disconnect";

		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId.getIdentifier()), operation + " - " + "groupId is wrong");

		final Call[] newCall = { null };

		final Session session = getCurrentSession();
		// The current session is read once, before the request is built, and its identifier is
		// fixed for this call.
		if (credentials != null
				&& credentials.getXToken() != null
				&& session != null) {

			// Only a connect sends a mute flag. It is true when the media proxy exists and its mic
			// is disabled; a missing proxy means not muted.
			Boolean muted = false;
			if (isConnect) {
				IMediaProxy mediaProxy = (IMediaProxy) getFacade().retrieveProxy("MediaProxy");
				muted = mediaProxy != null && !mediaProxy.getIsMicEnabled();
			}

			//network retry interceptor
			final NetworkRetryPolicy.PolicyType policyType = isConnect ? NetworkRetryPolicy.PolicyType.ConnectToGroup : NetworkRetryPolicy.PolicyType.DisconnectFromGroup;
			final RetryInterceptor retryInterceptor = buildInterceptor(policyType);

			if (isConnect) {
				newCall[0] = sessionUtil.connectToSessionOkCall(credentials.getXToken(), session.getIdentifier(), groupId.getIdentifier(), muted, retryInterceptor);
			} else {
				newCall[0] = sessionUtil.disconnectFromSessionOkCall(credentials.getXToken(), session.getIdentifier(), groupId.getIdentifier(), retryInterceptor);
			}

			// Registered here and unregistered in both callbacks below.
			networkRetryModule.registerRetryCall(newCall[0]);

			newCall[0].enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					networkRetryModule.unregisterRetryCall(call);
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					networkRetryModule.unregisterRetryCall(call);

					String jsonData = response.body().string();
					final Map<String, Object> json = jsonToMap(jsonData);
					if (response.isSuccessful()) {
						updateServerTimeAndSession(json);
						final SdkNotificationBody body = new SdkNotificationBody();
						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("groupId", groupId);

						// Connection times are read only for a connect. Each of the three values
						// is added only when present and parseable, so listeners must treat every
						// key as optional.
						if (isConnect) {
							Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");
							Map<String, Object> groupConnectionTimes = StructContentUtil.getMap(responseMap, "group_connection_times");

							String groupLastOnlineAtIso = StructContentUtil.getString(groupConnectionTimes, "group_last_online_at");
							DateTime groupLastOnlineAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(groupLastOnlineAtIso);
							if (groupLastOnlineAt != null) {
								dataMap.put("groupLastOnlineAt", groupLastOnlineAt);
							}

							String userLastConnectedAtIso = StructContentUtil.getString(groupConnectionTimes, "user_last_connected_at");
							DateTime userLastConnectedAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(userLastConnectedAtIso);
							if (userLastConnectedAt != null) {
								dataMap.put("userLastConnectedAt", userLastConnectedAt);
							}

							Long groupSortOrder = StructContentUtil.getLong(groupConnectionTimes, "group_user_group_sort_order");
							if (groupSortOrder != null) {
								dataMap.put("groupSortOrder", groupSortOrder);
							}
						}

						body.setData(dataMap);

						mainHandler.post(new Runnable() {
									@Override
									public void run() {
										String notificationName = isConnect ? "ApiGroupConnect" : "ApiGroupDisconnect";
										getHandleConnectDisconnectProxy().handleStateChange(notificationName, body, null);
									}
								}
						);
					} else {
						final SdkNotificationBody body = new SdkNotificationBody();
						body.setErrorMessage(response.toString());
						body.setData(ImmutableMap.builder().put("groupId", groupId).build());

						String errorType = "SdkGeneralErrorType";
						// Specific error types are resolved only for a connect; a failed
						// disconnect is always SdkGeneralErrorType. Codes are compared ignoring
						// case.
						if (isConnect && json != null && json.size() > 0) {
							Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
							String code = StructContentUtil.getString(meta, "code");
							if (code != null && code.equalsIgnoreCase("400.0015")) {
								errorType = "SdkGroupNotFoundErrorType";
							} else if (code != null && code.equalsIgnoreCase("400.0016")) {
								errorType = "SdkUserRemovedFromThisGroupErrorType";
							}
						}

						final String finalErrorType = errorType;

						final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage(body.getErrorMessage(),
								body,
								retryInterceptor.failureTransitionFromLastErrorMessage(),
								retryInterceptor.failureTypeFromLastErrorMessage(),
								finalErrorType);

						mainHandler.post(new Runnable() {
									@Override
									public void run() {
										String notificationName = isConnect ? "ApiGroupConnectError" : "ApiGroupDisconnectError";
										getHandleConnectDisconnectProxy().handleStateChange(notificationName, errorMessage, finalErrorType);
									}
								}
						);

						if (!mandatoryAppUpdate(json)) {
							unauthorizedAccess(json, new AuthAccessCheckListener() {

								@Override
								public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
									// Only a failed connect with access still authorized notifies
									// the session proxy.
									if (accessAuthorized && isConnect) {
										getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(false);
									}
								}
							});
						}
					}
				}
			});
		} else {
			// Without credentials, token or session no request is made and null is returned. The
			// outcome is posted to the main thread 200 ms later. A connect is reported as
			// ApiGroupConnectError with a SHOW_DIALOG transition, while a disconnect is reported
			// as a completed ApiGroupDisconnect carrying the plain body.
			final SdkNotificationBody body  = new SdkNotificationBody();
			body.setData(ImmutableMap.builder().put("groupId", groupId).build());

			final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage("no credentials", body,
					ISdkProxy.OnFailureTransitionType.SHOW_DIALOG,
					ISdkProxy.SdkFailureType.GENERAL,
					"SdkGeneralErrorType");

			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(new Runnable() {
									 @Override
									 public void run() {
										 String notificationName = isConnect ? "ApiGroupConnectError" : "ApiGroupDisconnect";
										 Object data = isConnect ? errorMessage : body;

										 getHandleConnectDisconnectProxy().handleStateChange(notificationName, data, errorMessage.getErrorType());
									 }
								 }
					 , 200L);
		}

		return newCall[0];
	}
}
