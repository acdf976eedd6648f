/*
 * Tracks one user's avatar state within one group by feeding events into a
 * GroupUserStateFSMContext that is built around this object. The constructor picks a start state
 * from the group's online list, the logged-in user and the mic setting. Later updates arrive
 * through updateStateMachineWithLatestState or updateCurrentUserStateMachineWithState, which
 * compare the incoming GroupUserState with the stored one and fire events such as toOnline, muted,
 * unmute, phoneCallInterruption, receivedCall and disconnected. The IGroupUserStateFSMProxy
 * methods run ringing and missed-call timers, whose expiry is posted to the main thread, and
 * publish changes through the SdkProxy. The currentUserState, isUserOnline and
 * idleDisconnectPending fields carry state between these calls.
 */
package com.belravan.client.sdk.internal.groupUserStateFSM;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserSessionState;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.util.Logger;
import com.belravan.client.sdk.util.LoggerPrintStream;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.puremvc.java.multicore.interfaces.IFacade;

public class GroupUserStateFSMProxy implements IGroupUserStateFSMProxy {
	
	private Logger logger = new Logger(this);

	private final AtomicReference<UserId> userId = new AtomicReference<>();
	private final AtomicReference<GroupId> groupId = new AtomicReference<>();
	private final AtomicReference<GroupUserState> currentUserState = new AtomicReference<>();
	/**
	 * Tracks whether the user is treated as online. It is set by the constructor for the muted and
	 * online start states but not for in-phone-call, and can also be set through setUserIsOnline.
	 * Updates read it to avoid a repeated toOnline and to decide on a disconnect.
	 */
	private final AtomicBoolean isUserOnline = new AtomicBoolean();
			
	/** Handler for posting tasks to be run on the main thread. */
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Held weakly, so this object does not keep the facade alive. Every proxy is looked up by name
	 * through facade.get() on each use.
	 */
	private WeakReference<IFacade> facade;
	/**
	 * Each timer executor is null when no timer is pending and is replaced each time its timer is
	 * started.
	 */
	private ScheduledExecutorService ringingStateExecutorService;
	private ScheduledExecutorService missedCallStateExecutorService;
	/**
	 * Both periods are in seconds; the start methods fall back to 25 for ringing and 10 for missed
	 * call.
	 */
	private int ringingPeriodTime;
	private int missedCallPeriodTime;

	/**
	 * State ids are cached from GroupUserStateMap so that int ids can be mapped to map states and
	 * avatar states.
	 */
	private final int offlineStateId;
    private final int offlineAndLockedStateId;
    private final int ringingStateId;
    private final int missedCallStateId;
    private final int onlineStateId;
    private final int inPhoneCallStateId;
    private final int mutedStateId;
    
	private GroupUserStateFSMContext _fsm;
	/**
	 * Set by handlerNewConnectCallState when an offline user's call goes idle, and consumed later
	 * in the same updateStateMachineWithLatestState pass to force a disconnect.
	 */
	private boolean idleDisconnectPending;
	
	private GroupUserStateFSMContext getFSMContext() {
		return _fsm;
	}
	
	public GroupUserStateFSMProxy(UserId userId, GroupId groupId, GroupUserState startState, IFacade facade) {
		this.userId.set(userId);
		this.groupId.set(groupId);
		this.facade = new WeakReference<>(facade);
		
		// The ids must be assigned before the context is built, because the start-state lookup
		// compares against them.
		this.offlineStateId = GroupUserStateFSMContext.GroupUserStateMap.Offline.getId();
        this.offlineAndLockedStateId = GroupUserStateFSMContext.GroupUserStateMap.OfflineLocked.getId();
        this.ringingStateId = GroupUserStateFSMContext.GroupUserStateMap.Ringing.getId();
        this.missedCallStateId = GroupUserStateFSMContext.GroupUserStateMap.MissedCall.getId();
        this.onlineStateId = GroupUserStateFSMContext.GroupUserStateMap.Online.getId();
        this.inPhoneCallStateId = GroupUserStateFSMContext.GroupUserStateMap.InPhoneCall.getId();
        this.mutedStateId = GroupUserStateFSMContext.GroupUserStateMap.Muted.getId();
        
        GroupUserState newState = new GroupUserState(startState);
		// This must come before the context is created: the start-state logic may call
		// updateMutedState, which writes into currentUserState.
		this.currentUserState.set(newState);
		
		this._fsm = new GroupUserStateFSMContext(this, initialStateFromStateId(initialStateMachineStateIdFromUserState(currentUserState.get())));
		LoggerPrintStream printStream = new LoggerPrintStream(logger);
		// The context's debug output is routed into this class's logger.
		this._fsm.setDebugStream(printStream);
		this._fsm.setDebugFlag(true);
	}
	

