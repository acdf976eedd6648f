/*
 * Defines the string constants that serve as notification names, error-type names and parameter
 * keys, all as fields of one interface. Interface fields are implicitly public, static and final,
 * and each value here is a compile-time constant. The compiler therefore copies a value into every
 * class that reads it, so changing a value means recompiling those classes. The section comments
 * group the fields only loosely: "Errors" and "Notifications" each appear twice, and each section
 * mixes notifications, error types and keys.
 */
package com.belravan.client.sdk;

/**
 * Names of the notifications, error types and parameter keys that the SDK sends to its recipients.
 */
public interface SdkExternalNotifications {
    /**
     * Value naming is not uniform. Some notification values end in "Error", some in
     * "ErrorNotification", and some, like this one, carry no suffix. Code that compares strings
     * must use the exact value, not a form guessed from the constant's name. Two constants with
     * equal text could not be told apart by an equals check, so a new value should differ from
     * every existing one.
     */
    String SDK_ERROR_NOTIFICATION = "SdkError";
    String SDK_TOKEN_SENT = "SdkTokenSent";
    String SDK_USER_ACTIVATED = "SdkUserActivated";
    String SDK_GROUP_CONNECTION_STATE_UPDATED = "SdkGroupConnectionStateUpdated";

    String SDK_GENERAL_ERROR_TYPE = "SdkGeneralErrorType";
    /**
     * The constant's name mentions an invalid activation code, but its value reads
     * "SdkActivateCodeErrorType". Code that compares strings matches the value, not the name.
     */
    String SDK_ACTIVATION_CODE_INVALID_ERROR_TYPE = "SdkActivateCodeErrorType";
    String SDK_CREATE_GROUP_INVALID_PHONE_NUMBERS_ERROR_TYPE = "SdkCreateGroupInvalidPhoneNumbersErrorType";
    String SDK_GROUP_IS_PRIVATE_ERROR_TYPE = "SdkGroupIsPrivateErrorType";
    String SDK_JOIN_PRIVATE_GROUP_IS_NOT_ALLOWED_ERROR_TYPE = "SdkJoinPrivateGroupIsNotAllowedErrorType";
    String SDK_USER_NOT_FOUND_ERROR_TYPE = "SdkUserNotFoundErrorType";
    String SDK_JOIN_FOR_BANNED_USER_IS_NOT_ALLOWED_ERROR_TYPE =
            "SdkJoinForBannedUserIsNotAllowedErrorType";
    String SDK_GROUP_NOT_FOUND_ERROR_TYPE = "SdkGroupNotFoundErrorType";
    String SDK_UPDATE_GROUP_INVALID_PHONE_NUMBERS_ERROR_TYPE =
            "SdkUpdateGroupInvalidPhoneNumbersErrorType";
    String SDK_JOIN_REQUEST_IS_NOT_FOUND_ERROR_TYPE = "SdkJoinRequestIsNotFoundErrorType";
    String SDK_USER_HAS_TOO_MANY_GROUPS_ERROR_TYPE = "SdkUserHasTooManyGroupsErrorType";
    String SDK_USER_IS_NOT_ALLOWED_TO_PLUS_BUD_IN_GROUP_ERROR_TYPE =
            "SdkUserIsNotAllowedToPlusBudInThisGroupErrorType";
    String SDK_MANDATORY_UPDATE_ERROR_TYPE = "SdkMandatoryUpdateErrorType";
    String SDK_USER_PLATFORM_IS_UNSUPPORTED_ERROR_TYPE =
            "SdkUserPlatfromIsUnsupportedErrorType";
    String SDK_USER_THEME_IS_NOT_FOUND_TYPE = "SdkUserThemeIsNotFoundType";
    String SDK_USER_NAME_IS_NOT_VALID_ERROR_TYPE = "SdkUserNameIsNotValidErrorType";

