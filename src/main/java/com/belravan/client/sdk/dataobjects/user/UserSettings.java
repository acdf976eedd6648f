/*
 * Holds seven notification flags and moves them between the server map (from and to), a Realm
 * object (the realm constructor and setupRealmObject) and a Parcel. Each of these lists the flags
 * in its own code, so adding a setting means changing every one of them. flags() fixes one order
 * of the seven values, and equals, hashCode and writeToParcel all use it. CREATOR reads the
 * parcelled array back by index in that same order, and this shared order keeps writing and
 * reading in step.
 */
package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.internal.realm.user.UserSettingsRealmObject;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.net.httpclient.StructContentUtil;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Map;

/**
 * The user's notification preferences, as the server keeps them under "user_settings".
 */
public class UserSettings implements Parcelable {

    /**
     * Server keys, shared by from and to so that reading and writing use the same spelling.
     */
    private static final String CONSOLIDATE_GROUP_NOTIFICATIONS = "consolidate_group_notifications";
    private static final String NOTIFY_ME_WHEN_CONTACT_CREATES_PUBLIC_GROUP = "notify_me_when_contact_creates_public_group";
    private static final String NOTIFY_ME_WHEN_CONTACT_JOINS_PUBLIC_GROUP = "notify_me_when_contact_joins_public_group";
    private static final String NOTIFY_ME_WHEN_USER_I_INVITED_JOINS_BUD = "notify_me_when_user_i_invited_joins_bud";
    private static final String NOTIFY_ME_WHEN_USER_JOINS_A_GROUP_I_CREATED = "notify_me_when_user_joins_a_group_i_created";
    private static final String NOTIFY_OTHERS_WHEN_I_CREATE_A_PUBLIC_GROUP = "notify_others_when_i_create_a_public_group";
    private static final String NOTIFY_OTHERS_WHEN_I_JOIN_A_PUBLIC_GROUP = "notify_others_when_i_join_a_public_group";

    private boolean consolidateGroupNotifications;
    private boolean notifyMeWhenContactCreatesPublicGroup;
    private boolean notifyMeWhenContactJoinsPublicGroup;
    private boolean notifyMeWhenUserIInvitedJoinsBud;
    private boolean notifyMeWhenUserJoinsAGroupICreated;
    private boolean notifyOthersWhenICreateAPublicGroup;
    private boolean notifyOthersWhenIJoinAPublicGroup;

    /**
     * Private, so outside code gets settings only from the server map, a Realm object or a Parcel.
     * Every flag starts false here.
     */
    private UserSettings() {
    }

    /**
     * The realm object must not be null. Each flag is copied straight from its stored value.
     */
    public UserSettings(UserSettingsRealmObject realmObject) {
        this.consolidateGroupNotifications = realmObject.isConsolidateGroupNotifications();
        this.notifyMeWhenContactCreatesPublicGroup = realmObject.isNotifyMeWhenContactCreatesPublicGroup();
        this.notifyMeWhenContactJoinsPublicGroup = realmObject.isNotifyMeWhenContactJoinsPublicGroup();
        this.notifyMeWhenUserIInvitedJoinsBud = realmObject.isNotifyMeWhenUserIInvitedJoinsBud();
        this.notifyMeWhenUserJoinsAGroupICreated = realmObject.isNotifyMeWhenUserJoinsAGroupICreated();
        this.notifyOthersWhenICreateAPublicGroup = realmObject.isNotifyOthersWhenICreateAPublicGroup();
        this.notifyOthersWhenIJoinAPublicGroup = realmObject.isNotifyOthersWhenIJoinAPublicGroup();
    }

    /**
     * A missing key reads as false.
     */
    public static UserSettings from(Map<String, Object> map) {
        UserSettings settings = new UserSettings();
        // Each key is read on its own, so a partial map sets only the flags it names. For example,
        // {"consolidate_group_notifications": true} leaves the other six false.
        settings.consolidateGroupNotifications = flag(map, CONSOLIDATE_GROUP_NOTIFICATIONS);
        settings.notifyMeWhenContactCreatesPublicGroup = flag(map, NOTIFY_ME_WHEN_CONTACT_CREATES_PUBLIC_GROUP);
        settings.notifyMeWhenContactJoinsPublicGroup = flag(map, NOTIFY_ME_WHEN_CONTACT_JOINS_PUBLIC_GROUP);
        settings.notifyMeWhenUserIInvitedJoinsBud = flag(map, NOTIFY_ME_WHEN_USER_I_INVITED_JOINS_BUD);
        settings.notifyMeWhenUserJoinsAGroupICreated = flag(map, NOTIFY_ME_WHEN_USER_JOINS_A_GROUP_I_CREATED);
        settings.notifyOthersWhenICreateAPublicGroup = flag(map, NOTIFY_OTHERS_WHEN_I_CREATE_A_PUBLIC_GROUP);
        settings.notifyOthersWhenIJoinAPublicGroup = flag(map, NOTIFY_OTHERS_WHEN_I_JOIN_A_PUBLIC_GROUP);
        return settings;
    }

