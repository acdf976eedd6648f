package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.EditGroup;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import info.quavinia.base.net.httpclient.StructContentUtil;

import java.io.File;
import java.io.IOException;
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
 * PureMVC proxy that sends group update, leave and delete requests over OkHttp. It reports results
 * and errors as facade notifications.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {
    /**
     * Shared by all instances and used only to turn settings maps into JSON strings.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Receives the result of unauthorizedAccess. A true value makes the caller notify the session
     * proxy.
     */
    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(boolean accessAuthorized);
    }

    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CredentialsStore credentials;
    NetworkRetryModule networkRetryModule;
    private Gson mGson;

    /**
     * Forwards an API request.
     * @param group The edited group; must be an EditGroup with a name, a group id and a creator id.
     *              A picture, settings and users of the group are sent along when present.
     */
    @Override
    public void updateGroup(Group group) {
        // These checks run in this order, so a missing name is reported before a wrong class. A
        // null group throws NullPointerException on the first check.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(group.getName()), "wrong group.name");

        Preconditions.checkArgument(group instanceof EditGroup, "wrong class for group - should be EditGroup");

        Preconditions.checkArgument(group.getGroupId() != null, "wrong group.id");

        Preconditions.checkArgument(group.getCreatorId() != null, "wrong creator.id of group --- on update group it should be there");

        HttpUrl.Builder build = baseUrlBuilder()
                .addPathSegment("group")
                .addPathSegment("update.json");

        RetryInterceptor retryInterceptor;
        Call call;
        // The multipart path is taken only when the picture is an UpdateUserPicture with a
        // non-empty url string. Every other case, including a picture of another type, goes
        // through the url-encoded form below, so no picture fields are sent there. The url string
        // is used as a local file path.
        if (group.getPicture() != null && group.getPicture() instanceof UpdateUserPicture
                && !Strings.isNullOrEmpty(group.getPicture().getUrlString())) {
            MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("x_token", this.credentials.getXToken());

            // Ownership is decided from the logged-in user's id. The same test gates the
            // group-wide settings.
            group.toParametersWithUsers(group.userIsOwner(getLoggedInUser().getUserId()), multiPartBuilder, mGson);

            // Group-wide settings are sent only when the logged-in user owns the group. User
            // settings below are sent for any caller.
            if (group.userIsOwner(getLoggedInUser().getUserId()) &&
                    group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                // An empty map is still sent, as "{}", rather than leaving the field out. If
                // Jackson fails, the error is printed and "{}" is sent as well.
                String settingsParameterString = "{}";
                // The value stored under this key must be a non-null Map<String, Object>. Any
                // other value throws here, on the caller's thread, before a request is built.
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for widesettings map on update group request"); e.printStackTrace(); }
                }
                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(), settingsParameterString);
            }
            if (group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for usersettings map on update group request"); e.printStackTrace(); }
                }
                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_USER_SETTINGS.toString(), settingsParameterString);
            }

            UpdateUserPicture picture = (UpdateUserPicture) group.getPicture();
            // -1 means no crop edge length is set, so the field is left out.
            if (picture.getPictureCropEdgeLength() != -1) {
                multiPartBuilder.addFormDataPart("picture_crop_edge_len",
                        String.format(Locale.US, "%d", picture.getPictureCropEdgeLength()));
            }
            if (picture.getPictureCropTopLeftPoint() != null) {
                // Both coordinates are rounded to whole numbers. For example, (12.4, 80.6) is sent
                // as "[12,81]". Locale.US keeps the digits ASCII whatever the device locale is.
                multiPartBuilder.addFormDataPart("picture_crop_top_left",
                        String.format(Locale.US, "[%.0f,%.0f]", picture.getPictureCropTopLeftPoint().x, picture.getPictureCropTopLeftPoint().y));
            }

            // The file is always labelled image/png, whatever its real format. OkHttp reads it
            // only when the body is written, so the file must still exist when the call runs.
            MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            File file = new File(picture.getUrlString());
            multiPartBuilder.addFormDataPart("picture", file.getName(),
                    RequestBody.create(MEDIA_TYPE_PNG, file));

            // The photo upload uses its own retry policy. Each request builds a fresh client
            // around its interceptor.
            retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroupWithPhoto);
            OkHttpClient.Builder okHttpClientBuilder = baseBuilderClient(retryInterceptor);
            OkHttpClient okHttpClient = okHttpClientBuilder.build();
            Request okRequest = new Request.Builder().url(build.build()).post(multiPartBuilder.build()).build();
            call = buildNewCall(okHttpClient, okRequest);
        } else {
            FormBody.Builder formBody = baseFormBodyWithToken();

            group.toParametersWithUsers(group.userIsOwner(getLoggedInUser().getUserId()), formBody, mGson);

            if (group.userIsOwner(getLoggedInUser().getUserId()) &&
                    group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for widesettings map on update group request"); e.printStackTrace(); }
                }
                formBody.add(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(), settingsParameterString);
            }
            if (group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = (Map<String, Object>) group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for user settings map on update group request"); e.printStackTrace(); }
                }
                formBody.add(Group.SettingsType.GROUP_USER_SETTINGS.toString(), settingsParameterString);
            }

            retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroup);
            OkHttpClient okHttpClient = baseBuilderClient(retryInterceptor).build();
            Request okRequest = new Request.Builder().url(build.build()).post(formBody.build()).build();
            call = buildNewCall(okHttpClient, okRequest);
        }
        // This effectively-final copy lets the callback reference whichever interceptor the branch
        // chose. Error reports carry it.
        final RetryInterceptor interceptor = retryInterceptor;

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only unregisters the call. No notification or error is sent.
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The call is unregistered from the retry module first on every outcome, matching
                // onFailure.
                networkRetryModule.unregisterRetryCall(call);
                // The body is read once here. json may be null or empty, and the error path checks
                // for that.
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful()) {
                    // group request successfully made
                    updateServerTimeAndSession(json);

                    // A successful response with no parsable group is reported as a not-found
                    // error, not as a result.
                    final Group group = parseGroup(json);
                    if (group != null) {
                        // sdkGroup may be null. The notification then carries only
                        // failedToAddUsers.
                        final SdkGroup sdkGroup = getSdkProxy().updateExistingSdkGroupWithUpdatedGroupInfo(group);
                        final List<FailedToAddUserInfo> failedToAddUsersInfo = parseFailedToAddUsersInGroupResponse(json);
                        // notify listeners
                        final ImmutableMap.Builder<String, Object> body =
                                new ImmutableMap.Builder<String, Object>()
                                        .put("failedToAddUsers", failedToAddUsersInfo);
                        if (sdkGroup != null) {
                            body.put("groupInfo", sdkGroup);
                        }
                        // OkHttp callbacks run off the main thread. The notification is posted so
                        // listeners always receive it on the main looper.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getFacade().sendNotification("ApiGroupUpdateResult", body.build());
                            }
                        });
                    } else {
                        // no group in the response
                        sendError("SdkUpdateGroupError", "group not found", "SdkGroupNotFoundErrorType");
                    }

                } else {
                    // group request failed
                    boolean specialErrorSent = false;
                    // Known meta codes map to specific error types. A null or empty json, a
                    // missing code, or an unmatched code leads to the generic error below.
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");

                        if (code != null) {
                            switch (code) {
                                case "401.0011":
                                    String message1 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message1, null, "SdkUpdateGroupIsUnauthorizedErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0016":
                                    String message2 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message2, null, "SdkUserRemovedFromThisGroupErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0015":
                                    String message3 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message3, null, "SdkGroupNotFoundErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0014":
                                    String message4 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message4, null, "SdkUpdateGroupLiveRemoveUsersIsForbiddenErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0003":
                                    String message5 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message5, null, "SdkUpdateGroupTooManyUsersErrorType");
                                    specialErrorSent = true;
                                    break;

                                // This code counts as special only when "extra" is non-empty.
                                // Otherwise it falls through to the generic error. The
                                // argument_errors map is passed as the error payload.
                                case "400.0013":
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        sendError("SdkUpdateGroupError", interceptor, (String)null, arguments, "SdkUpdateGroupInvalidPhoneNumbersErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;

                                // A name error takes precedence over a picture error. If neither
                                // value is non-empty, the generic error is sent.
                                case "400.0001":
                                    Map<String, Object> extra2 = StructContentUtil.getMap(json, "extra");
                                    if (extra2 != null && extra2.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra2, "argument_errors");

                                        String nameValue = StructContentUtil.getString(arguments, "name");
                                        String pictureValue = StructContentUtil.getString(arguments, "picture");
                                        if (nameValue != null && nameValue.length() > 0) {
                                            sendError("SdkUpdateGroupError", interceptor, (String)null, nameValue, "SdkGroupNameIsNotValidErrorType");
                                            specialErrorSent = true;
                                        } else if (pictureValue != null && pictureValue.length() > 0) {
                                            sendError("SdkUpdateGroupError", interceptor, (String)null, pictureValue, "SdkGroupPictureIsTooLargeErrorType");
                                            specialErrorSent = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // A failure with no specific mapping becomes a generic error, unless
                    // mandatoryAppUpdate takes it. After the generic error, the session proxy is
                    // told only if the auth check reports access as authorized.
                    if (! specialErrorSent) {
                        if (!mandatoryAppUpdate(json)) {
                            sendError("SdkUpdateGroupError", interceptor, response);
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
            }
        });
    }

    /**
     * Forwards an API request.
     * @param groupId The group id for the group that should be left.
     */
    @Override
    public void leaveGroup(GroupId groupId) {
        // groupId must be non-null with a non-empty identifier.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId.getIdentifier()), "group.id");

        leaveOrDeleteGroup(groupId, true);
    }

    /**
     * Forwards an API request.
     * @param groupId The group id for the group that should be deleted.
     */
    @Override
    public void deleteGroup(GroupId groupId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId.getIdentifier()), "group.id");

        leaveOrDeleteGroup(groupId, false);
    }

    /**
     * Leave and delete share the retry policy and the error handling. The flag selects the path,
     * the notification names and the special error codes.
     */
    private void leaveOrDeleteGroup(final GroupId groupId, final boolean leave) {

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroup);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder()
                .addPathSegment("group")
                .addPathSegment(leave ? "leave_group.json" : "delete.json");

        // Unlike updateGroup, these requests carry the session id as well as the token.
        RequestBody formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .build();

        Request okRequest = new Request.Builder().url(build.build()).post(formBody).build();
        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful()) {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The payload is the groupId passed in, not data from the response.
                            getFacade().sendNotification(leave ? "ApiGroupLeaveResult" : "ApiGroupDeleteResult", groupId);
                        }
                    });

                } else {
                    boolean specialErrorSent = false;
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");

                        if (code != null) {
                            // Which codes are special depends on the operation. 400.0011 applies
                            // only to leave, 401.0011 and 400.0014 only to delete, and 400.0015 to
                            // both. A matched code on the other operation falls through to the
                            // generic error.
                            switch (code) {
                                case "400.0011":
                                    if (leave) {
                                        String message = StructContentUtil.getString(metaObject, "status");
                                        sendError("SdkLeaveGroupError", retryInterceptor, message, null, "SdkOwnerCantLeaveGroupErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;

                                case "401.0011":
                                    if (!leave) {
                                        String message = StructContentUtil.getString(metaObject, "status");
                                        sendError("SdkDeleteGroupError", retryInterceptor, message, null, "SdkUpdateGroupIsUnauthorizedErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;

                                case "400.0015":
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    sendError(leave ? "SdkLeaveGroupError" : "SdkDeleteGroupError", retryInterceptor, message, null, "SdkGroupNotFoundErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0014":
                                    if (!leave) {
                                        String message2 = StructContentUtil.getString(metaObject, "status");
                                        sendError("SdkDeleteGroupError", retryInterceptor, message2, null, "SdkUpdateGroupLiveRemoveUsersIsForbiddenErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;
                            }
                        }
                    }
                    if (! specialErrorSent) {
                        if (!mandatoryAppUpdate(json)) {
                            sendError(leave ? "SdkLeaveGroupError" : "SdkDeleteGroupError", retryInterceptor, response);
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
            }
        });
    }

}
