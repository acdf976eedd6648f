/*
 * Realm-persisted record of one group. Scalar columns hold the group's descriptive fields, counts
 * and flags, and three RealmList links attach member users, per-member info records and setting
 * objects. Every field sits behind a plain getter and setter with no validation or conversion, so
 * callers own consistency and any parsing of string-encoded values. Because identifier is the
 * primary key, Realm keeps at most one stored group per identifier, and an upsert by that key
 * replaces the existing row.
 */
package com.belravan.client.sdk.internal.realm.group;

import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserRealmObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GroupRealmObject extends RealmObject {

    /**
     * Realm does not allow a primary key to change once the object is managed, so setIdentifier
     * only takes effect on an unmanaged instance before it is stored.
     */
    @PrimaryKey
    private String identifier;
    private String creatorId;
    private String organizationId;
    /**
     * This time value and the two below are held as String, so this class neither parses nor
     * compares them, and any ordering on them in a query is string ordering.
     */
    private String createdAt;
    private String lastOnlineAt;
    private String lastMessageAt;
    private String groupDescription;
    private String pictureUrlString;
    /**
     * This field, publicTypeRaw and settingsRaw stay undecoded here, so whoever reads them must
     * produce the matching typed values.
     */
    private String typeRaw;
    /**
     * Primitive boolean and int columns cannot hold null, so an unset value reads as false or 0
     * and looks the same as an explicit false or 0.
     */
    private boolean isPublic;
    private String publicTypeRaw;
    private boolean isAnnouncementsOnly;
    private String settingsRaw;
    /**
     * maxUsers and spotsLeft are set independently, and nothing here keeps spotsLeft within 0 to
     * maxUsers: maxUsers 10 with spotsLeft 12 is stored as given.
     */
    private int maxUsers;
    private int spotsLeft;
    private String jabberRoom;
    private String name;
    /**
     * The sort key defaults to 0 when never set, so unset groups tie with one another.
     */
    private long sortOrder;

    /**
     * These three to-many links are independent, and nothing in this class ties an entry in users
     * to an entry in usersSpecialInfos by position or key.
     */
    private RealmList<UserRealmObject> users;
    private RealmList<UserPerGroupInfoRealmObject> usersSpecialInfos;
    private RealmList<GroupSettingRealmObject> settingRealmObjects;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLastOnlineAt() {
        return lastOnlineAt;
    }

    public void setLastOnlineAt(String lastOnlineAt) {
        this.lastOnlineAt = lastOnlineAt;
    }

    public String getLastMessageAt() {
        return lastMessageAt;
    }

    public void setLastMessageAt(String lastMessageAt) {
        this.lastMessageAt = lastMessageAt;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public String getPictureUrlString() {
        return pictureUrlString;
    }

    public void setPictureUrlString(String pictureUrlString) {
        this.pictureUrlString = pictureUrlString;
    }

    public String getTypeRaw() {
        return typeRaw;
    }

    public void setTypeRaw(String typeRaw) {
        this.typeRaw = typeRaw;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getPublicTypeRaw() {
        return publicTypeRaw;
    }

    public void setPublicTypeRaw(String publicTypeRaw) {
        this.publicTypeRaw = publicTypeRaw;
    }

    public boolean isAnnouncementsOnly() {
        return isAnnouncementsOnly;
    }

    public void setAnnouncementsOnly(boolean announcementsOnly) {
        isAnnouncementsOnly = announcementsOnly;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public int getSpotsLeft() {
        return spotsLeft;
    }

    public void setSpotsLeft(int spotsLeft) {
        this.spotsLeft = spotsLeft;
    }

    public String getSettingsRaw() {
        return settingsRaw;
    }

    public void setSettingsRaw(String settingsRaw) {
        this.settingsRaw = settingsRaw;
    }

    public String getJabberRoom() {
        return jabberRoom;
    }

    public void setJabberRoom(String jabberRoom) {
        this.jabberRoom = jabberRoom;
    }

    public RealmList<UserRealmObject> getUsers() {
        return users;
    }

    public void setUsers(RealmList<UserRealmObject> users) {
        this.users = users;
    }

    public RealmList<UserPerGroupInfoRealmObject> getUsersSpecialInfos() {
        return usersSpecialInfos;
    }

    public void setUsersSpecialInfos(RealmList<UserPerGroupInfoRealmObject> usersSpecialInfos) {
        this.usersSpecialInfos = usersSpecialInfos;
    }

    public RealmList<GroupSettingRealmObject> getSettingRealmObjects() {
        return settingRealmObjects;
    }

    public void setSettingRealmObjects(RealmList<GroupSettingRealmObject> settingRealmObjects) {
        this.settingRealmObjects = settingRealmObjects;
    }
}
