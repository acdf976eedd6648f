/*
 * Applies batches of real-time group updates, keyed by group id, to the SDK's in-memory group
 * state, then saves and broadcasts the result. For each group it copies the member list, the
 * online ids and the per-user states from the proxy's current group. It replays the updates in
 * list order through a switch on action type, and writes the copies back only when some update
 * changed something. While writing back it compares online counts from before and after, posting
 * connection or incoming-call callbacks to the main thread. Changed groups are then re-read from
 * the SdkProxy, stored through MainDatabaseProxy and announced with notifications.
 */
package com.belravan.client.sdk.internal.realtimeUpdates;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.dataobjects.group.BalancerInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserSessionState;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.group.SharedVideo;
import com.belravan.client.sdk.dataobjects.session.RealTimeUpdate;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.puremvc.java.multicore.interfaces.IFacade;

public class RealTimeUpdatesHandler {

    private Logger logger = new Logger(this);

    /**
     * Held weakly, so this handler does not keep the facade alive; getDBProxy goes through it on
     * each call.
     */
    private WeakReference<IFacade> facadeWeakReference;
    /**
     * Resolved once in the constructor by the "SdkProxy" name, so a proxy registered later under
     * that name is not picked up.
     */
    private WeakReference<SdkProxy> sdkProxy;

    public RealTimeUpdatesHandler(IFacade facade) {
        this.facadeWeakReference = new WeakReference<>(facade);
        this.sdkProxy = new WeakReference<SdkProxy>((SdkProxy) facade.retrieveProxy("SdkProxy"));
    }

    @SuppressWarnings("EmptyMethod")
    private void markTaskAsStartedIfNot() {

    }


    /**
     * Looks up the database proxy through the facade on every call; returns null once the facade
     * has been collected.
     */
    private MainDatabaseProxy getDBProxy() {
        if (facadeWeakReference.get() != null) {
            return (MainDatabaseProxy) facadeWeakReference.get().retrieveProxy("MainDatabaseProxy");
        } else {
            return null;
        }

    }

