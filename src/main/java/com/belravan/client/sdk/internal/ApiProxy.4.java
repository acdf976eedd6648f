package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.FailedToAddGroupInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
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
 * PureMVC proxy that sends the group REST calls. Responses are parsed on OkHttp's worker thread,
 * and facade notifications are posted to the main thread through mainHandler.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {
    /**
     * One shared mapper, used only to turn group settings maps into JSON strings for the request
     * body.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();

    private final CredentialsStore credentials;
    NetworkRetryModule networkRetryModule;

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread, whichever
     * thread the callback came from.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads response.extra.other_errors.add_users_errors, a map keyed by phone number. Returns an
     * empty list, never null, when any level of that path is missing or empty.
     */
    private List<FailedToAddUserInfo> parseFailedToAddUsersInGroupResponse(Map<String, Object> response) {
        Map<String, Object> dataResponse = StructContentUtil.getMap(response, "response");
        Map<String, Object> extra = StructContentUtil.getMap(dataResponse, "extra");
        List<FailedToAddUserInfo> failedUsers = new ArrayList<FailedToAddUserInfo>();

        if (extra != null && extra.size() > 0 && extra.containsKey("other_errors")) {
            extra = StructContentUtil.getMap(extra, "other_errors");
            if (extra != null && extra.size() > 0 && extra.containsKey("add_users_errors")) {
                Map<String, Object> failedUsersMap = StructContentUtil.getMap(extra, "add_users_errors");
                for (Map.Entry<String, Object> entry : failedUsersMap.entrySet()) {
                    // The key becomes "phone_number". With an entry like "123" ->
                    // {user_details:{...}, error:"x"}, the dict is phone_number=123, then the
                    // user_details fields, then error=x.
                    String phone = entry.getKey();

                    Map<String, Object> userDict = new HashMap<String, Object>();
                    userDict.put("phone_number", phone);

                    if (entry.getValue() instanceof Map) {
                        Map<String, Object> value = (Map<String, Object>) entry.getValue();
                        // putAll runs after the phone number is stored, so a "phone_number" inside
                        // user_details replaces the key-derived one.
                        userDict.putAll(StructContentUtil.getMap(value, "user_details"));
                        String error = StructContentUtil.getString(value, "error");
                        if (error != null) {
                            userDict.put("error", error);
                        }
                    }
                    if (userDict.size() > 0) {
                        // Entries that FailedToAddUserInfo.from rejects with null are dropped
                        // rather than reported.
                        FailedToAddUserInfo info = FailedToAddUserInfo.from(userDict);
                        if (info != null) {
                            failedUsers.add(info);
                        }
                    }
                }
            }
        }
        return failedUsers;
    }

    /**
     * Same shape as the user variant, but reads add_groups_errors keyed by group identifier, which
     * is stored as "_id".
     */
    private List<FailedToAddGroupInfo> parseFailedToAddGroupsInGroupResponse(Map<String, Object> response) {
        Map<String, Object> dataResponse = StructContentUtil.getMap(response, "response");
        Map<String, Object> extra = StructContentUtil.getMap(dataResponse, "extra");
        List<FailedToAddGroupInfo> failedGroups = new ArrayList<FailedToAddGroupInfo>();

        if (extra != null && extra.size() > 0 && extra.containsKey("other_errors")) {
            extra = StructContentUtil.getMap(extra, "other_errors");
            if (extra != null && extra.size() > 0 && extra.containsKey("add_groups_errors")) {
                Map<String, Object> failedToAddGroupsMap = StructContentUtil.getMap(extra, "add_groups_errors");
                for (Map.Entry<String, Object> entry : failedToAddGroupsMap.entrySet()) {
                    String groupIdentifier = entry.getKey();

                    Map<String, Object> groupDict = new HashMap<String, Object>();
                    groupDict.put("_id", groupIdentifier);

                    if (entry.getValue() instanceof Map) {
                        Map<String, Object> value = (Map<String, Object>) entry.getValue();
                        // As with users, group_details is merged after "_id", so a "_id" in the
                        // details overrides the key.
                        groupDict.putAll(StructContentUtil.getMap(value, "group_details"));
                        String error = StructContentUtil.getString(value, "error");
                        if (error != null) {
                            groupDict.put("error", error);
                        }
                    }
                    if (groupDict.size() > 0) {
                        FailedToAddGroupInfo info = FailedToAddGroupInfo.from(groupDict);
                        if (info != null) {
                            failedGroups.add(info);
                        }
                    }
                }
            }
        }
        return failedGroups;
    }

    /**
     * Creates a group. The request is multipart when a local picture has to be uploaded, and a
     * plain form otherwise. The outcome arrives only as notifications, never as a return value.
     */
    @Override
    public void createGroup(final Group group, final List<PhoneNo> phoneNumbers) {
        // An empty or null name fails fast with IllegalArgumentException before any request is
        // built.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(group.getName()), "group.name");

        final HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group")
                .addPathSegment("create.json");

        final Call call;
        RetryInterceptor retryInterceptor;

        // Only an UpdateUserPicture with a non-empty URL string triggers the upload. Any other
        // picture type, or an empty path, falls through to the form branch.
        if (group.getPicture() != null && group.getPicture() instanceof UpdateUserPicture &&
                !Strings.isNullOrEmpty(group.getPicture().getUrlString())) {
            MultipartBody.Builder multiPartBuilder = baseMultipartBodyWithToken();
            group.to(multiPartBuilder);
            //phone numbers
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                // Each number goes through TO_DOUBLE_QUOTED_PHONE_NUMBERS and the results are
                // joined with commas inside brackets. Transformed values a and b become [a,b]. An
                // empty or null list omits the field entirely.
                String doubleQuotedPhoneNumbers = com.google.common.base.Joiner.on(',').join(Iterables.
                        transform(phoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS));
                multiPartBuilder.addFormDataPart("add_phone_numbers", String.format(Locale.US, "[%s]",
                        doubleQuotedPhoneNumbers));
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                // An empty settings map is still sent, as "{}". A serialization failure only logs,
                // and also falls back to "{}", so the request goes out anyway.
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for widesettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(),
                        settingsParameterString);
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for usersettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_USER_SETTINGS.toString(),
                        settingsParameterString);
            }

            UpdateUserPicture picture = (UpdateUserPicture) group.getPicture();

            // -1 means no crop edge length was set, and the field is left out.
            if (picture.getPictureCropEdgeLength() != -1) {
                multiPartBuilder.addFormDataPart("picture_crop_edge_len",
                        String.format(Locale.US, "%d", picture.getPictureCropEdgeLength()));
            }
            // Locale.US with %.0f keeps the output as plain ASCII digits with no decimals. A point
            // (12.6, 3.2) is sent as [13,3].
            if (picture.getPictureCropTopLeftPoint() != null) {
                multiPartBuilder.addFormDataPart("picture_crop_top_left",
                        String.format(Locale.US, "[%.0f,%.0f]", picture.getPictureCropTopLeftPoint().x,
                                picture.getPictureCropTopLeftPoint().y));
            }

            // The part is always labelled image/png, whatever the file actually holds.
            final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

            // Here the picture's URL string is treated as a local file path.
            File file = new File(picture.getUrlString());

            multiPartBuilder.addFormDataPart("picture", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));

            // The photo upload uses its own retry policy, separate from the form-only create.
            retryInterceptor = this.buildInterceptor(NetworkRetryPolicy.PolicyType.CreateGroupWithPhoto);
            OkHttpClient.Builder builder = this.baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            final Request okRequest = new Request.Builder().url(build.build()).
                    post(multiPartBuilder.build()).build();
            call = this.buildNewCall(okHttpClient, okRequest);
        } else {
            FormBody.Builder formBody = baseFormBodyWithToken();
            group.to(formBody);
            //phone numbers
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                String doubleQuotedPhoneNumbers = com.google.common.base.Joiner.on(',').join(Iterables.
                        transform(phoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS));
                formBody.add("add_phone_numbers", String.format(Locale.US, "[%s]", doubleQuotedPhoneNumbers));
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for widesettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                formBody.add(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(),
                        settingsParameterString);
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for usersettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                formBody.add(Group.SettingsType.GROUP_USER_SETTINGS.toString(),
                        settingsParameterString);
            }

            retryInterceptor = this.buildInterceptor(NetworkRetryPolicy.PolicyType.CreateGroup);
            OkHttpClient.Builder builder = this.baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            final Request okRequest = new Request.Builder().url(build.build())
                    .post(formBody.build()).build();

            call = this.buildNewCall(okHttpClient, okRequest);
        }

        // The callback needs an effectively final copy of the interceptor chosen in whichever
        // branch ran, so sendError can be given it.
        final RetryInterceptor interceptor = retryInterceptor;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // A transport failure only unregisters the retry call. No notification is sent for
                // it.
                ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
                // The body can be read only once, so it is consumed here, on the worker thread,
                // before any branching.
                final String jsonData = response.body().string();

                final Map<String, Object> json = ApiProxy.jsonToMap(jsonData);

                if (response.isSuccessful()) {
                    updateServerTimeAndSession(json);
                    Group group = parseGroup(json);
                    final SdkGroup sdkGroup = new SdkGroup(group);

                    // Only the failed users are reported on create. Failed groups are not parsed
                    // here.
                    List<FailedToAddUserInfo> failedUsers = parseFailedToAddUsersInGroupResponse(json);
                    final ImmutableMap<String, Object> body = new ImmutableMap.Builder<String, Object>()
                            .put("failedToAddUsers", failedUsers)
                            .put("groupInfo", sdkGroup)
                            .build();

                    // Parsing happens on the worker thread, and only the notification goes to the
                    // main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFacade().sendNotification("ApiGroupCreateResult", body);
                        }
                    });
                } else {
                    // Each meta.code case that handles its error itself sets specialErrorSent,
                    // which stops the generic error and the auth check below from running as well.
                    boolean specialErrorSent = false;
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            switch (code) {
                                case "400.0005": {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkCreateGroupError", interceptor, message, null,
                                            "SdkUserHasTooManyGroupsErrorType");
                                    specialErrorSent = true;
                                    break;
                                }
                                case "400.0003": {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkCreateGroupError", interceptor, message, null,
                                            "SdkUpdateGroupTooManyUsersErrorType");
                                    specialErrorSent = true;
                                    break;
                                }
                                // Unlike the failed-add parsing, this case reads "extra" from the
                                // top level of the JSON, not from inside "response".
                                case "400.0001": {
                                    //Invalid name or picture size too large
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        String name = StructContentUtil.getString(arguments, "name");
                                        String picture = StructContentUtil.getString(arguments, "picture");
                                        // A name error takes precedence. If neither argument error
                                        // is present, nothing is sent here and the generic error
                                        // path below runs.
                                        if (name != null && name.length() > 0) {
                                            //group has invalid name
                                            sendError("SdkCreateGroupError", interceptor, null, name,
                                                    "SdkGroupNameIsNotValidErrorType");
                                            specialErrorSent = true;
                                        } else if (picture != null && picture.length() > 0) {
                                            //picture is too large
                                            sendError("SdkCreateGroupError", interceptor, null, name,
                                                    "SdkGroupPictureIsTooLargeErrorType");
                                            specialErrorSent = true;
                                        }
                                    }
                                    break;
                                }
                                // The whole argument_errors map is passed as the error body. With
                                // no "extra", this case also falls through to the generic error.
                                case "400.0013": {
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        sendError("SdkCreateGroupError", interceptor, null, arguments,
                                                "SdkCreateGroupInvalidPhoneNumbersErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // When the server demands an app update, that takes over and no generic error
                    // or auth check follows.
                    if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                        sendError("SdkCreateGroupError", interceptor, response);
                        // Only an authorized outcome is reported, to the session. An unauthorized
                        // one is left to unauthorizedAccess.
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(final boolean accessAuthorized) {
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

    /**
     * Fetches a single group and reports to the listener on the main thread, with either a group
     * or an error, never both.
     */
    @Override
    public void getGroupByGroupId(final GroupId groupId, final ISdkProxy.onGroupDetailsReceivedListener listener) {
        Preconditions.checkNotNull(groupId);

        // Reuses the InitializationModule retry policy for this lookup.
        RetryInterceptor retryInterceptor = this.buildInterceptor(NetworkRetryPolicy.PolicyType.InitializationModule);
        OkHttpClient.Builder builder = this.baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group")
                .addPathSegment("get.json")
                .addQueryParameter("group_id", groupId.getIdentifier());

        // For this GET the token travels as a query parameter, since there is no request body.
        addToken(build);

        final Request okRequest = new Request.Builder().url(build.build()).build();

        // Without an X token nothing is enqueued, and the listener is never called.
        String token = credentials.getXToken();
        if (!Strings.isNullOrEmpty(token)) {
            Call call = this.buildNewCall(okHttpClient, okRequest);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
                    final String jsonData = response.body().string();

                    final Map<String, Object> json = jsonToMap(jsonData);

                    // The entire result handling, including the server time update and parsing,
                    // runs on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                updateServerTime(json, false);
                                // With a null listener, a successful response still updates the
                                // server time but is never parsed.
                                if (listener != null) {
                                    SdkGroup sdkGroup = parseSdkGroup(json);
                                    listener.onGroupDetailsReceived(sdkGroup, null);
                                }
                            } else {
                                // The group id is attached so the receiver can tell which lookup
                                // failed.
                                final SdkErrorMessage errorMessage = ApiProxy.this.createErrorMessageWithCall(response.message());
                                errorMessage.setBody(groupId);
                                // On an unauthorized response, the listener hears nothing until
                                // the auth check finishes.
                                if (ApiProxy.this.checkErrorForUnauthorizedAccessWithMessage(json)) {
                                    ApiProxy.this.unauthorizedAccess(json, new AuthAccessCheckListener() {
                                        @Override
                                        public void onAuthAccessCheckCompleted(final boolean accessAuthorized) {
                                            if (accessAuthorized) {
                                                // Once access is confirmed, the same lookup is
                                                // issued again from scratch, and the listener is
                                                // answered by that new call.
                                                ApiProxy.this.getGroupByGroupId(groupId, listener);
                                            } else if (listener != null) {
                                                listener.onGroupDetailsReceived(null, errorMessage);
                                            }
                                        }
                                    });
                                } else {
                                    if (listener != null) {
                                        if (json != null && json.size() > 0) {
                                            String code = StructContentUtil.getString(StructContentUtil.getMap(json, "meta"), "code");
                                            if (code != null) {
                                                switch (code) {
                                                    // Only a private group gets a specific error type.
                                                    // Every other code keeps the default one.
                                                    case "400.0029":
                                                        errorMessage.setErrorType("SdkGroupIsPrivateErrorType");
                                                        break;
                                                }
                                            }
                                        }
                                        listener.onGroupDetailsReceived(null, errorMessage);
                                    }
                                    // Runs whether or not a listener exists, and after the
                                    // listener has been answered.
                                    ApiProxy.this.mandatoryAppUpdate(json);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Joins a group. The result is reported only through notifications.
     */
    @Override
    public void joinGroup(final GroupId groupId) {
        Preconditions.checkNotNull(groupId);

        // This client gets no retry interceptor, and the call goes through newCall directly, so it
        // is never registered with networkRetryModule and is not unregistered here.
        OkHttpClient.Builder builder = this.baseBuilderClient();
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group")
                .addPathSegment("join.json");
        // Unlike create, the join body also carries the session id.
        RequestBody formBody = baseFormBodyWithTokenAndSessionId().
                add("group_id", groupId.getIdentifier())
                .build();

        final Request okRequest = new Request.Builder().url(build.build()).post(formBody).build();

        String token = credentials.getXToken();
        if (!Strings.isNullOrEmpty(token)) {
            // As in getGroupByGroupId, a missing token means no request and no notification.
            okHttpClient.newCall(okRequest).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    final String jsonData = response.body().string();
                    final Map<String, Object> json = jsonToMap(jsonData);

                    // The in-memory groups and the database are updated on the worker thread,
                    // before the notification is posted. Listeners therefore see the stored state
                    // already updated.
                    if (response.isSuccessful()) {
                        updateServerTimeAndSession(json);
                        final SdkGroup group = parseSdkGroup(json);

                        if (group != null) {
                            getSdkProxy().updateCurrentGroupsWithGroup(group);
                            MainDatabaseProxy mainDatabase = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                            mainDatabase.updateDatabaseWithGroup(group);
                        }

                        // Posted even when parsing returned null, in which case the notification
                        // carries null.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendNotification("SdkUserJoinedGroupNotification", group);
                            }
                        });
                    } else {
                        boolean specialErrorSent = false;
                        if (json != null && json.size() > 0) {
                            Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                            String code = StructContentUtil.getString(metaObject, "code");
                            if (code != null) {
                                String message = StructContentUtil.getString(metaObject, "status");
                                switch (code) {
                                    case "400.0029": {
                                        sendError("SdkJoinGroupErrorNotification", message, groupId,
                                                "SdkJoinPrivateGroupIsNotAllowedErrorType");
                                        specialErrorSent = true;
                                        break;
                                    }
                                    case "400.0036": {
                                        sendError("SdkJoinGroupErrorNotification", message, groupId,
                                                "SdkJoinForBannedUserIsNotAllowedErrorType");
                                        specialErrorSent = true;
                                    }
                                }
                            }
                        }

                        // The generic error carries the group id and SdkGeneralErrorType. The auth
                        // follow-up matches createGroup.
                        if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                            sendError("SdkJoinGroupErrorNotification", response, groupId,
                                    "SdkGeneralErrorType");
                            unauthorizedAccess(json, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(final boolean accessAuthorized) {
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
    }

    /**
     * Callback for unauthorizedAccess. It receives whether access turned out to be authorized
     * after the check.
     */
    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(final boolean accessAuthorized);
    }
}
