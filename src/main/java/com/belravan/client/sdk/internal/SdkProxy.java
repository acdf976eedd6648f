/*
 * Central PureMVC proxy of the client SDK. The constructor builds and registers with the facade
 * the API, session, media, database, cache, notification and sharing proxies, two connection state
 * machines and two mediators, and most public methods forward to these. An in-memory group cache,
 * guarded by groupsAccessLock, feeds group-list dumps that are completed in a connection-state
 * callback on the main thread. Connect, disconnect and refresh requests that arrive while the
 * session is blocked wait in userEventsQueue until processUserEvents replays them or
 * rejectUserEvents fails them. The XMPP chat proxy is created lazily, dropped on logout and can be
 * disconnected by a timer while in the background.
 */
package com.belravan.client.sdk.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.SdkConfigurationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SwitchGroupActionData;
import com.belravan.client.sdk.dataobjects.chat.ChatHistory;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.dataobjects.picture.IPictureLoadListener;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.RealTimeUpdate;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.session.SessionStartData;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.groupUserStateFSM.GroupUserStateFSMProxy;
import com.belravan.client.sdk.internal.media.MediaProxy;
import com.belravan.client.sdk.internal.modules.InitialAppDataLoadModule;
import com.belravan.client.sdk.internal.modules.MissedCallsModule;
import com.belravan.client.sdk.internal.modules.MissedChatMessagesModule;
import com.belravan.client.sdk.internal.modules.SearchModule;
import com.belravan.client.sdk.internal.modules.chat.ChatDatabaseProxy;
import com.belravan.client.sdk.internal.modules.chat.ChatMediaProxy;
import com.belravan.client.sdk.internal.modules.chat.MediaMessage;
import com.belravan.client.sdk.internal.modules.chat.XMPPChatProxy;
import com.belravan.client.sdk.internal.realtimeUpdates.RealTimeUpdatesHandler;
import com.belravan.client.sdk.internal.sdkGroupFSM.SdkGroupFSMProxy;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.internal.sharing.SharePhotosProxy;
import com.belravan.client.sdk.internal.sharing.SharingSessionFSMProxy;
import com.belravan.client.sdk.mediators.IProgressMediator;
import com.belravan.client.sdk.rules.CreateGroupRuleSet;
import com.belravan.client.sdk.rules.DeleteGroupRuleSet;
import com.belravan.client.sdk.rules.LeaveGroupRuleSet;
import com.belravan.client.sdk.rules.SendActivationTokenRuleSet;
import com.belravan.client.sdk.rules.UpdateGroupRuleSet;
import com.belravan.client.sdk.rules.UserActivatedRuleSet;
import com.belravan.client.sdk.rules.UserLoggedInRuleSet;
import com.belravan.client.sdk.rules.UserUpdatedRuleSet;
import com.belravan.client.sdk.rules.fulldump.ListGroupsRuleSet;
import com.belravan.client.sdk.rules.fulldump.ListPublicGroupsInExploreSectionRuleSet;
import com.belravan.client.sdk.util.Foreground;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import info.quavinia.base.rules.puremvc.RuleSetCommandAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.joda.time.DateTime;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

public class SdkProxy extends Proxy implements ISdkProxy {

    private final Logger logger = new Logger(this);
    /**
     * A java.util.Timer has a single background thread, and it runs the delayed
     * stopChatConnectionTask, so that task's body runs off the main thread.
     */
    private final Timer timer = new Timer("SdkProxyTimer");
    /**
     * Holds the chat proxy once createChatProxy has run. It is null before the first chat
     * connection and again after logout. Logout's getAndSet(null) means only logout gets the old
     * instance to disconnect and reset. Callers read it through get() each time instead of keeping
     * their own copy.
     */
    private final AtomicReference<XMPPChatProxy> mXMPPChatProxy = new AtomicReference<>();
    /**
     * Handler bound to the main looper. Every processAsyncInMainThread call and the API call in
     * setUserConnectCallState go through it, so that work runs on the UI thread after the current
     * message finishes.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards groupsDictionary, tempGroupsDictionary and oneOnOneTempGroupsDictionary. Readers copy
     * values out while holding it, then sort or filter the copy after releasing it.
     */
    private final Lock groupsAccessLock = new ReentrantLock();
    /**
     * Main cache of the user's groups, keyed by GroupId. A non-paginated updateCurrentGroups
     * replaces it wholesale and a paginated one merges into it. It can hold the SdkGroup.SILENCE
     * entry, which sdkGroupsDatabaseDump adds. That is why readers remove SILENCE from their
     * copies and listGroups subtracts one from the size when that key is present.
     */
    private Map<GroupId, SdkGroup> groupsDictionary = new HashMap<>();
    /**
     * Groups fetched one at a time outside the list, through group details or a chat join, that
     * the logged-in user belongs to. tempGroupInfoById and joinGroupChat consult this map, but
     * currentGroupInfoById never does.
     */
    private Map<GroupId, SdkGroup> tempGroupsDictionary = new HashMap<>();
    /**
     * One-on-one groups saved by saveTempOneOnOneGroupInfo. currentGroupInfoById falls back to
     * this map when the main cache has no entry and the fallback flag is set.
     */
    private Map<GroupId, SdkGroup> oneOnOneTempGroupsDictionary = new HashMap<>();
    /**
     * Guards userEventsQueue. It is a ReentrantLock, so queueUserEvent and processUserEvents can
     * call unqueueConnectOrDisconnectEvent or connectToGroup while already holding it, even though
     * those methods lock it again.
     */
    private final Lock userEventsLock = new ReentrantLock();
    /**
     * Guards userStateFSMProxiesMap. Because it is reentrant, createUserStatesFSMForGroup can hold
     * it while calling resetUserStatesFSMs and translateUserStatesFSMsToAvatarStates, which take
     * it too.
     */
    private final Lock userStatesAccessLock = new ReentrantLock();
    /**
     * Pending user actions while the session is blocked, with at most one parameter list per
     * UserEventType; a newer event of the same type overwrites the older one. Each list holds a
     * single GroupsListLoadInfo for REFRESH_LIST_GROUPS, or a single SwitchGroupActionData for
     * CONNECT and DISCONNECT.
     */
    private Map<UserEventType, List<Object>> userEventsQueue;
    private Context context;
    /**
     * Group ids whose chat history must be synced once a chat proxy exists.
     * queueChatModuleHistoryRefreshForGroup keeps it free of duplicates, and
     * processChatModuleHistoryRefreshQueue drains it. It has no lock of its own.
     */
    private List<GroupId> groupChatModulesRefreshQueue;
    /**
     * Group ids queued by queueUserAddedRefreshForGroup, without duplicates. processUserAddedQueue
     * drains it 300 ms after a new chat connection starts.
     */
    private List<GroupId> groupUserAddedToQueue;
    /**
     * One GroupUserStateFSMProxy per user of the group whose avatar states are being tracked.
     * createUserStatesFSMForGroup rebuilds it, and it is extended as new users appear in realtime
     * or group updates.
     */
    private Map<UserId, GroupUserStateFSMProxy> userStateFSMProxiesMap;
    private IConfigurationsProxy configurationsProxy;
    /**
     * Read after construction for the XMPP host name and for the bundle id used in incoming-call
     * broadcasts.
     */
    private final ApiConfiguration apiConfiguration;
    private IApiProxy apiProxy;
    private SessionProxy sessionProxy;
    private IMediaProxy mediaProxy;
    private MainDatabaseProxy mainDatabaseProxy;
    private ChatDatabaseProxy chatDatabaseProxy;
    private IPicturesCacheProxy picturesCacheProxy;
    private UserNotificationsProxy userNotificationsProxy;
    private ISharePhotosProxy sharePhotosProxy;
    private ChatMediaProxy mChatMediaProxy;
    private SharingSessionFSMProxy sharingSessionStateMachine;
    private SdkGroupFSMProxy groupsStateMachine;
    private Foreground.Listener internalForegroundStateChangeListener;
    private ForegroundStateChangeListener foregroundStateChangeListener;
    private MissedCallsModule missedCallsModule;
    private MissedChatMessagesModule missedChatMessagesModule;
    private InitialAppDataLoadModule appDataLoadModule;
    /**
     * searchModuleByType fills this map on first request for each SearchType and reuses the module
     * afterwards.
     */
    private Map<SearchModule.SearchType, SearchModule> searchModules;
    private RealTimeUpdatesHandler realTimeUpdatesHandler;
    /**
     * Each adapter owns the current rule set for one API operation. The public method calls
     * createNewRuleSet before issuing the API request, and the two list adapters are cleared
     * through clearCurrentRuleSet to cancel a listing.
     */
    private RuleSetCommandAdapter<SendActivationTokenRuleSet> sendActivationTokenRuleSet;
    private RuleSetCommandAdapter<UserActivatedRuleSet> userActivatedRuleSet;
    private RuleSetCommandAdapter<UserLoggedInRuleSet> userLoggedInRuleSet;
    private RuleSetCommandAdapter<UserUpdatedRuleSet> userUpdatedRuleSet;
    private RuleSetCommandAdapter<ListGroupsRuleSet> groupsListRuleSet;
    private RuleSetCommandAdapter<ListPublicGroupsInExploreSectionRuleSet> publicGroupsListRuleSet;
    private RuleSetCommandAdapter<CreateGroupRuleSet> createGroupRuleSet;
    private RuleSetCommandAdapter<UpdateGroupRuleSet> updateGroupRuleSet;
    private RuleSetCommandAdapter<DeleteGroupRuleSet> deleteGroupRuleSet;
    private RuleSetCommandAdapter<LeaveGroupRuleSet> leaveGroupRuleSet;
    /**
     * Pending delayed chat disconnect on timer, or null when none is pending.
     * stopChatConnectionOnBackground only creates a new task while this is null, unless it is
     * forced to.
     */
    private TimerTask stopChatConnectionTask;