	private SdkProxy getSdkProxy() {
		return (SdkProxy) facade.get().retrieveProxy("SdkProxy");
	}
	
	private SessionProxy getSessionProxy() {
		return (SessionProxy) facade.get().retrieveProxy("SessionProxy");
	}
	public UserId getUserId() {
		return userId.get();
	}
	
	private boolean isThisUserOnline() {
		SdkGroup sdkGroup = getSdkProxy().currentGroupInfoById(groupId.get());
		// True only when the group has a non-null online id list that contains this user.
		return (sdkGroup.getOnlineUserIds() != null && sdkGroup.getOnlineUserIds().contains(getUserId()));
	}

	private User getCurrentUser() {
		SdkGroup sdkGroup = getSdkProxy().currentGroupInfoById(groupId.get());
		return sdkGroup != null ? sdkGroup.getGroup().userInGroupById(getUserId()) : null;
	}
	
	private User getLoggedInUser() {
		return getSdkProxy().loggedInUser();
	}
	
	private Session getCurrentSession() {
		return getSessionProxy().getSession();
	}
	
	/**
	 * Starts from Offline and leaves it only if this user appears in the group's online list or is
	 * the logged-in user. Among online users the order is: muted flag gives Muted; logged-in user
	 * with the mic disabled gives Muted and records the mute in the current session; another user
	 * in a phone call gives InPhoneCall, leaving isUserOnline false; anything else gives Online.
	 * For example, the logged-in user, not muted, with the mic off, starts Muted and has
	 * isUserOnline set to true.
	 */
	private int initialStateMachineStateIdFromUserState(GroupUserState userState) {
		boolean isOnline = false;
		int stateId = offlineStateId;
		User user = getLoggedInUser();
		boolean isLoggedInUser = getUserId().equals(user.getUserId());
		isOnline = isThisUserOnline() || isLoggedInUser;
		
		if (isOnline == true) {
			SdkProxy sdkProxy = (SdkProxy) facade.get().retrieveProxy("SdkProxy");
			if (userState.isMuted() == true) {
				isUserOnline.set(true);
				stateId = mutedStateId;
			}
			else if (isLoggedInUser && sdkProxy.isMicEnabled() == false) {
				isUserOnline.set(true);
				Session session = getCurrentSession();
				updateMutedState(true, (session != null ? session.getIdentifier() : null));
				stateId = mutedStateId;
			}
			else if (isLoggedInUser == false && userState.getInPhoneCall() == true) {
				stateId = inPhoneCallStateId;
			}
			else {
				isUserOnline.set(true);
				stateId = onlineStateId;
			}
		}
		
		return stateId;
	}
	
	/**
	 * OfflineLocked is folded into Offline. An id that matches none of the cached ids returns
	 * null.
	 */
	private GroupUserStateFSMContext.GroupUserStateFSMProxyState initialStateFromStateId(int stateId) {
        GroupUserStateFSMContext.GroupUserStateFSMProxyState initialState = null;
        if (stateId == offlineStateId || stateId == offlineAndLockedStateId) {
            initialState = GroupUserStateFSMContext.GroupUserStateMap.Offline;
        }
        else if (stateId == ringingStateId) {
            initialState = GroupUserStateFSMContext.GroupUserStateMap.Ringing;
        }
        else if (stateId == missedCallStateId) {
            initialState = GroupUserStateFSMContext.GroupUserStateMap.MissedCall;
        }
        else if (stateId == onlineStateId) {
            initialState = GroupUserStateFSMContext.GroupUserStateMap.Online;
        }
        else if (stateId == inPhoneCallStateId) {
        	initialState = GroupUserStateFSMContext.GroupUserStateMap.InPhoneCall;
        }
        else if (stateId == mutedStateId) {
            initialState = GroupUserStateFSMContext.GroupUserStateMap.Muted;
        }
        return initialState;
    }
	
	@Override
	public boolean isMuted() {
		SdkProxy sdkProxy = (SdkProxy) facade.get().retrieveProxy("SdkProxy");
		SdkGroup sdkGroup = sdkProxy.currentGroupInfoById(groupId.get());
		// Reads the mute flag from the group's stored user states, not from currentUserState.
		GroupUserState oldUserState = sdkGroup.getUsersStates().get(userId.get());
		return oldUserState.isMuted();
	}

