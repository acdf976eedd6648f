/*
 * Drives one group connection through the states of its state-machine context. It is both the
 * machine's action target and the entry point that turns server, SIP-address and media callbacks
 * into transitions. Incoming events are filtered by group id and passed to the context. The
 * context then calls methods here that start and cancel okhttp calls through the API proxy,
 * connect or drop media through the media proxy, play sounds, run timers and post state updates
 * through the PureMVC facade. These methods share the current and previous group ids, the pending
 * calls, the media retry bookkeeping and one countdown used by both the connection-delay and
 * temporary-disconnect timers. The delay timer and both auto-disconnect timers post their
 * transitions to the main thread.
 */
package com.belravan.client.sdk.internal.sdkGroupFSM;

import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import co.pridania.budrtcclient.BudRTCICEServer;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkConfigurationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SdkNotificationBody;
import com.belravan.client.sdk.dataobjects.group.BalancerInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserSessionState;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.ApiUtil;
import com.belravan.client.sdk.internal.HandleConnectDisconnectProxy;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.IMediaProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.util.Logger;
import com.belravan.client.sdk.util.LoggerPrintStream;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.joda.time.DateTime;
import org.puremvc.java.multicore.interfaces.IFacade;

public class SdkGroupFSMProxy implements ISdkGroupFSMProxy {
    /**
     * Tick interval in milliseconds for the temporary-disconnect countdown; a 10-second timeout
     * gives the listener roughly twenty ticks.
     */
    public static final int COUNT_DOWN_INTERVAL = 500;
    /**
     * Ids of the state-machine states, cached in the constructor so that state checks compare
     * getState().getId() against plain ints.
     */
    private final int disconnectedStateId;
    private final int delayedConnectionStateId;
    private final int serverSIPAddressReceivingStateId;
    private final int mediaChannelConnectingStateId;
    private final int connectedStateId;
    private final int disconnectingStateId;
    private final int mediaChannelDisconnectedStateId;
    private final int temporaryDisconnectedStateId;
    /**
     * Each timer owns its own single-thread scheduled executor. Invalidating a timer calls
     * shutdownNow and nulls the field, so a null field means no timer is pending.
     */
    private ScheduledExecutorService autoDisconnectExecutorService;
    private ScheduledExecutorService leftAloneAutoDisconnectExecutorService;
    private ScheduledExecutorService delayedConnectionExecutorService;
    /**
     * Remaining seconds, shared by the connection-delay and temporary-disconnect timers. Each
     * start overwrites it and each invalidate or finish sets it back to 0, so the value reflects
     * whichever timer last wrote it.
     */
    private int countdownSeconds;
    private int delayedConnectionTime;
    private int temporaryDisconnectTimeout;
    private CountDownTimer temporaryDisconnectCountDownTimer;
    private ScheduledExecutorService connectedTimeCounterExecutorService;
    private int connectedTimeSeconds;
    private SdkConfigurationData.RemainingTimeListener temporaryDisconnectRemainingTimeListener;
    private SdkConfigurationData.RemainingTimeListener connectionDelayRemainingTimeListener;
    private SdkConfigurationData.RemainingTimeListener connectedTimeCounterListener;
    /**
     * Per-attempt media connect timeouts in seconds, indexed by mediaRetriesCounter.
     * setMediaConnectTimeouts keeps mediaConnectTimeoutsSize in step with the list.
     */
    private int mediaConnectTimeoutsSize;
    private List<Float> mediaConnectTimeouts;
    /**
     * Overall window in seconds, counted from the first media connect attempt, during which a
     * retry may still start; canStartMediaConnectionRetry reads it.
     */
    private float mediaConnectRetriesTotalTime ;
    /**
     * Defaults: three attempts of 7, 7 and 12 seconds inside a 25-second retry window.
     */
    private static final float[] MEDIA_CONNECT_TIMEOUTS = { 7f, 7f, 12f };
    private static final float MEDIA_CONNECT_RETRIES_TOTAL_TIME = 25f;
    /**
     * Reason for the latest temporary disconnect, reported with TEMPORARY_DISCONNECTED and
     * TEMPORARY_RECONNECTING updates and set back to UNKNOWN by
     * resetTempDisconnectStateTransitionReason.
     */
    private final AtomicReference<Group.ConnectionStateTransitionReason> lastTempDisconnectStateTransitionReason;
    /**
     * Retry bookkeeping: the start time of the first media connect in the current run (set once in
     * connectToMediaChannel), the number of retries made, and whether the last attempt ended by
     * timeout. resetMediaRetriesAdditionalInfo clears all three.
     */
    private DateTime firstMediaConnectStartDate;
    private int mediaRetriesCounter;
    private boolean isLastMediaConnectionTimedOut;
    /**
     * Snapshot of the state left before a reconnect and whether the group was live then;
     * notifyAboutConnectedState reads it to decide whether to start the left-alone timer.
     */
    private final AtomicReference<MediaStateInfo> prevMediaStateInfo;
    /**
     * Used to post timer results and delayed error reports onto the main thread.
     */
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Group the machine currently handles; it is set to GroupId.SILENCE on a full disconnect.
     */
    private final AtomicReference<GroupId> groupId;
    /**
     * Group being left while groupId has already moved on. Disconnect callbacks accept it, and
     * startServerDisconnectOperation sends its request to it.
     */
    private final AtomicReference<GroupId> disconnectingPrevGroupId;
    /**
     * In-flight okhttp calls, kept so they can be cancelled. cancelOperation clears a slot only if
     * the slot still holds the call it cancelled.
     */
    private final AtomicReference<Call> connectCall;
    private final AtomicReference<Call> disconnectCall;
    private final AtomicReference<Call> receiveSIPAddressCall;
    private final AtomicReference<Call> changeMuteStateCall;
    /**
     * Held weakly. Every use calls get() without a null check, so the SDK proxy and the facade
     * must outlive this object.
     */
    private WeakReference<SdkProxy> sdkProxy;
    /**
     * Media connect data last computed by groupConnectData and returned by latestConnectData.
     */
    private Map<String, Object> lastConnectData;
    /**
     * True from setReconnectingState until the next connected notification or full reset. While it
     * is set, the connecting states are reported as TEMPORARY_RECONNECTING.
     */
    boolean afterReconnecting;
    private Logger logger = new Logger(this);
    private SdkGroupFSMContext _fsm;
    /**
     * Cache of the last isUserAloneInGroup result, returned by latestUserAloneResult without
     * recomputing it.
     */
    boolean isUserAloneInGroup;

    /**
     * Error type and failure type of the last failed server connection, read when the client is
     * told about a connect or disconnect failure.
     */
    private final AtomicReference<String> lastServerConnectionErrorType;

    private final AtomicReference<ISdkProxy.SdkFailureType> lastServerConnectionSdkFailureType;

    WeakReference<IFacade> facade;

    /**
     * Set to true once updateConnectedGroupWithConnectionInfo runs and to false on reset. It gates
     * sending the mute state to the server and answers isUserServerConnected.
     */
    private final AtomicBoolean isServerConnectOperationSucceeded;
    /**
     * Volatile, so a write from one thread is seen by readers on another thread; only the setter
     * changes it here.
     */
    private volatile boolean connectionEstablishedOnce;

    /**
     * Builds the proxy for one group. It creates every atomic holder, binds a new state-machine
     * context to this object with its debug output sent to the logger, copies the default timeouts
     * and caches the state ids.
     */
    public SdkGroupFSMProxy(SdkProxy sdkProxy, IFacade facade, GroupId groupId) {
        prevMediaStateInfo = new AtomicReference<>();
        // Starts as UNKNOWN, so temporary-state updates never carry a null reason.
        lastTempDisconnectStateTransitionReason = new AtomicReference<>(Group.ConnectionStateTransitionReason.UNKNOWN);
        isServerConnectOperationSucceeded = new AtomicBoolean();
        this.groupId = new AtomicReference<>();
        this.disconnectingPrevGroupId = new AtomicReference<>();
        connectCall = new AtomicReference<>();
        disconnectCall = new AtomicReference<>();
        receiveSIPAddressCall = new AtomicReference<>();
        changeMuteStateCall = new AtomicReference<>();

        lastServerConnectionErrorType = new AtomicReference<>();
        lastServerConnectionSdkFailureType = new AtomicReference<>();

        this.sdkProxy = new WeakReference<>(sdkProxy);
        this.facade = new WeakReference<>(facade);

        this.groupId.set(groupId);

        // The context is created with this object as its action target, so transitions call back
        // into the start, cancel and notify methods below.
        _fsm = new SdkGroupFSMContext(this);
        LoggerPrintStream loggerPrintStream = new LoggerPrintStream(logger);
        _fsm.setDebugStream(loggerPrintStream);
        _fsm.setDebugFlag(true);

        countdownSeconds = 0;
        delayedConnectionTime = 0;
        temporaryDisconnectTimeout = 0;
        connectedTimeSeconds = 0;
        // The defaults are copied into a mutable list, so setMediaConnectTimeouts can later swap
        // in another list.
        mediaConnectTimeoutsSize = MEDIA_CONNECT_TIMEOUTS.length;
        mediaConnectTimeouts = new ArrayList<Float>();
        for (int i = 0; i < mediaConnectTimeoutsSize; i++) {
            mediaConnectTimeouts.add(MEDIA_CONNECT_TIMEOUTS[i]);
        }
        mediaConnectRetriesTotalTime = MEDIA_CONNECT_RETRIES_TOTAL_TIME;

        this.disconnectedStateId = SdkGroupFSMContext.SdkGroupMap.Disconnected.getId();
        this.delayedConnectionStateId = SdkGroupFSMContext.SdkGroupMap.DelayedConnection.getId();
        this.serverSIPAddressReceivingStateId = SdkGroupFSMContext.SdkGroupMap.ServerSIPAddressReceiving.getId();
        this.mediaChannelConnectingStateId = SdkGroupFSMContext.SdkGroupMap.MediaChannelConnecting.getId();
        this.connectedStateId = SdkGroupFSMContext.SdkGroupMap.Connected.getId();
        this.disconnectingStateId = SdkGroupFSMContext.SdkGroupMap.Disconnecting.getId();
        this.mediaChannelDisconnectedStateId = SdkGroupFSMContext.SdkGroupMap.MediaChannelDisconnected.getId();
        this.temporaryDisconnectedStateId = SdkGroupFSMContext.SdkGroupMap.TemporaryDisconnected.getId();
    }

