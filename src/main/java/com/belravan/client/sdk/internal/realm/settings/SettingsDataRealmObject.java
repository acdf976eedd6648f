/*
 * Holds one persisted record of client settings as a Realm entity. The record covers numeric
 * limits, timeouts, page sizes, photo-sharing parameters, call-feedback periods, invite points and
 * a media-sharing flag, plus links to a theme id object and three lists of related Realm objects.
 * Each public getter or setter forwards to a matching realmGet$ or realmSet$ accessor from the
 * proxy interface, and those accessors read or write the private field directly. On a managed
 * instance, Realm's proxy subclass overrides those accessors to work against the database, so
 * callers only need the public getters and setters. No method here checks, converts or relates one
 * value to another.
 */
package com.belravan.client.sdk.internal.realm.settings;

import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsBoolTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsStringTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.invite.InvitePrizeRealmObject;
import com.belravan.client.sdk.internal.realm.user.ThemeIdRealmObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.SettingsDataRealmObjectRealmProxyInterface;

/**
 * Settings entity object for the Realm database.
 */
public class SettingsDataRealmObject extends RealmObject implements SettingsDataRealmObjectRealmProxyInterface {

    /**
     * Single link to another Realm object, not an embedded copy; it stays null on a new unmanaged
     * instance until setDefaultThemeId is called.
     */
    private ThemeIdRealmObject defaultThemeId;

    /**
     * Size and length limits are stored exactly as given, so a value of 0 or a negative number is
     * kept; any check that a name or image fits must compare against these values elsewhere.
     */
    private int maxUsersInGroup;
    private int maxGroupsForUser;
    private int maxAvatarImageSizeInBytes;
    private int userDisplayNameMaxLength;
    private int groupNameMaxLength;
    private int userAndGroupPictureEdgeLength;

    /**
     * Nothing here ties the two bounds together: setting a minimum of 12 and a maximum of 8 stores
     * both values unchanged, so a caller that validates passwords must handle min greater than max
     * itself.
     */
    private int passwordMinLength;
    private int passwordMaxLength;

    /**
     * Timing values are plain ints with no unit stored alongside them; every reader has to agree
     * on the unit, because nothing here converts or scales them.
     */
    private int groupConnectionDelay;
    private int temporaryDisconnectedTimeout;
    private int autoDisconnectTimeout;
    private int autoDisconnectTimeoutOnNeverLiveGroup;

    /**
     * Photo-sharing parameters mix float and int fields; a double literal such as 0.8 must be
     * written as 0.8f or cast before it reaches the float setters.
     */
    private float sharingPhotoMaxWidth;
    private float sharingSmallPhotoQuality;
    private float sharingLargePhotoQuality;
    private int sharingUploadPhotosBehindNumber;
    private int sharingUploadPhotosAheadNumber;

    /**
     * Defaults to false on a fresh unmanaged instance, so media sharing reads as off until a value
     * is stored.
     */
    private boolean mediaSharingEnabled;

    /**
     * Call-feedback and notification timings are independent ints; no ordering between the
     * ringing, missed-call and notification periods is enforced.
     */
    private int callFeedbackRingingPeriod;
    private int callFeedbackMissedCallPeriod;
    private int callFeedbackTookActionDelay;
    private int callFeedbackMissedCallNotificationPeriod;
    private int consolidatedNotificationRefreshTime;

    private int showUserMissedCallInGroupTimeLimit;

    /**
     * Nullable string; getMissedCallTemplate returns null on a new unmanaged instance until a
     * template is set.
     */
    private String missedCallTemplate;

    /**
     * Page sizes and limits default to 0 when unset, so a caller that divides by or loops up to
     * one of them gets 0 from a record that was never filled in.
     */
    private int groupListPageSize;
    private int groupSearchPageSize;
    private int exploreGroupsPageSize;
    private int mainExploreSectionGroupsLimit;
    private int userDirectoryPageSize;
    private int messagingPageSize;

