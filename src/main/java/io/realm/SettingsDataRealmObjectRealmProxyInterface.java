/*
 * Declares the accessor contract Realm uses for a stored settings record: every persisted field
 * has a realmGet$ reader and a realmSet$ writer of the same type. Under the Realm library's
 * convention, the model class implements this interface, and its managed proxy overrides each pair
 * so reads and writes go to the database row. An unmanaged instance keeps the values in its own
 * Java fields instead. The fields are ints, floats, one boolean, Strings, one linked object and
 * three lists of linked objects.
 */
package io.realm;

import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsBoolTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsStringTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.invite.InvitePrizeRealmObject;
import com.belravan.client.sdk.internal.realm.user.ThemeIdRealmObject;

/**
 * Code that touches these settings should go through the accessor pairs rather than the fields,
 * because on a managed object the data lives in the row, not the Java fields.
 */
public interface SettingsDataRealmObjectRealmProxyInterface {
    /**
     * Primitive int columns cannot hold null, so a new record reads 0 here until a value is set.
     */
    public int realmGet$autoDisconnectTimeout();
    public void realmSet$autoDisconnectTimeout(int value);
    public int realmGet$autoDisconnectTimeoutOnNeverLiveGroup();
    public void realmSet$autoDisconnectTimeoutOnNeverLiveGroup(int value);
    /**
     * On a managed object the returned RealmList is live: edits to it are written to the database
     * and need an open write transaction.
     */
    public RealmList<InvitePrizeRealmObject> realmGet$invitePrizes();
    public void realmSet$invitePrizes(RealmList<InvitePrizeRealmObject> value);
    public String realmGet$defaultCreateGroupTypeRaw();
    public void realmSet$defaultCreateGroupTypeRaw(String value);
    public int realmGet$pointsForInvite();
    public void realmSet$pointsForInvite(int value);
    public int realmGet$pointsForInvitedContactJoined();
    public void realmSet$pointsForInvitedContactJoined(int value);
    public int realmGet$temporaryDisconnectedTimeout();
    public void realmSet$temporaryDisconnectedTimeout(int value);
    public int realmGet$maxUsersInGroup();
    public void realmSet$maxUsersInGroup(int value);
    public int realmGet$groupConnectionDelay();
    public void realmSet$groupConnectionDelay(int value);
    /**
     * The three photo settings are float columns, unlike the int columns around them, so callers
     * pass and receive float values.
     */
    public float realmGet$sharingPhotoMaxWidth();
    public void realmSet$sharingPhotoMaxWidth(float value);
    public float realmGet$sharingSmallPhotoQuality();
    public void realmSet$sharingSmallPhotoQuality(float value);
    public float realmGet$sharingLargePhotoQuality();
    public void realmSet$sharingLargePhotoQuality(float value);
    public int realmGet$sharingUploadPhotosAheadNumber();
    public void realmSet$sharingUploadPhotosAheadNumber(int value);
    public int realmGet$sharingUploadPhotosBehindNumber();
    public void realmSet$sharingUploadPhotosBehindNumber(int value);
    /**
     * This is a link to one other stored object rather than a list, so the getter may return null
     * when no theme object is linked.
     */
    public ThemeIdRealmObject realmGet$defaultThemeId();
    public void realmSet$defaultThemeId(ThemeIdRealmObject value);
    public int realmGet$userDirectoryPageSize();
    public void realmSet$userDirectoryPageSize(int value);
    public int realmGet$userDisplayNameMaxLength();
    public void realmSet$userDisplayNameMaxLength(int value);
    public int realmGet$groupNameMaxLength();
    public void realmSet$groupNameMaxLength(int value);
    public int realmGet$maxGroupsForUser();
    public void realmSet$maxGroupsForUser(int value);
    /**
     * The bool and String templates sit in two separate lists because a RealmList holds elements
     * of a single class.
     */
    public RealmList<GroupSettingsBoolTemplateRealmObject> realmGet$groupSettingsBoolTemplates();
    public void realmSet$groupSettingsBoolTemplates(RealmList<GroupSettingsBoolTemplateRealmObject> value);
    public RealmList<GroupSettingsStringTemplateRealmObject> realmGet$groupSettingsStringTemplates();
    public void realmSet$groupSettingsStringTemplates(RealmList<GroupSettingsStringTemplateRealmObject> value);
    public int realmGet$passwordMinLength();
    public void realmSet$passwordMinLength(int value);
    public int realmGet$passwordMaxLength();
    public void realmSet$passwordMaxLength(int value);
    public int realmGet$exploreGroupsPageSize();
    public void realmSet$exploreGroupsPageSize(int value);
    public int realmGet$groupSearchPageSize();
    public void realmSet$groupSearchPageSize(int value);
    public int realmGet$messagingPageSize();
    public void realmSet$messagingPageSize(int value);
    public int realmGet$groupListPageSize();
    public void realmSet$groupListPageSize(int value);
    public int realmGet$maxAvatarImageSizeInBytes();
    public void realmSet$maxAvatarImageSizeInBytes(int value);
    public int realmGet$consolidatedNotificationRefreshTime();
    public void realmSet$consolidatedNotificationRefreshTime(int value);
    public int realmGet$userAndGroupPictureEdgeLength();
    public void realmSet$userAndGroupPictureEdgeLength(int value);
    public int realmGet$callFeedbackRingingPeriod();
    public void realmSet$callFeedbackRingingPeriod(int value);
    public int realmGet$callFeedbackTookActionDelay();
    public void realmSet$callFeedbackTookActionDelay(int value);
    public int realmGet$callFeedbackMissedCallPeriod();
    public void realmSet$callFeedbackMissedCallPeriod(int value);
    public int realmGet$callFeedbackMissedCallNotificationPeriod();
    public void realmSet$callFeedbackMissedCallNotificationPeriod(int value);
    public int realmGet$showUserMissedCallInGroupTimeLimit();
    public void realmSet$showUserMissedCallInGroupTimeLimit(int value);
    /**
     * This is the only boolean column, and as a primitive it reads false rather than null before
     * it is set.
     */
    public boolean realmGet$mediaSharingEnabled();
    public void realmSet$mediaSharingEnabled(boolean value);
    /**
     * String columns take a reference type, so unlike the primitive columns they can carry null
     * unless the schema marks them required.
     */
    public String realmGet$missedCallTemplate();
    public void realmSet$missedCallTemplate(String value);
    public int realmGet$mainExploreSectionGroupsLimit();
    public void realmSet$mainExploreSectionGroupsLimit(int value);
}
