/*
 * Declares the main SDK proxy contract, a PureMVC proxy that also extends SdkInternalNotifications
 * and SdkExternalNotifications and covers connection status, login and activation, chat messaging,
 * sounds, groups, search, invites, media sharing and mic, speaker and camera controls. Most
 * operations return void, so their outcome reaches callers by a path other than a return value; a
 * few instead take a listener, such as onSdkGroupsDumpReceivedListener for sdkGroupsLocalDump or
 * IPictureLoadListener for retrieveSharedPhoto. The nested enums name the states and kinds these
 * methods exchange, and PushKeys collects string key constants.
 */
package com.belravan.client.sdk;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.dataobjects.picture.IPictureLoadListener;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.IUserNotificationsProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.internal.modules.chat.MediaMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.joda.time.DateTime;
import org.puremvc.java.multicore.interfaces.IProxy;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

public interface ISdkProxy extends IProxy, SdkInternalNotifications, SdkExternalNotifications{
    /**
     * PureMVC looks proxies up by name, so this string is the key under which the implementation
     * must be registered and fetched.
     */
    String NAME = "SdkProxy";
    /**
     * Fields declared in an interface are implicitly public, static and final, so callers read
     * these three long values directly as ISdkProxy constants; in the order declared they add up
     * to 50 + 450 + 1200 = 1700.
     */
    long VIBRATION_PATTERN_DELAY_BEFORE_START = 50L;
    long VIBRATION_PATTERN_VIBRATE_TIME = 450L;
    long VIBRATION_PATTERN_SILENCE_TIME = 1200L;

    /**
     * The type returned by sdkServiceConnectionState, with three states: no connection,
     * restarting, and established.
     */
    public enum ServiceConnectionState{
        NO_CONNECTION,
        RESTARTING_CONNECTION,
        CONNECTION_ESTABLISHED
    }

    /**
     * NOT_DEFINED is the first constant and so has ordinal 0; the comma after SHOW_DIALOG is legal
     * Java enum syntax and adds no constant.
     */
    public enum OnFailureTransitionType {
        NOT_DEFINED,
        SHOW_OVERLAY,
        SHOW_DIALOG,
    }

    /**
     * Define possible sound types
     */
    public enum MediaSoundType{
        NOT_DEFINED,
        VIBRATION,
        DOUBLE_VIBRATION,
        DOORBELL,
        INCOMING_CALL,
        PUSH_MESSAGE,
        PHONE_DIAL,
        WAITING_CALL
    }

    /**
     * Has no public modifier, but types nested in an interface are implicitly public and static,
     * so it is as visible as the other enums here.
     */
    enum SdkFailureType {
        GENERAL,
        WEAK_NETWORK,
        SPECIAL_ERROR
    }

    // service status
    boolean isNetworkReachable();
    boolean systemIsBlockedForExternalEvents();
    boolean hasCredentials();
    boolean isLoggedIn();
    ServiceConnectionState sdkServiceConnectionState();
    int getSdkServiceConnectionFailedStartAttempts();
    void startLoadingApplicationData();
    void startLoginApplication();
    void onApplicationStartup();

    // authentication
    void sendActivationCode(final PhoneNo phoneNo);
    void activateUser(final ActivationData activationData);
    void logout();

    // messaging
    void sendUserState(GroupId groupId, ChatState state);
    void sendChatMessage(GroupId groupId, String message);
    void resendChatMessage(final GroupId groupId, final ChatMessage chatMessage);
    void reDownloadMediaMessage(final GroupId groupId, final ChatMessage chatMessage);
    GroupMissedMessagesMetadata getMissedMessagesMetadata(GroupId groupId);

    void loadMoreMessagesFromHistory(GroupId groupId, int messagePageSize);

    // sounds
    void playSoundWithType(final MediaSoundType soundType);

    // users
    User loggedInUser();

    void updateUser(final User user);
    void joinToGroup(final GroupId groupId);
    void askToJoinGroup(final GroupId groupId);
    void answerJoinGroupRequest(final GroupId groupId, final UserId userId, boolean isAccepted);
    /**
     * Takes the target view as a plain Object, so this contract does not depend on any Android
     * view class, and it reports its outcome as a boolean.
     */
    boolean retrieveImageForPicture(Picture picture, Object view);

    // sdk notifications callbacks
    void informAboutFailedGroupsListRelatedRequest(final SdkErrorMessage sdkErrorMessage);

    // groups
    void getGroupDetailsById(final GroupId groupId);
    SdkGroup currentGroupInfoById(final GroupId groupId);

    void reportUser(final UserId userId, final GroupId groupId, final String reason);

    void sendIncomingCallNotificationToUserId(final UserId userId, final GroupId groupId);
    void sendDoorbellNotificationToUserId(final UserId userId, final GroupId groupId);

    void listOrganizations(final int pageIndex);
    void listPublicGroups(boolean MyOrganizationSelected, final int pageIndex);
    void listPublicGroupsInExploreSection();