    /**
     * Kept as a raw string; nothing here parses or maps it to a type, so any value, including
     * null, is stored and returned as is.
     */
    private String defaultCreateGroupTypeRaw;

    /**
     * Invite points are plain ints; summing many awards in int can overflow past 2147483647, and
     * nothing here guards against that.
     */
    private int pointsForInvite;
    private int pointsForInvitedContactJoined;
    /**
     * To-many relation to prize objects; on an unmanaged instance this stays null until
     * setInvitePrizes assigns a list.
     */
    private RealmList<InvitePrizeRealmObject> invitePrizes;

    /**
     * Two separate lists split group-settings templates by value type, one for boolean templates
     * and one for string templates; they are read and replaced independently.
     */
    private RealmList<GroupSettingsBoolTemplateRealmObject> groupSettingsBoolTemplates;
    private RealmList<GroupSettingsStringTemplateRealmObject> groupSettingsStringTemplates;

    /**
     * Realm needs a public no-argument constructor to create instances and its proxy subclass; all
     * fields start at Java defaults: 0, 0.0f, false or null.
     */
    public SettingsDataRealmObject() {
    }

    /**
     * Goes through realmGet$ instead of the field so that a managed proxy can answer from the
     * database; reading the field directly would bypass that.
     */
    public ThemeIdRealmObject getDefaultThemeId() {
        return realmGet$defaultThemeId();
    }

    /**
     * Replaces the whole link; passing null clears it. On a managed instance, Realm requires this
     * call to happen inside a write transaction.
     */
    public void setDefaultThemeId(ThemeIdRealmObject defaultThemeId) {
        realmSet$defaultThemeId(defaultThemeId);
    }

    public int getMaxUsersInGroup() {
        return realmGet$maxUsersInGroup();
    }

    /**
     * Stores the value with no range check; for example, setMaxUsersInGroup(-1) followed by
     * getMaxUsersInGroup() returns -1.
     */
    public void setMaxUsersInGroup(int maxUsersInGroup) {
        realmSet$maxUsersInGroup(maxUsersInGroup);
    }

    public int getMaxGroupsForUser() {
        return realmGet$maxGroupsForUser();
    }

    public void setMaxGroupsForUser(int maxGroupsForUser) {
        realmSet$maxGroupsForUser(maxGroupsForUser);
    }

    public int getMaxAvatarImageSizeInBytes() {
        return realmGet$maxAvatarImageSizeInBytes();
    }

    /**
     * Byte count held in an int, so the largest storable size is 2147483647 bytes; larger sizes
     * cannot be represented by this field.
     */
    public void setMaxAvatarImageSizeInBytes(int maxAvatarImageSizeInBytes) {
        realmSet$maxAvatarImageSizeInBytes(maxAvatarImageSizeInBytes);
    }

    public int getUserDisplayNameMaxLength() {
        return realmGet$userDisplayNameMaxLength();
    }

    public void setUserDisplayNameMaxLength(int userDisplayNameMaxLength) {
        realmSet$userDisplayNameMaxLength(userDisplayNameMaxLength);
    }

    public int getGroupNameMaxLength() {
        return realmGet$groupNameMaxLength();
    }

    public void setGroupNameMaxLength(int groupNameMaxLength) {
        realmSet$groupNameMaxLength(groupNameMaxLength);
    }

    public int getUserAndGroupPictureEdgeLength() {
        return realmGet$userAndGroupPictureEdgeLength();
    }

    public void setUserAndGroupPictureEdgeLength(int userAndGroupPictureEdgeLength) {
        realmSet$userAndGroupPictureEdgeLength(userAndGroupPictureEdgeLength);
    }

    public int getPasswordMinLength() {
        return realmGet$passwordMinLength();
    }

    /**
     * Each setter writes only its own field, so the order of setPasswordMinLength and
     * setPasswordMaxLength calls does not matter.
     */
    public void setPasswordMinLength(int passwordMinLength) {
        realmSet$passwordMinLength(passwordMinLength);
    }

