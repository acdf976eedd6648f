package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.BalancerInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.OnlineUserSessionInfo;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.RealTimeChannel;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import info.quavinia.base.net.httpclient.StructContentUtil;

import java.io.File;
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
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * PureMVC proxy that issues the SDK's HTTP calls through OkHttp with retry interceptors and
 * reports results as facade notifications.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications
{
    NetworkRetryModule networkRetryModule;

    /**
     * OkHttp runs callbacks on its own threads. Notifications meant for the main thread are posted
     * through this handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private Gson mGson;

    private final CredentialsStore credentials;

    private Logger logger = new Logger(this);

    /**
     * Receives the result of the unauthorized-access check that error paths run on the response
     * JSON.
     */
    public interface AuthAccessCheckListener
    {
        void onAuthAccessCheckCompleted(boolean accessAuthorized);
    }

    /**
     * Posts to user/update.json. A multipart body is used when the picture is an UpdateUserPicture
     * with a non-empty path, and a form body otherwise. The outcome is delivered as an
     * ApiUserUpdateResult notification or as one of the error notifications. isLoginFlow selects
     * the activation or the regular notification names.
     */
    public void updateUser(final User user,
                           final ImmutableMap<String, String> extraParameters,
                           final boolean isLoginFlow)
    {
        // Rejects a null or empty display name with IllegalArgumentException before any request is
        // built.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(user.getDisplayName()), "user.displayName");

        HttpUrl.Builder build = baseUrlBuilder()
            .addPathSegment("user")
            .addPathSegment("update.json");

        final RetryInterceptor interceptor;
        Call call;

        //Use multipart body to update the picture.
        if (   user.getPicture() != null
            && user.getPicture() instanceof UpdateUserPicture
            && !Strings.isNullOrEmpty(user.getPicture().getUrlString()))
        {

            MultipartBody.Builder multiPartBuilder = baseMultipartBodyWithToken();

            user.to(multiPartBuilder);
            if (user.getSettings() != null)
            {
                final String settingsParameterString = mGson.toJson(user.getSettings().to(new ImmutableMap.Builder<String, Object>()).build());
                multiPartBuilder.addFormDataPart("user_settings", settingsParameterString);
            }

            final UpdateUserPicture picture = (UpdateUserPicture)user.getPicture();
            // -1 means no crop edge length, and the field is omitted.
            if (picture.getPictureCropEdgeLength() != -1)
            {
                multiPartBuilder.addFormDataPart("picture_crop_edge_len", String.format(Locale.US, "%d", picture.getPictureCropEdgeLength()));
            }
            if (picture.getPictureCropTopLeftPoint() != null)
            {
                // Both coordinates are rounded to whole numbers, e.g. (12.6, 40.2) is sent as
                // "[13,40]". Locale.US keeps the digits ASCII.
                multiPartBuilder.addFormDataPart("picture_crop_top_left", String.format(Locale.US, "[%.0f,%.0f]", picture.getPictureCropTopLeftPoint().x, picture.getPictureCropTopLeftPoint().y));
            }
            // The part is always labelled image/png, whatever the file holds.
            final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            // The picture's URL string is used as a local file path, and the file is streamed as
            // the picture part.
            final File file = new File(picture.getUrlString());
            multiPartBuilder.addFormDataPart("picture", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));


            // The retry policy differs by body type: with photo here, without photo below.
            interceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateUserWithPhoto);

            OkHttpClient.Builder builderClient = baseBuilderClient(interceptor);

            final OkHttpClient okHttpClient = builderClient.build();

            RequestBody formBody = multiPartBuilder.build();
            Request okRequest = new Request.Builder()
                .url(build.build())
                .post(formBody)
                .build();

            call = buildNewCall(okHttpClient, okRequest);
        } else
        {
            FormBody.Builder bodyBuilder = baseFormBodyWithToken();

            user.to(bodyBuilder);
            if (user.getSettings() != null)
            {
                final String settingsParameterString = mGson.toJson(user.getSettings().to(new ImmutableMap.Builder<String, Object>()).build());
                bodyBuilder.add("user_settings", settingsParameterString);
            }

            interceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateUserNoPhoto);

            OkHttpClient.Builder builderClient = baseBuilderClient(interceptor);

            final OkHttpClient okHttpClient = builderClient.build();

            RequestBody formBody = bodyBuilder.build();
            Request okRequest = new Request.Builder()
                .url(build.build())
                .post(formBody)
                .build();

            call = buildNewCall(okHttpClient, okRequest);
        }

        call.enqueue(new Callback()
        {
            @Override
            public void onFailure (Call call,
                                   final IOException e)
            {
                // Both callbacks remove the call from the retry module before handling the
                // outcome.
                networkRetryModule.unregisterRetryCall(call);

                sendError(isLoginFlow ? "SdkUpdateActivatedUserInLoginFlowError" : "SdkCurrentUserProfileUpdateError",
                          e.getMessage());
            }

            @Override
            public void onResponse(Call call,
                                   final Response response)
                                          throws IOException
            {
                networkRetryModule.unregisterRetryCall(call);

                // The body is read and parsed on the callback thread, before posting. Only
                // handling of the parsed map runs on the main thread.
                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (response.isSuccessful())
                        {

                            updateServerTimeAndSession(json);

                            Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");

                            // Read the password before the next line, because from there on the
                            // name user means the server's copy and no longer the parameter. The
                            // server response is not relied on for the password, so the one sent
                            // in the request is put back onto the returned user.
                            final String password = user.getPassword();

                            // This local shadows the method parameter for the rest of run(). The
                            // server's user replaces the caller's object in the credentials store
                            // and in the notification.
                            final User user = User.from(StructContentUtil.getMap(responseObject, "user"));

                            user.setPassword(password);

                            // The stored phone number comes from the server's user, and the
                            // password from the request.
                            credentials.setPhoneAndPasswordAndUser(user.getPhoneNumber(), password, user);

                            final ImmutableMap.Builder<String, Object> body = new ImmutableMap.Builder<>();
                            body.put("userParameter", user);

                            // Extra parameters are forwarded only in the login flow, and only when
                            // there is at least one.
                            if (isLoginFlow && extraParameters != null && extraParameters.size() > 0)
                            {
                                body.put("extraParameters", extraParameters);
                            }

                            getFacade().sendNotification("ApiUserUpdateResult", body.build(), isLoginFlow ? "SdkUserLoggedInTypeActivation" : "SdkUserLoggedInTypeRegular");

                        } else
                        {
                            // A typed error sent below suppresses the generic error, the
                            // mandatory-update check and the unauthorized-access check. With code
                            // 400.0001 and no argument error text, it falls through to the generic
                            // path.
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0)
                            {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");

                                String notificationName = isLoginFlow ? "SdkUpdateActivatedUserInLoginFlowError" : "SdkCurrentUserProfileUpdateError";

                                // Only the first non-empty argument error is reported, in the
                                // order display_name, picture, platform. A response that flags
                                // both name and picture yields only the name error.
                                if (code != null && code.equalsIgnoreCase("400.0001"))
                                {
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0)
                                    {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        String name = StructContentUtil.getString(arguments, "display_name");
                                        String picture = StructContentUtil.getString(arguments, "picture");
                                        String platform = StructContentUtil.getString(arguments, "platform");

                                        if (name != null && name.length() > 0)
                                        {
                                            sendError(notificationName, interceptor, (String)null, name, "SdkUserNameIsNotValidErrorType");
                                            specialErrorSent = true;
                                        }
                                        else if (picture != null && picture.length() > 0)
                                        {
                                            sendError(notificationName, interceptor, (String)null, picture, "SdkUserPictureIsTooLargeErrorType");
                                            specialErrorSent = true;
                                        }
                                        else if (platform != null && platform.length() > 0)
                                        {
                                            sendError(notificationName, interceptor, (String)null, platform, "SdkUserPlatfromIsUnsupportedErrorType");
                                            specialErrorSent = true;
                                        }
                                    }
                                }
                                else if (code != null && code.equalsIgnoreCase("401.0013")) //invalid theme
                                {
                                    // For the theme error, the meta status text is passed as the
                                    // message.
                                    String message = StructContentUtil.getString(metaObject, "status");

                                    sendError(notificationName, interceptor, message, (String)null, "SdkUserThemeIsNotFoundType");
                                    specialErrorSent = true;
                                }
                            }

                            if (!specialErrorSent)
                            {
                                // A mandatory app update ends handling here. No generic error is
                                // sent and no access check is made.
                                if (mandatoryAppUpdate(json))
                                {
                                    return;
                                }
                                sendError(isLoginFlow ? "SdkUpdateActivatedUserInLoginFlowError" : "SdkCurrentUserProfileUpdateError",
                                          interceptor,
                                          response);
                            }

                            // The access check runs only outside the login flow. The session is
                            // told to notify only when the check reports access as authorized.
                            if (!isLoginFlow && !specialErrorSent)
                            {
                                unauthorizedAccess(json, new AuthAccessCheckListener()
                                {
                                    @Override
                                    public void onAuthAccessCheckCompleted(boolean accessAuthorized)
                                    {
                                        if (accessAuthorized)
                                        {
                                            getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Extracts only response.group. Online-user, shared-media and state sections are not read.
     */
    private Group parseGroup(Map<String, Object> response)
    {
        Map<String, Object> responseHolder = StructContentUtil.getMap(response, "response");
        Map<String, Object> groupMap = StructContentUtil.getMap(responseHolder, "group");

        Group group = Group.from(groupMap);

        return group;
    }

    /**
     * Builds an SdkGroup from response.group plus its optional online-user, shared-media and
     * user-state sections. Returns null when the group cannot be parsed.
     */
    final SdkGroup parseSdkGroup(Map<String, Object> response)
    {
        Map<String, Object> responseHolder = StructContentUtil.getMap(response, "response");
        Map<String, Object> groupMap = StructContentUtil.getMap(responseHolder, "group");

        Group group = Group.from(groupMap);

        final SdkGroup sdkGroup;
        if (group != null)
        {
            sdkGroup = new SdkGroup();
            sdkGroup.setGroup(group);

            // Stays an empty list when there is no online_users_info.
            sdkGroup.setOnlineUserIds(ImmutableList.<OnlineUserId>of());

            Map<String, Object> onlineUsersInfoMap = StructContentUtil.getMap(responseHolder, "online_users_info");
            if (onlineUsersInfoMap != null && onlineUsersInfoMap.size() > 0)
            {
                Map<String, Object> balancerInfoMap = StructContentUtil.getMap(onlineUsersInfoMap, "group_balancer_info");
                if (balancerInfoMap != null && balancerInfoMap.size() > 0)
                {
                    // A balancer info that does not parse is left unset, not replaced with a
                    // default.
                    BalancerInfo balancerInfo = BalancerInfo.from(balancerInfoMap);
                    if (balancerInfo != null)
                    {
                        sdkGroup.setBalancerInfo(balancerInfo);
                    }
                }

                List<Map<String, Object>> onlineUsers = StructContentUtil.getListOfMaps(onlineUsersInfoMap, "online_users");

                List<OnlineUserId> onlineUserIds = parseOnlineUserIds(onlineUsers);
                sdkGroup.setOnlineUserIds(onlineUserIds);
            }

            Map<String, Object> sharedMediaInfoMap = StructContentUtil.getMap(responseHolder, "shared_media_info");
            if (sharedMediaInfoMap != null && sharedMediaInfoMap.size() > 0)
            {
                SharedMediaInfo sharedMediaInfo = SharedMediaInfo.from(sharedMediaInfoMap);
                if (sharedMediaInfo != null)
                {
                    sdkGroup.setSharedMediaInfo(sharedMediaInfo);
                }
            }

            // The map is attached before it is filled, so the puts below land in the group's own
            // state map.
            final Map<UserId, GroupUserState> finalUserStates = new HashMap<>();
            sdkGroup.setUsersStates(finalUserStates);

            Map<String, Object> userStatesInfo = StructContentUtil.getMap(responseHolder, "group_users_states_info");
            if (userStatesInfo != null && userStatesInfo.size() > 0)
            {
                List<Map<String, Object>> userStates = StructContentUtil.getListOfMaps(userStatesInfo, "group_users_states");
                if (userStates != null)
                {
                    for (Map<String, Object> userMap : userStates)
                    {
                        GroupUserState userState = GroupUserState.from(userMap);
                        // States without a user id cannot be keyed and are dropped.
                        if (userState != null && userState.getUserId() != null)
                        {
                            finalUserStates.put(userState.getUserId(), userState);
                        }
                    }
                }
            }

            // Members with no server-sent state get a default one. Server states were put first
            // and are never overwritten here.
            List<User> users = sdkGroup.getGroup().getUsers();
            for (User user : users)
            {
                final UserId userId = user.getUserId();
                if (userId != null && !finalUserStates.containsKey(userId))
                {
                    finalUserStates.put(userId, GroupUserState.defaultUserState(userId));
                }
            }
        }
        else
        {
            sdkGroup = null;
        }

        return sdkGroup;
    }

    /**
     * Groups session entries by user identifier, keeping the order in which users first appear.
     * For example, sessions A1, B1, A2 give [A with A1 and A2, B with B1]. A null result from
     * OnlineUserSessionInfo.from is skipped.
     */
    private List<OnlineUserId> parseOnlineUserIds(List<Map<String, Object>> onlineUsers)
    {
        List<OnlineUserId> finalUserIds = new ArrayList<>();

        Map<String, OnlineUserId> finalUserIdMap = new HashMap<>();

        for (Map<String, Object> userMap : onlineUsers)
        {
            OnlineUserSessionInfo sessionInfo = OnlineUserSessionInfo.from(userMap);

            if (sessionInfo != null)
            {
                OnlineUserId userId = finalUserIdMap.get(sessionInfo.getUserIdentifier());
                if (userId == null)
                {
                    userId = new OnlineUserId(sessionInfo);

                    finalUserIds.add(userId);
                    finalUserIdMap.put(sessionInfo.getUserIdentifier(), userId);
                }
                else
                {
                    // Later sessions of an already seen user are added to the entry created for
                    // that user's first session, not to a new entry.
                    userId.getOnlineSessionInfos().add(sessionInfo);
                }
            }
        }

        return finalUserIds;
    }

    /**
     * Requests a page of the user's groups with their states and returns the call already
     * enqueued. Results and errors arrive as ApiGroupsListResult notifications on the main thread.
     */
    @Override
    public Call listGroups(GroupsListLoadInfo loadInfo)
    {
        final IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)getFacade().retrieveProxy("ConfigurationsProxy");

        // The limit is the page count times the configured page size, e.g. 3 pages × 20 gives
        // limit=60.
        int limit = loadInfo.getLoadPagesNumber() * configurationsProxy.getGroupListPageSize();
        int skipGroupsCount = loadInfo.getSkipGroupsNumber();

        final RetryInterceptor interceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        OkHttpClient.Builder builderClient = baseBuilderClient(interceptor);
        final OkHttpClient okHttpClient = builderClient.build();

        // A negative skip count is sent as 0.
        final HttpUrl.Builder build = baseUrlBuilder()
            .addPathSegment("user")
            .addPathSegment("groups.json")
            .addQueryParameter("limit", String.format(Locale.US, "%d", limit))
            .addQueryParameter("include_states", "1")
            .addQueryParameter("skip", String.format(Locale.US, "%d", skipGroupsCount >= 0 ? skipGroupsCount : 0));

        addTokenAndSession(build);

        // No method is set, so OkHttp sends a GET.
        Request okRequest = new Request.Builder().url(build.build()).build();

        logger.d("listGroups started");

        final Call call = buildNewCall(okHttpClient, okRequest);

        call.enqueue(new Callback()
        {
            @Override
            public void onFailure (Call call,
                                   final IOException e)
            {
                logger.d("listGroups onFailure");

                networkRetryModule.unregisterRetryCall(call);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        sendError("ApiGroupsListResult",
                                  e.getMessage(),
                                  "ApiGroupsListResultRegularErrorInBodyType");
                    }
                });
            }

            @Override
            public void onResponse(Call call,
                                   final Response response)
                                          throws IOException
            {
                logger.d("listGroups onResponse");

                networkRetryModule.unregisterRetryCall(call);

                String jsonData;

                // A failure while reading the body is reported with the same error type as a
                // network failure.
                try
                {
                    jsonData = response.body().string();
                } catch(IOException ex)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            sendError("ApiGroupsListResult",
                                      ex.getMessage(),
                                      "ApiGroupsListResultRegularErrorInBodyType");
                        }
                    });

                    return;
                }

                logger.d("listGroups onResponse 1");

                final Map<String, Object> json = jsonToMap(jsonData);

                // All parsing happens on the OkHttp callback thread. Only the finished
                // notification is posted to the main thread.
                if (response.isSuccessful())
                {
                    updateServerTimeAndSession(json);

                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");

                    final Map<String, Object> channelInfo = StructContentUtil.getMap(responseObject, "rt_info");
                    final RealTimeChannel gmChannel = RealTimeChannel.from(channelInfo);

                    final SessionProxy sessionProxy = getSessionProxy();
                    // The main rt_info channel is registered before any group is parsed. Each
                    // later section with content registers its own channel too.
                    sessionProxy.registerRealTimeUpdateChannel(gmChannel);

                    final List<Map<String, Object>> groups = StructContentUtil.getListOfMaps(responseObject, "groups");

                    // Keyed by GroupId. The sections below look groups up with freshly built
                    // GroupId instances, so matches depend on GroupId equality, not identity. A
                    // repeated group id in the list keeps the last entry.
                    final Map<GroupId, SdkGroup> sdkGroupMap = new HashMap<>();

                    for (final Map<String, Object> group : groups)
                    {
                        final SdkGroup sdkGroup = new SdkGroup();
                        sdkGroup.setGroup(Group.from(group));
                        // Every listed group starts with no online users and a default state for
                        // each member. The sections below overwrite these only for groups they
                        // mention.
                        sdkGroup.setOnlineUserIds(new ArrayList<OnlineUserId>());

                        final Map<UserId, GroupUserState> userStates = new HashMap<>();

                        List<User> users = sdkGroup.getGroup().getUsers();
                        for (User user : users)
                        {
                            userStates.put(user.getUserId(), GroupUserState.defaultUserState(user.getUserId()));
                        }

                        sdkGroup.setUsersStates(userStates);

                        sdkGroupMap.put(sdkGroup.getGroup().getGroupId(), sdkGroup);
                    }

                    final Map<String, Object> onlineUsersInfo = StructContentUtil.getMap(responseObject, "online_users_info");
                    if (onlineUsersInfo.size() > 0)
                    {
                        final RealTimeChannel gpChannel = RealTimeChannel.from(StructContentUtil.getMap(onlineUsersInfo, "rt_info"));
                        sessionProxy.registerRealTimeUpdateChannel(gpChannel);

                        final List<Map<String, Object>> groupsOnlineUsers = StructContentUtil.getListOfMaps(onlineUsersInfo, "groups");
                        for (final Map<String, Object> groupAsMap : groupsOnlineUsers)
                        {
                            // Entries with a missing group_id, or for a group not in this page of
                            // results, are ignored.
                            GroupId groupId = new GroupId(StructContentUtil.getString(groupAsMap, "group_id"));
                            if (!Strings.isNullOrEmpty(groupId.getIdentifier()))
                            {
                                SdkGroup sdkGroup = sdkGroupMap.get(groupId);
                                if (sdkGroup != null)
                                {
                                    final List<Map<String, Object>> onlineUsers = StructContentUtil.getListOfMaps(groupAsMap, "online_users");
                                    List<OnlineUserId> onlineUserIds = parseOnlineUserIds(onlineUsers);
                                    sdkGroup.setOnlineUserIds(onlineUserIds);

                                    Map<String, Object> balancerInfoMap = StructContentUtil.getMap(groupAsMap, "group_balancer_info");
                                    if (balancerInfoMap != null && balancerInfoMap.size() > 0)
                                    {
                                        BalancerInfo balancerInfo = BalancerInfo.from(balancerInfoMap);
                                        if (balancerInfo != null)
                                        {
                                            sdkGroup.setBalancerInfo(balancerInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    final Map<String, Object> sharedMediaInfoMap = StructContentUtil.getMap(responseObject, "shared_media_info");
                    if (sharedMediaInfoMap.size() > 0)
                    {
                        final RealTimeChannel channel = RealTimeChannel.from(StructContentUtil.getMap(sharedMediaInfoMap, "rt_info"));
                        sessionProxy.registerRealTimeUpdateChannel(channel);

                        final List<Map<String, Object>> groupsSharedMediaInfos = StructContentUtil.getListOfMaps(sharedMediaInfoMap, "groups");
                        for (final Map<String, Object> groupAsMap : groupsSharedMediaInfos)
                        {
                            GroupId groupId = new GroupId(StructContentUtil.getString(groupAsMap, "group_id"));
                            if (!Strings.isNullOrEmpty(groupId.getIdentifier()))
                            {
                                SdkGroup sdkGroup = sdkGroupMap.get(groupId);
                                if (sdkGroup != null)
                                {
                                    // Shared media info is parsed from the per-group entry itself,
                                    // while the section's rt_info registers a separate channel.
                                    final SharedMediaInfo sharedMediaInfo = SharedMediaInfo.from(groupAsMap);
                                    if (sharedMediaInfo != null)
                                    {
                                        sdkGroup.setSharedMediaInfo(sharedMediaInfo);
                                    }
                                }
                            }
                        }
                    }

                    final Map<String, Object> userStatesInfo = StructContentUtil.getMap(responseObject, "group_users_states_info");
                    if (userStatesInfo.size() > 0)
                    {
                        final RealTimeChannel channel = RealTimeChannel.from(StructContentUtil.getMap(userStatesInfo, "rt_info"));
                        sessionProxy.registerRealTimeUpdateChannel(channel);

                        final List<Map<String, Object>> groupsUserStates = StructContentUtil.getListOfMaps(userStatesInfo, "groups");
                        for (final Map<String, Object> groupAsMap : groupsUserStates)
                        {
                            GroupId groupId = new GroupId(StructContentUtil.getString(groupAsMap, "group_id"));
                            if (!Strings.isNullOrEmpty(groupId.getIdentifier()))
                            {
                                SdkGroup sdkGroup = sdkGroupMap.get(groupId);
                                if (sdkGroup != null)
                                {
                                    final List<Map<String, Object>> usersStates = StructContentUtil.getListOfMaps(groupAsMap, "group_users_states");
                                    for (final Map<String, Object> map : usersStates)
                                    {
                                        final GroupUserState userState = GroupUserState.from(map);
                                        if (userState != null && userState.getUserId() != null)
                                        {
                                            // A server state replaces the default put for that
                                            // user when the group was built.
                                            sdkGroup.getUsersStates().put(userState.getUserId(), userState);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    logger.d("listGroups onResponse onParced response");

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getFacade().sendNotification("ApiGroupsListResult", sdkGroupMap, "ApiGroupsListResultTypeRegularSuccess");
                        }
                    });
                }
                else
                {
                    // When a mandatory update is flagged, nothing is sent for this list request.
                    // Otherwise the error notification goes out only if the access check reports
                    // authorized, so an unauthorized response produces no ApiGroupsListResult
                    // here.
                    if (mandatoryAppUpdate(json))
                    {
                        return;
                    }
                    else
                    {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    sendError("ApiGroupsListResult",
                                              response,
                                              interceptor, false,
                                              "ApiGroupsListResultRegularErrorInBodyType");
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
