package com.belravan.client.sdk.internal.realm.user;

import io.realm.RealmObject;

/**
 * Realm model for the current user's notification and media settings. The fields are the ones
 * the schema migration to version 2 creates.
 */
public class UserSettingsRealmObject extends RealmObject {

    private boolean consolidateDirectMessageNotifications;
    private boolean consolidateGroupNotifications;
    private boolean notifyMeWhenContactCreatesPublicGroup;
    private boolean notifyMeWhenContactJoinsPublicGroup;
    private boolean notifyMeWhenUserIInvitedJoinsBud;
    private boolean notifyMeWhenUserJoinsAGroupICreated;
    private boolean notifyOthersWhenICreateAPublicGroup;
    private boolean notifyOthersWhenIJoinAPublicGroup;
    private boolean saveMediaToCameraRoll;

    public boolean isConsolidateDirectMessageNotifications() {
        return consolidateDirectMessageNotifications;
    }

    public void setConsolidateDirectMessageNotifications(boolean consolidateDirectMessageNotifications) {
        this.consolidateDirectMessageNotifications = consolidateDirectMessageNotifications;
    }

    public boolean isConsolidateGroupNotifications() {
        return consolidateGroupNotifications;
    }

    public void setConsolidateGroupNotifications(boolean consolidateGroupNotifications) {
        this.consolidateGroupNotifications = consolidateGroupNotifications;
    }

    public boolean isNotifyMeWhenContactCreatesPublicGroup() {
        return notifyMeWhenContactCreatesPublicGroup;
    }

    public void setNotifyMeWhenContactCreatesPublicGroup(boolean notifyMeWhenContactCreatesPublicGroup) {
        this.notifyMeWhenContactCreatesPublicGroup = notifyMeWhenContactCreatesPublicGroup;
    }

    public boolean isNotifyMeWhenContactJoinsPublicGroup() {
        return notifyMeWhenContactJoinsPublicGroup;
    }

    public void setNotifyMeWhenContactJoinsPublicGroup(boolean notifyMeWhenContactJoinsPublicGroup) {
        this.notifyMeWhenContactJoinsPublicGroup = notifyMeWhenContactJoinsPublicGroup;
    }

    public boolean isNotifyMeWhenUserIInvitedJoinsBud() {
        return notifyMeWhenUserIInvitedJoinsBud;
    }

    public void setNotifyMeWhenUserIInvitedJoinsBud(boolean notifyMeWhenUserIInvitedJoinsBud) {
        this.notifyMeWhenUserIInvitedJoinsBud = notifyMeWhenUserIInvitedJoinsBud;
    }

    public boolean isNotifyMeWhenUserJoinsAGroupICreated() {
        return notifyMeWhenUserJoinsAGroupICreated;
    }

    public void setNotifyMeWhenUserJoinsAGroupICreated(boolean notifyMeWhenUserJoinsAGroupICreated) {
        this.notifyMeWhenUserJoinsAGroupICreated = notifyMeWhenUserJoinsAGroupICreated;
    }

    public boolean isNotifyOthersWhenICreateAPublicGroup() {
        return notifyOthersWhenICreateAPublicGroup;
    }

    public void setNotifyOthersWhenICreateAPublicGroup(boolean notifyOthersWhenICreateAPublicGroup) {
        this.notifyOthersWhenICreateAPublicGroup = notifyOthersWhenICreateAPublicGroup;
    }

    public boolean isNotifyOthersWhenIJoinAPublicGroup() {
        return notifyOthersWhenIJoinAPublicGroup;
    }

    public void setNotifyOthersWhenIJoinAPublicGroup(boolean notifyOthersWhenIJoinAPublicGroup) {
        this.notifyOthersWhenIJoinAPublicGroup = notifyOthersWhenIJoinAPublicGroup;
    }

    public boolean isSaveMediaToCameraRoll() {
        return saveMediaToCameraRoll;
    }

    public void setSaveMediaToCameraRoll(boolean saveMediaToCameraRoll) {
        this.saveMediaToCameraRoll = saveMediaToCameraRoll;
    }
}