    public int getPasswordMaxLength() {
        return realmGet$passwordMaxLength();
    }

    public void setPasswordMaxLength(int passwordMaxLength) {
        realmSet$passwordMaxLength(passwordMaxLength);
    }

    public int getGroupConnectionDelay() {
        return realmGet$groupConnectionDelay();
    }

    public void setGroupConnectionDelay(int groupConnectionDelay) {
        realmSet$groupConnectionDelay(groupConnectionDelay);
    }

    public int getTemporaryDisconnectedTimeout() {
        return realmGet$temporaryDisconnectedTimeout();
    }

    public void setTemporaryDisconnectedTimeout(int temporaryDisconnectedTimeout) {
        realmSet$temporaryDisconnectedTimeout(temporaryDisconnectedTimeout);
    }

    /**
     * Width is a float, unlike the int length and edge fields above, so fractional values survive
     * storage unchanged.
     */
    public float getSharingPhotoMaxWidth() {
        return realmGet$sharingPhotoMaxWidth();
    }

    public void setSharingPhotoMaxWidth(float sharingPhotoMaxWidth) {
        realmSet$sharingPhotoMaxWidth(sharingPhotoMaxWidth);
    }

    public float getSharingSmallPhotoQuality() {
        return realmGet$sharingSmallPhotoQuality();
    }

    public void setSharingSmallPhotoQuality(float sharingSmallPhotoQuality) {
        realmSet$sharingSmallPhotoQuality(sharingSmallPhotoQuality);
    }

    public float getSharingLargePhotoQuality() {
        return realmGet$sharingLargePhotoQuality();
    }

    public void setSharingLargePhotoQuality(float sharingLargePhotoQuality) {
        realmSet$sharingLargePhotoQuality(sharingLargePhotoQuality);
    }

    public int getSharingUploadPhotosBehindNumber() {
        return realmGet$sharingUploadPhotosBehindNumber();
    }

    /**
     * The behind and ahead counts are stored separately; for example, 2 behind and 3 ahead are
     * kept as two independent ints with no combined total.
     */
    public void setSharingUploadPhotosBehindNumber(int sharingUploadPhotosBehindNumber) {
        realmSet$sharingUploadPhotosBehindNumber(sharingUploadPhotosBehindNumber);
    }

    public int getSharingUploadPhotosAheadNumber() {
        return realmGet$sharingUploadPhotosAheadNumber();
    }

    public void setSharingUploadPhotosAheadNumber(int sharingUploadPhotosAheadNumber) {
        realmSet$sharingUploadPhotosAheadNumber(sharingUploadPhotosAheadNumber);
    }

    /**
     * Accessor order here differs from field declaration order; this has no effect, since each
     * pair maps to its field by name only.
     */
    public int getAutoDisconnectTimeout() {
        return realmGet$autoDisconnectTimeout();
    }

    public void setAutoDisconnectTimeout(int autoDisconnectTimeout) {
        realmSet$autoDisconnectTimeout(autoDisconnectTimeout);
    }

    public int getAutoDisconnectTimeoutOnNeverLiveGroup() {
        return realmGet$autoDisconnectTimeoutOnNeverLiveGroup();
    }

    public void setAutoDisconnectTimeoutOnNeverLiveGroup(int autoDisconnectTimeoutOnNeverLiveGroup) {
        realmSet$autoDisconnectTimeoutOnNeverLiveGroup(autoDisconnectTimeoutOnNeverLiveGroup);
    }

    /**
     * Uses the is prefix for the boolean getter while still routing through
     * realmGet$mediaSharingEnabled.
     */
    public boolean isMediaSharingEnabled() {
        return realmGet$mediaSharingEnabled();
    }

    public void setMediaSharingEnabled(boolean mediaSharingEnabled) {
        realmSet$mediaSharingEnabled(mediaSharingEnabled);
    }

