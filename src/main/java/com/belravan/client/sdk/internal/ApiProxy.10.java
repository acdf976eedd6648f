package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.SearchModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.util.ArrayList;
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
 * Each endpoint method builds its own client around a per-call retry interceptor and enqueues the
 * request asynchronously. It then handles the JSON reply on OkHttp's callback thread.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {
    private final CredentialsStore credentials;
    /**
     * Receives the outcome of the auth check on a failed response. A true value means access is
     * still authorized and the caller should report its own failure.
     */
    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(boolean accessAuthorized);
    }
    Handler mainHandler = new Handler(Looper.getMainLooper());
    NetworkRetryModule networkRetryModule;

    @Override
    public Call shareGroupLiveVideoWithInfo(final SharedMediaInfo mediaInfo, GroupId groupId) {
        // Fails fast with a NullPointerException before any client or request is built.
        Preconditions.checkNotNull(groupId);

        // The interceptor is built per call, so each request gets its own retry state under the
        // given policy type.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.ShareMedia);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("media_sharing").addPathSegment("share_live_video.json");

        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier());
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();
        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The call is unregistered on both outcomes, so a finished call never stays
                // tracked by the retry module.
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unregistering comes before the body is read, because reading can throw and would
                // otherwise leave the call registered.
                networkRetryModule.unregisterRetryCall(call);
                // OkHttp's string() reads the whole body and closes it, so it may be called only
                // once per response.
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    boolean shouldNotifySession = true;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            switch (code) {
                                case "400.0015":
                                    failingDownSystem = false;
                                    break;
                                case "400.0019":
                                    failingDownSystem = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (failingDownSystem) {
                        return;
                    }
                    // Only when no mandatory update is signalled does the response go on to the
                    // auth check. The listener reports the failure to the session only if access
                    // is still authorized.
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, !shouldNotifySession ? null : new AuthAccessCheckListener() {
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
        // The returned Call is already enqueued. Callers may keep it to cancel the request.
        return call;
    }

    @Override
    public void reinvitePendingUserInGroup(final UserId userId, final GroupId groupId) {
        // The same interceptor is also passed to the error notifications below.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("group").addPathSegment("reinvite_user.json");

        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("photo_id", userId.getIdentifier());
        Request okRequest = new Request.Builder().
                url(urlBuilder.build()).
                post(formBody.build()).
                build();

        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    // OkHttp runs this callback on its own thread. The success notification is
                    // posted to the main looper so observers receive it there.
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            sendNotification("SdkPendingUserReinvitedNotification");
                        }
                    });
                } else {
                    boolean sentSpecialErrorNotification = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            String message = StructContentUtil.getString(metaObject, "status");
                            String errorCode = null;
                            switch (code) {
                                case "401.0010":
                                    errorCode = "SdkReinvitedUserIsAlreadyActiveErrorType";
                                    break;
                                case "400.0004":
                                    errorCode = "SdkUserNotFoundErrorType";
                                    break;
                                case "400.0015":
                                    errorCode = "SdkGroupNotFoundErrorType";
                                    break;
                                case "400.0016":
                                    errorCode = "SdkUserRemovedFromThisGroupErrorType";
                                    break;
                                case "400.0022":
                                    errorCode = "SdkReinvitationLimitExceededErrorType";
                                    break;
                                case "401.0011":
                                    errorCode = "SdkReinviteUserIsUnauthorizedErrorType";
                                    break;
                                default:
                                    break;
                            }

                            // Only the codes mapped above produce a typed error. It carries the
                            // server's "status" text as its message. Unlisted codes leave
                            // errorCode null and fall through to the generic path.
                            if (errorCode != null) {
                                sendErrorNotification("SdkPendingUserReinvitationError", retryInterceptor, message,
                                        null, errorCode);
                                sentSpecialErrorNotification = true;
                            }
                        }
                    }

                    // A mapped code has already sent its specific error, so the generic error
                    // notification and the auth check are both skipped.
                    if (sentSpecialErrorNotification) {
                        return;
                    }
                    // The auth check gets no listener here, so an authorized failure never reaches
                    // the session proxy. Only the generic error notification reports it.
                    if (!mandatoryAppUpdate(json)) {
                        sendErrorNotification("SdkPendingUserReinvitationError", retryInterceptor, response);
                        unauthorizedAccess(json, null);
                    }
                }
            }
        });
    }

    @Override
    public Call setUserConnectCallState(final GroupUserState.ConnectCallState callState, GroupId groupId) {
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UserStates);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group_user_state").addPathSegment("set_connect_call_state.json");
        String callStateString = callState.toString();
        // The client is already built, but nothing is sent when either value is empty. Callers get
        // a null Call rather than a started request and must handle that.
        if (Strings.isNullOrEmpty(callStateString) || Strings.isNullOrEmpty(credentials.getXToken())) {
            return null;
        }
        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("connect_call_state", callStateString);
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            switch (code) {
                                case "400.0027":
                                case "400.0015":
                                    failingDownSystem = true;
                                    break;
                                case "400.0004":
                                case "400.0016":
                                    failingDownSystem = false;
                                    break;
                            }
                        }
                    }
                    // The codes set to true above end error handling here without a notification.
                    // Skipping the update check and the auth check leaves the session untouched.
                    // The codes set to false fall through like any unlisted code.
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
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
        return call;
    }

    @Override
    public Call setUserMuteState(final boolean isMuted, GroupId groupId) {
        // A null or silence group id sends nothing and returns null. Callers must not assume a
        // live Call.
        if ((groupId == null) || groupId.isSilenceGroupId()) {
            return null;
        }

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MuteState);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group_user_state").addPathSegment("set_mute_state.json");

        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("is_muted", isMuted ? "1" : "0");
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            switch (code) {
                                case "400.0017":
                                case "400.0015":
                                    failingDownSystem = true;
                                    break;
                                case "400.0004":
                                    failingDownSystem = false;
                                    break;
                            }
                        }
                    }
                    // A true flag ends handling silently. The update and auth checks and the
                    // session notification below are skipped.
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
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

        return call;
    }

    @Override
    public Call setUserInPhoneCallState(final boolean isInPhoneCall, GroupId groupId) {
        // A null or silence group id sends nothing and returns null. Callers must not assume a
        // live Call.
        if ((groupId == null) || groupId.isSilenceGroupId()) {
            return null;
        }

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UserStates);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group_user_state").addPathSegment("set_phone_call_state.json");

        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("in_phone_call", isInPhoneCall ? "1" : "0");
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            switch (code) {
                                case "400.0017":
                                case "400.0015":
                                    failingDownSystem = true;
                                    break;
                                case "400.0004":
                                    failingDownSystem = false;
                                    break;
                            }
                        }
                    }
                    // A true flag ends handling silently. The update and auth checks and the
                    // session notification below are skipped.
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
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

        return call;
    }

    @Override
    public Call searchMyGroups(final String queryString, final String cursor) {
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("my_groups.json");
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)getFacade().retrieveProxy("ConfigurationsProxy");
        // Locale.US keeps the page size in ASCII digits whatever the device locale; a page size of
        // 20 is sent as "20". Search uses the token-only form body, without the session id.
        FormBody.Builder formBody = baseFormBodyWithToken()
                .add("size", String.format(Locale.US, "%d",
                        configurationsProxy.getGroupSearchPageSize()))
                .add("query", queryString);
        // A null or empty cursor omits the field, so the request asks for the first page.
        if (!Strings.isNullOrEmpty(cursor)) {
            formBody.add("cursor", cursor);
        }
        Request okRequest = new Request.Builder().
                url(urlBuilder.build()).
                post(formBody.build()).
                build();

        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> groups = StructContentUtil.getListOfMaps(responseObject, "results");
                    // Lists.transform gives a lazy view. Copying it into an ArrayList applies
                    // Group.FROM once per entry and keeps the list independent of the parsed maps.
                    List<Group> groupList = new ArrayList<>(Lists.transform(groups, Group.FROM));
                    String newCursor = null;
                    Integer hits = null;
                    Map<String, Object> extra = StructContentUtil.getMap(responseObject, "extra");
                    if ((extra != null) && (extra.size() > 0)) {
                        newCursor = StructContentUtil.getString(extra, "cursor");
                        hits = StructContentUtil.getInteger(extra, "hits");
                    }
                    // The request cursor and the new cursor are both passed on so the search
                    // module can tie this page to its query. newCursor and hits stay null when
                    // "extra" is absent or empty.
                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).
                            receivedSearchResults(groupList, queryString, cursor, newCursor, hits);
                } else {
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                // A search failure is reported only when access is still
                                // authorized. Otherwise the auth check handles it and the search
                                // module hears nothing.
                                if (accessAuthorized) {
                                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).
                                            searchFailedForQuery(queryString, cursor);
                                }
                            }
                        });
                    }
                }
            }
        });
        return call;
    }

    @Override
    public Call searchPublicGroups(final String queryString, final String cursor, String inOrganizationWithId) {
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("groups.json");
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)getFacade().retrieveProxy("ConfigurationsProxy");
        // Locale.US keeps the page size in ASCII digits whatever the device locale; a page size of
        // 20 is sent as "20". Search uses the token-only form body, without the session id.
        FormBody.Builder formBody = baseFormBodyWithToken()
                .add("size", String.format(Locale.US, "%d",
                        configurationsProxy.getGroupSearchPageSize()))
                .add("query", queryString);
        if (!Strings.isNullOrEmpty(cursor)) {
            formBody.add("cursor", cursor);
        }
        // The organization field is sent only when non-empty. Otherwise the request carries no
        // organization_id at all.
        if (!Strings.isNullOrEmpty(inOrganizationWithId)) {
            formBody.add("organization_id", inOrganizationWithId);
        }
        Request okRequest = new Request.Builder().
                url(urlBuilder.build()).
                post(formBody.build()).
                build();

        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> groups = StructContentUtil.getListOfMaps(responseObject, "results");
                    // Lists.transform gives a lazy view. Copying it into an ArrayList applies
                    // Group.FROM once per entry and keeps the list independent of the parsed maps.
                    List<Group> groupList = new ArrayList<>(Lists.transform(groups, Group.FROM));
                    String newCursor = null;
                    Integer hits = null;
                    Map<String, Object> extra = StructContentUtil.getMap(responseObject, "extra");
                    if ((extra != null) && (extra.size() > 0)) {
                        newCursor = StructContentUtil.getString(extra, "cursor");
                        hits = StructContentUtil.getInteger(extra, "hits");
                    }
                    // The request cursor and the new cursor are both passed on so the search
                    // module can tie this page to its query. newCursor and hits stay null when
                    // "extra" is absent or empty.
                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).
                            receivedSearchResults(groupList, queryString, cursor, newCursor, hits);
                } else {
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                // A search failure is reported only when access is still
                                // authorized. Otherwise the auth check handles it and the search
                                // module hears nothing.
                                if (accessAuthorized) {
                                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).
                                            searchFailedForQuery(queryString, cursor);
                                }
                            }
                        });
                    }
                }
            }
        });
        return call;
    }
}
