/*
 * Declares the contract for the SDK's server API layer as a PureMVC proxy. It covers credentials
 * and login, user activation, groups and membership, media sharing, search, push-style
 * notifications to other users, server time and the session lifecycle. Many methods return an
 * OkHttp Call, so the caller keeps a handle to the request it started. Methods returning void
 * report their outcome through listener interfaces passed in, or through the notification names
 * declared here. Only startSession declares a checked IOException.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupPhotoToUpload;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.RealTimeChannel;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.chat.GroupMediaToUpload;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

import okhttp3.Call;

import org.joda.time.DateTime;
import org.puremvc.java.multicore.interfaces.IProxy;

public interface IApiProxy extends IProxy {

	/**
	 * Key under which this proxy is registered with and looked up from the PureMVC model;
	 * implementations and lookups must use this same string.
	 */
	public static final String NAME = "ApiProxy";

	/**
	 * Notification names are matched as plain strings by whoever observes them, so changing a
	 * value silently disconnects any observer still registered for the old one.
	 */
	public static final String API_LOGGED_IN_NOTIFICATION = "ApiLoggedIn";
	public static final String API_LOG_IN_ERROR_NOTIFICATION = "ApiLogInError";
	public static final String API_ERROR_NOTIFICATION = "ApiError";
	public static final String API_ACTIVATION_TOKEN_SENT_NOTIFICATION = "ApiActivationTokenSent";

	public static final String API_GROUP_CREATE_RESULT_NOTIFICATION = "ApiGroupCreateResult";
	public static final String API_GROUP_UPDATE_RESULT_NOTIFICATION = "ApiGroupUpdateResult";
	public static final String API_GROUP_GET_RESULT_NOTIFICATION = "ApiGroupGetResult";
	public static final String API_EXPLORE_SECTION_GROUPS_LIST_RESULT_NOTIFICATION = "ApiExploreSectionGroupsListResult";
	public static final String API_GROUPS_LIST_RESULT_NOTIFICATION = "ApiGroupsListResult";
	public static final String API_GROUP_LEAVE_RESULT_NOTIFICATION = "ApiGroupLeaveResult";

	/**
	 * Connect, disconnect and address lookup each get a separate result name and error name, so
	 * observers can register for success and failure independently.
	 */
	public static final String API_GROUP_CONNECT_RESULT_NOTIFICATION = "ApiGroupConnect";
	public static final String API_GROUP_CONNECT_ERROR_NOTIFICATION = "ApiGroupConnectError";
	public static final String API_GROUP_DISCONNECT_RESULT_NOTIFICATION = "ApiGroupDisconnect";
	public static final String API_GROUP_DISCONNECT_ERROR_NOTIFICATION = "ApiGroupDisconnectError";
	public static final String API_GROUP_GET_ADDRESS_RESULT_NOTIFICATION = "ApiGroupGetAddress";
	public static final String API_GROUP_GET_ADDRESS_ERROR_NOTIFICATION = "ApiGroupGetAddressError";

	public static final String API_USER_ACTIVATE_RESULT_NOTIFICATION = "ApiUserActivateResult";
	public static final String API_USER_UPDATE_RESULT_NOTIFICATION = "ApiUserUpdateResult";

	public static final String API_GROUP_ADD_USER_RESULT_NOTIFICATION = "ApiGroupAddUserResult";
	public static final String API_GROUP_DELETE_RESULT_NOTIFICATION = "ApiGroupDeleteResult";

	public static final String API_SERVER_CONFIGURATIONS_LOADED_NOTIFICATION = "ApiServerConfigurationsLoaded";
	public static final String API_SERVER_CONFIGURATIONS_LOADING_ERROR_NOTIFICATION = "ApiServerConfigurationsLoadingError";

	/**
	 * Timeouts are plain ints with no unit stated here; picture loading is given a larger value
	 * than the default (6000 against 5000).
	 */
	public static final int DEFAULT_TIMEOUT = 5000;
	public static final int LOADING_PICTURE_TIMEOUT = 6000;

	/**
	 * Callback for uploads. onUploadCallCreated hands over the Call once it exists, so the holder
	 * can cancel it. onUploadTaskCompleted passes a Call and a success flag, so a listener
	 * tracking several uploads can tell which one ended.
	 */
	public interface UploadTaskCompletionListener {
		void onUploadTaskCompleted(final Call uploadCall, final boolean success);
		void onUploadCallCreated(Call incomingCall);
	}

	/**
	 * Both callbacks carry the GroupId, so one listener passed to registerToMessagingInGroup can
	 * serve registrations for several groups.
	 */
	public interface RegisterToMessagingListener {
		void registeredToMessaging(final GroupId groupId);
		void registrationToMessagingFailed(final GroupId groupId, final Exception exception);
	}

	User getLoggedInUser();

	String getLoggedInUsersToken();

	boolean isLoggedIn();

	void updateCredentialsFromLocalLoginInfo(User user, PhoneNo phoneNo, String password);

	boolean hasShortTermCredentials();

	void clearCredentials();

	void login(PhoneNo phoneNo, String password);

	void getOrCreateOneOnOneGroup(UserId userId, boolean createIfNeeded);

	void updatePushesInfoForUser(User user);

	void sendMessageNotificationWithText(String text, UserId recipientId, GroupId currentConnectedGroupId);

	void sendDoorbellNotificationToUserId(UserId hangCallUserId, GroupId currentConnectedGroupId);

	void sendIncomingCallNotificationToUserId(UserId callUserId, GroupId currentConnectedGroupId);

	void sendGroupWideDoorbellNotificationToGroup(GroupId currentConnectedGroupId);

	void sendGroupWideMessageNotificationWithText(String text, GroupId currentConnectedGroupId);

	void sendActivationCode(PhoneNo phoneNo);

	void activateUser(ActivationData activationData);

	void updateUserFromActivationData(ActivationData result);

	/**
	 * Returning the Call lets the caller cancel an in-flight connect, disconnect or address
	 * request with Call.cancel().
	 */
	Call connectToGroupWithId(GroupId currentConnectedGroupId);

	Call disconnectFromGroupWithId(GroupId currentConnectedGroupId);

	Call sipAddressForGroupWithId(GroupId currentConnectedGroupId);

	Call setUserConnectCallState(GroupUserState.ConnectCallState callState, GroupId currentConnectedGroupId);

	Call setUserMuteState(boolean muted, GroupId currentConnectedGroupId);

	void createGroup(Group group, List<PhoneNo> pendingPhones);

	/**
	 * Delivers its result to the given ISdkProxy listener rather than returning a Call, so the
	 * request cannot be cancelled through this method.
	 */
	void getGroupByGroupId(GroupId groupId, ISdkProxy.onGroupDetailsReceivedListener onGroupDetailsReceivedListener);

	void updateGroup(Group group);

	void updateUser(User loggedInUser);

	void reportUser(UserId userId, GroupId groupId, String reportText);

	void deleteGroup(GroupId groupId);

	Call listGroups(GroupsListLoadInfo info);

	Call listPublicGroups(boolean theme, boolean physical, GroupsListLoadInfo info);

	void leaveGroup(GroupId groupId);

	/**
	 * The listener arrives inside a WeakReference, which does not keep it reachable. The caller
	 * must hold its own strong reference for the listener to still exist when the upload reports
	 * back.
	 */
	void createPhoto(GroupPhotoToUpload photoToUpload, GroupId currentConnectedGroupId, WeakReference<UploadTaskCompletionListener> completionListener);

	Call inviteContact(PhoneNo phoneNo, String name);

	Call saveUserContacts(List<String> phoneNumbers);

	Call checkInviteStatusOfPhoneNumbers(List<String> phoneNumbers);

	Call setUserInPhoneCallState(boolean inPhoneCall, GroupId currentConnectedGroupId);

	Call listPendingUsers(GroupId groupId);

	void reinvitePendingUserInGroup(UserId id, GroupId groupId);

	Call startMediaSharingOnGroup(GroupId groupId);

	Call pauseMediaSharingOnGroup(GroupId groupId);

	Call resumeMediaSharingOnGroup(GroupId groupId);

	Call endMediaSharingOnGroup(GroupId groupId);

	Call searchMyGroups(String queryBoxText, String searchInSpecificGroupName);

	Call searchPublicGroups(String queryBoxText, String searchInSpecificGroupName, String sorting);

	Call searchOrganizations(String queryBoxText, String searchInSpecificGroupName);

	Call listOrganizations(GroupsListLoadInfo info);

	Call listenToRealTimeUpdatesOnChannels(Set<RealTimeChannel> allChannels);

	/**
	 * Returns the Session directly instead of a Call, so the result exists when the method
	 * returns, and I/O failure reaches the caller as an exception.
	 */
	Session startSession(String sessionId) throws IOException;

	void loadSettingsForAppVersion(String lastKnownAppVersion);

	Call registerToMessagingInGroup(GroupId groupId, RegisterToMessagingListener listener);

	void uploadMedia(ChatMessage chatMessage, GroupMediaToUpload groupMedia, GroupId groupId);

	/**
	 * mediaToHide is a bare int alongside the shared media info; it is not tied to any enum or
	 * constant in this interface.
	 */
	Call shareGroupPhotoWithInfo(SharedMediaInfo shareMedia, int mediaToHide, GroupId groupId);

	Call shareGroupLiveVideoWithInfo(SharedMediaInfo shareMedia, GroupId groupId);

	void answerJoinGroupRequest(GroupId groupId, UserId userId, boolean approve);

	void askToJoinGroup(GroupId generalAudioGroupId);

	void joinGroup(GroupId generalAudioGroupId);

	Call searchOrganizationUsers(String currentConnectedGroupId, String searchPhrase, String optionalCursor);

	Call listOrganizationUsers(String currentConnectedGroupId, GroupsListLoadInfo currentListLoadInfo);

	/**
	 * These three relate dates from the server to the device: serverTime() gives a Joda DateTime,
	 * and the other two reduce a server DateTime to an int.
	 */
	int secondsUntilExpirationForOnServerExpirationDate(DateTime onServerExpirationDate);

	int intervalFixedForLocalTimeWithServerDate(DateTime serverDateTime);

	DateTime serverTime();

	void loadImageWithPicture(final Picture toLoad);

	void updateGroupWithTransientUsersAndGroups(GroupId groupId, List<PhoneNo> phoneNumbers, List<GroupId> groups);

	/**
	 * Cancels the calls that are run under a retry policy, as opposed to plain one-shot calls.
	 */
	public void cancelRetriableCalls();

	/**
	 * The keep-alive request is parameterised by a NetworkRetryPolicy type, so callers choose how
	 * aggressively it is retried.
	 */
	Call keepAliveSessionCallWithPolicy(NetworkRetryPolicy.PolicyType networkRetryPolicy);

	/**
	 * Takes the reason enum from ISessionProxy, so the API layer and the session layer describe
	 * why a session ended using the same values.
	 */
	public void endSession(ISessionProxy.SessionEndTransitionReason sessionEndTransitionReason);
}