    public int getCallFeedbackRingingPeriod() {
        return realmGet$callFeedbackRingingPeriod();
    }

    public void setCallFeedbackRingingPeriod(int callFeedbackRingingPeriod) {
        realmSet$callFeedbackRingingPeriod(callFeedbackRingingPeriod);
    }

    public int getCallFeedbackMissedCallPeriod() {
        return realmGet$callFeedbackMissedCallPeriod();
    }

    public void setCallFeedbackMissedCallPeriod(int callFeedbackMissedCallPeriod) {
        realmSet$callFeedbackMissedCallPeriod(callFeedbackMissedCallPeriod);
    }

    public int getCallFeedbackTookActionDelay() {
        return realmGet$callFeedbackTookActionDelay();
    }

    public void setCallFeedbackTookActionDelay(int callFeedbackTookActionDelay) {
        realmSet$callFeedbackTookActionDelay(callFeedbackTookActionDelay);
    }

    public int getCallFeedbackMissedCallNotificationPeriod() {
        return realmGet$callFeedbackMissedCallNotificationPeriod();
    }

    public void setCallFeedbackMissedCallNotificationPeriod(int callFeedbackMissedCallNotificationPeriod) {
        realmSet$callFeedbackMissedCallNotificationPeriod(callFeedbackMissedCallNotificationPeriod);
    }

    public int getConsolidatedNotificationRefreshTime() {
        return realmGet$consolidatedNotificationRefreshTime();
    }

    public void setConsolidatedNotificationRefreshTime(int consolidatedNotificationRefreshTime) {
        realmSet$consolidatedNotificationRefreshTime(consolidatedNotificationRefreshTime);
    }

    /**
     * Returns the stored string unchanged; no placeholder substitution or formatting happens here.
     */
    public String getMissedCallTemplate() {
        return realmGet$missedCallTemplate();
    }

    public void setMissedCallTemplate(String missedCallTemplate) {
        realmSet$missedCallTemplate(missedCallTemplate);
    }

    public int getGroupListPageSize() {
        return realmGet$groupListPageSize();
    }

    public void setGroupListPageSize(int groupListPageSize) {
        realmSet$groupListPageSize(groupListPageSize);
    }

    public int getGroupSearchPageSize() {
        return realmGet$groupSearchPageSize();
    }

    public void setGroupSearchPageSize(int groupSearchPageSize) {
        realmSet$groupSearchPageSize(groupSearchPageSize);
    }

    public int getExploreGroupsPageSize() {
        return realmGet$exploreGroupsPageSize();
    }

    public void setExploreGroupsPageSize(int exploreGroupsPageSize) {
        realmSet$exploreGroupsPageSize(exploreGroupsPageSize);
    }

    public int getMainExploreSectionGroupsLimit() {
        return realmGet$mainExploreSectionGroupsLimit();
    }

    public void setMainExploreSectionGroupsLimit(int mainExploreSectionGroupsLimit) {
        realmSet$mainExploreSectionGroupsLimit(mainExploreSectionGroupsLimit);
    }

    public int getUserDirectoryPageSize() {
        return realmGet$userDirectoryPageSize();
    }

    public void setUserDirectoryPageSize(int userDirectoryPageSize) {
        realmSet$userDirectoryPageSize(userDirectoryPageSize);
    }

    public int getMessagingPageSize() {
        return realmGet$messagingPageSize();
    }

    public void setMessagingPageSize(int messagingPageSize) {
        realmSet$messagingPageSize(messagingPageSize);
    }

    /**
     * Callers receive the raw string and must interpret it themselves; an unknown or null value
     * passes through this getter untouched.
     */
    public String getDefaultCreateGroupTypeRaw() {
        return realmGet$defaultCreateGroupTypeRaw();
    }

    public void setDefaultCreateGroupTypeRaw(String defaultCreateGroupTypeRaw) {
        realmSet$defaultCreateGroupTypeRaw(defaultCreateGroupTypeRaw);
    }

