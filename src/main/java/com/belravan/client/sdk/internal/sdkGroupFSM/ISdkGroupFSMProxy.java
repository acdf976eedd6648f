package com.belravan.client.sdk.internal.sdkGroupFSM;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;

import java.util.Map;

/**
 * Operations the group connection state machine (SdkGroupFSMContext) calls back into: guards,
 * group info, timers, server and media operations, sounds and notifications.
 */
public interface ISdkGroupFSMProxy {
	public void setCurrentGroupInfoById(GroupId newGroupId);
	public void setPrevMediaStateInfo();
	public void setTempDisconnectStateTransitionReason(Group.ConnectionStateTransitionReason stateTransitionReason);
	public void resetAllAdditionalInfoOnFullyDisconnected(boolean withSilencePlaying);
	public void resetTempDisconnectStateTransitionReason();
	public void resetServerSuccessfulConnectionState();
	public void resetMediaRetries();
	public void resetMediaRetriesAdditionalInfo();
	public GroupId silenceGroupId();
	public boolean isUserAloneInGroup();
	public boolean isUserAloneInGroup(GroupId groupId);
	public boolean latestUserAloneResult();
	public Map<String, Object> groupConnectData();
	public Map<String, Object> latestConnectData();
	public boolean isUserServerConnected();
	public boolean isMediaConnected();
	public boolean canStartMediaConnectionRetry();
	public void incrementNumberOfMediaRetries();
	public void markTaskAsStarted();
	public void markTaskAsEnded();
	public void startDelayedConnectionTimer();
	public void invalidateDelayedConnectionTimer();
	public void startServerConnectOperation();
	public void cancelServerConnectOperationToGroup();
	public void startServerDisconnectOperation();
	public void cancelServerDisconnectOperationToGroup();
	public void receiveSIPAddress();
	public void cancelReceiveSIPAddressOperation();
	public void startConnectedTimeCounter();
	public void startAutoDisconnectTimer(boolean isLastInGroupUpdate);
	public void invalidateAutoDisconnectTimer();
	public void startLeftAloneAutoDisconnectTimer(boolean isLastInGroupUpdate);
	public void invalidateLeftAloneAutoDisconnectTimer();
	public void connectToMediaChannel(Map<String, Object> connectData, boolean muted);
	public void cancelConnectToMediaChannel();
	public void dropMediaChannel();
	public void dropMediaChannelOnTemporaryDisconnect();
	public void setChannelMuted(boolean muted);
	public void stopCurrentMediaSounds();
	public void playConnectionMessage();
	public void prepareForDialSound();
	public void startPlayingDialSound();
	public void stopPlayingDialSound();
	public void playMediaOnDisconnectToGroup(GroupId nextGroupId);
	public void playMediaOnSecondUserJoined();
	public void playTempDisconnectStartedMessage();
	public void playTempDisconnectTimeoutMessage();
	public void playTempDisconnectReconnectingMessage();
	public void startManagingChannels();
	public void stopManagingChannels();
	public void notifyAboutMediaConnectingState();
	public void notifyAboutConnectedState(boolean liveCallStarted);
	public void setReconnectingState();
	public void syncUserMutedState();
	public void updateConnectedGroupWithConnectionInfo(Map<String, Object> connectionInfo);
	public void updateGroupWithSipConnectData(Map<String, Object> sipResult);
	public void updateDisconnectedGroup();
	public void unmuteMicAndNotify(GroupId nextGroupId);
	public void notifyAboutTemporaryDisconnectedStateAndStartTimer();
	public void invalidateTemporaryDisconnectTimer();
	public void notifyAboutTemporaryDisconnectTimedOut();
	public void notifyClientOnSystemFailedGroupConnection();
	public void notifyClientOnSystemFailedOnGroupDisconnect();
	public void notifySystemOnMediaConnectionFailed();
	public void notifyClientOnMediaWasBlockedOrFailed();
	public void notifySessionOnDisconnectEventStarted();
	public void notifySessionOnDisconnectEventSucceeded();
	public void notifySessionOnDisconnectEventFailed();
	public void dummySMClearStateFire();
}