    /**
     * Registers itself with the facade before building anything else. It then creates each
     * collaborator from configData and registers it in turn, so this proxy, the configurations
     * proxy, ApiProxy and SessionProxy are already in the facade when the later objects are
     * constructed.
     */
    public SdkProxy(final Facade facade, SdkConfigurationData configData) {
        super("SdkProxy");
        facade.registerProxy(this);
        this.userEventsQueue = new HashMap<>();
        this.context = configData.getContext();
        this.groupChatModulesRefreshQueue = new ArrayList<>();
        this.groupUserAddedToQueue = new ArrayList<>();
        this.userStateFSMProxiesMap = new HashMap<>();
        this.configurationsProxy = configData.getConfigurationsProxy();
        facade.registerProxy(this.configurationsProxy);
        this.apiConfiguration = configData.getApiConfiguration();
        // If ApiProxy or SessionProxy construction throws, the stack trace is printed and the
        // constructor throws IllegalStateException, so no partly built SdkProxy is handed out.
        try {
            // ApiProxy gets its own cached thread pool, the credentials store and the whole
            // configuration object.
            this.apiProxy = new ApiProxy(this.apiConfiguration, Executors.newCachedThreadPool(), configData.getCredentialsStore(), configData);
            facade.registerProxy(this.apiProxy);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        try {
            // SessionProxy receives a separate Timer, independent of the one this class uses for
            // the chat disconnect task.
            this.sessionProxy = new SessionProxy(configData.getContext(), facade, new Timer("SessionProxyTimer"));
            facade.registerProxy(this.sessionProxy);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // This handler is only registered with the facade and is not kept in a field;
        // handleStateChange retrieves it again by name.
        HandleConnectDisconnectProxy connectDisconnectHandler = new HandleConnectDisconnectProxy();
        facade.registerProxy(connectDisconnectHandler);
        this.mediaProxy = new MediaProxy(configData.getContext());
        // Sounds are registered before the media proxy is added to the facade. A null or empty map
        // leaves it with no sounds.
        if (configData.getMediaSounds() != null && configData.getMediaSounds().size() > 0) {
            for (Map.Entry<ISdkProxy.MediaSoundType, Integer> entry : configData.getMediaSounds().entrySet()) {
                mediaProxy.registerMediaSound(entry.getValue(), entry.getKey());
            }
        }
        facade.registerProxy(this.mediaProxy);
        // The main and chat database proxies open the same database name, and both receive the
        // application secret from the API configuration.
        String mainDatabaseName = "bud";
        this.mainDatabaseProxy = new MainDatabaseProxy(configData.getContext(), facade, mainDatabaseName, configData.getApiConfiguration().getApplicationSecret());
        facade.registerProxy(this.mainDatabaseProxy);
        this.chatDatabaseProxy = new ChatDatabaseProxy(configData.getContext(), facade, mainDatabaseName, configData.getApiConfiguration().getApplicationSecret());
        facade.registerProxy(this.chatDatabaseProxy);
        this.picturesCacheProxy = new PicturesCacheProxy();
        facade.registerProxy(this.picturesCacheProxy);
        this.userNotificationsProxy = new UserNotificationsProxy(configData.getContext(), configData.getSenderId());
        facade.registerProxy(this.userNotificationsProxy);
        this.sharePhotosProxy = new SharePhotosProxy(configData.getContext());
        facade.registerProxy(this.sharePhotosProxy);
        this.mChatMediaProxy = new ChatMediaProxy(configData.getContext());
        facade.registerProxy(this.mChatMediaProxy);
        // The sharing state machine starts with no group. The groups state machine starts on
        // GroupId.SILENCE, the value the rest of this class reads as not connected to any real
        // group. The three remaining-time and counter listeners from configData are attached to
        // the groups state machine right after it is built.
        this.sharingSessionStateMachine = new SharingSessionFSMProxy(this, facade, null);
        this.groupsStateMachine = new SdkGroupFSMProxy(this, facade, GroupId.SILENCE);
        this.groupsStateMachine.setTemporaryDisconnectRemainingTimeListener(configData.getTemporaryDisconnectRemainingTimeListener());
        this.groupsStateMachine.setConnectionDelayRemainingTimeListener(configData.getConnectionDelayRemainingTimeListener());
        this.groupsStateMachine.setConnectedTimeCounterListener(configData.getConnectedTimeCounterListener());
        // Foreground.init needs the Application itself, so configData.getContext() must return the
        // Application instance or this cast throws ClassCastException.
        Foreground.init((Application) configData.getContext());
        // Turns foreground and background transitions into an AppForegroundStateChanged
        // notification whose body is true for foreground and false for background.
        this.internalForegroundStateChangeListener = new Foreground.Listener() {

            @Override
            public void onBecameForeground() {
                facade.sendNotification("AppForegroundStateChanged", true);
            }

            @Override
            public void onBecameBackground() {
                facade.sendNotification("AppForegroundStateChanged", false);
            }
        };
        Foreground.get().addListener(this.internalForegroundStateChangeListener);
        this.foregroundStateChangeListener = new ForegroundStateChangeListener("ForegroundStateChangeListener");
        facade.registerMediator(foregroundStateChangeListener);
        // The missed-call and missed-chat modules get the facade but are not registered here. The
        // initial app data loader is registered as a mediator, like ForegroundStateChangeListener
        // above.
        this.missedCallsModule = new MissedCallsModule(configData.getContext(), facade);
        this.missedChatMessagesModule = new MissedChatMessagesModule(configData.getContext(), facade);
        this.appDataLoadModule = new InitialAppDataLoadModule(facade);
        facade.registerMediator(this.appDataLoadModule);
        this.searchModules = new HashMap<>();
        this.realTimeUpdatesHandler = new RealTimeUpdatesHandler(facade);
        // setup command adapters
        this.sendActivationTokenRuleSet = RuleSetCommandAdapter.<SendActivationTokenRuleSet>builder().build(new SendActivationTokenRuleSet.Factory(facade), facade);
        this.userActivatedRuleSet = RuleSetCommandAdapter.<UserActivatedRuleSet>builder().build(new UserActivatedRuleSet.Factory(facade), facade);
        this.userLoggedInRuleSet = RuleSetCommandAdapter.<UserLoggedInRuleSet>builder().build(new UserLoggedInRuleSet.Factory(facade), facade);
        // The user-update adapter and the two group-list adapters name their result notification
        // in ignoreWhenNoRuleSet; the other adapters pass none.
        this.userUpdatedRuleSet = RuleSetCommandAdapter.<UserUpdatedRuleSet>builder().ignoreWhenNoRuleSet("ApiUserUpdateResult").build(new UserUpdatedRuleSet.Factory(facade), facade);
        this.groupsListRuleSet = RuleSetCommandAdapter.<ListGroupsRuleSet>builder().ignoreWhenNoRuleSet("ApiGroupsListResult").build(new ListGroupsRuleSet.Factory(facade), facade);
        this.publicGroupsListRuleSet = RuleSetCommandAdapter.<ListPublicGroupsInExploreSectionRuleSet>builder().ignoreWhenNoRuleSet("ApiExploreSectionGroupsListResult").build(new ListPublicGroupsInExploreSectionRuleSet.Factory(facade), facade);
        this.createGroupRuleSet = RuleSetCommandAdapter.<CreateGroupRuleSet>builder().build(new CreateGroupRuleSet.Factory(facade), facade);
        this.updateGroupRuleSet = RuleSetCommandAdapter.<UpdateGroupRuleSet>builder().build(new UpdateGroupRuleSet.Factory(facade), facade);
        this.deleteGroupRuleSet = RuleSetCommandAdapter.<DeleteGroupRuleSet>builder().build(new DeleteGroupRuleSet.Factory(facade), facade);
        this.leaveGroupRuleSet = RuleSetCommandAdapter.<LeaveGroupRuleSet>builder().build(new LeaveGroupRuleSet.Factory(facade), facade);
    }

    // ================================================  GENERAL SDK METHODS ============================================

    public SdkGroupFSMProxy getGroupsStateMachine() {
        return groupsStateMachine;
    }

    public SharingSessionFSMProxy getSharingSessionStateMachine() {
        return sharingSessionStateMachine;
    }

    public MissedCallsModule getMissedCallsModule() {
        return this.missedCallsModule;
    }

    public MissedChatMessagesModule getMissedChatMessagesModule() {
        return this.missedChatMessagesModule;
    }

    /**
     * Returns null until a chat proxy has been created and again after logout, so callers check
     * for null.
     */
    public XMPPChatProxy getXMPPChatProxy() {
        return mXMPPChatProxy.get();
    }

    @Override
    public ISdkProxy.OperationTriggerType operationTriggerTypeByNotificationType(String notificationType) {
        return ISdkProxy.OperationTriggerType.getTriggerTypeByName(notificationType);
    }

    /**
     * True only when a stored profile exists and its password is neither null nor empty; login
     * refuses to run otherwise.
     */
    @Override
    public boolean hasCredentials() {
        Optional<User> user = this.configurationsProxy.getUserProfile();
        return user.isPresent() && !Strings.isNullOrEmpty(user.get().getPassword());
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the current message. A
     * null runnable is ignored.
     */
    public void processAsyncInMainThread(Runnable runnable) {
        if (runnable != null) {
            this.mMainThreadHandler.post(runnable);
        }
    }

    /**
     * Delays below 100 ms are posted without delay. For example, 50 becomes an immediate post,
     * while 300, as used by startChatConnection, goes through postDelayed.
     */
    public void processAsyncInMainThread(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            if (delayMillis < 100) { // for all smaller values we will post to message queue immediately
                processAsyncInMainThread(runnable);
            } else {
                this.mMainThreadHandler.postDelayed(runnable, delayMillis);
            }
        }
    }

    /**
     * listGroups uses this state to refuse pagination unless the service connection is
     * established.
     */
    @Override
    public ServiceConnectionState sdkServiceConnectionState() {
        return this.sessionProxy.serviceConnectionStateInSyncForClient();
    }

    @Override
    public int getSdkServiceConnectionFailedStartAttempts() {
        return this.sessionProxy.getNumberOfServiceConnectionFailedStartAttempts();
    }

    @Override
    public boolean systemIsBlockedForExternalEvents() {
        return this.sessionProxy.isBlockedForExternalEvents();
    }

    public void notifyClientOnSessionFullyEstablished() {
        sendNotification("SdkUserSessionFullyEstablished");
    }

    /**
     * Shortcut that fills the transition with NOT_DEFINED and the failure type with GENERAL.
     */
    public void sendErrorMessage(String notificationName, String message, Object body, String type) {
        sendErrorMessage(notificationName, message, body, ISdkProxy.OnFailureTransitionType.NOT_DEFINED, ISdkProxy.SdkFailureType.GENERAL, type);
    }

    /**
     * Builds a new message from errorMessage with its body replaced by overrideBody, and posts it
     * with the error type as the notification type. With a null errorMessage the result has no
     * text, NOT_DEFINED, GENERAL and SdkGeneralErrorType, and a null error type is also replaced
     * by SdkGeneralErrorType. Fields are copied at call time, so later changes to errorMessage do
     * not reach the sent message.
     */
    public void sendErrorMessage(String notificationName, Object overrideBody, SdkErrorMessage errorMessage) {
        SdkErrorMessage newMessage = createErrorMessageWithMessage(errorMessage != null ? errorMessage.getErrorMessage() : null, overrideBody, errorMessage != null ? errorMessage.getOnFailureTransition() : ISdkProxy.OnFailureTransitionType.NOT_DEFINED, errorMessage != null ? errorMessage.getFailureType() : ISdkProxy.SdkFailureType.GENERAL, errorMessage != null && errorMessage.getErrorType() != null ? errorMessage.getErrorType() : "SdkGeneralErrorType");
        sendNotification(notificationName, newMessage, newMessage.getErrorType());
    }

    /**
     * The same type string becomes both the message's error type and the notification type.
     */
    public void sendErrorMessage(String notificationName, String message, Object body, ISdkProxy.OnFailureTransitionType transitionType, ISdkProxy.SdkFailureType failureType, String type) {
        SdkErrorMessage errorMessage = createErrorMessageWithMessage(message, body, transitionType, failureType, type);
        sendNotification(notificationName, errorMessage, type);
    }

    public SdkErrorMessage createErrorMessageWithMessage(String message, Object body, ISdkProxy.OnFailureTransitionType transitionType, ISdkProxy.SdkFailureType failureType, String type) {
        SdkErrorMessage errorMessage = new SdkErrorMessage();
        errorMessage.setErrorMessage(message);
        errorMessage.setErrorType(type);
        errorMessage.setBody(body);
        errorMessage.setOnFailureTransition(transitionType);
        errorMessage.setFailureType(failureType);
        return errorMessage;
    }

    public boolean phoneCallIsOngoing() {
        return mediaProxy.isPhoneCallOnGoing();
    }

    public boolean systemIsRunning() {
        return this.sessionProxy.systemIsRunning();
    }

    public void sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify) {
        this.sessionProxy.sessionOtherRelatedAPIFailedAndShouldNotify(shouldNotify);
    }

    /**
     * Forwards to the HandleConnectDisconnectProxy registered in the constructor, looked up by
     * name on each call.
     */
    public void handleStateChange(String notificationName, Object body, String type) {
        ((HandleConnectDisconnectProxy) getFacade().retrieveProxy(HandleConnectDisconnectProxy.NAME)).handleStateChange(notificationName, body, type);
    }

    /**
     * Null and SILENCE group ids are ignored. The API call is posted to the main thread, so it
     * runs asynchronously even when the caller is already there.
     */
    @Override
    public void setUserConnectCallState(final GroupUserState.ConnectCallState callState, final GroupId groupId) {
        if (groupId != null && !groupId.isSilenceGroupId()) {
            this.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    apiProxy.setUserConnectCallState(callState, groupId);
                }
            });
        }
    }

    @Override
    public SdkGroup currentGroupInfoById(GroupId groupId) {
        return currentGroupInfoById(groupId, true);
    }

    /**
     * Looks in the main cache first. Only when that misses and fallBackToOneOnOne is true does it
     * look in the one-on-one map; tempGroupsDictionary is never consulted here. The
     * single-argument overload uses the fallback, while getGroupDetailsById passes false.
     */
    public SdkGroup currentGroupInfoById(GroupId groupId, boolean fallBackToOneOnOne) {
        this.groupsAccessLock.lock();
        SdkGroup group = this.groupsDictionary.get(groupId);
        if (group == null) {
            if (fallBackToOneOnOne) {
                group = this.oneOnOneTempGroupsDictionary.get(groupId);
            }
        }
        this.groupsAccessLock.unlock();
        return group;
    }

    /**
     * Checks only the main cache, not either temporary map.
     */
    public boolean groupInfoExistsWithId(GroupId groupId) {
        this.groupsAccessLock.lock();
        boolean exists = this.groupsDictionary.get(groupId) != null;
        this.groupsAccessLock.unlock();
        return exists;
    }

    public SdkGroup tempGroupInfoById(GroupId groupId) {
        this.groupsAccessLock.lock();
        SdkGroup tempGroup = this.tempGroupsDictionary.get(groupId);
        this.groupsAccessLock.unlock();
        return tempGroup;
    }

    /**
     * The group is stored only when a profile user exists and is a member of it; otherwise the
     * call is silently dropped. An existing entry for the same group id is replaced.
     */
    public void saveTempGroupInfo(SdkGroup sdkGroup) {
        User loggedInUser = getInternalUserProfile();
        if (sdkGroup != null && loggedInUser != null && sdkGroup.getGroup().userInGroupById(loggedInUser.getUserId()) != null) {
            this.groupsAccessLock.lock();
            this.tempGroupsDictionary.put(sdkGroup.getGroup().getGroupId(), sdkGroup);
            this.groupsAccessLock.unlock();
        }
    }

    /**
     * Follows the same membership rule as saveTempGroupInfo, but fills the one-on-one map that
     * currentGroupInfoById can fall back to.
     */
    public void saveTempOneOnOneGroupInfo(SdkGroup sdkGroup) {
        User loggedInUser = getInternalUserProfile();
        if (sdkGroup != null && loggedInUser != null && sdkGroup.getGroup().userInGroupById(loggedInUser.getUserId()) != null) {
            this.groupsAccessLock.lock();
            this.oneOnOneTempGroupsDictionary.put(sdkGroup.getGroup().getGroupId(), sdkGroup);
            this.groupsAccessLock.unlock();
        }
    }

    /**
     * Returns GroupId.SILENCE when the groups state machine is not on a real group.
     */
    @Override
    public GroupId topGroupId() {
        return groupsStateMachine.getGroupId();
    }

    /**
     * A null phone, or a null or empty number, fails with IllegalArgumentException. The rule set
     * is created before the request is sent, and the other account and group operations below keep
     * the same order.
     */
    @Override
    public void sendActivationCode(PhoneNo phoneNo) {
        checkArgument(phoneNo != null && !Strings.isNullOrEmpty(phoneNo.getNumber()), "SdkProxy.sendActivationCode number is not empty");
        this.sendActivationTokenRuleSet.createNewRuleSet();
        this.apiProxy.sendActivationCode(phoneNo);
    }

    @Override
    public void activateUser(ActivationData activationData) {
        checkNotNull(activationData, "SdkProxy.activateUser activationData is not null");
        this.userActivatedRuleSet.createNewRuleSet();
        this.apiProxy.activateUser(activationData);
    }

    @Override
    public void updateUserFromActivationData(ActivationData activationData) {
        checkNotNull(activationData, "SdkProxy.updateUserFromActivationData activationData should not be null");
        this.logger.d("---SdkProxy.updateUserFromActivationData called---");
        this.userUpdatedRuleSet.createNewRuleSet();
        this.apiProxy.updateUserFromActivationData(activationData);
    }

    @Override
    public void updateUser(User user) {
        checkNotNull(user, "SdkProxy.updateUser user should not be null");
        this.logger.d("---SdkProxy.updateUser called---");
        this.userUpdatedRuleSet.createNewRuleSet();
        this.apiProxy.updateUser(user);
    }

    /**
     * Throws IllegalStateException when there are no credentials. The profile is read again after
     * the check; if it is gone, SdkUserInternalLogInError is sent with the regular logged-in type
     * instead of calling the API.
     */
    public void login() {
        checkState(hasCredentials(), "SkdProxy.login - must have credentials");
        this.userLoggedInRuleSet.createNewRuleSet();
        Optional<User> userCredentials = this.configurationsProxy.getUserProfile();
        if (!userCredentials.isPresent()) {
            sendErrorMessage("SdkUserInternalLogInError", "no user profile", null, "SdkUserLoggedInTypeRegular");
        } else {
            this.apiProxy.login(userCredentials.get().getPhoneNumber(), userCredentials.get().getPassword());
        }
    }

    /**
     * Prefers the user held by ApiProxy. When that is null and a profile exists, the user is read
     * from the main database by the profile's user id, and that result may itself be null. With no
     * profile, the null from ApiProxy is returned.
     */
    @Override
    public User loggedInUser() {
        if (this.apiProxy.getLoggedInUser() == null) {
            User user = getInternalUserProfile();
            if (user != null) {
                return this.mainDatabaseProxy.getCurrentUser(user.getUserId());
            }
        }
        return this.apiProxy.getLoggedInUser();
    }

    /**
     * Returns null when the configurations proxy has no profile; the extra null check also covers
     * a null Optional.
     */
    public User getInternalUserProfile() {
        Optional<User> user = this.configurationsProxy.getUserProfile();
        return user != null && user.isPresent() ? user.get() : null;
    }

    @Override
    public boolean isLoggedIn() {
        return this.apiProxy.isLoggedIn();
    }

    /**
     * Stops activity before deleting data. First it stops the groups state machine, data loading,
     * media playback, the SILENCE channel, the my-groups, public-groups and users searches, and
     * the session. It then clears the group caches and queues, detaches the chat proxy, and wipes
     * credentials, profile, databases, picture cache and downloaded photos. SdkUserLoggedOut is
     * sent only at the very end.
     */
    @Override
    public void logout() {
        this.groupsStateMachine.fullyDisconnectWithNoAction();
        this.appDataLoadModule.logout();
        this.mediaProxy.stopCurrentPlayingMedia();
        this.mediaProxy.dropChannelForGroup(GroupId.SILENCE);
        stopMyGroupsSearch();
        stopPublicGroupsSearch();
        stopUsersSearch();
        this.sessionProxy.stop();
        this.groupsAccessLock.lock();
        this.groupsDictionary.clear();
        this.tempGroupsDictionary.clear();
        this.oneOnOneTempGroupsDictionary.clear();
        this.groupsAccessLock.unlock();
        // These two queues have no lock and are cleared outside groupsAccessLock.
        this.groupChatModulesRefreshQueue.clear();
        this.groupUserAddedToQueue.clear();
        // getAndSet(null) takes the proxy out first, so later getXMPPChatProxy calls see null
        // while the old instance is disconnected and reset. The facade entry is then removed by
        // its name.
        XMPPChatProxy chatProxy = mXMPPChatProxy.getAndSet(null);
        if (chatProxy != null) {
            chatProxy.disconnectAndReset();
        }
        getFacade().removeProxy("XMPPChatProxy");

        this.getMissedCallsModule().resetLastSeenOnlineDates();
        this.getMissedChatMessagesModule().resetMissedMessagesMetadatas();
        this.userNotificationsProxy.unregisterForPushNotifications();
        this.apiProxy.clearCredentials();
        this.configurationsProxy.clearUserProfile();
        this.mainDatabaseProxy.clear(true);
        this.chatDatabaseProxy.clear(true);
        this.picturesCacheProxy.reset();
        this.sharePhotosProxy.clearDownloadedPhotosFromDisk();
        // The microphone is left enabled for the next login, and channel management is stopped
        // before the logout notification.
        this.mediaProxy.setMicEnabled(true);
        this.mediaProxy.stopManagingChannels();
        sendNotification("SdkUserLoggedOut", null, "SdkUserLoggedOutType");
    }

    // ================================================  GROUPS MANAGEMENT METHODS ============================================

    public ListGroupsRuleSet currentListGroupsRuleSet() {
        return this.groupsListRuleSet.getCurrentRuleSet();
    }

    /**
     * Linear search by group id that removes the first match from the given list and returns it,
     * or returns null. For [A, B, C] and B's id it returns B and leaves [A, C]. The loop stops
     * right after the removal, so the cached count never runs past the shrunken list. The list
     * must be mutable.
     */
    public SdkGroup findAndRemoveSdkGroup(GroupId groupId, List<SdkGroup> fromSdkGroups) {
        SdkGroup topSdkGroup = null;
        for (int i = 0, count = fromSdkGroups.size(); i < count; i++) {
            SdkGroup matchSdkGroup = fromSdkGroups.get(i);
            if (matchSdkGroup.getGroup().getGroupId().equals(groupId)) {
                topSdkGroup = matchSdkGroup;
                fromSdkGroups.remove(i);
                break;
            }
        }
        return topSdkGroup;
    }

    /**
     * Builds an SdkGroupsUpdate from the in-memory cache without any request. The cache is copied
     * under the lock, sorted and stripped of SILENCE, and the top group is taken out of the list.
     * The top group is the one the state machine is on, or, while it is on SILENCE, the group of a
     * queued CONNECT; if neither is found, SILENCE becomes the top. The rest is filled when the
     * state machine reports its connection state on the main thread, and only then is the listener
     * called.
     */
    public void createLocalDump(final onSdkGroupsDumpReceivedListener listener, final String finalLogString) {
        logger.d("createLocalDump called");
        this.groupsAccessLock.lock();
        List<SdkGroup> internalGroups = new ArrayList<>(this.groupsDictionary.values());
        this.groupsAccessLock.unlock();
        // sortedGroups must return a mutable list, since SILENCE and the top group are removed
        // from it here and in the callback.
        final List<SdkGroup> sdkGroups = SdkGroup.sortedGroups(internalGroups);
        SdkGroup silenceGroup = SdkGroup.SILENCE;
        sdkGroups.remove(silenceGroup);
        final SdkGroupsUpdate groupsUpdate = new SdkGroupsUpdate();
        SdkGroup topSdkGroup = null;
        GroupId groupsStateMachineGroupId = getGroupsStateMachine().getGroupId();
        if (GroupId.SILENCE.equals(groupsStateMachineGroupId)) {
            GroupId userEventGroupId = connectUserEventGroupIdInQueue();
            if (userEventGroupId != null) {
                topSdkGroup = findAndRemoveSdkGroup(userEventGroupId, sdkGroups);
            }
        } else {
            topSdkGroup = findAndRemoveSdkGroup(groupsStateMachineGroupId, sdkGroups);
        }
        if (topSdkGroup == null) {
            topSdkGroup = silenceGroup;
        }
        // Missed-call flags are computed for the listed groups, while the top group is always
        // marked as not missed.
        this.missedCallsModule.configureMissedCallStateInGroups(sdkGroups);
        topSdkGroup.getGroup().setCurrentUserMissedCall(false);
        groupsUpdate.setGroups(sdkGroups);
        groupsUpdate.setTopGroup(topSdkGroup);
        logger.d("createLocalDump- : before getCurrentConnectionState");
        getGroupsStateMachine().getCurrentConnectionState(new SdkGroupFSMProxy.ConnectionStateListener() {

            @Override
            public void onConnectionStateReceived(Group.ConnectionState connectionState, Group.ConnectionStateTransitionReason stateTransitionReason) {
                logger.d("createLocalDump- : onConnectionStateReceived connectionState");
                groupsUpdate.setIsMicEnabled(isMicEnabled());
                // A real top group is shown as SERVER_CONNECTING rather than disconnected. This
                // covers, for example, a queued CONNECT that put the group on top while the state
                // machine still reports DISCONNECTED.
                if ((connectionState == Group.ConnectionState.DISCONNECTED || connectionState == Group.ConnectionState.DISCONNECTING) && !groupsUpdate.getTopGroup().isSilenceGroup()) {
                    connectionState = Group.ConnectionState.SERVER_CONNECTING;
                }
                // With SILENCE on top and no connection, the group stored in the session start
                // data by startGroupConnectActionAfterFullDump is promoted to top as
                // SERVER_CONNECTING and taken out of the captured list. The microphone is disabled
                // when that group has users join muted. If the stored group is not in the list,
                // nothing changes.
                if ((connectionState == Group.ConnectionState.DISCONNECTED || connectionState == Group.ConnectionState.DISCONNECTING) && groupsUpdate.getTopGroup().isSilenceGroup()) {
                    SessionProxy sessionProxy = (SessionProxy) getFacade().retrieveProxy("SessionProxy");
                    SdkGroup topSdkGroup = sessionProxy.getSessionStartData() != null ? findAndRemoveSdkGroup(sessionProxy.getSessionStartData().getConnectToGroupId(), sdkGroups) : null;
                    if (topSdkGroup != null) {
                        connectionState = Group.ConnectionState.SERVER_CONNECTING;
                        topSdkGroup.getGroup().setCurrentUserMissedCall(false);
                        groupsUpdate.setGroups(sdkGroups);
                        groupsUpdate.setTopGroup(topSdkGroup);
                        Group.UserJoinsInMuteState mutedState = topSdkGroup.getGroup().getUserJoinsAsMutedState();
                        if (mutedState == Group.UserJoinsInMuteState.MUTED_STATE) {
                            setMicEnabled(false);
                            groupsUpdate.setIsMicEnabled(isMicEnabled());
                        }
                    }
                }
                groupsUpdate.setConnectionState(connectionState);
                groupsUpdate.setStateTransitionReason(stateTransitionReason);
                groupsUpdate.setTemporaryDisconnectRemainingTime(getGroupsStateMachine().getTemporaryDisconnectRemainingTime());
                groupsUpdate.setDelayedConnectionRemainingTime(getGroupsStateMachine().getDelayedConnectionRemainingTime());
                groupsUpdate.setConnectedTimeInSeconds(getGroupsStateMachine().getConnectedTimeInSeconds());
                // Without a listener the update is built and then discarded; the final log line is
                // written only when there is a listener.
                if (listener != null) {
                    if (finalLogString != null) {
                        logger.i(finalLogString);
                    }
                    logger.d("createLocalDump- : call onGroupsDumpReceived with online = " + groupsUpdate.getTopGroup());
                    listener.onGroupsDumpReceived(groupsUpdate);
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void sdkGroupsLocalDump(final onSdkGroupsDumpReceivedListener listener) {
        createLocalDump(listener, "-groups update for client in listener - sdkGroupsLocalDump-");
    }

    /**
     * Broadcasts the local dump as SdkGroupListReceived with the
     * SdkGroupListReceivedSdkGroupActionType type, without the extra log line.
     */
    public void sendGroupsLocalDump() {
        createLocalDump(new onSdkGroupsDumpReceivedListener() {

            @Override
            public void onGroupsDumpReceived(SdkGroupsUpdate sdkGroupsUpdate) {
                logger.i("-groups update for client in SDK_GROUP_LIST_RECEIVED - (sendGroupsLocalDump) with group at top: " + sdkGroupsUpdate.getTopGroup());
                getFacade().sendNotification("SdkGroupListReceived", sdkGroupsUpdate, "SdkGroupListReceivedSdkGroupActionType");
            }
        }, null);
    }

    /**
     * Acts only while the system is running and the state machine reports DISCONNECTED or
     * DISCONNECTING. Then, if the given group is cached, has at least one online user and session
     * start data is set, it clears the start data and sends a dump with that group on top as
     * SERVER_CONNECTING. It then starts a connect from SILENCE. Clearing the start data means a
     * second call finds none and does nothing. In every other case no notification is sent.
     */
    @Override
    public void sendGroupsDumpNotificationWithConnectedGroup(final GroupId connectedGroupId) {
        if (systemIsRunning()) {
            getGroupsStateMachine().getCurrentConnectionState(new SdkGroupFSMProxy.ConnectionStateListener() {

                @Override
                public void onConnectionStateReceived(Group.ConnectionState connectionState, Group.ConnectionStateTransitionReason stateTransitionReason) {
                    if (connectionState == Group.ConnectionState.DISCONNECTED || connectionState == Group.ConnectionState.DISCONNECTING) {
                        connectionState = Group.ConnectionState.SERVER_CONNECTING;
                        groupsAccessLock.lock();
                        List<SdkGroup> internalGroups = new ArrayList<>(groupsDictionary.values());
                        groupsAccessLock.unlock();
                        final List<SdkGroup> sdkGroups = SdkGroup.sortedGroups(internalGroups);
                        SdkGroup silenceGroup = SdkGroup.SILENCE;
                        sdkGroups.remove(silenceGroup);
                        SdkGroup topSdkGroup = findAndRemoveSdkGroup(connectedGroupId, sdkGroups);
                        if (topSdkGroup != null && topSdkGroup.getOnlineUserIds() != null && topSdkGroup.getOnlineUserIds().size() != 0) {
                            final SdkGroupsUpdate groupsUpdate = new SdkGroupsUpdate();
                            groupsUpdate.setGroups(sdkGroups);
                            groupsUpdate.setTopGroup(topSdkGroup);
                            Group.UserJoinsInMuteState mutedState = topSdkGroup.getGroup().getUserJoinsAsMutedState();
                            // The mute is applied before isMicEnabled is read, so the update
                            // reports the muted microphone.
                            if (mutedState == Group.UserJoinsInMuteState.MUTED_STATE) {
                                setMicEnabled(false);
                            }
                            groupsUpdate.setIsMicEnabled(isMicEnabled());
                            groupsUpdate.setConnectionState(connectionState);
                            groupsUpdate.setStateTransitionReason(stateTransitionReason);
                            groupsUpdate.setTemporaryDisconnectRemainingTime(getGroupsStateMachine().getTemporaryDisconnectRemainingTime());
                            groupsUpdate.setDelayedConnectionRemainingTime(getGroupsStateMachine().getDelayedConnectionRemainingTime());
                            groupsUpdate.setConnectedTimeInSeconds(getGroupsStateMachine().getConnectedTimeInSeconds());
                            SessionProxy sessionProxy = (SessionProxy) getFacade().retrieveProxy("SessionProxy");
                            if (sessionProxy.getSessionStartData() != null) {
                                sessionProxy.setSessionStartData(null);
                                logger.d("-groups update for client in SDK_GROUP_LIST_RECEIVED --- sendGroupsDumpNotification");
                                getFacade().sendNotification("SdkGroupListReceived", groupsUpdate, "SdkGroupListReceivedSdkGroupActionType");
                                connectToGroup(connectedGroupId, GroupId.SILENCE);
                            }
                        }
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Builds the first page of the group list from the database instead of the cache. SILENCE is
     * appended before updateCurrentGroups replaces the whole cache, so the cache gains a SILENCE
     * entry. That replacement also fully disconnects the state machine if its group is missing
     * from the database list. The sorted result loses SILENCE and is cut to one page; with 45
     * stored groups and a page size of 20, the first 20 sorted groups remain.
     */
    public void sdkGroupsDatabaseDump() {
        List<SdkGroup> sdkGroups = this.mainDatabaseProxy.getAllGroupsList();
        List<SdkGroup> sdkGroupsList = new ArrayList<>(sdkGroups);
        SdkGroup silenceGroup = SdkGroup.SILENCE;
        sdkGroupsList.add(silenceGroup);
        sdkGroups = updateCurrentGroups(sdkGroupsList, false);
        sdkGroups.remove(silenceGroup);
        // subList is a view of the sorted list, and findAndRemoveSdkGroup below removes through
        // it.
        sdkGroups = sdkGroups.subList(0, Math.min(sdkGroups.size(), this.configurationsProxy.getGroupListPageSize()));
        final SdkGroupsUpdate groupsUpdate = new SdkGroupsUpdate();
        SdkGroup topSdkGroup = null;
        GroupId groupsStateMachineGroupId = getGroupsStateMachine().getGroupId();
        if (GroupId.SILENCE.equals(groupsStateMachineGroupId)) {
            GroupId userEventGroupId = connectUserEventGroupIdInQueue();
            if (userEventGroupId != null) {
                topSdkGroup = findAndRemoveSdkGroup(userEventGroupId, sdkGroups);
            }
        } else {
            topSdkGroup = findAndRemoveSdkGroup(groupsStateMachineGroupId, sdkGroups);
        }
        if (topSdkGroup == null) {
            topSdkGroup = silenceGroup;
        }
        this.missedCallsModule.configureMissedCallStateInGroups(sdkGroups);
        topSdkGroup.getGroup().setCurrentUserMissedCall(false);
        groupsUpdate.setGroups(sdkGroups);
        groupsUpdate.setTopGroup(topSdkGroup);
        getGroupsStateMachine().getCurrentConnectionState(new SdkGroupFSMProxy.ConnectionStateListener() {

            @Override
            public void onConnectionStateReceived(Group.ConnectionState connectionState, Group.ConnectionStateTransitionReason stateTransitionReason) {
                // The top-group choice and missed-call handling above follow createLocalDump, but
                // the session start data is not consulted here.
                if ((connectionState == Group.ConnectionState.DISCONNECTED || connectionState == Group.ConnectionState.DISCONNECTING) && !groupsUpdate.getTopGroup().isSilenceGroup()) {
                    connectionState = Group.ConnectionState.SERVER_CONNECTING;
                }
                groupsUpdate.setIsMicEnabled(isMicEnabled());
                groupsUpdate.setConnectionState(connectionState);
                groupsUpdate.setStateTransitionReason(stateTransitionReason);
                groupsUpdate.setTemporaryDisconnectRemainingTime(getGroupsStateMachine().getTemporaryDisconnectRemainingTime());
                groupsUpdate.setDelayedConnectionRemainingTime(getGroupsStateMachine().getDelayedConnectionRemainingTime());
                groupsUpdate.setConnectedTimeInSeconds(getGroupsStateMachine().getConnectedTimeInSeconds());
                logger.d("-groups update for client in SDK_GROUP_LIST_RECEIVED --- sdkGroupsDatabaseDump");
                getFacade().sendNotification("SdkGroupListReceived", groupsUpdate, "SdkGroupListReceivedSdkGroupActionType");
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Loads exactly one page after skipping the given number of groups.
     */
    @Override
    public void listNextGroupsPage(ISdkProxy.OperationTriggerType triggerType, int skipAmountOfGroups) {
        listGroups(triggerType, false, true, skipAmountOfGroups);
    }

    /**
     * Full refresh from the start, covering as many pages as the cache currently holds.
     */
    @Override
    public void listGroups(ISdkProxy.OperationTriggerType triggerType, boolean showsProgressIndicator) {
        listGroups(triggerType, showsProgressIndicator, false, 0);
    }

    /**
     * Builds the load info and then runs it, queues it or reports a pagination error;
     * INTERNAL_INFO_TRIGGER is rejected with RuntimeException. Full refreshes load enough pages to
     * cover the cached groups, not counting SILENCE. With 45 groups plus SILENCE and a page size
     * of 20, ceil(45 / 20) gives 3 pages. An empty cache or a next-page load gives 1.
     */
    public void listGroups(ISdkProxy.OperationTriggerType triggerType, boolean showsProgressIndicator, boolean listOnlyOnePage, int skipAmountOfGroups) {
        logger.d("SdkProxy.listGroups called with skip = " + skipAmountOfGroups);
        if (triggerType == OperationTriggerType.INTERNAL_INFO_TRIGGER) {
            throw new RuntimeException("internal_info trigger is not supported");
        }
        final GroupsListLoadInfo info = new GroupsListLoadInfo();
        info.setTriggerType(triggerType);
        info.setShowsProgressIndicator(showsProgressIndicator);
        int numberOfPagesToLoad = 1;
        int groupsCount;
        if (this.groupsDictionary.containsKey(GroupId.SILENCE)) {
            groupsCount = this.groupsDictionary.size() - 1;
        } else {
            groupsCount = this.groupsDictionary.size();
        }
        if (!listOnlyOnePage && groupsCount > 0) {
            numberOfPagesToLoad = (int) Math.ceil((float) groupsCount / this.configurationsProxy.getGroupListPageSize());
        }
        info.setLoadPagesNumber(numberOfPagesToLoad);
        info.setSkipGroupsNumber(skipAmountOfGroups);
        info.setIsNextPageLoad(listOnlyOnePage);
        final boolean isBlocked = this.sessionProxy.isBlockedForExternalEvents();
        // Pagination (a skip above 0) is refused while blocked or while the service connection is
        // not established. The error notification is posted to the main thread.
        if (skipAmountOfGroups > 0 && (isBlocked || sdkServiceConnectionState() != ServiceConnectionState.CONNECTION_ESTABLISHED)) {
            processAsyncInMainThread(new Runnable() {

                public void run() {
                    logger.d("SdkProxy.listGroups pagination error and wasBlocked" + isBlocked);
                    sendNotification("SdkGroupListPaginationError");
                }
            });
        } else {
            logger.d("SdkProxy.listGroups isBlocked for events = " + isBlocked);
            // While blocked, only manual refreshes are kept: the groups list mediator is marked in
            // progress and the request is queued for processUserEvents. Other trigger types are
            // dropped without any notification.
            if (isBlocked) {
                if (triggerType == OperationTriggerType.MANUAL_USER_TRIGGER) {
                    ((IProgressMediator) getFacade().retrieveMediator("GroupsListMediator")).actionInProgress(null);
                    logger.d("SdkProxy.listGroups add REFRESH_LIST_GROUPS to queue of events");
                    queueUserEvent(UserEventType.REFRESH_LIST_GROUPS, new ImmutableList.Builder<Object>().add(info).build());
                }
            } else {
                listGroupsWithLoadInfo(info, false);
            }
        }
    }

    /**
     * Cancels the current listing and, for full loads, the public groups listing too, then starts
     * a fresh rule set. An immediate request is sent straight to the API and, for full loads, also
     * restarts the explore-section listing. Otherwise the rule set retrieves the list itself.
     */
    public void listGroupsWithLoadInfo(GroupsListLoadInfo loadInfo, boolean isImmediateApiRequest) {
        cancelCurrentListingGroups();
        if (!loadInfo.isNextPageLoad()) {
            cancelListingPublicGroups();
        }
        ListGroupsRuleSet ruleSet = this.groupsListRuleSet.createNewRuleSet();
        if (isImmediateApiRequest) {
            ruleSet.sendRequestForListWithLoadInfo(loadInfo);
            if (!loadInfo.isNextPageLoad()) {
                listPublicGroupsInExploreSection();
            }
        } else {
            ruleSet.retrieveListOfGroupsWithLoadInfo(loadInfo);
        }
    }

    /**
     * Any previous explore-section listing is cancelled before a new rule set starts.
     */
    @Override
    public void listPublicGroupsInExploreSection() {
        cancelListingPublicGroups();
        ListPublicGroupsInExploreSectionRuleSet publicGroupsRuleSet = this.publicGroupsListRuleSet.createNewRuleSet();
        publicGroupsRuleSet.retrievePublicGroupsForExploreSection();
    }

    public void cancelCurrentListingGroups() {
        this.groupsListRuleSet.clearCurrentRuleSet();
    }

    private void cancelListingPublicGroups() {
        this.publicGroupsListRuleSet.clearCurrentRuleSet();
    }

    /**
     * Records that the logged-in user is connected to the group in the current session, then
     * persists the group. The group must be in the cache, ApiProxy must hold a logged-in user and
     * SessionProxy must hold a session. connectionInfo is read by key: userLastConnectedAt and
     * groupLastOnlineAt as DateTime, groupSortOrder as Long. The last two are optional and skipped
     * when absent.
     */
    public synchronized void updateConnectedGroup(GroupId connectedGroupId, Map<String, Object> connectionInfo) {
        checkNotNull(connectedGroupId, "SdkProxy.updateConnectedGroup connectedGroupId must be non-null");
        SdkGroup group = currentGroupInfoById(connectedGroupId);
        checkNotNull(group, "SdkProxy must have connected group " + group.getGroup().getName() + " (" + connectedGroupId + ")");
        // The online-user list is copied, modified and then set back on the group.
        List<OnlineUserId> onlineUserIds = new ArrayList<>(group.getOnlineUserIds());
        User user = this.apiProxy.getLoggedInUser();
        OnlineUserId onlineUserId = new OnlineUserId();
        onlineUserId.setIdentifier(user.getUserId().getIdentifier());
        DateTime userConnectedDate = (DateTime) connectionInfo.get("userLastConnectedAt");
        DateTime groupLastOnlineAtDate = (DateTime) connectionInfo.get("groupLastOnlineAt");
        // An existing entry for the user is found through OnlineUserId equality and gets the
        // session's connected date; otherwise a new entry is appended.
        int index = onlineUserIds.indexOf(onlineUserId);
        Session session = this.sessionProxy.getSession();
        if (index == -1) {
            onlineUserId.updateConnectedDate(userConnectedDate, session.getIdentifier());
            onlineUserIds.add(onlineUserId);
        } else {
            OnlineUserId storedOnlineUserId = onlineUserIds.get(index);
            storedOnlineUserId.updateConnectedDate(userConnectedDate, session.getIdentifier());
        }
        group.setOnlineUserIds(onlineUserIds);
        List<User> users = group.getGroup().getUsers();
        // The id list is built in the same order as users, so an index found in it also addresses
        // users.
        List<UserId> userIds = new ArrayList<>(Lists.transform(users, User.GET_USER_ID));
        index = userIds.indexOf(user.getUserId());
        if (index != -1) {
            User groupUser = users.get(index);
            groupUser.setLastConnectedAt(userConnectedDate);
        }
        if (groupLastOnlineAtDate != null) {
            group.getGroup().setLastOnlineAt(groupLastOnlineAtDate);
        }
        // if a sort order was received, apply it to the group
        Long sortOrder = (Long) connectionInfo.get("groupSortOrder");
        if (sortOrder != null) {
            group.getGroup().setSortOrder(sortOrder);
        }
        // Only this one group is written to the main database.
        this.mainDatabaseProxy.updateDatabaseWithGroups(new ImmutableList.Builder<SdkGroup>().add(group).build());
    }

    /**
     * Removes the current session's presence of the logged-in user from the group, persists the
     * group, and notifies listeners with DISCONNECTED and reason UNKNOWN. Nothing happens when
     * ApiProxy has no logged-in user. The group must be in the cache, and the session identifier
     * used is the last active one.
     */
    public synchronized void updateDisconnectedGroup(GroupId disconnectedGroupId) {
        checkNotNull(disconnectedGroupId, "SdkProxy.updateDisconnectedGroup disconnectedGroupId must be non-null");
        SdkGroupUpdate groupUpdate = new SdkGroupUpdate();
        SdkGroup group = currentGroupInfoById(disconnectedGroupId);
        checkNotNull(group, "SdkProxy must have group " + group.getGroup().getName() + " (" + disconnectedGroupId + ")");
        List<OnlineUserId> onlineUserIds = new ArrayList<>(group.getOnlineUserIds());
        User user = this.apiProxy.getLoggedInUser();
        if (user != null) {
            String sessionIdentifier = this.sessionProxy.getLastActiveSessionIdentifier();
            int index = onlineUserIds.indexOf(user.getUserId());
            if (index != -1) {
                OnlineUserId onlineUserId = onlineUserIds.get(index);
                onlineUserId.removeOnlineSessionBySessionId(sessionIdentifier);
                // The user's online entry is dropped only when it has no sessions left.
                if (onlineUserId.getOnlineSessionInfos().isEmpty()) {
                    onlineUserIds.remove(index);
                    group.setOnlineUserIds(onlineUserIds);
                }
            }
            // With nobody left online, the group's balancer info is cleared.
            if (onlineUserIds.size() == 0) {
                group.setBalancerInfo(null);
            }
            // The call state falls back to IDLE once the user has no session states left in this
            // group.
            GroupUserState userState = group.getUsersStates().get(user.getUserId());
            if (userState != null) {
                userState.removeSessionStateBySessionId(sessionIdentifier);
                if (userState.getSessionStates().isEmpty()) {
                    userState.setCallState(GroupUserState.ConnectCallState.IDLE);
                }
            }
            // Avatar states are discarded; createUserStatesFSMForGroup is the method that fills
            // them again.
            group.setAvatarStates(null);
            this.mainDatabaseProxy.updateDatabaseWithGroups(new ImmutableList.Builder<SdkGroup>().add(group).build());
            groupUpdate.setSdkGroup(group);
            groupUpdate.setConnectionState(Group.ConnectionState.DISCONNECTED);
            groupUpdate.setStateTransitionReason(Group.ConnectionStateTransitionReason.UNKNOWN);
            logger.d("SDK_GROUP_CONNECTION_STATE_UPDATED: send notification with state updated and onlineuserids = " + onlineUserIds.size());
            sendNotification("SdkGroupConnectionStateUpdated", groupUpdate);
        }
    }

    /**
     * Runs when the session is established. A group left temporarily disconnected is reconnected
     * unless a phone call is in progress. The chat connection is then created, or its stream is
     * reinitialized with false, whereas startChatConnectionOnForeground passes true.
     */
    public void updateCurrentlyConnectedGroupOnSessionEstablished() {
        if (this.groupsStateMachine.isInTemporaryDisconnectedState(true) && !phoneCallIsOngoing()) {
            this.groupsStateMachine.reconnect();
        }
        if (this.mXMPPChatProxy.get() == null) {
            startChatConnection();
        } else {
            if (!this.mXMPPChatProxy.get().isStreamConnected()) {
                logger.d("-startChatConnection OnSessionEstablished -> reinitializeStreamConnection-");
                this.mXMPPChatProxy.get().reinitializeStreamConnection(false);
            }
        }
    }

    /**
     * Runs when the session stops. If the groups state machine is not already disconnected, the
     * sharing session is ended. A phone-call interruption then fully disconnects to SILENCE, while
     * any other reason leaves the group temporarily disconnected with reason UNKNOWN, the state
     * updateCurrentlyConnectedGroupOnSessionEstablished later reconnects. Retriable API calls are
     * always cancelled.
     */
    public void updateCurrentlyConnectedGroupOnSessionRunStopped(ISessionProxy.SessionEndTransitionReason reason) {
        if (!this.groupsStateMachine.isInDisconnectedState(true)) {
            Group.ConnectionStateTransitionReason stateTransitionReason;
            if (reason == ISessionProxy.SessionEndTransitionReason.PHONE_CALL_INTERRUPTION) {
                stateTransitionReason = Group.ConnectionStateTransitionReason.PHONE_CALL_INTERRUPTION;
            } else {
                stateTransitionReason = Group.ConnectionStateTransitionReason.UNKNOWN;
            }
            this.sharingSessionStateMachine.endSessionWithGroupId(this.sharingSessionStateMachine.getGroupId());
            if (stateTransitionReason == Group.ConnectionStateTransitionReason.PHONE_CALL_INTERRUPTION) {
                disconnectFromGroup(this.groupsStateMachine.getGroupId(), GroupId.SILENCE);
            } else {
                this.groupsStateMachine.sessionTemporaryDisconnected(stateTransitionReason);
            }
        }
        this.apiProxy.cancelRetriableCalls();
        // The chat stream is disconnected on any stop reason except a phone-call interruption; the
        // chat proxy object itself is kept.
        if (reason != ISessionProxy.SessionEndTransitionReason.PHONE_CALL_INTERRUPTION) {
            logger.d("-stopChatConnection on session run stopped-");
            if (this.mXMPPChatProxy.get() != null) {
                logger.d("-stopChatConnection on session run stopped calls disconnect-");
                this.mXMPPChatProxy.get().disconnect();
            }
        }
    }

    /**
     * Replaces all user state machines with new ones for the given group, which must be in the
     * cache. SdkGroupUsersAvatarsStatesUpdated is sent with the group after the lock is released.
     * The whole rebuild runs under userStatesAccessLock; resetUserStatesFSMs and the translation
     * take the same lock again, which the reentrant lock allows.
     */
    public void createUserStatesFSMForGroup(GroupId groupId) {
        this.userStatesAccessLock.lock();
        SdkGroup sdkGroup;
        try {
            resetUserStatesFSMs();
            sdkGroup = currentGroupInfoById(groupId);
            List<User> users = new ArrayList<>(sdkGroup.getGroup().getUsers());
            Facade facade = getFacade();
            Map<UserId, GroupUserState> userStateMap = sdkGroup.getUsersStates();
            // State machines are created only when the group has a users-states map. A user with
            // no entry in that map gets a machine built with a null state.
            if (userStateMap != null) {
                for (User user : users) {
                    GroupUserState groupUserState = userStateMap.get(user.getUserId());
                    createUserStateFSMForUser(user.getUserId(), groupId, groupUserState, facade);
                }
            }
            // The cached group's avatar states are replaced with the ones derived from the new
            // machines.
            sdkGroup.setAvatarStates(translateUserStatesFSMsToAvatarStates());
        } finally {
            this.userStatesAccessLock.unlock();
        }
        sendNotification("SdkGroupUsersAvatarsStatesUpdated", sdkGroup);
    }

    private void createUserStateFSMForUser(UserId userId, GroupId groupId, GroupUserState userState, Facade facade) {
        this.userStateFSMProxiesMap.put(userId, new GroupUserStateFSMProxy(userId, groupId, userState, facade));
    }

    /**
     * Each machine is invalidated before the map is emptied.
     */
    public void resetUserStatesFSMs() {
        this.userStatesAccessLock.lock();
        for (GroupUserStateFSMProxy proxy : this.userStateFSMProxiesMap.values()) {
            proxy.invalidate();
        }
        this.userStateFSMProxiesMap.clear();
        this.userStatesAccessLock.unlock();
    }

    /**
     * First adds machines for users seen for the first time, then updates the changed users from a
     * snapshot taken under the lock, so those updates run without holding it. Changed users
     * without a machine are skipped. For online users, in-phone-call states are removed from the
     * new state first. Returns the avatar states of every tracked user, not only the changed ones.
     */
    public Map<UserId, GroupUserState.UserAvatarState> refreshUserStatesFromRealtimeForGroup(GroupId groupId, Set<UserId> changedUserIds, List<User> users, List<OnlineUserId> onlineUserIds, Map<UserId, GroupUserState> groupUserStates) {
        this.userStatesAccessLock.lock();
        Facade facade = getFacade();
        for (User user : users) {
            if (!userStateFSMProxiesMap.containsKey(user.getUserId())) {
                createUserStateFSMForUser(user.getUserId(), groupId, groupUserStates.get(user.getUserId()), facade);
            }
        }
        Map<UserId, GroupUserStateFSMProxy> userStates = new HashMap<>(userStateFSMProxiesMap);
        this.userStatesAccessLock.unlock();
        for (UserId changedUserId : changedUserIds) {
            if (userStates.containsKey(changedUserId)) {
                GroupUserStateFSMProxy proxy = userStates.get(changedUserId);
                boolean isOnline = onlineUserIds.contains(changedUserId);
                GroupUserState newState = groupUserStates.get(changedUserId);
                if (isOnline) {
                    newState.removeInPhoneCallStates();
                }
                proxy.updateStateMachineWithLatestState(newState, isOnline);
            }
        }
        return translateUserStatesFSMsToAvatarStates();
    }

    /**
     * Copies one avatar state per tracked user while holding the lock, and returns an empty map
     * when nothing is tracked.
     */
    public Map<UserId, GroupUserState.UserAvatarState> translateUserStatesFSMsToAvatarStates() {
        Map<UserId, GroupUserState.UserAvatarState> resultMap;
        this.userStatesAccessLock.lock();
        try {
            resultMap = new HashMap<>(this.userStateFSMProxiesMap.size());
            for (Map.Entry<UserId, GroupUserStateFSMProxy> entry : this.userStateFSMProxiesMap.entrySet()) {
                GroupUserStateFSMProxy proxy = entry.getValue();
                resultMap.put(entry.getKey(), proxy.getUserAvatarState());
            }
        } finally {
            this.userStatesAccessLock.unlock();
        }
        return resultMap;
    }

    /**
     * Brings the machines in line with a new top group. Missing machines are created, then each
     * machine whose user has an entry in the users-states map is updated with that state and its
     * online flag. Nothing happens when the group has no users-states map.
     */
    public void updateUserStatesFSMsWithNewTopGroupInfo(SdkGroup newGroup) {
        Map<UserId, GroupUserState> states = newGroup.getUsersStates();
        if (states != null) {
            this.userStatesAccessLock.lock();
            Facade facade = getFacade();
            for (User user : newGroup.getGroup().getUsers()) {
                if (!userStateFSMProxiesMap.containsKey(user.getUserId())) {
                    createUserStateFSMForUser(user.getUserId(), newGroup.getGroup().getGroupId(), states.get(user.getUserId()), facade);
                }
            }
            Map<UserId, GroupUserStateFSMProxy> userStates = new HashMap<>(this.userStateFSMProxiesMap);
            this.userStatesAccessLock.unlock();
            List<OnlineUserId> onlineUserIds = newGroup.getOnlineUserIds();
            for (Map.Entry<UserId, GroupUserState> entry : states.entrySet()) {
                UserId userId = entry.getKey();
                GroupUserStateFSMProxy proxy = userStates.get(userId);
                if (proxy != null) {
                    boolean isOnline = onlineUserIds.contains(userId);
                    proxy.updateStateMachineWithLatestState(entry.getValue(), isOnline);
                }
            }
        }
    }

    /**
     * Every user of the updated group without a machine gets one with the default state. When the
     * cached copy of the group lacks a state for such a user, an OFFLINE avatar and the same
     * default state are written straight into the cached group's maps.
     */
    public void updateUserStatesFSMsWithTransientUsersInfoInGroup(Group updatedGroup) {
        this.userStatesAccessLock.lock();
        try {
            Facade facade = getFacade();
            GroupId groupId = updatedGroup.getGroupId();
            SdkGroup sdkGroup = currentGroupInfoById(groupId);
            for (User user : updatedGroup.getUsers()) {
                if (!userStateFSMProxiesMap.containsKey(user.getUserId())) {
                    GroupUserState userState = GroupUserState.defaultUserState(user.getUserId());
                    createUserStateFSMForUser(user.getUserId(), groupId, userState, facade);
                    if (sdkGroup != null && !sdkGroup.getUsersStates().containsKey(user.getUserId())) {
                        sdkGroup.getAvatarStates().put(user.getUserId(), GroupUserState.UserAvatarState.OFFLINE);
                        sdkGroup.getUsersStates().put(user.getUserId(), userState);
                    }
                }
            }
        } finally {
            this.userStatesAccessLock.unlock();
        }
    }

    /**
     * Requires a logged-in user with an existing machine; it runs without userStatesAccessLock.
     */
    public void updateCurrentUserStateInConnectedGroupWithState(GroupUserState userState, boolean isOnline) {
        User currentUser = loggedInUser();
        GroupUserStateFSMProxy proxy = this.userStateFSMProxiesMap.get(currentUser.getUserId());
        proxy.updateCurrentUserStateMachineWithState(userState, isOnline);
    }

    /**
     * A paginated update merges the given groups into the cache; otherwise the cache is replaced
     * by a new map of only these groups. Guava's uniqueIndex throws IllegalArgumentException when
     * two groups share an id. If the state machine is on a real group that is no longer cached, it
     * is fully disconnected while the lock is still held. The return value is the sorted input
     * list, not the cache.
     */
    public List<SdkGroup> updateCurrentGroups(List<SdkGroup> groups, boolean isPaginated) {
        this.groupsAccessLock.lock();
        try {
            if (this.groupsDictionary == null) {
                this.groupsDictionary = new HashMap<>();
            }
            if (isPaginated) {
                this.groupsDictionary.putAll(Maps.uniqueIndex(groups, SdkGroup.GET_GROUP_ID));
            } else {
                this.groupsDictionary = new HashMap<>(Maps.uniqueIndex(groups, SdkGroup.GET_GROUP_ID));
            }
            if (!this.groupsStateMachine.getGroupId().isSilenceGroupId() && this.groupsDictionary.get(this.groupsStateMachine.getGroupId()) == null) {
                groupsStateMachine.fullyDisconnectWithNoAction();
            }
        } finally {
            this.groupsAccessLock.unlock();
        }
        return SdkGroup.sortedGroups(groups);
    }

    /**
     * Adds or replaces one group; null groups and groups without a Group are ignored.
     */
    public void updateCurrentGroupsWithGroup(SdkGroup group) {
        if (group != null && group.getGroup() != null) {
            this.groupsAccessLock.lock();
            this.groupsDictionary.put(group.getGroup().getGroupId(), group);
            this.groupsAccessLock.unlock();
        }
    }

    /**
     * Replaces the Group inside the cached SdkGroup with a copy made by Group's copy constructor
     * and returns that cached SdkGroup. A group that is not cached is not added, and null is
     * returned.
     */
    public SdkGroup updateExistingSdkGroupWithUpdatedGroupInfo(Group group) {
        SdkGroup existingGroup = null;
        if (group != null) {
            this.groupsAccessLock.lock();
            existingGroup = this.groupsDictionary.get(group.getGroupId());
            if (existingGroup != null) {
                existingGroup.setGroup(new Group(group));
            }
            this.groupsAccessLock.unlock();
        }
        return existingGroup;
    }

    /**
     * Removes the id from all three group maps in one locked step.
     */
    public void updateCurrentGroupsByRemovingGroup(GroupId groupId) {
        if (groupId != null) {
            this.groupsAccessLock.lock();
            this.groupsDictionary.remove(groupId);
            this.tempGroupsDictionary.remove(groupId);
            this.oneOnOneTempGroupsDictionary.remove(groupId);
            this.groupsAccessLock.unlock();
        }
    }

    /**
     * Passes a copy of the cache without SILENCE to the missed-calls module.
     */
    public void updateLastSeenGroupsCameOnlineDates() {
        this.groupsAccessLock.lock();
        Map<GroupId, SdkGroup> internalGroupsMap = new HashMap<>(this.groupsDictionary);
        this.groupsAccessLock.unlock();
        internalGroupsMap.remove(GroupId.SILENCE);
        getMissedCallsModule().updateLastSeenGroupsCameOnlineDates(internalGroupsMap);
    }

    @Override
    public GroupMissedMessagesMetadata getMissedMessagesMetadata(GroupId groupId) {
        return this.missedChatMessagesModule.getMissedMessagesMetadata(groupId);
    }

    public void updateMissedMessagesMetadataForGroup(GroupId groupId, GroupMissedMessagesMetadata metadata) {
        this.missedChatMessagesModule.updateMissedMessagesMetadataForGroup(groupId, metadata);
    }

    /**
     * Requires a real group id, else IllegalStateException. The group's last-seen online date is
     * recorded and SdkGroupMissedCallUpdated is sent first, even when the connect itself is then
     * queued. While blocked, the connect is queued with prevGroupId as the group to leave and the
     * list mediator is shown in progress. Otherwise a queued DISCONNECT of the same group is
     * dropped and the state machine connects.
     */
    @Override
    public void connectToGroup(final GroupId groupId, GroupId prevGroupId) {
        checkState(groupId != null && !groupId.isSilenceGroupId(), "sdk can't connect to silence or null group - incorrect call");
        final SdkGroup sdkGroupToConnect = currentGroupInfoById(groupId);
        if (sdkGroupToConnect != null) {
            getMissedCallsModule().updateLastSeenOnlineDateForGroup(sdkGroupToConnect.getGroup());
            sendNotification("SdkGroupMissedCallUpdated", sdkGroupToConnect);
        }
        if (this.sessionProxy.isBlockedForExternalEvents()) {
            SwitchGroupActionData actionData = new SwitchGroupActionData();
            actionData.setConnectGroupId(groupId);
            actionData.setDisconnectGroupId(prevGroupId);
            ((IProgressMediator) getFacade().retrieveMediator("GroupsListMediator")).actionInProgress(null);
            queueUserEvent(UserEventType.CONNECT, new ImmutableList.Builder<Object>().add(actionData).build());
        } else {
            unqueueConnectOrDisconnectEvent(UserEventType.DISCONNECT, groupId);
            this.groupsStateMachine.connectToGroup(groupId);
        }
    }

    public void onSecondUserEventUpdateConnectionToGroupWithId(GroupId groupId, boolean isSecondUserConnected) {
        if (isSecondUserConnected) {
            this.groupsStateMachine.establishConnectionToRealChannel(true);
        } else {
            this.groupsStateMachine.disconnectRealChannel(true);
        }
    }

    /**
     * Requires a non-null, non-SILENCE id, else NullPointerException or IllegalStateException.
     * Unlike connecting, the state machine is told to disconnect at once in both branches. While
     * blocked, the DISCONNECT is also queued; otherwise a queued CONNECT for the same group is
     * dropped.
     */
    @Override
    public void disconnectFromGroup(GroupId groupId, GroupId nextGroupId) {
        checkNotNull(groupId, "SdkProxy.dropChannelForGroup groupId");
        checkState(!groupId.isSilenceGroupId(), "sdk can't disconnect to silence group - incorrect call");
        if (this.sessionProxy.isBlockedForExternalEvents()) {
            SwitchGroupActionData actionData = new SwitchGroupActionData();
            actionData.setConnectGroupId(nextGroupId);
            actionData.setDisconnectGroupId(groupId);
            queueUserEvent(UserEventType.DISCONNECT, new ImmutableList.Builder<Object>().add(actionData).build());
            this.groupsStateMachine.disconnectWithNextGroupId(nextGroupId);
        } else {
            unqueueConnectOrDisconnectEvent(UserEventType.CONNECT, groupId);
            this.groupsStateMachine.disconnectWithNextGroupId(nextGroupId);
        }
    }

    /**
     * Create, update, delete and leave each start a fresh rule set of their kind before the API
     * call. Of these, only deleteGroup rejects a null id up front.
     */
    @Override
    public void createGroup(Group group, List<PhoneNo> phoneNumbers) {
        this.createGroupRuleSet.createNewRuleSet();
        this.apiProxy.createGroup(group, phoneNumbers);
    }

    @Override
    public void updateGroup(Group group) {
        this.updateGroupRuleSet.createNewRuleSet();
        this.apiProxy.updateGroup(group);
    }

    @Override
    public void deleteGroup(GroupId groupId) {
        checkNotNull(groupId, "SdkProxy.deleteGroup groupId not null or empty");
        this.deleteGroupRuleSet.createNewRuleSet();
        this.apiProxy.deleteGroup(groupId);
    }

    @Override
    public void leaveGroup(GroupId groupId) {
        this.leaveGroupRuleSet.createNewRuleSet();
        this.apiProxy.leaveGroup(groupId);
    }

    @Override
    public void updateGroupWithTransientUsersAndGroups(GroupId groupId, List<PhoneNo> phoneNumbers, List<GroupId> groupIdsToAdd) {
        // Reuses the update-group rule set for adding users and groups.
        this.updateGroupRuleSet.createNewRuleSet();
        this.apiProxy.updateGroupWithTransientUsersAndGroups(groupId, phoneNumbers, groupIdsToAdd);
    }

    // ================================== PICTURES RETRIEVAL SYSTEM =====================================================

    @Override
    public boolean retrieveImageForPicture(Picture picture, Object completionBlock) {
        // TODO method is not implemented
        return false;
    }

    @Override
    public boolean imageExistsForPicture(Picture picture) {
        // TODO method is not implemented
        return false;
    }

    /**
     * Downloaded shared photos left on disk are removed at startup.
     */
    @Override
    public void onApplicationStartup() {
        this.sharePhotosProxy.clearDownloadedPhotosFromDisk();
    }

    // ================================== REALTIME =====================================================

    public void handleRealTimeUpdateChanges(Map<GroupId, List<RealTimeUpdate>> changesMap) {
        // Realtime changes, keyed by group, are handed to the handler built in the constructor.
        this.realTimeUpdatesHandler.handleRealTimeUpdateChanges(changesMap);
    }

    /**
     * Maps the group's notify setting to a push type. DONT_NOTIFY gives NOT_DEFINED, so no
     * broadcast is sent; RING gives PLUS_BUD_INCOMING_CALL; any other value gives
     * GETTING_TOGETHER.
     */
    public void appReceivedBudPlusIncomingCallFromRealtimeForGroup(Group group, String incomingCallText) {
        IUserNotificationsProxy.PushNotificationType pushNotificationType = IUserNotificationsProxy.PushNotificationType.NOT_DEFINED;
        Group.NotifyUserOnGroupLiveType notifyType = group.getNotifyUserOnGroupLiveType();
        if (notifyType != Group.NotifyUserOnGroupLiveType.DONT_NOTIFY) {
            if (notifyType == Group.NotifyUserOnGroupLiveType.RING) {
                pushNotificationType = IUserNotificationsProxy.PushNotificationType.PLUS_BUD_INCOMING_CALL;
            } else {
                pushNotificationType = IUserNotificationsProxy.PushNotificationType.GETTING_TOGETHER;
            }
        }
        appReceivedIncomingCallFromRealtime(group.getGroupId(), pushNotificationType, incomingCallText);
    }

    /**
     * Uses the same mapping as the method above, except that RING gives INCOMING_CALL.
     */
    public void appReceivedIncomingCallFromRealtimeForGroup(GroupId groupId, Group.NotifyUserOnGroupLiveType notifyType, DateTime onlineDate, String incomingCallText) {
        IUserNotificationsProxy.PushNotificationType pushNotificationType = IUserNotificationsProxy.PushNotificationType.NOT_DEFINED;
        if (notifyType != Group.NotifyUserOnGroupLiveType.DONT_NOTIFY) {
            if (notifyType == Group.NotifyUserOnGroupLiveType.RING) {
                pushNotificationType = IUserNotificationsProxy.PushNotificationType.INCOMING_CALL;
            } else {
                pushNotificationType = IUserNotificationsProxy.PushNotificationType.GETTING_TOGETHER;
            }
        }
        appReceivedIncomingCallFromRealtime(groupId, pushNotificationType, incomingCallText);
    }

    /**
     * Always reports the RECEIVED call state for the group; the posted setUserConnectCallState
     * skips SILENCE. A broadcast limited to this app's package follows only for a defined push
     * type. Its action is the bundle id followed by .REALTIME_INCOMING_CALL, and a null text is
     * sent as an empty message.
     */
    private void appReceivedIncomingCallFromRealtime(GroupId groupId, IUserNotificationsProxy.PushNotificationType pushNotificationType, String incomingCallText) {
        setUserConnectCallState(GroupUserState.ConnectCallState.RECEIVED, groupId);
        if (pushNotificationType != IUserNotificationsProxy.PushNotificationType.NOT_DEFINED) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(this.apiConfiguration.getBundleId() + ".REALTIME_INCOMING_CALL");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("message", incomingCallText == null ? "" : incomingCallText);
            broadcastIntent.putExtra("type", pushNotificationType.toString());
            broadcastIntent.putExtra("sound", "default");
            broadcastIntent.putExtra("group_id", groupId.getIdentifier());
            this.context.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void processRemoteIncomingCallNotification(GroupId groupId, final IUserNotificationsProxy.OnRemoteNotificationProcessedListener listener) {
        this.userNotificationsProxy.processRemoteNotification(groupId, listener);
    }

    /**
     * Resolves the user to attach the notification to. When not logged in, the profile user is
     * read from the database; if no chat proxy exists yet, the group's history refresh is queued
     * and the notifications proxy is told so. Without a user, the listener is told processing is
     * done and that its lock can be released. Otherwise the notification is queued with a callback
     * that cancels any pending background chat disconnect once history loading starts.
     */
    @Override
    public void processRemoteChatMessageNotification(GroupId groupId, Long sortOrder, DateTime lastMessageAt, int newNotificationId, boolean isInForeground, IUserNotificationsProxy.OnRemoteChatMessageNotificationProcessedListener listener) {
        User loggedInUser = null;
        boolean historyRefreshAddedToQueue = false;
        if (!isLoggedIn()) {
            logger.d("processRemoteChatMessageNotification: not logged in");
            Optional<User> user = this.configurationsProxy.getUserProfile();
            if (user.isPresent()) {
                loggedInUser = this.mainDatabaseProxy.getCurrentUser(user.get().getUserId());
                XMPPChatProxy chatProxy = getXMPPChatProxy();
                if (chatProxy == null && loggedInUser != null) {
                    queueChatModuleHistoryRefreshForGroup(groupId);
                    historyRefreshAddedToQueue = true;
                }
            }
        } else {
            loggedInUser = loggedInUser();
        }
        if (loggedInUser == null) {
            logger.d("no existing user - cant process received chat message");
            if (listener != null) {
                listener.onNotificationProcessed(true, null, null);
                listener.onLockCanBeReleased();
            }
        } else {
            this.userNotificationsProxy.queueChatMessageNotifications(groupId, loggedInUser, newNotificationId, historyRefreshAddedToQueue, isInForeground, sortOrder, lastMessageAt, listener, new Runnable() {

                @Override
                public void run() {
                    logger.d("loadingHistoryWillStartCallback called - history after chat message will be processed -> cancel timer");
                    invalidateStopChatConnectionTask();
                }
            });
        }
    }

    public void clearChatNotificationsInfo() {
        logger.d("-clearChatNotificationsInfo-");
        this.mainDatabaseProxy.clearChatNotificationsInfo();
    }

    // ==================================  SIGNALING METHODS ============================================

    @Override
    public void startGroupConnectActionAfterFullDump(GroupId groupId) {
        // The stored start data is used later: createLocalDump promotes its group to the top, and
        // sendGroupsDumpNotificationWithConnectedGroup clears it and connects.
        SessionStartData startData = new SessionStartData();
        startData.setConnectToGroupId(groupId);
        this.sessionProxy.setSessionStartData(startData);
    }

    /**
     * The notification helpers below only forward to ApiProxy.
     */
    @Override
    public void sendDoorbellNotificationToUserId(UserId userId, GroupId inGroupId) {
        this.apiProxy.sendDoorbellNotificationToUserId(userId, inGroupId);
    }

    @Override
    public void sendIncomingCallNotificationToUserId(UserId userId, GroupId inGroupId) {
        this.apiProxy.sendIncomingCallNotificationToUserId(userId, inGroupId);
    }

    @Override
    public void sendGroupWideDoorbellNotificationToGroup(GroupId inGroupId) {
        this.apiProxy.sendGroupWideDoorbellNotificationToGroup(inGroupId);
    }

    @Override
    public void sendMessageNotificationWithText(String messageText, UserId userID, GroupId inGroupId) {
        this.apiProxy.sendMessageNotificationWithText(messageText, userID, inGroupId);
    }

    @Override
    public void sendGroupWideMessageNotificationWithText(String messageText, GroupId inGroupId) {
        this.apiProxy.sendGroupWideMessageNotificationWithText(messageText, inGroupId);
    }

    // ===================================   MEDIA METHODS  ===========================================

    @Override
    public void playSoundWithType(MediaSoundType type) {
        // The sound is played with the second argument false.
        mediaProxy.playMediaSound(type, false);
    }

    @Override
    public boolean isMicEnabled() {
        return this.mediaProxy.getIsMicEnabled();
    }

    /**
     * The server is told the opposite flag, so it is muted when the microphone is disabled.
     */
    @Override
    public void setMicEnabled(final boolean enabled) {
        this.mediaProxy.setMicEnabled(enabled);
        getGroupsStateMachine().sendUserMutedOnServerConnectedWithMutedState(!enabled);
    }

    /**
     * The toggle returns the new enabled state, and the server gets its inverse.
     */
    @Override
    public void switchMicEnabledState() {
        final boolean newMicEnabledState = this.mediaProxy.switchMicEnabledState();
        getGroupsStateMachine().sendUserMutedOnServerConnectedWithMutedState(!newMicEnabledState);
    }

    @Override
    public boolean getIsSpeakerModeEnabled() {
        return this.mediaProxy.getIsSpeakerModeEnabled();
    }

    @Override
    public void setSpeakerModeEnabled(boolean isSpeakerModeEnabled) {
        this.mediaProxy.setSpeakerModeEnabled(isSpeakerModeEnabled);
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    @Override
    public boolean isNetworkReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // ================================== APPLICATION DATA LOAD COMMANDS ================================================

    @Override
    public void startLoadingApplicationData() {
        this.appDataLoadModule.startLoading();
    }

    @Override
    public void startLoginApplication() {
        this.appDataLoadModule.startLogin();
    }

    // ================================== FULL ADDRESS BOOK INFO, INVITE CONTACT, SAVE CONTACT METHODS  =================
    @Override
    public void reinvitePendingUserInGroup(UserId userId, GroupId groupId) {
        this.apiProxy.reinvitePendingUserInGroup(userId, groupId);
    }

    @Override
    public void reportUser(UserId userId, GroupId groupId, String reportText) {
        this.apiProxy.reportUser(userId, groupId, reportText);
    }

    /**
     * A null list fails with NullPointerException before any request is made.
     */
    @Override
    public void checkInviteStatusOfPhoneNumbers(List<String> phoneNumbers) {
        checkNotNull(phoneNumbers);
        this.apiProxy.checkInviteStatusOfPhoneNumbers(phoneNumbers);
    }

    @Override
    public void inviteContact(PhoneNo phoneNo, String organizationId) {
        this.apiProxy.inviteContact(phoneNo, organizationId);
    }

    @Override
    public void saveUserContacts(List<String> phoneNumbers) {
        this.apiProxy.saveUserContacts(phoneNumbers);
    }

    // ================================== USER EVENTS METHODS(used if sdk system is in business) ======================
    private void queueUserEvent(UserEventType type, List<Object> parameters) {
        // Queues a user action while the session is blocked; non-manual refreshes are dropped. A
        // CONNECT first removes a queued DISCONNECT of the same group, and a DISCONNECT removes a
        // queued CONNECT of its group, before being stored. A stored event replaces the previous
        // one of its type. For example, a queued DISCONNECT of G1 followed by a CONNECT to G1
        // leaves only the CONNECT.
        logger.d("-incoming " + type + " user event-");
        switch (type) {
            case REFRESH_LIST_GROUPS:
                GroupsListLoadInfo info = (GroupsListLoadInfo) parameters.get(0);
                checkNotNull(info, "SdkProxy.queueUserEvent info can not be null");
                if (info.getTriggerType() == ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER) {
                    this.userEventsLock.lock();
                    logger.d("-user event refresh list groups is added to queue-");
                    this.userEventsQueue.put(type, parameters);
                    this.userEventsLock.unlock();
                }
                break;
            case CONNECT:
                SwitchGroupActionData connectData = (SwitchGroupActionData) parameters.get(0);
                this.userEventsLock.lock();
                try {
                    unqueueConnectOrDisconnectEvent(UserEventType.DISCONNECT, connectData.getConnectGroupId());
                    this.userEventsQueue.put(type, parameters);
                    logger.d("-user event " + type + " is added to queue-");
                } finally {
                    this.userEventsLock.unlock();
                }
                break;
            case DISCONNECT:
                SwitchGroupActionData disconnectData = (SwitchGroupActionData) parameters.get(0);
                this.userEventsLock.lock();
                try {
                    unqueueConnectOrDisconnectEvent(UserEventType.CONNECT, disconnectData.getDisconnectGroupId());
                    this.userEventsQueue.put(type, parameters);
                    logger.d("-user event " + type + " is added to queue-");
                } finally {
                    this.userEventsLock.unlock();
                }
                break;
            // NOT_DEFINED events are not queued.
            case NOT_DEFINED:
                break;
        }
    }

    private void unqueueUserEvent(UserEventType type) {
        this.userEventsLock.lock();
        this.userEventsQueue.remove(type);
        this.userEventsLock.unlock();
    }

    /**
     * Drops a queued list refresh, if there is one.
     */
    public void unqueueRefreshListEvent() {
        unqueueUserEvent(UserEventType.REFRESH_LIST_GROUPS);
    }

    /**
     * Removes a queued CONNECT or DISCONNECT only when it concerns groupId. For CONNECT the stored
     * connect group is compared, for DISCONNECT the stored disconnect group. Other types and
     * non-matching events are left alone.
     */
    private void unqueueConnectOrDisconnectEvent(UserEventType type, GroupId groupId) {
        if (type == UserEventType.CONNECT || type == UserEventType.DISCONNECT) {
            this.userEventsLock.lock();
            try {
                List<Object> connectOrDisconnectParameters = this.userEventsQueue.get(type);
                if (connectOrDisconnectParameters != null && connectOrDisconnectParameters.size() > 0) {
                    SwitchGroupActionData data = (SwitchGroupActionData) connectOrDisconnectParameters.get(0);
                    GroupId connectGroupId;
                    if (type == UserEventType.CONNECT) {
                        connectGroupId = data.getConnectGroupId();
                    } else {
                        connectGroupId = data.getDisconnectGroupId();
                    }
                    if (connectGroupId != null) {
                        logger.d("-user events queue has event for this type= " + type + " " + connectGroupId);
                        if (connectGroupId.equals(groupId)) {
                            logger.d("-new user event will remove prev added " + type + " for this group-");
                            this.userEventsQueue.remove(type);
                        }
                    }
                }
            } finally {
                this.userEventsLock.unlock();
            }
        }
    }

    public boolean isRefreshListEventInQueue() {
        this.userEventsLock.lock();
        try {
            return this.userEventsQueue.get(UserEventType.REFRESH_LIST_GROUPS) != null;
        } finally {
            this.userEventsLock.unlock();
        }
    }

    /**
     * Returns the group of the queued CONNECT, or null. The dump builders use it to pick the top
     * group while the state machine is on SILENCE.
     */
    public GroupId connectUserEventGroupIdInQueue() {
        GroupId result = null;
        this.userEventsLock.lock();
        try {
            List<Object> parameters = this.userEventsQueue.get(UserEventType.CONNECT);
            if (parameters != null && parameters.size() > 0) {
                SwitchGroupActionData actionData = (SwitchGroupActionData) parameters.get(0);
                result = actionData.getConnectGroupId();
            }
        } finally {
            this.userEventsLock.unlock();
        }
        return result;
    }

    /**
     * Fails every queued event with the given message, then empties the queue and marks the list
     * mediator done. A refresh fails asynchronously as SdkGroupListError with false as body, a
     * CONNECT as SdkGroupConnectError with the group id as body, and a DISCONNECT as
     * SdkGroupDisconnectError. An empty queue leads to no action. Any exception is logged, and the
     * lock is still released in finally.
     */
    public void rejectUserEvents(SdkErrorMessage errorMessage) {
        this.userEventsLock.lock();
        try {
            if (this.userEventsQueue.size() > 0) {
                logger.i("---rejectUserEvents() called with events size=" + userEventsQueue.size() + " ---");
                if (this.userEventsQueue.get(UserEventType.REFRESH_LIST_GROUPS) != null) {
                    proceedManualUserTriggerOnGroupsListRelatedRequestFailWithIsCancelled(false, errorMessage);
                }
                if (this.userEventsQueue.get(UserEventType.CONNECT) != null) {
                    List<Object> parameters = this.userEventsQueue.get(UserEventType.CONNECT);
                    GroupId groupId = null;
                    if (parameters.size() > 0) {
                        SwitchGroupActionData actionData = (SwitchGroupActionData) parameters.get(0);
                        groupId = actionData.getConnectGroupId();
                    }
                    sendErrorMessage("SdkGroupConnectError", groupId, errorMessage);
                }
                if (this.userEventsQueue.get(UserEventType.DISCONNECT) != null) {
                    // The caller's message object is changed here. The connect error above was
                    // already copied and keeps its transition. The list error runs later on the
                    // main thread and copies the message then, so when a DISCONNECT is also queued
                    // it carries NOT_DEFINED.
                    if (errorMessage != null) {
                        errorMessage.setOnFailureTransition(ISdkProxy.OnFailureTransitionType.NOT_DEFINED);
                    }
                    sendErrorMessage("SdkGroupDisconnectError", null, errorMessage);
                }
                this.userEventsQueue.clear();
                IProgressMediator groupsListMediator = (IProgressMediator) getFacade().retrieveMediator("GroupsListMediator");
                groupsListMediator.actionDoneOk();
            }
        } catch (Exception e) {
            logger.e(" -----Sdkproxy.rejectUserEvents exception " + e);
        } finally {
            this.userEventsLock.unlock();
        }
    }

    /**
     * Replays queued events once the session is free. The queue is copied and cleared under the
     * lock first, so an event queued again during the replay, such as by connectToGroup while
     * still blocked, lands in the now empty queue. A CONNECT is replayed through connectToGroup. A
     * DISCONNECT is only logged, since disconnectFromGroup already told the state machine. HashMap
     * order leaves the replay order of the types unspecified.
     */
    public void processUserEvents() {
        this.userEventsLock.lock();
        try {
            Map<UserEventType, List<Object>> currentEvents = new HashMap<>(this.userEventsQueue);
            this.userEventsQueue.clear();
            logger.i(new StringBuilder().append("---processUserEvents() called with events size=").append(currentEvents.size()).append(" with connectExists=").append(currentEvents.get(UserEventType.CONNECT) != null ? "yes" : "no").append(" ---").toString());
            for (Map.Entry<UserEventType, List<Object>> eventEntry : currentEvents.entrySet()) {
                UserEventType type = eventEntry.getKey();
                if (type == UserEventType.CONNECT) {
                    List<Object> parameters = eventEntry.getValue();
                    if (parameters.size() > 0) {
                        SwitchGroupActionData actionData = (SwitchGroupActionData) parameters.get(0);
                        connectToGroup(actionData.getConnectGroupId(), actionData.getDisconnectGroupId());
                        // When a refresh is also pending, the mediator is left as it is here.
                        if (currentEvents.get(UserEventType.REFRESH_LIST_GROUPS) == null) {
                            IProgressMediator groupsListMediator = (IProgressMediator) getFacade().retrieveMediator("GroupsListMediator");
                            groupsListMediator.actionDoneOk();
                        }
                    }
                } else if (type == UserEventType.DISCONNECT) {
                    logger.d("---disconnect event is not gonna be processed but it exists in queue---");
                } else if (type == UserEventType.REFRESH_LIST_GROUPS) {
                    List<Object> parameters = eventEntry.getValue();
                    if (parameters.size() > 0) {
                        GroupsListLoadInfo info = (GroupsListLoadInfo) parameters.get(0);
                        if (info.getTriggerType() == ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER) {
                            // The two-argument overload is used, so the queued page count and skip
                            // are not reused; listGroups recomputes them for a full refresh.
                            listGroups(info.getTriggerType(), info.isShowsProgressIndicator());
                        }
                    }
                }
            }
            // An empty queue still closes the list mediator's progress.
            if (currentEvents.size() == 0) {
                IProgressMediator groupsListMediator = (IProgressMediator) getFacade().retrieveMediator("GroupsListMediator");
                groupsListMediator.actionDoneOk();
            }
        } catch (Exception e) {
            logger.e("-processUserEvents exception= " + e);
        } finally {
            this.userEventsLock.unlock();
        }
    }

    // ======= ERROR HANDLING ========

    @Override
    public void informAboutFailedGroupsListRelatedRequest(SdkErrorMessage errorMessage) {
        // Picks the notification by reachability: with a reachable network the service is reported
        // unreachable, otherwise the error is reported as no network.
        sendNotification(isNetworkReachable() ? "SdkRequestErrorServiceUnreachable" : "SdkRequestErrorNoNetwork", errorMessage);
    }

    /**
     * Posted to the main thread; isCancelled becomes the error's body.
     */
    public void proceedManualUserTriggerOnGroupsListRelatedRequestFailWithIsCancelled(final boolean isCancelled, final SdkErrorMessage errorMessage) {
        processAsyncInMainThread(new Runnable() {

            public void run() {
                sendErrorMessage("SdkGroupListError", isCancelled, errorMessage);
            }
        });
    }

    // ==========  MEDIA STUFF ============

    @Override
    public void startMediaSharingOnGroup(GroupId groupId, List<IPhotoInfo> photoInfosToUpload, int selectedIndex) {
        // Photo sharing goes through the sharing state machine with the photos and the index of
        // the selected one.
        getSharingSessionStateMachine().startOnGroup(groupId, photoInfosToUpload, selectedIndex);
    }

    /**
     * Cancels uploads and clears their cache, passing false.
     */
    @Override
    public void cancelUploadingPhotos() {
        this.sharePhotosProxy.cancelUploadingPhotosAndClearCache(false);
    }

    @Override
    public void continuePhotoSharingOnGroup(GroupId groupId, List<IPhotoInfo> photoInfosToUpload, int selectedIndex) {
        getSharingSessionStateMachine().continueSharingOnGroup(groupId, photoInfosToUpload, selectedIndex);
    }

    @Override
    public void startMediaSharingOnGroup(GroupId groupId, VideoRenderer.Callbacks videoRenderer) {
        // The local renderer is set before the state machine starts video sharing;
        // startSharingLiveVideoInRenderer keeps the same order.
        this.mediaProxy.setupCurrentLocalVideoInRender(videoRenderer);
        getSharingSessionStateMachine().startWithVideoSharingOnGroup(groupId);
    }

    @Override
    public void pauseMediaSharingOnGroup(GroupId groupId) {
        getSharingSessionStateMachine().pauseMediaSharing();
    }

    @Override
    public void resumeMediaSharingOnGroup(GroupId groupId) {
        getSharingSessionStateMachine().resumeMediaSharing();
    }

    @Override
    public void endMediaSharingOnGroup(GroupId groupId) {
        getSharingSessionStateMachine().endSessionWithGroupId(groupId);
    }

    @Override
    public void photoSharingSessionChangedWithSelectedPhotoAtIndex(int selectedIndex) {
        getSharingSessionStateMachine().photoToShareSelectedAtIndex(selectedIndex);
    }

    @Override
    public void shareGroupPhoto(SharedMediaInfo sharedMediaInfo, int photoIndex, GroupId groupId) {
        getSharingSessionStateMachine().shareCreatedPhotoWithInfo(sharedMediaInfo, groupId, photoIndex);
    }

    @Override
    public void startSharingLiveVideoInRenderer(VideoRenderer.Callbacks videoRenderer) {
        this.mediaProxy.setupCurrentLocalVideoInRender(videoRenderer);
        getSharingSessionStateMachine().shareLiveVideo();
    }

    @Override
    public Bitmap getResizedBitmap(Uri photoUri) {
        // The maximum side is the configured sharing width, truncated to int.
        int maxPhotoSideLength = (int) this.configurationsProxy.getSettingsData().getSharingPhotoMaxWidth();
        return PhotoUploadTask.getResizedBitmap(photoUri, this.context, maxPhotoSideLength, null, null);
    }

    @Override
    public void retrieveSharedPhoto(SharedMediaInfo sharedMediaInfo, GroupId groupId, IPictureLoadListener loadListener) {
        // Only the small picture of the shared photo is fetched, and cancelSharedPhotoRetrieval
        // cancels by the same small picture.
        this.sharePhotosProxy.getSharedPhotoForPicture(sharedMediaInfo.getSharedPhoto().getSmallPicture(), loadListener);
    }

    @Override
    public void cancelSharedPhotoRetrieval(SharedMediaInfo pictureInfo, GroupId groupId) {
        this.sharePhotosProxy.cancelDownloadingSharedPhotoForPicture(pictureInfo.getSharedPhoto().getSmallPicture());
    }

    @Override
    public void playSharedVideo(SharedMediaInfo mediaInfo, GroupId groupId, VideoRenderer.Callbacks videoRenderer, EglBase.Context renderEGLContext) {
        logger.d("-playSharedVideo called-");
        // Only attaches the remote renderer; cancelPlayingSharedVideo detaches it by passing
        // nulls.
        this.mediaProxy.setupCurrentRemoteVideoInRender(videoRenderer, renderEGLContext);
    }

    @Override
    public void cancelPlayingSharedVideo(SharedMediaInfo mediaInfo, GroupId groupId) {
        logger.d("-cancelPlayingSharedVideo called-");
        this.mediaProxy.setupCurrentRemoteVideoInRender(null, null);
    }

    @Override
    public void setUseBackCamera(boolean useBackCamera) {
        this.mediaProxy.setUseBackCamera(useBackCamera);
    }

    @Override
    public void switchBackFrontCameras() {
        this.mediaProxy.switchBackFrontCameras();
    }

    /**
     * Creates one module per search type on first use and reuses it afterwards; NOT_DEFINED
     * returns null.
     */
    public SearchModule searchModuleByType(SearchModule.SearchType type) {
        SearchModule result;
        if (type == SearchModule.SearchType.NOT_DEFINED) {
            result = null;
        } else {
            result = this.searchModules.get(type);
            if (result == null) {
                result = new SearchModule(getFacade(), type);
                this.searchModules.put(type, result);
            }
        }
        return result;
    }

    @Override
    public void startSearchInMyGroups(String queryString) {
        searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).startSearch(queryString, null);
    }

    @Override
    public void loadNextPageForSearchInMyGroups(String queryString) {
        searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).loadNextPageForSearch(queryString, null);
    }

    /**
     * The stop methods also create their module when it was never used, as happens on logout.
     */
    @Override
    public void stopMyGroupsSearch() {
        searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).stopSearch();
    }

    @Override
    public void startSearchInPublicGroups(String queryString, String organizationId) {
        searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).startSearch(queryString, organizationId);
    }

    @Override
    public void loadNextPageForSearchInPublicGroups(String queryString, String organizationId) {
        searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).loadNextPageForSearch(queryString, organizationId);
    }

    @Override
    public void stopPublicGroupsSearch() {
        searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).stopSearch();
    }

    @Override
    public void startSearchUsers(String queryString, String organizationId) {
        searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).startSearch(queryString, organizationId);
    }

    @Override
    public void loadNextPageForSearchUsers(String queryString, String organizationId) {
        searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).loadNextPageForSearch(queryString, organizationId);
    }

    @Override
    public void stopUsersSearch() {
        searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).stopSearch();
    }

    @Override
    public void startSearchOrganizations(String queryString) {
        searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).startSearch(queryString, null);
    }

    @Override
    public void loadNextPageForSearchOrganizations(String queryString) {
        searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).loadNextPageForSearch(queryString, null);
    }

    @Override
    public void stopOrganizationsSearch() {
        searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).stopSearch();
    }

    // =================================== GROUP INFO RETRIEVAL ========================================================

    @Override
    public void getGroupDetailsById(final GroupId groupId) {
        // Turns the listener result into notifications on the main thread. A group becomes
        // SdkGroupInfoReceivedNotification. An error is switched to the SHOW_DIALOG transition and
        // sent with its error type as the notification type. With neither, nothing is sent.
        getGroupDetailsById(groupId, new ISdkProxy.onGroupDetailsReceivedListener() {

            @Override
            public void onGroupDetailsReceived(final SdkGroup sdkGroup, final SdkErrorMessage errorMessage) {
                processAsyncInMainThread(new Runnable() {

                    public void run() {
                        if (sdkGroup != null) {
                            sendNotification("SdkGroupInfoReceivedNotification", sdkGroup);
                        } else {
                            if (errorMessage != null) {
                                errorMessage.setOnFailureTransition(ISdkProxy.OnFailureTransitionType.SHOW_DIALOG);
                                sendNotification("SdkGetGroupInfoErrorNotification", errorMessage, errorMessage.getErrorType());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Tries, in order: the main cache without the one-on-one fallback; the database when there is
     * no network; otherwise the API. The listener is called synchronously on the first two paths
     * and from the API response on the last. The API request runs on the main thread, posted when
     * called from another thread and run at once when already there.
     */
    public void getGroupDetailsById(final GroupId groupId, final onGroupDetailsReceivedListener listener) {
        SdkGroup sdkGroup = currentGroupInfoById(groupId, false);
        if (sdkGroup != null && sdkGroup.getGroup() != null) {
            if (listener != null) {
                listener.onGroupDetailsReceived(sdkGroup, null);
            }
        } else if (!isNetworkReachable()) {
            loadGroupFromDatabaseById(groupId, listener);
        } else {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    apiProxy.getGroupByGroupId(groupId, new onGroupDetailsReceivedListener() {

                        @Override
                        public void onGroupDetailsReceived(SdkGroup sdkGroup, SdkErrorMessage errorMessage) {
                            // When the request fails and the network is gone by now, the database
                            // result is delivered instead of the error.
                            if (errorMessage != null) {
                                logger.d("onGroupDetailsReceived error: " + errorMessage);
                                if (!isNetworkReachable()) {
                                    loadGroupFromDatabaseById(groupId, listener);
                                    // we return to make sure we don't call `listener.onGroupDetailsReceived` twice, 
                                    // in case data is found in local database
                                    return;
                                }
                            }
                            if (listener != null) {
                                listener.onGroupDetailsReceived(sdkGroup, errorMessage);
                                // A group the main cache does not hold is kept as a temporary
                                // group, subject to the membership rule of saveTempGroupInfo.
                                if (sdkGroup != null && !groupInfoExistsWithId(groupId)) {
                                    saveTempGroupInfo(sdkGroup);
                                }
                            }
                        }
                    });
                }
            };
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // schedule it
                processAsyncInMainThread(runnable);
            } else {
                // or run immediately 
                runnable.run();
            }
        }
    }

    /**
     * A missing group is reported to the listener as an error with the text no group in db and the
     * group id as body.
     */
    final void loadGroupFromDatabaseById(final GroupId groupId, onGroupDetailsReceivedListener listener) {
        SdkGroup sdkGroup = this.mainDatabaseProxy.getGroupDetailsById(groupId);
        if (sdkGroup == null) {
            if (listener != null) {
                SdkErrorMessage errorMessage = createErrorMessageWithMessage("no group in db", groupId, ISdkProxy.OnFailureTransitionType.NOT_DEFINED, ISdkProxy.SdkFailureType.GENERAL, "SdkGeneralErrorType");
                listener.onGroupDetailsReceived(null, errorMessage);
            }
        } else if (listener != null) {
            listener.onGroupDetailsReceived(sdkGroup, null);
        }
    }

    /**
     * Applies the push data when the group is not cached yet, or when a positive incoming sort
     * order is above the group's own. A group with sort order 10 and incoming 12 gets 12 and the
     * new last-message date, is cached and triggers a local dump. Incoming 8 for a cached group
     * changes nothing. A null or non-positive sort order is never written.
     */
    public void updateGroupDetails(SdkGroup sdkGroup, Long sortOrder, DateTime lastMessageAt) {
        if (sdkGroup != null) {
            GroupId groupId = sdkGroup.getGroup().getGroupId();
            if (groupInfoExistsWithId(groupId) == false || (sortOrder != null && sortOrder > 0 && sdkGroup.getGroup().getSortOrder() < sortOrder)) {
                if (sortOrder != null && sortOrder > 0) {
                    sdkGroup.getGroup().setSortOrder(sortOrder);
                }
                if (lastMessageAt != null) {
                    sdkGroup.getGroup().setLastMessageAt(lastMessageAt);
                }
                updateCurrentGroupsWithGroup(sdkGroup);
                sendGroupsLocalDump();
            }
        }
    }

    @Override
    public void joinToGroup(GroupId groupId) {
        this.apiProxy.joinGroup(groupId);
    }

    @Override
    public void askToJoinGroup(GroupId groupId) {
        this.apiProxy.askToJoinGroup(groupId);
    }

    @Override
    public void answerJoinGroupRequest(GroupId groupId, UserId userId, boolean approveRequest) {
        this.apiProxy.answerJoinGroupRequest(groupId, userId, approveRequest);
    }

    @Override
    public void listPendingUsers(GroupId groupId) {
        this.apiProxy.listPendingUsers(groupId);
    }

    // ========================= 1 on 1 group stuff ===================================

    @Override
    public void openOneOnOneGroupWithUser(User user) {
        // Looks for a cached non-SILENCE ONE_ON_ONE group with more than one user that contains
        // the given user. A hit is announced as SdkOneOnOneGroupInfoReceivedNotification on the
        // main thread. Otherwise the API is asked to get or create the group, passing true.
        List<SdkGroup> internalGroups;
        this.groupsAccessLock.lock();
        internalGroups = new ArrayList<>(this.groupsDictionary.values());
        this.groupsAccessLock.unlock();
        SdkGroup oneOnOneGroup = null;
        for (SdkGroup sdkGroup : internalGroups) {
            if (!sdkGroup.isSilenceGroup() && sdkGroup.getGroup() != null && sdkGroup.getGroup().getUsers().size() > 1 && sdkGroup.getGroup().getType() == Group.GroupType.ONE_ON_ONE && sdkGroup.getGroup().userInGroupById(user.getUserId()) != null) {
                oneOnOneGroup = sdkGroup;
                break;
            }
        }
        if (oneOnOneGroup != null) {
            final SdkGroup finalGroup = oneOnOneGroup;
            processAsyncInMainThread(new Runnable() {

                public void run() {
                    sendNotification("SdkOneOnOneGroupInfoReceivedNotification", finalGroup);
                }
            });
        } else {
            this.apiProxy.getOrCreateOneOnOneGroup(user.getUserId(), true);
        }
    }

    // ================ NEED TO SYNC ORGANIZATIONS USERS GROUPS STUFF GROUPS ===============

    @Override
    public void listPublicGroups(boolean includeFixedSizeLists, int skipAmountOfGroups) {
        // Public groups, organization users and organizations are each requested as one manual
        // page without a progress indicator. For users and organizations, the skip-groups field
        // carries the number of users or organizations to skip.
        GroupsListLoadInfo info = new GroupsListLoadInfo();
        info.setTriggerType(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER);
        info.setShowsProgressIndicator(false);
        info.setLoadPagesNumber(1);
        info.setSkipGroupsNumber(skipAmountOfGroups);
        this.apiProxy.listPublicGroups(includeFixedSizeLists, false, info);
    }

    @Override
    public void listOrganizationUsers(String organizationId, int skipAmountOfUsers) {
        GroupsListLoadInfo info = new GroupsListLoadInfo();
        info.setTriggerType(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER);
        info.setShowsProgressIndicator(false);
        info.setLoadPagesNumber(1);
        info.setSkipGroupsNumber(skipAmountOfUsers);
        this.apiProxy.listOrganizationUsers(organizationId, info);
    }

    @Override
    public void listOrganizations(int skipNumber) {
        GroupsListLoadInfo info = new GroupsListLoadInfo();
        info.setTriggerType(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER);
        info.setShowsProgressIndicator(false);
        info.setLoadPagesNumber(1);
        info.setSkipGroupsNumber(skipNumber);
        this.apiProxy.listOrganizations(info);
    }

    /**
     * Adds the id only once; duplicates are ignored.
     */
    public void queueUserAddedRefreshForGroup(GroupId groupId) {
        if (!this.groupUserAddedToQueue.contains(groupId)) {
            this.groupUserAddedToQueue.add(groupId);
        }
    }

    /**
     * Copies and clears the queue before processing, so ids queued during processing wait for the
     * next run.
     */
    private void processUserAddedQueue() {
        List<GroupId> queue = new ArrayList<>(this.groupUserAddedToQueue);
        this.groupUserAddedToQueue.clear();
        for (GroupId groupId : queue) {
            updateDatabaseWithUserAddedGroup(groupId);
        }
    }

    public void updateDatabaseWithUserAddedGroup(final GroupId groupId) {
    }

    // ================ NEED TO SYNC GROUP CHAT STUFF ===============

    private void createChatProxy() {
        // Requires a logged-in user. The chat proxy is built from that user's jabber id and
        // password and the configured XMPP host, stored in the reference and then registered with
        // the facade.
        User loggedInUser = loggedInUser();
        Facade facade = getFacade();
        XMPPChatProxy chatProxy = new XMPPChatProxy(facade, loggedInUser.getJabberId(), loggedInUser.getJabberPassword(), this.apiConfiguration.getXmppStreamHostName());
        this.mXMPPChatProxy.set(chatProxy);
        facade.registerProxy(chatProxy);
    }

    /**
     * Does nothing when a chat proxy already exists. Otherwise it creates one and connects, then
     * 300 ms later on the main thread drains the chat-history and user-added queues.
     */
    public void startChatConnection() {
        if (this.mXMPPChatProxy.get() == null) {
            startChatConnectionAndJoinToRoom(null);
            processAsyncInMainThread(new Runnable() {

                @Override
                public void run() {
                    processChatModuleHistoryRefreshQueue();
                    processUserAddedQueue();
                }
            }, 300);
        }
    }

    /**
     * Creates the chat proxy if needed, then joins the given room or, when the room is null, just
     * connects.
     */
    private void startChatConnectionAndJoinToRoom(GroupChatRoom room) {
        if (this.mXMPPChatProxy.get() == null) {
            createChatProxy();
        }
        if (room != null) {
            this.mXMPPChatProxy.get().joinToGroupChatRoom(room);
        } else {
            this.mXMPPChatProxy.get().connect();
        }
    }

    /**
     * Schedules the background disconnect only while the app is in the background and a chat proxy
     * exists with no pending out-of-band history tasks.
     */
    public void stopChatConnectionIfNeeded(String logMessage) {
        if (Foreground.get().isBackground()) {
            XMPPChatProxy proxy = this.mXMPPChatProxy.get();
            logger.d("-stopChatConnectionIfNeeded- " + logMessage + " (we're background)");
            if (proxy != null && proxy.getLoadOOBHistoryTasksSize() == 0) {
                logger.d("-stopChatConnectionIfNeeded- " + logMessage + " (we're background and no histories)");
                stopChatConnectionOnBackground(false);
            }
        }
    }

    /**
     * Schedules a disconnect 20,000 ms later. A task that is already pending is kept, unless
     * forceRestartTimer is true, in which case it is cancelled and replaced.
     */
    public void stopChatConnectionOnBackground(boolean forceRestartTimer) {
        logger.d("-stopChatConnectionOnBackground with force restart timer: " + forceRestartTimer);
        if (forceRestartTimer || this.stopChatConnectionTask == null) {
            logger.d("-stopChatConnectionTask: going to recreate task-");
            invalidateStopChatConnectionTask();
            this.stopChatConnectionTask = new TimerTask() {

                public void run() {
                    logger.d("-stopChatConnectionTask entered runnable-");
                    // Runs on the timer thread and checks the background state again, so a return
                    // to the foreground in the meantime leaves the connection open.
                    if (mXMPPChatProxy.get() != null && Foreground.get().isBackground()) {
                        logger.d("-stopChatConnectionTask triggered -> disconnect-");
                        mXMPPChatProxy.get().disconnect();
                    }
                    // The field is cleared so that the next call can schedule a new task.
                    stopChatConnectionTask = null;
                }
            };
            this.timer.schedule(this.stopChatConnectionTask, 20000);
        }
    }

    /**
     * Cancels a pending background disconnect, then reinitializes the chat stream, passing true,
     * when it is not connected.
     */
    public void startChatConnectionOnForeground() {
        invalidateStopChatConnectionTask();
        if (this.mXMPPChatProxy.get() != null && !this.mXMPPChatProxy.get().isStreamConnected()) {
            logger.d("-startChatConnectionOnForeground -> reinitializeStreamConnection-");
            this.mXMPPChatProxy.get().reinitializeStreamConnection(true);
        }
    }

    /**
     * A cancelled task is also forgotten, so that stopChatConnectionOnBackground can schedule a
     * new one.
     */
    private void invalidateStopChatConnectionTask() {
        if (this.stopChatConnectionTask != null) {
            this.stopChatConnectionTask.cancel();
            this.stopChatConnectionTask = null;
        }
    }

    /**
     * Adds the id only once; startChatConnection drains the queue shortly after connecting.
     */
    public void queueChatModuleHistoryRefreshForGroup(GroupId groupId) {
        if (!this.groupChatModulesRefreshQueue.contains(groupId)) {
            this.groupChatModulesRefreshQueue.add(groupId);
        }
    }

    /**
     * Copies and clears the queue, keeps only ids that currentGroupInfoById still finds, and syncs
     * their history. If the chat proxy is still missing, syncGroupsChatHistoryForGroups puts them
     * back in the queue.
     */
    public void processChatModuleHistoryRefreshQueue() {
        List<GroupId> queue = new ArrayList<>(this.groupChatModulesRefreshQueue);
        this.groupChatModulesRefreshQueue.clear();
        List<SdkGroup> list = new ArrayList<>();
        logger.d("processChatModuleHistoryRefreshQueue: with size " + queue.size());
        for (GroupId groupId : queue) {
            SdkGroup sdkGroup = currentGroupInfoById(groupId);
            if (sdkGroup != null) {
                list.add(sdkGroup);
            }
        }
        if (!list.isEmpty()) {
            syncGroupsChatHistoryForGroups(list);
        }
    }

    /**
     * Looks for the group in the cache with the one-on-one fallback, then in the temporary map,
     * then in the database, whose hit is saved as a temporary group. Only when all three miss is
     * it fetched through getGroupDetailsById, and a failure there is just logged.
     */
    @Override
    public void joinGroupChat(GroupId groupId) {
        SdkGroup sdkGroup = currentGroupInfoById(groupId);
        if (sdkGroup == null) {
            sdkGroup = tempGroupInfoById(groupId);
        }
        if (sdkGroup == null) {
            sdkGroup = this.mainDatabaseProxy.getGroupDetailsById(groupId);
            if (sdkGroup != null) {
                saveTempGroupInfo(sdkGroup);
            }
        }
        if (sdkGroup != null) {
            joinToGroupChat(sdkGroup);
        } else {
            getGroupDetailsById(groupId, new ISdkProxy.onGroupDetailsReceivedListener() {

                public void onGroupDetailsReceived(SdkGroup sdkGroup, SdkErrorMessage errorMessage) {
                    if (sdkGroup == null) {
                        logger.d("cant join to group chat : no sdk group");
                    } else {
                        joinToGroupChat(sdkGroup);
                    }
                }
            });
        }
    }

    /**
     * Requires a logged-in user. Without a chat proxy, the connection is started by joining this
     * room.
     */
    private void joinToGroupChat(SdkGroup sdkGroup) {
        User loggedInUser = loggedInUser();
        GroupChatRoom chatRoom = new GroupChatRoom(sdkGroup.getGroup(), loggedInUser.getUserId());
        XMPPChatProxy chatProxy = this.mXMPPChatProxy.get();
        if (chatProxy == null) {
            logger.d("---- startChatAndJoinToRoom ---");
            startChatConnectionAndJoinToRoom(chatRoom);
        } else {
            logger.d("---- joinToGroupChatRoom ---");
            chatProxy.joinToGroupChatRoom(chatRoom);
        }
    }

    @Override
    public void leaveGroupChat(GroupId groupId) {
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            chatProxy.leaveGroupChat(groupId);
        }
    }

    @Override
    public void sendChatMessage(GroupId groupId, String message) {
        // This and the other chat actions here do nothing when no chat proxy exists.
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            chatProxy.sendMessage(groupId, message);
        }
    }

    @Override
    public void resendChatMessage(GroupId groupId, ChatMessage message) {
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            chatProxy.resendChatMessage(groupId, message);
        }
    }

    @Override
    public void loadMoreMessagesFromHistory(final GroupId groupId, int existingHistorySize) {
        logger.d("-loadMoreMessagesFromHistory-");
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            // Cached history pages are sent as SdkGroupChatReceivedHistoryMessages with the
            // more-page type.
            chatProxy.loadHistory(groupId, existingHistorySize, new XMPPChatProxy.CachedHistoryLoadingListener() {

                @Override
                public void onCachedHistoryLoaded(List<ChatMessage> chatMessages) {
                    ChatHistory history = new ChatHistory(groupId);
                    history.setMessages(chatMessages);
                    sendNotification("SdkGroupChatReceivedHistoryMessages", history, "SdkGroupChatHistoryMorePageType");
                }
            });
        }
    }

    @Override
    public void sendUserState(GroupId groupId, ChatState chatState) {
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            chatProxy.sendUserState(groupId, chatState);
        }
    }

    @Override
    public void sendMediaMessage(MediaMessage mediaMessage) {
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            chatProxy.sendMediaMessage(mediaMessage);
        }
    }

    @Override
    public void reDownloadMediaMessage(GroupId groupId, ChatMessage message) {
        XMPPChatProxy chatProxy = getXMPPChatProxy();
        if (chatProxy != null) {
            chatProxy.reDownloadMediaMessage(groupId, message);
        }
    }

    /**
     * Does nothing without a logged-in user. Without a chat proxy the groups are queued for later;
     * with one, out-of-band history is loaded for the rooms whose JID is neither null nor empty.
     */
    public void syncGroupsChatHistoryForGroups(List<SdkGroup> sdkGroups) {
        User loggedInUser = loggedInUser();
        if (loggedInUser != null) {
            if (this.mXMPPChatProxy.get() == null) {
                for (SdkGroup sdkGroup : sdkGroups) {
                    queueChatModuleHistoryRefreshForGroup(sdkGroup.getGroup().getGroupId());
                }
            } else {
                List<GroupChatRoom> chatRooms = new ArrayList<>();
                for (SdkGroup sdkGroup : sdkGroups) {
                    GroupChatRoom chatRoom = new GroupChatRoom(sdkGroup.getGroup(), loggedInUser.getUserId());
                    if (!Strings.isNullOrEmpty(chatRoom.getRoomJID())) {
                        chatRooms.add(chatRoom);
                    }
                }
                if (!chatRooms.isEmpty()) {
                    this.mXMPPChatProxy.get().loadOOBHistoryForRooms(chatRooms);
                }
            }
        }
    }

    /**
     * Returns null without a logged-in user. Otherwise returns rooms for the sorted cached groups,
     * SILENCE excluded, whose JID is neither null nor empty.
     */
    public List<GroupChatRoom> chatRoomsForAllGroups() {
        User loggedInUser = loggedInUser();
        List<GroupChatRoom> chatRooms;
        if (loggedInUser == null) {
            chatRooms = null;
        } else {
            List<SdkGroup> sdkGroups;
            this.groupsAccessLock.lock();
            List<SdkGroup> internalGroups = new ArrayList<>(this.groupsDictionary.values());
            this.groupsAccessLock.unlock();
            SdkGroup silenceGroup = SdkGroup.SILENCE;
            internalGroups.remove(silenceGroup);
            sdkGroups = SdkGroup.sortedGroups(internalGroups);
            chatRooms = new ArrayList<>();
            for (SdkGroup sdkGroup : sdkGroups) {
                GroupChatRoom chatRoom = new GroupChatRoom(sdkGroup.getGroup(), loggedInUser.getUserId());
                if (!Strings.isNullOrEmpty(chatRoom.getRoomJID())) {
                    chatRooms.add(chatRoom);
                }
            }
        }
        return chatRooms;
    }

    // =================================== INTERNAL STUFF ==========================================================

    public enum UserEventType {
        /**
         * Keys of userEventsQueue; queueUserEvent ignores NOT_DEFINED.
         */
        NOT_DEFINED, CONNECT, DISCONNECT, REFRESH_LIST_GROUPS
    }
}
