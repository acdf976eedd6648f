/*
 * Shows the members of one group in an AvatarsAndUserMenuVertical view and keeps that view in step
 * with group events from the SDK. A group reaches the view in two ways: directly through
 * initSdkGroup, or through callbacks of an inner GroupsListMediator. The fragment creates that
 * mediator once in onStart, subscribes it on every start and unsubscribes it on every stop, so
 * callbacks arrive only between those two calls. Connection, disconnection and full-dump events
 * pass through updateGroup, which drops the silence group, while a top-group update goes straight
 * to the view. Being switched to silence finishes the host activity, and removal from the group or
 * a group missing on the server shows an error dialog.
 */
package co.pridania.thebudapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.GroupsListMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.component.AvatarsAndUserMenuVertical;
import co.pridania.thebudapp.ui.dialog.BudAlertDialog;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;

import java.util.List;

public class GroupMembersFragment extends BaseFragment {
    private static final String USER_WAS_REMOVED = "USER_WAS_REMOVED";
    private static final String GROUP_NOT_FOUND_ON_SERVER = "GROUP_NOT_FOUND_ON_SERVER";
    private static final String REINVITE_MULTIPLE_USERS = "REINVITE_MULTIPLE_USERS";
    private static final String INVITE_FRIENDS = "INVITE_FRIENDS";
    /**
     * Assigned in onCreateView; every group update this fragment handles ends up in setSdkGroup on
     * this view, so it must exist before any update arrives.
     */
    AvatarsAndUserMenuVertical mAvatarsAndUserMenu;
    private SdkGroup mSdkGroup;
    private GroupsListMediator mMediator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the host activity's options-menu callbacks.
        setHasOptionsMenu(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.group_members_fragment, container, false);
        mAvatarsAndUserMenu = (AvatarsAndUserMenuVertical) rootView.findViewById(R.id.group_container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Precondition: onCreateView must already have run, because mAvatarsAndUserMenu is only
     * assigned there and is dereferenced here.
     */
    public void initSdkGroup(SdkGroup sdkGroup) {
        mSdkGroup = sdkGroup;
        mAvatarsAndUserMenu.setSdkGroup(mSdkGroup);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The mediator is built lazily and kept across stop/start cycles, so a restart reuses the
        // same instance and only resubscribes it.
        if (mMediator == null) {
            mMediator = new UiGroupsListMediator();
        }
        mMediator.subscribeToCallbacks();
    }

    @Override
    public void onStop() {
        // Unsubscribing before super.onStop() means no mediator callback reaches this fragment
        // once it is stopped.
        mMediator.unsubscribeFromCallbacks();
        super.onStop();
    }

    private void setUIAccordingToNetwork(final boolean isEnabled) {

    }

    /**
     * Ignores an update equal to Group.SILENCE, so the view keeps showing the last real group
     * instead of being overwritten with the silence placeholder.
     */
    private void updateGroup(SdkGroup sdkGroup) {
        if (!sdkGroup.equals(Group.SILENCE)) {
            mAvatarsAndUserMenu.setSdkGroup(sdkGroup);
        }
    }


    /**
     * The constructor casts the host activity to both BaseActivity and IBaseMediatorSupport, so
     * the fragment can only be hosted by an activity that is both, or onStart throws
     * ClassCastException.
     */
    private class UiGroupsListMediator extends GroupsListMediator {
        public UiGroupsListMediator() {
            super("GroupsListMediator", (BaseActivity) GroupMembersFragment.this.getActivity(),
                    (IBaseMediatorSupport) GroupMembersFragment.this.getActivity());
        }

        @Override
        public void onMicStateChanged(boolean lastMicState) {

        }

        @Override
        public void onTopGroupPhotoShareStateChange(boolean sharingPhoto, boolean incoming) {

        }

        @Override
        public void onTopGroupVideoShareStateChange(boolean sharing, boolean outgoing) {

        }

        @Override
        public void onTopGroupVideoSharePauseResume(boolean isPausedState, boolean isOutgoing) {

        }

        @Override
        public void onLoadGroupFail() {

        }

        @Override
        public void onUserLeftAloneChanged(boolean leftAlone, String usersInGroup) {

        }

        /**
         * Unlike the connect and disconnect callbacks, this one skips the silence filter in
         * updateGroup and passes any group straight to the view.
         */
        @Override
        public void onTopGroupUpdated(SdkGroup sdkGroup) {
            mAvatarsAndUserMenu.setSdkGroup(sdkGroup);
        }

        @Override
        public void onGroupsSet(List<SdkGroup> groups) {

        }

        /**
         * Only the top group of the dump is shown, and it still goes through the silence filter.
         */
        @Override
        public void onFullDumpAcquired(SdkGroupsUpdate sdkGroupsUpdate) {
            SdkGroup topGroup = sdkGroupsUpdate.getTopGroup();
            sdkGroupsUpdate.getConnectionState();
            updateGroup(topGroup);
        }

        @Override
        public void refreshChangedGroups(List<SdkGroup> changedGroups, boolean isTopGroupChanged) {

        }

        @Override
        public void onConnectedToGroup(SdkGroupUpdate sdkGroupUpdate) {
            // The parameter is copied into a final local so that the anonymous Runnable may
            // capture it.
            final SdkGroupUpdate sdkGroupUpdate2 = sdkGroupUpdate;
            // Deferred through mMainThreadHandler, so the view is updated when the handler runs
            // the Runnable rather than on the calling thread.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateGroup(sdkGroupUpdate2.getSdkGroup());
                }
            });
        }

        @Override
        public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {
            // Runs updateGroup immediately on whatever thread delivers the callback, unlike
            // onConnectedToGroup.
            updateGroup(sdkGroupUpdate.getSdkGroup());
        }

        @Override
        public void switchToSilence() {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached by the time the posted Runnable runs, in
                    // which case getActivity() is null and nothing is finished.
                    if (GroupMembersFragment.this.getActivity() != null) {
                        GroupMembersFragment.this.getActivity().finish();
                    }
                }
            });
        }


        @Override
        public void onTemporaryDisconnected(SdkGroupUpdate sdkGroupUpdate) {

        }

        @Override
        public void onTemporaryReconnecting(SdkGroupUpdate sdkGroupUpdate) {

        }

        @Override
        public void onTempDisconnectTimerTick(long millisUntilFinished) {

        }

        @Override
        public void onConnectedTimeTimerTick(long millisSinceConnected) {

        }

        @Override
        public void onUserWasRemovedFromGroup() {
            // The constant is passed as the dialog's tag, keeping this error dialog apart from the
            // group-not-found one.
            GroupMembersFragment.this.showDialog(BudAlertDialog.newErrorInstance(R.string.you_were_removed), USER_WAS_REMOVED);
        }

        @Override
        public void onGroupNotFoundError() {
            GroupMembersFragment.this.showDialog(BudAlertDialog.newErrorInstance(R.string.group_not_found_on_server), GROUP_NOT_FOUND_ON_SERVER);
        }

        @Override
        public void isNetworkEnabled(final boolean enabled) {
            setUIAccordingToNetwork(enabled);
        }

        @Override
        public void onLocalDump(SdkGroupsUpdate sdkGroupsUpdate) {

        }

        @Override
        public void onGroupUpdated(SdkGroup sdkGroup) {

        }

        @Override
        public void onGroupUpdated(Group group) {

        }
    }
}
