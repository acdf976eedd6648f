/*
 * Holds a copy of the client settings, built either from a SettingsDataRealmObject or read back
 * from an Android Parcel. The Realm constructor copies each value, turns the raw group-type string
 * into an enum, wraps invite prizes, and merges boolean and string group-settings templates into a
 * single list ordered by position index. writeToParcel and fillFieldsFromParcel share one fixed
 * field order. CREATOR pairs the no-arg constructor with fillFieldsFromParcel to rebuild an
 * instance. The getters return the stored fields directly; several of them also pass the returned
 * value to the shared LOGGER.
 */
package com.belravan.client.sdk.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.group.GroupSettingsTemplate;
import com.belravan.client.sdk.dataobjects.invite.InvitePrize;
import com.belravan.client.sdk.dataobjects.user.ThemeId;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsBoolTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsStringTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.invite.InvitePrizeRealmObject;
import com.belravan.client.sdk.internal.realm.settings.SettingsDataRealmObject;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsData implements Parcelable {
    /**
     * Static, so it is shared by all instances. Getters that call LOGGER.d do so on every read,
     * not once per object.
     */
    private static Logger LOGGER = new Logger(Logger.getLogTag(SettingsData.class));

    private ThemeId defaultThemeId;

    private int maxUsersInGroup;

    private int maxGroupsForUser;

    private int maxAvatarImageSizeInBytes;

    private int userDisplayNameMaxLength;

    private int groupNameMaxLength;

    private int userAndGroupPictureEdgeLength;

    private int passwordMinLength;

    private int passwordMaxLength;

    private int groupConnectionDelay;

    private int temporaryDisconnectedTimeout;

    private boolean mediaSharingEnabled;

    private float sharingPhotoMaxWidth;

    private float sharingSmallPhotoQuality;

    private float sharingLargePhotoQuality;

    private int sharingUploadPhotosBehindNumber;

    private int sharingUploadPhotosAheadNumber;

    private int autoDisconnectTimeout;

    private int autoDisconnectTimeoutOnNeverLiveGroup;

    private int callFeedbackRingingPeriod;

    private int callFeedbackMissedCallPeriod;

    private int callFeedbackTookActionDelay;

    private int callFeedbackMissedCallNotificationPeriod;

    private int consolidatedNotificationRefreshTime;

    private String missedCallTemplate;

    private DefaultCreateGroupType defaultCreateGroupType;

    private int groupListPageSize;

    private int groupSearchPageSize;

    private int exploreGroupsPageSize;

    private int mainExploreSectionGroupsLimit;

    private int userDirectoryPageSize;

    private int messagingPageSize;

    private int showUserMissedCallInGroupTimeLimit;

    private int pointsForInvite;

    private int pointsForInvitedContactJoined;

    private List<InvitePrize> invitePrizes;

    private List<GroupSettingsTemplate> groupSettingsTemplates;

    /**
     * Leaves every field at its Java default (0, false or null). CREATOR relies on this
     * constructor and then fills all fields through fillFieldsFromParcel.
     */
    public SettingsData() {
    }

    /**
     * The argument must be non-null, and so must both group-settings template lists, because
     * size() is called on them without a check. The invite prize list may be null and is checked.
     */
    public SettingsData(SettingsDataRealmObject settingsDataRealmObject) {
        defaultThemeId = new ThemeId(settingsDataRealmObject.getDefaultThemeId());
        maxUsersInGroup = settingsDataRealmObject.getMaxUsersInGroup();
        maxGroupsForUser = settingsDataRealmObject.getMaxGroupsForUser();
        maxAvatarImageSizeInBytes = settingsDataRealmObject.getMaxAvatarImageSizeInBytes();
        userDisplayNameMaxLength = settingsDataRealmObject.getUserDisplayNameMaxLength();
        groupNameMaxLength = settingsDataRealmObject.getGroupNameMaxLength();
        userAndGroupPictureEdgeLength = settingsDataRealmObject.getUserAndGroupPictureEdgeLength();
        passwordMinLength = settingsDataRealmObject.getPasswordMinLength();
        passwordMaxLength = settingsDataRealmObject.getPasswordMaxLength();

        groupConnectionDelay = settingsDataRealmObject.getGroupConnectionDelay();
        temporaryDisconnectedTimeout = settingsDataRealmObject.getTemporaryDisconnectedTimeout();

        mediaSharingEnabled = settingsDataRealmObject.isMediaSharingEnabled();
        sharingPhotoMaxWidth = settingsDataRealmObject.getSharingPhotoMaxWidth();
        sharingSmallPhotoQuality = settingsDataRealmObject.getSharingSmallPhotoQuality();
        sharingLargePhotoQuality = settingsDataRealmObject.getSharingLargePhotoQuality();
        sharingUploadPhotosBehindNumber = settingsDataRealmObject.getSharingUploadPhotosBehindNumber();
        sharingUploadPhotosAheadNumber = settingsDataRealmObject.getSharingUploadPhotosAheadNumber();

        autoDisconnectTimeout = settingsDataRealmObject.getAutoDisconnectTimeout();
        autoDisconnectTimeoutOnNeverLiveGroup = settingsDataRealmObject.getAutoDisconnectTimeoutOnNeverLiveGroup();

        callFeedbackRingingPeriod = settingsDataRealmObject.getCallFeedbackRingingPeriod();
        callFeedbackMissedCallPeriod = settingsDataRealmObject.getCallFeedbackMissedCallPeriod();
        callFeedbackTookActionDelay = settingsDataRealmObject.getCallFeedbackTookActionDelay();
        callFeedbackMissedCallNotificationPeriod = settingsDataRealmObject.getCallFeedbackMissedCallNotificationPeriod();

        consolidatedNotificationRefreshTime = settingsDataRealmObject.getConsolidatedNotificationRefreshTime();
        missedCallTemplate = settingsDataRealmObject.getMissedCallTemplate();

        // DefaultCreateGroupType.getEnum maps a null or empty raw value to ASK_TO_JOIN. Any text
        // it does not recognise gives null.
        String defaultCreateGroupTypeString = settingsDataRealmObject.getDefaultCreateGroupTypeRaw();
        defaultCreateGroupType = DefaultCreateGroupType.getEnum(defaultCreateGroupTypeString);

        groupListPageSize = settingsDataRealmObject.getGroupListPageSize();
        groupSearchPageSize = settingsDataRealmObject.getGroupSearchPageSize();
        exploreGroupsPageSize = settingsDataRealmObject.getExploreGroupsPageSize();
        mainExploreSectionGroupsLimit = settingsDataRealmObject.getMainExploreSectionGroupsLimit();
        userDirectoryPageSize = settingsDataRealmObject.getUserDirectoryPageSize();
        messagingPageSize = settingsDataRealmObject.getMessagingPageSize();
        showUserMissedCallInGroupTimeLimit = settingsDataRealmObject.getShowUserMissedCallInGroupTimeLimit();

        pointsForInvite = settingsDataRealmObject.getPointsForInvite();
        pointsForInvitedContactJoined = settingsDataRealmObject.getPointsForInvitedContactJoined();
        // When the Realm list is null, invitePrizes stays null on this path. fillFieldsFromParcel
        // always assigns a new list instead, so callers can see null only on instances built here
        // or with the no-arg constructor.
        if (settingsDataRealmObject.getInvitePrizes() != null) {
            invitePrizes = new ArrayList<>();
            for (InvitePrizeRealmObject invitePrizeRealmObject : settingsDataRealmObject.getInvitePrizes()) {
                invitePrizes.add(new InvitePrize(invitePrizeRealmObject));
            }
        }

        // The target size is the two template counts added together, and each slot i is filled
        // with the template whose position index equals i. Example: bool indices {0,2} and string
        // index {1} give size 3, and the list comes out as bool 0, string 1, bool 2. Each slot
        // scans both lists, so the work grows with the square of the template count.
        int settingsTemplatesSize = settingsDataRealmObject.getGroupSettingsBoolTemplates().size()
                + settingsDataRealmObject.getGroupSettingsStringTemplates().size();
        groupSettingsTemplates = new ArrayList<>(settingsTemplatesSize);
        for (int i = 0; i < settingsTemplatesSize; ++i) {
            GroupSettingsTemplate settingsTemplate = null;
            for (GroupSettingsBoolTemplateRealmObject template : settingsDataRealmObject.getGroupSettingsBoolTemplates()) {
                if (template.getPositionIndex() == i) {
                    settingsTemplate = new GroupSettingsTemplate(template);
                    break;
                }
            }
            // This loop runs after the boolean one. If a string template shares index i with a
            // boolean template, the string template replaces it.
            for (GroupSettingsStringTemplateRealmObject template : settingsDataRealmObject.getGroupSettingsStringTemplates()) {
                if (template.getPositionIndex() == i) {
                    settingsTemplate = new GroupSettingsTemplate(template);
                    break;
                }
            }
            // A position that no template of either kind carries adds nothing, so the list can end
            // up shorter than settingsTemplatesSize.
            if (settingsTemplate != null) {
                groupSettingsTemplates.add(settingsTemplate);
            }
        }
    }

    public ThemeId getDefaultThemeId() {
        LOGGER.d("getDefaultThemeId " + defaultThemeId);
        return defaultThemeId;
    }

    public int getMaxUsersInGroup() {
        LOGGER.d("getMaxUsersInGroup " + maxUsersInGroup);
        return maxUsersInGroup;
    }

    public int getMaxGroupsForUser() {
        LOGGER.d("getMaxGroupsForUser " + maxGroupsForUser);
        return maxGroupsForUser;
    }

    public int getMaxAvatarImageSizeInBytes() {
        LOGGER.d("getMaxAvatarImageSizeInBytes " + maxAvatarImageSizeInBytes);
        return maxAvatarImageSizeInBytes;
    }

    public int getUserDisplayNameMaxLength() {
        LOGGER.d("getUserDisplayNameMaxLength " + userDisplayNameMaxLength);
        return userDisplayNameMaxLength;
    }

    public int getGroupNameMaxLength() {
        LOGGER.d("getGroupNameMaxLength " + groupNameMaxLength);
        return groupNameMaxLength;
    }

    public int getUserAndGroupPictureEdgeLength() {
        return userAndGroupPictureEdgeLength;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    public int getGroupConnectionDelay() {
        LOGGER.d("getGroupConnectionDelay " + groupConnectionDelay);
        return groupConnectionDelay;
    }

    public int getTemporaryDisconnectedTimeout() {
        LOGGER.d("getTemporaryDisconnectedTimeout " + temporaryDisconnectedTimeout);
        return temporaryDisconnectedTimeout;
    }

    public boolean isMediaSharingEnabled() {
        return mediaSharingEnabled;
    }

    public float getSharingPhotoMaxWidth() {
        return sharingPhotoMaxWidth;
    }

    public float getSharingSmallPhotoQuality() {
        return sharingSmallPhotoQuality;
    }

    public float getSharingLargePhotoQuality() {
        return sharingLargePhotoQuality;
    }

    public int getSharingUploadPhotosBehindNumber() {
        LOGGER.d("getSharingUploadPhotosBehindNumber " + sharingUploadPhotosBehindNumber);
        return sharingUploadPhotosBehindNumber;
    }

    public int getSharingUploadPhotosAheadNumber() {
        LOGGER.d("getSharingUploadPhotosAheadNumber " + sharingUploadPhotosAheadNumber);
        return sharingUploadPhotosAheadNumber;
    }

    public int getAutoDisconnectTimeout() {
        LOGGER.d("getAutoDisconnectTimeout " + autoDisconnectTimeout);
        return autoDisconnectTimeout;
    }

    public int getAutoDisconnectTimeoutOnNeverLiveGroup() {
        LOGGER.d("getAutoDisconnectTimeoutOnNeverLiveGroup " + autoDisconnectTimeoutOnNeverLiveGroup);
        return autoDisconnectTimeoutOnNeverLiveGroup;
    }

    public int getCallFeedbackRingingPeriod() {
        LOGGER.d("getCallFeedbackRingingPeriod " + callFeedbackRingingPeriod);
        return callFeedbackRingingPeriod;
    }

    public int getCallFeedbackMissedCallPeriod() {
        LOGGER.d("getCallFeedbackMissedCallPeriod " + callFeedbackMissedCallPeriod);
        return callFeedbackMissedCallPeriod;
    }

    public int getCallFeedbackTookActionDelay() {
        LOGGER.d("getCallFeedbackTookActionDelay " + callFeedbackTookActionDelay);
        return callFeedbackTookActionDelay;
    }

    public int getCallFeedbackMissedCallNotificationPeriod() {
        LOGGER.d("getCallFeedbackMissedCallNotificationPeriod " + callFeedbackMissedCallNotificationPeriod);
        return callFeedbackMissedCallNotificationPeriod;
    }

    public int getConsolidatedNotificationRefreshTime() {
        return consolidatedNotificationRefreshTime;
    }

    public String getMissedCallTemplate() {
        return missedCallTemplate;
    }

    public DefaultCreateGroupType getDefaultCreateGroupType() {
        return defaultCreateGroupType;
    }

    /**
     * Returns the internal list itself, not a copy. Changes a caller makes to it change this
     * object.
     */
    public List<GroupSettingsTemplate> getGroupSettingsTemplates() {
        return groupSettingsTemplates;
    }

    public int getGroupListPageSize() {
        return groupListPageSize;
    }

    public int getGroupSearchPageSize() {
        return groupSearchPageSize;
    }

    public int getExploreGroupsPageSize() {
        return exploreGroupsPageSize;
    }

    public int getMainExploreSectionGroupsLimit() {
        return mainExploreSectionGroupsLimit;
    }

    public int getUserDirectoryPageSize() {
        return userDirectoryPageSize;
    }

    public int getMessagingPageSize() {
        return messagingPageSize;
    }

    public int getShowUserMissedCallInGroupTimeLimit() {
        return showUserMissedCallInGroupTimeLimit;
    }

    public int getPointsForInvite() {
        return pointsForInvite;
    }

    public int getPointsForInvitedContactJoined() {
        return pointsForInvitedContactJoined;
    }

    /**
     * May be null for instances built from a Realm object with no prizes. This is also the
     * internal list, not a copy.
     */
    public List<InvitePrize> getInvitePrizes() {
        return invitePrizes;
    }

    /**
     * Ties each constant to the lowercase text used in the raw setting. toString returns that text
     * rather than the constant name.
     */
    public enum DefaultCreateGroupType {
        ASK_TO_JOIN("ask_to_join"),
        ANYONE_CAN_JOIN("anyone_can_join"),
        PRIVATE("private"),
        SECRET("secret");

        /**
         * Double-brace initialisation: an anonymous HashMap subclass fills itself from values()
         * when the enum class loads. This works because the constants are created before this
         * static field. Every text value must stay unique, or a later constant would replace an
         * earlier one in the map.
         */
        private static final Map<String, DefaultCreateGroupType> GROUP_SETTINGS_TYPES = new HashMap<String, DefaultCreateGroupType>() {{
            for (DefaultCreateGroupType settingsType : values()) {
                put(settingsType.text, settingsType);
            }
        }};

        private final String text;

        DefaultCreateGroupType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matching is exact and case-sensitive. For example, "private" gives PRIVATE, while
         * "Private" or "unknown" give null, and both null and "" give ASK_TO_JOIN.
         */
        public static DefaultCreateGroupType getEnum(String text) {
            return Strings.isNullOrEmpty(text) ? ASK_TO_JOIN : GROUP_SETTINGS_TYPES.get(text);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores no field names, only a sequence of values. Every write here must
        // therefore match fillFieldsFromParcel in order and type. Adding, removing or reordering
        // one line without the same change there would shift every later read.
        dest.writeParcelable(defaultThemeId, flags);
        dest.writeInt(maxUsersInGroup);
        dest.writeInt(maxGroupsForUser);
        dest.writeInt(maxAvatarImageSizeInBytes);
        dest.writeInt(userDisplayNameMaxLength);
        dest.writeInt(groupNameMaxLength);
        dest.writeInt(userAndGroupPictureEdgeLength);
        dest.writeInt(passwordMinLength);
        dest.writeInt(passwordMaxLength);
        dest.writeInt(groupConnectionDelay);
        dest.writeInt(temporaryDisconnectedTimeout);
        // The boolean is written as a boxed value through writeValue. fillFieldsFromParcel reads
        // it back with readValue and a cast.
        dest.writeValue(mediaSharingEnabled);
        dest.writeFloat(sharingPhotoMaxWidth);
        dest.writeFloat(sharingSmallPhotoQuality);
        dest.writeFloat(sharingLargePhotoQuality);
        dest.writeInt(sharingUploadPhotosBehindNumber);
        dest.writeInt(sharingUploadPhotosAheadNumber);
        dest.writeInt(autoDisconnectTimeout);
        dest.writeInt(autoDisconnectTimeoutOnNeverLiveGroup);
        dest.writeInt(callFeedbackRingingPeriod);
        dest.writeInt(callFeedbackMissedCallPeriod);
        dest.writeInt(callFeedbackTookActionDelay);
        dest.writeInt(callFeedbackMissedCallNotificationPeriod);
        dest.writeInt(consolidatedNotificationRefreshTime);
        dest.writeString(missedCallTemplate);
        // The enum goes through Java serialization, so readSerializable gets back the same
        // constant, or null if none was set.
        dest.writeSerializable(defaultCreateGroupType);
        // Written in the middle of the int fields, not at the end. The read side has to take the
        // template list at exactly this point.
        dest.writeTypedList(groupSettingsTemplates);
        dest.writeInt(groupListPageSize);
        dest.writeInt(groupSearchPageSize);
        dest.writeInt(exploreGroupsPageSize);
        dest.writeInt(mainExploreSectionGroupsLimit);
        dest.writeInt(userDirectoryPageSize);
        dest.writeInt(messagingPageSize);
        dest.writeInt(showUserMissedCallInGroupTimeLimit);
        dest.writeInt(pointsForInvite);
        dest.writeInt(pointsForInvitedContactJoined);
        // A null invitePrizes is written as a list marker with no items. The reader still gets a
        // list rather than null.
        dest.writeTypedList(invitePrizes);
    }

    /**
     * Builds a blank instance and then reads fields in writeToParcel order. newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<SettingsData> CREATOR = new Parcelable.Creator<SettingsData>() {
        @Override
        public SettingsData createFromParcel(Parcel source) {
            SettingsData sourceData = new SettingsData();
            fillFieldsFromParcel(sourceData, source);
            return sourceData;
        }

        @Override
        public SettingsData[] newArray(int size) {
            return new SettingsData[size];
        }
    };

    /**
     * Public and static, so an existing instance can be refilled. Every field is overwritten in
     * the exact order writeToParcel wrote them. The parcel position must be at the start of a
     * SettingsData written by writeToParcel.
     */
    public static void fillFieldsFromParcel(SettingsData settingsData, Parcel source) {
        settingsData.defaultThemeId = source.readParcelable(ThemeId.class.getClassLoader());
        settingsData.maxUsersInGroup = source.readInt();
        settingsData.maxGroupsForUser = source.readInt();
        settingsData.maxAvatarImageSizeInBytes = source.readInt();
        settingsData.userDisplayNameMaxLength = source.readInt();
        settingsData.groupNameMaxLength = source.readInt();
        settingsData.userAndGroupPictureEdgeLength = source.readInt();
        settingsData.passwordMinLength = source.readInt();
        settingsData.passwordMaxLength = source.readInt();
        settingsData.groupConnectionDelay = source.readInt();
        settingsData.temporaryDisconnectedTimeout = source.readInt();
        // The Boolean from readValue is unboxed into the primitive field, so a null here would
        // throw NullPointerException.
        settingsData.mediaSharingEnabled = (Boolean) source.readValue(Boolean.class.getClassLoader());
        settingsData.sharingPhotoMaxWidth = source.readFloat();
        settingsData.sharingSmallPhotoQuality = source.readFloat();
        settingsData.sharingLargePhotoQuality = source.readFloat();
        settingsData.sharingUploadPhotosBehindNumber = source.readInt();
        settingsData.sharingUploadPhotosAheadNumber = source.readInt();
        settingsData.autoDisconnectTimeout = source.readInt();
        settingsData.autoDisconnectTimeoutOnNeverLiveGroup = source.readInt();
        settingsData.callFeedbackRingingPeriod = source.readInt();
        settingsData.callFeedbackMissedCallPeriod = source.readInt();
        settingsData.callFeedbackTookActionDelay = source.readInt();
        settingsData.callFeedbackMissedCallNotificationPeriod = source.readInt();
        settingsData.consolidatedNotificationRefreshTime = source.readInt();
        settingsData.missedCallTemplate = source.readString();
        settingsData.defaultCreateGroupType = (DefaultCreateGroupType) source.readSerializable();
        // A fresh list is created for every read. After this method, groupSettingsTemplates is
        // never null, even if an empty list was written.
        List<GroupSettingsTemplate> groupSettingsTemplateList = new ArrayList<>();
        source.readTypedList(groupSettingsTemplateList, GroupSettingsTemplate.CREATOR);
        settingsData.groupSettingsTemplates = groupSettingsTemplateList;
        settingsData.groupListPageSize = source.readInt();
        settingsData.groupSearchPageSize = source.readInt();
        settingsData.exploreGroupsPageSize = source.readInt();
        settingsData.mainExploreSectionGroupsLimit = source.readInt();
        settingsData.userDirectoryPageSize = source.readInt();
        settingsData.messagingPageSize = source.readInt();
        settingsData.showUserMissedCallInGroupTimeLimit = source.readInt();
        settingsData.pointsForInvite = source.readInt();
        settingsData.pointsForInvitedContactJoined = source.readInt();
        // Like the template list, invitePrizes always ends up as a non-null list after reading,
        // even if it was null when written.
        List<InvitePrize> invitePrizes = new ArrayList<>();
        source.readTypedList(invitePrizes, InvitePrize.CREATOR);
        settingsData.invitePrizes = invitePrizes;
    }
}