    // Group update and sharing errors
    String SDK_UPDATE_GROUP_UNAUTHORIZED_ERROR_TYPE = "SdkUpdateGroupIsUnauthorizedErrorType";
    String SDK_USER_IS_NOT_CONNECTED_TO_GROUP_ERROR_TYPE = "SdkUserIsNotConnectedToGroupErrorType";
    String SDK_UPDATE_GROUP_ERROR_NOTIFICATION = "SdkUpdateGroupError";
    String SDK_GROUP_DISCONNECT_ERROR_NOTIFICATION = "SdkGroupDisconnectError";
    String SDK_USER_IS_NOT_SHARING_IN_GROUP_ERROR_TYPE = "SdkUserIsNotSharingInThisGroupErrorType";
    String SDK_ANOTHER_USER_IS_SHARING_IN_GROUP_ERROR_TYPE = "SdkAnotherUserIsSharingInThisGroupErrorType";
    String SHARED_PHOTO_INDEX_PARAMETER_KEY = "sharedPhotoIndex";
    String SDK_SHARING_USER_IS_NOT_AUTHORIZED_TO_SHARE_ERROR_TYPE = "SdkUserIsNotAuthorizedToShareInThisGroupErrorType";
    String SDK_SHARING_PHOTO_NOT_FOUND_ERROR_TYPE = "SdkSharingPhotoNotFoundErrorType";
    String SDK_REMOVE_USERS_FORBIDDEN_WHILE_GROUP_IS_LIVE_ERROR_TYPE = "SdkUpdateGroupLiveRemoveUsersIsForbiddenErrorType";
    String SDK_GROUP_HAS_TOO_MANY_USERS_ERROR_TYPE = "SdkUpdateGroupTooManyUsersErrorType";

    // Errors
    String SDK_ASK_TO_JOIN_GROUP_ERROR_NOTIFICATION = "SdkAskToJoinGroupErrorNotification";
    /**
     * This error-type value starts with "SdkGroupPublicType". It is one of the error types in a
     * section that also holds notification names.
     */
    String SDK_GROUP_PUBLIC_TYPE_IS_NOT_ASK_TO_JOIN_ERROR_TYPE = "SdkGroupPublicTypeIsNotAskToJoinErrorType";
    String SDK_JOIN_GROUP_ERROR_NOTIFICATION = "SdkJoinGroupErrorNotification";
    String SDK_GET_GROUP_INFO_ERROR_NOTIFICATION = "SdkGetGroupInfoErrorNotification";
    String SDK_DELETE_GROUP_ERROR_NOTIFICATION = "SdkDeleteGroupError";
    String SDK_LEAVE_GROUP_ERROR_NOTIFICATION = "SdkLeaveGroupError";
    String SDK_USER_LOGGED_OUT_TYPE = "SdkUserLoggedOutType";

    String SDK_USER_LOGGED_IN_TYPE_REGULAR = "SdkUserLoggedInTypeRegular";
    String SDK_USER_LOGGED_IN_TYPE_ACTIVATION = "SdkUserLoggedInTypeActivation";

    /**
     * Of the keys grouped here, the first and the last two start their values with "group" or
     * "user". The two id keys carry plain "groupId" and "userId".
     */
    String GROUP_SHARED_PHOTO_PARAMETER_KEY = "groupSharedPhoto";
    String GROUP_PARAMETER_KEY = "groupParameter";
    String GROUP_ID_KEY = "groupId";
    String USER_PARAMETER_KEY = "userParameter";
    String USER_ID_KEY = "userId";

    String EXTRA_PARAMETERS_KEY = "extraParameters";
    /**
     * This value alone uses upper snake case. It matches the constant's name with the "_ACTION"
     * suffix dropped.
     */
    String REALTIME_INCOMING_CALL_ACTION = "REALTIME_INCOMING_CALL";

    String APP_FOREGROUND_STATE_CHANGED = "AppForegroundStateChanged";

