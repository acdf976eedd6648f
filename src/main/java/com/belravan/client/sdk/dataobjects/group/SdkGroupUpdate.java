/*
 * Carries one group's connection-state change as a plain mutable value: the group, the new state,
 * the reason for the change and two remaining-time counters. Every field starts as null or 0 until
 * its setter is called, and nothing here checks that the counters fit the state.
 */
package com.belravan.client.sdk.dataobjects.group;

/**
 * A change of the connection to one group: the group, its new state, why, and the timers that
 * go with the state.
 */
public class SdkGroupUpdate {

    private SdkGroup sdkGroup;
    private Group.ConnectionState connectionState;
    private Group.ConnectionStateTransitionReason stateTransitionReason;
    private int temporaryDisconnectRemainingTime;
    private int delayedConnectionRemainingTime;

    public SdkGroup getSdkGroup() {
        return sdkGroup;
    }

    public void setSdkGroup(SdkGroup sdkGroup) {
        this.sdkGroup = sdkGroup;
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

    @Override
    public String toString() {
        // The two remaining-time counters are left out of the text, so two updates that differ
        // only in those counters print the same.
        return "SdkGroupUpdate{" + sdkGroup + " " + connectionState + " " + stateTransitionReason + "}";
    }
}