    void listNextGroupsPage(final OperationTriggerType triggerType, final int operationId);
    OperationTriggerType operationTriggerTypeByNotificationType(String notificationType);

    void openOneOnOneGroupWithUser(User recipient);

    // shared media
    boolean imageExistsForPicture(Picture picture);
    Bitmap getResizedBitmap(Uri imageUri);

    void sdkGroupsLocalDump(onSdkGroupsDumpReceivedListener onGroupsDumpReceivedListener);
    void sendGroupsDumpNotificationWithConnectedGroup(GroupId connectedGroupId);

    GroupId topGroupId();

    /**
     * messageId is a boxed Long, so it can be null, unlike the primitive count and flag, and the
     * result is delivered through the listener rather than returned.
     */
    void processRemoteChatMessageNotification(final GroupId groupId, final Long messageId, final DateTime sentAt, int numberOfNewPushesToBeDisplayed, boolean keepCountAsIs, IUserNotificationsProxy.OnRemoteChatMessageNotificationProcessedListener onRemoteChatMessageNotificationProcessedListener);
    void processRemoteIncomingCallNotification(final GroupId groupId, IUserNotificationsProxy.OnRemoteNotificationProcessedListener onRemoteIncomingCallProcessedListener);
    void listPendingUsers(GroupId adminGroupId);

    void reinvitePendingUserInGroup(UserId reInvitedUserId, GroupId adminGroupId);
    void createGroup(Group groupToUpdate, List<PhoneNo> selectedMembersPhoneNumbers);
    void startGroupConnectActionAfterFullDump(GroupId groupId);
    void updateGroup(Group groupToUpdate);
    void updateGroupWithTransientUsersAndGroups(GroupId groupId, List<PhoneNo> transientUsersPhoneNumbers, List<GroupId> transientGroupIds);

    void startSharingLiveVideoInRenderer(final VideoRenderer.Callbacks liveVideoStreamRenderer);

    void setUserConnectCallState(GroupUserState.ConnectCallState connectCallState, final GroupId groupId);

    // search
    void startSearchInPublicGroups(final String searchPhrase, final String searchToken);
    void loadNextPageForSearchInPublicGroups(String searchPhrase, String searchToken);
    void stopPublicGroupsSearch();
    void startSearchOrganizations(String searchPhrase);
    void loadNextPageForSearchOrganizations(String searchPhrase);
    void stopOrganizationsSearch();
    void listOrganizationUsers(String organizationName, int maxSearchResults);
    void startSearchInMyGroups(final String searchPhrase);
    void loadNextPageForSearchInMyGroups(final String searchPhrase);
    void stopMyGroupsSearch();
    void startSearchUsers(String organizationName, final String searchPhrase);
    void loadNextPageForSearchUsers(String organizationName, final String searchPhrase);
    void stopUsersSearch();
    void saveUserContacts(List<String> contacts);

    void checkInviteStatusOfPhoneNumbers(List<String> phoneNumbersToInvite);
    void inviteContact(PhoneNo contactPhoneToInvite, String inviteMessage);
    void updateUserFromActivationData(ActivationData activationData);

    /**
     * The photo overload starts sharing a list of IPhotoInfo at startingSlideIndex, while the next
     * overload takes a WebRTC VideoRenderer.Callbacks that receives the video frames instead.
     */
    void startMediaSharingOnGroup(GroupId groupId, List<IPhotoInfo> groupPhotos, int startingSlideIndex);
    void startMediaSharingOnGroup(GroupId groupId, VideoRenderer.Callbacks renderer);

    void pauseMediaSharingOnGroup(final GroupId topGroup);
    void continuePhotoSharingOnGroup(final GroupId topGroup, final List<IPhotoInfo> groupPhotos, int startingSlideIndex);
    void photoSharingSessionChangedWithSelectedPhotoAtIndex(final int slideIndex);

    void endMediaSharingOnGroup(final GroupId topGroup);
    void sendMediaMessage(final MediaMessage message);

    void resumeMediaSharingOnGroup(final GroupId topGroup);

    boolean isMicEnabled();
    void setMicEnabled(final boolean isMicEnabled);

    boolean getIsSpeakerModeEnabled();
    void setSpeakerModeEnabled(final boolean speakerModeEnabled);

    void switchMicEnabledState();
    void setUseBackCamera(final boolean isFrontCameraSelected);
    void switchBackFrontCameras();

    void joinGroupChat(final GroupId toBeInvitedGroup);
    void leaveGroupChat(final GroupId toBeInvitedGroup);
    void connectToGroup(final GroupId topGroupId, GroupId dataRefreshGroupId);
    void disconnectFromGroup(final GroupId topGroupId, GroupId dataRefreshGroupId);

    void listGroups(final OperationTriggerType triggerType, final boolean isFullListRequested);
    void leaveGroup(final GroupId groupToBeLeftId);

    void deleteGroup(final GroupId groupToBeDeletedGroupId);