    String SDK_MY_GROUPS_SEARCH_ERROR_NOTIFICATION = "SdkMyGroupsSearchError";
    String SDK_PUBLIC_GROUPS_SEARCH_ERROR_NOTIFICATION = "SdkPublicGroupsSearchError";
    String SDK_ORGANIZATIONS_LIST_ERROR_NOTIFICATION = "SdkOrganizationsListError";
    String SDK_ORGANIZATIONS_SEARCH_ERROR_NOTIFICATION = "SdkOrganizationsSearchError";
    String SDK_ORGANIZATION_USERS_LIST_ERROR_NOTIFICATION = "SdkOrganizationUsersListError";
    String SDK_ORGANIZATION_USERS_SEARCH_ERROR_NOTIFICATION = "SdkOrganizationUsersSearchError";
    String SDK_INTERNAL_REQUEST_FAILED_WITH_NO_NETWORK_ERROR_NOTIFICATION = "SdkRequestErrorNoNetwork";
    String SDK_INTERNAL_REQUEST_FAILED_WITH_SERVICE_NOT_REACHABLE_ERROR_NOTIFICATION = "SdkRequestErrorServiceUnreachable";
    String SDK_STARTED_INTERNAL_DISCONNECT_EVENT_NOTIFICATION = "SdkStartedInternalDisconnect";
    String SDK_USER_INTERNAL_LOG_IN_ERROR_NOTIFICATION = "SdkUserInternalLogInError";

    String CLIENT_APP_FOREGROUND_STATE_CHANGED = "ClientAppForegroundStateChanged";

    // Errors
    String SDK_FORCE_AVAILABLE_MANDATORY_UPDATE_NOTIFICATION = "SdkForceAvailableMandatoryUpdate";
    /**
     * The two login-flow activation values here both end in "InLoginFlowError". They differ in
     * "SendActivationCode" versus "ActivateCode".
     */
    String SDK_SEND_ACTIVATION_CODE_ERROR_NOTIFICATION = "SdkSendActivationCodeInLoginFlowError";
    String SDK_ACTIVATE_CODE_ERROR_NOTIFICATION = "SdkActivateCodeInLoginFlowError";
    String SDK_SEND_ACTIVATION_CODE_INVALID_PHONE_NUMBER_ERROR_TYPE = "SdkSendActivationCodeInvalidPhoneNumberErrorType";
    String SDK_UPDATE_ACTIVATED_USER_ERROR_NOTIFICATION = "SdkUpdateActivatedUserInLoginFlowError";
    String SDK_CURRENT_USER_PROFILE_UPDATE_ERROR_NOTIFICATION = "SdkCurrentUserProfileUpdateError";
    String SDK_CREATE_GROUP_ERROR_NOTIFICATION = "SdkCreateGroupError";
    String SDK_PHONE_CONTACT_INVITATION_ERROR_NOTIFICATION = "SdkPhoneContactInvitationError";
    String SDK_INVITE_PHONE_STATUSES_ERROR_NOTIFICATION = "SdkInvitePhoneStatusesError";
    String SDK_USER_REMOVED_FROM_THIS_GROUP_ERROR_TYPE = "SdkUserRemovedFromThisGroupErrorType";
    String SDK_ONGOING_PHONE_CALL_ERROR_TYPE = "SdkOngoingPhoneCallErrorType";
    String SDK_USER_JOINED_GROUP_NOTIFICATION = "SdkUserJoinedGroupNotification";
    String SDK_PENDING_USERS_LIST_ERROR_NOTIFICATION = "SdkPendingUsersListError";
    /**
     * The reinvitation constants here pair one notification-name value with three error-type
     * values. The values are split over two lines only for length; each is still a single literal.
     */
    String SDK_PENDING_USER_REINVITATION_ERROR_NOTIFICATION =
            "SdkPendingUserReinvitationError";
    String SDK_REINVITED_USER_IS_ALREADY_ACTIVE_ERROR_TYPE =
            "SdkReinvitedUserIsAlreadyActiveErrorType";
    String SDK_REINVITATION_LIMIT_EXCEEDED_ERROR_TYPE =
            "SdkReinvitationLimitExceededErrorType";
    String SDK_REINVITE_USER_IS_UNAUTHORIZED_ERROR_TYPE =
            "SdkReinviteUserIsUnauthorizedErrorType";
    String SDK_GROUP_LIST_ERROR_NOTIFICATION = "SdkGroupListError";
    String SDK_GROUP_LIST_PAGINATION_ERROR_NOTIFICATION = "SdkGroupListPaginationError";
    String SDK_APP_DATA_INITIALIZATION_ERROR_NOTIFICATION =
            "SdkAppDataInitializationError";
    String SDK_GROUP_INFO_RECEIVED_NOTIFICATION = "SdkGroupInfoReceivedNotification";
    String SDK_ONE_ON_ONE_GROUP_INFO_RECEIVED_NOTIFICATION =
            "SdkOneOnOneGroupInfoReceivedNotification";
    String SDK_ONE_ON_ONE_GROUP_INFO_ERROR_NOTIFICATION = "SdkOneOnOneGroupInfoErrorNotification";
    String SDK_MEDIA_CONNECTION_TIMED_OUT = "SdkMediaConnectionTimedOut";

