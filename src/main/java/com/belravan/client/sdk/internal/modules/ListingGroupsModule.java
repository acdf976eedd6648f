/*
 * Takes a snapshot of listed groups and, when a listing step finishes, replays queued
 * notifications against them and merges them into the SDK's current groups. It then stores them in
 * the database, picks a top group and posts a "SdkGroupListReceived" notification once the group
 * state machine reports its connection state through a main-looper Handler. One ReentrantLock
 * guards the cancel flag and the body of the update method, but not the connection-state
 * listeners. The listener may instead auto-connect to a group named in the session start data and
 * send the update from a second connection-state callback. It can also call
 * onSecondUserEventUpdateConnectionToGroupWithId when the top group's online count crosses between
 * one and more users.
 */
package com.belravan.client.sdk.internal.modules;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.UserNotificationsProxy;
import com.belravan.client.sdk.internal.sdkGroupFSM.SdkGroupFSMProxy;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.rules.fulldump.CancellableListingGroupsRuleSet;
import com.belravan.client.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class ListingGroupsModule {
	private static Logger sLogger = new Logger(Logger.getLogTag(ListingGroupsModule.class));

	/**
	 * Holds the single constant LISTED_GROUPS, so ALL_STEP_OPTS, built with EnumSet.allOf,
	 * currently contains only that value.
	 */
	public enum ListingGroupsStepOption {
		LISTED_GROUPS,
		;

		public static final EnumSet<ListingGroupsStepOption> ALL_STEP_OPTS = EnumSet.allOf(ListingGroupsStepOption.class);
	}

	/**
	 * Set once by cancel and never reset in this class; it is read and written under
	 * groupsUpdateLock as well as being atomic.
	 */
	protected AtomicBoolean cancelled = new AtomicBoolean(false);
	private final ReentrantLock groupsUpdateLock = new ReentrantLock();
	private final WeakReference<Facade> facadeWeakReference;
	private GroupsListLoadInfo loadInfo;
	private List<SdkGroup> sdkGroupsList;
	private Map<GroupId, SdkGroup> sdkGroupsIdsMap;

	/**
	 * Copies the map into a new HashMap and its values into a new ArrayList, so later changes to
	 * the caller's map do not change these collections, though the SdkGroup objects are shared.
	 * The facade must already have an SdkProxy registered, since missed-call state is configured
	 * here.
	 */
	public ListingGroupsModule(final Map<GroupId, SdkGroup> sdkGroupsInfos, Facade facade) {
		facadeWeakReference = new WeakReference<>(facade);

		sdkGroupsIdsMap = new HashMap<>(sdkGroupsInfos);
		sdkGroupsList = new ArrayList<>(sdkGroupsInfos.values());

		getSdkProxy().getMissedCallsModule().configureMissedCallStateInGroups(sdkGroupsList);
	}

	public boolean isCancelled() {
		groupsUpdateLock.lock();
		try {
			return cancelled.get();
		} finally {
			groupsUpdateLock.unlock();
		}
	}

	public void cancel() {
		groupsUpdateLock.lock();
		try {
			cancelled.compareAndSet(false, true);
		} finally {
			groupsUpdateLock.unlock();
		}
	}

	/**
	 * Returns the internal list itself, so changes made by a caller change this module's state.
	 */
	public List<SdkGroup> getSdkGroupsList() {
		return sdkGroupsList;
	}

	/**
	 * Each proxy getter looks its proxy up by name on every call, through the facade held by the
	 * weak reference.
	 */
	private SdkProxy getSdkProxy() {
		return (SdkProxy) facadeWeakReference.get().retrieveProxy("SdkProxy");
	}

	private UserNotificationsProxy getUserNotificationsProxy() {
		return (UserNotificationsProxy) facadeWeakReference.get().retrieveProxy("UserNotificationsProxy");
	}

	private SessionProxy getSessionProxy() {
		return (SessionProxy) facadeWeakReference.get().retrieveProxy("SessionProxy");
	}

	private MainDatabaseProxy getDBProxy() {
		return (MainDatabaseProxy) facadeWeakReference.get().retrieveProxy("MainDatabaseProxy");
	}

	/**
	 * Runs under groupsUpdateLock until the connection-state listener has been handed to the state
	 * machine; the listener code runs through a main-looper Handler and is not covered by this
	 * lock.
	 */
	public void groupsHaveBeenUpdatedOnListingStep(ListingGroupsStepOption stepOption, final GroupsListLoadInfo loadInfo, CancellableListingGroupsRuleSet ruleSet) {
		sLogger.d("-listGroups: groupsHaveBeenUpdatedOnListingStep-");
		groupsUpdateLock.lock();
		try {
			assert loadInfo != null;
			sLogger.d("-listGroups: groupsHaveBeenUpdatedOnListingStep after lock-");

			this.loadInfo = loadInfo;

			// process queued notifications against the listed groups
			sLogger.d("-listGroups process queued notifications after getting online users in full dump-");
			// Queued notifications are replayed only when at least one group was listed, but the
			// delayed queue is reset either way, so an empty listing discards them.
			if (getSdkGroupsList().size() > 0) {
				getUserNotificationsProxy().processNotificationsInQueueWithGroups(this.sdkGroupsIdsMap);
			}
			getUserNotificationsProxy().resetDelayedNotificationsQueue();

			final SdkProxy sdkProxy = getSdkProxy();
			final SdkGroup silenceGroup = SdkGroup.SILENCE;
			// Local copy, shadowing the field, so updateCurrentGroups gets its own list rather
			// than the module's.
			final List<SdkGroup> sdkGroupsList = new ArrayList<>(this.sdkGroupsList);

			// Online count of the state machine's group before the merge. For example, 1 means the
			// user was alone, 0 means the group was empty, and 2 or more with a live connection
			// sets wasUserConnectedOnLiveGroup. The listener compares these prior values with the
			// new counts.
			int topGroupOnlineUsersCount = 0;
			SdkGroup topGroupBeforeReceivingList = sdkProxy.currentGroupInfoById(sdkProxy.getGroupsStateMachine().getGroupId());
			if (topGroupBeforeReceivingList != null && topGroupBeforeReceivingList.getOnlineUserIds() != null) {
				topGroupOnlineUsersCount = topGroupBeforeReceivingList.getOnlineUserIds().size();
			}

			boolean wasUserAloneInGroup = topGroupOnlineUsersCount == 1;
			boolean wasUserInEmptyGroup = topGroupOnlineUsersCount == 0;
			boolean wasUserConnectedOnLiveGroup =
					!wasUserAloneInGroup &&
					!wasUserInEmptyGroup &&
					sdkProxy.getGroupsStateMachine().isUserConnectedToLiveGroup();

			// A skip count above zero marks a later page. For example, a skip of 20 is paginated
			// and a skip of 0 is a first load.
			final boolean isPaginated = loadInfo.getSkipGroupsNumber() > 0;
			final List<SdkGroup> sdkGroups = new ArrayList<>(sdkProxy.updateCurrentGroups(sdkGroupsList, isPaginated));

			// The silence group is kept out of the stored and listed groups; it only serves as the
			// fallback top group.
			sdkGroups.remove(silenceGroup);

			// db
			if (!sdkGroups.isEmpty()) {
				MainDatabaseProxy databaseProxy = getDBProxy();
				if (!loadInfo.isNextPageLoad()) {
					sLogger.d("-databaseProxy updateDatabaseByRemovingAllGroups-");
					databaseProxy.updateDatabaseByRemovingAllGroups();
				}
				databaseProxy.updateDatabaseWithGroups(sdkGroups);
			}

			final SdkGroupsUpdate groupsUpdate = new SdkGroupsUpdate();
			final SdkGroup topSdkGroup;
			// findAndRemoveSdkGroup takes the top group out of sdkGroups so it is not sent twice.
			// When the machine is on silence, the group of a queued connect-user event is used
			// instead, and with none queued the top group falls back to silence at the setTopGroup
			// call.
			final GroupId stateMachineGroupId = sdkProxy.getGroupsStateMachine().getGroupId();
			if (GroupId.SILENCE.equals(stateMachineGroupId)) {
				final GroupId groupIdConnectInQueue = sdkProxy.connectUserEventGroupIdInQueue();
				topSdkGroup = groupIdConnectInQueue != null ? sdkProxy.findAndRemoveSdkGroup(groupIdConnectInQueue, sdkGroups) : null;
			} else {
				topSdkGroup = sdkProxy.findAndRemoveSdkGroup(stateMachineGroupId, sdkGroups);
			}
			groupsUpdate.setGroups(sdkGroups);
			groupsUpdate.setTopGroup(topSdkGroup != null ? topSdkGroup : silenceGroup);
			groupsUpdate.setIsMicEnabled(sdkProxy.isMicEnabled());
			groupsUpdate.setIsPaginated(isPaginated);

			// When the rule set is cancelled, the cancellation is reported and no groups update is
			// sent.
			if (ruleSet.isCancelled()) {
				ruleSet.proceedManualUserTriggerErrorWithIsCancelled(true, null);
			} else {
				sdkProxy.getGroupsStateMachine().getCurrentConnectionState(new SdkGroupFSMProxy.ConnectionStateListener() {
					@Override
					public void onConnectionStateReceived(Group.ConnectionState connectionState, final Group.ConnectionStateTransitionReason stateTransitionReason) {
						SdkGroup topGroup = groupsUpdate.getTopGroup();
						boolean isTopGroupFromEventsQueue = false;
						// A non-silence top group while the machine is disconnected or
						// disconnecting is reported as SERVER_CONNECTING and flagged as coming
						// from the events queue. The flag makes the later user-state and live
						// checks skip it.
						if ((connectionState == Group.ConnectionState.DISCONNECTED
								|| connectionState == Group.ConnectionState.DISCONNECTING)
								&& !topGroup.isSilenceGroup()
								) {
							isTopGroupFromEventsQueue = true;
							connectionState = Group.ConnectionState.SERVER_CONNECTING;
						}
						groupsUpdate.setConnectionState(connectionState);
						groupsUpdate.setStateTransitionReason(stateTransitionReason);
						groupsUpdate.setTemporaryDisconnectRemainingTime(sdkProxy.getGroupsStateMachine().getTemporaryDisconnectRemainingTime());
						groupsUpdate.setDelayedConnectionRemainingTime(sdkProxy.getGroupsStateMachine().getDelayedConnectionRemainingTime());
						groupsUpdate.setConnectedTimeInSeconds(sdkProxy.getGroupsStateMachine().getConnectedTimeInSeconds());

						final SessionProxy sessionProxy = getSessionProxy();

						// Auto-connect applies only when the machine is disconnected, the top
						// group is silence and session start data exists. If its target is the
						// silence group id, the code falls through and only clears the start data.
						boolean autoConnectToAcceptedGroup  = connectionState == Group.ConnectionState.DISCONNECTED
								&& topGroup.isSilenceGroup()
								&& sessionProxy.getSessionStartData() != null;

						if (autoConnectToAcceptedGroup && !sessionProxy.getSessionStartData().getConnectToGroupId().isSilenceGroupId()) {
							final GroupId connectToGroupId = sessionProxy.getSessionStartData().getConnectToGroupId();
							SdkGroup groupToConnect = sdkProxy.currentGroupInfoById(connectToGroupId);
							// A missing group, null online ids or zero online users all cancel the
							// auto-connect.
							if (groupToConnect == null || groupToConnect.getOnlineUserIds() == null || groupToConnect.getOnlineUserIds().size() == 0) {
								// nobody is online in the accepted group, so drop the auto connect
								sessionProxy.setSessionStartData(null);
							} else {
								// connect to the accepted group and send the groups update once its connection state is known
								sessionProxy.listGroupsReceived();
								sessionProxy.setSessionStartData(null);

								// Connects from silence, then queries the state again. The second
								// listener rebuilds the top group from the machine's possibly new
								// group id, using the same sdkGroups list, so the chosen group is
								// removed from it before sending.
								sdkProxy.connectToGroup(connectToGroupId, GroupId.SILENCE);
								sdkProxy.getGroupsStateMachine().getCurrentConnectionState(new SdkGroupFSMProxy.ConnectionStateListener() {
									@Override
									public void onConnectionStateReceived(final Group.ConnectionState connectionState, final Group.ConnectionStateTransitionReason stateTransitionReason) {
										// find the new top group
										SdkGroup topGroup = null;
										final GroupId groupId = sdkProxy.getGroupsStateMachine().getGroupId();
										if (GroupId.SILENCE.equals(groupId)) {
											final GroupId groupIdConnectInQueue = sdkProxy.connectUserEventGroupIdInQueue();
											topGroup = groupIdConnectInQueue != null ? sdkProxy.findAndRemoveSdkGroup(groupIdConnectInQueue, sdkGroups) : null;
										} else {
											topGroup = sdkProxy.findAndRemoveSdkGroup(groupId, sdkGroups);
										}
										if (topGroup == null) {
											topGroup = SdkGroup.SILENCE;
										}
										groupsUpdate.setGroups(sdkGroups);
										groupsUpdate.setTopGroup(topGroup);

										// If the new top group makes joining users muted, the mic
										// is disabled before the mic state is copied into the
										// update.
										Group.UserJoinsInMuteState userJoinsInMuteState = topGroup.getGroup().getUserJoinsAsMutedState();
										boolean shouldMuteMic = userJoinsInMuteState == Group.UserJoinsInMuteState.MUTED_STATE;
										if (shouldMuteMic) {
											sdkProxy.setMicEnabled(false);
										}

										groupsUpdate.setIsMicEnabled(sdkProxy.isMicEnabled());
										groupsUpdate.setConnectionState(connectionState);
										groupsUpdate.setStateTransitionReason(stateTransitionReason);
										groupsUpdate.setTemporaryDisconnectRemainingTime(sdkProxy.getGroupsStateMachine().getTemporaryDisconnectRemainingTime());
										groupsUpdate.setDelayedConnectionRemainingTime(sdkProxy.getGroupsStateMachine().getDelayedConnectionRemainingTime());
										sLogger.d("-groups update for client in SDK_GROUP_LIST_RECEIVED after autoConnectToAcceptedGroup ---");
										facadeWeakReference.get().sendNotification("SdkGroupListReceived", groupsUpdate, "SdkGroupListReceivedSdkGroupActionType");
									}
								}, new Handler(Looper.getMainLooper()));
								// Returning here skips the normal notification and the pagination
								// chat sync below; the second listener sends the update instead.
								return;
							}
						}
						sessionProxy.setSessionStartData(null);

						// User-state FSMs are refreshed, and avatar states derived from them are
						// attached to the group before sending, only for a real top group resolved
						// from the state machine.
						if (!isTopGroupFromEventsQueue && !topGroup.isSilenceGroup()) {
							sdkProxy.updateUserStatesFSMsWithNewTopGroupInfo(topGroup);
							topGroup.setAvatarStates(sdkProxy.translateUserStatesFSMsToAvatarStates());
						}

						// listGroupsReceived is called before the notification is posted, matching
						// the order in the auto-connect path.
						sessionProxy.listGroupsReceived();
						sLogger.d("GroupsOnlineUsersRuleSet.ON_GET_ONLINE_USERS_DONE sending groups update with groups: " + sdkGroups);
						facadeWeakReference.get().sendNotification("SdkGroupListReceived", groupsUpdate, "SdkGroupListReceivedSdkGroupActionType");

						// group change during live - special case
						if (!isTopGroupFromEventsQueue && !topGroup.isSilenceGroup()) {
							// Compares the counts taken before the merge with the new online ids,
							// where null online ids count as an empty list.
							final User currentUser = sdkProxy.loggedInUser();
							final List<OnlineUserId> onlineUserIds = topGroup.getOnlineUserIds() != null ? topGroup.getOnlineUserIds() : new ArrayList<OnlineUserId>();
							final int currentNumberOfUsersOnline = onlineUserIds.size();
							final boolean wasInOnlineUsersAfterUpdate = onlineUserIds.contains(currentUser.getUserId());

							final GroupId currentGroupId = topGroup.getGroup().getGroupId();

							// user was alone in the group before the update, is still online in it and now has at least one other user
							final boolean userWasAloneInGroupAndConnectedInLive =
									wasUserAloneInGroup
									&& currentNumberOfUsersOnline > 1
									&& wasInOnlineUsersAfterUpdate;

							// group was empty before the update, is still the state machine's group and now has online users, but not the user
							final boolean userWasAloneInGroupAndConnectingInLive =
									wasUserInEmptyGroup
									&& stateMachineGroupId.equals(currentGroupId)
									&& currentNumberOfUsersOnline >= 1
									&& !wasInOnlineUsersAfterUpdate;


							final boolean userWasAloneInGroupAndGotAtLeastOneOtherParticipantInLive =
									userWasAloneInGroupAndConnectedInLive
									|| userWasAloneInGroupAndConnectingInLive;

							// user is in delayed connection and the updated group has at least one online user
							final boolean userIsInDcButGotGroupStateInList =
							(connectionState == Group.ConnectionState.DELAYED_CONNECTION) && onlineUserIds.size() >= 1;

							// Examples of when the call below passes true: the user was alone
							// before and now 3 are online including the user, the group was empty
							// before and still matches the machine's group with 1 online who is
							// not the user, or the machine is in delayed connection with at least
							// 1 online.
							if (
									userWasAloneInGroupAndGotAtLeastOneOtherParticipantInLive ||
									userIsInDcButGotGroupStateInList
									) {

								sLogger.d("-after receiving list of groups onSecondUserEventUpdateConnection.. will be called since we need to establish media now: " +
										"groups online users number changed before rt update: " + userWasAloneInGroupAndGotAtLeastOneOtherParticipantInLive +
										" , dc = " + (connectionState == Group.ConnectionState.DELAYED_CONNECTION));
								sdkProxy.onSecondUserEventUpdateConnectionToGroupWithId(currentGroupId, true);
							} else if (
									wasUserConnectedOnLiveGroup &&
											(
													(onlineUserIds.size() == 0 ||
															onlineUserIds.size() == 1 && onlineUserIds.contains(currentUser.getUserId())
													)
											)
									) {
								sdkProxy.onSecondUserEventUpdateConnectionToGroupWithId(currentGroupId, false);
							}
						}

						// Chat history is synced only for later pages, using the list after the
						// top group has been removed.
						if (isPaginated) {
							sdkProxy.syncGroupsChatHistoryForGroups(sdkGroups);
						}
					}
				}, new Handler(Looper.getMainLooper()));
			}
		} finally {
			// Released in finally so a failure while building the update cannot leave cancel and
			// isCancelled blocked.
			groupsUpdateLock.unlock();
		}
	}
}
