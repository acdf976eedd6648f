package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.ListItemsResult;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.PendingUser;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Proxy that sends the group and user API requests over OkHttp. It reports every outcome as a
 * PureMVC notification on the main thread.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {
    /**
     * OkHttp runs enqueue callbacks on its own threads. Notifications and error handling are
     * posted through this handler so listeners always run on the main looper.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Calls built with a retry interceptor are unregistered from this module in both onFailure and
     * onResponse.
     */
    NetworkRetryModule networkRetryModule;

    /**
     * Receives the result of the reauth check made by unauthorizedAccess. accessAuthorized tells
     * whether the session is still authorized after a failed call.
     */
    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(boolean accessAuthorized);
    }

    @Override
    public void askToJoinGroup(final GroupId groupId) {

        // build
        RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        // A new client is built for every request so that this request's retry interceptor is
        // attached to it.
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("ask_to_join.json");

        RequestBody formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        Call call = buildNewCall(okHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both callbacks unregister the call from networkRetryModule, so a finished or
                // failed call does not stay registered whichever way it ends.
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                // The body is read to a String here, on the OkHttp callback thread, before posting
                // to the main thread. The body can be consumed only once, so the posted Runnable
                // uses only the parsed map and the status of response.
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the status is read from response here, because its body was already
                        // consumed on the background thread.
                        if (response.isSuccessful()) {

                            // The server time is updated only on the success path, from the parsed
                            // body.
                            updateServerTime(json, true);

                            sendNotification("SdkAskToJoinGroupSucceededNotification", groupId);
                        } else {

                            // This becomes true once a known meta.code has produced its own error
                            // type. That suppresses the general error and the reauth check below.
                            boolean specialErrorSent = false;
                            // A null or empty body skips the code lookup and falls through to the
                            // general error path.
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    // Each listed meta.code maps to its own error type for this
                                    // request. Any other code, or a missing one, leaves
                                    // specialErrorSent false.
                                    switch (code) {
                                        case "400.0015": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0034": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkUserIsAlreadyMemberErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0036": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkJoinForBannedUserIsNotAllowedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0029": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkJoinPrivateGroupIsNotAllowedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0033": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            // specialErrorSent is tested first, so mandatoryAppUpdate is only
                            // evaluated when no specific error went out. When it returns true,
                            // neither the general error nor the reauth check is sent.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError("SdkAskToJoinGroupErrorNotification", response, retryInterceptor, groupId, "SdkGeneralErrorType");

                                // check for reauth
                                unauthorizedAccess(json, null);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void answerJoinGroupRequest(final GroupId groupId, final UserId userId, boolean approveRequest) {

        // Null ids fail here with NullPointerException before any client or request is built.
        Preconditions.checkNotNull(groupId);
        Preconditions.checkNotNull(userId);

        // build
        OkHttpClient.Builder builder = baseBuilderClient();
        // This client has no retry interceptor, and the call is made with newCall rather than
        // buildNewCall. Nothing is registered with networkRetryModule, so neither callback
        // unregisters.
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("answer_join_request.json");


        RequestBody formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .add("user_id", userId.getIdentifier())
                .add("answer", approveRequest ? "approve" : "reject")
                .build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        okHttpClient.newCall(request).enqueue(new Callback() {
            // A network failure on this request sends no notification at all.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                // On success the group parsing, the in-memory update and the database write all
                // run on the OkHttp thread. Only the notification is posted to the main thread.
                if (response.isSuccessful()) {

                    updateServerTime(json, true);

                    final SdkGroup group = parseSdkGroup(json);
                    // The current groups and the database are updated only when a group could be
                    // parsed from the response.
                    if (group != null) {
                        getSdkProxy().updateCurrentGroupsWithGroup(group);

                        // save to database
                        MainDatabaseProxy proxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                        // The database proxy is looked up by its registered name and cast, so it
                        // must be registered as a MainDatabaseProxy.
                        proxy.updateDatabaseWithGroup(group);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The success payload carries both the updated group and the user
                            // whose request was answered, under these two keys.
                            sendNotification("SdkAnswerToJoinGroupRequestSucceededNotification",
                                    ImmutableMap.builder().put("groupParameter", group).put("userId", userId).build());
                        }
                    });

                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    switch (code) {
                                        case "400.0003": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkUpdateGroupTooManyUsersErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0015": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0034": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkUserIsAlreadyMemberErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0037": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkJoinRequestIsNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0029": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkJoinPrivateGroupIsNotAllowedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0033": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                }
                            }

                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError("SdkAnswerToJoinGroupRequestErrorNotification", response, userId, "SdkGeneralErrorType");

                                // check for reauth
                                unauthorizedAccess(json, new AuthAccessCheckListener() {
                                    @Override
                                    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                        // The session proxy is told about the failure only when
                                        // the check finds access still authorized, that is, when
                                        // the failure was not an authorization problem.
                                        if (accessAuthorized) {
                                            getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * The enqueued Call is returned so the caller can cancel the request. It uses the FullDump
     * retry policy, whereas askToJoinGroup and reportUser use Reinvite.
     */
    @Override
    public Call listPendingUsers(final GroupId groupId) {
        // build
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("get_pending_group_users.json");

        RequestBody formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        Call call = buildNewCall(okHttpClient, request);
        // The callbacks run after this method has returned the call, so cancelling the returned
        // call ends in onFailure, which still unregisters it.
        call.enqueue(new Callback() {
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

                    updateServerTime(json, true);

                    Map<String, Object> jsonResponse = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> users = StructContentUtil.getListOfMaps(jsonResponse, "users");
                    // A response without a users list produces an empty result instead of a null
                    // item list.
                    if (users == null) {
                        users = ImmutableList.of();
                    }
                    // Lists.transform returns a lazy view that would rerun PendingUser.FULL_FROM
                    // on every access. Copying into an ArrayList converts each user once, here on
                    // the background thread, before the result crosses to the main thread.
                    List<PendingUser> usersList = new ArrayList<>(Lists.transform(users, PendingUser.FULL_FROM));
                    final ListItemsResult result = new ListItemsResult();
                    result.setItems(usersList);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFacade().sendNotification("SdkPendingUsersListReceived", result);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    switch (code) {
                                        case "400.0015": {
                                            sendError("SdkPendingUsersListError", retryInterceptor, message, groupId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0033": {
                                            sendError("SdkPendingUsersListError", retryInterceptor, message, groupId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0029": {
                                            sendError("SdkPendingUsersListError", retryInterceptor, message, groupId, "SdkGroupIsPrivateErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                            // Unlike askToJoinGroup and reportUser, the general error is sent only
                            // from the reauth callback, and only when access is still authorized.
                            // An unauthorized session therefore gets no list error.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // check for reauth
                                unauthorizedAccess(json, new AuthAccessCheckListener() {
                                    @Override
                                    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {

                                        // notify error
                                        if (accessAuthorized) {
                                            // The general error passes the raw response together
                                            // with the retry interceptor, while the specific
                                            // errors above pass the server's status message.
                                            sendError("SdkPendingUsersListError", response, retryInterceptor, groupId, "SdkGeneralErrorType");
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        return call;
    }

    @Override
    public void reportUser(final UserId userId, final GroupId groupId, String reportText) {
        // build
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("report_group_user.json");

        FormBody.Builder formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .add("user_id", userId.getIdentifier());

        // report_text is left out of the form entirely when the text is null or empty.
        if (!Strings.isNullOrEmpty(reportText)) {
            formBody.add("report_text", reportText);
        }

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody.build())
                .build();

        // call
        Call call = buildNewCall(okHttpClient, request);
        // The success notification carries the reported user's id, and the errors below carry that
        // id as well.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The call is unregistered before the body is read, so a failure while reading
                // still leaves nothing registered.
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {

                            updateServerTime(json, true);

                            sendNotification(SdkReportUserSucceededNotification, userId);
                        } else {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    switch (code) {
                                        case "400.0015": {
                                            sendError(SdkReportUserErrorNotification, retryInterceptor, message, userId, SdkReportUserErrorType.SdkGroupNotFoundErrorType);
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0009": {
                                            sendError(SdkReportUserErrorNotification, retryInterceptor, message, userId, SdkReportUserErrorType.SdkUserNotFoundErrorType);
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0058": {
                                            sendError(SdkReportUserErrorNotification, retryInterceptor, message, userId, SdkReportUserErrorType.SdkAlreadyReportedUserErrorType);
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError(SdkReportUserErrorNotification, response, retryInterceptor, userId, SdkReportUserErrorType.SdkGeneralErrorType);

                                // check for reauth
                                unauthorizedAccess(json, null);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void getOrCreateOneOnOneGroup(final UserId userId, final boolean shouldCreate) {

        // A null userId fails here before the request is built.
        Preconditions.checkNotNull(userId);

        // build
        OkHttpClient.Builder builder = baseBuilderClient();
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("group").addPathSegment("get_or_create_1on1_group.json");


        FormBody.Builder formBodyBuilder = baseFormBodyWithToken()
                .add("other_user_id", userId.getIdentifier());

        // create_group=0 is sent only when creation is not wanted. When shouldCreate is true the
        // parameter is omitted, leaving creation to the server's default behaviour.
        if (!shouldCreate) {
            formBodyBuilder.add("create_group", "0");
        }

        RequestBody formBody = formBodyBuilder.build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {

                    updateServerTime(json, true);

                    final SdkGroup group = parseSdkGroup(json);
                    // When no group can be parsed, nothing is updated and no success notification
                    // is sent, so callers hear nothing for that response.
                    if (group != null) {

                        getSdkProxy().updateCurrentGroupsWithGroup(group);

                        // save to database
                        MainDatabaseProxy proxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                        proxy.updateDatabaseWithGroup(group);

                        // notify success
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getFacade().sendNotification(SdkGetOrCreateOneOnOneGroupSucceeded, group);
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    switch (code) {

                                        case "400.0009": {
                                            sendError(SdkGetOrCreateOneOnOneGroupError, message, SdkGetOrCreateOneOnOneGroupErrorType.SdkGetOrCreateOneOnOneGroupUserNotFound);
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0014": {
                                            sendError(SdkGetOrCreateOneOnOneGroupError, message, SdkGetOrCreateOneOnOneGroupErrorType.SdkGetOrCreateOneOnOneGroupUserBlockedErrorType);
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0015": {
                                            sendError(SdkGetOrCreateOneOnOneGroupError, message, SdkGetOrCreateOneOnOneGroupErrorType.SdkGetOrCreateOneOnOneGroupNotFound);
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError(SdkGetOrCreateOneOnOneGroupError, response, null, SdkGetOrCreateOneOnOneGroupErrorType.SdkGetOrCreateOneOnOneGroupGeneralErrorType);


                                // check for reauth
                                unauthorizedAccess(json, null);
                            }
                        }
                    });
                }
            }
        });
    }
}