    // Notifications
    String SDK_GROUP_CREATED_NOTIFICATION = "SdkGroupCreated";
    String SDK_GROUP_DELETED_NOTIFICATION = "SdkUserDeletedGroup";
    String SDK_GROUP_UPDATED_NOTIFICATION = "SdkGroupUpdated";
    String SDK_ASK_TO_JOIN_GROUP_SUCCEEDED_NOTIFICATION = "SdkAskToJoinGroupSucceededNotification";
    String SDK_ANSWER_TO_JOIN_GROUP_REQUEST_ERROR_NOTIFICATION =
            "SdkAnswerToJoinGroupRequestErrorNotification";
    String SDK_ANSWER_TO_JOIN_GROUP_REQUEST_SUCCEEDED_NOTIFICATION =
            "SdkAnswerToJoinGroupRequestSucceededNotification";
    String SDK_APP_DATA_INITIALIZATION_ERROR_TYPE_FIRST_LOG_IN =
            "SdkAppDataInitializationErrorTypeFirstLogin";
    String SDK_APP_DATA_INITIALIZATION_ERROR_TYPE_CONFIGURATIONS =
            "SdkAppDataInitializationErrorTypeConfigurations";
    String SDK_GROUP_LIST_RECEIVED = "SdkGroupListReceived";
    String SDK_GROUP_LIST_RECEIVED_TYPE = "SdkGroupListReceivedSdkGroupActionType";
    String SDK_ORGANIZATIONS_LIST_RECEIVED = "SdkOrganizationsListReceived";
    String SDK_MY_GROUPS_SEARCH_RESULT_LIST_RECEIVED = "SdkMyGroupsSearchResultListReceived";
    String SDK_PUBLIC_GROUPS_SEARCH_RESULT_LIST_RECEIVED = "SdkPublicGroupsSearchResultListReceived";
    String SDK_INVITE_PHONE_STATUSES_LIST_RECEIVED = "SdkInvitePhoneStatusesListReceived";
    String SDK_ORGANIZATIONS_SEARCH_RESULT_LIST_RECEIVED = "SdkOrganizationsSearchResultListReceived";
    String SDK_ORGANIZATION_USERS_LIST_RECEIVED = "SdkOrganizationUsersListReceived";
    String SDK_ORGANIZATION_USERS_SEARCH_RESULT_LIST_RECEIVED = "SdkOrganizationUsersSearchResultListReceived";
    String SDK_PUSH_NOTIFICATION_TEXT_RECEIVED = "SdkPushNotificationReceived";
    String SDK_USER_ACTIVATED_TYPE = "SdkUserActivatedType";

