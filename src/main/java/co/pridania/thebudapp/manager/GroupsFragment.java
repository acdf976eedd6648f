/*
 * Shows the current ("top") group in a header view and the other groups in a swipeable recycler
 * list, with a side drawer whose menu depends on whether the top group is the silence group. User
 * taps pass guards first: the system-blocked check, the temporary-disconnect check and a 500 ms
 * click debounce. A group switch then reorders the local list mSdkGroups, saves the top group and
 * list through App.preferenceManager, and sends the PureMVC notifications "StartGroupDisconnect"
 * and "StartGroupConnect". SDK updates come back through the inner UiGroupsListMediator, which is
 * created and subscribed in onStart and unsubscribed in onStop, and which redraws the header, list
 * rows and drawer. onViewCreated builds the views and adapters that onResume and every mediator
 * callback use, and a media service bound in onStart is told the new top group on each switch.
 */
package co.pridania.thebudapp.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.IGroupsListCallback;
import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.api.mediators.ui.GroupsListMediator;
import co.pridania.thebudapp.customized.DrawerLayout;
import co.pridania.thebudapp.customized.onboarding.ToolTipRelativeLayout;
import co.pridania.thebudapp.customized.swipe.SwipeLayout;
import co.pridania.thebudapp.model.NavDrawerItem;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.activity.CreateManageGroupActivity;
import co.pridania.thebudapp.ui.activity.PlusBudActivity;
import co.pridania.thebudapp.ui.activity.SettingsActivity;
import co.pridania.thebudapp.ui.activity.ShareMediaActivity;
import co.pridania.thebudapp.ui.activity.ViewSharedMediaActivity;
import co.pridania.thebudapp.ui.adapter.GroupsAdapter;
import co.pridania.thebudapp.ui.adapter.NavDrawerListAdapter;
import co.pridania.thebudapp.ui.component.ConstantDurationSmoothScrollingLinearLayoutManager;
import co.pridania.thebudapp.ui.component.GroupsList;
import co.pridania.thebudapp.ui.component.TopGroupView;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;
import co.pridania.thebudapp.ui.dialog.InviteFriendsDialog;
import co.pridania.thebudapp.ui.dialog.ReinvitePendingsDialog;
import co.pridania.thebudapp.ui.fragment.BaseFragmentExtension;
import co.pridania.thebudapp.ui.interfaces.RecyclerViewItemCloser;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SwitchGroupActionData;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.util.ConfigurationConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Groups screen fragment. The list adapter's row 0 is not a group, so row n shows mSdkGroups.get(n
 * - 1); every add, remove or replace in mSdkGroups is followed by an adapter notify shifted by
 * one.
 */
public class GroupsFragment extends BaseFragmentExtension {

    /**
     * Request codes handed to startActivityForResult; onActivityResult compares them to decide
     * whether to recheck the connection, scroll to top, refresh the background or show a media
     * share error.
     */
    private static final int SETTINGS = 6524;
    public static final int MANAGE_GROUP = 1125;
    private static final int NEW_GROUP = 3684;
    private static final int MEDIA_SHARE = 2687;
    private static final int VIEW_SHARED_IMAGE = 9457;
    private static final int PLUS_BUD_RESULT = 9457;

    /**
     * Fragment-manager tags for the dialogs this screen shows.
     */
    private static final String USER_WAS_REMOVED = "USER_WAS_REMOVED";
    private static final String GROUP_NOT_FOUND_ON_SERVER = "GROUP_NOT_FOUND_ON_SERVER";
    private static final String REINVITE_MULTIPLE_USERS = "REINVITE_MULTIPLE_USERS";
    private static final String INVITE_FRIENDS = "INVITE_FRIENDS";

    private GroupsList mGroupsList;
    private GroupsAdapter mGroupsAdapter;
    private TopGroupView mTopGroupView;
    private ToolTipRelativeLayout mTooltipContainer;
    /**
     * Groups other than the top group, in display order, starting from the stored list. The same
     * list object is given to the adapter and is edited in place during a switch; onGroupsSet
     * replaces it with a new one.
     */
    private List<SdkGroup> mSdkGroups = App.preferenceManager.getGroupsList();

    /**
     * Debounce deadline shared by the leave button and group taps. A tap at or before this time is
     * dropped, and each accepted tap moves it 500 ms ahead: accepted at 1000 means taps up to 1500
     * are ignored and one at 1501 goes through.
     */
    private long mNextActionAllowedNotEarlierThan = 0;
    private GroupsListMediator mMediator;

    /**
     * Raised in onPause and set by onActivityResult for every request except MANAGE_GROUP;
     * onResume reads it to scroll the list back to its first row.
     */
    private boolean mScrollToTopNeeded;
    private LinearLayoutManager mGroupsLayoutManager;

    private boolean mIsRefreshNeeded = true;
    /**
     * Set only when Settings returns; onResume then calls refreshMainBackground, which clears it
     * again.
     */
    private boolean mBackgroundRefreshNeeded;

    /**
     * A new connection object is made on each onStart, and onStop unbinds that same object.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Null until the service connects and again after it disconnects, so the group switch checks
     * for null before using it.
     */
    private MediaServiceBinder mMediaBinder;


    //--------------------------------------------------------------------------------------------
    // side encroaching menu
    //--------------------------------------------------------------------------------------------