    public int getShowUserMissedCallInGroupTimeLimit() {
        return realmGet$showUserMissedCallInGroupTimeLimit();
    }

    public void setShowUserMissedCallInGroupTimeLimit(int showUserMissedCallInGroupTimeLimit) {
        realmSet$showUserMissedCallInGroupTimeLimit(showUserMissedCallInGroupTimeLimit);
    }

    /**
     * Returns 0 on a record where the point value was never set, which a caller cannot tell apart
     * from an explicit zero.
     */
    public int getPointsForInvite() {
        return realmGet$pointsForInvite();
    }

    public void setPointsForInvite(int pointsForInvite) {
        realmSet$pointsForInvite(pointsForInvite);
    }

    public int getPointsForInvitedContactJoined() {
        return realmGet$pointsForInvitedContactJoined();
    }

    public void setPointsForInvitedContactJoined(int pointsForInvitedContactJoined) {
        realmSet$pointsForInvitedContactJoined(pointsForInvitedContactJoined);
    }

    /**
     * The proxy accessor returns a raw RealmList, so assigning it to the typed return value is an
     * unchecked conversion; element types are not verified at this point.
     */
    public RealmList<InvitePrizeRealmObject> getInvitePrizes() {
        return realmGet$invitePrizes();
    }

    /**
     * Replaces the list reference instead of merging items; the previous list's contents are not
     * copied into the new one.
     */
    public void setInvitePrizes(RealmList<InvitePrizeRealmObject> invitePrizes) {
        realmSet$invitePrizes(invitePrizes);
    }

    /**
     * Same raw-to-typed conversion as the prize list; the element type is assumed, not checked.
     */
    public RealmList<GroupSettingsBoolTemplateRealmObject> getGroupSettingsBoolTemplates() {
        return realmGet$groupSettingsBoolTemplates();
    }

    public void setGroupSettingsBoolTemplates(RealmList<GroupSettingsBoolTemplateRealmObject> groupSettingsBoolTemplates) {
        realmSet$groupSettingsBoolTemplates(groupSettingsBoolTemplates);
    }

    public RealmList<GroupSettingsStringTemplateRealmObject> getGroupSettingsStringTemplates() {
        return realmGet$groupSettingsStringTemplates();
    }

    /**
     * Passing null stores null on an unmanaged instance, so later callers of
     * getGroupSettingsStringTemplates must handle a null list.
     */
    public void setGroupSettingsStringTemplates(RealmList<GroupSettingsStringTemplateRealmObject> groupSettingsStringTemplates) {
        realmSet$groupSettingsStringTemplates(groupSettingsStringTemplates);
    }

    /**
     * The realmGet$ accessors return the backing field directly; this is the path an unmanaged
     * instance takes, while a managed proxy overrides each one to read the database instead.
     */
    @Override
    public int realmGet$autoDisconnectTimeout() {
        return autoDisconnectTimeout;
    }

    @Override
    public int realmGet$autoDisconnectTimeoutOnNeverLiveGroup() {
        return autoDisconnectTimeoutOnNeverLiveGroup;
    }

    @Override
    public int realmGet$callFeedbackMissedCallNotificationPeriod() {
        return callFeedbackMissedCallNotificationPeriod;
    }

    @Override
    public int realmGet$callFeedbackMissedCallPeriod() {
        return callFeedbackMissedCallPeriod;
    }

    @Override
    public int realmGet$callFeedbackRingingPeriod() {
        return callFeedbackRingingPeriod;
    }

    @Override
    public int realmGet$callFeedbackTookActionDelay() {
        return callFeedbackTookActionDelay;
    }

    @Override
    public int realmGet$consolidatedNotificationRefreshTime() {
        return consolidatedNotificationRefreshTime;
    }

    @Override
    public String realmGet$defaultCreateGroupTypeRaw() {
        return defaultCreateGroupTypeRaw;
    }