	@Override
	public void setUserIsOnline(boolean online) {
		isUserOnline.set(online);
	}
	
	/**
	 * Does nothing for a null or empty session id. Otherwise it finds the session entry, or
	 * appends a default one to the current state's list, and sets its mute flag in place.
	 */
	private void updateMutedState(boolean muted, String sessionIdentifier) {
		if (Strings.isNullOrEmpty(sessionIdentifier) == false) {
			GroupUserState oldUserState = currentUserState.get();
			GroupUserSessionState sessionState = oldUserState.sessionStateBySessionId(sessionIdentifier);
			if (sessionState == null) {
				sessionState = GroupUserSessionState.defaultUserSessionState(sessionIdentifier);
				oldUserState.getSessionStates().add(sessionState);
			}
			sessionState.setMuted(muted);
		}
	}
	
	/**
	 * Same pattern as updateMutedState, but for the in-phone-call flag.
	 */
	private void updateInPhoneCallState(boolean inPhoneCall, String sessionIdentifier) {
		if (Strings.isNullOrEmpty(sessionIdentifier) == false) {
			GroupUserState oldUserState = currentUserState.get();
			GroupUserSessionState sessionState = oldUserState.sessionStateBySessionId(sessionIdentifier);
			if (sessionState == null) {
				sessionState = GroupUserSessionState.defaultUserSessionState(sessionIdentifier);
				oldUserState.getSessionStates().add(sessionState);
			}
			sessionState.setInPhoneCall(inPhoneCall);
		}
	}
	