    public GroupId getGroupId() {
        return groupId.get();
    }

    private SdkGroupFSMContext getFSMContext() {
        return _fsm;
    }

    /**
     * Looks up the SDK proxy's stored info for the current group. Callers that check for null
     * treat a missing entry as not alone or not live.
     */
    private SdkGroup sdkGroupInfo() {
        return sdkProxy.get().currentGroupInfoById(getGroupId());
    }

    public boolean  connectionEstablishedOnce() {
        return connectionEstablishedOnce;
    }

    public void setConnectionEstablishedOnce(boolean connectionEstablishedOnce) {
        this.connectionEstablishedOnce = connectionEstablishedOnce;
    }

    public String getLastServerConnectionErrorType() {
        return lastServerConnectionErrorType.get();
    }

    public void setLastServerConnectionErrorType(String lastConnectErrorType) {
        lastServerConnectionErrorType.set(lastConnectErrorType);
    }

    public ISdkProxy.SdkFailureType getLastServerConnectionSdkFailureType() {
        return lastServerConnectionSdkFailureType.get();
    }

    public void setLastServerConnectionSdkFailureType(ISdkProxy.SdkFailureType lastServerConnectionSdkFailureType) {
        this.lastServerConnectionSdkFailureType.set(lastServerConnectionSdkFailureType);
    }

    /**
     * The listener gets the remaining milliseconds on each countdown tick of the
     * temporary-disconnect timer.
     */
    public void setTemporaryDisconnectRemainingTimeListener(SdkConfigurationData.RemainingTimeListener listener) {
        this.temporaryDisconnectRemainingTimeListener = listener;
    }

    public void setConnectionDelayRemainingTimeListener(SdkConfigurationData.RemainingTimeListener listener) {
        this.connectionDelayRemainingTimeListener = listener;
    }

    /**
     * The listener is called from the counter's executor thread with the elapsed milliseconds.
     */
    public void setConnectedTimeCounterListener(SdkConfigurationData.RemainingTimeListener listener) {
        this.connectedTimeCounterListener = listener;
    }

    /**
     * Proxies are looked up by name from the facade on every call instead of being cached.
     */
    private HandleConnectDisconnectProxy getHandleConnectDisconnectProxy() {
        return (HandleConnectDisconnectProxy)facade.get().retrieveProxy("HandleConnectDisconnectProxy");
    }

    private SessionProxy getSessionProxy() {
        return (SessionProxy)facade.get().retrieveProxy ("SessionProxy");
    }

    /**
     * Replaces the per-attempt timeout list and its cached size. The list must not be empty,
     * because mediaConnectTimeoutForNextConnect takes the retry count modulo its size.
     */
    public void setMediaConnectTimeouts(List<Float> mediaConnectTimeouts) {
        this.mediaConnectTimeouts = mediaConnectTimeouts;
        this.mediaConnectTimeoutsSize = this.mediaConnectTimeouts.size();
    }

    public void setMediaConnectRetriesTotalTime(float mediaConnectRetriesTotalTime) {
        this.mediaConnectRetriesTotalTime = mediaConnectRetriesTotalTime;
    }

    /**
     * Feeds the keep-timer check in invalidateLeftAloneAutoDisconnectTimerForced.
     */
    boolean applicationInBackground() {
        return false;
    }

    // SdkGroupFSM Proxy Methods

    @Override
    public void setCurrentGroupInfoById(GroupId newGroupId) {
        groupId.set(newGroupId);
        disconnectingPrevGroupId.set(GroupId.SILENCE);
        sdkProxy.get().createUserStatesFSMForGroup(newGroupId);
    }

    /**
     * Captures the state the machine just left and whether the user is in a live group. If the
     * context has no previous state or a lookup throws NullPointerException, the snapshot becomes
     * null and notifyAboutConnectedState skips its left-alone check.
     */
    @Override
    public void setPrevMediaStateInfo() {
        MediaStateInfo mediaStateInfo;
        try {
            mediaStateInfo = new MediaStateInfo();
            mediaStateInfo.setStateId(getFSMContext().getPreviousState().getId());
            mediaStateInfo.setGroupIsLive(isUserConnectedToLiveGroup());
        }
        catch (NullPointerException ex) {
            mediaStateInfo = null;
        }
        prevMediaStateInfo.set(mediaStateInfo);
    }

    @Override
    public void setTempDisconnectStateTransitionReason(Group.ConnectionStateTransitionReason stateTransitionReason) {
        lastTempDisconnectStateTransitionReason.set(stateTransitionReason);
    }

    /**
     * Called when the machine is fully disconnected. It clears the reconnect flag, the
     * server-success flag and the media retry state, and stops the auto-disconnect, left-alone and
     * connected-time timers.
     */
    @Override
    public void resetAllAdditionalInfoOnFullyDisconnected(boolean withSilencePlaying) {
        afterReconnecting = false;
        resetServerSuccessfulConnectionState();
        resetMediaRetriesAdditionalInfo();
        prevMediaStateInfo.set(null);
        invalidateAutoDisconnectTimer();
        invalidateLeftAloneAutoDisconnectTimerForced(true);
        invalidateConnectedTimeCounter();
        // With silence playing, both ids become SILENCE. Otherwise a real previous group is kept
        // in disconnectingPrevGroupId, so later disconnect callbacks and the server disconnect
        // request still target it; for example, leaving group G sets disconnectingPrevGroupId to G
        // and groupId to SILENCE.
        if (withSilencePlaying) {
            groupId.set(GroupId.SILENCE);
            disconnectingPrevGroupId.set(GroupId.SILENCE);
        }
        else {
            if (!groupId.get().isSilenceGroupId()) {
                disconnectingPrevGroupId.set(groupId.get());
            }
            groupId.set(GroupId.SILENCE);
        }

        // User-state machines are reset only after the ids have changed.
        sdkProxy.get().resetUserStatesFSMs();
    }

    @Override
    public void resetTempDisconnectStateTransitionReason() {
        lastTempDisconnectStateTransitionReason.set(Group.ConnectionStateTransitionReason.UNKNOWN);
    }

    @Override
    public void resetServerSuccessfulConnectionState() {
        isServerConnectOperationSucceeded.set(false);
    }

    @Override
    public void resetMediaRetries() {
        mediaRetriesCounter = 0;
    }

    /**
     * Marks the last media attempt as timed out; notifyClientOnMediaWasBlockedOrFailed then sends
     * SdkMediaConnectionTimedOut instead of a general connect error.
     */
    public void setMediaConnectionTimedOut() {
        isLastMediaConnectionTimedOut = true;
    }

    /**
     * Clears the retry window start, the count and the timeout flag. The next connect therefore
     * opens a fresh window and uses the first timeout in the list again.
     */
    @Override
    public void resetMediaRetriesAdditionalInfo() {
        firstMediaConnectStartDate = null;
        resetMediaRetries();
        isLastMediaConnectionTimedOut = false;
    }

    @Override
    public GroupId silenceGroupId() {
        return GroupId.SILENCE;
    }

    @Override
    public boolean isUserAloneInGroup() {
        return isUserAloneInGroup(getGroupId());
    }