    void shareGroupPhoto(SharedMediaInfo sharedMedia, int photoPosition, GroupId selectedGroupId);
    void cancelSharedPhotoRetrieval(SharedMediaInfo mediaLink, GroupId selectedGroupId);
    void cancelUploadingPhotos();
    void retrieveSharedPhoto(SharedMediaInfo sharedMedia, GroupId selectedGroupId, IPictureLoadListener listener);
    /**
     * Needs both a WebRTC renderer callback and an EglBase.Context, the EGL context WebRTC uses
     * for OpenGL ES video rendering.
     */
    void playSharedVideo(SharedMediaInfo sharedMedia, GroupId selectedGroupId, VideoRenderer.Callbacks renderer, EglBase.Context renderEGLContext);
    void cancelPlayingSharedVideo(final SharedMediaInfo mediaLink, final GroupId selectedGroupId);

    /**
     * Delivers the group and an SdkErrorMessage in one callback, so an implementation must work
     * out from the two arguments which outcome occurred.
     */
    interface onGroupDetailsReceivedListener {
        void onGroupDetailsReceived(SdkGroup group, SdkErrorMessage errorMessage);
    }

    /**
     * The callback type taken by sdkGroupsLocalDump, which hands over one SdkGroupsUpdate.
     */
    interface onSdkGroupsDumpReceivedListener {
        void onGroupsDumpReceived(SdkGroupsUpdate groupsUpdate);
    }

    void sendGroupWideMessageNotificationWithText(final String messageText, final GroupId groupId);
    void sendGroupWideDoorbellNotificationToGroup(final GroupId groupId);

    void sendMessageNotificationWithText(final String messageText, final UserId userId, final GroupId groupId);

    /**
     * Passed to listGroups and listNextGroupsPage and produced by
     * operationTriggerTypeByNotificationType; the public and static modifiers are implicit for an
     * enum nested in an interface.
     */
    public static enum OperationTriggerType {
        NOT_DEFINED,
        SYSTEM_TRIGGER,
        MANUAL_USER_TRIGGER,
        SESSION_TRIGGER,
        INTERNAL_INFO_TRIGGER;

        /**
         * Built by double-brace initialisation, an anonymous HashMap subclass whose initialiser
         * fills it during class initialisation; enum static fields are initialised after all
         * constants exist, so values() already returns all five here, and each is keyed by name(),
         * e.g. "SESSION_TRIGGER" maps to SESSION_TRIGGER.
         */
        private final static Map<String, OperationTriggerType> OPERATION_TRIGGER_TYPE_MAP = new HashMap<String, OperationTriggerType>(){{
           for (OperationTriggerType operationTriggerType : OperationTriggerType.values()) {
               put(operationTriggerType.name(), operationTriggerType);
           }
        }};

        /**
         * Unlike valueOf, which throws IllegalArgumentException, a plain HashMap get returns null
         * for an unknown or null name; the match is case-sensitive, so "session_trigger" yields
         * null.
         */
        public static OperationTriggerType getTriggerTypeByName(String operationTypeTriggerName){
            return OPERATION_TRIGGER_TYPE_MAP.get(operationTypeTriggerName);
        }
    }

    /**
     * A class nested in an interface is implicitly public and static; every value here must match
     * its key exactly, and constant names do not always mirror their values, e.g. GROUP_SORT_ORDER
     * holds "group_user_group_sort_order" and NOTIFICATION_ID alone is upper case.
     */
    public class PushKeys {
        public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_LAST_ONLINE_AT = "group_last_online_at";
        public static final String GROUP_LAST_MESSAGE_AT = "group_last_message_at";
        public static final String GROUP_SORT_ORDER = "group_user_group_sort_order";
        public static final String FROM = "from";
        public static final String TYPE = "type";
        public static final String EXPLICIT_INCOMING_CALL = "explicit_incoming_call";
        public static final String SOUND = "sound";
        public static final String MESSAGE = "message";

        /**
         * The private constructor keeps PushKeys from being instantiated, so it is used only for
         * its constants.
         */
        private PushKeys() {
        }
    }

    /**
     * Define possible options of call media:
     * 1. Bluetooth
     * 2. Headset
     * 3. Internal Phone
     * 4. Speaker
     *
     * Here we have general type of auto as well
     */
    public enum MediaChannelType {
        MEDIA_CHANNEL_AUTO("Automatic"),
        MEDIA_CHANNEL_SPEAKER("Speaker"),
        MEDIA_CHANNEL_INTERNAL("Internal Phone"),
        MEDIA_CHANNEL_BLUETOOTH("Bluetooth"),
        MEDIA_CHANNEL_HEADSET("Headset");

        /**
         * The human-readable label passed to each constant, e.g. "Internal Phone" for
         * MEDIA_CHANNEL_INTERNAL.
         */
        private final String text;

        private MediaChannelType(final String text) {
            this.text = text;
        }

        /**
         * toString returns the label, so MEDIA_CHANNEL_SPEAKER prints as "Speaker" while name()
         * stays "MEDIA_CHANNEL_SPEAKER"; valueOf accepts only the name, so the label cannot be
         * turned back into a constant that way.
         */
        @Override
        public String toString() {
            return text;
        }
    }

}
