/*
 * Drives the group-call screen: a collapsible call header, a floating call button and an options
 * menu, all styled from one CallState held in mCallState. SDK events reach the inner mediator,
 * which is created and subscribed in onStart and unsubscribed in onDestroy, and are mapped to
 * CallState values before they go to updateState. updateState always stores the group, but
 * restyles the button, notifies the host activity and animates the header only when the state
 * actually changes; header texts and the pending-request bar are refreshed after that. User
 * actions go the other way: the call button, menu items and child activities send facade
 * notifications or SDK proxy calls, and the resulting events come back through the mediator. The
 * host activity must implement CallStateListener, and onAttach throws if it does not.
 */
package co.pridania.thebudapp.ui.fragment;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.IGroupsListCallback;
import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.api.mediators.ui.GroupsListMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.GroupMembersActivity;
import co.pridania.thebudapp.ui.activity.RequestedUserActivity;
import co.pridania.thebudapp.ui.activity.ShareMediaActivity;
import co.pridania.thebudapp.ui.activity.ViewSharedMediaActivity;
import co.pridania.thebudapp.ui.component.AvatarsAndUserMenu;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;
import co.pridania.thebudapp.ui.dialog.InviteFriendsDialog;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.ui.utils.AnimationUtils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SwitchGroupActionData;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.util.ConfigurationConstants;
import com.belravan.client.sdk.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class GroupCallFragment extends BaseFragment {

	/**
	 * Callbacks into the host activity, stored in mCallStateListener from onAttach onward. The
	 * fragment uses them to report state changes, group refreshes, network availability and the
	 * start or stop of shared media, and it calls them without null checks.
	 */
	public interface CallStateListener {

		void callState(CallState callState);

		/**
		 * Consulted only by onDisconnectedFromGroup, where it decides whether a non-silent group
		 * goes to WAITING or to DISCONNECTED with the network-off button style.
		 */
		boolean isConnectionEstablished();

		void groupName(String name);

		void updateGroup(SdkGroup group);

		void showCallButton(boolean connected);

		void isNetworkAvailable(boolean isNetworkAvailable);

		void stopSharingPhoto(SdkGroup sdkGroup);

		void startSharingPhoto(SdkGroup sdkGroup);

		void startShareVideo(SdkGroup sdkGroup);

		void stopShareVideo(SdkGroup sdkGroup);
	}

	/**
	 * UI-level states. getInternalStateForConnectionState folds the SDK's Group.ConnectionState
	 * into these; for example MEDIA_CONNECTING, SERVER_CONNECTING and DELAYED_CONNECTION all
	 * become CONNECTING. WAITING is chosen when the group is not silent, meaning someone other
	 * than the current user is online.
	 */
	public enum CallState {
		WAITING, DISCONNECTED, CONNECTING, SERVER_CONNECTED, CONNECTED, TEMPORARY_DISCONNECTED
	}

	/**
	 * Request code passed by launchManageTopGroup and checked in onActivityResult.
	 */
	public static final int MANAGE_GROUP = 1125;

	/**
	 * Fragment-manager tags for the dialogs shown by connect and by the mediator's error
	 * callbacks.
	 */
	private static final String INVITE_FRIENDS = "INVITE_FRIENDS";
	private static final String GROUP_NOT_FOUND_ON_SERVER = "GROUP_NOT_FOUND_ON_SERVER";
	private static final String USER_WAS_REMOVED = "USER_WAS_REMOVED";
	private static final String REINVITE_MULTIPLE_USERS = "REINVITE_MULTIPLE_USERS";
	/**
	 * Elapsed-call-time patterns. onTimeTimerTick switches to the HH form only once the elapsed
	 * time reaches a full hour, and it resets their time zone to UTC on every tick.
	 */
	private static final SimpleDateFormat CONNECTED_TIME_FORMATTER_NO_HOURS = new SimpleDateFormat(
			"mm:ss");
	private static final SimpleDateFormat CONNECTED_TIME_FORMATTER_WITH_HOURS = new SimpleDateFormat(
			"HH:mm:ss");

	private FloatingActionButton floatingActionButton;
	private boolean mConnectedTimeCounterActive;

	private SdkGroup mSdkGroup;
	/**
	 * Starting at DISCONNECTED means the first updateState with any other state counts as a change
	 * and runs the full button, listener and header refresh.
	 */
	private CallState mCallState = CallState.DISCONNECTED;

	private Logger logger = new Logger(this);

	private AvatarsAndUserMenu mAvatarsAndUserMenu;

	/**
	 * Set by changeCalls when it switches away from an active call. While it is set,
	 * updateHeaderLayout skips the DISCONNECTED collapse so the header stays open between the two
	 * calls. The CONNECTED branch clears it.
	 */
	private boolean isChangeCall;

	private View mCallHeaderView;
	private TextView mConnectedTimeCounterText;
	private TextView mMuteText;
	private TextView mCallStatusText;
	private ProgressBar mControlsProgressBar;

	private TextView mPendingUserText;
	private View mPendingView;
	/**
	 * True between onStart and onStop. The media-share callbacks open the full-screen viewer only
	 * while it is true.
	 */
	private boolean isVisible;

	private GroupsListMediator mMediator;

	// Overriden method

	@Override
	public void showDialog(DialogFragment dialogFragment, String dialogTag) {
		// Shows the dialog on this fragment's FragmentManager under the given tag, so a later
		// lookup by the same tag can find it.
		dialogFragment.show(getFragmentManager(), dialogTag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast at attach time, because every later state change calls back into the activity
		// through this interface.
		if (!(activity instanceof CallStateListener)) {
			throw new IllegalArgumentException(activity.getPackageName() + " Should implement CallStateListener");
		} else {
			mCallStateListener = (CallStateListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
		// fragment.
		setHasOptionsMenu(true);
	}

	private CallStateListener mCallStateListener;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.group_call_fragment, container,
				false);

		mControlsProgressBar = (ProgressBar) view.findViewById(R.id.pb_joining);
		mMuteText = (TextView) view.findViewById(R.id.tv_muted);
		// Turns the indeterminate spinner fully opaque white by applying a SRC_ATOP color filter
		// to its drawable.
		mControlsProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
		mAvatarsAndUserMenu = (AvatarsAndUserMenu) view.findViewById(R.id.avatars_and_user_menu);
		mCallHeaderView = view.findViewById(R.id.call_header_layout);
		mConnectedTimeCounterText = (TextView) view.findViewById(R.id.header_connected_time_counter);
		mCallStatusText = (TextView) view.findViewById(R.id.tv_status);
		mPendingUserText = (TextView) view.findViewById(R.id.tv_pending_user);
		mPendingView = view.findViewById(R.id.ly_review);

		floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab_group_call);
		floatingActionButton.setOnClickListener(mCallButtonClickListener);
		view.findViewById(R.id.iv_participants).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The member list opens only while a call is SERVER_CONNECTED or CONNECTED; taps
				// in any other state are ignored.
				if (mCallState == CallState.CONNECTED || mCallState == CallState.SERVER_CONNECTED) {
					Intent intent = new Intent(getActivity(), GroupMembersActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("SDK_GROUP", mSdkGroup);
					intent.putExtras(bundle);
					startActivity(intent);
					ActivityUtils.activityAppearFromRight(getActivity());
				}
			}
		});
		return view;
	}

	private void showCallButton(boolean show, long startDelay) {
		// Fades the button in or out by alpha only; visibility and enabled state are untouched. An
		// empty listener is set because View.animate() reuses one animator per view, and this
		// replaces any listener an earlier animation left on it.
		floatingActionButton.animate().alpha(show ? 1.0f : 0.0f).setDuration(CALL_BUTTON_ANIMATION).setStartDelay(startDelay).
				setListener(new AnimatorListenerAdapter() {
				}).start();
	}
	private View.OnClickListener mCallButtonClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			// SERVER_CONNECTED and CONNECTED fade the button out, then end the call. WAITING
			// starts a call. CONNECTING ends the attempt without fading. DISCONNECTED and
			// TEMPORARY_DISCONNECTED ignore the tap.
			switch (mCallState)
			{
				case SERVER_CONNECTED:
				case CONNECTED:
					showCallButton(false, 0);
					endCall();
					break;
				case WAITING:
					call();
					break;
				case CONNECTING:
					endCall();
					break;
				default:
					break;
			}

			// Forces onPrepareOptionsMenu to run updateMenu again, so the menu matches whatever
			// state the tap produced.
			getActivity().invalidateOptionsMenu();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.bt_review_request).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RequestedUserActivity.class);
				Bundle bundle = new Bundle();
				// Reads mSdkGroup when tapped. updateRequest makes this bar visible only when the
				// current group has pending users.
				bundle.putParcelable("EXTRA_GROUP_ID", mSdkGroup.getGroup().getGroupId());
				intent.putExtras(bundle);
				startActivity(intent);
				ActivityUtils.activityAppearFromRight(getActivity());
			}
		});
		// The listener stays registered, so height follows the header's latest measured height and
		// replaces, at the next layout pass, the values updateHeaderLayout assigns.
		mCallHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				height = mCallHeaderView.getHeight();
			}
		});
	}

	/**
	 * Replaces the group without touching the call state; only the pending-request bar is
	 * refreshed.
	 */
	public void updateGroup(SdkGroup group) {
		mSdkGroup = group;
		updateRequest();
	}

	/**
	 * Also persists the group as the top group, then picks the initial header or state through
	 * checkGroupState.
	 */
	public void initGroup(SdkGroup sdkGroup) {
		mSdkGroup = sdkGroup;
		App.preferenceManager.setTopGroup(sdkGroup);
		checkGroupState(sdkGroup);
	}

	private static final int NEW_GROUP = 3684;

	/**
	 * Marks the user's connect state as TOOK_ACTION for the group, requests a connect after the
	 * full dump, then asks for a dump notification that carries that group. The idle branch of
	 * changeCalls makes the same three calls. A null id, facade or proxy makes this a no-op.
	 */
	public void joinToGroup(String groupId) {
		if (groupId == null) {
			return;
		}
		if (getFacade() != null) {
			ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy(
					"SdkProxy");
			if (sdkProxy != null) {
				GroupId group = new GroupId(groupId);
				sdkProxy.setUserConnectCallState(GroupUserState.ConnectCallState.TOOK_ACTION,
						group);
				sdkProxy.startGroupConnectActionAfterFullDump(group);
				sdkProxy.sendGroupsDumpNotificationWithConnectedGroup(group);
			}
		}
	}

	/**
	 * A null group is ignored. A silent group only refreshes the header for the current state. A
	 * group with someone else online moves to WAITING, which also restyles the button.
	 */
	private void checkGroupState(SdkGroup sdkGroup) {
		if (sdkGroup != null) {
			if (isGroupSilence(sdkGroup)) {
				updateHeaderLayout(sdkGroup);
			} else {
				updateState(sdkGroup, CallState.WAITING);
			}
		}
	}

	private static final int SETTINGS = 6524;
	/**
	 * Request codes handled in onActivityResult: VIEW_SHARED_IMAGE for the full-screen media
	 * viewer and MEDIA_SHARE for the share screen.
	 */
	public static final int VIEW_SHARED_IMAGE = 9457;
	private static final int MEDIA_SHARE = 2687;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.group_call_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs after every invalidateOptionsMenu call, which is how state changes reach the menu.
		updateMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.video_group: {
			// Media that is running, or video that is paused, opens the viewer. Otherwise the
			// share screen opens, in camera or live-video mode depending on the configuration
			// flag. updateMenu shows this item only in SERVER_CONNECTED and CONNECTED.
			final SdkGroup topGroup = mSdkGroup;
			final boolean hasMedia = topGroup.hasRunningSharedPhoto() || topGroup.hasRunningOrPausedSharedVideo();

			if (hasMedia) {
				launchViewSharedMedia(topGroup);
			} else {
				launchShareMedia(topGroup, ConfigurationConstants.FAST_CAMERA_ACCESS_ON ? ShareMediaActivity.Mode.CAMERA : ShareMediaActivity.Mode.LIVE_VIDEO);
			}
			break;
		}
		case R.id.speaker_group: {
			// Requests the opposite of the current speaker state, then reads the state manager
			// again to pick the icon.
			getSdkProxy().setSpeakerModeEnabled(!App.stateManager.isSpeakerEnabled());
			item.setIcon(App.stateManager.isSpeakerEnabled() ? R.drawable.ic_speaker_on_white_shadow : R.drawable.ic_speaker_off_white_shadow);
			break;
		}
		case R.id.mute_group: {
			// Toggles the mic, then derives both the icon and the in-header muted label from the
			// state manager's new value.
			getSdkProxy().switchMicEnabledState();
			item.setIcon(App.stateManager.isMicEnabled() ? R.drawable.ic_mic_on_shadow : R.drawable.ic_mic_off_shadow);
			invalidateMute(!App.stateManager.isMicEnabled());
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Passes the editor a new SdkGroup built from mSdkGroup, with the current user added to its
	 * online list when absent. IS_CONNECTED is true for every state except DISCONNECTED, including
	 * WAITING.
	 */
	public void launchManageTopGroup() {
		Intent intent = new Intent(getActivity(), GroupEditActivity.class);
		SdkGroup topGroupCopy = new SdkGroup(mSdkGroup);
		UserId currentUserId = App.preferenceManager.getCurrentUser().getUserId();
		List<OnlineUserId> onlineUsers = topGroupCopy.getOnlineUserIds();
		if (!onlineUsers.contains(currentUserId)) {
			OnlineUserId onlineUserId = new OnlineUserId(currentUserId.getIdentifier());
			onlineUsers.add(onlineUserId);
		}
		intent.putExtra("MANAGED_GROUP", topGroupCopy);
		intent.putExtra("IS_CONNECTED", (mCallState != CallState.DISCONNECTED));
		startActivityForResult(intent, MANAGE_GROUP);
		ActivityUtils.activityAppearFromRight(getActivity());
	}

	/**
	 * Visibility table: DISCONNECTED and WAITING hide all three items, and CONNECTING shows
	 * speaker and mute. SERVER_CONNECTED only shows video and leaves speaker and mute as they
	 * were. TEMPORARY_DISCONNECTED changes nothing. Icons and the muted label are then refreshed
	 * for every state.
	 */
	private void updateMenu(Menu menu) {
		switch (mCallState) {
		case DISCONNECTED:
		case WAITING: {
			menu.findItem(R.id.video_group).setVisible(false);
			menu.findItem(R.id.speaker_group).setVisible(false);
			menu.findItem(R.id.mute_group).setVisible(false);
			break;
		}
		case CONNECTING: {
			menu.findItem(R.id.video_group).setVisible(false);
			menu.findItem(R.id.speaker_group).setVisible(true);
			menu.findItem(R.id.mute_group).setVisible(true);
			break;
		}
		case SERVER_CONNECTED:
			menu.findItem(R.id.video_group).setVisible(true);
			break;
		case CONNECTED: {
			menu.findItem(R.id.video_group).setVisible(true);
			menu.findItem(R.id.speaker_group).setVisible(true);
			menu.findItem(R.id.mute_group).setVisible(true);
			break;
		}
		case TEMPORARY_DISCONNECTED:
		default:
			break;
		}

		menu.findItem(R.id.speaker_group).setIcon(
				App.stateManager.isSpeakerEnabled() ? R.drawable.ic_speaker_on_white_shadow : R.drawable.ic_speaker_off_white_shadow
		);
		menu.findItem(R.id.mute_group).setIcon(App.stateManager.isMicEnabled() ? R.drawable.ic_mic_on_shadow : R.drawable.ic_mic_off_shadow);
		invalidateMute(!App.stateManager.isMicEnabled());
		if (mSdkGroup != null) {
            // With shared media active, the video item shows the expand icon and opens the viewer,
            // matching the branch in onOptionsItemSelected.
            if (isMediaSharing())
            {
                menu.findItem(R.id.video_group).setIcon(R.drawable.ic_expand_white);
            }
            else
            {
                menu.findItem(R.id.video_group).setIcon(R.drawable.ic_video_white_shadow);
            }
		}
	}

    private boolean isMediaSharing()
    {
        // Requires mSdkGroup to be non-null; updateMenu checks this before calling.
        return mSdkGroup.hasRunningSharedPhoto() || mSdkGroup.hasRunningOrPausedSharedVideo();
    }

	/**
	 * Silent means nobody else is online. An empty list gives true; a list holding only the
	 * current user gives true; a list with the current user and one other gives false. The group
	 * must be non-null.
	 */
	private boolean isGroupSilence(SdkGroup sdkGroup) {
		List<OnlineUserId> userList = sdkGroup.getOnlineUserIds();
		return (userList.size() == 0)
				|| (userList.size() == 1 && userList.get(0).equals(
						App.preferenceManager.getCurrentUser().getUserId()));
	}

	/**
	 * Only invalidates the menu, so the video item's icon and visibility follow the new sharing
	 * state.
	 */
	private void updateTopHeader() {
		getActivity().invalidateOptionsMenu();
	}

	public void call() {
		connect();
	}

	@Override
	public void onStart() {
		super.onStart();
		isVisible = true;
		// Created on the first start and reused afterwards. subscribeToCallbacks runs on every
		// onStart, while unsubscribe happens only in onDestroy; onStop just clears isVisible, so
		// callbacks keep arriving while the fragment is stopped.
		if (mMediator == null) {
			mMediator = new UiGroupsListMediator();
		}
		mMediator.subscribeToCallbacks();
	}

	@Override
	public void onStop() {
		isVisible = false;
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mMediator != null) {
			mMediator.unsubscribeFromCallbacks();
		}
		super.onDestroy();
	}

	private static final int CALL_BUTTON_ANIMATION = 200;
	private static final int CALL_BUTTON_DELAY_ANIMATION = 300;
	private static final int HEADER_ANIMATION = 300;
	/**
	 * Header height handed to AnimationUtils on expand and collapse. The layout listener writes
	 * it, and so does updateHeaderLayout after each animation.
	 */
	private int height;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the group editor triggers a refresh. updateState with the unchanged
		// state only refreshes group data, checkConnectionAndSetUI disables the button if the
		// service is down, and a local groups dump is fed to the core mediator.
		if (requestCode == MANAGE_GROUP) {
			updateState(mSdkGroup, mCallState);
			checkConnectionAndSetUI();
			getSdkProxy().sdkGroupsLocalDump(
					new ISdkProxy.onSdkGroupsDumpReceivedListener() {
						@Override
						public void onGroupsDumpReceived(
								SdkGroupsUpdate sdkGroupsUpdate) {
							getCoreGroupsMediator()
									.onLocalDump(sdkGroupsUpdate);
						}
					});
		}
		// A cancelled share screen may return an error string, which is shown through the
		// mediator.
		if (requestCode == MEDIA_SHARE) {
			if (resultCode == Activity.RESULT_CANCELED && data != null) {
				String errorMessage = data.getStringExtra("MEDIA_SHARE_ERROR");
				mMediator.showMessage(errorMessage);
			}
		}
		// The viewer returns the group it used. The state is recomputed from the persisted
		// connection state, and then returnFromMedia resumes any inline sharing.
		if (requestCode == VIEW_SHARED_IMAGE && data != null) {
			SdkGroup group = data.getParcelableExtra("SDK_GROUP");
			CallState currentState = getInternalStateForConnectionState(App.preferenceManager.getConnectionState());
			updateState(group, currentState);
			getActivity().invalidateOptionsMenu();
			returnFromMedia();
		}
	}

	/**
	 * Assumes the facade and the "SdkProxy" proxy are both present.
	 */
	private ISdkProxy.ServiceConnectionState getConnectionState() {
		ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy(
				"SdkProxy");
		return sdkProxy.sdkServiceConnectionState();
	}

	private void checkConnectionAndSetUI() {
		ISdkProxy.ServiceConnectionState state = getConnectionState();
		// Only NO_CONNECTION and RESTARTING_CONNECTION disable the call button here; any other
		// service state leaves it unchanged.
		if (state == ISdkProxy.ServiceConnectionState.NO_CONNECTION || state == ISdkProxy.ServiceConnectionState.RESTARTING_CONNECTION) {
			setUIAccordingToNetwork(false);
		}
	}

	public void refreshMicState() {
		getActivity().invalidateOptionsMenu();
	}

	public void launchShareMedia(SdkGroup sdkGroup, ShareMediaActivity.Mode mode)
	{
		Intent intent = new Intent(getActivity(), ShareMediaActivity.class);
		intent.putExtra("SDK_GROUP", sdkGroup);
		intent.putExtra("MEDIA_SHARE_MODE", mode);
		startActivityForResult(intent, MEDIA_SHARE);
		ActivityUtils.activityAppearFromRight(getActivity());
	}

	public void launchViewSharedMedia(SdkGroup groupToConnectTo)
	{
		Intent fullscreenShareIntent = new Intent(getActivity(), ViewSharedMediaActivity.class);
		fullscreenShareIntent.putExtra("SDK_GROUP", groupToConnectTo);
		startActivityForResult(fullscreenShareIntent, VIEW_SHARED_IMAGE);
		ActivityUtils.activityAppearFromRight(getActivity());
	}

	/**
	 * Reads the persisted connection state, not the current mCallState.
	 */
	private boolean isInTemporaryDisconnect() {
		Group.ConnectionState state = App.preferenceManager.getConnectionState();
		return state == Group.ConnectionState.TEMPORARY_DISCONNECTED;
	}

	private CoreGroupsMediator getCoreGroupsMediator() {
		return (CoreGroupsMediator) getFacade().retrieveMediator(
				"GroupsListMediator");
	}

	private ISdkProxy getSdkProxy() {
		return (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
	}

	private boolean isSystemBlocked() {
		return getSdkProxy().systemIsBlockedForExternalEvents();
	}

	/**
	 * Shows the in-progress indicator, then registers a one-shot command for
	 * "SdkUserSessionRestartFailed". On its first run the command removes itself, then shows a
	 * network error built from the notification body, which it casts to SdkErrorMessage.
	 */
	private void onUserClickInBlockedState() {
		mMediator.actionInProgressForceDisplay();
		getFacade().registerCommand(
				"SdkUserSessionRestartFailed",
				new SimpleCommand() {

					@Override
					public void execute(INotification notification) {
						getFacade().removeCommand(
								"SdkUserSessionRestartFailed");
						getCoreGroupsMediator()
								.showNetworkErrorMessageFromError(
										(SdkErrorMessage) notification.getBody());
					}
				});
	}

	/**
	 * Fills in only a connect target: the disconnect id is set to null and the connect id is the
	 * target group's id.
	 */
	private void fillSwitchGroupData(SdkGroup groupToDisconnectFrom,
			SdkGroup groupToConnectTo, SwitchGroupActionData into) {
		into.setDisconnectGroupId(null);
		into.setConnectGroupId(groupToConnectTo.getGroup().getGroupId());
	}
	
	public void changeCalls(GroupId groupId)
	{
		// With a group and a call in any active state, sends a disconnect followed by a connect,
		// both using the same switch data. isChangeCall keeps the header from collapsing during
		// the disconnect. Otherwise this uses the same proxy sequence as joinToGroup.
		if(mSdkGroup != null && mCallState != CallState.DISCONNECTED && mCallState != CallState.WAITING)
		{
			isChangeCall = true;
			GroupId groupToDisconnectFrom = mSdkGroup.getGroup().getGroupId();
			SwitchGroupActionData switchGroupActionData = new SwitchGroupActionData();
			switchGroupActionData.setConnectGroupId(groupId);
			switchGroupActionData.setDisconnectGroupId(groupToDisconnectFrom);
			getFacade().sendNotification("StartGroupDisconnect", switchGroupActionData);
			getFacade().sendNotification("StartGroupConnect", switchGroupActionData);
		}
		else
		{
			ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
			if (sdkProxy != null) {

				sdkProxy.setUserConnectCallState(GroupUserState.ConnectCallState.TOOK_ACTION,
						groupId);
				sdkProxy.startGroupConnectActionAfterFullDump(groupId);
				sdkProxy.sendGroupsDumpNotificationWithConnectedGroup(groupId);
			}
		}
	}

	/**
	 * Branches in order: a temporary disconnect drops to silence and shows a network message; a
	 * blocked system waits for a restart failure; a group with exactly one user offers
	 * invitations. Only a group with more users actually connects. A null mSdkGroup does nothing.
	 */
	private void connect()
	{
		if (mSdkGroup != null)
		{
			if (isInTemporaryDisconnect())
			{
				CoreGroupsMediator coreGroupsMediator = getCoreGroupsMediator();
				coreGroupsMediator.switchToSilence();
				coreGroupsMediator.showNetworkUnavailableMessage();
			}
			else if (isSystemBlocked())
            {
                onUserClickInBlockedState();
            }
			else
			{
				if (mSdkGroup.getGroup().getUsers().size() == 1)
				{
					InviteFriendsDialog dialog = InviteFriendsDialog.newInstance(
							mSdkGroup);
					dialog.show(getFragmentManager(), INVITE_FRIENDS);
				}
				else
				{
					App.preferenceManager.setTapToConnectHintShouldBeShown(false);

					SdkGroup groupToConnectTo = mSdkGroup;
					// The mic is turned off before connecting whenever the group's join mode is
					// anything other than UNMUTED_STATE.
					if (groupToConnectTo.getGroup().getUserJoinsAsMutedState() != Group.UserJoinsInMuteState.UNMUTED_STATE)
					{
						getSdkProxy().setMicEnabled(false);
					}
					// Goes full screen when a photo is running, or when video is running or paused
					// but not paused right now. For example, a running photo gives true, and a
					// paused video without a photo gives false.
					boolean willGoToFullScreen = groupToConnectTo.hasRunningSharedPhoto();
					willGoToFullScreen |= groupToConnectTo.hasRunningOrPausedSharedVideo() && !groupToConnectTo.getSharedMediaInfo().isPaused();
					SdkGroup groupToDisconnectFrom = App.preferenceManager
							.getTopGroup();
					SwitchGroupActionData switchGroupActionData = new SwitchGroupActionData();
					fillSwitchGroupData(groupToDisconnectFrom,
							groupToConnectTo,
							switchGroupActionData);
					// The group is stored as the top group before the state switches to CONNECTING
					// and the connect notification is sent.
					App.preferenceManager.setTopGroup(groupToConnectTo);
					updateState(mSdkGroup, CallState.CONNECTING);
					getFacade().sendNotification(
							"StartGroupConnect",
							switchGroupActionData);
					if (willGoToFullScreen)
					{
						launchViewSharedMedia(groupToConnectTo);
					}
				}
			}
		}
	}

	/**
	 * Does nothing when there is no shared-media info or it is paused. A running video takes
	 * precedence over a running photo. mSdkGroup must be non-null.
	 */
	public void returnFromMedia()
	{
        SdkGroup topGroup = mSdkGroup;
		if (topGroup.getSharedMediaInfo() == null || topGroup.getSharedMediaInfo().isPaused())
		{
			return;
		}
        if (topGroup.hasRunningSharedVideo())
		{
			mCallStateListener.startShareVideo(topGroup);
		}
		else if (topGroup.hasRunningSharedPhoto())
		{
			mCallStateListener.startSharingPhoto(topGroup);
		}
	}

	public void endCall()
	{
		// Ending a call is delegated to the mediator registered as "GroupsListMediator", through
		// its IGroupsListCallback interface.
		IGroupsListCallback groupsListCallback = (IGroupsListCallback) getFacade().retrieveMediator("GroupsListMediator");
		groupsListCallback.switchToSilence();
	}

	/**
	 * The elapsed time is treated as a UTC instant from the epoch, so the calendar fields equal
	 * the elapsed hours, minutes and seconds. For example, 65000 ms shows "01:05", and 3725000 ms
	 * shows "01:02:05". Hours wrap every 24, so 25 hours shows "01:00:00". The text is posted to
	 * the view, so this may be called off the UI thread.
	 */
	public void onTimeTimerTick(long millisSinceConnected) {
		mConnectedTimeCounterActive = true;
		Calendar c = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));
		c.setTimeInMillis(millisSinceConnected);
		final SimpleDateFormat formatter = c.get(Calendar.HOUR_OF_DAY) > 0 ? CONNECTED_TIME_FORMATTER_WITH_HOURS
				: CONNECTED_TIME_FORMATTER_NO_HOURS;
		formatter.setTimeZone(c.getTimeZone());
		final String secondsRemaining = formatter.format(c.getTime());
		mConnectedTimeCounterText.post(new Runnable() {
			@Override
			public void run()
			{
				mConnectedTimeCounterText.setText(secondsRemaining);
			}
		});
	}

	/**
	 * The group is stored on every call, while the button, the listener and the header change only
	 * when the state differs. Passing the current state therefore just refreshes the group.
	 * updateCallButton also assigns mCallState and invalidates the menu.
	 */
	public void updateState(SdkGroup sdkGroup, CallState state) {
		updateSdkGroup(sdkGroup);
		if (mCallState != state) {
			mCallState = state;
			updateCallButton(state);
			mCallStateListener.callState(mCallState);
			updateHeaderLayout(sdkGroup);
		}
	}

	private void updateSdkGroup(SdkGroup sdkGroup) {
		// SdkGroup.SILENCE is compared by identity and never stored, so mSdkGroup keeps the last
		// real group after a switch to silence.
		if (sdkGroup != SdkGroup.SILENCE) {
			mSdkGroup = sdkGroup;
			mAvatarsAndUserMenu.setSdkGroup(mSdkGroup);
			mCallStateListener.updateGroup(mSdkGroup);
		}
	}

	/**
	 * DISCONNECTED collapses the header and fades the avatars, unless a call change is in
	 * progress; in that case it returns without refreshing the texts. CONNECTING, WAITING and
	 * CONNECTED expand the header; only CONNECTING shows the spinner and resets the timer text.
	 * SERVER_CONNECTED and TEMPORARY_DISCONNECTED leave the layout alone.
	 */
	private void updateHeaderLayout(SdkGroup sdkGroup) {
		switch (mCallState) {
			case DISCONNECTED:
				if (!isChangeCall)
				{
					mLogger.d("AnimationUtils.collapse");
					AnimationUtils.collapse(mCallHeaderView, HEADER_ANIMATION, height);
					height = 1;
					mControlsProgressBar.setVisibility(View.GONE);
					mAvatarsAndUserMenu.animate().alpha(0.f);
				}
				else return;
				break;
			case CONNECTING:
				AnimationUtils.expand(mCallHeaderView, HEADER_ANIMATION, height);
				height = 10;
				mControlsProgressBar.setVisibility(View.VISIBLE);
				mConnectedTimeCounterText.setText(R.string.zero_timer);
				mAvatarsAndUserMenu.animate().alpha(1.f);
				break;
			case WAITING:
				AnimationUtils.expand(mCallHeaderView, HEADER_ANIMATION, height);
				height =10;
				mControlsProgressBar.setVisibility(View.GONE);
				mAvatarsAndUserMenu.animate().alpha(1.f);
				break;
			case CONNECTED:
                if(isChangeCall)
                    isChangeCall=false;
                AnimationUtils.expand(mCallHeaderView, HEADER_ANIMATION, height);
                height=10;
				mControlsProgressBar.setVisibility(View.GONE);
				mAvatarsAndUserMenu.animate().alpha(1.f);
				break;
			case SERVER_CONNECTED:
			case TEMPORARY_DISCONNECTED:
				break;
		}
		updateHeaderTextState(sdkGroup, mCallState);
	}

	/**
	 * Status text by state: for DISCONNECTED or WAITING it is empty when silent and "live"
	 * otherwise; for CONNECTING it is "calling others" when silent and "joining" otherwise.
	 * CONNECTED hides the status text but keeps its space, and shows the timer. SERVER_CONNECTED
	 * returns early, leaving the texts and the pending bar unchanged.
	 */
	private void updateHeaderTextState(SdkGroup sdkGroup, CallState connectionState) {
		int resId = 0;
		boolean isMuted = !App.stateManager.isMicEnabled();
		switch (connectionState) {
			case DISCONNECTED:
			case WAITING: {
				mMuteText.setVisibility(View.GONE);
				mConnectedTimeCounterText.setVisibility(View.GONE);
				mCallStatusText.setVisibility(View.VISIBLE);
				if (isGroupSilence(sdkGroup)) {
					resId = R.string.empty_string;
				} else {
					resId = R.string.group_is_live;
				}
				break;
			}
			case CONNECTING: {
				mMuteText.setVisibility(View.GONE);
				mConnectedTimeCounterText.setVisibility(View.GONE);
				mCallStatusText.setVisibility(View.VISIBLE);
				if (isGroupSilence(sdkGroup)) {
					resId = R.string.calling_others;
				} else {
					resId = R.string.joining;
				}
				break;
			}
			case SERVER_CONNECTED:
				return;
			case CONNECTED: {
				mConnectedTimeCounterText.setVisibility(View.VISIBLE);
				mCallStatusText.setVisibility(View.INVISIBLE);
				invalidateMute(isMuted);
				break;
			}
			case TEMPORARY_DISCONNECTED:
				break;
		}
		// A resId of 0, as in CONNECTED and TEMPORARY_DISCONNECTED, clears the status text.
		if (resId != 0) {
			mCallStatusText.setText(resId);
		} else {
			mCallStatusText.setText("");
		}

		updateRequest();
	}

	/**
	 * A null or empty pending-user list hides the review bar. Requires mSdkGroup to be non-null.
	 */
	public void updateRequest() {
		if (mSdkGroup.getGroup().getPendingUsers() == null || mSdkGroup.getGroup().getPendingUsers().isEmpty()) {
			mPendingView.setVisibility(View.GONE);
		} else {
			mPendingView.setVisibility(View.VISIBLE);
			mPendingUserText.setText(getString(R.string.people_asked));
		}
	}

	private void invalidateMute(boolean isMuted) {
		// The muted label is shown only when the call is CONNECTED and the mic is off.
		if (mCallState != CallState.CONNECTED) {
			mMuteText.setVisibility(View.GONE);
		} else if (isMuted) {
			mMuteText.setVisibility(View.VISIBLE);
		} else {
			mMuteText.setVisibility(View.GONE);
		}
	}

	/**
	 * DISCONNECTED fades the button out and returns early, leaving its tint, icon and the menu
	 * unchanged. WAITING fades in immediately with the call icon. CONNECTING,
	 * TEMPORARY_DISCONNECTED and SERVER_CONNECTED fade in after CALL_BUTTON_DELAY_ANIMATION ms
	 * with the disconnect icon. CONNECTED swaps the tint and icon without changing alpha.
	 */
	private void updateCallButton(CallState state) {
		mCallState = state;
		ColorStateList backgroundTint = null;
		Drawable drawable = null;

		switch (state) {
		case DISCONNECTED: {
			showCallButton(false, 0L);
			return;
		}
		case WAITING: {
			showCallButton(true, 0L);
			backgroundTint = ContextCompat.getColorStateList(getActivity(), R.drawable.fab_group_call_none_ripple_color);
			drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_call_white);
			break;
		}
		case CONNECTING:
		case TEMPORARY_DISCONNECTED:
		case SERVER_CONNECTED:
			showCallButton(true, CALL_BUTTON_DELAY_ANIMATION);
			backgroundTint = ContextCompat.getColorStateList(getActivity(), R.drawable.fab_group_call_calling_ripple_color);
			drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_disconnect);
			break;
		case CONNECTED:
			backgroundTint = ContextCompat.getColorStateList(getActivity(), R.drawable.fab_group_call_live_ripple_color);
			drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_end);
			break;
		}

		floatingActionButton.setBackgroundTintList(backgroundTint);
		floatingActionButton.setImageDrawable(drawable);

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Receives the SDK group and call events for this fragment and translates them into
	 * updateState calls and dialogs. Its constructor casts the host activity to BaseActivity and
	 * to IBaseMediatorSupport.
	 */
	private class UiGroupsListMediator extends GroupsListMediator {

		private AlertDialog userLeftAloneDialog;

		public UiGroupsListMediator() {
			super("GroupsListMediator", (BaseActivity) getActivity(),
					(IBaseMediatorSupport) getActivity());
		}

		@Override
		public void onMicStateChanged(boolean isMute) {
			// Posted through mMainThreadHandler so that the menu refresh runs on that handler's
			// thread, not the caller's.
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshMicState();
				}
			});
		}

		@Override
		public void onUserLeftAloneChanged(boolean alone, String name) {
			// Any earlier dialog is closed first, so at most one is open. A call with alone set to
			// false only closes it.
			dismissLeftAloneDialog();
			if (alone) {
				String string = getResources().getString(R.string.user_left_alone);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setMessage(name + " " + string)
						.setPositiveButton(R.string.leave,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// "Leave" ends the call; the negative "wait" button has no
										// listener, so it only closes the dialog.
										endCall();
									}
								}).setNegativeButton(R.string.wait, null);
				AlertDialog dialog = builder.create();
                // requestFeature must come before the dialog installs its content, which
                // AlertDialog does on show, so this call sits between create and show.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				userLeftAloneDialog = dialog;
				dialog.show();
			}
		}

		private void dismissLeftAloneDialog() {
			if (userLeftAloneDialog != null) {
				if (userLeftAloneDialog.isShowing()) {
					userLeftAloneDialog.dismiss();
				}
				userLeftAloneDialog = null;
			}
		}

		@Override
		public void onTopGroupPhotoShareStateChange(boolean wasSharingPhoto,
				boolean isSharingPhoto) {
			updateTopHeader();
			// The viewer opens automatically only while the fragment is visible, a photo share has
			// started and the call is CONNECTED; the call is muted first.
			if (isVisible && isSharingPhoto && mCallState == CallState.CONNECTED) {
				mute();
				launchViewSharedMedia(mSdkGroup);
			}
		}

		@Override
		public void onTopGroupVideoShareStateChange(boolean wasSharingVideo,
				boolean isSharingVideo) {
			updateTopHeader();
			if (isVisible && isSharingVideo && mCallState == CallState.CONNECTED) {
				mute();
				launchViewSharedMedia(mSdkGroup);
			} else if (wasSharingVideo && !isSharingVideo) {
				mCallStateListener.stopShareVideo(mSdkGroup);
			}
		}

		@Override
		public void onTopGroupVideoSharePauseResume(boolean wasPaused,
				boolean isPaused) {
			updateTopHeader();
			// A resume opens the viewer under the same conditions as a new share. A pause is
			// reported to the host through stopSharingPhoto.
			if (isVisible && !isPaused && mSdkGroup.isSharingSessionStarted()
					&& mCallState == CallState.CONNECTED) {
				mute();
				launchViewSharedMedia(mSdkGroup);
			} else if (isPaused) {
				mCallStateListener.stopSharingPhoto(mSdkGroup);
			}
		}

		@Override
		public void onTopGroupUpdated(SdkGroup topGroup) {
			// Refreshes the group data without changing the call state.
			updateSdkGroup(topGroup);
		}

		@Override
		public void onGroupsSet(List<SdkGroup> groups) {

		}

		/**
		 * Only the first entry whose group id matches mSdkGroup is used. Its state comes from the
		 * previous connection state, but a non-silent group is forced to WAITING; for example, a
		 * previous CONNECTED with others online gives WAITING. The mapping runs before that
		 * override, so an unsupported state still throws. An empty list or a null mSdkGroup does
		 * nothing.
		 */
		public void onGroupsSet(final List<SdkGroup> groups,
				final Group.ConnectionState previousConnectionState)
		{
			if (groups.isEmpty())
			{
				return;
			}
			for (SdkGroup sdkGroup : groups)
			{
				if (mSdkGroup != null)
				{
					if(sdkGroup != null && sdkGroup.getGroup() != null && sdkGroup.getGroup().getGroupId().equals(mSdkGroup.getGroup().getGroupId()))
					{
						CallState internalState = getInternalStateForConnectionState(previousConnectionState);
						if (!isGroupSilence(sdkGroup)) {
							internalState = CallState.WAITING;
						}
						updateState(sdkGroup, internalState);
						break;
					}
				}
			}
		}

		@Override
		public void onFullDumpAcquired(SdkGroupsUpdate sdkGroupsUpdate) {
			Group.ConnectionState previousConnectionState = sdkGroupsUpdate
					.getConnectionState();
			List<SdkGroup> groups = sdkGroupsUpdate.getGroups();

			onGroupsSet(groups, previousConnectionState);
		}

		@Override
		public void refreshChangedGroups(List<SdkGroup> sdkGroups,
				boolean containsEmptyGroup) {
			// Only a single-group update equal to the current group is handled.
			if (mSdkGroup == null || sdkGroups == null || sdkGroups.size() != 1) {
				return;
			}
			SdkGroup sdkGroup = sdkGroups.get(0);
			if (mSdkGroup.equals(sdkGroup)) {
				// In idle states the silence check is run again: a silent group gives
				// DISCONNECTED, otherwise WAITING. During an active call only the group data is
				// refreshed.
				if (mCallState == CallState.DISCONNECTED || mCallState == CallState.WAITING) {
					boolean silence = isGroupSilence(sdkGroup);
					updateState(sdkGroup, silence ? CallState.DISCONNECTED : CallState.WAITING);
				} else {
					updateSdkGroup(sdkGroup);
				}
			}
		}

		@Override
		public void onConnectedToGroup(final SdkGroupUpdate sdkGroupUpdate) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Persists the connected group as the top group and then maps the SDK
					// connection state, all inside the posted runnable.
					App.preferenceManager.setTopGroup(sdkGroupUpdate
							.getSdkGroup());
					mCallStateListener.updateGroup(sdkGroupUpdate.getSdkGroup());
					updateState(
							sdkGroupUpdate.getSdkGroup(),
							getInternalStateForConnectionState(sdkGroupUpdate
									.getConnectionState()));
					mAvatarsAndUserMenu.setSdkGroup(sdkGroupUpdate
							.getSdkGroup());
				}
			});
		}

		@Override
		public void onLoadGroupFail() {
		}

		@Override
		public void onGroupUpdated(Group group) {

		}

		@Override
		public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {
			// For a group with others still online, an established connection leads to WAITING;
			// otherwise it leads to DISCONNECTED and the call button is disabled. A silent group
			// takes its state from the SDK's connection state instead.
			if (!isGroupSilence(sdkGroupUpdate.getSdkGroup())) {
				dismissLeftAloneDialog();
				if (mCallStateListener.isConnectionEstablished()) {
					updateState(sdkGroupUpdate.getSdkGroup(), CallState.WAITING);
				} else {
					updateState(sdkGroupUpdate.getSdkGroup(),
							CallState.DISCONNECTED);
					setUIAccordingToNetwork(false);
				}
			} else {
				updateState(
						sdkGroupUpdate.getSdkGroup(),
						getInternalStateForConnectionState(sdkGroupUpdate
								.getConnectionState()));
			}
		}

		@Override
		public void switchToSilence() {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					dismissLeftAloneDialog();
					// Only a silent group drops to DISCONNECTED. Passing SILENCE keeps mSdkGroup
					// on the last real group. If others are online, the state stays unchanged
					// here.
					if (isGroupSilence(mSdkGroup)) {
						updateState(SdkGroup.SILENCE, CallState.DISCONNECTED);
					}
				}
			});
		}

		@Override
		public void onTemporaryDisconnected(SdkGroupUpdate sdkGroupUpdate) {
			// The only reaction to a temporary disconnect is closing the left-alone dialog.
			dismissLeftAloneDialog();
		}

		@Override
		public void onTemporaryReconnecting(SdkGroupUpdate sdkGroupUpdate) {
		}

		@Override
		public void onTempDisconnectTimerTick(long millisUntilFinished) {
		}

		@Override
		public void onConnectedTimeTimerTick(final long millisSinceConnected) {
			// Forwards the tick; onTimeTimerTick posts the text update to the counter view.
			onTimeTimerTick(millisSinceConnected);
		}

		@Override
		public void onUserWasRemovedFromGroup() {
			BudAlertDialog dialog = BudAlertDialog
					.newErrorInstance(R.string.you_were_removed);
			// Both error dialogs go through the fragment's showDialog override, under their own
			// tags.
			GroupCallFragment.this.showDialog(dialog, USER_WAS_REMOVED);
		}

		@Override
		public void onGroupNotFoundError() {
			BudAlertDialog dialog = BudAlertDialog
					.newErrorInstance(R.string.group_not_found_on_server);
			GroupCallFragment.this.showDialog(dialog, GROUP_NOT_FOUND_ON_SERVER);
		}

		@Override
		public void isNetworkEnabled(boolean isNetworkEnabled) {
			setUIAccordingToNetwork(isNetworkEnabled);
		}

		@Override
		public void onLocalDump(SdkGroupsUpdate sdkGroupsUpdate) {

		}

		@Override
		public void onGroupUpdated(SdkGroup sdkGroup) {
			// Requires mSdkGroup to be non-null. Passing the current state to updateState
			// refreshes the group data without restyling anything.
			if (sdkGroup.getGroup().getGroupId()
					.equals(mSdkGroup.getGroup().getGroupId())) {
				mCallStateListener.groupName(sdkGroup.getGroup().getName());
				updateState(sdkGroup, mCallState);
			}
		}
	}

	public void isNetworkAvailable(boolean networkAvailability) {
		setUIAccordingToNetwork(networkAvailability);
	}

	/**
	 * The host is always told the network state. Offline outside TEMPORARY_DISCONNECTED, the
	 * button is disabled and given the no-network tint, with its icon and alpha left unchanged.
	 * Being online, or offline while temporarily disconnected, re-enables it and reapplies the
	 * style for the current state.
	 */
	private void setUIAccordingToNetwork(boolean networkAvailability) {
		mCallStateListener.isNetworkAvailable(networkAvailability);
		if (!networkAvailability && mCallState != CallState.TEMPORARY_DISCONNECTED) {
			floatingActionButton.setEnabled(false);
			floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.drawable.fab_group_call_no_network_ripple_color));
		} else {
			floatingActionButton.setEnabled(true);
			updateCallButton(mCallState);
		}
	}

	/**
	 * Maps each SDK connection state to a UI state: DISCONNECTING counts as DISCONNECTED, and
	 * TEMPORARY_RECONNECTING counts as TEMPORARY_DISCONNECTED. Any other value throws
	 * IllegalArgumentException, and a null argument fails at the switch with a
	 * NullPointerException.
	 */
	public static CallState getInternalStateForConnectionState(
			Group.ConnectionState connectionState) {
		CallState internalState = null;
		switch (connectionState) {
		case MEDIA_CONNECTING:
		case SERVER_CONNECTING:
		case DELAYED_CONNECTION:
			internalState = CallState.CONNECTING;
			break;
		case SERVER_CONNECTED:
			internalState = CallState.SERVER_CONNECTED;
			break;
		case CONNECTED:
			internalState = CallState.CONNECTED;
			break;
		case DISCONNECTED:
		case DISCONNECTING:
			internalState = CallState.DISCONNECTED;
			break;
		case TEMPORARY_DISCONNECTED:
		case TEMPORARY_RECONNECTING:
			internalState = CallState.TEMPORARY_DISCONNECTED;
			break;
		default:
			throw new IllegalArgumentException("state " + connectionState
					+ " is not supported");
		}
		return internalState;
	}
}