    /**
     * Returns the link object held in the field, or null when no theme id was assigned.
     */
    @Override
    public ThemeIdRealmObject realmGet$defaultThemeId() {
        return defaultThemeId;
    }

    @Override
    public int realmGet$exploreGroupsPageSize() {
        return exploreGroupsPageSize;
    }

    @Override
    public int realmGet$groupConnectionDelay() {
        return groupConnectionDelay;
    }

    @Override
    public int realmGet$groupListPageSize() {
        return groupListPageSize;
    }

    @Override
    public int realmGet$groupNameMaxLength() {
        return groupNameMaxLength;
    }

    @Override
    public int realmGet$groupSearchPageSize() {
        return groupSearchPageSize;
    }

    /**
     * Declared with a raw RealmList to match the proxy interface signature; the typed public
     * getter narrows it.
     */
    @Override
    public RealmList realmGet$groupSettingsBoolTemplates() {
        return groupSettingsBoolTemplates;
    }

    @Override
    public RealmList realmGet$groupSettingsStringTemplates() {
        return groupSettingsStringTemplates;
    }

    @Override
    public RealmList realmGet$invitePrizes() {
        return invitePrizes;
    }

    @Override
    public int realmGet$mainExploreSectionGroupsLimit() {
        return mainExploreSectionGroupsLimit;
    }

    @Override
    public int realmGet$maxAvatarImageSizeInBytes() {
        return maxAvatarImageSizeInBytes;
    }

    @Override
    public int realmGet$maxGroupsForUser() {
        return maxGroupsForUser;
    }

    @Override
    public int realmGet$maxUsersInGroup() {
        return maxUsersInGroup;
    }

    /**
     * Returns the field's boolean; the public isMediaSharingEnabled is the only caller shown.
     */
    @Override
    public boolean realmGet$mediaSharingEnabled() {
        return mediaSharingEnabled;
    }

    @Override
    public int realmGet$messagingPageSize() {
        return messagingPageSize;
    }

    /**
     * Returns whatever string was last stored through realmSet$missedCallTemplate, including null.
     */
    @Override
    public String realmGet$missedCallTemplate() {
        return missedCallTemplate;
    }

    @Override
    public int realmGet$passwordMaxLength() {
        return passwordMaxLength;
    }

    @Override
    public int realmGet$passwordMinLength() {
        return passwordMinLength;
    }

    @Override
    public int realmGet$pointsForInvite() {
        return pointsForInvite;
    }

    @Override
    public int realmGet$pointsForInvitedContactJoined() {
        return pointsForInvitedContactJoined;
    }

    @Override
    public float realmGet$sharingLargePhotoQuality() {
        return sharingLargePhotoQuality;
    }

    @Override
    public float realmGet$sharingPhotoMaxWidth() {
        return sharingPhotoMaxWidth;
    }

    @Override
    public float realmGet$sharingSmallPhotoQuality() {
        return sharingSmallPhotoQuality;
    }

    @Override
    public int realmGet$sharingUploadPhotosAheadNumber() {
        return sharingUploadPhotosAheadNumber;
    }

    @Override
    public int realmGet$sharingUploadPhotosBehindNumber() {
        return sharingUploadPhotosBehindNumber;
    }

    /**
     * Field access only; the public getter for this value sits among the later accessors rather
     * than beside the other call-related ones.
     */
    @Override
    public int realmGet$showUserMissedCallInGroupTimeLimit() {
        return showUserMissedCallInGroupTimeLimit;
    }

    @Override
    public int realmGet$temporaryDisconnectedTimeout() {
        return temporaryDisconnectedTimeout;
    }

    @Override
    public int realmGet$userAndGroupPictureEdgeLength() {
        return userAndGroupPictureEdgeLength;
    }

    @Override
    public int realmGet$userDirectoryPageSize() {
        return userDirectoryPageSize;
    }

    @Override
    public int realmGet$userDisplayNameMaxLength() {
        return userDisplayNameMaxLength;
    }