    // Notifications
    String SDK_MEDIA_ACTIVE_CHANNEL_CHANGED_NOTIFICATION = "SdkMediaActiveChannelChanged";
    /**
     * The value here contains "StateState". Code comparing strings must repeat it exactly as
     * written.
     */
    String SDK_SPEAKER_MODE_STATE_CHANGED_NOTIFICATION = "SdkSpeakerModeStateStateChanged";
    String SDK_PROXIMITY_SENSOR_STATE_CHANGED = "SdkProximitySensorStateChanged";
    String SDK_TOKEN_SENT_TYPE = "SdkTokenSentType";
    String SDK_USER_SESSION_STARTING_NOTIFICATION = "SdkUserSessionStarting";
    String SDK_USER_SESSION_RESTART_FAILED_NOTIFICATION = "SdkUserSessionRestartFailed";
    String SDK_USER_SESSION_FULLY_ESTABLISHED = "SdkUserSessionFullyEstablished";
    String SDK_USER_LEFT_GROUP_NOTIFICATION = "SdkUserLeftGroup";
    String SDK_GROUP_TEMPORARY_DISCONNECT_TIMED_OUT = "SdkGroupTemporaryDisconnectTimedOut";
    String SDK_PROCEED_APP_START_WITH_ACTIVATION_NOTIFICATION = "SdkProceedAppStartWithActivation";
    String SDK_USER_PICTURE_IS_TOO_LARGE_ERROR_TYPE = "SdkUserPictureIsTooLargeErrorType";
    String SDK_GROUP_NAME_IS_NOT_VALID_ERROR_TYPE = "SdkGroupNameIsNotValidErrorType";
    String SDK_GROUP_PICTURE_IS_TOO_LARGE_ERROR_TYPE = "SdkGroupPictureIsTooLargeErrorType";
    String SDK_GROUP_CONNECT_ERROR_NOTIFICATION = "SdkGroupConnectError";
    String SDK_GROUP_OWNER_CANT_LEAVE_GROUP_ERROR_TYPE = "SdkOwnerCantLeaveGroupErrorType";
    String SDK_PHONE_CONTACT_INVITED_NOTIFICATION = "SdkPhoneContactInvited";
    String SDK_PENDING_USER_REINVITED_NOTIFICATION = "SdkPendingUserReinvitedNotification";
    /**
     * The constant's name omits "Media", but the value reads "SdkMediaMicStateChanged".
     */
    String SDK_MIC_STATE_CHANGED_NOTIFICATION = "SdkMediaMicStateChanged";
    String SDK_USER_LOGGED_IN = "SdkUserLoggedIn";
    String SDK_USER_LOGGED_OUT = "SdkUserLoggedOut";
    String SDK_SERVICE_CONNECTION_STATE_CHANGED_NOTIFICATION = "SdkServiceConnectionStateChanged";
    String SDK_REPORT_USER_SENT_NOTIFICATION = "SdkReportUserSent";
    String SDK_REPORT_USER_ERROR_NOTIFICATION = "SdkReportUserError";
    String SDK_PENDING_USERS_LIST_RECEIVED = "SdkPendingUsersListReceived";
    String SDK_GROUP_MISSED_CALL_STATE_UPDATED = "SdkGroupMissedCallUpdated";
    String SDK_GROUP_CURRENT_USER_STATE_UPDATED = "SdkGroupCurrentUserStateUpdated";
    String SDK_REPORT_GROUP_CREATOR_IS_NOT_ALLOWED_ERROR_TYPE = "SdkReportGroupCreatorIsNotAllowedErrorType";

