package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.session.RealTimeChannel;
import com.belravan.client.sdk.dataobjects.session.RealTimeUpdate;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Provides single point of entry for calling the web service API: it exposes methods for calling
 * the API for the required functionality.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {
    /**
     * A single mapper is shared by all requests; Jackson's ObjectMapper can be used from several
     * threads once configured.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();
    private Logger logger = new Logger(this);
    NetworkRetryModule networkRetryModule;

    /**
     * Callback from unauthorizedAccess; every caller here reports its failure only when
     * accessAuthorized is true.
     */
    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(boolean accessAuthorized);
    }

    @Override
    public Call listenToRealTimeUpdatesOnChannels(Set<RealTimeChannel> channels) {
        // Throws IllegalArgumentException when not logged in, before any client is built.
        Preconditions.checkArgument(isLoggedIn(), "listenToRealTimeUpdatesOnChannels can be called only when loggedIn");

        // The realtime policy's interceptor is attached to a fresh client built just for this
        // request.
        RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Realtime);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseRtuUrlBuilder().addPathSegment("realtime_updates").addPathSegment("listen.json");

        //channels are sent as a JSON list with one map per channel
        List<ImmutableMap<String, Object>> channelsList = new ArrayList<>(channels.size());
        for (RealTimeChannel currChannel : channels) {
            ImmutableMap.Builder<String, Object> channelsBuilder = new ImmutableMap.Builder<>();
            // Each channel writes its own fields into a fresh builder, giving one JSON object per
            // channel in the list.
            channelsList.add(currChannel.to(channelsBuilder).build());
        }
        String channelsJson = "";
        try {
            channelsJson = MAPPER.writeValueAsString(channelsList);
        } catch (Exception e) {
            System.err.println("can't create request string for channel types on listen request");
            e.printStackTrace();
        }

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("channels", channelsJson);

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();
        Call call = buildNewCall(okHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every call built by buildNewCall is unregistered from the retry module on both
                // outcomes. Both callbacks dereference networkRetryModule, so it must be set
                // before a response arrives.
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                // A response body can be read only once; the whole text is read here so the
                // failure branches can also inspect the parsed map.
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);

                if (response.isSuccessful()) {
                    logger.d("---------Listen updates success response ----- ");
                    final SessionProxy sessionProxy = getSessionProxy();
                    sessionProxy.listeningUpdatesSucceeded();
                    // Server time and session are refreshed on every successful response, before
                    // the payload is parsed.
                    updateServerTimeAndSession(jsonMap);

                    Map<String, Object> responseMap = StructContentUtil.getMap(jsonMap, "response");
                    List<Map<String, Object>> data = StructContentUtil.getListOfMaps(responseMap, "data");
                    List<Map<String, Object>> extraData = StructContentUtil.getListOfMaps(responseMap, "extra_data");
                    if (extraData != null && extraData.size() > 0) {
                        for (Map<String, Object> currMap : extraData) {
                            Map<String, Object> rtInfo = StructContentUtil.getMap(currMap, "rt_info");
                            if (rtInfo != null) {
                                // Channels from extra_data are registered before those from data,
                                // and only when rt_info is present.
                                sessionProxy.registerRealTimeUpdateChannel(RealTimeChannel.from(rtInfo));
                            }
                        }
                    }
                    if (data != null && data.size() != 0) {
                        for (Map<String, Object> currMap : data) {
                            Map<String, Object> rtInfo = StructContentUtil.getMap(currMap, "rt_info");
                            // The channel is null-checked below before its type is read.
                            RealTimeChannel channel = RealTimeChannel.from(rtInfo);
                            sessionProxy.registerRealTimeUpdateChannel(channel);

                            //if data is update - try to find what type of updates is so we can apply it
                            if (channel != null && channel.getType() == RealTimeUpdate.ChannelType.CHANNEL_USERS_GROUPS) {
                                //get content
                                List<Map<String, Object>> contentMap = StructContentUtil.getListOfMaps(currMap, "messages");
                                //now parse the message - iterate each message, check for it's type - if one of relevant types is found
                                //mark to refresh the groups list
                                Set<String> stringsToTriggerRefresh = new HashSet<String>();
                                // Matching is by the enum's toString form, so the server's "type"
                                // value must equal that string exactly. Only these four actions
                                // force a refresh of the groups list.
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_INVITED_TO_GROUP.toString());
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_REMOVED_FROM_GROUP.toString());
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_INVITED_TO_GROUP_AS_TRANSIENT.toString());
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_REMOVED_FROM_GROUP_AS_TRANSIENT.toString());
                                boolean groupsListUpdated = false;
                                // Ids are added only by messages that also set groupsListUpdated,
                                // so whenever this list is non-empty the method returns right
                                // after posting the offline notification. The list is final
                                // because the posted runnable reads it later on the main thread.
                                final List<GroupId> wentOfflineGroupsIds = new ArrayList<>();
                                for (Map<String, Object> currContentUpdate : contentMap) {
                                    String type = StructContentUtil.getString(currContentUpdate, "type");
                                    if (type != null) {
                                        if (stringsToTriggerRefresh.contains(type)) {
                                            RealTimeUpdate realTimeUpdate = RealTimeUpdate.from(currContentUpdate);
                                            //If invited AS TRANSIENT - and has incoming call text - we also ask sdkProxy to emit the notification that incoming call received
                                            if (realTimeUpdate != null) {
                                                if (realTimeUpdate.getType() == RealTimeUpdate.ActionType.ACTION_INVITED_TO_GROUP_AS_TRANSIENT) {
                                                    String incomingCallText = realTimeUpdate.getIncomingCallNotificationText();
                                                    if (!Strings.isNullOrEmpty(incomingCallText) && realTimeUpdate.getSdkGroup() != null) {
                                                        SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                                        // The group is merged into the current groups
                                                        // synchronously on this thread, before the
                                                        // incoming-call notification is posted. The
                                                        // main-thread listener therefore runs after the
                                                        // merge.
                                                        sdkProxy.updateCurrentGroupsWithGroup(realTimeUpdate.getSdkGroup());

                                                        // Anonymous classes can only capture effectively
                                                        // final locals, hence the final copies.
                                                        final SdkProxy finalSdkProxy = sdkProxy;
                                                        final Group foundGroup = realTimeUpdate.getSdkGroup().getGroup();
                                                        // OkHttp delivers callbacks on its own background
                                                        // threads; posting to the main looper moves the
                                                        // listener call onto the UI thread.
                                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                finalSdkProxy.appReceivedBudPlusIncomingCallFromRealtimeForGroup(foundGroup, incomingCallText);
                                                            }
                                                        });
                                                    }
                                                } else if (realTimeUpdate.getType() ==
                                                        RealTimeUpdate.ActionType.ACTION_REMOVED_FROM_GROUP_AS_TRANSIENT) {
                                                    wentOfflineGroupsIds.add(realTimeUpdate.getGroupId());
                                                }
                                            }
                                            // This is set for every message whose type is in the
                                            // refresh set, even when RealTimeUpdate.from returns
                                            // null. A single matching type is enough to trigger
                                            // the group list refresh and the early return below.
                                            groupsListUpdated = true;
                                        }
                                    }
                                }

                                //notify the listeners about the groups that went offline
                                if (!wentOfflineGroupsIds.isEmpty()) {
                                    SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                    final SdkProxy finalSdkProxy = sdkProxy;
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sent from the main thread, with the list of group
                                            // ids that went offline as the notification body.
                                            finalSdkProxy.sendNotification("SdkGroupsRealTimeWentOffline", wentOfflineGroupsIds);
                                        }
                                    });
                                }

                                if (groupsListUpdated) {
                                    SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                    // The refresh is system-triggered; the second argument is
                                    // passed as false.
                                    sdkProxy.listGroups(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER, false);
                                    // Returning here leaves onResponse entirely. The remaining
                                    // channels in data are not examined and the background
                                    // grouping below is not scheduled. Neither
                                    // startListenRealTimeUpdates nor continueListenRealTimeUpdates
                                    // is called. Group-offline and incoming-call runnables already
                                    // posted for this channel are still delivered.
                                    return; //do not continue real time updates connection here
                                }
                            }
                        }

                        //process the updates in background
                        Executor mExecutor = Executors.newSingleThreadExecutor();
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                //group the updates by group id
                                Map<GroupId, List<RealTimeUpdate>> changes = new HashMap<>();

                                for (Map currContentUpdateMap : data) {
                                    List<Map<String, Object>> messagesForChannelList = StructContentUtil.getListOfMaps(currContentUpdateMap, "messages");
                                    for (Map<String, Object> currUpdateMap : messagesForChannelList) {
                                        RealTimeUpdate update = RealTimeUpdate.from(currUpdateMap);
                                        // Messages of type ACTION_NOT_DEFINED, and those without a
                                        // group id, are dropped and never reach
                                        // handleRealTimeUpdateChanges.
                                        if (update.getType() != RealTimeUpdate.ActionType.ACTION_NOT_DEFINED) {
                                            GroupId groupIdentifier = update.getGroupId();
                                            if (groupIdentifier != null) {
                                                List<RealTimeUpdate> listUpdates = changes.get(groupIdentifier);
                                                if (listUpdates == null) {
                                                    listUpdates = new ArrayList<>();
                                                    changes.put(groupIdentifier, listUpdates);
                                                }
                                                listUpdates.add(update);
                                            }
                                        }
                                    }
                                }
                                //for each group we make sure updates are ordered chronologically
                                for (List<RealTimeUpdate> realTimeUpdates : changes.values()) {
                                    if (realTimeUpdates.size() > 0) {
                                        Collections.sort(realTimeUpdates, new Comparator<RealTimeUpdate>() {
                                            @Override
                                            public int compare(RealTimeUpdate left, RealTimeUpdate right) {
                                                // Updates without an update time are placed after
                                                // timed ones. With times 5, null and 3 the order
                                                // becomes 3, 5, null.
                                                return left.getUpdateTime() == null ? 1 :
                                                        (right.getUpdateTime() == null ?
                                                                -1 :
                                                                (left.getUpdateTime().compareTo(right.getUpdateTime())));
                                            }
                                        });
                                    }
                                }

                                //hand the changes to sdkProxy for processing
                                SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                sdkProxy.handleRealTimeUpdateChanges(changes);
                            }
                        });

                        //continue real time updates
                        sessionProxy.startListenRealTimeUpdates();
                    } else {
                        // Reached only when data is null or empty; channels from extra_data have
                        // already been registered by then.
                        sessionProxy.continueListenRealTimeUpdates();
                    }
                } else if (call.isCanceled()) {
                    logger.d("---------Listen cancelled--------");
                } else {
                    //handle failure
                    boolean isClientFailure = RetryInterceptor.clientLevelFailureOnErrorMessage(jsonMap);
                    if (!isClientFailure) {
                        getSessionProxy().retryEstablishingRealtimeConnection();
                    } else {
                        logger.d("---------Listen updates error ----- " + response);
                        // listeningUpdatesFailed is reported only when no mandatory update is
                        // signalled and the access check confirms authorization.
                        if (!mandatoryAppUpdate(jsonMap)) {
                            unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().listeningUpdatesFailed();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });


        // The call is already enqueued; the returned handle lets the caller cancel it.
        return call;
    }

    /**
     * Keep-alive with a retry policy chosen by the caller. Returns null when no request was sent.
     */
    @Override
    public Call keepAliveSessionCallWithPolicy(NetworkRetryPolicy.PolicyType policyType) {
        RetryInterceptor retryInterceptor = buildInterceptor(policyType);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("session").addPathSegment("keep_alive.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        Call call = null;
        // When baseFormBodyWithTokenAndSessionId returns null, no request is sent. keepAliveFailed
        // is reported through processAsyncInMainThread and null is returned.
        if (formBodyBuilder == null) {
            getSdkProxy().processAsyncInMainThread(new Runnable() {
                @Override
                public void run() {
                    getSessionProxy().keepAliveFailed();
                }
            });
        } else {

            Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();
            call = buildNewCall(okHttpClient, request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    networkRetryModule.unregisterRetryCall(call);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    networkRetryModule.unregisterRetryCall(call);
                    String jsonString = response.body().string();
                    Map<String, Object> jsonMap = jsonToMap(jsonString);

                    if (response.isSuccessful()) {
                        updateServerTimeAndSession(jsonMap);
                        getSessionProxy().keepAliveSucceeded();
                    } else {
                        // Cancelled calls and mandatory-update responses report nothing.
                        // keepAliveFailed is raised only when the access check confirms
                        // authorization.
                        if (!call.isCanceled() && !mandatoryAppUpdate(jsonMap)) {
                            unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().keepAliveFailed();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        return call;
    }

    /**
     * Fire-and-forget push: network errors are ignored. A non-success response reports
     * sessionOtherRelatedAPIFailedAndShouldNotify(true) only when no mandatory update is signalled
     * and access is confirmed. Both identifiers must be non-empty or IllegalArgumentException is
     * thrown, and a null id object throws NullPointerException.
     */
    @Override
    public void sendDoorbellNotificationToUserId(UserId userId, GroupId inGroupId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userId.getIdentifier()), "userId - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("doorbell.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("user_id", userId.getIdentifier());
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        // Unlike listen and keep-alive, push calls use a plain client without a retry interceptor.
        // They are not registered with the retry module, so their callbacks unregister nothing.
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts an incoming-call push for userId in inGroupId, with the same fire-and-forget response
     * handling as the doorbell push.
     */
    @Override
    public void sendIncomingCallNotificationToUserId(UserId userId, GroupId inGroupId) {
        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("incoming_call.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("user_id", userId.getIdentifier());
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Group-wide variant of the doorbell push: only the group id is sent.
     */
    @Override
    public void sendGroupWideDoorbellNotificationToGroup(GroupId inGroupId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("groupwide_doorbell.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Message push to one user. The text must be non-empty and is sent as the "message" form
     * field.
     */
    @Override
    public void sendMessageNotificationWithText(String messageText, UserId userId, GroupId inGroupId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(messageText), "message - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userId.getIdentifier()), "userId - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("message.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("user_id", userId.getIdentifier());
        formBodyBuilder.add("message", messageText);
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Group-wide message push with the same checks and response handling as the per-user variant,
     * minus the user id.
     */
    @Override
    public void sendGroupWideMessageNotificationWithText(String messageText, GroupId inGroupId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(messageText), "message - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("groupwide_message.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("message", messageText);

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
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
