/*
 * Runs the app drawer: a header with the current user's name, avatar, organization and invite
 * score, and below it a searchable, paged list of the other users in that user's first
 * organization. Requests go out as named notifications through a UserOrganizationMediator. Results
 * come back through the renderUsers callbacks, which pass them to GroupAdapter, and the mediator's
 * joinOneToOneGroup reply is handed on to the host activity. The mediator is registered in onStart
 * and removed in onStop, so results arrive only while the fragment is started. mSearchTerm decides
 * whether scrolling to the end fetches the next page of the full list or of the current search.
 */
package co.pridania.thebudapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.UserOrganizationGroupListener;
import co.pridania.thebudapp.api.mediators.ui.UserOrganizationMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.component.EndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.utils.CircleTransform;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.search.SearchResult;
import com.belravan.client.sdk.dataobjects.user.User;
import com.rey.material.widget.EditText;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the mediator's listener interface so that the mediator created in onCreate can call
 * back into renderUsers and joinOneToOneGroup.
 */
public class DrawerFragment extends BaseFragment implements UserOrganizationGroupListener {
    private static final String TAG = DrawerFragment.class.getSimpleName();
    /**
     * Page size. A batch whose size is a non-zero multiple of this value means more rows may
     * follow; a batch of any other size ends paging.
     */
    private static final int CHUNK_SIZE = 20;
    private SearchStatus mSearchStatus = SearchStatus.NONE;
    /**
     * A null or empty value means the full list is shown. Any other value is the active search and
     * sends onLoadMore down the search branch.
     */
    private String mSearchTerm;
    private boolean mSearchQueryChanged;
    private RecyclerView mRecyclerView;

    private GroupAdapter mAdapter;

