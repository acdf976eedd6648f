/*
 * Declares a PureMVC proxy contract for application configuration: a SettingsData object is
 * installed with setupSettingsData and read back with getSettingsData, and typed getters expose
 * limits, timeouts, lengths, page sizes, photo-sharing parameters, audio file Uris, invite rewards
 * and the app version. A user profile is held alongside the settings, with its own setter and
 * clear method, and hasValidSettings gives callers a yes-or-no check on the stored settings.
 */
package com.belravan.client.sdk;

import android.net.Uri;

import com.belravan.client.sdk.dataobjects.SettingsData;
import com.belravan.client.sdk.dataobjects.group.GroupSettingsTemplate;
import com.belravan.client.sdk.dataobjects.invite.InvitePrize;
import com.belravan.client.sdk.dataobjects.user.ThemeId;
import com.belravan.client.sdk.dataobjects.user.User;
import com.google.common.base.Optional;

import java.util.List;

import org.puremvc.java.multicore.interfaces.IProxy;

public interface IConfigurationsProxy extends IProxy{
    /**
     * PureMVC registers and retrieves proxies by name, so every implementation and every lookup
     * must use this exact string.
     */
    String NAME = "ConfigurationsProxy";

    SettingsData getSettingsData();
    void setupSettingsData(SettingsData settingsData);

    // user settings
    ThemeId getDefaultThemeId();
    int getMaxUsersInGroup();
    int getMaxGroupsForUser();
    int getTemporaryDisconnectedTimeout();
    int getAutoDisconnectTimeout();
    int getAutoDisconnectTimeoutOnNeverLiveGroup();

    // group creation settings
    SettingsData.DefaultCreateGroupType getDefaultCreateGroupType();
    List<GroupSettingsTemplate> getGroupSettingsTemplates();

    int getConsolidatedNotificationRefreshTime();

    // call related settings
    int getCallFeedbackRingingPeriod();
    int getCallFeedbackMissedCallPeriod();
    int getCallFeedbackTookActionDelay();
    int getCallFeedbackMissedCallNotificationPeriod();
    int getGroupConnectionDelay();

    // length related settings
    int getPasswordMinLength();
    int getPasswordMaxLength();
    int getGroupNameMaxLength();
    int getUserDisplayNameMaxLength();

    boolean isMediaSharingEnabled();
    int getMaxAvatarImageSizeInBytes();
    int getUserAndGroupPictureEdgeLength();
    /**
     * The two photo qualities and the maximum width are floats, while the other sharing values are
     * ints.
     */
    float getSharingLargePhotoQuality();
    float getSharingSmallPhotoQuality();
    float getSharingPhotoMaxWidth();
    int getSharingUploadPhotosBehindNumber();
    int getSharingUploadPhotosAheadNumber();

    int getMessagingPageSize();
    int getGroupListPageSize();
    int getUserDirectoryPageSize();
    int getExploreGroupsPageSize();
    int getGroupSearchPageSize();

    int getMainExploreSectionGroupsLimit();
    int getShowUserMissedCallInGroupTimeLimit();

    String getMissedCallTemplate();

    // audio related settings
    Uri connectedMessageFileURL();
    Uri lastInGroupMessageFileURL();
    Uri disconnectToSilenceMessageFileURL();

    String getAppVersion();

    // invite
    List<InvitePrize> getInvitePrizes();

    int getPointsForInvite();
    int getPointsForInvitedContactJoined();

    /**
     * Returns a Guava Optional, so an absent profile arrives as Optional.absent() and callers
     * check isPresent() instead of testing for null.
     */
    Optional<User> getUserProfile();

    void setUserProfile(User user);
    void clearUserProfile();

    boolean hasValidSettings();
}
