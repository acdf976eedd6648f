/*
 * Carries the user's list of groups together with the top group, the microphone and paging flags,
 * and the top group's connection state with its reason and timers. It is a mutable holder. Every
 * field starts as null, false or 0 and changes only through its setter, with no check that the
 * fields agree with each other, for example that the top group is in the list.
 */
package com.belravan.client.sdk.dataobjects.group;

import java.util.List;

/**
 * The user's list of groups with the top (current) group and the state of the connection to it.
 */
public class SdkGroupsUpdate {

    private List<SdkGroup> groups;
    private SdkGroup topGroup;
    private boolean isMicEnabled;
    private boolean isPaginated;
    private Group.ConnectionState connectionState;
    private Group.ConnectionStateTransitionReason stateTransitionReason;
    private int temporaryDisconnectRemainingTime;
    private int delayedConnectionRemainingTime;
    private int connectedTimeInSeconds;

    public List<SdkGroup> getGroups() {
        return groups;
    }

    /**
     * The list is stored as given, so later changes the caller makes to it show through getGroups.
     */
    public void setGroups(List<SdkGroup> groups) {
        this.groups = groups;
    }

    public SdkGroup getTopGroup() {
        return topGroup;
    }

    public void setTopGroup(SdkGroup topGroup) {
        this.topGroup = topGroup;
    }

    public boolean isMicEnabled() {
        return isMicEnabled;
    }

    public void setIsMicEnabled(boolean isMicEnabled) {
        this.isMicEnabled = isMicEnabled;
    }

    public boolean isPaginated() {
        return isPaginated;
    }

    public void setIsPaginated(boolean isPaginated) {
        this.isPaginated = isPaginated;
    }

    public Group.ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(Group.ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public Group.ConnectionStateTransitionReason getStateTransitionReason() {
        return stateTransitionReason;
    }

    public void setStateTransitionReason(Group.ConnectionStateTransitionReason stateTransitionReason) {
        this.stateTransitionReason = stateTransitionReason;
    }

    public int getTemporaryDisconnectRemainingTime() {
        return temporaryDisconnectRemainingTime;
    }

    public void setTemporaryDisconnectRemainingTime(int temporaryDisconnectRemainingTime) {
        this.temporaryDisconnectRemainingTime = temporaryDisconnectRemainingTime;
    }

    public int getDelayedConnectionRemainingTime() {
        return delayedConnectionRemainingTime;
    }

    public void setDelayedConnectionRemainingTime(int delayedConnectionRemainingTime) {
        this.delayedConnectionRemainingTime = delayedConnectionRemainingTime;
    }

    public int getConnectedTimeInSeconds() {
        return connectedTimeInSeconds;
    }

    public void setConnectedTimeInSeconds(int connectedTimeInSeconds) {
        this.connectedTimeInSeconds = connectedTimeInSeconds;
    }

    @Override
    public String toString() {
        // Prints only the size of the group list, or 0 when the list is null, so three groups
        // print as groups=3. The flags, the reason and the timers are left out.
        return "SdkGroupsUpdate{groups=" + (groups == null ? 0 : groups.size()) + ", top=" + topGroup
                + ", " + connectionState + "}";
    }
}