    /**
     * True when the group info and its online list exist and the list is either empty or holds
     * only the logged-in user. For example, [me] gives true, while [me, B], [B] and missing info
     * give false. The result is also cached for latestUserAloneResult.
     */
    @Override
    public boolean isUserAloneInGroup(GroupId groupId) {
        SdkGroup groupInfo = sdkProxy.get().currentGroupInfoById(groupId);
        isUserAloneInGroup = groupInfo != null && groupInfo.getOnlineUserIds() != null &&
                (groupInfo.getOnlineUserIds().size() == 0 || (groupInfo.getOnlineUserIds().size() == 1 && groupInfo.getOnlineUserIds().get(0).equals(sdkProxy.get().loggedInUser().getUserId())));
        return isUserAloneInGroup;
    }

    /**
     * Live here means the current user is among at least two online users. For example, [me, B]
     * gives true, while [B, C] and [me] give false.
     */
    public boolean isUserConnectedToLiveGroup() {
        SdkGroup groupInfo = sdkGroupInfo();

        final UserId currentUserId = sdkProxy.get().loggedInUser().getUserId();

        return currentUserId != null && groupInfo != null &&
                groupInfo.getOnlineUserIds().size() >= 2 && groupInfo.getOnlineUserIds().contains(currentUserId);
    }

    /**
     * Live here means someone besides the current user is online: two or more users, or exactly
     * one who is not the current user (&& binds before ||). [B] gives true, [me] gives false and
     * [] gives false. The group argument must not be null.
     */
    public boolean isLiveGroup(SdkGroup sdkGroup) {
        final int onlineUsersInGroup = sdkGroup.getOnlineUserIds().size();
        final UserId currentUserId = sdkProxy.get().loggedInUser().getUserId();
        return onlineUsersInGroup >= 2 || onlineUsersInGroup > 0 && currentUserId != null && !sdkGroup.getOnlineUserIds().get(0).equals(currentUserId);
    }

    @Override
    public boolean latestUserAloneResult() {
        return isUserAloneInGroup;
    }

    @Override
    public Map<String, Object> groupConnectData() {
        return groupConnectData(getGroupId());
    }

    /**
     * Returns the balancer's media connect data for the group, or null when no balancer info is
     * set, and remembers it for latestConnectData. The group info must exist.
     */
    public Map<String, Object> groupConnectData(GroupId groupId) {
        final SdkGroup sdkGroup = sdkProxy.get().currentGroupInfoById(groupId);
        lastConnectData = sdkGroup.getBalancerInfo() != null ? sdkGroup.getBalancerInfo().mediaConnectData() : null;
        return lastConnectData;
    }

    @Override
    public Map<String, Object> latestConnectData() {
        return lastConnectData;
    }

    @Override
    public boolean isUserServerConnected() {
        return isServerConnectOperationSucceeded.get();
    }

    /**
     * Returns false when no media proxy is registered.
     */
    @Override
    public boolean isMediaConnected () {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        return mediaProxy != null && mediaProxy.isMediaConnected();
    }