    /**
     * The realmSet$ accessors assign the parameter to the field with no checks; on a managed
     * instance, the proxy's override writes to the database instead.
     */
    @Override
    public void realmSet$autoDisconnectTimeout(int autoDisconnectTimeout) {
        this.autoDisconnectTimeout = autoDisconnectTimeout;
    }

    @Override
    public void realmSet$autoDisconnectTimeoutOnNeverLiveGroup(int autoDisconnectTimeoutOnNeverLiveGroup) {
        this.autoDisconnectTimeoutOnNeverLiveGroup = autoDisconnectTimeoutOnNeverLiveGroup;
    }

    @Override
    public void realmSet$callFeedbackMissedCallNotificationPeriod(int callFeedbackMissedCallNotificationPeriod) {
        this.callFeedbackMissedCallNotificationPeriod = callFeedbackMissedCallNotificationPeriod;
    }

    @Override
    public void realmSet$callFeedbackMissedCallPeriod(int callFeedbackMissedCallPeriod) {
        this.callFeedbackMissedCallPeriod = callFeedbackMissedCallPeriod;
    }

    @Override
    public void realmSet$callFeedbackRingingPeriod(int callFeedbackRingingPeriod) {
        this.callFeedbackRingingPeriod = callFeedbackRingingPeriod;
    }

    @Override
    public void realmSet$callFeedbackTookActionDelay(int callFeedbackTookActionDelay) {
        this.callFeedbackTookActionDelay = callFeedbackTookActionDelay;
    }

    @Override
    public void realmSet$consolidatedNotificationRefreshTime(int consolidatedNotificationRefreshTime) {
        this.consolidatedNotificationRefreshTime = consolidatedNotificationRefreshTime;
    }

    @Override
    public void realmSet$defaultCreateGroupTypeRaw(String defaultCreateGroupTypeRaw) {
        this.defaultCreateGroupTypeRaw = defaultCreateGroupTypeRaw;
    }

    /**
     * Stores the reference as passed, so later changes to that same unmanaged object are visible
     * through this field.
     */
    @Override
    public void realmSet$defaultThemeId(ThemeIdRealmObject defaultThemeId) {
        this.defaultThemeId = defaultThemeId;
    }

    @Override
    public void realmSet$exploreGroupsPageSize(int exploreGroupsPageSize) {
        this.exploreGroupsPageSize = exploreGroupsPageSize;
    }

    @Override
    public void realmSet$groupConnectionDelay(int groupConnectionDelay) {
        this.groupConnectionDelay = groupConnectionDelay;
    }

    @Override
    public void realmSet$groupListPageSize(int groupListPageSize) {
        this.groupListPageSize = groupListPageSize;
    }

    @Override
    public void realmSet$groupNameMaxLength(int groupNameMaxLength) {
        this.groupNameMaxLength = groupNameMaxLength;
    }

    @Override
    public void realmSet$groupSearchPageSize(int groupSearchPageSize) {
        this.groupSearchPageSize = groupSearchPageSize;
    }

    /**
     * Takes a raw RealmList, so a list of any element type compiles here; only the typed public
     * setter restricts the element type.
     */
    @Override
    public void realmSet$groupSettingsBoolTemplates(RealmList groupSettingsBoolTemplates) {
        this.groupSettingsBoolTemplates = groupSettingsBoolTemplates;
    }

    @Override
    public void realmSet$groupSettingsStringTemplates(RealmList groupSettingsStringTemplates) {
        this.groupSettingsStringTemplates = groupSettingsStringTemplates;
    }

    /**
     * Assigns the list reference as given; the list is not cloned before storing.
     */
    @Override
    public void realmSet$invitePrizes(RealmList invitePrizes) {
        this.invitePrizes = invitePrizes;
    }

    @Override
    public void realmSet$mainExploreSectionGroupsLimit(int mainExploreSectionGroupsLimit) {
        this.mainExploreSectionGroupsLimit = mainExploreSectionGroupsLimit;
    }

