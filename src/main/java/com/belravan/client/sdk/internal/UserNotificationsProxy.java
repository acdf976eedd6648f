/*
 * Keeps this device's push-notification token and holds remote notifications that arrive while the
 * session system is not running. Registration asks Google's InstanceID for a token on a background
 * task, sends it to the backend as the current user's notification device id, then stores it with
 * the app version code in private preferences. Unregistering clears those preferences and the
 * backend device id. Call notifications wait per group in one lock-guarded map until
 * processNotificationsInQueueWithGroups sees the group online. Chat notifications wait in a second
 * map with per-group listeners under another lock: queueChatMessageNotifications fills it after a
 * group-details lookup, and processChatMessageNotifications drains it.
 */
package com.belravan.client.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.ChatNotificationsInfo;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserSettings;
import com.belravan.client.sdk.util.Logger;
import com.google.android.gms.iid.InstanceID;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class UserNotificationsProxy extends Proxy implements IUserNotificationsProxy {

    private static final String LOG_TAG = UserNotificationsProxy.class.getSimpleName();

    private Logger logger = new Logger(this);

    /**
     * Created lazily by the first background registration and reused by later token requests.
     */
    private InstanceID instanceID;
    private String senderId;

    /**
     * Guards delayedCallNotificationsQueue, which holds one listener per group, so a later call
     * notification for the same group replaces the earlier listener.
     */
    private final Lock delayedCallNotificationsAccessLock = new ReentrantLock();
    private final Map<GroupId, OnRemoteNotificationProcessedListener> delayedCallNotificationsQueue = new HashMap<>();

    /**
     * Guards chatMessageListeners and delayedMessageNotificationsQueue; it is taken both by public
     * methods and inside the group-details callback.
     */
    private final Lock chatMessagesAccessLock = new ReentrantLock();

    private static final String REGISTRATION_ID = "REGISTRATION_ID";

    /**
     * The version code is stored beside the token so that a token saved under another app version
     * is reported as absent by getRegistrationId.
     */
    private static final String APP_VERSION = "APP_VERSION";

    private Context context;

    /**
     * Queue with delayed chat message push notifications, keyed by group.
     */
    private final Map<GroupId, SdkGroup> delayedMessageNotificationsQueue = new HashMap<>();

    public UserNotificationsProxy(Context context, String senderId) {
        super("UserNotificationsProxy");
        this.context = context;
        this.senderId = senderId;
        // chatMessageListeners is declared near the end of the class without an initializer, so it
        // is created here; every method that reads it assumes it is non-null.
        chatMessageListeners = new HashMap<>();
    }

    /**
     * Token or registration ID issued by the GCM connection servers to the client app that allows it to receive messages.
     **/
    private String registrationId;

    /**
     * Returns at once; the token request, the backend update and the local save all happen on an
     * AsyncTask.
     */
    public void registerForPushNotifications() {
        registerInBackground();
    }

    public void unregisterForPushNotifications() {
        // Clearing the whole preference file removes both the token and the stored version code;
        // commit writes synchronously, so a later read finds nothing.
        getGcmPreferences().edit().clear().commit();
        IApiProxy apiProxy = getApiProxy();
        // The backend device id is cleared only while logged in; getCurrentUserCopy throws if the
        // configurations hold no user profile.
        if (apiProxy.isLoggedIn()) {
            User user = getCurrentUserCopy();
            user.setNotificationDeviceId(null);
            apiProxy.updatePushesInfoForUser(user);
        }
        // releaseAndClearChatMessageListeners expects its caller to hold the chat lock, so the
        // lock is taken here first.
        chatMessagesAccessLock.lock();
        try {
            releaseAndClearChatMessageListeners();
        } finally {
            chatMessagesAccessLock.unlock();
        }
    }

    /**
     * Get GCM registration id.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(REGISTRATION_ID, EMPTY_STRING);
        if (registrationId.isEmpty()) {
            logger.i("Registration not found.");
            return EMPTY_STRING;
        }
        // Check if app was updated; if so, the stored registration ID is not used
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            logger.i("App version changed.");
            return EMPTY_STRING;
        }
        return registrationId;
    }

    private SharedPreferences getGcmPreferences() {
        // LOG_TAG names the preference file, so storeRegistrationId, getRegistrationId and
        // unregisterForPushNotifications all share the same private file.
        return context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Flags of 0 request only the basic PackageInfo, which is enough to read versionCode.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always resolve, so the checked exception is rethrown
            // unchecked instead of being returned as a version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        // The three nulls fill the Void varargs, and doInBackground ignores them.
        new RegisterInGcmAsyncTask().execute(null, null, null);
    }

    /**
     * Runs the token request off the main thread, because InstanceID.getToken blocks on network
     * I/O.
     */
    private class RegisterInGcmAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String msg;
            try {
                if (instanceID == null) {
                    instanceID = com.google.android.gms.iid.InstanceID.getInstance(context);
                }
                // The token goes into the shared registrationId field, which the next two calls
                // read.
                registrationId = instanceID.getToken(senderId, "GCM", null);

                msg = "Device registered, registration ID=" + registrationId;

                // The token is sent to the backend before it is stored locally. If sending throws,
                // the preferences are left as they were.
                sendRegistrationIdToBackend();
                storeRegistrationId();

            } catch (IOException ex) {
                // Only IOException from getToken is caught here; in that case nothing is sent or
                // stored.
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }
    }

    /**
     * Sends the registration ID to the backend as the current user's notification device id.
     */
    private void sendRegistrationIdToBackend() {
        User user = getCurrentUserCopy();
        // Only the device id is changed on the user built by getCurrentUserCopy before the whole
        // user is sent.
        user.setNotificationDeviceId(registrationId);
        getApiProxy().updatePushesInfoForUser(user);
    }

    private SdkProxy getSdkProxy() {
        // Proxies are looked up by their registered name on every call; the cast assumes each name
        // is registered with the matching type.
        return (SdkProxy) getFacade().retrieveProxy("SdkProxy");
    }

    private IApiProxy getApiProxy() {
        return (IApiProxy) getFacade().retrieveProxy("ApiProxy");
    }

    private ISessionProxy getSessionProxy() {
        return (ISessionProxy) getFacade().retrieveProxy("SessionProxy");
    }

    private MainDatabaseProxy getDatabaseProxy() {
        return (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
    }

    private User getCurrentUserCopy() {
        Optional<User> userProfile = ((IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy")).getUserProfile();
        // checkArgument throws IllegalArgumentException when the configurations hold no profile.
        Preconditions.checkArgument(userProfile.isPresent(), "no user profile");
        return new User(userProfile.get());
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     */
    private void storeRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion(context);
        logger.i("Saving registrationId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID, registrationId);
        editor.putInt(APP_VERSION, appVersion);
        // apply writes to disk asynchronously, unlike the commit used when unregistering.
        editor.apply();
    }

    @Override
    public void processRemoteNotification(final GroupId groupId, final OnRemoteNotificationProcessedListener listener) {
        final ISessionProxy session = getSessionProxy();
        // When the session system is already running, the notification is not queued, and the
        // listener gets true at once. The queue path later passes false when the notification
        // should be shown.
        if (session != null && session.systemIsRunning()) {
                logger.d("incoming call notification has been ignored");
                listener.onNotificationProcessed(true);
        } else {
            // we are logged in (since we have credentials) but groupsAndFriends aren't running
            final SdkProxy sdk = getSdkProxy();
            // Logged-in case without a running system: mark the group's call as RECEIVED, queue
            // the listener, then ask the main thread to list groups.
            if (sdk != null && sdk.hasCredentials()) {
                sdk.setUserConnectCallState(GroupUserState.ConnectCallState.RECEIVED, groupId);
                delayedCallNotificationsAccessLock.lock();
                try {
                    logger.d("-adding to queue incoming call remote notification-");
                    // put replaces any listener already queued for this group, and a null listener
                    // is not queued.
                    if (listener != null) delayedCallNotificationsQueue.put(groupId, listener); // Add to delayed queue since groupsAndFriends aren't running
                } finally {
                    delayedCallNotificationsAccessLock.unlock();
                }
                // The Runnable runs later on the main looper, so login is checked again at that
                // point instead of when the task is posted.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public void run() {
                        if (sdk.isLoggedIn()) {
                            sdk.listGroups(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER, false);
                        }
                    }
                });
            } else { //ignore notification since we are not even logged in

                // Without credentials, the notification is reported as dropped and nothing is
                // queued.
                logger.d("incoming call notification has been ignored");
                    listener.onNotificationProcessed(true);

            }
        }

    }

    /**
     * Shows the queued remote notifications (i.e. incoming call or missed call) for groups
     * that have online users.
     * @param groupIdsKeys groups by their ids
     */
    @Override
    public void processNotificationsInQueueWithGroups(Map<GroupId, SdkGroup> groupIdsKeys) {
        delayedCallNotificationsAccessLock.lock();
        try {
            logger.d("processNotificationsInQueue with count "+delayedCallNotificationsQueue.size());
            // Entries are not removed here. They stay until resetDelayedNotificationsQueue, so
            // each later call that finds the group online calls the same listener again.
            for (Map.Entry<GroupId, OnRemoteNotificationProcessedListener> delayedCallNotificationEntry : delayedCallNotificationsQueue.entrySet()) {
                GroupId groupId = delayedCallNotificationEntry.getKey();
                SdkGroup group = groupIdsKeys.get(groupId);
                // A group is shown only if it appears in the passed map with at least one online
                // user id. Groups that are missing, or whose online list is null or empty, stay
                // queued without any callback.
                if (group != null && group.getOnlineUserIds() != null && group.getOnlineUserIds().size() > 0) {
                    logger.d("-going to process/show remote notification for live group " + group);
                    OnRemoteNotificationProcessedListener listener = delayedCallNotificationEntry.getValue();
                    if (listener != null) listener.onNotificationProcessed(false);
                }
            }
        } finally {
            delayedCallNotificationsAccessLock.unlock();
        }
    }

    @Override
    public void resetDelayedNotificationsQueue() {
        delayedCallNotificationsAccessLock.lock();
        // Drops every queued call listener without calling any of them.
        delayedCallNotificationsQueue.clear();
        delayedCallNotificationsAccessLock.unlock();
    }

    public void queueChatMessageNotifications(final GroupId groupId, final User loggedInUser, int newNotificationId, final boolean isRefreshAddedToQueue,
                                              boolean isInForeground, final Long sortOrder, final DateTime lastMessageAt,
                                              final OnRemoteChatMessageNotificationProcessedListener listener,
                                              final Runnable loadingHistoryWillStartCallback)
    {

        chatMessagesAccessLock.lock();
        {
            // A newer notification for the same group releases the previous listener's lock before
            // replacing it, so at most one listener per group is waiting.
            OnRemoteChatMessageNotificationProcessedListener oldListener = chatMessageListeners.get(groupId);

            if(oldListener!=null) {
                oldListener.onLockCanBeReleased();
            }

            chatMessageListeners.put(groupId, listener);
        }
        chatMessagesAccessLock.unlock();

        // One value shared by all groups, so the most recent caller's id wins.
        // processChatMessageNotifications uses it when the consolidated info still has the default
        // id.
        consolidateMessageId = newNotificationId;

        // On the refresh path, history loading is signalled before the details request. Otherwise
        // it is signalled inside the callback, and only when the group is non-null.
        if(isRefreshAddedToQueue && (loadingHistoryWillStartCallback!=null)) {
            // calling loading as soon as possible for speed up and not waiting for server response
            loadingHistoryWillStartCallback.run();
        }

        logger.d("queueChatMessageNotifications for groupId="+groupId);

        final SdkProxy sdkProxy = getSdkProxy();
        final MainDatabaseProxy databaseProxy = getDatabaseProxy();

        sdkProxy.getGroupDetailsById(groupId, new ISdkProxy.onGroupDetailsReceivedListener() {
            @Override
            public void onGroupDetailsReceived(SdkGroup group, SdkErrorMessage error) {
                // Called even when the lookup returned no group.
                sdkProxy.updateGroupDetails(group, sortOrder, lastMessageAt);

                // Both flags must be true, and a null group never notifies.
                final boolean processNotification = (group!=null) &&
                                                     group.getGroup().getNotifyUsersOnNewMessages() &&
                                                     group.getGroup().getNotifyUserOnNewMessages();

                // Queue only when notifying while in the background. For example, with both flags
                // true and isInForeground true, addToQueue is false and the listener is released
                // in the else branch below.
                boolean addToQueue = (processNotification==true && (isInForeground==false));

                boolean wasAddedToQueue = false;

                // processNotification already requires a non-null group, so a non-null group is
                // what gets queued here; addToQueue is cleared once the group is queued.
                if(isRefreshAddedToQueue && addToQueue) {
                    chatMessagesAccessLock.lock();
                    {
                        logger.d("queueChatMessageNotifications: added delayed notif for groupId="+groupId);
                        delayedMessageNotificationsQueue.put(groupId, group);
                        wasAddedToQueue = true;
                        addToQueue = false;
                    }
                    chatMessagesAccessLock.unlock();
                }

                // The database is updated for any non-null group, whether or not it was queued.
                if(group!=null) {
                    final List<SdkGroup> groups = new ImmutableList.Builder<SdkGroup>().add(group).build();
                    logger.d("-update database with group info after receiving chat message for group "+groupId);
                    databaseProxy.updateDatabaseWithGroups(groups);

                    // Only the non-refresh path queues here and then starts the chat history sync.
                    if(isRefreshAddedToQueue==false) {

                        if(addToQueue) {
                            chatMessagesAccessLock.lock();
                            {
                                logger.d("queueChatMessageNotifications: added delayed notif (isRefreshAddedToQueue was false) for groupId="+groupId);
                                delayedMessageNotificationsQueue.put(groupId, group);
                                wasAddedToQueue = true;
                            }
                            chatMessagesAccessLock.unlock();
                        }

                        logger.d("-syncGroupsChatHistoryForGroups after receiving chat message for group "+groupId);
                        if(loadingHistoryWillStartCallback!=null) {
                            loadingHistoryWillStartCallback.run();
                        }
                        sdkProxy.syncGroupsChatHistoryForGroups(groups);
                    }
                }

                // A queued group keeps its listener in chatMessageListeners for
                // processChatMessageNotifications. If the system is not running and credentials
                // exist, the main thread is asked to list groups.
                if(group!=null && wasAddedToQueue) {
                    ISessionProxy session = getSessionProxy();
                    if(session==null || !session.systemIsRunning()) {
                        logger.d("-notification added to queue with valid group -> restart system by groupid=" + groupId);
                        if (sdkProxy.hasCredentials()) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                @SuppressWarnings("ConstantConditions")
                                public void run() {
                                    if (sdkProxy.isLoggedIn()) {
                                        sdkProxy.listGroups(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER, false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Not queued: the listener's lock is released now.
                    if(listener!=null) {
                        listener.onLockCanBeReleased();
                    }

                    chatMessagesAccessLock.lock();
                    {
                        OnRemoteChatMessageNotificationProcessedListener oldListener = chatMessageListeners.get(groupId);

                        if(oldListener!=null) {
                            // The mapping is removed only if it still points to this listener,
                            // because a newer call for the same group may have replaced it during
                            // the lookup.
                            if(oldListener==listener) {
                                chatMessageListeners.remove(groupId);
                            }
                        }
                    }
                    chatMessagesAccessLock.unlock();
                }
            }
        });
    }

    /**
     * True while at least one group has a delayed chat notification.
     */
    public boolean hasDelayedMessageNotifications() {
        chatMessagesAccessLock.lock();
        try {
            return (delayedMessageNotificationsQueue.size()>0);
        } finally {
            chatMessagesAccessLock.unlock();
        }
    }

    public void processChatMessageNotifications(final GroupId groupId) {

        // The whole method runs under the chat lock, so the queue, the listeners and the
        // consolidated info change together.
        chatMessagesAccessLock.lock();
        try {
            logger.d("processMessageNotificationsInQueue with size=" + delayedMessageNotificationsQueue.size());

            final SdkProxy sdkProxy = getSdkProxy();

            User loggedInUser = sdkProxy.loggedInUser();

            // With no logged-in user, every queued message is dropped and every waiting listener
            // is released.
            if(loggedInUser==null) {
                logger.d("processMessageNotificationsInQueue: no loggedIn user");

                delayedMessageNotificationsQueue.clear();
                releaseAndClearChatMessageListeners();

                return;
            }

            final UserSettings settings = loggedInUser.getSettings();
            final MainDatabaseProxy databaseProxy = getDatabaseProxy();

            // With a null groupId or nothing queued for the group, no notification is shown. For a
            // non-null group, any waiting listener is released.
            if(groupId==null || delayedMessageNotificationsQueue.get(groupId)==null) {
                // there is no record or groupId was null
                logger.d("processMessageNotificationsInQueue: groupId= "+groupId+" and/or no delayed chat push message");

                if(groupId!=null) {
                    delayedMessageNotificationsQueue.remove(groupId);
                    // This method locks the chat lock again; ReentrantLock lets a thread that
                    // already holds it do so.
                    removeChatGroupProcessingListener(groupId);
                }

                return;
            }

            final SdkGroup sdkGroup = delayedMessageNotificationsQueue.get(groupId);

            logger.d("processMessageNotificationsInQueue: going to process delayed chat notification for group=" + groupId);

            ChatNotificationsInfo chatNotificationsInfo = null;

            // Consolidation adds the group identifier to the stored set once. Example: stored ids
            // [A] with count 1, and a new message for A, gives size 1, sets the 1-to-many flag,
            // and makes the count 2 with A's name. A message for B instead gives [A,B]; because 2
            // > 1 the flag is set, the name becomes null and the count becomes 0.
            if(settings.isConsolidateGroupNotifications()==true) {
                logger.d("processMessageNotificationsInQueue: process delayed chat notification for group=" + groupId + " : isConsolidateGroupNotifications=true");

                chatNotificationsInfo = databaseProxy.loadChatNotificationsInfo();

                int oldChatsNumber = chatNotificationsInfo.getChatGroupIds().size();
                if (!chatNotificationsInfo.getChatGroupIds().contains(groupId.getIdentifier())) {
                    chatNotificationsInfo.getChatGroupIds().add(groupId.getIdentifier());
                }
                int newChatsNumber = chatNotificationsInfo.getChatGroupIds().size();
                if (chatNotificationsInfo.getChatGroupIds().size() == 1) {
                    //get proper message for case when only 1 group has new messages
                    int oldValue = chatNotificationsInfo.getGroupNewMessages();
                    if (oldValue == 1) {
                        //second message comes to group
                        chatNotificationsInfo.setHadNewMessages1toManyChange(true);
                    }
                    chatNotificationsInfo.setGroupNewMessages(oldValue + 1);
                    logger.d("ChatNotificationsInfo show on group name: "+sdkGroup.getGroup().getName());
                    chatNotificationsInfo.setGroupName(sdkGroup.getGroup().getName());
                } else {
                    if (newChatsNumber > oldChatsNumber) {
                        chatNotificationsInfo.setHadNewMessages1toManyChange(true);
                    }
                    chatNotificationsInfo.setGroupName(null);
                    chatNotificationsInfo.setGroupNewMessages(0);
                }

                // A stored info that still has the default id takes the most recent id passed to
                // queueChatMessageNotifications.
                if (chatNotificationsInfo.getNotificationId() == ChatNotificationsInfo.DEFAULT_NOTIFICATION_ID) {
                    chatNotificationsInfo.setNotificationId(consolidateMessageId);
                }
            }

            OnRemoteChatMessageNotificationProcessedListener listener = chatMessageListeners.get(groupId);
            if (listener != null) {
                logger.d("processMessageNotificationsInQueue: process delayed chat notification for group=" + groupId + " -> call onNotificationProcessed");
                // The listener receives false, the queued group, and the info, which is null when
                // consolidation is off. It is then released and forgotten.
                listener.onNotificationProcessed(false, sdkGroup, chatNotificationsInfo);
                listener.onLockCanBeReleased();
                chatMessageListeners.remove(groupId);
            }

            delayedMessageNotificationsQueue.remove(groupId);

            if(chatNotificationsInfo!=null) {
                // Saved only in consolidation mode, after the listener has been given the updated
                // info.
                databaseProxy.createOrUpdateChatNotificationsInfo(chatNotificationsInfo);
            }
        } finally {
            chatMessagesAccessLock.unlock();
        }
    }

    /**
     * Releases and forgets the group's waiting listener, if there is one; the group's queued
     * message is left in place.
     */
    public void removeChatGroupProcessingListener(GroupId groupId) {

        logger.d("removeChatGroupProcessingListener for groupId=" + groupId);

        chatMessagesAccessLock.lock();

        OnRemoteChatMessageNotificationProcessedListener oldListener = chatMessageListeners.get(groupId);

        if (oldListener != null) {
            logger.d("removeChatGroupProcessingListener: oldListener exists for groupId=" + groupId);
            oldListener.onLockCanBeReleased();
            chatMessageListeners.remove(groupId);
        }

        chatMessagesAccessLock.unlock();

    }

    /**
     * Releases every listener's lock and forgets all listeners. Caller holds chatMessagesAccessLock.
     */
    private void releaseAndClearChatMessageListeners() {
        // Values are copied before clearing, so the listeners are released after the map is
        // already empty. Null entries, which put allows, are skipped.
        List<OnRemoteChatMessageNotificationProcessedListener> listeners = new ArrayList<>(chatMessageListeners.values());
        chatMessageListeners.clear();
        for (OnRemoteChatMessageNotificationProcessedListener listener : listeners) {
            if (listener != null) {
                listener.onLockCanBeReleased();
            }
        }
    }

    /**
     * Clears the queued chat groups but leaves their listeners registered and unreleased.
     */
    public void resetChatMessageNotificationsQueue() {
        chatMessagesAccessLock.lock();
        logger.d("resetChatMessageNotificationsQueue with size=" + delayedMessageNotificationsQueue.size());
        delayedMessageNotificationsQueue.clear();
        chatMessagesAccessLock.unlock();
    }

    /**
     * Assigned in the constructor, with one entry per group that has a waiting listener.
     */
    private Map<GroupId, OnRemoteChatMessageNotificationProcessedListener> chatMessageListeners;
    /**
     * Zero until the first queueChatMessageNotifications call.
     */
    private int consolidateMessageId;

    /**
     * Returned by getRegistrationId when no usable token is stored, and used as the default when
     * reading the preference.
     */
    public static final String EMPTY_STRING = "";
}