    /**
     * A retry is allowed until mediaConnectRetriesTotalTime has passed since the first attempt,
     * compared in milliseconds. With 25 seconds the limit is 25000 ms, so a check 24 s in gives
     * true and one 26 s in gives false. Before any attempt it gives true, and the retry count is
     * only logged.
     */
    @Override
    public boolean canStartMediaConnectionRetry() {
        boolean result = true;
        if (firstMediaConnectStartDate != null) {
            final DateTime now = DateTime.now();
            final long durationSinceStart = now.getMillis() - firstMediaConnectStartDate.getMillis();
            logger.d("check for can start retrying connect to media with done retries count = " +
                    mediaRetriesCounter + " and time after start " + durationSinceStart);
            long durationFromTimeoutsInSec = (long)(mediaConnectRetriesTotalTime * 1000);
            if (durationSinceStart >= durationFromTimeoutsInSec) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The new count selects the next attempt's timeout in mediaConnectTimeoutForNextConnect.
     */
    @Override
    public void incrementNumberOfMediaRetries() {
        mediaRetriesCounter++;
        logger.d("-incrementNumberOfMediaRetries with new count = " + mediaRetriesCounter);
    }

    /**
     * Reads the state without waiting for a transition to finish; any exception from the context
     * is printed and reported as false.
     */
    public boolean isInConnectedState() {
        boolean result = false;
        try {
            result = getFSMContext().getState().getId() == connectedStateId;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * With getInSync the check waits until no transition is in progress. Otherwise it reads at
     * once, and an exception counts as not being in the state.
     */
    private boolean isInState(int stateId, boolean getInSync) {
        if (getInSync) {
            return syncGetCurrentFSMState() == stateId;
        }
        else {
            boolean result = false;
            try {
                result = getFSMContext().getState().getId() == stateId;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }

    public boolean isInDelayedConnectionStateGetInSync(boolean sync) {
        return isInState(delayedConnectionStateId, sync);
    }

    public boolean isInDisconnectedState(boolean sync) {
        return isInState(disconnectedStateId, sync);
    }

    public boolean isInTemporaryDisconnectedState(boolean sync) {
        return isInState(temporaryDisconnectedStateId, sync);
    }

    /**
     * Waits for any transition to finish. It then treats the delayed-connection, SIP-address,
     * media-connecting and connected states as connecting or connected.
     */
    public boolean isInConnectingOrConnectedState() {
        final int currentStateId = syncGetCurrentFSMState();
        return currentStateId == delayedConnectionStateId
                || currentStateId == serverSIPAddressReceivingStateId
                || currentStateId == mediaChannelConnectingStateId
                || currentStateId == connectedStateId;
    }

    public int getDelayedConnectionRemainingTime() {
        return 0;
    }

    /**
     * countdownSeconds is shared with the delay timer, so during a delayed connection this returns
     * the delay's full seconds; negative values become 0.
     */
    public int getTemporaryDisconnectRemainingTime() {
        return countdownSeconds > 0 ? countdownSeconds : 0;
    }

    public int getConnectedTimeInSeconds() {
        return connectedTimeSeconds;
    }

    /**
     * Spins on the calling thread while the context reports a transition, then reads the state id.
     * If the read throws, it logs and starts over, so the caller blocks for as long as the
     * transition lasts.
     */
    private int syncGetCurrentFSMState() {
        while (true) {
            if (!_fsm.isInTransition()) {
                try {
                    return getFSMContext().getState().getId();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return syncGetCurrentFSMState();
                }
            }
        }
    }

    /**
     * Maps the machine's state to a public ConnectionState and passes it, with a reason, to the
     * listener. Delivery uses the given handler, or the main looper when handler is null. With no
     * transition running, the mapping runs on the caller's thread; otherwise a one-off executor
     * thread waits for the transition to end and then runs it. A null listener receives nothing,
     * but the mapping still runs.
     */
    public void getCurrentConnectionState(final ConnectionStateListener listener,
                                                 final Handler handler) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                SdkGroupFSMContext.SdkGroupFSMProxyState state = null;
                try {
                    state = _fsm.getState();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    getCurrentConnectionState(listener, handler);
                    return;
                }

                Group.ConnectionState connectionState = null;
                Group.ConnectionStateTransitionReason stateTransitionReason = Group.ConnectionStateTransitionReason.UNKNOWN;

                final SdkGroup sdkGroup = sdkGroupInfo();

                if (state.getId() == disconnectedStateId) {
                    connectionState = Group.ConnectionState.DISCONNECTED;
                }
                else if (state.getId() == delayedConnectionStateId) {
                    connectionState = Group.ConnectionState.DELAYED_CONNECTION;
                }
                else if (state.getId() == serverSIPAddressReceivingStateId
                        || state.getId() == mediaChannelConnectingStateId) {
                    if (afterReconnecting) {
                        connectionState = Group.ConnectionState.TEMPORARY_RECONNECTING;
                    }
                    else {
                        connectionState = Group.ConnectionState.MEDIA_CONNECTING;
                    }
                    if (connectionState == Group.ConnectionState.MEDIA_CONNECTING) {
                        final boolean isLiveGroup = isLiveGroup(sdkGroup);
                        if (!isLiveGroup) {
                            connectionState = Group.ConnectionState.SERVER_CONNECTED;
                        }
                    }
                }
                else if (state.getId() == connectedStateId) {
                    connectionState = Group.ConnectionState.CONNECTED;
                    if (sdkGroup.getOnlineUserIds() == null || sdkGroup.getOnlineUserIds().size() < 2) {
                        connectionState = Group.ConnectionState.SERVER_CONNECTED;
                    }
                }
                else if (state.getId() == disconnectingStateId
                        || state.getId() == mediaChannelDisconnectedStateId) {
                    connectionState = Group.ConnectionState.DISCONNECTING;
                }
                else if (state.getId() == temporaryDisconnectedStateId) {
                    connectionState = Group.ConnectionState.TEMPORARY_DISCONNECTED;
                }
                else {
                    connectionState = Group.ConnectionState.DISCONNECTED;
                    Preconditions.checkArgument(false, "unknown connection state");
                }

                // Only the two temporary states carry the stored reason; every other state reports
                // UNKNOWN.
                if (connectionState == Group.ConnectionState.TEMPORARY_DISCONNECTED
                        || connectionState == Group.ConnectionState.TEMPORARY_RECONNECTING) {
                    stateTransitionReason = lastTempDisconnectStateTransitionReason.get();
                }

                Handler nHandler = handler;
                if (nHandler == null) {
                    nHandler = new Handler(Looper.getMainLooper());
                }

                final Group.ConnectionState nConnectionState = connectionState;
                final Group.ConnectionStateTransitionReason nStateTransitionReason = stateTransitionReason;
                if (listener != null) {
                    nHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectionStateReceived(nConnectionState, nStateTransitionReason);
                        }
                    });
                }
            }
        };

        if (!_fsm.isInTransition()) {
            logger.d("getCurrentConnectionState: in no isInTransition");
            r.run();
        }
        else {
            logger.d("getCurrentConnectionState: in isInTransition -> execute async");
            // A new executor is made for each request. Calling shutdown right after execute lets
            // its thread end once the waiting task completes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            final Runnable r1 = new Runnable() {
                @Override
                public void run() {
                    // Spins until the transition finishes, then runs the mapping on this
                    // background thread.
                    while (_fsm.isInTransition()) {}
                    r.run();
                }
            };
            executor.execute(r1);
            executor.shutdown();
        }
    }

    @Override
    public void markTaskAsStarted() {

    }

    @Override
    public void markTaskAsEnded() {

    }

    // -------------------------------------------------------------------------------------------
    // Timers and network operations
    @Override
    public void startDelayedConnectionTimer() {
        markTaskAsStarted();

        try {
            final IConfigurationsProxy configurationsProxy =
                    (IConfigurationsProxy)facade.get().retrieveProxy("ConfigurationsProxy");
            delayedConnectionTime = configurationsProxy.getGroupConnectionDelay();
        }
        catch (Exception ex) {
            delayedConnectionTime = 0;
        }

        countdownSeconds = delayedConnectionTime;

        delayedConnectionExecutorService = Executors.newSingleThreadScheduledExecutor();
        delayedConnectionExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Cleared before posting, so the remaining time reads 0 even before the main
                // thread runs the transition.
                countdownSeconds = 0;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run () {
                        connectionDelayEnded();
                    }
                });
            }
        }, delayedConnectionTime * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow drops a firing that has not started yet, so connectionDelayEnded is not posted.
     */
    @Override
    public void invalidateDelayedConnectionTimer() {
        countdownSeconds = 0;
        if(delayedConnectionExecutorService != null){
            delayedConnectionExecutorService.shutdownNow();
            delayedConnectionExecutorService = null;
        }
    }

    /**
     * Cancels the stored call, if any. The slot is cleared only if it still holds that call, so a
     * newer call stored in the meantime by another thread is kept.
     */
    private void cancelOperation(AtomicReference<Call> atomicCall, String operationName) {
        final Call call = atomicCall.get();
        if (call != null) {
            logger.d("------cancel " + operationName + " operation will be called and now isCancelled=" + call.isCanceled() +
            " and isExecuted=" + call.isExecuted());
            call.cancel();
            atomicCall.compareAndSet(call, null);
        }
    }

    /**
     * During a phone call no request is made. Instead, after 100 ms, an ApiGroupConnectError
     * carrying a SHOW_DIALOG, SPECIAL_ERROR message of type SdkOngoingPhoneCallErrorType is passed
     * to HandleConnectDisconnectProxy. Otherwise the connect call is stored, so
     * cancelServerConnectOperationToGroup can stop it.
     */
    @Override
    public void startServerConnectOperation() {
        if(sdkProxy.get().phoneCallIsOngoing()) {
            logger.d("start to connect operation will fail ---we have ongoing call--- " + getGroupId());

            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SdkNotificationBody connectEventBody = new SdkNotificationBody();
                    // The group id is read when the runnable runs, 100 ms later, not at the moment
                    // the connect was refused.
                    connectEventBody.setData(ImmutableMap.builder().put("groupId",getGroupId()).build());
                    final String errorMsg = "Currently there's ongoing phone call";
                    connectEventBody.setErrorMessage(errorMsg);
                    SdkErrorMessage errorMessage = sdkProxy.get()
                            .createErrorMessageWithMessage(errorMsg,
                                    connectEventBody,
                                    ISdkProxy.OnFailureTransitionType.SHOW_DIALOG,
                                    ISdkProxy.SdkFailureType.SPECIAL_ERROR,
                                    "SdkOngoingPhoneCallErrorType");
                    getHandleConnectDisconnectProxy().handleStateChange(
                            "ApiGroupConnectError",
                            errorMessage, null);
                }
            }, 100L);

        } else {
            IApiProxy apiProxy = (IApiProxy)facade.get().retrieveProxy("ApiProxy");
            connectCall.set(apiProxy.connectToGroupWithId(getGroupId()));
            logger.d("-start to connect -- groupId = " + getGroupId());
        }
    }

    @Override
    public void cancelServerConnectOperationToGroup() {
        cancelOperation(connectCall, "ServerConnect");
    }

    /**
     * Cancels any earlier disconnect request first, then disconnects from
     * disconnectingPrevGroupId, the group being left. The log line prints the current groupId.
     */
    @Override
    public void startServerDisconnectOperation() {
        markTaskAsStarted();
        cancelServerDisconnectOperationToGroup();

        IApiProxy apiProxy = (IApiProxy)facade.get().retrieveProxy("ApiProxy");
        disconnectCall.set(apiProxy.disconnectFromGroupWithId(disconnectingPrevGroupId.get()));

        logger.d("-start to disconnect -- groupId = " + getGroupId());
    }

    @Override
    public void cancelServerDisconnectOperationToGroup() {
        cancelOperation(disconnectCall, "ServerDisconnect");
    }

    /**
     * Requests the SIP address for the current group and stores the call for
     * cancelReceiveSIPAddressOperation.
     */
    @Override
    public void receiveSIPAddress() {
        markTaskAsStarted();
        IApiProxy apiProxy = (IApiProxy)facade.get().retrieveProxy("ApiProxy");
        receiveSIPAddressCall.set(apiProxy.sipAddressForGroupWithId(getGroupId()));
        logger.d("-start to connect by getting sip address -- groupId = " + getGroupId());
    }

    @Override
    public void cancelReceiveSIPAddressOperation() {
        cancelOperation(receiveSIPAddressCall, "ReceiveSIPAddress");
    }

    /**
     * Starts only when no counter is running and the user is in a live group. A repeated call
     * while counting is ignored, so the elapsed time keeps growing across calls.
     */
    @Override
    public void startConnectedTimeCounter() {
        if ((connectedTimeCounterExecutorService == null || connectedTimeCounterExecutorService.isShutdown())
                && isUserConnectedToLiveGroup()) {
            invalidateConnectedTimeCounter();

            connectedTimeSeconds = 0;
            connectedTimeCounterExecutorService = Executors.newSingleThreadScheduledExecutor();
            // Ticks once per second after a one-second delay and reports the elapsed milliseconds;
            // after three ticks the listener gets 3000.
            connectedTimeCounterExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    connectedTimeSeconds++;
                    if (connectedTimeCounterListener != null && connectedTimeSeconds > 0) {
                        connectedTimeCounterListener.onTick(connectedTimeSeconds * 1000);
                    }
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);

            logger.d("-connected_time counter has been created and started-");
        }
    }

    /**
     * Stops the counter and sets the elapsed time back to 0.
     */
    private void invalidateConnectedTimeCounter() {
        if(connectedTimeCounterExecutorService != null){
            connectedTimeCounterExecutorService.shutdownNow();
            connectedTimeCounterExecutorService = null;
        }
        connectedTimeSeconds = 0;
    }

    /**
     * In the last-in-group case the timeout is the ringing period plus the missed-call period plus
     * the never-live timeout, for example 30 + 60 + 120 = 210 seconds. When the flag is false the
     * timeout stays 0, and the private overload only cancels the current timer.
     */
    @Override
    public void startAutoDisconnectTimer(boolean isLastInGroupUpdate) {
        int timeout = 0;
        if (isLastInGroupUpdate) {
            final IConfigurationsProxy configurationsProxy =
                    (IConfigurationsProxy)facade.get().retrieveProxy("ConfigurationsProxy");
            final int callFeedbackRingingPeriod = configurationsProxy.getCallFeedbackRingingPeriod();
            final int callFeedbackMissedCallPeriod = configurationsProxy.getCallFeedbackMissedCallPeriod();
            final int autoDisconnectTimeoutOnNeverLiveGroup = configurationsProxy.getAutoDisconnectTimeoutOnNeverLiveGroup();
            timeout = callFeedbackRingingPeriod + callFeedbackMissedCallPeriod + autoDisconnectTimeoutOnNeverLiveGroup;
        }
        startAutoDisconnectTimer(isLastInGroupUpdate, timeout);
    }

    /**
     * Always cancels the previous auto-disconnect timer first, so at most one is pending. A new
     * one is scheduled only for isLastInGroupUpdate, and it posts proceedWithAutoDisconnect to the
     * main thread.
     */
    private void startAutoDisconnectTimer(boolean isLastInGroupUpdate, int seconds) {
        invalidateAutoDisconnectTimer();

        if (isLastInGroupUpdate) {
            autoDisconnectExecutorService = Executors.newSingleThreadScheduledExecutor();
            autoDisconnectExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run () {
                            proceedWithAutoDisconnect();
                        }
                    });
                }
            }, seconds * 1000, TimeUnit.MILLISECONDS);

            logger.d("-autodisconnect timer has been created and started-");
        }
    }

    @Override
    public void invalidateAutoDisconnectTimer() {
        if(autoDisconnectExecutorService != null){
            autoDisconnectExecutorService.shutdownNow();
            autoDisconnectExecutorService = null;
        }
    }

    /**
     * Does nothing when isLastInGroupUpdate is false. Otherwise it cancels both auto-disconnect
     * timers, then schedules the left-alone one with the configured timeout, or 120 seconds if
     * configuration can't be read.
     */
    @Override
    public void startLeftAloneAutoDisconnectTimer(boolean isLastInGroupUpdate) {
        if (isLastInGroupUpdate) {
            invalidateAutoDisconnectTimer();
            invalidateLeftAloneAutoDisconnectTimerForced(true);

            int timeout = 120;
            try {
                final IConfigurationsProxy configurationsProxy =
                        (IConfigurationsProxy)facade.get().retrieveProxy("ConfigurationsProxy");
                timeout = configurationsProxy.getAutoDisconnectTimeout();
            }
            catch (Exception ex) {
            }

            leftAloneAutoDisconnectExecutorService = Executors.newSingleThreadScheduledExecutor();
            leftAloneAutoDisconnectExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run () {
                            proceedWithAutoDisconnect();
                        }
                    });
                }
            }, timeout * 1000, TimeUnit.MILLISECONDS);

            logger.d("-left alone autodisconnect timer has been created and started-");
        }
    }

    @Override
    public void invalidateLeftAloneAutoDisconnectTimer() {
        invalidateLeftAloneAutoDisconnectTimerForced(false);
    }

    /**
     * Forced calls always shut the timer down. The non-forced path keeps it only while the app is
     * in the background and the user is alone; because applicationInBackground returns false, that
     * path also shuts it down in every case.
     */
    private void invalidateLeftAloneAutoDisconnectTimerForced(boolean forced) {
        if (leftAloneAutoDisconnectExecutorService != null) {
            if (!forced) {
                final boolean shouldNotShutdownTimer = applicationInBackground() && isUserAloneInGroup();
                if (!shouldNotShutdownTimer) {
                    leftAloneAutoDisconnectExecutorService.shutdownNow();
                    leftAloneAutoDisconnectExecutorService = null;
                }
            }
            else {
                leftAloneAutoDisconnectExecutorService.shutdownNow();
                leftAloneAutoDisconnectExecutorService = null;
            }
        }
    }

    /**
     * Runs on the main thread when either auto-disconnect timer fires. It cancels both timers so
     * the other can't start a second disconnect, ends the sharing session for the group, then
     * disconnects the machine towards silence.
     */
    private void proceedWithAutoDisconnect() {
        invalidateAutoDisconnectTimer();
        invalidateLeftAloneAutoDisconnectTimerForced(true);

        logger.d("-autodisconnect timer started autodisconnect operation-");
        sdkProxy.get().getSharingSessionStateMachine().endSessionWithGroupId(getGroupId());

        getFSMContext().disconnectWithNextGroupId(silenceGroupId());
    }

    /**
     * The timer counts as running when its executor exists and has not been shut down.
     */
    private boolean isLeftAloneTimerValid() {
        return leftAloneAutoDisconnectExecutorService != null && !leftAloneAutoDisconnectExecutorService.isShutdown();
    }

    // -- Ringing and missed calls timers

    public void newRingingCallTimerStartedForUser(UserId userId) {
        // When someone starts ringing, the never-live auto-disconnect timer is cancelled unless
        // the left-alone timer is running and the group is live.
        final SdkGroup sdkGroup = sdkGroupInfo();

        final boolean shouldInvalidateAutodisconnectTimer = !isLeftAloneTimerValid()
                || !isLiveGroup(sdkGroup);

        if(shouldInvalidateAutodisconnectTimer) {
            invalidateAutoDisconnectTimer();
        }
    }

    /**
     * After the last missed call expires, the auto-disconnect timer starts with the never-live
     * timeout. This happens only when a real group is active, no left-alone timer is running,
     * nobody else is online and nobody is still ringing.
     */
    public void lastMissedCallTimerFiredForUser(UserId userId) {
        final SdkGroup sdkGroup = sdkGroupInfo();

        final boolean isEmptyGroup = getGroupId().isSilenceGroupId();

        final boolean shouldStartAutodisconnectTimer = !isEmptyGroup
                && !isLeftAloneTimerValid()
                && !isLiveGroup(sdkGroup)
                && !sdkGroup.isAnyoneRinging();

        if (shouldStartAutodisconnectTimer) {
            final IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)facade.get()
                    .retrieveProxy("ConfigurationsProxy");

            int delay = configurationsProxy.getAutoDisconnectTimeoutOnNeverLiveGroup();
            startAutoDisconnectTimer(true, delay);
        }
    }
    // -------------

    // -------------------------------------------------------------------------------------------
    // Media Play

    public void groupUserWentIntoInPhoneCallState(UserId userId) {
        // Ignored on the silence group. If the current user is now alone, a double vibration plays
        // at once. Then, on the main thread, the waiting-call sound starts and
        // SdkUserLeftAloneOnSomeoneGotPhoneCall is sent with the user's display name. Otherwise
        // only the waiting-call sound plays.
        if (!getGroupId().isSilenceGroupId()) {
            IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy ("MediaProxy");
            if (isUserAloneInGroup()) {
                final SdkGroup sdkGroup = sdkProxy.get().currentGroupInfoById(getGroupId());
                final User senderUser = sdkGroup.getGroup().userInGroupById(userId);
                if (senderUser != null) {
                    mediaProxy.playMediaSound(ISdkProxy.MediaSoundType.DOUBLE_VIBRATION, false);

                    final String userDisplayName = senderUser.getDisplayName();

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run () {
                            mediaProxy.playMediaSound(ISdkProxy.MediaSoundType.WAITING_CALL, true);
                            facade.get().sendNotification("SdkUserLeftAloneOnSomeoneGotPhoneCall",
                                    userDisplayName);
                        }
                    });
                }
                else {
                    logger.e("groupUserWentIntoInPhoneCallState: no such user " );
                }
            }
            else {
                mediaProxy.playMediaSound(ISdkProxy.MediaSoundType.WAITING_CALL, false);
            }
        }
    }

    /**
     * Stops the waiting-call sound when a user leaves the phone-call state for offline, except on
     * the silence group.
     */
    public void groupUserWentIntoOfflineFromPhoneCallState(UserId userId) {
        if (!getGroupId().isSilenceGroupId()) {
            IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy ("MediaProxy");
            mediaProxy.cancelPlayMediaSound(ISdkProxy.MediaSoundType.WAITING_CALL);
        }
    }

    /**
     * During a phone call no connection is tried. After 200 ms, MediaGroupDisconnectDone is
     * reported with the group id, and the session proxy is told that a related call failed.
     */
    @Override
    public void connectToMediaChannel(Map<String, Object> connectData, boolean muted) {
        markTaskAsStarted();
        if (sdkProxy.get().phoneCallIsOngoing()) {
            logger.d("start to connect to media operation will fail -we have ongoing call- " + getGroupId());

            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final SdkNotificationBody sdkNotificationBody = new SdkNotificationBody();
                    sdkNotificationBody.setData(getGroupId());
                    final String errorMessage = "Currently there's ongoing phone call";
                    sdkNotificationBody.setErrorMessage(errorMessage);
                    getHandleConnectDisconnectProxy().handleStateChange(
                            "MediaGroupDisconnectDone",
                            sdkNotificationBody,
                            null);
                    SessionProxy sessionProxy = (SessionProxy)facade.get().retrieveProxy ("SessionProxy");
                    sessionProxy.sessionOtherRelatedAPIFailedAndShouldNotify(false);
                }
            }, 200L);

        } else {
            IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy ("MediaProxy");
            IApiProxy apiProxy = (IApiProxy)facade.get().retrieveProxy ("ApiProxy");

            // Appends the user id and the logged-in token as SIP parameters when they are absent;
            // for example, sip:a@h becomes sip:a@h;user_id=U;x_token=T. connectData must contain
            // sipAddress.
            String sipAddress = (String)connectData.get("sipAddress");
            if (!sipAddress.contains("user_id")) {
                sipAddress = sipAddress + ";user_id=" + sdkProxy.get().loggedInUser().getUserId().getIdentifier();
            }
            if (!sipAddress.contains("x_token")) {
                String xToken = apiProxy.getLoggedInUsersToken();
                sipAddress = sipAddress + ";x_token=" + xToken;
            }

            List<BudRTCICEServer> iceServers = (List<BudRTCICEServer>)connectData.get("iceServers");

            // ICE servers are passed, wrapped in a map, only when the list is non-empty; otherwise
            // the media proxy receives null.
            Map<String, Object> iIceServersMap = null;
            if (iceServers != null && iceServers.size() > 0) {
                iIceServersMap = new HashMap<String, Object>();
                iIceServersMap.put("iceServers", iceServers);
            }

            // Only the first attempt of a retry run records the start time, so
            // canStartMediaConnectionRetry measures from it until resetMediaRetriesAdditionalInfo
            // clears it.
            if (firstMediaConnectStartDate == null) {
                firstMediaConnectStartDate = DateTime.now();
            }

            GroupId connectingGroupId = getGroupId();

            float connectTimeout = mediaConnectTimeoutForNextConnect();
            mediaProxy.connectToGroupOnAddress(connectingGroupId,
                    sipAddress,
                    iIceServersMap,
                    muted,
                    connectTimeout);

            logger.d("-start to connect to media -- on groupId " + connectingGroupId);
        }
    }

    /**
     * Uses the retry count as the index and wraps it with modulo past the end. With {7, 7, 12},
     * count 0 gives 7, count 2 gives 12, count 3 wraps to 0 and gives 7, and count 5 wraps to 2
     * and gives 12. An empty list makes the modulo divide by zero.
     */
    private float mediaConnectTimeoutForNextConnect() {
        int index = mediaRetriesCounter;
        if (index > mediaConnectTimeoutsSize - 1) {
            index = mediaRetriesCounter % mediaConnectTimeoutsSize;
        }
        return mediaConnectTimeouts.get(index);
    }

    public void reconnectMediaOnNetworkChanged(boolean networkStateChange) {
    }

    @Override
    public void cancelConnectToMediaChannel() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.cancelConnectOperationForGroup(getGroupId());
    }

    @Override
    public void dropMediaChannel() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.dropChannelForGroup(getGroupId());
    }

    /**
     * Same as dropMediaChannel, but calls the media proxy's overload that takes an extra true
     * argument.
     */
    @Override
    public void dropMediaChannelOnTemporaryDisconnect() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.dropChannelForGroup(getGroupId(), true);
    }

    @Override
    public void setChannelMuted(boolean muted) {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.setChannelMuted(muted);
    }

    @Override
    public void stopCurrentMediaSounds() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.stopCurrentPlayingMedia();
    }

    /**
     * Loads the configured connected message, plays it for the current group and records that
     * group as the media proxy's connected one.
     */
    @Override
    public void playConnectionMessage() {
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)facade.get().retrieveProxy("ConfigurationsProxy");
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");

        Uri connectedMessageFileURL = configurationsProxy.connectedMessageFileURL();
        mediaProxy.setupMediaPlayer(connectedMessageFileURL);
        mediaProxy.playMediaForGroupWithId(getGroupId(), 0L);
        mediaProxy.setCurrentlyConnectedGroupId(getGroupId());
    }

    @Override
    public void prepareForDialSound() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.prepareForPlayingDialSound();
    }

    @Override
    public void startPlayingDialSound() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.playMediaSound(ISdkProxy.MediaSoundType.PHONE_DIAL, false);
    }

    /**
     * Also stops the waiting-call sound, which groupUserWentIntoInPhoneCallState may have started.
     */
    @Override
    public void stopPlayingDialSound() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.cancelPlayMediaSound(ISdkProxy.MediaSoundType.PHONE_DIAL);
        mediaProxy.cancelPlayMediaSound(ISdkProxy.MediaSoundType.WAITING_CALL);
    }

    /**
     * Plays the disconnect-to-silence message only when the next group is silence. Moving to
     * another group, or a null id, stops channel management instead.
     */
    @Override
    public void playMediaOnDisconnectToGroup(GroupId nextGroupId) {
        if (nextGroupId != null && nextGroupId.isSilenceGroupId()) {
            IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)facade.get().retrieveProxy("ConfigurationsProxy");
            IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");

            Uri disconnectMessageFileURL = configurationsProxy.disconnectToSilenceMessageFileURL();
            mediaProxy.setupMediaPlayer(disconnectMessageFileURL);
            mediaProxy.playMediaForGroupWithId(GroupId.SILENCE, 0L);
        }
        else {
            stopManagingChannels();
        }
    }

    public void playLastInGroupMessage(boolean temporaryDisconnect) {
    }

    @Override
    public void playMediaOnSecondUserJoined() {
    }

    @Override
    public void playTempDisconnectStartedMessage() {
    }

    /**
     * Sets up the player with no file, then plays on the silence group.
     */
    @Override
    public void playTempDisconnectTimeoutMessage() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.setupMediaPlayer(null);
        mediaProxy.playMediaForGroupWithId(GroupId.SILENCE, 0L);
    }

    @Override
    public void playTempDisconnectReconnectingMessage() {
    }

    @Override
    public void startManagingChannels() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.startManagingChannels();
    }

    @Override
    public void stopManagingChannels() {
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        mediaProxy.stopManagingChannels();
    }

    /**
     * The state is chosen in this order: TEMPORARY_RECONNECTING after a temporary disconnect, then
     * MEDIA_CONNECTING if someone else is online, else SERVER_CONNECTING. Only the reconnecting
     * case carries the stored reason.
     */
    @Override
    public void notifyAboutMediaConnectingState() {
        SdkGroupUpdate sdkGroupUpdate = new SdkGroupUpdate();
        final SdkGroup group = sdkGroupInfo();
        sdkGroupUpdate.setSdkGroup(group);
        sdkGroupUpdate.setConnectionState(afterReconnecting ? Group.ConnectionState.TEMPORARY_RECONNECTING :
                isLiveGroup(group) ? Group.ConnectionState.MEDIA_CONNECTING : Group.ConnectionState.SERVER_CONNECTING);
        if (sdkGroupUpdate.getConnectionState() == Group.ConnectionState.TEMPORARY_RECONNECTING) {
            sdkGroupUpdate.setStateTransitionReason(lastTempDisconnectStateTransitionReason.get());
        }
        else {
            sdkGroupUpdate.setStateTransitionReason(Group.ConnectionStateTransitionReason.UNKNOWN);
        }
        facade.get().sendNotification("SdkGroupConnectionStateUpdated", sdkGroupUpdate);
    }

    /**
     * Clears the reconnect flag first, so later connecting updates are no longer reported as
     * reconnecting.
     */
    @Override
    public void notifyAboutConnectedState(boolean liveCallStarted) {
        boolean ignoreWasLiveGroup = false;
        boolean wasAfterReconnecting = afterReconnecting;
        afterReconnecting = false;
        SdkGroupUpdate sdkGroupUpdate = new SdkGroupUpdate();
        final SdkGroup group = sdkGroupInfo();

        // After reconnecting from a connected, live group, the left-alone timer starts if at most
        // one user is online now; for example, a previous Connected and live state with online
        // [me] starts it.
        if (wasAfterReconnecting && prevMediaStateInfo.get() != null) {
            ignoreWasLiveGroup = prevMediaStateInfo.get().getStateId() == connectedStateId && prevMediaStateInfo.get().isGroupIsLive();
            if (ignoreWasLiveGroup && group.getOnlineUserIds().size() <= 1) {
                startLeftAloneAutoDisconnectTimer(true);
            }
        }

        // CONNECTED is sent only for a started live call with at least two online users; every
        // other case is SERVER_CONNECTED.
        Group.ConnectionState connectionState = liveCallStarted ? Group.ConnectionState.CONNECTED : Group.ConnectionState.SERVER_CONNECTED;
        if (liveCallStarted && (group.getOnlineUserIds() == null || group.getOnlineUserIds().size() < 2)) {
            connectionState = Group.ConnectionState.SERVER_CONNECTED;
        }

        sdkGroupUpdate.setSdkGroup(group);
        sdkGroupUpdate.setConnectionState(connectionState);

        sdkGroupUpdate.setStateTransitionReason(Group.ConnectionStateTransitionReason.UNKNOWN);
        facade.get().sendNotification("SdkGroupConnectionStateUpdated", sdkGroupUpdate);
    }

    /**
     * Marks that the next connecting and connected states follow a temporary disconnect.
     */
    @Override
    public void setReconnectingState() {
        afterReconnecting = true;
    }

    /**
     * Cancels any pending mute request, then reports muted as "mic disabled" for the current
     * group.
     */
    @Override
    public void syncUserMutedState() {
        ApiUtil.cancelOperation(changeMuteStateCall, "changeMuteStateCall", logger);

        IApiProxy api = (IApiProxy)facade.get().retrieveProxy("ApiProxy");
        IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
        changeMuteStateCall.set(api.setUserMuteState(!mediaProxy.getIsMicEnabled(), getGroupId()));
    }

    /**
     * Sends the mute state to the server only after a successful server connect. In either case it
     * then updates the local record for the current user in the current group, unless that group
     * is silence.
     */
    public void sendUserMutedOnServerConnectedWithMutedState(boolean isMuted) {
        if (isServerConnectOperationSucceeded.get()) {
            ApiUtil.cancelOperation(changeMuteStateCall, "changeMuteStateCall", logger);

            IApiProxy api = (IApiProxy) facade.get().retrieveProxy("ApiProxy");
            changeMuteStateCall.set(api.setUserMuteState(isMuted, getGroupId()));
        }

        // ---update current user state----
        if (getGroupId() != null && !getGroupId().isSilenceGroupId()) {
            final SdkGroup sdkGroup = sdkGroupInfo();
            final User currentUser = sdkProxy.get().loggedInUser();
            if (sdkGroup != null && currentUser.getUserId() != null) {
                final UserId currentUserId = currentUser.getUserId();
                GroupUserState currentUserState = null;
                if (sdkGroup.getUsersStates() != null) {
                    currentUserState = sdkGroup.getUsersStates().get(currentUserId);
                }

                // When the user has no state yet, a default one is added through a copied map, so
                // the group gets a new map object instead of changes to its existing one.
                if (currentUserState == null) {
                    currentUserState = GroupUserState.defaultUserState(currentUserId);
                    Map<UserId, GroupUserState> newUsersStatesMap = null;
                    if (sdkGroup.getUsersStates() != null) {
                        newUsersStatesMap = new HashMap<>(sdkGroup.getUsersStates());
                    }
                    else {
                        newUsersStatesMap = new HashMap<>();
                    }
                    newUsersStatesMap.put(currentUserId, currentUserState);
                    sdkGroup.setUsersStates(newUsersStatesMap);
                }

                // With an active session, the user's entry for that session is created if missing
                // and its muted flag is set.
                final Session session = getSessionProxy().getSession();
                if (session != null) {
                    GroupUserSessionState sessionState = currentUserState.sessionStateBySessionId(session.getIdentifier());
                    if (sessionState == null) {
                        sessionState = GroupUserSessionState.defaultUserSessionState(session.getIdentifier());
                        currentUserState.getSessionStates().add(sessionState);
                    }
                    sessionState.setMuted(isMuted);
                }

                // The SDK proxy receives the updated state and whether the user is online. Avatar
                // states are rebuilt before SdkGroupCurrentUserStateUpdated is sent.
                sdkProxy.get().updateCurrentUserStateInConnectedGroupWithState(currentUserState, sdkGroup.getOnlineUserIds().contains(currentUserId));
                sdkGroup.setAvatarStates(sdkProxy.get().translateUserStatesFSMsToAvatarStates());
                facade.get().sendNotification(
                        "SdkGroupCurrentUserStateUpdated",
                        sdkGroup);
            }
        }
    }

    /**
     * Marks the server connect as succeeded, which enables mute sync, and stores the connection
     * info on the group.
     */
    @Override
    public void updateConnectedGroupWithConnectionInfo(Map<String, Object> connectionInfo) {
        isServerConnectOperationSucceeded.set(true);
        sdkProxy.get().updateConnectedGroup(getGroupId(), connectionInfo);
    }

    /**
     * Stores balancer info parsed from the SIP result on the group; groupConnectData later reads
     * it to build the media connect data.
     */
    @Override
    public void updateGroupWithSipConnectData(Map<String, Object> sipResult) {
        final BalancerInfo balancerInfo = BalancerInfo.fromMediaData(sipResult);

        sdkGroupInfo().setBalancerInfo(balancerInfo);
    }

    @Override
    public void updateDisconnectedGroup() {
        sdkProxy.get().updateDisconnectedGroup(getGroupId());
    }

    /**
     * Acts only when leaving for silence; nextGroupId must not be null.
     */
    @Override
    public void unmuteMicAndNotify(GroupId nextGroupId) {
        if (nextGroupId.isSilenceGroupId()) {
            IMediaProxy mediaProxy = (IMediaProxy)facade.get().retrieveProxy("MediaProxy");
            mediaProxy.unmuteMicOnDisconnectAndNotify();
        }
    }

    /**
     * Sends TEMPORARY_DISCONNECTED with the stored reason and the full timeout, then starts a
     * countdown whose end fires temporaryDisconnectTimedOut. The timeout comes from configuration,
     * or is 1 second if the lookup throws.
     */
    @Override
    public void notifyAboutTemporaryDisconnectedStateAndStartTimer() {
        SdkGroupUpdate sdkGroupUpdate = new SdkGroupUpdate();
        sdkGroupUpdate.setSdkGroup(sdkGroupInfo());
        sdkGroupUpdate.setConnectionState(Group.ConnectionState.TEMPORARY_DISCONNECTED);
        sdkGroupUpdate.setStateTransitionReason(lastTempDisconnectStateTransitionReason.get());

        // Any running countdown is cancelled first, so only one of them can fire the timeout
        // transition.
        invalidateTemporaryDisconnectTimer();

        try {
            final IConfigurationsProxy configurationsProxy =
                    (IConfigurationsProxy)facade.get().retrieveProxy("ConfigurationsProxy");
            temporaryDisconnectTimeout = configurationsProxy.getTemporaryDisconnectedTimeout();
        }
        catch (Exception ex) {
            temporaryDisconnectTimeout = 1;
        }

        countdownSeconds = temporaryDisconnectTimeout;
        sdkGroupUpdate.setTemporaryDisconnectRemainingTime(temporaryDisconnectTimeout);
        sdkGroupUpdate.setDelayedConnectionRemainingTime(0);

        temporaryDisconnectCountDownTimer = new CountDownTimer(temporaryDisconnectTimeout * 1000, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, so 4500 ms gives 4 seconds.
                countdownSeconds = (int)millisUntilFinished / 1000;
                if (temporaryDisconnectRemainingTimeListener != null) {
                    temporaryDisconnectRemainingTimeListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                countdownSeconds = 0;
                getFSMContext().temporaryDisconnectTimedOut();
            }
        };

        // The update is sent before the timer starts, so listeners see the full timeout before the
        // first tick.
        facade.get().sendNotification("SdkGroupConnectionStateUpdated", sdkGroupUpdate);
        temporaryDisconnectCountDownTimer.start();
    }

    /**
     * Cancelling stops onFinish from running, so no timeout transition fires, and the remaining
     * time reads 0.
     */
    @Override
    public void invalidateTemporaryDisconnectTimer() {
        if (temporaryDisconnectCountDownTimer != null) {
            temporaryDisconnectCountDownTimer.cancel();
            temporaryDisconnectCountDownTimer = null;
        }
        countdownSeconds = 0;
    }

    /**
     * Reports the group as DISCONNECTED with an UNKNOWN reason under
     * SdkGroupTemporaryDisconnectTimedOut.
     */
    @Override
    public void notifyAboutTemporaryDisconnectTimedOut() {
        SdkGroupUpdate sdkGroupUpdate = new SdkGroupUpdate();

        sdkGroupUpdate.setSdkGroup(sdkGroupInfo());
        sdkGroupUpdate.setConnectionState(Group.ConnectionState.DISCONNECTED);
        sdkGroupUpdate.setStateTransitionReason(Group.ConnectionStateTransitionReason.UNKNOWN);

        facade.get().sendNotification("SdkGroupTemporaryDisconnectTimedOut", sdkGroupUpdate);
    }

    /**
     * The error type is captured now and falls back to SdkGeneralErrorType. The failure type and
     * the group id are read only when the main-thread runnable runs.
     */
    @Override
    public void notifyClientOnSystemFailedGroupConnection() {
        final String errorMessageType = getLastServerConnectionErrorType();

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sdkProxy.get().sendErrorMessage(
                        "SdkGroupConnectError",
                        null,
                        getGroupId(),
                        ISdkProxy.OnFailureTransitionType.SHOW_DIALOG,
                        getLastServerConnectionSdkFailureType(),
                        errorMessageType != null ? errorMessageType :
                                "SdkGeneralErrorType");
            }
        });
    }

    /**
     * Disconnect errors always use SdkGeneralErrorType and the NOT_DEFINED transition, together
     * with the last stored failure type.
     */
    @Override
    public void notifyClientOnSystemFailedOnGroupDisconnect() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sdkProxy.get().sendErrorMessage(
                        "SdkGroupDisconnectError",
                        null,
                        getGroupId(),
                        ISdkProxy.OnFailureTransitionType.NOT_DEFINED,
                        getLastServerConnectionSdkFailureType(),
                        "SdkGeneralErrorType");
            }
        });
    }

    @Override
    public void notifySystemOnMediaConnectionFailed() {
        SessionProxy sessionProxy = (SessionProxy)facade.get().retrieveProxy ("SessionProxy");
        sessionProxy.sessionOtherRelatedAPIFailedAndShouldNotify(false);
    }

    /**
     * A timed-out last attempt sends SdkMediaConnectionTimedOut; any other failure goes through
     * the general connect-error path.
     */
    @Override
    public void notifyClientOnMediaWasBlockedOrFailed() {
        if (isLastMediaConnectionTimedOut) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run () {
                    facade.get().sendNotification("SdkMediaConnectionTimedOut");
                }
            });
        }
        else {
            notifyClientOnSystemFailedGroupConnection();
        }
    }

    @Override
    public void notifySessionOnDisconnectEventStarted() {
        SessionProxy sessionProxy = (SessionProxy)facade.get().retrieveProxy ("SessionProxy");
        sessionProxy.serverDisconnectEventWillBeIssued();
    }

    @Override
    public void notifySessionOnDisconnectEventSucceeded() {
        SessionProxy sessionProxy = (SessionProxy)facade.get().retrieveProxy ("SessionProxy");
        sessionProxy.disconnectEventSucceeded();
    }

    @Override
    public void notifySessionOnDisconnectEventFailed() {
        SessionProxy sessionProxy = (SessionProxy)facade.get().retrieveProxy ("SessionProxy");
        sessionProxy.disconnectEventFailed();
    }

    // -------------------------------------------------------------------------------------------
    // fsm transitions
    public void connectToGroup(GroupId groupId) {
        // checkArgument throws IllegalArgumentException when asked to connect to the group already
        // held. The connect data is read from the target group's balancer info before the
        // transition fires.
        Preconditions.checkArgument(!groupId.equals(getGroupId()),
                "group state machine can't connect twice to same group");
        getFSMContext().connectToGroup(groupId, groupConnectData(groupId));
    }

    /**
     * Runs on the main thread when the delay timer fires. The countdown is cleared before the
     * transition.
     */
    public void connectionDelayEnded() {
        countdownSeconds = 0;
        getFSMContext().connectionDelayEnded();
    }

    /**
     * Server and SIP callbacks act only for the current group; results for any other id are logged
     * and dropped.
     */
    public void serverConnectedToGroup(GroupId groupId, Map<String, Object> connectionData) {
        if (groupId.equals(getGroupId())) {
            getFSMContext().serverConnected(connectionData);
        }
        else {
            printLogForWrongGroupId(groupId, "serverConnectedToGroup");
        }
    }

    public void serverConnectionFailedToGroup(GroupId groupId) {
        if (groupId.equals(getGroupId())) {
            getFSMContext().serverConnectionFailed();
        }
        else {
            printLogForWrongGroupId(groupId, "serverConnectionFailedToGroup");
        }
    }

    /**
     * A media-connected callback for the wrong group is logged twice, the second time with a
     * Throwable to record the stack.
     */
    public void mediaChannelConnectedToGroup(GroupId groupId) {
        if (groupId.equals(getGroupId())) {
            getFSMContext().mediaChannelConnected();
        }
        else {
            printLogForWrongGroupId(groupId, "mediaChannelConnectedToGroup");
            logger.e("wrong groupId on mediaConnect", new Throwable("no mediaChannelConnectedToGroup transition when groupId " + groupId + " is not equal to " + getGroupId()));
        }
    }

    /**
     * Disconnect callbacks also accept disconnectingPrevGroupId, because groupId may already be
     * SILENCE or the next group when the old group's media drops. A null id throws
     * RuntimeException.
     */
    public void mediaChannelDisconnectedFromGroup(GroupId groupId) {
        if (groupId == null) {
            throw new RuntimeException("mediaChannelDisconnectedFromGroup transition when groupId from mediaproxy is -null-");
        }
        if (groupId.equals(disconnectingPrevGroupId.get()) || groupId.equals(getGroupId())) {
            getFSMContext().mediaChannelDisconnected();
        }
        else {
            printLogForWrongGroupId(groupId, "mediaChannelDisconnectedFromGroup");
            logger.e("wrong groupId on mediaDisconnect", new Throwable("no mediaChannelDisconnectedFromGroup transition when groupId " + groupId
                    + " is not equal to " + disconnectingPrevGroupId.get() + " or to " + getGroupId()));
        }
    }

    /**
     * Cancels the left-alone timer before the transition, unlike fullyDisconnectWithNoAction,
     * which only fires the transition to silence.
     */
    public void disconnectWithNextGroupId(GroupId groupId) {
        invalidateLeftAloneAutoDisconnectTimerForced(true);
        getFSMContext().disconnectWithNextGroupId(groupId);
    }

    public void serverDisconnectedFromGroup(GroupId groupId) {
        if (groupId.equals(disconnectingPrevGroupId.get()) || groupId.equals(getGroupId())) {
            getFSMContext().serverDisconnected();
        }
        else {
            printLogForWrongGroupId(groupId, "serverDisconnectedFromGroup");
        }
    }

    public void serverDisconnectionFailedFromGroup(GroupId groupId) {
        if (groupId.equals(disconnectingPrevGroupId.get()) || groupId.equals(getGroupId())) {
            getFSMContext().serverDisconnectionFailed();
        }
        else {
            printLogForWrongGroupId(groupId, "serverDisconnectionFailedFromGroup");
        }
    }

    public void sipAddressReceived(Map<String, Object>connectionInfo, GroupId groupId) {
        if (groupId.equals(getGroupId())) {
            getFSMContext().sipAddressReceived(connectionInfo);
        }
        else {
            printLogForWrongGroupId(groupId, "sipAddressReceived");
        }
    }

    public void sipAddressReceivingFailedForGroup(GroupId groupId) {
        if (groupId.equals(getGroupId())) {
            getFSMContext().sipAddressReceivingFailed();
        }
        else {
            printLogForWrongGroupId(groupId, "sipAddressReceivingFailedForGroup");
        }
    }

    /**
     * Runs the transition first. The connected notification is sent only if another user is
     * present and the machine has reached Connected, read without waiting for a transition.
     * SdkSecondUserJoinedGroupCall is posted whenever another user is present.
     */
    public void establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups) {
        getFSMContext().establishConnectionToRealChannel(hasOtherUserForOpenAndLazyGroups);
        if (hasOtherUserForOpenAndLazyGroups && getFSMContext().getState().getId() == connectedStateId) {
            notifyAboutConnectedState(true);
        }
        //send notification to the UI about the second user joined the call if needed
        if (hasOtherUserForOpenAndLazyGroups) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run () {
                    facade.get().sendNotification("SdkSecondUserJoinedGroupCall", getGroupId());
                }
            });
        }
    }

    public void disconnectRealChannel(boolean isLastInGroupUpdate) {
        getFSMContext().disconnectRealChannel(isLastInGroupUpdate);
    }

    public void reconnect() {
        getFSMContext().reconnect();
    }

    public void sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason connectionStateTransitionReason) {
        getFSMContext().sessionTemporaryDisconnected(connectionStateTransitionReason);
    }

    public void fullyDisconnectWithNoAction() {
        getFSMContext().disconnectWithNextGroupId(GroupId.SILENCE);
    }

    /**
     * Logs a callback whose group id matches neither the current group nor the group being left.
     */
    void printLogForWrongGroupId(GroupId input, String transitionString) {
        logger.e(transitionString + " - input groupId (" + input + ") doesnt equal to current groupId (" + getGroupId() + ") ");
    }

    @Override
    public void dummySMClearStateFire() {
        logger.d("[dummySMClearStateFire has been called]");
    }

    /**
     * Callback for getCurrentConnectionState, run on the handler given there or on the main
     * looper.
     */
    public interface ConnectionStateListener {
        void onConnectionStateReceived(final Group.ConnectionState connectionState,
                                       final Group.ConnectionStateTransitionReason stateTransitionReason);
    }

    /**
     * Snapshot of a state id and of group liveness, written only by setPrevMediaStateInfo.
     */
    class MediaStateInfo {
        private int stateId;
        private boolean groupIsLive;

        public int getStateId() {
            return stateId;
        }

        public void setStateId(int stateId) {
            this.stateId = stateId;
        }

        public boolean isGroupIsLive() {
            return groupIsLive;
        }

        public void setGroupIsLive(boolean groupIsLive) {
            this.groupIsLive = groupIsLive;
        }
    }
}