    @Override
    public void realmSet$maxAvatarImageSizeInBytes(int maxAvatarImageSizeInBytes) {
        this.maxAvatarImageSizeInBytes = maxAvatarImageSizeInBytes;
    }

    @Override
    public void realmSet$maxGroupsForUser(int maxGroupsForUser) {
        this.maxGroupsForUser = maxGroupsForUser;
    }

    @Override
    public void realmSet$maxUsersInGroup(int maxUsersInGroup) {
        this.maxUsersInGroup = maxUsersInGroup;
    }

    /**
     * Stores the flag as passed; false is also the default when this is never called.
     */
    @Override
    public void realmSet$mediaSharingEnabled(boolean mediaSharingEnabled) {
        this.mediaSharingEnabled = mediaSharingEnabled;
    }

    @Override
    public void realmSet$messagingPageSize(int messagingPageSize) {
        this.messagingPageSize = messagingPageSize;
    }

    @Override
    public void realmSet$missedCallTemplate(String missedCallTemplate) {
        this.missedCallTemplate = missedCallTemplate;
    }

    @Override
    public void realmSet$passwordMaxLength(int passwordMaxLength) {
        this.passwordMaxLength = passwordMaxLength;
    }

    @Override
    public void realmSet$passwordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    @Override
    public void realmSet$pointsForInvite(int pointsForInvite) {
        this.pointsForInvite = pointsForInvite;
    }

    @Override
    public void realmSet$pointsForInvitedContactJoined(int pointsForInvitedContactJoined) {
        this.pointsForInvitedContactJoined = pointsForInvitedContactJoined;
    }

    /**
     * Float setters store the value bit for bit; NaN or negative values are kept unchanged.
     */
    @Override
    public void realmSet$sharingLargePhotoQuality(float sharingLargePhotoQuality) {
        this.sharingLargePhotoQuality = sharingLargePhotoQuality;
    }

    @Override
    public void realmSet$sharingPhotoMaxWidth(float sharingPhotoMaxWidth) {
        this.sharingPhotoMaxWidth = sharingPhotoMaxWidth;
    }

    @Override
    public void realmSet$sharingSmallPhotoQuality(float sharingSmallPhotoQuality) {
        this.sharingSmallPhotoQuality = sharingSmallPhotoQuality;
    }

    @Override
    public void realmSet$sharingUploadPhotosAheadNumber(int sharingUploadPhotosAheadNumber) {
        this.sharingUploadPhotosAheadNumber = sharingUploadPhotosAheadNumber;
    }

    @Override
    public void realmSet$sharingUploadPhotosBehindNumber(int sharingUploadPhotosBehindNumber) {
        this.sharingUploadPhotosBehindNumber = sharingUploadPhotosBehindNumber;
    }

    @Override
    public void realmSet$showUserMissedCallInGroupTimeLimit(int showUserMissedCallInGroupTimeLimit) {
        this.showUserMissedCallInGroupTimeLimit = showUserMissedCallInGroupTimeLimit;
    }

    @Override
    public void realmSet$temporaryDisconnectedTimeout(int temporaryDisconnectedTimeout) {
        this.temporaryDisconnectedTimeout = temporaryDisconnectedTimeout;
    }

    @Override
    public void realmSet$userAndGroupPictureEdgeLength(int userAndGroupPictureEdgeLength) {
        this.userAndGroupPictureEdgeLength = userAndGroupPictureEdgeLength;
    }

    @Override
    public void realmSet$userDirectoryPageSize(int userDirectoryPageSize) {
        this.userDirectoryPageSize = userDirectoryPageSize;
    }

    /**
     * The last accessor follows the same pattern as the others: a direct field write for unmanaged
     * instances, and the proxy's override for managed ones.
     */
    @Override
    public void realmSet$userDisplayNameMaxLength(int userDisplayNameMaxLength) {
        this.userDisplayNameMaxLength = userDisplayNameMaxLength;
    }
}
