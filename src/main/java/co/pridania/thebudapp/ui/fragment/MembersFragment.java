/*
 * Lists a group's members in a swipeable RecyclerView and tracks the edits made to that list.
 * populateMembers must run after the views are created; it decides ownership, wraps each User in a
 * UserData, builds the UserDataProvider and adapter, and sets the add, delete and leave controls.
 * The adapter reports gestures through swEventListener. A swipe removal goes through the provider
 * and then shows a snackbar whose undo restores the last removed row. A pin re-invites a pending
 * user through the SDK proxy. Users picked in PlusBudOrganizationActivity come back through
 * onActivityResult and are merged by phone number. isAnythingChanged compares the edited list with
 * the group's original users.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.AbstractDataProvider;
import co.pridania.thebudapp.ui.activity.PlusBudOrganizationActivity;
import co.pridania.thebudapp.ui.adapter.MySwipeableItemAdapter;
import co.pridania.thebudapp.ui.dialog.GroupRemoveLeaveConfirmationDialog;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MembersFragment extends BaseFragment {
    public static final int REQUEST_ADD_USERS = 1986;
    private static final String REMOVE_LEAVE_DIALOG = "REMOVE_LEAVE_DIALOG";
    private static final String PHONE_VALIDATION_REGEX = "[^[+][\\d]$]";
    private RecyclerView mRecyclerView;
    private TextView mLeaveText;
    private ImageView mLeaveImage;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    /**
     * Set by populateMembers; it chooses the delete-versus-leave icon, text and confirmation
     * string, and UserData.isRightSwipe reads it to allow removing other members.
     */
    private boolean mUserIsOwner;
    private UserDataProvider mUserDataProvider;
    private View mLeaveGroupView;
    private UserId mCreatorId;
    private SdkGroup mSdkGroup;
    private View mAddMemeberLayout;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private LinearLayoutManager mLayoutManager;
    private boolean isCreateGroup;
    /**
     * Remembers whether the header shadow is on, so showShadow runs only when the state flips
     * rather than on every scroll event.
     */
    private ScrollState srollState = ScrollState.NONE;

    /**
     * Bridges the adapter's gestures to this fragment; positions are used directly as indexes into
     * mUserDataProvider's list, so the adapter rows must be in provider order.
     */
    private MySwipeableItemAdapter.EventListener swEventListener = new MySwipeableItemAdapter.EventListener() {
        @Override
        public void onItemRemoved(int position) {
            MembersFragment.this.onItemRemoved();
        }

        @Override
        public void onItemPinned(int position) {
            UserData userData = mUserDataProvider.getUserDatas().get(position);
            // Reading mSdkGroup here means populateMembers must have run before any row can be
            // pinned.
            reInvite(userData.getUser(), mSdkGroup.getGroup().getGroupId());
        }

        @Override
        public void onItemViewClicked(View v, boolean pinned) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.members_fragment, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mLeaveImage = (ImageView) rootView.findViewById(R.id.delete_leave_group_image);
        mLeaveText = (TextView) rootView.findViewById(R.id.delete_leave_group_text);
        mLeaveGroupView = rootView.findViewById(R.id.delete_leave_group_layout);
        mAddMemeberLayout = rootView.findViewById(R.id.add_buds_layout);
        mAddMemeberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is picked up in onActivityResult, which matches on REQUEST_ADD_USERS.
                startActivityForResult(new Intent(getActivity(), PlusBudOrganizationActivity.class), REQUEST_ADD_USERS);
                ActivityUtils.activityAppearFromRight(getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findFirstCompletelyVisibleItemPosition returns 0 only while the top row is fully
                // shown; after scrolling row 0 partly off screen it returns 1 (or -1 if no row is
                // fully visible), which switches the state to SCROLL and turns the shadow on, and
                // returning to the top turns it off again.
                if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (srollState != ScrollState.NONE) {
                        showShadow(false);
                        srollState = ScrollState.NONE;
                    }
                } else {
                    if (srollState != ScrollState.SCROLL) {
                        showShadow(true);
                        srollState = ScrollState.SCROLL;
                    }
                }
            }
        });
        mLeaveGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner is asked to confirm deleting the group, while any other member is
                // asked to confirm leaving it.
                GroupRemoveLeaveConfirmationDialog dialog = GroupRemoveLeaveConfirmationDialog.newInstance(mUserIsOwner?R.string.group_delete_confirmation:R.string.group_leave_confirmation);
                dialog.show(getFragmentManager(), REMOVE_LEAVE_DIALOG);
            }
        });
        // Stops the RecyclerView from dispatching nested scroll events to a nested-scrolling
        // parent.
        mRecyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * True on API 21 and above; below that, initAdapter draws item shadows with a nine-patch
     * decoration instead.
     */
    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Also replaces mUserDataProvider, so every call to it discards the previous rows and their
     * undo state.
     */
    private AbstractDataProvider getAbstractData(List<User> usersList) {
        ArrayList<UserData> userDataList = new ArrayList<>(usersList.size());
        for (User user : usersList) {
            userDataList.add(new UserData(user));
        }
        mUserDataProvider = new UserDataProvider(userDataList);
        return mUserDataProvider;
    }

    /**
     * Same wrapping as getAbstractData, but it leaves mUserDataProvider untouched, so the result
     * can be merged into the existing provider.
     */
    private List<UserData> getAbstractUserData(List<User> usersList) {
        ArrayList<UserData> userDataList = new ArrayList<>(usersList.size());
        for (User user : usersList) {
            userDataList.add(new UserData(user));
        }
        return userDataList;
    }

    /**
     * Returns users in the provider's current order, after removals, undos and additions; it needs
     * populateMembers to have created the provider.
     */
    public List<User> getCurrentUsersList() {
        List<User> result = new ArrayList<>(mUserDataProvider.getCount());
        for (UserData userData : mUserDataProvider.getUserDatas()) {
            result.add(userData.getUser());
        }
        return result;
    }

    public boolean isAnythingChanged() {
        return !oldAndNewListOfUsersAreEqual();
    }

    /**
     * The add-members control is only ever hidden here, never shown again, so a later call with
     * more permissive rights leaves it hidden. The leave/delete control is visible only when
     * editing while not connected; in every other case it is INVISIBLE and keeps its layout space.
     */
    public void populateMembers(SdkGroup sdkGroup, boolean isEditGroup, boolean isConnected) {
        mCreatorId = sdkGroup.getGroup().getCreatorId();
        mUserIsOwner = mCreatorId.equals(App.preferenceManager.getCurrentUser().getUserId());
        // The creator may always add members; anyone else depends on the group's
        // allow-members-to-invite flag.
        boolean permissionYesAdd = mUserIsOwner ? true : sdkGroup.getGroup().getAllowMembersToInviteNewUsers();
        if (!permissionYesAdd) {
            mAddMemeberLayout.setVisibility(View.GONE);
        }
        mSdkGroup = sdkGroup;
        initAdapter(sdkGroup.getGroup().getUsers());

        if (isEditGroup) {
            int drawableResImage = mUserIsOwner ? R.drawable.ic_delete : R.drawable.ic_leave;
            mLeaveImage.setImageResource(drawableResImage);
            int drawableResText = mUserIsOwner ? R.string.delete_group : R.string.leave_group;
            mLeaveText.setText(drawableResText);
            if (isConnected) {
                mLeaveGroupView.setVisibility(View.INVISIBLE);
            } else {
                mLeaveGroupView.setVisibility(View.VISIBLE);
            }
        } else {
            mLeaveGroupView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call creates new managers, a new adapter and a new provider, and it adds its
     * decorations and scroll listener to the same RecyclerView again.
     */
    private void initAdapter(List<User> users) {
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);

        mRecyclerViewTouchActionGuardManager.setEnabled(true);
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
        //adapter
        final MySwipeableItemAdapter myItemAdapter = new MySwipeableItemAdapter(getAbstractData(users), getActivity());
        myItemAdapter.setEventListener(swEventListener);
        mAdapter = myItemAdapter;

        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(myItemAdapter);

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Turns off change animations, so data-changed notifications do not cross-fade rows while
        // swipe dismissals still animate.
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // additional decorations
        if (!supportsViewElevation()) {
            // The cast assumes material_shadow_z1 is a nine-patch drawable.
            NinePatchDrawable shadow = ((NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z1));
            mRecyclerView.addItemDecoration(new ItemShadowDecorator(shadow));
        }
        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_h), true));

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (srollState != ScrollState.NONE) {
                        showShadow(false);
                        srollState = ScrollState.NONE;
                    }
                } else {
                    if (srollState != ScrollState.SCROLL) {
                        showShadow(true);
                        srollState = ScrollState.SCROLL;
                    }
                }
            }
        });
    }

    /**
     * Needs the fragment's view to be present and to contain tv_members. A shadow radius of 1 with
     * offset (1, 0) draws the shadow, and a radius of 0 removes the shadow layer.
     */
    public void showShadow(boolean isShow) {
        TextView textv = (TextView) getView().findViewById(R.id.tv_members);
        if (isShow)
            textv.setShadowLayer(1, 1, 0, ContextCompat.getColor(getActivity(), R.color.chase_list_item_silence_color));
        else
            textv.setShadowLayer(0, 0, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent must carry a "selected_users" parcelable list. Users whose phone
        // number is already listed are skipped, and the wrapped adapter attached to the
        // RecyclerView is then told to redraw.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ADD_USERS) {
            List<User> users = data.getParcelableArrayListExtra("selected_users");
            mUserDataProvider.addUsers(getAbstractUserData(users));
            mWrappedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts the set difference in both directions using User equality. For example, original {A,
     * B} and edited {B, C} give one added (C) and one removed (A), a total of 2, so the lists
     * differ; reordering alone or duplicate entries give 0.
     */
    private boolean oldAndNewListOfUsersAreEqual() {
        List<User> userListNew = getCurrentUsersList();
        Set<User> newUsers = new HashSet<>(userListNew);
        Set<User> oldUsers = new HashSet<>(mSdkGroup.getGroup().getUsers());
        newUsers.removeAll(oldUsers);
        int addedUsersCount = newUsers.size();
        // Rebuilt because removeAll above emptied newUsers of the shared members, and the reverse
        // difference needs the full edited set.
        newUsers = new HashSet<>(userListNew);
        oldUsers.removeAll(newUsers);
        int removedUsersCount = oldUsers.size();
        return (addedUsersCount + removedUsersCount) == 0;
    }

    public void onItemRemoved() {
        // Anchored to the activity's main_content view, so the host layout must contain that id.
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_content), R.string.snack_bar_text_item_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemUndoActionClicked();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.snackbar_action_color_done));
        snackbar.show();
    }

    private void onItemUndoActionClicked() {
        // Restores only the single most recent removal, at its old index.
        mUserDataProvider.undoLastRemoval();
        mAdapter.notifyDataSetChanged();
    }

    private void reInvite(User user, GroupId groupId) {
        // A user without an id is skipped silently, with no request and no snackbar.
        if (user.getUserId()!=null) {
            ISdkProxy proxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
            proxy.reinvitePendingUserInGroup(user.getUserId(), groupId);
            Snackbar.make(getActivity().findViewById(R.id.main_content), R.string.reinvite_sent, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the list it is given by reference, and getUserDatas returns that same live list, so
     * other code that changes it changes the provider.
     */
    public static class UserDataProvider extends AbstractDataProvider {

        private ArrayList<UserData> mUserDatas;
        private UserData lastRemoval;
        private int lastRemovalPosition;

        public UserDataProvider(ArrayList<UserData> mUserDatas) {
            this.mUserDatas = mUserDatas;
        }

        /**
         * Deduplicates by phone number against both the existing rows and rows already added from
         * the same batch. For example, existing {X} plus batch [X, Y, Y] adds only the first Y.
         * Every user needs a phone number, since getNumber is called on it.
         */
        public void addUsers(List<UserData> users) {
            for (UserData userData : users) {
                // skip users whose phone number is already in the list
                boolean add = true;
                for (UserData data : mUserDatas) {
                    if (userData.getUser().getPhoneNumber().getNumber().equals(data.getPhone())) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    mUserDatas.add(userData);
                }
            }
        }

        public ArrayList<UserData> getUserDatas() {
            return mUserDatas;
        }

        @Override
        public int getCount() {
            return mUserDatas.size();
        }

        @Override
        public Data getItem(int index) {
            return mUserDatas.get(index);
        }

        @Override
        public void removeItem(int position) {
            // Only one removal is remembered; a second removal overwrites the first, so undo can
            // only bring back the latest.
            lastRemovalPosition = position;
            lastRemoval = mUserDatas.remove(position);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {

        }

        @Override
        public int undoLastRemoval() {
            // Returns the reinsertion index so the caller can notify the adapter for that row.
            mUserDatas.add(lastRemovalPosition, lastRemoval);
            return lastRemovalPosition;
        }
    }

    /**
     * A non-static inner class, so its swipe and owner checks read the fragment's current
     * mSdkGroup and mUserIsOwner each time they are called.
     */
    public class UserData extends AbstractDataProvider.Data {

        private User mUser;
        private boolean isPinned;

        public UserData(User user) {
            mUser = user;
        }

        @Override
        public long getId() {
            // The phone number string's hashCode, widened to long, serves as the stable row id;
            // two users with the same number would share an id, which addUsers prevents by
            // deduplicating on phone.
            return mUser.getPhoneNumber().getNumber().hashCode();
        }

        @Override
        public String getText() {
            return mUser.getDisplayName();
        }

        @Override
        public void setPinned(boolean pinned) {
            isPinned = pinned;
        }

        @Override
        public boolean isPinned() {
            return isPinned;
        }

        @Override
        public boolean isLeftSwipe() {
            // A left swipe, which leads to pinning and re-inviting, is offered only for pending
            // users, and only when the group already has an id; a group without an id gives false
            // for every row.
            if (mSdkGroup.getGroup().getGroupId() != null) {
                return Utils.isUserPending(mUser);
            } else {
                return false;
            }
        }

        @Override
        public boolean isSectionHeader() {
            return false;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public String getImagePath() {
            if (mUser.getPicture() != null && mUser.getPicture().getUrlString() != null) {
                return mUser.getPicture().getUrlString();
            } else {
                // An empty path stands for "no picture" when the user has no picture or it has no
                // URL.
                return "";
            }
        }

        @Override
        public String getPhone() {
            return mUser.getPhoneNumber().getNumber();
        }

        @Override
        public boolean isOwner() {
            return mSdkGroup.getGroup().getCreatorId().equals(mUser.getUserId());
        }

        @Override
        public boolean isRightSwipe() {
            // A right swipe (removal) is allowed only when the current user owns the group and
            // this row is not the creator. For example, the owner can remove member B but not
            // their own row, and a non-owner can remove no one.
            return !isOwner() && mUserIsOwner;
        }

        @Override
        public User getUser() {
            return mUser;
        }
    }

    /**
     * NONE means the top row is fully visible and no shadow is drawn; SCROLL means it is not and
     * the shadow is on.
     */
    enum ScrollState {
        NONE, SCROLL
    }
}