	@Override
	public void startRingingCallTimer() {
		
		// Any failure while reading the configuration, including a missing proxy, falls back to
		// the 25-second default.
		try {
			IConfigurationsProxy configurationProxy = (IConfigurationsProxy) facade.get().retrieveProxy("ConfigurationsProxy");
			ringingPeriodTime = configurationProxy.getCallFeedbackRingingPeriod();
		}
		catch (Exception e) {
			ringingPeriodTime = 25;
		}
		
		// The previous timer is cancelled so that at most one ringing expiry is pending.
		invalidateRingingCallTimer();
		
		ringingStateExecutorService = Executors.newSingleThreadScheduledExecutor();
		ringingStateExecutorService.schedule(new Runnable() {
			
			@Override
			public void run() {
				// The expiry is posted to the main looper, so the timer reset and the
				// ringingTimeEnded event run on the main thread rather than on the executor's
				// thread.
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						invalidateRingingCallTimer();
						getFSMContext().ringingTimeEnded();
					}
				});
			}
		}, ringingPeriodTime * 1000, TimeUnit.MILLISECONDS);
		
		getSdkProxy().getGroupsStateMachine().newRingingCallTimerStartedForUser(getUserId());
	}
	
	@Override
	public void invalidateRingingCallTimer() {
		if (ringingStateExecutorService != null) {
			// shutdownNow drops the pending task. Clearing the field makes a later call a no-op.
			ringingStateExecutorService.shutdownNow();
			ringingStateExecutorService = null;
		}
	}
	
	public void invalidate() {
		invalidateRingingCallTimer();
		invalidateMissedCallTimer();
	}

	@Override
	public void startMissedCallTimer() {
		
		try {
			IConfigurationsProxy configurationProxy = (IConfigurationsProxy) facade.get().retrieveProxy("ConfigurationsProxy");
			missedCallPeriodTime = configurationProxy.getCallFeedbackMissedCallPeriod();
		}
		catch (Exception e) {
			// This is the 10-second fallback, used when the configured period cannot be read.
			missedCallPeriodTime = 10;
		}
		
		invalidateMissedCallTimer();
		
		missedCallStateExecutorService = Executors.newSingleThreadScheduledExecutor();
		missedCallStateExecutorService.schedule(new Runnable() {
			
			@Override
			public void run() {
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						invalidateMissedCallTimer();
						getFSMContext().missedCallTimeEnded();
						// After the FSM event, the groups state machine is told that this user's
						// missed-call timer fired.
						getSdkProxy().getGroupsStateMachine().lastMissedCallTimerFiredForUser(getUserId());
					}
				});
			}
		}, missedCallPeriodTime * 1000, TimeUnit.MILLISECONDS);
	}

	@Override
	public void invalidateMissedCallTimer() {
		if (missedCallStateExecutorService != null) {
			missedCallStateExecutorService.shutdownNow();
			missedCallStateExecutorService = null;
		}
	}
	
	/**
	 * Any id without a branch, including Offline and OfflineLocked, maps to OFFLINE.
	 */
	private GroupUserState.UserAvatarState getStateById(int stateId){
		GroupUserState.UserAvatarState state = GroupUserState.UserAvatarState.OFFLINE;
		if (stateId == ringingStateId) {
			state = GroupUserState.UserAvatarState.RINGING;
        }
		else if (stateId == missedCallStateId) {
			state = GroupUserState.UserAvatarState.MISSED_CALL;
        }
        else if (stateId == onlineStateId) {
        	state = GroupUserState.UserAvatarState.ONLINE;    
        }
        else if (stateId == inPhoneCallStateId) {
        	state = GroupUserState.UserAvatarState.IN_PHONE_CALL;
        }
        else if (stateId == mutedStateId) {
        	state = GroupUserState.UserAvatarState.MUTED;
        }
		return state;
	}
	
	public GroupUserState.UserAvatarState getUserAvatarState() {
		GroupUserStateFSMContext context = getFSMContext();
		int stateId = context.getState().getId();
		return getStateById(stateId);
	}

	/**
	 * Fires muted or unmute only when the mute flag differs from the stored one, but always
	 * records the flag in the session state. It then drops stored session entries whose id is
	 * missing from newState.
	 */
	public void updateCurrentUserStateMachineWithState(GroupUserState newState, boolean online) {
		// muted change
		if (newState.isMuted() != currentUserState.get().isMuted()) {
			updateMutedState(newState.isMuted(), newState.getSessionIdentifier());
			if (newState.isMuted()) {
				getFSMContext().muted();
			}
			else {
				getFSMContext().unmute();
			}
		}
		else {
			updateMutedState(newState.isMuted(), newState.getSessionIdentifier());
		}
		
		// Remove session states that are missing from the new state
		List<GroupUserSessionState> allCurrentSessionStates = currentUserState.get().getSessionStates();
		// The loop advances i only when it keeps an entry and shrinks count on removal, so no
		// element is skipped. For example, with [A,B,C] and only B in newState: A is removed,
		// giving [B,C]; B is kept and i becomes 1; C is removed and count becomes 1; the result is
		// [B].
		for (int i = 0, count = allCurrentSessionStates.size(); i < count; ) {
			GroupUserSessionState sessionState = allCurrentSessionStates.get(i);
			GroupUserSessionState matchedState = newState.sessionStateBySessionId(sessionState.getSessionIdentifier());
			if (matchedState == null) {
				allCurrentSessionStates.remove(i);
				count--;
			}
			else {
				i++;
			}
		}
	}

	/**
	 * Applies only to users other than the logged-in one. The decision to disconnect is gathered
	 * in the offline flag across the checks, so disconnected fires at most once, at the end.
	 */
	public void updateStateMachineWithLatestState(GroupUserState newState, boolean newOnline) {
		boolean offline = false;
		SdkProxy sdkProxy = (SdkProxy) facade.get().retrieveProxy("SdkProxy");
		User user = getLoggedInUser();
		boolean isLoggedInUser = getUserId().equals(user.getUserId());
		
		if (isLoggedInUser == false) {
			// A toOnline is fired only on a change from not online to online.
			if (newOnline) {
				if(!isUserOnline.get())
				{
					getFSMContext().toOnline();
				}
			}
			else {
				if(isUserOnline.get()){
					offline = true;
				}
				// state of the offline user changed
				if(!currentUserState.get().equals(newState)){
					SdkGroup sdkGroup = sdkProxy.currentGroupInfoById(groupId.get());
					User current = sdkGroup.getGroup().userInGroupById(user.getUserId());
					int compared = compareConnectedDates(current.getLastConnectedAt(), sdkGroup.getGroup().getLastOnlineAt());
					if (compared == 0) {
						handlerNewConnectCallState(newState, false);
					}
					else {
						User currentUser =  sdkGroup.getGroup().userInGroupById(getUserId());
						if (currentUser.isTransient()) {
							handlerNewConnectCallState(newState, false);
						}
					}
				}
				if (idleDisconnectPending) {
					idleDisconnectPending = false;
					offline = true;
				}
			}
			
			// An unmute while not online becomes a disconnect instead of an unmute event.
			if (newState.isMuted() != currentUserState.get().isMuted()) {
				updateMutedState(newState.isMuted(), newState.getSessionIdentifier());
				if (newState.isMuted()) {
					getFSMContext().muted();
				}
				else {
					if (newOnline) {
						getFSMContext().unmute();
					}
					else {
						offline = true;
					}
				}
			}
			// A phone-call change overrides earlier decisions. Entering a call clears the offline
			// flag; leaving one returns the user online or, if not online, marks them offline.
			if (newState.getInPhoneCall() != currentUserState.get().getInPhoneCall()) {
				updateInPhoneCallState(newState.getInPhoneCall(), newState.getSessionIdentifier());
				if (newState.getInPhoneCall()) {
					offline = false;
					getFSMContext().phoneCallInterruption();
				}
				else {
					if (newOnline) {
						offline = false;
						getFSMContext().toOnline();
					}
					else {
						offline = true;
					}
				}
			}
			// When the user is online, in-phone-call session entries are removed from the stored
			// state.
			if(isUserOnline.get()){
				currentUserState.get().removeInPhoneCallStates();
			}
			if (offline) {
				getFSMContext().disconnected();
			}
		}
	}
	
	/**
	 * For IDLE: online goes to toOnline; otherwise, if the in-phone-call flag is unchanged, a
	 * disconnect is queued through idleDisconnectPending. RECEIVED fires receivedCall. All other
	 * call states are ignored.
	 */
	private void handlerNewConnectCallState(GroupUserState newState, boolean newOnline) {
		switch (newState.getCallState()) {
		case IDLE:
			if (newOnline)  {
				getFSMContext().toOnline();
			}
			else if (newState.getInPhoneCall() == currentUserState.get().getInPhoneCall()) {
				idleDisconnectPending = true;
			}
			break;
		case RECEIVED:
			getFSMContext().receivedCall();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A null date sorts before any date and two nulls are equal; for example, (null, date) gives
	 * -1. Otherwise the full date-time instants are compared.
	 */
	private int compareConnectedDates(DateTime dateTime1, DateTime dateTime2)
	{
		if (dateTime1 == null) {
			return dateTime2 == null ? 0 : -1;
		}
		else if (dateTime2 == null) {
			return 1;
		}
		else {
			return DateTimeComparator.getInstance().compare(dateTime1, dateTime2);
		}
	}
	
	@Override
	public void notifyAboutInPhoneCallState() {
		SdkProxy sdkProxy = getSdkProxy();
		// The SdkProxy is null-checked; the user id is passed on to the groups state machine.
		if (sdkProxy != null) {
			sdkProxy.getGroupsStateMachine().groupUserWentIntoInPhoneCallState(getUserId());
		}
	}
	
	@Override
	public void notifyAboutUserWentOfflineFromPhoneCallState() {
		SdkProxy sdkProxy = getSdkProxy();
		if (sdkProxy != null) {
			sdkProxy.getGroupsStateMachine().groupUserWentIntoOfflineFromPhoneCallState(getUserId());
		}
	}

	/**
	 * Marks this user's avatar as MISSED_CALL in the group's avatar map and broadcasts the group
	 * as a one-element list under "SdkGroupsRealTimeUpdated".
	 */
	@Override
	public void notifyAboutMissedCallState() {
		SdkProxy sdkProxy = getSdkProxy();
		if (sdkProxy != null) {
			SdkGroup sdkGroup = sdkProxy.currentGroupInfoById(groupId.get());
			
			sdkGroup.getAvatarStates().put(userId.get(), GroupUserState.UserAvatarState.MISSED_CALL);
			
			List<SdkGroup> list = new ArrayList<>();
			list.add(sdkGroup);
			
			sdkProxy.sendNotification("SdkGroupsRealTimeUpdated", list);
		}
		
	}

	/**
	 * Resets the avatar to OFFLINE and sends the same single-group notification.
	 */
	@Override
	public void notifyAboutMissedCallEnded() {
		SdkProxy sdkProxy = getSdkProxy();
		if (sdkProxy != null) {
			SdkGroup sdkGroup = sdkProxy.currentGroupInfoById(groupId.get());
			sdkGroup.getAvatarStates().put(userId.get(), GroupUserState.UserAvatarState.OFFLINE);
			
			List<SdkGroup> list = new ArrayList<>();
			list.add(sdkGroup);
			
			sdkProxy.sendNotification("SdkGroupsRealTimeUpdated", list);
		}
	}
}