    private TextView mEmptyView;
    private RecyclerView.LayoutManager mLayoutManager;
    private OnDrawerListener mOnDrawerListener;
    private UserOrganizationMediator mUserOrganizationMediator;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    private Set<User> selectedUsers;
    /**
     * The user whose row was tapped to open a one-to-one chat. While it is non-null, that row
     * shows a spinner and further row taps are ignored. onStart resets it to null.
     */
    private User selectedUser;
    private TextView mSearchStatusView;
    private TextView mUserName;
    private TextView mUserSchool;
    private TextView mUserSchoolGroup;
    private TextView mUserScore;
    private ImageView mImageViewClear;
    /**
     * The current user, read once in onCreate. Results are compared with it through equals so the
     * user is left out of their own list, and its first organization supplies the id used by
     * onLoadMore.
     */
    private User mUser;
    private CircleImageView mCircleImageView;
    private EditText mSearchEdit;
    private View mCompaigbView;
    /**
     * True once the current user has been removed from a page of the current list. Later pages
     * then skip the removal, and onLoadMore adds one to its offset. Any non-paginated result
     * resets it.
     */
    private boolean isSelfUserDeleted;
    private AppBarLayout smoothAppBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedUsers = new HashSet<>();
        mUser = App.preferenceManager.getCurrentUser();
        // The mediator gets the activity and this fragment as its listener here, but it only joins
        // the facade, under the same name, in onStart.
        mUserOrganizationMediator = new UserOrganizationMediator("IUserOrganizationMediator", (BaseActivity) getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity is optional as a listener. If it does not implement OnDrawerListener,
        // the invite and profile clicks do nothing.
        if (getActivity() instanceof OnDrawerListener) {
            mOnDrawerListener = (OnDrawerListener) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up the views. The listeners and the adapter are attached in onViewCreated.
        View createdView = inflater.inflate(R.layout.drawer_fragment_v2, container, false);
        smoothAppBarLayout = (AppBarLayout) createdView.findViewById(R.id.appbar_smooth);
        mCircleImageView = (CircleImageView) createdView.findViewById(R.id.profile_image);
        mUserName = (TextView) createdView.findViewById(R.id.username);
        mUserSchool = (TextView) createdView.findViewById(R.id.tv_school);
        mUserSchoolGroup = (TextView) createdView.findViewById(R.id.school_group);
        mUserScore = (TextView) createdView.findViewById(R.id.tv_score);
        mCompaigbView = createdView.findViewById(R.id.lv_compaign);
        mImageViewClear = (ImageView) createdView.findViewById(R.id.iv_clear);
        mRecyclerView = (RecyclerView) createdView.findViewById(R.id.my_recycler_view);
        mSearchEdit = (EditText) createdView.findViewById(R.id.et_search);
        return createdView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.bt_invite).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mOnDrawerListener) {
                    mOnDrawerListener.inviteScreen();
                }
            }
        });
        view.findViewById(R.id.user_profile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mOnDrawerListener) {
                    mOnDrawerListener.settingScreen();
                }
            }
        });
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts empty and owns this list; its updateList and clear methods fill and
        // empty it in place.
        mAdapter = new GroupAdapter(new ArrayList<User>());
        mRecyclerView.setAdapter(mAdapter);
        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {

            @Override
            public void onLoadMore(int currentPage) {
                // currentPage is not used. The offset comes from the number of rows the adapter
                // holds.
                Log.d(TAG, "listPublicGroups(false, page)" + "page = " + mAdapter.getCount() + (isSelfUserDeleted ? 1 : 0));
                if (TextUtils.isEmpty(mSearchTerm)){
                    // the current user is filtered out of the list, so it still counts towards the offset
                    mUserOrganizationMediator.sendNotification("SearchUserList", mAdapter.getCount() + (isSelfUserDeleted ? 1 : 0), mUser.getOrganizations().get(0).getIdentifier());
                }else {
                    // When a search is active, only the term and the organization id are sent,
                    // with no offset.
                    mUserOrganizationMediator.sendNotification("SearchUserNextPage", mSearchTerm, mUser.getOrganizations().get(0).getIdentifier());
                }
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
        // Any touch on the list hides the keyboard. Returning false leaves the event to the
        // RecyclerView, so scrolling and row clicks still work.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        mImageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smoothAppBarLayout.setExpanded(true, true);
                // Clearing the text runs textWatcher, which calls searchText with an empty string
                // and reloads the full list from offset 0.
                mSearchEdit.setText("");
                hideKeyboard();
            }
        });
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any mediator still registered under this name is removed before this fragment's own
        // mediator is registered, so the results reach this instance.
        Utils.getFacade().removeMediator("IUserOrganizationMediator");
        getFacade().registerMediator(mUserOrganizationMediator);
        initNameAndPicture(App.preferenceManager.getCurrentUser());
        initOrg(App.preferenceManager.getCurrentUser());
        // Clears the chat selection so rows can be tapped again, for example after returning from
        // a chat.
        selectedUser = null;
        // The text is cleared before the watcher is attached, so this reset does not trigger
        // searchText by itself.
        mSearchEdit.setText("");
        mSearchEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the list from offset 0 each time the fragment resumes. No request is sent when
        // the user has no organization.
        User user = App.preferenceManager.getCurrentUser();
        Organization org = null;
        if (user != null && user.getOrganizations() != null && !user.getOrganizations().isEmpty()) {
            org = user.getOrganizations().get(0);
        }
        if (org != null) {
            mUserOrganizationMediator.sendNotification("SearchUserList", 0, org.getIdentifier());
        }
    }

    /**
     * The host reports the drawer state here. On close, the header is expanded without animation,
     * the list scrolls to the top, the search text is cleared (through the watcher this restores
     * the full list) and the keyboard is hidden.
     */
    public void onDrawerListener(boolean opened) {
        if (!opened) {

            smoothAppBarLayout.setExpanded(true, false);
            mLayoutManager.scrollToPosition(0);
            mSearchEdit.setText("");
            hideKeyboard();
        }
    }

    private void initOrg(User u) {
        // If the user has no organization, nothing here changes and the header keeps its earlier
        // text.
        if (null != u && null != u.getOrganizations() && !u.getOrganizations().isEmpty()) {
            Organization t = u.getOrganizations().get(0);
            mUserSchool.setText(t.getName());
            mUserSchoolGroup.setText(t.getName());
            // The trophy row is shown only while the first organization has an active invite
            // campaign. For example, 12 invite points show as "12 " followed by the trophies
            // string.
            if (t.hasActiveInviteCampaign()) {
                mCompaigbView.setVisibility(View.VISIBLE);
                mUserScore.setText(Integer.toString(u.getInvitePoints()) + " " + getString(R.string.trophies));
            } else {

                mCompaigbView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onStop() {

        // Asks for any running user search to stop and removes the mediator before the base class
        // stops, so no results are delivered to a stopped fragment.
        Utils.getFacade().sendNotification("StopSearchUser");
        Utils.getFacade().removeMediator("IUserOrganizationMediator");
        super.onStop();

    }

    /**
     * Expects a non-null user. The avatar is loaded only when a picture exists, with a placeholder
     * while it loads and a circle transform; without a picture the image view keeps its current
     * image.
     */
    protected void initNameAndPicture(User currentUser) {
        mUserName.setText(currentUser.getDisplayName());
        Picture pic = currentUser.getPicture();
        if (null != pic) {
            Picasso.with(getActivity()).load(pic.getUrlString()).placeholder(R.drawable.default_user_avatar).transform(new CircleTransform()).into(mCircleImageView);
        }
    }

    private enum SearchStatus {
        NONE, SEARCHING, SHOWING, LOADING
    }

    /**
     * Holds the user rows plus one trailing footer row. The footer sits at position
     * mDataSet.size() and shows the paging spinner.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
        private final static int TYPE_ITEM = 0;
        private final static int TYPE_FOOTER = 1;

        private List<User> mDataSet;

        public void clear() {

            mDataSet.clear();
            notifyDataSetChanged();
        }

        /**
         * A non-paginated result replaces the list, and a paginated one is appended. An empty
         * non-paginated result clears the list.
         */
        public void updateList(SearchResult sdkExploreGroupsResult) {
            List<User> items = sdkExploreGroupsResult.getItems();

            // This is decided on the raw batch before the current user is removed. A batch of 20
            // or 40 allows more loading; a batch of 13 or 0 stops it.
            mEndlessRecyclerOnScrollListener.setCanLoadMore((!items.isEmpty()) && ((items.size() % CHUNK_SIZE) == 0));
            if (!sdkExploreGroupsResult.isPaginated() && items.isEmpty()) {
                isSelfUserDeleted = false;
                mEndlessRecyclerOnScrollListener.invalidateTotal();
                mDataSet.clear();
                notifyDataSetChanged();
            } else {
                // The size before any clearing; it is used only as the insert position for an
                // appended page.
                int size = mDataSet.size();
                if (!sdkExploreGroupsResult.isPaginated()) {
                    isSelfUserDeleted = false;
                    mEndlessRecyclerOnScrollListener.invalidateTotal();
                    mDataSet.clear();
                }

                // Example: a first page of 20 that contains the current user shows 19 rows and
                // sets the flag, so the next request uses offset 19 + 1 = 20.
                if (!isSelfUserDeleted) {
                    isSelfUserDeleted = items.remove(mUser);
                }

                mDataSet.addAll(items);
                if (sdkExploreGroupsResult.isPaginated()) {
                    // The new rows are inserted before the footer, which is then rebound. With 20
                    // rows and 20 new items, positions 20 to 39 are inserted, and 40 is the footer.
                    notifyItemRangeInserted(size, items.size());
                    notifyItemChanged(mDataSet.size());

                } else {
                    notifyDataSetChanged();
                }
            }


        }

        /**
         * Applies the same rules as the SearchResult overload to plain list results from the
         * mediator.
         */
        public void updateList(ListItemsPaginatedResult listItemsPaginatedResult) {
            List<User> items = listItemsPaginatedResult.getItems();

            mEndlessRecyclerOnScrollListener.setCanLoadMore((!items.isEmpty()) && ((items.size() % CHUNK_SIZE) == 0));
            if (!listItemsPaginatedResult.isPaginated() && items.isEmpty()) {
                isSelfUserDeleted = false;
                mEndlessRecyclerOnScrollListener.invalidateTotal();
                mDataSet.clear();
                notifyDataSetChanged();
            } else {
                int size = mDataSet.size();
                if (!listItemsPaginatedResult.isPaginated()) {
                    isSelfUserDeleted = false;
                    mEndlessRecyclerOnScrollListener.invalidateTotal();
                    mDataSet.clear();
                }

                if (!isSelfUserDeleted) {
                    isSelfUserDeleted = items.remove(mUser);
                }

                mDataSet.addAll(items);
                if (listItemsPaginatedResult.isPaginated()) {
                    // The same rule applies here: the new rows are inserted, the footer rebound.
                    notifyItemRangeInserted(size, items.size());
                    notifyItemChanged(mDataSet.size());

                } else {
                    notifyDataSetChanged();
                }
            }

        }


        /**
         * Counts only the users, unlike getItemCount, which also counts the footer.
         */
        public int getCount() {
            return mDataSet.size();
        }

        /**
         * Serves both row types. Views that a layout lacks stay null, so only the fields matching
         * the view type may be used. A click is handled only when the layout has an R.id.content
         * child.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mNameTextView;
            public ImageView mImageView;
            public ImageView mSelectedView;
            ProgressBar mProgressBar;
            ProgressBar mProgressBarChat;
            View content;
            private MyViewHolderClickListener myViewHolderClickListener;


            public ViewHolder(View view) {
                super(view);
                mNameTextView = (TextView) view.findViewById(R.id.title_group);
                mImageView = (ImageView) view.findViewById(R.id.profile_image);
                mSelectedView = (ImageView) view.findViewById(R.id.iv_check);
                mProgressBar = (ProgressBar) view.findViewById(R.id.pb_pagination);
                mProgressBarChat = (ProgressBar) view.findViewById(R.id.pb_chat);
                content = view;
                View c = view.findViewById(R.id.content);
                if (c != null) {
                    c.setOnClickListener(this);
                }

            }


            /**
             * Replaced on every bind, so a recycled holder always acts for the row it currently
             * shows.
             */
            public void setMyViewHolderClickListener(MyViewHolderClickListener myViewHolderClickListener) {
                this.myViewHolderClickListener = myViewHolderClickListener;
            }


            @Override
            public void onClick(View v) {

                if (myViewHolderClickListener != null) {
                    myViewHolderClickListener.onClick(v);
                }

            }
        }

        /**
         * The footer is the single position just past the last user. With an empty list, position
         * 0 is the footer.
         */
        private boolean isPositionFooter(int position) {
            return position == mDataSet.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
        }

        public GroupAdapter(List<User> myDataset) {
            mDataSet = myDataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            ViewHolder vh = null;
            // getItemViewType returns only these two types, so a holder is always created.
            switch (viewType) {
                case TYPE_ITEM:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_drawer_item, parent, false);
                    vh = new ViewHolder(v);
                    break;
                case TYPE_FOOTER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_footer_list_view, parent, false);
                    vh = new ViewHolder(v);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    final User g = mDataSet.get(position);

                    holder.mNameTextView.setText(g.getDisplayName());
                    // Only the selected user's row shows the chat spinner; the GONE branch resets
                    // recycled rows.
                    if (selectedUser != null && g.equals(selectedUser)) {
                        holder.mProgressBarChat.setVisibility(View.VISIBLE);

                    } else {

                        holder.mProgressBarChat.setVisibility(View.GONE);
                    }
                    if (g.getPicture() != null && g.getPicture().getUrlString() != null) {
                        Picasso.with(getActivity()).load(g.getPicture().getUrlString()).placeholder(R.drawable.ic_default_user_avatar).into(holder.mImageView);
                    } else {
                        // Cancelling first stops a pending load for an earlier row from later
                        // replacing the default avatar on this recycled view.
                        Picasso.with(getActivity()).cancelRequest(holder.mImageView);
                        holder.mImageView.setImageResource(R.drawable.ic_default_user_avatar);
                    }

                    holder.setMyViewHolderClickListener(new MyViewHolderClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the first tap opens a chat. getAdapterPosition is read at click
                            // time because rows may have shifted since binding, and
                            // notifyItemChanged rebinds the row to show its spinner.
                            if (selectedUser == null) {
                                selectedUser = mDataSet.get(holder.getAdapterPosition());
                                mUserOrganizationMediator.sendNotification("OneToOneChat", selectedUser);
                                notifyItemChanged(holder.getLayoutPosition());
                            }
                        }
                    });
                    break;
                case TYPE_FOOTER:
                    // The footer and its spinner are visible only while more pages can be loaded;
                    // otherwise the whole footer is hidden.
                    if (mEndlessRecyclerOnScrollListener.isCanLoadMore()) {
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.content.setVisibility(View.VISIBLE);

                    } else {
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.content.setVisibility(View.GONE);
                    }
                    break;
            }

        }

        @Override
        public int getItemCount() {
            // The extra one is the footer row.
            return mDataSet.size() + 1;
        }
    }



    /**
     * Returns a new ArrayList built from the set.
     */
    public List<User> check() {
        return new ArrayList<User>(selectedUsers);
    }

    /**
     * The callback that ViewHolder passes its content clicks to.
     */
    public interface MyViewHolderClickListener {
        public void onClick(View view);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Collapses the header when exactly one character is added without replacing any.
            // Typing into an empty field does this; pasting several characters or deleting does
            // not.
            if (before == 0 && count == 1) {
                smoothAppBarLayout.setExpanded(false, true);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

            // The clear icon fades in while there is text and fades out when the field is empty.
            if (s.length() > 0) {
                mImageViewClear.animate().alpha(1.0f);
            } else if (s.length() == 0) {
                mImageViewClear.animate().alpha(0.0f);

            }

            // Every change, including setText("") from the reset paths, goes through searchText.
            DrawerFragment.this.searchText(s.toString());

        }
    };

    /**
     * Ignores a term equal to the current one. An empty or null term clears the list and reloads
     * from offset 0. Any other term starts a new search. Example: going from "an" to "ann" sends
     * SearchUser with "ann"; setting "ann" again sends nothing. A first empty term still reloads,
     * because mSearchTerm starts as null, which differs from "".
     */
    public void searchText(String newFilter) {
        if (mSearchTerm == null && newFilter == null) {
            mSearchQueryChanged = false;
            return;
        }
        if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            mSearchQueryChanged = false;
            return;
        }

        User user = App.preferenceManager.getCurrentUser();
        Organization textNews = null;
        if (user != null && user.getOrganizations() != null && !user.getOrganizations().isEmpty()) {
            textNews = user.getOrganizations().get(0);
        }
        if (newFilter == null || newFilter.isEmpty()) {
            mSearchTerm = newFilter;
            // After clear, mAdapter.getCount() is 0, so the request below asks for the list from
            // the start.
            mAdapter.clear();
            mSearchQueryChanged = false;
            // Paging is re-enabled for now; updateList sets the real value when the results
            // arrive.
            mEndlessRecyclerOnScrollListener.setCanLoadMore(true);
            mEndlessRecyclerOnScrollListener.invalidateTotal();
            if (textNews != null) {
                mUserOrganizationMediator.sendNotification("SearchUserList", mAdapter.getCount(), textNews.getIdentifier());
            }

        } else {
            mSearchTerm = newFilter;
            mEndlessRecyclerOnScrollListener.invalidateTotal();
            if (textNews != null) {
                mUserOrganizationMediator.sendNotification("SearchUser", mSearchTerm, textNews.getIdentifier());
            }
            mSearchQueryChanged = true;
        }
    }

    @Override
    public void renderUsers(SearchResult searchResult) {
        Log.d(TAG, "SearchResult size = " + searchResult.getItems().size() + " searchResult.isPaginated() = " + searchResult.isPaginated());
        List<User> items = searchResult.getItems();
        mAdapter.updateList(searchResult);


        // When the result and the list are both empty, paging stops, the footer at position 0 is
        // rebound so it hides, and the whole list is hidden.
        if (items.isEmpty() && mAdapter.getCount() == 0) {
            mEndlessRecyclerOnScrollListener.setCanLoadMore(false);
            mAdapter.notifyItemChanged(mAdapter.getCount());
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void renderUsers(ListItemsPaginatedResult listItemsPaginatedResult) {
        Log.d(TAG, "ListItemsPaginatedResult size = " + listItemsPaginatedResult.getItems().size() + " exploreGroupsResult.isPaginated() = " + listItemsPaginatedResult.isPaginated());
        List<User> items = listItemsPaginatedResult.getItems();

        mAdapter.updateList(listItemsPaginatedResult);

        // The list is hidden only when the adapter ends up with no users at all.
        if (items.isEmpty() && mAdapter.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The mediator's reply to the OneToOneChat request. The group is passed to the host activity;
     * selectedUser stays set until onStart, so row taps stay blocked until then.
     */
    @Override
    public void joinOneToOneGroup(SdkGroup group) {
        selectedUsers = null;
        mOnDrawerListener.onUserSelected(group);
    }


    /**
     * Callbacks the host activity implements to open a chat group, the invite screen or the
     * settings screen.
     */
    public interface OnDrawerListener {
        public void onUserSelected(SdkGroup group);

        public void inviteScreen();

        public void settingScreen();

    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }


}