    /**
     * Each map entry pairs a group id with its ordered updates. Later updates in a list see the
     * effects of earlier ones, because all of them act on the same working copies. Work on the
     * main looper is only posted, never run inline, so those callbacks run after this method has
     * finished.
     */
    public void handleRealTimeUpdateChanges(Map<GroupId, List<RealTimeUpdate>> changesMap) {

        logger.d("-called handleRealTimeUpdateChanges-");

        markTaskAsStartedIfNot();


        List<SdkGroup> changedGroups = new ArrayList<>();
        List<GroupId> changedGroupsIds = new ArrayList<>();
        List<GroupId> wentOfflineGroupsIds = new ArrayList<>();
        Map<GroupId, DateTime> updateTimesMap = new HashMap<>();
        boolean anyNewGroupsConnections = false;
        boolean anyGroupsListInsertions = false;

        // Read once before the loop; its id decides the alone, connecting and online checks after
        // each group's updates are applied.
        User currentUser = sdkProxy.get().loggedInUser();

        for (Map.Entry<GroupId, List<RealTimeUpdate>> entry : changesMap.entrySet()) {

            List<RealTimeUpdate> updates = entry.getValue();

            // Null or empty update lists are skipped entirely, so such groups are neither changed
            // nor reported.
            if (updates != null && updates.size() > 0) {

                GroupId groupId = entry.getKey();

                SdkGroup sdkGroup = (sdkProxy.get() != null) ? sdkProxy.get().currentGroupInfoById(groupId) : null;

                // When the proxy does not know the group, the first update whose SdkGroup has a
                // non-null inner Group is inserted into the current groups. If no update carries
                // one, all updates for that id are dropped.
                if (sdkGroup == null) {
                    // unknown group: take it from the first update that carries it
                    for (RealTimeUpdate u : updates) {
                        if (u.getSdkGroup() != null && u.getSdkGroup().getGroup() != null) {
                            sdkGroup = u.getSdkGroup();
                            sdkProxy.get().updateCurrentGroupsWithGroup(sdkGroup);
                            // Makes the end of the method send a local dump of the groups list,
                            // besides the usual update notification.
                            anyGroupsListInsertions = true;
                            break;
                        }
                    }
                }

                if (sdkGroup != null) {
                    boolean isGroupChanged = false;
                    Set<UserId> changedUserStatesOfUserIds = new HashSet<>();

                    // Working copies: users and userIds are parallel lists and must stay
                    // index-aligned, because removals use one index for both. The list copies are
                    // shallow, so the User objects are shared and setters on them take effect
                    // before any write-back.
                    List<User> users = new ArrayList<>(sdkGroup.getGroup().getUsers());
                    // Copied into an ArrayList because Guava's Lists.transform returns a view that
                    // cannot be grown, and add is used on it below.
                    List<UserId> userIds = new ArrayList<>(Lists.transform(users, User.GET_USER_ID));
                    List<OnlineUserId> onlineUserIds = new ArrayList<>(sdkGroup.getOnlineUserIds());

                    // Snapshot of the online count before any update is applied; the connect and
                    // offline checks after the loop compare against it.
                    boolean wasAloneUser = (onlineUserIds.size() == 1);
                    boolean emptyGroup = (onlineUserIds.size() == 0);

                    BalancerInfo balancerInfo = sdkGroup.getBalancerInfo();
                    SharedMediaInfo sharedMediaInfo = sdkGroup.getSharedMediaInfo();

                    Map<UserId, GroupUserState> groupUserStates = new HashMap<>(sdkGroup.getUsersStates());

                    boolean gotUserConnectedToGroupUpdate = false;
                    boolean gotUserDisconnectedFromGroupUpdate = false;
                    // Only the last non-empty text from a connect update survives; it is handed to
                    // the incoming-call callback if the group came online.
                    String incomingCallNotificationText = null;

                    for (RealTimeUpdate u : updates) {

                        RealTimeUpdate.ActionType type = u.getType();

                        switch (type) {

                            case ACTION_GROUP_DETAILS_UPDATED:
                                Group group = null;
                                if (u.getSdkGroup() != null) {
                                    group = u.getSdkGroup().getGroup();
                                }

                                if (group != null) {
                                    // Copies the descriptive fields onto the held group. Members
                                    // and online ids are left untouched, so they only change
                                    // through the user-specific actions.
                                    sdkGroup.getGroup().setName(group.getName());
                                    sdkGroup.getGroup().setGroupDescription(group.getGroupDescription());
                                    sdkGroup.getGroup().setPicture(group.getPicture());
                                    sdkGroup.getGroup().setIsPublic(group.isPublic());
                                    sdkGroup.getGroup().setPublicType(group.getPublicType());
                                    sdkGroup.getGroup().setAnnouncementsOnly(group.isAnnouncementsOnly());
                                    sdkGroup.getGroup().setMaxUsers(group.getMaxUsers());
                                    sdkGroup.getGroup().setSpotsLeft(group.getSpotsLeft());
                                    // The settings map is copied so the held group does not share
                                    // the incoming group's map.
                                    sdkGroup.getGroup().setSettings(new HashMap<>(group.getSettings()));
                                    sdkGroup.getGroup().setSortOrder(group.getSortOrder());
                                    sdkGroup.getGroup().setLastMessageAt(group.getLastMessageAt());
                                    sdkGroup.getGroup().setPendingUsers(group.getPendingUsers());

                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_USER_ADDED_TO_GROUP:
                                if (u.getUserInfo() != null && u.getUserInfo().getUserId() != null) {
                                    UserId userId = u.getUserInfo().getUserId();
                                    // Duplicates are ignored: a user already in the list keeps the
                                    // existing entry and state, and the group is not marked
                                    // changed.
                                    if (!userIds.contains(userId)) {
                                        users.add(u.getUserInfo());
                                        userIds.add(userId);
                                        groupUserStates.put(userId, GroupUserState.defaultUserState(userId));
                                        isGroupChanged = true;
                                    }
                                }
                                break;

                            case ACTION_USER_LEFT_GROUP:
                                if (u.getUserInfo() != null && u.getUserInfo().getUserId() != null) {
                                    UserId userId = u.getUserInfo().getUserId();
                                    int index = userIds.indexOf(userId);
                                    // The same index is removed from both parallel lists to keep
                                    // them aligned.
                                    if (index != -1) {  // Contain
                                        users.remove(index);
                                        userIds.remove(index);
                                        isGroupChanged = true;
                                    }
                                    // The state entry is removed even when the user was not in the
                                    // member list, although only the list removal marks the group
                                    // changed.
                                    groupUserStates.remove(userId); // must remove because he left
                                }
                                break;

                            case ACTION_USER_ADDED_TO_GROUP_AS_TRANSIENT:
                                if (u.getUserInfo() != null && u.getUserInfo().getUserId() != null) {
                                    UserId userId = u.getUserInfo().getUserId();
                                    int index = userIds.indexOf(userId);
                                    // An unknown user is added with a default state. A known user
                                    // only gets its transient flag set on the shared User object.
                                    // Both paths count as a change.
                                    if (index == -1) {
                                        users.add(u.getUserInfo());
                                        userIds.add(userId);
                                        groupUserStates.put(userId, GroupUserState.defaultUserState(userId));
                                    } else {
                                        User user = users.get(index);
                                        user.setIsTransient(true);
                                    }
                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_USER_CONNECTED_TO_GROUP:

                                if (u.getUserInfo() != null && u.getUserInfo().getUserId() != null) {
                                    OnlineUserId onlineUserId;
                                    // Searches the online list by the user's id; a user already
                                    // online keeps its existing OnlineUserId, and the connect
                                    // callback is then not requested.
                                    int index = onlineUserIds.indexOf(u.getUserInfo().getUserId());

                                    if (index == -1) {
                                        onlineUserId = new OnlineUserId();
                                        onlineUserId.setIdentifier(u.getUserInfo().getUserId().getIdentifier());

                                        onlineUserIds.add(onlineUserId);
                                        gotUserConnectedToGroupUpdate = true;
                                    } else {
                                        onlineUserId = onlineUserIds.get(index);
                                    }
                                    // Guava's checkNotNull throws NullPointerException here, so a
                                    // connect update without a session identifier aborts the whole
                                    // batch.
                                    Preconditions.checkNotNull(u.getSessionIdentifier());
                                    
                                    // Prefers the user's own last-connected time and falls back to
                                    // the update's time; the same value is stored on the online
                                    // entry and on the member's User.
                                    DateTime connectedDate = u.getUserInfo().getLastConnectedAt() != null ? u.getUserInfo().getLastConnectedAt() : u.getUpdateTime();

                                    onlineUserId.updateConnectedDate(connectedDate, u.getSessionIdentifier());

                                    index = userIds.indexOf(u.getUserInfo().getUserId());
                                    if (index != -1) {
                                        User user = users.get(index);
                                        user.setLastConnectedAt(connectedDate);
                                    }


                                    if (u.getGroupLastOnlineAt() != null) {
                                        sdkGroup.getGroup().setLastOnlineAt(u.getGroupLastOnlineAt());
                                    }

                                    if (!Strings.isNullOrEmpty(u.getIncomingCallNotificationText())) {
                                        incomingCallNotificationText = u.getIncomingCallNotificationText();
                                    }

                                    // Both branches take the incoming balancer info, even when it
                                    // is null. The first branch only adds an error log when an
                                    // address was held and the update either has no info or a
                                    // different SIP address.
                                    if (balancerInfo != null && (u.getBalancerInfo() == null
                                            || !balancerInfo.getSipAddress().equals(u.getBalancerInfo().getSipAddress()))) {
                                        balancerInfo = u.getBalancerInfo();
                                        logger.e("-balancer info sip addresses are different-");
                                    } else {
                                        balancerInfo = u.getBalancerInfo();
                                    }

                                    if (u.getGroupUserState() != null) {
                                        GroupUserState userState = groupUserStates.get(u.getUserInfo().getUserId());
                                        // A user with no held state gets a default state carrying
                                        // the incoming call state; an existing state keeps its own
                                        // call state.
                                        if (userState == null) {
                                            userState = GroupUserState.defaultUserState(u.getUserInfo().getUserId());
                                            userState.setCallState(u.getGroupUserState().getCallState());
                                        }

                                        // States are kept per session, so one user can have
                                        // several. A missing session entry is created, then the
                                        // muted flag is copied from the matching session in the
                                        // incoming state.
                                        GroupUserSessionState sessionState = userState.sessionStateBySessionId(u.getSessionIdentifier());
                                        if (sessionState == null) {
                                            sessionState = GroupUserSessionState.defaultUserSessionState(u.getSessionIdentifier());
                                            userState.getSessionStates().add(sessionState);
                                        }

                                        sessionState.setMuted(u.getGroupUserState().sessionStateBySessionId(u.getSessionIdentifier()).isMuted());

                                        groupUserStates.put(u.getUserInfo().getUserId(), userState);
                                        changedUserStatesOfUserIds.add(u.getUserInfo().getUserId());
                                    }

                                    // Only a positive sort order from the update overwrites the
                                    // held one, so zero or negative values leave it as it is.
                                    if (u.getSdkGroup() != null && u.getSdkGroup().getGroup().getSortOrder() > 0) {
                                        sdkGroup.getGroup().setSortOrder(u.getSdkGroup().getGroup().getSortOrder());
                                    }

                                    isGroupChanged = true;
                                }

                                // This tests the group-wide flag, so it is also set when an
                                // earlier update in the same list changed the group, even if this
                                // connect update carried no user.
                                if (isGroupChanged) {
                                    anyNewGroupsConnections = true;
                                }
                                break;

                            case ACTION_USER_DISCONNECTED_FROM_GROUP:
                                UserId userId = null;
                                if (u.getUserInfo() != null) {
                                    userId = u.getUserInfo().getUserId();
                                }

                                if (userId != null) {
                                    // A user can be online with several sessions. The user leaves
                                    // the online list only when its last session is removed.
                                    // Example: sessions {s1, s2}, disconnect s1 keeps the user
                                    // online, then disconnect s2 removes it.
                                    int index = onlineUserIds.indexOf(userId);

                                    if (index != -1) {  // Contain
                                        OnlineUserId onlineUserId = onlineUserIds.get(index);

                                        onlineUserId.removeOnlineSessionBySessionId(u.getSessionIdentifier());

                                        if (onlineUserId.getOnlineSessionInfos().isEmpty()) {
                                            onlineUserIds.remove(index);
                                            gotUserDisconnectedFromGroupUpdate = true;
                                        }
                                    }

                                    GroupUserState gs = groupUserStates.get(userId);
                                    // A user with no held state gets a default state here, so the
                                    // disconnect still produces a state entry for that user.
                                    if (gs == null) {
                                        gs = GroupUserState.defaultUserState(userId);
                                    }

                                    gs.removeSessionStateBySessionId(u.getSessionIdentifier());

                                    // With no sessions left the user can no longer be in a call,
                                    // so the call state drops to IDLE.
                                    if (gs.getSessionStates().isEmpty()) {
                                        gs.setCallState(GroupUserState.ConnectCallState.IDLE);
                                    }

                                    groupUserStates.put(userId, gs);
                                    changedUserStatesOfUserIds.add(userId);

                                    isGroupChanged = true;

                                    if (sharedMediaInfo != null) {
                                        // Sharing ends when the disconnecting user is the one
                                        // recorded as sharing.
                                        if (sharedMediaInfo.getUserId().equals(userId)) {
                                            sharedMediaInfo = null;
                                        }
                                    }

                                    if (u.isShouldInvalidateBalancerInfo()) {
                                        balancerInfo = null;
                                    }

                                }
                                break;

                            case ACTION_GROUP_PHOTO_SHARED:
                                if (u.getSharedMediaInfo() != null) {
                                    // Replaces any current sharing with the incoming info and
                                    // forces it unpaused.
                                    sharedMediaInfo = u.getSharedMediaInfo();
                                    sharedMediaInfo.setPaused(false);
                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_LIVE_VIDEO_SHARED:

                                // This reuses the userId variable declared in the disconnect case,
                                // because all cases of a Java switch share one scope.
                                userId = null;
                                if (u.getUserInfo() != null) {
                                    userId = u.getUserInfo().getUserId();
                                }
                                if (userId != null) {
                                    SharedVideo sharedVideo = new SharedVideo();
                                    sharedVideo.setUserId(userId);

                                    // An existing sharing info keeps its recorded user; only a
                                    // missing one is created for the sender. Any shared photo is
                                    // cleared in favour of the video.
                                    if (sharedMediaInfo == null) {
                                        sharedMediaInfo = new SharedMediaInfo();
                                        sharedMediaInfo.setUserId(userId);
                                    }

                                    sharedMediaInfo.setPaused(false);
                                    sharedMediaInfo.setSharedPhoto(null);
                                    sharedMediaInfo.setSharedVideo(sharedVideo);

                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_SHARING_STARTED:
                                if (u.getUserInfo() != null) {
                                    // A fresh info with only the user id set replaces whatever was
                                    // being shared before.
                                    sharedMediaInfo = new SharedMediaInfo();
                                    sharedMediaInfo.setUserId(u.getUserInfo().getUserId());
                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_SHARING_ENDED:
                                if (u.getUserInfo() != null) {
                                    sharedMediaInfo = null;
                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_SHARING_PAUSED:
                                if (u.getUserInfo() != null && sharedMediaInfo != null) {
                                    sharedMediaInfo.setPaused(true);
                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_SHARING_RESUMED:
                                if (u.getUserInfo() != null && sharedMediaInfo != null) {
                                    sharedMediaInfo.setPaused(false);
                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_USER_STATE_MUTE_CHANGED:
                                if (u.getGroupUserState() != null && u.getGroupUserState().getUserId() != null) {
                                    // The state is looked up by the sender's id. If none is held,
                                    // the incoming state object itself is adopted and then updated
                                    // for this session.
                                    GroupUserState userState = groupUserStates.get(u.getUserInfo().getUserId());
                                    if (userState == null) {
                                        userState = u.getGroupUserState();
                                    }

                                    GroupUserSessionState sessionState = userState.sessionStateBySessionId(u.getSessionIdentifier());
                                    if (sessionState == null) {
                                        sessionState = GroupUserSessionState.defaultUserSessionState(u.getSessionIdentifier());
                                        userState.getSessionStates().add(sessionState);
                                    }

                                    sessionState.setMuted(u.getGroupUserState().sessionStateBySessionId(u.getSessionIdentifier()).isMuted());

                                    groupUserStates.put(u.getUserInfo().getUserId(), userState);
                                    changedUserStatesOfUserIds.add(u.getUserInfo().getUserId());

                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_USER_STATE_IN_PHONE_CALL_CHANGED:
                                if (u.getGroupUserState() != null && u.getGroupUserState().getUserId() != null) {
                                    // Same flow as the mute case, except that the in-phone-call
                                    // flag of the matching session is copied instead.
                                    GroupUserState userState = groupUserStates.get(u.getUserInfo().getUserId());
                                    if (userState == null) {
                                        userState = u.getGroupUserState();
                                    }

                                    GroupUserSessionState sessionState = userState.sessionStateBySessionId(u.getSessionIdentifier());
                                    if (sessionState == null) {
                                        sessionState = GroupUserSessionState.defaultUserSessionState(u.getSessionIdentifier());
                                        userState.getSessionStates().add(sessionState);
                                    }

                                    sessionState.setInPhoneCall(u.getGroupUserState().sessionStateBySessionId(u.getSessionIdentifier()).isInPhoneCall());

                                    groupUserStates.put(u.getUserInfo().getUserId(), userState);
                                    changedUserStatesOfUserIds.add(u.getUserInfo().getUserId());

                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_USER_CONNECT_CALL_STATE_CHANGED:
                                if (u.getGroupUserState() != null && u.getGroupUserState().getUserId() != null) {
                                    GroupUserState userState = groupUserStates.get(u.getUserInfo().getUserId());

                                    if (userState == null) {
                                        userState = u.getGroupUserState();
                                    }

                                    // The call state is per user, not per session, so it
                                    // overwrites whatever the held or adopted state had.
                                    userState.setCallState(u.getGroupUserState().getCallState());

                                    groupUserStates.put(u.getUserInfo().getUserId(), userState);
                                    changedUserStatesOfUserIds.add(u.getUserInfo().getUserId());

                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_GROUP_USER_STATES_RESET:
                                if (u.getGroupId() != null) {
                                    // Iterates over the original map while writing into a copy, so
                                    // no entry is added or replaced in the map being iterated.
                                    // Every user gets a default state and is recorded as changed.
                                    Map<UserId, GroupUserState> tempMap = new HashMap<>(groupUserStates);

                                    for (Map.Entry<UserId, GroupUserState> m : groupUserStates.entrySet()) {
                                        tempMap.put(m.getKey(), GroupUserState.defaultUserState(m.getValue().getUserId()));
                                        changedUserStatesOfUserIds.add(m.getKey());
                                    }

                                    groupUserStates = new HashMap<>(tempMap);

                                    isGroupChanged = true;
                                }
                                break;

                            case ACTION_REMOVED_TRANSIENT_USERS_FROM_GROUP:

                                if (u.getGroupId() != null) {

                                    // Iterates over a copy while removing from the live lists. The
                                    // index advances only past kept users. Example: [A transient,
                                    // B, C transient] removes A at 0, keeps B so the index becomes
                                    // 1, then removes C at 1, leaving [B].
                                    List<User> tempUsers = new ArrayList<>(users);

                                    int index = 0;

                                    for (User user : tempUsers) {
                                        if (user.isTransient()) {
                                            users.remove(index);
                                            userIds.remove(index);

                                            isGroupChanged = true;
                                        } else {

                                            index++;
                                        }
                                    }

                                }

                                break;
                        }
                    }

                    if (isGroupChanged) {

                        // The working lists are copied again on write-back, so later edits to the
                        // locals cannot reach the stored group.
                        sdkGroup.getGroup().setUsers(new ArrayList<>(users));
                        sdkGroup.setOnlineUserIds(new ArrayList<>(onlineUserIds));

                        UserId currentUserId = currentUser.getUserId();

                        boolean groupBecameOnline = false;

                        // The group was empty before this batch and is now online with someone
                        // other than the current user. Examples: 0 before and 2 now gives true; 0
                        // before and only the current user now gives false; 0 before and one other
                        // user now gives true.
                        if (emptyGroup && (onlineUserIds.size() > 1 || ((onlineUserIds.size() == 1) && !onlineUserIds.contains(currentUserId)))) {
                            groupBecameOnline = true;
                        }

                        sdkGroup.setBalancerInfo(balancerInfo);
                        sdkGroup.setSharedMediaInfo(sharedMediaInfo);

                        // Avatar states are cleared for every changed group and recomputed only
                        // for the group the state machine currently holds.
                        sdkGroup.setAvatarStates(null);

                        if (groupId.equals(sdkProxy.get().getGroupsStateMachine().getGroupId())) {
                            sdkGroup.setAvatarStates(sdkProxy.get().refreshUserStatesFromRealtimeForGroup(
                                    groupId, changedUserStatesOfUserIds, users, onlineUserIds, groupUserStates));
                        }

                        sdkGroup.setUsersStates(new HashMap<>(groupUserStates));

                        if (gotUserConnectedToGroupUpdate) {

                            boolean currentUserInOnlines = onlineUserIds.contains(currentUserId);
                            boolean currentUserWasAloneAndConnected = false;
                            // Example: one user online before, three now, and the current user
                            // among them means the current user was alone and has been joined.
                            if (wasAloneUser && onlineUserIds.size() > 1 && currentUserInOnlines) {
                                currentUserWasAloneAndConnected = true;
                            }
                            boolean currentUserWasAloneAndConnecting = false;
                            // The group was empty and is the state machine's group, someone is
                            // online now and the current user is not yet among them, so the
                            // current user is still connecting.
                            if (emptyGroup && sdkProxy.get().getGroupsStateMachine().getGroupId().equals(groupId) && onlineUserIds.size() >= 1 && !currentUserInOnlines) {
                                currentUserWasAloneAndConnecting = true;
                            }
                            boolean currentUserWasAloneAndConnectedOrConnecting = (currentUserWasAloneAndConnecting || currentUserWasAloneAndConnected) ? true : false;

                            boolean currentUserIsInDelayedConnection = false;
                            if (!currentUserWasAloneAndConnectedOrConnecting) {
                                if (sdkProxy.get().getGroupsStateMachine().getGroupId().equals(groupId)) {

                                    // Only checked when neither alone case matched; the state
                                    // machine must hold this group and report a delayed connection
                                    // while someone is online.
                                    if (sdkProxy.get().getGroupsStateMachine().isInDelayedConnectionStateGetInSync(true) && onlineUserIds.size() > 0) {
                                        currentUserIsInDelayedConnection = true;
                                    }
                                }
                            }

                            if (currentUserWasAloneAndConnectedOrConnecting || currentUserIsInDelayedConnection) {
                                final GroupId reportGroupId = sdkGroup.getGroup().getGroupId();

                                // The callback runs later on the main thread; sdkProxy.get() is
                                // called when it runs, not now.
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkProxy.get().onSecondUserEventUpdateConnectionToGroupWithId(reportGroupId, true);
                                    }
                                });
                            }
                        }

                        if (gotUserDisconnectedFromGroupUpdate) {
                            boolean groupBecameOffline = (onlineUserIds.size() == 0);
                            // A false connection callback is posted when this batch removed a
                            // user's last session and either the state machine's group is now
                            // empty, or only the current user is left online.
                            if ((groupBecameOffline && sdkProxy.get().getGroupsStateMachine().getGroupId().equals(groupId)) ||
                                    (onlineUserIds.size() == 1 && onlineUserIds.contains(currentUser.getUserId()))) {
                                final GroupId reportGroupId = sdkGroup.getGroup().getGroupId();
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkProxy.get().onSecondUserEventUpdateConnectionToGroupWithId(reportGroupId, false);
                                    }
                                });
                            }
                            if (groupBecameOffline) {
                                logger.d("-groupBecameOffline- " + groupId);
                                wentOfflineGroupsIds.add(groupId);
                            }
                        }

                        if (groupBecameOnline) {
                            logger.d("-groupBecameOnline- " + groupId);

                            // Final copies so the posted runnable sees this group's values after
                            // the loop variables have moved on.
                            final String callText = incomingCallNotificationText;
                            final GroupId groupIdRef = groupId;
                            final SdkGroup onlineGroup = sdkGroup;
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sdkProxy.get().appReceivedIncomingCallFromRealtimeForGroup(groupIdRef, onlineGroup.getGroup().getNotifyUserOnGroupLiveType(), onlineGroup.getGroup().getLastOnlineAt(), callText);
                                }
                            });
                        }

                        // Only groups whose flag was set are recorded; they are fetched again by
                        // id below instead of reusing the local objects.
                        changedGroupsIds.add(groupId);
                    }
                }
            }
        }

        if (!changedGroupsIds.isEmpty()) {
            final SdkProxy proxy = sdkProxy.get();
            if (proxy != null) {
                for (GroupId groupId : changedGroupsIds) {
                    // Groups that can no longer be found by id are left out of the database write
                    // and the notification.
                    SdkGroup group = proxy.currentGroupInfoById(groupId);
                    if (group != null) {
                        changedGroups.add(group);
                    }
                }

                if (!changedGroups.isEmpty()) {
                    final MainDatabaseProxy databaseProxy = getDBProxy();

                    // getDBProxy can return null after the facade is collected; here its result is
                    // used without a check.
                    databaseProxy.updateDatabaseWithGroups(changedGroups);

                    // The type argument is set only when a connect update changed some group in
                    // this batch; otherwise null is passed.
                    proxy.sendNotification("SdkGroupsRealTimeUpdated", changedGroups, (anyNewGroupsConnections ? "SdkGroupsRealTimeNewConnectionsType" : null));

                    if (anyGroupsListInsertions) {
                        proxy.sendGroupsLocalDump();
                    }

                }

                // This is sent even when no changed group could be re-read, as long as some
                // group's online list became empty.
                if (!wentOfflineGroupsIds.isEmpty()) {
                    proxy.sendNotification("SdkGroupsRealTimeWentOffline", wentOfflineGroupsIds);
                }

            }
        }
    }
}