    // Video BUD
    String SDK_GROUP_SHARING_SESSION_PAUSED = "SdkGroupSharingSessionPaused";
    String SDK_GROUP_USERS_AVATARS_STATES_UPDATED = "SdkGroupUsersAvatarsStatesUpdated";
    String SDK_GROUP_SHARING_PHOTO_FAILED = "SdkGroupSharingPhotoFailed";
    String SDK_GROUP_SHARING_PHOTO_CREATED = "SdkGroupSharingPhotoCreated";
    String SDK_GROUP_SHARING_SESSION_ENDED = "SdkGroupSharingSessionEnded";
    /**
     * This error-type value sits among sharing-session notifications and ends in "ErrorType".
     */
    String SDK_USER_IS_ALREADY_MEMBER_ERROR_TYPE = "SdkUserIsAlreadyMemberErrorType";
    String SDK_GROUP_SHARING_SESSION_STARTED = "SdkGroupSharingSessionStarted";
    String SDK_GROUP_SHARING_SESSION_RESUMED = "SdkGroupSharingSessionResumed";
    String SDK_GROUP_SHARING_SESSION_START_FAILED = "SdkGroupSharingSessionStartFailed";
    String SDK_SECOND_USER_JOINED_GROUP_CALL = "SdkSecondUserJoinedGroupCall";
    String SDK_USER_LEFT_ALONE_ON_SOMEONE_GOT_PHONE_CALL = "SdkUserLeftAloneOnSomeoneGotPhoneCall";
    String SDK_CURRENT_USER_PROFILE_UPDATED = "SdkCurrentUserProfileUpdated";
    String SDK_GROUP_CHAT_USER_STATE = "SdkGroupChatUserState";
    String SDK_GROUP_CHAT_MESSAGE_DELIVERED = "SdkGroupChatMessageDelivered";
    String SDK_GROUP_CHAT_HISTORY_LOADING_FAILED = "SdkGroupChatHistoryLoadingFailed";
    String SDK_GROUP_CHAT_MESSAGE_SENT = "SdkGroupChatMessageSent";
    String SDK_GROUP_CHAT_MEDIA_MESSAGE_DOWNLOADING = "SdkGroupChatMediaMessageDownloading";
    String SDK_GROUP_CHAT_MEDIA_PROGRESS = "SdkGroupChatMediaProgress";
    String SDK_GROUP_CHAT_JOINED = "SdkGroupChatJoined";
    String SDK_GROUP_CHAT_MESSAGE_FAILED_TO_SEND = "SdkGroupChatMessageFailedToSend";
    String SDK_GROUP_CHAT_NOT_CONNECTED = "SdkGroupChatNotConnected";
    String SDK_GROUP_CHAT_MESSAGE_RESEND_SUCCEEDED = "SdkGroupChatMessageResendSucceeded";
    String SDK_GROUP_CHAT_JOIN_FAILED = "SdkGroupChatJoinFailed";
    String SDK_GROUP_CHAT_MESSAGE_STATE_UPDATED = "SdkGroupChatMessageStateUpdated";
    String SDK_GROUP_CHAT_MESSAGE_RECEIVED = "SdkGroupChatMessageReceived";
    String SDK_GROUP_CHAT_RECEIVED_HISTORY_MESSAGES = "SdkGroupChatReceivedHistoryMessages";
    /**
     * These three page-type values differ in "Cached", "Room" and "More". Each begins with
     * "SdkGroupChatHistory".
     */
    String SDK_GROUP_CHAT_HISTORY_CACHED_MESSAGES_PAGE_TYPE = "SdkGroupChatHistoryCachedPageType";
    String SDK_GROUP_CHAT_HISTORY_FROM_ROOM_PAGE_TYPE = "SdkGroupChatHistoryRoomPageType";
    String SDK_GROUP_CHAT_HISTORY_MORE_PAGE_TYPE = "SdkGroupChatHistoryMorePageType";
    String SDK_EXPLORE_SECTION_GROUP_LIST_ERROR_NOTIFICATION =
            "SdkExploreSectionGroupListError";
    String SDK_EXPLORE_PAGE_GROUP_LIST_ERROR_NOTIFICATION =
            "SdkExplorePageGroupListError";
    String SDK_GROUPS_REAL_TIME_UPDATED = "SdkGroupsRealTimeUpdated";
    String SDK_GROUPS_REAL_TIME_NEW_CONNECTIONS_TYPE = "SdkGroupsRealTimeNewConnectionsType";
    String SDK_EXPLORE_SECTION_GROUP_LIST_RECEIVED =
            "SdkExploreSectionGroupListReceived";
    String SDK_EXPLORE_PAGE_GROUP_LIST_RECEIVED =
            "SdkExplorePageGroupListReceived";
    /**
     * These three explore keys have lowerCamelCase values, like the other parameter keys.
     */
    String EXPLORE_RECENTLY_CREATED_GROUPS_KEY = "recentlyCreatedGroups";
    String EXPLORE_PROMOTED_GROUPS_KEY = "promotedGroups";
    String EXPLORE_FULL_GROUPS_KEY = "fullGroups";
    String SDK_RECEIVED_GROUPS_REAL_TIME_MESSAGES =
            "SdkReceivedGroupsRealTimeMessages";
    String SDK_GROUP_MISSED_MESSAGES_METADATA_UPDATE =
            "SdkGroupMissedMessagesMetadataUpdate";

    /**
     * This key's value is in lowerCamelCase. It drops the "EXTRA_" prefix and "_PARAMETER_KEY"
     * suffix of the constant's name.
     */
    String EXTRA_SHOULD_FORCE_GROUP_CREATION_PARAMETER_KEY = "shouldForceGroupCreation";
    String SDK_GROUP_SHARING_VIDEO_FAILED = "SdkGroupSharingVideoFailed";

    String SDK_GROUPS_REAL_TIME_WENT_OFFLINE = "SdkGroupsRealTimeWentOffline";
}