    private static boolean flag(Map<String, Object> map, String key) {
        // The null check keeps unboxing from throwing when getBoolean returns null; null and false
        // both give false.
        Boolean value = StructContentUtil.getBoolean(map, key);
        return value != null && value;
    }

    /**
     * Puts every setting under its server key.
     */
    public ImmutableMap.Builder<String, Object> to(ImmutableMap.Builder<String, Object> builder) {
        // Writes all seven keys, false ones included, so the server receives the full set.
        // ImmutableMap.Builder throws when build runs if the caller already put one of these keys.
        builder.put(CONSOLIDATE_GROUP_NOTIFICATIONS, consolidateGroupNotifications);
        builder.put(NOTIFY_ME_WHEN_CONTACT_CREATES_PUBLIC_GROUP, notifyMeWhenContactCreatesPublicGroup);
        builder.put(NOTIFY_ME_WHEN_CONTACT_JOINS_PUBLIC_GROUP, notifyMeWhenContactJoinsPublicGroup);
        builder.put(NOTIFY_ME_WHEN_USER_I_INVITED_JOINS_BUD, notifyMeWhenUserIInvitedJoinsBud);
        builder.put(NOTIFY_ME_WHEN_USER_JOINS_A_GROUP_I_CREATED, notifyMeWhenUserJoinsAGroupICreated);
        builder.put(NOTIFY_OTHERS_WHEN_I_CREATE_A_PUBLIC_GROUP, notifyOthersWhenICreateAPublicGroup);
        builder.put(NOTIFY_OTHERS_WHEN_I_JOIN_A_PUBLIC_GROUP, notifyOthersWhenIJoinAPublicGroup);
        return builder;
    }

    /**
     * Sets every flag on the given object. A managed Realm object needs an open write transaction
     * around these setters.
     */
    public void setupRealmObject(UserSettingsRealmObject realmObject, Realm realm) {
        realmObject.setConsolidateGroupNotifications(consolidateGroupNotifications);
        realmObject.setNotifyMeWhenContactCreatesPublicGroup(notifyMeWhenContactCreatesPublicGroup);
        realmObject.setNotifyMeWhenContactJoinsPublicGroup(notifyMeWhenContactJoinsPublicGroup);
        realmObject.setNotifyMeWhenUserIInvitedJoinsBud(notifyMeWhenUserIInvitedJoinsBud);
        realmObject.setNotifyMeWhenUserJoinsAGroupICreated(notifyMeWhenUserJoinsAGroupICreated);
        realmObject.setNotifyOthersWhenICreateAPublicGroup(notifyOthersWhenICreateAPublicGroup);
        realmObject.setNotifyOthersWhenIJoinAPublicGroup(notifyOthersWhenIJoinAPublicGroup);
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

    /**
     * The order here is the contract for the parcel: index 0 is consolidateGroupNotifications and
     * index 6 is notifyOthersWhenIJoinAPublicGroup. Reordering or inserting a flag must be matched
     * in CREATOR, or parcelled settings come back with their values shuffled.
     */
    private boolean[] flags() {
        return new boolean[] {consolidateGroupNotifications, notifyMeWhenContactCreatesPublicGroup,
                notifyMeWhenContactJoinsPublicGroup, notifyMeWhenUserIInvitedJoinsBud,
                notifyMeWhenUserJoinsAGroupICreated, notifyOthersWhenICreateAPublicGroup,
                notifyOthersWhenIJoinAPublicGroup};
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when all seven flags match position by position. For example, two settings that
        // differ only in notifyMeWhenContactJoinsPublicGroup differ at index 2 and are not equal.
        return this == obj || (obj instanceof UserSettings && Arrays.equals(flags(), ((UserSettings) obj).flags()));
    }

    @Override
    public int hashCode() {
        // Hashing the same array that equals compares keeps hashCode consistent with equals.
        return Arrays.hashCode(flags());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeBooleanArray writes the length and then the values, which createBooleanArray reads
        // back as a new array of seven.
        dest.writeBooleanArray(flags());
    }

    public static final Parcelable.Creator<UserSettings> CREATOR = new Parcelable.Creator<UserSettings>() {
        @Override
        public UserSettings createFromParcel(Parcel source) {
            // Assumes at least seven entries, as writeToParcel writes them. A shorter array throws
            // ArrayIndexOutOfBoundsException at the first missing index.
            boolean[] flags = source.createBooleanArray();
            UserSettings settings = new UserSettings();
            // Indexes follow the order in flags(): 0 is consolidateGroupNotifications through 6
            // notifyOthersWhenIJoinAPublicGroup.
            settings.consolidateGroupNotifications = flags[0];
            settings.notifyMeWhenContactCreatesPublicGroup = flags[1];
            settings.notifyMeWhenContactJoinsPublicGroup = flags[2];
            settings.notifyMeWhenUserIInvitedJoinsBud = flags[3];
            settings.notifyMeWhenUserJoinsAGroupICreated = flags[4];
            settings.notifyOthersWhenICreateAPublicGroup = flags[5];
            settings.notifyOthersWhenIJoinAPublicGroup = flags[6];
            return settings;
        }

        @Override
        public UserSettings[] newArray(int size) {
            return new UserSettings[size];
        }
    };
}
