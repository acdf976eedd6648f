/*
 * Declares a realmGet$ and realmSet$ pair for each of twenty-one stored group fields. Most are
 * scalar values, and three are RealmList links to user, per-group user info and group setting
 * objects, which is why those three model classes are imported.
 */
package io.realm;

import com.belravan.client.sdk.internal.realm.group.UserPerGroupInfoRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserRealmObject;

public interface GroupRealmObjectRealmProxyInterface {
    public String realmGet$identifier();
    public void realmSet$identifier(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$groupDescription();
    public void realmSet$groupDescription(String value);
    public String realmGet$creatorId();
    public void realmSet$creatorId(String value);
    public String realmGet$typeRaw();
    public void realmSet$typeRaw(String value);
    public String realmGet$jabberRoom();
    public void realmSet$jabberRoom(String value);
    public String realmGet$organizationId();
    public void realmSet$organizationId(String value);
    /**
     * createdAt, lastMessageAt and lastOnlineAt are typed as String rather than a number or date
     * type, so these accessors pass the text through with no date conversion.
     */
    public String realmGet$createdAt();
    public void realmSet$createdAt(String value);
    public String realmGet$lastMessageAt();
    public void realmSet$lastMessageAt(String value);
    /**
     * The two boolean flags, maxUsers, spotsLeft and sortOrder are primitives and cannot hold
     * null, unlike the String fields around them.
     */
    public boolean realmGet$isAnnouncementsOnly();
    public void realmSet$isAnnouncementsOnly(boolean value);
    public boolean realmGet$isPublic();
    public void realmSet$isPublic(boolean value);
    public String realmGet$publicTypeRaw();
    public void realmSet$publicTypeRaw(String value);
    public int realmGet$maxUsers();
    public void realmSet$maxUsers(int value);
    public int realmGet$spotsLeft();
    public void realmSet$spotsLeft(int value);
    public String realmGet$lastOnlineAt();
    public void realmSet$lastOnlineAt(String value);
    public String realmGet$pictureUrlString();
    public void realmSet$pictureUrlString(String value);
    public long realmGet$sortOrder();
    public void realmSet$sortOrder(long value);
    /**
     * The to-many links take and return RealmList, Realm's own collection type, rather than a
     * plain java.util.List.
     */
    public RealmList<UserRealmObject> realmGet$users();
    public void realmSet$users(RealmList<UserRealmObject> value);
    public RealmList<UserPerGroupInfoRealmObject> realmGet$usersSpecialInfos();
    public void realmSet$usersSpecialInfos(RealmList<UserPerGroupInfoRealmObject> value);
    /**
     * settingsRaw, a single String, is kept as a separate field beside the settingRealmObjects
     * list, and nothing in this interface ties one to the other.
     */
    public String realmGet$settingsRaw();
    public void realmSet$settingsRaw(String value);
    public RealmList<GroupSettingRealmObject> realmGet$settingRealmObjects();
    public void realmSet$settingRealmObjects(RealmList<GroupSettingRealmObject> value);
}
