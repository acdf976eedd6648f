package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneNo;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneResult;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.modules.chat.ChatMediaProxy;
import com.belravan.client.sdk.internal.modules.chat.GroupMediaToUpload;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.model.GeneralResponse;
import com.belravan.client.sdk.model.media.UploadMediaResponse;
import com.belravan.client.sdk.network.util.CountingFileRequestBody;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import info.quavinia.base.net.httpclient.StructContentUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Proxy that sends the backend API calls with OkHttp. Results are delivered as facade
 * notifications, listener callbacks or ChatMediaProxy calls.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {

    NetworkRetryModule networkRetryModule;
    private final ApiConfiguration configuration;
    private OkHttpClient httpClient;
    private Gson mGson;
    /**
     * OkHttp callbacks run on background threads, so notifications are posted through this handler
     * to reach listeners on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    public Call checkInviteStatusOfPhoneNumbers(final List<String> phoneNumbers) {
        // Each request gets its own client built around a retry interceptor for its policy type.
        // The same interceptor is passed to sendError so the error can refer to it.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.CheckPhonesInviteStatus);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder builder = baseUrlBuilder()
                .addPathSegment("invited_contact")
                .addPathSegment("check_status.json");

        final FormBody.Builder bodyBuilder = baseFormBodyWithToken();
        // A null or empty list omits the phone_numbers field entirely rather than sending an empty
        // array.
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            // Each number goes through SdkUtils.TO_DOUBLE_QUOTES, the results are joined with
            // commas, and the whole string is wrapped in brackets below.
            final String phonesParam = Joiner.on(',').join(Iterables.transform(phoneNumbers, SdkUtils.TO_DOUBLE_QUOTES));
            bodyBuilder.add("phone_numbers", String.format(Locale.US, "[%s]", phonesParam));
        }
        final Request okRequest = new Request.Builder()
                .url(builder.build())
                .post(bodyBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both completion paths unregister the call so the retry module does not keep
                // finished calls.
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                // The body can be read only once, so it is read into a string before any branch
                // uses it.
                final String jsonData = response.body().string();
                // jsonToMap returns null when the body is not valid JSON.
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> results = StructContentUtil.getListOfMaps(responseObject, "statuses");
                    // A missing statuses list is treated as empty, so the notification still
                    // fires, possibly with an empty map.
                    if (results == null) {
                        results = ImmutableList.of();
                    }
                    final Map<String, InvitePhoneNo> statuses = new HashMap<>();
                    for (Map<String, Object> result : results) {
                        InvitePhoneNo phoneNo = InvitePhoneNo.from(result);
                        if (phoneNo != null) {
                            // Entries are keyed by number, so a later duplicate replaces an
                            // earlier one.
                            statuses.put(phoneNo.getNumber(), phoneNo);
                        }
                    }
                    //Check extra
                    Map<String, Object> extra = StructContentUtil.getMap(responseObject, "extra");
                    if (extra != null && extra.size() > 0) {
                        // Add invalid phones with undefined status
                        List<String> invalidPhones = StructContentUtil.getListOfStrings(extra, "invalid_phone_numbers");
                        if (invalidPhones != null && invalidPhones.size() > 0) {
                            // Invalid numbers are added after the regular statuses, so they
                            // overwrite any entry with the same number.
                            for (String phoneNumber : invalidPhones) {
                                InvitePhoneNo phoneNo = new InvitePhoneNo(phoneNumber);
                                phoneNo.setInviteStatus(InvitePhoneNo.InvitePhoneStatus.NOT_DEFINED);
                                statuses.put(phoneNumber, phoneNo);
                            }
                        }
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Sends a map of phone number to InvitePhoneNo
                            getFacade().sendNotification("SdkInvitePhoneStatusesListReceived", statuses);
                        }
                    });
                } else {
                    // The error notification is sent only when there is no mandatory update and
                    // the auth check reports access as authorized.
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    sendError("SdkInvitePhoneStatusesError", retryInterceptor, response);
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
    public Call inviteContact(final PhoneNo phoneNo, String organizationId) {
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder builder = baseUrlBuilder()
                .addPathSegment("invited_contact")
                .addPathSegment("invite.json");
        FormBody.Builder bodyBuilder = baseFormBodyWithToken()
                .add("phone_number", phoneNo.getNumber())
                .add("query", organizationId);

        final Request okRequest = new Request.Builder()
                .url(builder.build())
                .post(bodyBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    final InvitePhoneNo invitePhoneNo = new InvitePhoneNo(phoneNo.getNumber());
                    invitePhoneNo.setInviteStatus(InvitePhoneNo.InvitePhoneStatus.getEnum(StructContentUtil.getString(responseObject, "status")));
                    final InvitePhoneResult result = new InvitePhoneResult();
                    result.setPhoneNo(invitePhoneNo);
                    Map<String, Object> userObject = StructContentUtil.getMap(responseObject, "user");
                    final Integer invPonts = StructContentUtil.getInteger(userObject, "contact_invite_points");
                    // missing points count as 0
                    result.setUpdatedInvitePoints((invPonts != null) ? invPonts : 0);

                    final String SDK_PHONE_CONTACT_INVITED = "SdkPhoneContactInvited";

                    // The stored user is updated only for a positive point count. The write
                    // happens before the notification is posted, so receivers see the updated
                    // user.
                    if (result.getUpdatedInvitePoints() > 0) {
                        // update current user with new points
                        final User user = getLoggedInUser();
                        user.setInvitePoints(result.getUpdatedInvitePoints());
                        final MainDatabaseProxy proxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                        proxy.createOrUpdateCurrentUser(user);
                    }


                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Sends an InvitePhoneResult
                            sendNotification(SDK_PHONE_CONTACT_INVITED, result);
                        }
                    };

                    mainHandler.post(r);

                } else {

                    // This flag keeps the general error below from being sent after a
                    // code-specific one.
                    boolean specialErrorSent = false;
                    // a. Special handling if we know what meta code it is
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        final String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            final String message = StructContentUtil.getString(metaObject, "status");
                            // Only these two meta codes get a specific error type. Any other code
                            // falls through to the general error.
                            switch (code) {
                                case "400.0022":
                                    specialErrorSent = true;
                                    sendError("SdkPhoneContactInvitationError", retryInterceptor, message, phoneNo, "SdkReinvitationLimitExceededErrorType");
                                    break;

                                case "400.0015":
                                    specialErrorSent = true;
                                    sendError("SdkPhoneContactInvitationError", retryInterceptor, message, phoneNo, "SdkGroupNotFoundErrorType");
                                    break;

                            }
                        }
                    }
                    // b. Other errors
                    if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                        sendError("SdkPhoneContactInvitationError", response, phoneNo, "SdkGeneralErrorType");
                        unauthorizedAccess(json, null);
                    }
                }
            }
        });
        return call;
    }

    @Override
    public Call saveUserContacts(List<String> phoneNumbers) {
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.SaveContacts);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder builder = baseUrlBuilder()
                .addPathSegment("user")
                .addPathSegment("save_users_contacts.json");

        final FormBody.Builder bodyBuilder = baseFormBodyWithToken();

        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            // Null or empty numbers are skipped. JSONObject.quote escapes each value, so ["+111",
            // ""] becomes contacts=[{"phone_number":"+111"}]. If every entry is skipped, "[]" is
            // still sent.
            final List<String> phonesList = new ArrayList<>();
            for (String phoneNo : phoneNumbers) {
                if (!Strings.isNullOrEmpty(phoneNo)) {
                    final String phoneStr = String.format(Locale.US, "{\"phone_number\":%s}", JSONObject.quote(phoneNo));
                    phonesList.add(phoneStr);
                }
            }
            final String phonesParam = Joiner.on(',').join(phonesList);
            bodyBuilder.add("contacts", String.format(Locale.US,"[%s]", phonesParam));
        }

        final Request okRequest = new Request.Builder()
                .url(builder.build())
                .post(bodyBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful()) {

                    // No notification is sent on success; only the server time is updated.
                    updateServerTime(json, false);

                } else {
                    // Only check for a mandatory app update
                    mandatoryAppUpdate(json);
                }
            }
        });

        return call;
    }

    @Override
    public Call registerToMessagingInGroup(final GroupId groupId, final RegisterToMessagingListener listener) {
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MuteState);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegment("groups")
                .addPathSegment("register_to_messaging.json");
        final FormBody.Builder formBuilder = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier());


        final Request okRequest = new Request.Builder()
                .url(urlBuilder.build())
                .post(formBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String bodyStr = response.body().string();
                final Map<String, Object> json = jsonToMap(bodyStr);

                // Update server time
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    if (listener != null) {
                        listener.registeredToMessaging(groupId);
                    }

                } else {
                    // The listener hears of the failure before the update and auth checks run. Its
                    // exception carries the HTTP status message.
                    if (listener != null) {
                        listener.registrationToMessagingFailed(groupId, new Exception(response.message()));
                    }
                    if (!mandatoryAppUpdate(json)) {
                        // Check user access and send notifications accordingly
                        unauthorizedAccess(json, null);
                    }
                }
            }
        });

        return call;
    }

    /**
     * This upload uses the shared httpClient, not a per-call client with a retry interceptor, and
     * it is not registered with the retry module.
     */
    @Override
    public void uploadMedia(final ChatMessage chatMessage, final GroupMediaToUpload mediaToUpload, final GroupId groupId) {
        ChatMediaProxy photosProxy = (ChatMediaProxy) getFacade().retrieveProxy("ChatMediaProxy");
        File file = new File(mediaToUpload.getUri());
        final long totalSize = file.length();

        final Handler handler = new Handler(Looper.getMainLooper());
        RequestBody requestBody = this.baseMultipartBodyWithToken()
                .addFormDataPart("group_id", groupId.getIdentifier())
                .addFormDataPart("file1", file.getName(), new CountingFileRequestBody(file, mediaToUpload.getMimeType(), new CountingFileRequestBody.ProgressListener() {
                    // This holds the last integer percentage reported. Because it starts at 0,
                    // progress below 1% is never posted.
                    int current = 0;

                    @Override
                    public void transferred(long num) {
                        // Percentage of bytes sent, for example 512 of 1024 bytes gives 50.
                        float progress = (num / (float) totalSize) * 100;
                        if(mediaToUpload.getMimeType().equals("video/*")){
                            progress = 50f + (progress / 2);
                        }
                        // progress may be reassigned above, so a final copy is captured for the
                        // runnable.
                        final float currentProgress = progress;
                        // A post happens only when the integer percentage changes, so 12.3
                        // followed by 12.9 posts once.
                        if (current != (int) progress) {
                            current = (int) progress;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    photosProxy.onProgressChange(chatMessage.getId(),currentProgress);
                                }
                            });

                        }
                    }
                })).build();

        final Request okRequest = new Request.Builder()
                .url(configuration.getApiBaseURLString()+"/groups/upload_file_for_messaging.json")
                .post(requestBody)
                .build();

        httpClient.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                photosProxy.uploadFailed(groupId, chatMessage);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The TypeToken keeps the generic parameter, so Gson builds
                    // UploadMediaResponse inside GeneralResponse.
                    GeneralResponse<UploadMediaResponse> uploadMedia = mGson.fromJson(response.body().string(), new TypeToken<GeneralResponse<UploadMediaResponse>>(){}.getType());

                    ChatMedia chatMedia = new ChatMedia();
                    chatMedia.setMime(uploadMedia.getResponse().getFiles().getFile1().getMime());
                    chatMedia.setFilename(uploadMedia.getResponse().getFiles().getFile1().getFilename());
                    chatMedia.setServerUrl(uploadMedia.getResponse().getFiles().getFile1().getUrl());
                    chatMedia.setChatMessage(chatMessage);
                    photosProxy.mediaUploaded(groupId, chatMedia);

                }else{
                    photosProxy.uploadFailed(groupId, chatMessage);
                }
            }
        });
    }



    /**
     * This returns null when the text cannot be parsed as a JSON object. The exception is only
     * printed.
     */
    public static Map<String, Object> jsonToMap(String json) {
        Map<String, Object> retMap = null;
        if (json != JSONObject.NULL) {
            try {
                retMap = toMap(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retMap;
    }

    /**
     * Nested objects and arrays are converted recursively into maps and lists. JSON null values
     * become Java null in maps.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            // This conversion applies only to map values. toList keeps JSONObject.NULL elements as
            // they are.
            if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Array order is preserved, and nested arrays and objects are converted the same way as in
     * toMap.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Authorization callback to login request
     */
    public interface LoginCallback {

        void onSuccess(ImmutableMap<String, Object> userMap);

        void onFailure(Map<String, Object> json, Response errorResponse, RetryInterceptor retryInterceptor);
    }

    /**
     * Authorization check on unauthorized response from backend
     */
    public interface AuthAccessCheckListener {

        void onAuthAccessCheckCompleted(boolean authorized);

    }


    /**
     * OkHttp log lines are routed to the SDK Logger at info level, tagged with the OkHttpClient
     * class name.
     */
    private class ApiLogger implements HttpLoggingInterceptor.Logger {

        private Logger logger = new Logger(OkHttpClient.class.getSimpleName());

        @Override
        public void log(String s) {
            logger.i(s);
        }
    }

}