    private String[] navMenuTitles;
    /**
     * Two drawer menus: the plain one for the silence group and the "connected" one for a real top
     * group. Both adapters are built once in onViewCreated, and refreshDrawer and onGroupsSet
     * switch between them.
     */
    private String[] navMenuTitlesConnected;
    private TypedArray navMenuIcons;
    private TypedArray navMenuIconsConnected;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavDrawerListAdapter adapter;
    private NavDrawerListAdapter adapterConnected;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private ArrayList<NavDrawerItem> navDrawerItemsConnected;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.groups_fragment, container, false);
    }

    @Override
    public View getRootContainerForClickListening() {
        return mainContainer;
    }

    @Override public View getStubViewForFocusClear() {
        return mainContainer.findViewById(R.id.stub_view_for_focus);
    }

    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts the service if it is not running. When it connects, the binder
        // is kept here and also given to the App so other screens can reach it.
        Intent serviceIntent = new Intent(getActivity(), MediaService.class);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mMediaBinder = (MediaServiceBinder) service;
                ((App) getActivity().getApplication()).setMediaServiceBinder(mMediaBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mMediaBinder = null;
            }
        };
        getActivity().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // A fresh mediator is built on every start, because its constructor needs the attached
        // activity; it must subscribe before SDK callbacks can reach this fragment.
        mMediator = initGroupsListMediator();
        mMediator.subscribeToCallbacks();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding mirrors the bind in onStart; Android throws IllegalArgumentException if the
        // connection was never bound.
        getActivity().unbindService(mServiceConnection);
        mMediator.unsubscribeFromCallbacks();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Raising both flags on pause makes the next onResume reload the groups and return the
        // list to the top.
        mIsRefreshNeeded = true;
        mScrollToTopNeeded = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer is closed without animation, so a returning user sees the list rather than a
        // drawer left open.
        mDrawerLayout.closeDrawerNoAnimation(mDrawerList);

        // mIsRefreshNeeded starts set and is set again in onPause, so every resume reloads (the
        // first one too, so that a screen opened during a call shows it): first a local dump, then
        // a full request when the core mediator asks for one.
        if (mIsRefreshNeeded) {
            mLogger.d("requesting local dump");
            // The local dump arrives through a listener and is passed to the mediator registered
            // as "GroupsListMediator", which redraws the header and list.
            getSdkProxy().sdkGroupsLocalDump(new ISdkProxy.onSdkGroupsDumpReceivedListener() {
                @Override
                public void onGroupsDumpReceived(SdkGroupsUpdate groupsUpdate) {
                    getCoreGroupsMediator().onFullDumpAcquired(groupsUpdate);
                }
            });

            // The full request goes out as a notification marked as system-triggered, and only
            // when the core mediator reports that a full refresh is needed.
            if (getCoreGroupsMediator().isFullRefreshNeeded()) {
                mLogger.d("requesting full dump");
                getFacade().sendNotification("GroupListRequest", ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER);
            }
        }

        if (mScrollToTopNeeded) {
            // The scroll is posted with a 250 ms delay on mainContainer rather than run at once;
            // nothing here clears the flag, so only onActivityResult can lower it.
            mainContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    smoothScrollListToTop();
                }
            }, 250);
        }
        if (mBackgroundRefreshNeeded) {
            refreshMainBackground();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In this code it only clears mBackgroundRefreshNeeded.
        refreshMainBackground();

        mTooltipContainer = (ToolTipRelativeLayout) mainContainer.findViewById(R.id.tooltip_relative_layout);
        mGroupsList       = (GroupsList) mainContainer.findViewById(R.id.groups_list);

        //initializing side menu and collecting resources

        navMenuTitles          = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuTitlesConnected = getResources().getStringArray(R.array.nav_drawer_items_connected);
        navMenuIcons           = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        navMenuIconsConnected  = getResources().obtainTypedArray(R.array.nav_drawer_icons_connected);

        mDrawerLayout = (DrawerLayout) mainContainer.findViewById(R.id.drawer_layout);
        mDrawerList   = (ListView) mainContainer.findViewById(R.id.navList);

        navDrawerItems          = new ArrayList<>();
        for (int i = 0; i < navMenuTitles.length; i++) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
        }
        navMenuIcons.recycle();
        navDrawerItemsConnected = new ArrayList<>();
        for (int i = 0; i < navMenuTitlesConnected.length; i++) {
            navDrawerItemsConnected.add(new NavDrawerItem(navMenuTitlesConnected[i], navMenuIconsConnected.getResourceId(i, -1)));
        }
        // With fast camera access on, the plain menu is replaced by a copy of the connected items,
        // so both adapters show the same five entries.
        if (ConfigurationConstants.FAST_CAMERA_ACCESS_ON) {
            navDrawerItems.clear();
            navDrawerItems.addAll(navDrawerItemsConnected);
        }
        navMenuIconsConnected.recycle();

        adapter          = new NavDrawerListAdapter(mainContainer.getContext(), navDrawerItems);
        adapterConnected = new NavDrawerListAdapter(mainContainer.getContext(), navDrawerItemsConnected);

        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Click routing: a blocked system only shows progress. A silence top group without
                // fast camera access uses the three-entry menu (new group, settings, share). Every
                // other case uses the five-entry menu: media, manage, new group, settings, share.
                // Positions missing from a switch do nothing.
                if (isSystemBlocked()) {
                    onUserClickInBlockedState();
                }else if(!ConfigurationConstants.FAST_CAMERA_ACCESS_ON && App.preferenceManager.getTopGroup().isSilenceGroup()){
                    switch (position) {
                        case 0:
                            launchNewGroupActivity();
                            break;
                        case 1:
                            launchSettings();
                            break;
                        case 2:
                            Utils.showCustomizedShareDialog(getActivity());
                            break;
                    }
                }else {
                    switch (position) {
                        case 0:
                            SdkGroup sdkGroup;
                            // with fast camera access and no top group, the first group of the
                            // stored list is used; with no stored group either, nothing is shared
                            if (ConfigurationConstants.FAST_CAMERA_ACCESS_ON && App.preferenceManager.getTopGroup().isSilenceGroup()) {
                                if (App.preferenceManager.getGroupsList().isEmpty()) {
                                    break;
                                }
                                sdkGroup = App.preferenceManager.getGroupsList().get(0);
                            }else{
                                sdkGroup = App.preferenceManager.getTopGroup();
                            }

                            // If the group already has a running photo or a running or paused
                            // video share, the viewer opens instead of a new share; otherwise the
                            // share screen opens with the enum constant at ordinal 1.
                            if(sdkGroup.hasRunningSharedPhoto() || sdkGroup.hasRunningOrPausedSharedVideo()){
                                launchViewSharedMedia(sdkGroup);
                            }else{
                                launchShareMedia(sdkGroup, ShareMediaActivity.Mode.values()[1]);
                            }

                            break;
                        case 1:
                            launchManageTopGroup();
                            break;
                        case 2:
                            launchNewGroupActivity();
                            break;
                        case 3:
                            launchSettings();
                            break;
                        case 4:
                            Utils.showCustomizedShareDialog(getActivity());
                            break;

                    }
                }
            }
        });

        mTopGroupView = (TopGroupView) mainContainer.findViewById(R.id.group_list_header);
        mTopGroupView.setLogoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo toggles scrolling. If the first attached row is scrolled off its edge
                // or is not adapter position 0, the list goes to the top; when it already sits
                // exactly at the top, the list goes to the bottom.
                View child = mGroupsList.getChildAt(0);

                if (child.getY() != 0 || mGroupsList.getChildPosition(child) > 0) {
                    smoothScrollListToTop();
                } else {
                    smoothScrollListToBottom();
                }
            }
        });
        mTopGroupView.setKeyboardManager(this);
        mTopGroupView.setToolTipContainer(mTooltipContainer);
        mTopGroupView.setHeaderActionsListener(new TopGroupView.HeaderActionsListener() {
            @Override
            public void onDrawerButtonClicked() {
                // With the silence group the drawer always opens. Otherwise it opens only when the
                // stored state is SERVER_CONNECTED or CONNECTED, and a tap in any other state is
                // ignored.
                if (mTopGroupView.getSdkGroup().isSilenceGroup()) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    Group.ConnectionState state = App.preferenceManager.getConnectionState();
                    if (state == Group.ConnectionState.SERVER_CONNECTED || state == Group.ConnectionState.CONNECTED) {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            }

            @Override
            public void onExpandButtonClicked() {
                SdkGroup sdkGroup = App.preferenceManager.getTopGroup();
                launchViewSharedMedia(sdkGroup);
            }

            @Override
            public void onStartMediaShareButtonClicked() {
                SdkGroup sdkGroup = App.preferenceManager.getTopGroup();
                // With fast camera access the share opens in CAMERA mode, otherwise in LIVE_VIDEO
                // mode.
                launchShareMedia(sdkGroup, ConfigurationConstants.FAST_CAMERA_ACCESS_ON ?
                        ShareMediaActivity.Mode.CAMERA : ShareMediaActivity.Mode.LIVE_VIDEO);
            }

            @Override
            public boolean onLeaveButtonClicked() {
                if (isSystemBlocked()) {
                    onUserClickInBlockedState();
                } else {
                    long now = System.currentTimeMillis();
                    if (now <= mNextActionAllowedNotEarlierThan) {
                        mLogger.w("blocking click on leave");
                        return false;
                    }
                    mNextActionAllowedNotEarlierThan = now + 500L;

                    SdkGroup topGroup = mTopGroupView.getSdkGroup();
                    App.preferenceManager.setTopGroup(topGroup);

                    IGroupsListCallback mediator = (IGroupsListCallback) getFacade().retrieveMediator("GroupsListMediator");
                    mediator.switchToSilence();
                    return true;
                }
                return false;
            }

            @Override
            public void onManageButtonClicked() {
                launchManageTopGroup();
            }

            @Override
            public void onImageShareButtonClicked() {
                SdkGroup sdkGroup = App.preferenceManager.getTopGroup();
                //top group has running photo or video share, open already started media share activity
                if(sdkGroup.hasRunningSharedPhoto() || sdkGroup.hasRunningOrPausedSharedVideo()){
                    launchViewSharedMedia(sdkGroup);
                }else{
                    launchShareMedia(sdkGroup, ShareMediaActivity.Mode.PHOTOS);
                }


            }

            @Override
            public void onPlusBudClicked(GroupId topGroup) {
                launchPlusBud(topGroup);
            }
        });

        // Rows scroll over a constant 200 duration. The extra layout space equals the screen
        // height, so rows up to one screen beyond the visible area are laid out in advance.
        mGroupsLayoutManager = new ConstantDurationSmoothScrollingLinearLayoutManager(getActivity(), 200) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return getResources().getDisplayMetrics().heightPixels;
            }
        };
        mGroupsList.setLayoutManager(mGroupsLayoutManager);
        // Tells RecyclerView that adapter changes do not change the list's own size, so it skips a
        // full relayout of its parent.
        mGroupsList.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = mGroupsList.getItemAnimator();
        // The scroll to top after a switch waits for one add plus one remove animation: with 120
        // ms each it starts 240 ms after the tap.
        final long animationsLength = itemAnimator.getAddDuration() + itemAnimator.getRemoveDuration();

        mGroupsAdapter = new GroupsAdapter();
        mGroupsAdapter.setSdkGroups(mSdkGroups);
        mGroupsAdapter.setTooltipContainer(mTooltipContainer);
        mGroupsAdapter.setGroupClickListener(new GroupsAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClicked(final View groupView, final SdkGroup sdkGroup, final int position) {
                // Checks run in order. A temporary disconnect switches to silence and shows a
                // network message; a blocked system shows progress; a group whose only user is the
                // current one opens the invite dialog; a group with only pending users opens the
                // reinvite dialog. Only otherwise does the switch run.
                if (isInTemporaryDisconnect()) {
                    CoreGroupsMediator mediator = getCoreGroupsMediator();
                    mediator.switchToSilence();
                    mediator.showNetworkUnavailableMessage();
                } else if (isSystemBlocked()) {
                    onUserClickInBlockedState();
                } else if (sdkGroup.getGroup().getUsers().size() == 1) {
                    InviteFriendsDialog inviteFriendsDialog = InviteFriendsDialog.newInstance(sdkGroup);
                    inviteFriendsDialog.show(getFragmentManager(), INVITE_FRIENDS);
                } else if (Utils.onlyPendingUsersInGroup(sdkGroup)) {
                    ReinvitePendingsDialog reinvitePendingsDialog = ReinvitePendingsDialog.newInstance(sdkGroup);
                    reinvitePendingsDialog.show(getFragmentManager(), REINVITE_MULTIPLE_USERS);
                } else {
                    long now = System.currentTimeMillis();
                    if (now <= mNextActionAllowedNotEarlierThan) {
                        mLogger.w("blocking click on group");
                        return;
                    }

                    mNextActionAllowedNotEarlierThan = now + 500L;
                    App.preferenceManager.setTapToConnectHintShouldBeShown(false);

                    // The adapter position is one past the list index because row 0 is not a
                    // group: tapping row 1 removes mSdkGroups element 0.
                    SdkGroup groupToConnectTo = mSdkGroups.remove(position - 1);

                    // mute the mic if the group is joined in a muted state
                    if(groupToConnectTo.getGroup().getUserJoinsAsMutedState() != Group.UserJoinsInMuteState.UNMUTED_STATE){
                        getSdkProxy().setMicEnabled(false);
                    }

                    //go to fullscreen when the selected group has a shared photo
                    //or a running, not paused video share
                    boolean shouldGoToFullscreen = groupToConnectTo.hasRunningSharedPhoto();
                    shouldGoToFullscreen = shouldGoToFullscreen || (groupToConnectTo.hasRunningOrPausedSharedVideo() &&
                            !groupToConnectTo.getSharedMediaInfo().isPaused());

                    // A group showing shared media skips the connecting UI and the scroll and
                    // opens the viewer at the end instead. Its callbacks are unsubscribed first,
                    // so header and list updates stop until onStart subscribes a fresh mediator.
                    boolean isConnectingToSelectedGroup = !shouldGoToFullscreen;

                    if(shouldGoToFullscreen){
                        mMediator.unsubscribeFromCallbacks();
                    }

                    // The removal is announced at the tapped adapter position, which matches the
                    // list index removed above.
                    mGroupsAdapter.notifyItemRemoved(position);
                    mGroupsAdapter.closeItem(mGroupsAdapter.getItemId(groupToConnectTo));

                    // The header still holds the old top group here. If it is the silence group,
                    // nothing is disconnected or put back in the list.
                    SdkGroup groupToDisconnectFrom = mTopGroupView.getSdkGroup();

                    SwitchGroupActionData switchGroupData = new SwitchGroupActionData();
                    fillSwitchGroupData(groupToDisconnectFrom, groupToConnectTo, switchGroupData);
                    if (!groupToDisconnectFrom.isSilenceGroup()) {
                        // Keeps the old top group in the list only once: a stale copy is logged
                        // and removed before it is reinserted.
                        if (mSdkGroups.contains(groupToDisconnectFrom)) {
                            mLogger.w("in onGroupClicked group to disconnect was in list, dumping");
                            mLogger.w(String.format("local topGroup=%s, groups=%s", mTopGroupView.getSdkGroup(), mSdkGroups));
                            mSdkGroups.remove(groupToDisconnectFrom);
                        }
                        // The old top group goes to index 0, which is adapter row 1;
                        // onGroupPushedInFromTop announces that insert.
                        mSdkGroups.add(0, groupToDisconnectFrom);

                        if(isConnectingToSelectedGroup){
                            onGroupPushedInFromTop();
                        }

                        // The disconnect notification goes out before the connect notification,
                        // and both carry the same data with both group ids.
                        getFacade().sendNotification("StartGroupDisconnect", switchGroupData);
                    }

                    if(mMediaBinder != null){
                        mMediaBinder.setTopGroup(groupToConnectTo);
                    }

                    // Top group and list are saved before "StartGroupConnect" is sent.
                    App.preferenceManager.setTopGroup(groupToConnectTo);
                    App.preferenceManager.setGroupsList(mSdkGroups);

                    if(isConnectingToSelectedGroup) {
                        // The header shows SERVER_CONNECTING at once. refreshDrawer then picks the
                        // connected menu and locks the drawer unless the stored state is already
                        // SERVER_CONNECTED or CONNECTED.
                        mTopGroupView.setGroupAndState(groupToConnectTo, Group.ConnectionState.SERVER_CONNECTING);
                        refreshDrawer();
                    }
                    getFacade().sendNotification("StartGroupConnect", switchGroupData);

                    if(isConnectingToSelectedGroup) {
                        // Delayed by the add and remove animation time so the scroll starts after
                        // the row moves.
                        mGroupsList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                smoothScrollListToTop();
                            }
                        }, animationsLength);
                    }
                    if(shouldGoToFullscreen){
                        launchViewSharedMedia(groupToConnectTo);
                    }
                }
            }

            @Override
            public void onGroupMoreClicked(View moreButton, SdkGroup sdkGroup) {
                if (isSystemBlocked()) {
                    onUserClickInBlockedState();
                } else {
                    launchManageGroupActivity(sdkGroup);
                    mGroupsAdapter.closeItemSilently(mGroupsAdapter.getItemId(sdkGroup));
                }
            }
        });
        mGroupsAdapter.setFooterActionsListener(new GroupsAdapter.FooterActionsListener() {
            @Override
            public void onNewGroupClicked() {
                if (isSystemBlocked()) {
                    onUserClickInBlockedState();
                } else {
                    launchNewGroupActivity();
                }
            }
        });
        mGroupsList.setAdapter(mGroupsAdapter);
        mGroupsAdapter.setItemCloser(new RecyclerViewItemCloser() {
            @Override
            public void closeItem(int itemId) {
                // Looks for an attached row whose item container tag equals itemId; the tag must
                // hold an Integer, or the int cast fails. A matching row is closed only when it is
                // open on its left edge, and the search then stops.
                for (int i = 0; i < mGroupsList.getChildCount(); i++) {
                    View child = mGroupsList.getChildAt(i);
                    View itemContainer = child.findViewById(R.id.group_list_item_container);

                    if (itemContainer != null && itemId == (int) itemContainer.getTag()) {
                        child = (SwipeLayout) child;
                        SwipeLayout swipeLayout = (SwipeLayout) child;
                        if (swipeLayout.getOpenStatusWithEdge().second == SwipeLayout.DragEdge.Left) {
                            swipeLayout.close(true);
                        }
                        return;
                    }
                }

                // No attached row matched, so the adapter's record of open items is checked
                // instead, and the item is closed only if it is open on its left edge.
                if (mGroupsAdapter.getOpenItems().get(itemId) == SwipeLayout.DragEdge.Left) {
                    mGroupsAdapter.closeItem(itemId);
                }
            }
        });
        mTopGroupView.setmGlobalAnimationListener(new TopGroupView.GlobalAnimationListener() {
            @Override
            public void onAnimationEnd() {
                // When a header animation ends, the connection is rechecked so a lost connection
                // shows its label and disables input.
                checkConnectionAndSetUI();
            }
        });
        // The header is stretched when no groups are stored and collapsed otherwise.
        mTopGroupView.stretchOrCollapse(!App.preferenceManager.areGroupsAvailable());
    }

    /**
     * The group travels in the "MANAGED_GROUP" extra, and the result comes back under
     * MANAGE_GROUP.
     */
    private void launchManageGroupActivity(SdkGroup sdkGroup) {
        Intent intent = new Intent(getActivity(), CreateManageGroupActivity.class);
        intent.putExtra("MANAGED_GROUP",sdkGroup);
        startActivityForResult(intent, MANAGE_GROUP);
        getActivity().overridePendingTransition(R.anim.activity_change_open_slide_from_right, R.anim.activity_change_close);
    }

    private void launchManageTopGroup(){
        Intent intent = new Intent(getActivity(), CreateManageGroupActivity.class);

        // The group sent to the manage screen is built from the stored top group through the
        // SdkGroup constructor.
        SdkGroup topGroup = new SdkGroup(App.preferenceManager.getTopGroup());

        //if current user is not in the online members list of the copied group, add it there
        UserId currentUser = App.preferenceManager.getCurrentUser().getUserId();
        List<OnlineUserId> onlineUsers = topGroup.getOnlineUserIds();
        // If the current user is not among the online ids, an OnlineUserId made from its
        // identifier alone is added, so the manage screen sees the current user online.
        if(!onlineUsers.contains(currentUser)){
            OnlineUserId idWithoutMasterKey = new OnlineUserId(currentUser.getIdentifier());
            onlineUsers.add(idWithoutMasterKey);
        }

        intent.putExtra("MANAGED_GROUP", topGroup);
        startActivityForResult(intent, MANAGE_GROUP);
        getActivity().overridePendingTransition(R.anim.activity_change_open_slide_from_right, R.anim.activity_change_close);
    }

    /**
     * Opening the manage screen with no "MANAGED_GROUP" extra is what sets it up to create a
     * group.
     */
    private void launchNewGroupActivity() {
        Intent intent = new Intent(getActivity(), CreateManageGroupActivity.class);
        startActivityForResult(intent, NEW_GROUP);
    }

    private void launchSettings(){
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivityForResult(intent, SETTINGS);
    }

    private void onGroupPushedInFromTop() {
        // Index 0 must hold the group just pushed down from the header. Its row opens on the left
        // edge only if someone other than the current user is online: [] stays closed, [me] stays
        // closed, and [me, other] opens.
        SdkGroup groupToEnter = mSdkGroups.get(0);

        if (!groupToEnter.getOnlineUserIds().isEmpty() &&
                (groupToEnter.getOnlineUserIds().size() != 1 ||
                !groupToEnter.getOnlineUserIds().get(0).equals(App.preferenceManager.getCurrentUser().getUserId())))
        {
            mGroupsAdapter.openItem(groupToEnter, SwipeLayout.DragEdge.Left);
        }

        // The new row is adapter position 1, and the row that was first before the insert, now at
        // position 2, is redrawn.
        mGroupsAdapter.notifyItemInserted(1);
        mGroupsAdapter.notifyItemChanged(2);
    }

    /**
     * The group goes in "SDK_GROUP" and the mode in "MEDIA_SHARE_MODE". The MEDIA_SHARE request
     * code lets onActivityResult show a share error.
     */
    public void launchShareMedia(SdkGroup sdkGroup, ShareMediaActivity.Mode shareMediaActivityMode){
        Intent intent = new Intent(getActivity(), ShareMediaActivity.class);
        intent.putExtra("SDK_GROUP", sdkGroup);
        intent.putExtra("MEDIA_SHARE_MODE", shareMediaActivityMode);
        startActivityForResult(intent, MEDIA_SHARE);
    }

    /**
     * Opens the viewer for the group's shared media; the group goes in the "SDK_GROUP" extra.
     */
    public void launchViewSharedMedia(SdkGroup groupToConnectTo) {
        Intent i = new Intent(GroupsFragment.this.getActivity(), ViewSharedMediaActivity.class);
        i.putExtra("SDK_GROUP", groupToConnectTo);
        startActivityForResult(i, VIEW_SHARED_IMAGE);
    }

    /**
     * The group id is wrapped in a Bundle under "group_id".
     */
    public void launchPlusBud(GroupId groupId) {
        Intent i = new Intent(GroupsFragment.this.getActivity(), PlusBudActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("group_id", groupId);
        i.putExtras(b);
        startActivityForResult(i, PLUS_BUD_RESULT);
    }

    private void smoothScrollListToTop() {
        mGroupsList.smoothScrollToPosition(0);
    }

    private void smoothScrollListToBottom() {
        mGroupsList.smoothScrollToPosition(mGroupsAdapter.getItemCount());
    }

    /**
     * Fills the given object in place with the disconnect id first and the connect id second.
     */
    private void fillSwitchGroupData(SdkGroup groupToDisconnectFrom, SdkGroup groupToConnectTo, SwitchGroupActionData out_switchGroupData) {
        out_switchGroupData.setDisconnectGroupId(groupToDisconnectFrom.getGroup().getGroupId());
        out_switchGroupData.setConnectGroupId(groupToConnectTo.getGroup().getGroupId());
    }

    private GroupsListMediator initGroupsListMediator() {
        return new UiGroupsListMediator();
    }

    private ISdkProxy getSdkProxy() {
        // Both lookups go through the PureMVC facade by registered name, and the result is cast to
        // the expected type.
        return (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
    }

    private CoreGroupsMediator getCoreGroupsMediator() {
        // Uses the same name string that UiGroupsListMediator passes to its base constructor.
        return (CoreGroupsMediator) getFacade().retrieveMediator("GroupsListMediator");
    }

    @Override
    protected TextView getNotificationView() {
        return (TextView) mainContainer.findViewById(R.id.notification_from_top_text);
    }

    private void refreshMainBackground() {
        // In this code, refreshing the background only clears the pending flag.
        mBackgroundRefreshNeeded = false;
    }

    // drawer lock modes: 0 - unlocked, 1 - locked closed
    private void refreshDrawer(){
        // Silence group: the drawer is unlocked and shows the plain menu. Real top group: the
        // drawer shows the connected menu, unlocked only for SERVER_CONNECTED or CONNECTED and
        // locked closed otherwise.
        if(mTopGroupView.getSdkGroup().isSilenceGroup()) {
            mDrawerLayout.setDrawerLockMode(0);
            mDrawerList.setAdapter(adapter);
        }else{
            mDrawerList.setAdapter(adapterConnected);
            Group.ConnectionState state = App.preferenceManager.getConnectionState();
            if(state == Group.ConnectionState.SERVER_CONNECTED || state == Group.ConnectionState.CONNECTED){
                mDrawerLayout.setDrawerLockMode(0);
            }else{
                mDrawerLayout.setDrawerLockMode(1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the manage screen or settings return, the connection is rechecked.
        if(requestCode == MANAGE_GROUP || requestCode == SETTINGS){
            checkConnectionAndSetUI();
        }
        // Both flags are overwritten on every result: any code except MANAGE_GROUP asks for a
        // scroll to top, and only SETTINGS asks for a background refresh.
        mScrollToTopNeeded = requestCode != MANAGE_GROUP;
        mBackgroundRefreshNeeded = requestCode == SETTINGS;
        if(requestCode == MEDIA_SHARE) {
            // A share screen that returns canceled with data passes its error text in
            // "MEDIA_SHARE_ERROR", and the mediator shows it.
            if(resultCode == Activity.RESULT_CANCELED && data != null){
                mMediator.showMessage(data.getStringExtra("MEDIA_SHARE_ERROR"));
            }
        }
    }

    private boolean isSystemBlocked() {
        return getSdkProxy().systemIsBlockedForExternalEvents();
    }

    private boolean isInTemporaryDisconnect() {
        return App.preferenceManager.getConnectionState() == Group.ConnectionState.TEMPORARY_DISCONNECTED;
    }

    private void onUserClickInBlockedState() {
        // Shows the progress state, then registers a one-time command for
        // "SdkUserSessionRestartFailed". The command removes itself before showing the error from
        // the SdkErrorMessage in the notification body.
        mMediator.actionInProgressForceDisplay();
        getFacade().registerCommand("SdkUserSessionRestartFailed", new SimpleCommand() {
            @Override
            public void execute(INotification notification) {
                getFacade().removeCommand("SdkUserSessionRestartFailed");
                getCoreGroupsMediator().showNetworkErrorMessageFromError((SdkErrorMessage) notification.getBody());
            }
        });
    }

    private void checkConnectionAndSetUI(){
        // Only RESTARTING_CONNECTION and NO_CONNECTION change the UI, by showing a waiting label
        // and disabling input; other states leave it as it is, and re-enabling comes through the
        // mediator's isNetworkEnabled.
        ISdkProxy.ServiceConnectionState connectionState = getConnectionState();
        if(connectionState == ISdkProxy.ServiceConnectionState.RESTARTING_CONNECTION ||
                connectionState == ISdkProxy.ServiceConnectionState.NO_CONNECTION){
            showWaitingConnectionLabel(connectionState);
            setUIAccordingToNetworkState(false);
        }
    }

    private void showWaitingConnectionLabel(ISdkProxy.ServiceConnectionState state) {
        BudNotificationData data = new BudNotificationData();
        data.setIsProgress(true);
        // NO_CONNECTION shows the waiting text and RESTARTING_CONNECTION the connecting text; both
        // are shown as progress.
        switch (state) {
            case NO_CONNECTION:
                data.setText(getString(R.string.waiting_for_connection));
                break;
            case RESTARTING_CONNECTION:
                data.setText(getString(R.string.connecting_dots));
                break;
        }

        showNotification(data);
    }

    private void setUIAccordingToNetworkState(boolean isNetworkEnabled) {
        // Disables drawer clicks and tells the adapter the network state, then redraws the list
        // through the adapter's UI-thread notify.
        mDrawerList.setEnabled(isNetworkEnabled);
        mGroupsAdapter.isNetworkEnabled(isNetworkEnabled);
        mGroupsAdapter.notifyDataSetChangedInUiThread();
    }

    private ISdkProxy.ServiceConnectionState getConnectionState() {
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        return sdkProxy.sdkServiceConnectionState();
    }

    private class UiGroupsListMediator extends GroupsListMediator {
        /**
         * Calls getActivity(), so it must be built while the fragment is attached, as onStart
         * does.
         */
        public UiGroupsListMediator() {
            super("GroupsListMediator", (BaseActivity) GroupsFragment.this.getActivity(), GroupsFragment.this);
        }

        @Override
        public void onMicStateChanged(final boolean isMicEnabled) {
            // Posted to the main thread before the header view is touched.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTopGroupView.onMicStateChanged(isMicEnabled);
                }
            });
        }

        @Override
        public void onTopGroupPhotoShareStateChange(boolean periodicalUpdate, boolean isSharingPhoto) {
            // When a photo share starts in the top group, the group is muted and the viewer opens;
            // an ended share does nothing.
            if (isSharingPhoto) {
                mute();
                SdkGroup sdkGroup = App.preferenceManager.getTopGroup();
                launchViewSharedMedia(sdkGroup);
            }
        }

        @Override
        public void onTopGroupVideoShareStateChange(boolean periodicalUpdate, boolean isSharingVideo) {
            // Same as photo shares: a started video share mutes and opens the viewer.
            if (isSharingVideo) {
                mute();
                SdkGroup sdkGroup = App.preferenceManager.getTopGroup();
                launchViewSharedMedia(sdkGroup);
            }
        }

        @Override
        public void onTopGroupVideoSharePauseResume(boolean wasPaused, boolean isPaused) {
            SdkGroup sdkGroup = App.preferenceManager.getTopGroup();
            // Opens the viewer only when a video is resumed, not paused, and its sharing session
            // has started.
            if (!isPaused && sdkGroup.isSharingSessionStarted()) {
                mute();
                launchViewSharedMedia(sdkGroup);
            }
        }

        @Override
        public void onLoadGroupFail() {
        }

        @Override
        public void onUserLeftAloneChanged(boolean userLeftAlone, String mediaSetName) {

        }

        @Override
        public void onTopGroupUpdated(final SdkGroup sdkGroup) {
            // Redrawn on the main thread with the stored connection state, not one carried by the
            // update.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTopGroupView.setGroupAndState(sdkGroup, App.preferenceManager.getConnectionState());
                }
            });
        }

        @Override
        public void onGroupsSet(List<SdkGroup> sdkGroups) {
            // Replaces the list object that the fragment and adapter use. onBeforeBigUpdate runs
            // before the new list is set, and the drawer menu is chosen afterwards on the main
            // thread from the header's group.
            mSdkGroups = sdkGroups;
            mGroupsAdapter.onBeforeBigUpdate();
            mGroupsAdapter.setSdkGroups(mSdkGroups);
            mTopGroupView.stretchOrCollapse(false);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTopGroupView.refreshTipsAndContainerVisibility();
                    if(mTopGroupView.getSdkGroup().isSilenceGroup()) {
                        mDrawerList.setAdapter(adapter);
                    }else{
                        mDrawerList.setAdapter(adapterConnected);
                    }
                }
            });
        }

        @Override
        public void onFullDumpAcquired(SdkGroupsUpdate groupsUpdate) {
            SdkGroup topGroup = groupsUpdate.getTopGroup();
            Group.ConnectionState state = groupsUpdate.getConnectionState();
            List<SdkGroup> sdkGroups = groupsUpdate.getGroups();

            // The header is set first and its mic and speaker states refreshed, then the list is
            // replaced through onGroupsSet.
            mTopGroupView.setGroupAndState(topGroup, state);
            mTopGroupView.refreshMicState();
            mTopGroupView.refreshSpeakerState();
            onGroupsSet(sdkGroups);
        }

        @Override
        public void onLocalDump(SdkGroupsUpdate groupsUpdate) {
        }

        @Override
        public void onGroupUpdated(SdkGroup sdkGroup) {
        }

        @Override
        public void onGroupUpdated(Group group) {
        }

        @Override
        public void refreshChangedGroups(List<SdkGroup> sdkGroups, boolean refreshAll) {
            // Full refresh: the stored list minus the stored top group (matched by equals) becomes
            // the new list, and the view then scrolls to the top.
            if (refreshAll) {
                List<SdkGroup> groupsList = App.preferenceManager.getGroupsList();
                groupsList.remove(App.preferenceManager.getTopGroup());
                mGroupsAdapter.onGroupsChanged(sdkGroups, true, mGroupsLayoutManager);
                onGroupsSet(groupsList);
                smoothScrollListToTop();
            } else {
                mGroupsAdapter.onGroupsChanged(sdkGroups, false, mGroupsLayoutManager);
                // Partial refresh: each changed group replaces the first entry with the same
                // GroupId, and that row is redrawn at index + 1. Changed groups not in the list
                // are ignored.
                ListIterator<SdkGroup> iterator = sdkGroups.listIterator();
                while (iterator.hasNext()) {
                    SdkGroup next = iterator.next();
                    GroupId id = next.getGroup().getGroupId();
                    for (int i = 0; i < mSdkGroups.size(); i++) {
                        SdkGroup g = mSdkGroups.get(i);
                        if (g.getGroup().getGroupId().equals(id)) {
                            mSdkGroups.set(i, next);
                            mGroupsAdapter.notifyItemChanged(i + 1);
                            break;
                        }
                    }

                }
            }
        }

        @Override
        public void onConnectedToGroup(final SdkGroupUpdate sdkGroupUpdate) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread: the header is updated, the list scrolls up, and the
                    // drawer is unlocked before refreshDrawer applies the menu and the lock mode
                    // for the stored state.
                    mTopGroupView.setGroupAndState(sdkGroupUpdate.getSdkGroup(), sdkGroupUpdate.getConnectionState());
                    smoothScrollListToTop();
                    mDrawerLayout.setDrawerLockMode(0);
                    refreshDrawer();
                }
            });
        }

        @Override
        public void onDisconnectedFromGroup(final SdkGroupUpdate sdkGroupUpdate) {
            // Redraws the row of the group that was left and updates the drawer for the new state.
            mGroupsAdapter.notifyItemChanged(sdkGroupUpdate.getSdkGroup());
            refreshDrawer();
        }

        @Override
        public void switchToSilence() {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. A real top group is pushed into the list at index 0
                    // and the header becomes the disconnected silence group; the scroll to top
                    // happens either way.
                    SdkGroup currentTopGroup = mTopGroupView.getSdkGroup();
                    mLogger.d("switchToSilence in UI Thread, top group is "+currentTopGroup.getGroup().getName());
                    if (!currentTopGroup.isSilenceGroup()) {
                        mTopGroupView.setGroupAndState(SdkGroup.SILENCE, Group.ConnectionState.DISCONNECTED);
                        mSdkGroups.add(0, currentTopGroup);
                        refreshDrawer();
                        onGroupPushedInFromTop();
                    }
                    smoothScrollListToTop();
                }
            });
        }

        @Override
        public void onTemporaryDisconnected(SdkGroupUpdate sdkGroupUpdate) {
            // Also passes the transition reason, so the header can show why the state changed.
            mTopGroupView.setGroupAndState(sdkGroupUpdate.getSdkGroup(), sdkGroupUpdate.getConnectionState(), sdkGroupUpdate.getStateTransitionReason());
        }

        @Override
        public void onTemporaryReconnecting(SdkGroupUpdate sdkGroupUpdate) {
            mTopGroupView.setGroupAndState(sdkGroupUpdate.getSdkGroup(), sdkGroupUpdate.getConnectionState(), sdkGroupUpdate.getStateTransitionReason());
        }

        @Override
        public void onTempDisconnectTimerTick(long untilFinished) {
            // Forwards the countdown of the temporary disconnect to the header.
            mTopGroupView.onTempDisconnectTimerTick(untilFinished);
        }

        @Override
        public void onConnectedTimeTimerTick(long diff) {
            mTopGroupView.onConnectedTimeTimerTick(diff);
        }

        @Override
        public void onUserWasRemovedFromGroup() {
            // Both errors are shown as alert dialogs under their own tags.
            GroupsFragment.this.showDialog(BudAlertDialog.newErrorInstance(R.string.you_were_removed), USER_WAS_REMOVED);
        }

        @Override
        public void onGroupNotFoundError() {
            GroupsFragment.this.showDialog(BudAlertDialog.newErrorInstance(R.string.group_not_found_on_server), GROUP_NOT_FOUND_ON_SERVER);
        }

        @Override
        public void isNetworkEnabled(boolean isNetworkEnabled){
            // Input is enabled or disabled to match the network state.
            setUIAccordingToNetworkState(isNetworkEnabled);
        }
    }
}
