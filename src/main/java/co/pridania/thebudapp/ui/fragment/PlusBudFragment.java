/*
 * Shows the users of the current user's first organization in a paged list, lets the user tick
 * rows to select them, and switches between plain listing and searching by a term. Requests go out
 * as named notifications through a mediator that is registered in onStart. Results come back
 * through the renderUsers callbacks, which pass them to the adapter's updateList; updateList
 * either appends a page or replaces the rows, and decides whether more can be loaded. While
 * scrolling, the listener asks for the next page, using the current row count as the offset. The
 * selection set lives outside the rows, so it persists across list refreshes, and check returns a
 * copy of it.
 */
package co.pridania.thebudapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.search.SearchResult;
import com.belravan.client.sdk.dataobjects.user.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlusBudFragment extends BaseFragment
        implements UserOrganizationGroupListener {
    private static final String TAG = PlusBudFragment.class.getSimpleName();

    /**
     * Page size for deciding whether more rows may exist: a result of 20 or 40 items keeps loading
     * on, while 13 or 0 turns it off.
     */
    private static final int CHUNK_SIZE = 20;

    private RecyclerView mRecyclerView;

    private TextView mEmptyView;

    private ProgressBar mProgressBar;

    private RecyclerView.LayoutManager mLayoutManager;
    private GroupAdapter mAdapter;
    private String mSearchTerm;
    private boolean mSearchQueryChanged;
    private User mUser;
    private UserOrganizationMediator mUserOrganizationMediator;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    /**
     * Users ticked by row clicks, read when binding the check mark and by check. Membership relies
     * on User equality, and clearing the adapter leaves this set untouched.
     */
    private Set<User> selectedUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedUsers = new HashSet<>();
        // Every request below reads getOrganizations().get(0), so the stored user must belong to
        // at least one organization.
        mUser = App.preferenceManager.getCurrentUser();
        mUserOrganizationMediator = new UserOrganizationMediator(
                "IUserOrganizationMediator", (BaseActivity) getActivity(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing any mediator under the same name first means repeated starts leave one
        // registration instead of piling them up.
        getFacade().removeMediator("IUserOrganizationMediator");
        getFacade().registerMediator(mUserOrganizationMediator);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter built in onViewCreated already exists here. Its row count is the offset, so
        // the first resume asks from 0 and a later resume asks for rows after those already shown.
        mUserOrganizationMediator.sendNotification(
                "SearchUserList",
                mAdapter.getCount(),
                mUser.getOrganizations().get(0).getIdentifier());
    }

    @Override
    public void onDestroy() {
        // The stop notification goes out while the mediator is still registered, before it is
        // removed.
        Utils.getFacade().sendNotification("StopSearchUser");
        Utils.getFacade().removeMediator("IUserOrganizationMediator");
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_search_fragment, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_search);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Starts with no users, so the list holds only the footer row until the first result
        // arrives.
        mAdapter = new GroupAdapter(new ArrayList<User>());

        mRecyclerView.setAdapter(mAdapter);
        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {

            @Override
            public void onLoadMore(final int currentPage) {
                Log.d(TAG, "listPublicGroups(false, page)" +
                        "page = " + mAdapter.getCount());
                if (TextUtils.isEmpty(mSearchTerm)) {
                    mUserOrganizationMediator.sendNotification(
                            "SearchUserList",
                            mAdapter.getCount(),
                            mUser.getOrganizations().get(0).getIdentifier());
                } else {
                    getFacade().sendNotification("SearchUserNextPage",
                            mSearchTerm, mUser.getOrganizations().get(0).getIdentifier());
                }
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
        // Any touch on the list hides the soft keyboard. Returning false lets the list still
        // scroll and deliver row clicks.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        updateSearchStatus(SearchStatus.LOADING);
    }

    public List<User> check() {
        // A copy, so callers cannot change the selection through it. The order follows the HashSet
        // and is not stable.
        return new ArrayList<>(selectedUsers);
    }

    /**
     * Takes four paths. Null to null, or the same term again, sends nothing. A new non-empty term
     * is stored and a search is sent, and its result replaces the rows when it is not paginated.
     * Anything else (an empty string, or null after a term) returns to plain listing from the
     * start; for example "ann" then "" clears the rows and requests offset 0.
     */
    public void searchText(String newFilter) {
        if (mSearchTerm == null && newFilter == null) {
            // no change
            updateSearchStatus(SearchStatus.NONE);
            mSearchQueryChanged = false;
        } else if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            // no new change
            updateSearchStatus(SearchStatus.NONE);
            mSearchQueryChanged = false;
        } else if (newFilter != null && !newFilter.isEmpty()) {
            mSearchTerm = newFilter;
            mUserOrganizationMediator.sendNotification("SearchUser",
                    mSearchTerm, mUser.getOrganizations().get(0).getIdentifier());
            updateSearchStatus(SearchStatus.SEARCHING);
            mSearchQueryChanged = true;
        } else {
            // empty
            mSearchTerm = newFilter;
            updateSearchStatus(SearchStatus.NONE);
            // Clearing first makes getCount return 0 below, so the listing restarts at offset 0
            // rather than after the old search rows.
            mAdapter.clear();
            mSearchQueryChanged = false;
            // An earlier short or empty result may have switched loading off, so it is switched
            // back on for the fresh listing.
            mEndlessRecyclerOnScrollListener.setCanLoadMore(true);
            mUserOrganizationMediator.sendNotification(
                    "SearchUserList",
                    mAdapter.getCount(),
                    mUser.getOrganizations().get(0).getIdentifier());

            updateSearchStatus(SearchStatus.LOADING);
        }
    }

    private enum SearchStatus {
        NONE,
        SEARCHING,
        SHOWING,
        LOADING
    }

    @Override
    public void joinOneToOneGroup(SdkGroup response) {
    }

    private void updateSearchStatus(SearchStatus searchStatus) {

    }

    @Override
    public void renderUsers(SearchResult searchResult) {

        mProgressBar.setVisibility(View.GONE);
        Log.d(TAG, "SdkSearchResults size = " + searchResult.getItems().size());
        List<User> users = searchResult.getItems();
        // The adapter is updated before the emptiness check, so getCount reflects the rows held
        // after this result.
        mAdapter.updateList(searchResult);
        updateSearchStatus(SearchStatus.SHOWING);

        if (users.isEmpty() && mAdapter.getCount() == 0) {
            mEndlessRecyclerOnScrollListener.setCanLoadMore(false);
            // Position getCount is the footer, so this rebinds it and hides its spinner now that
            // loading is off.
            mAdapter.notifyItemChanged(mAdapter.getCount());
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void renderUsers(ListItemsPaginatedResult exploreGroupsResult) {

        mProgressBar.setVisibility(View.GONE);
        Log.d(TAG, "SdkExploreGroupsResult size = " + exploreGroupsResult.getItems().size() +
                " sdkExploreGroupsResult.isPaginated() = " + exploreGroupsResult.isPaginated());
        List<Group> groups = exploreGroupsResult.getItems();
        mAdapter.updateList(exploreGroupsResult);

        updateSearchStatus(SearchStatus.SHOWING);

        // Loading has already been switched off inside updateList when the result is empty, so
        // only the views are swapped here.
        if (groups.isEmpty() && mAdapter.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are the users followed by one footer row, so a list of 3 users has positions 0 to 2 as
     * users and 3 as the footer.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;

        @Override
        public int getItemViewType(int position) {
            return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
        }

        private boolean isPositionFooter(int position) {
            return position == mDataSet.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mNameTextView;
            public ImageView mImageView;
            public ImageView mSelectedView;
            ProgressBar mProgressBar;
            private MyViewHolderClickListener myViewHolderClickListener;
            /**
             * The whole inflated row. The footer binding hides or shows it as a unit.
             */
            View content;

            public ViewHolder(View v) {
                super(v);
                mNameTextView = (TextView) v.findViewById(R.id.title_group);
                mImageView = (ImageView) v.findViewById(R.id.profile_image);
                mSelectedView = (ImageView) v.findViewById(R.id.iv_check);
                mProgressBar = (ProgressBar) v.findViewById(R.id.pb_pagination);
                this.content = v;
                // Clicks are wired only to a child with the content id; a layout without one gives
                // a holder that takes no clicks.
                View itemView = v.findViewById(R.id.content);
                if (itemView != null) {
                    itemView.setOnClickListener(this);
                }
            }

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

        private List<User> mDataSet;

        public int getCount() {
            return mDataSet.size();
        }

        public void clear() {
            mDataSet.clear();
            notifyDataSetChanged();
        }

        /**
         * Has three outcomes: a paginated result appends, a non-paginated result with items
         * replaces all rows, and a non-paginated empty result clears the list.
         */
        public void updateList(SearchResult sdkExploreGroupsResult) {
            List<User> sdkGroups = sdkExploreGroupsResult.getItems();
            // Loading stays on only for a non-zero multiple of CHUNK_SIZE. With 20 items it stays
            // on, with 7 or 0 it goes off, so the footer binding hides the spinner.
            mEndlessRecyclerOnScrollListener.setCanLoadMore(
                    !sdkGroups.isEmpty() && sdkGroups.size() % CHUNK_SIZE == 0);

            if (sdkExploreGroupsResult.isPaginated() || !sdkGroups.isEmpty()) {
                // The old size is read before clearing or adding, so the inserted range starts at
                // the first appended row.
                int pos = mDataSet.size();
                if (!sdkExploreGroupsResult.isPaginated()) {
                    mDataSet.clear();
                }
                mDataSet.addAll(sdkGroups);

                if (sdkExploreGroupsResult.isPaginated()) {
                    // The footer moves to the new end and is rebound. With 20 rows held and 20
                    // arriving, positions 20 to 39 are inserted, and 40 is the footer.
                    notifyItemRangeInserted(pos, sdkGroups.size());
                    notifyItemChanged(mDataSet.size());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                // A paginated empty page never reaches here. It inserts a range of 0 and rebinds
                // the footer, which hides now that loading is off.
                mDataSet.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Follows the same append, replace or clear rules as the SearchResult overload, with the
         * same CHUNK_SIZE test for loading more.
         */
        public void updateList(ListItemsPaginatedResult sdkExploreGroupsResult) {
            List<User> sdkGroups = sdkExploreGroupsResult.getItems();
            mEndlessRecyclerOnScrollListener.setCanLoadMore(
                    !sdkGroups.isEmpty() && sdkGroups.size() % CHUNK_SIZE == 0);

            if (sdkExploreGroupsResult.isPaginated() || !sdkGroups.isEmpty()) {
                int pos = mDataSet.size();
                if (!sdkExploreGroupsResult.isPaginated()) {
                    mDataSet.clear();
                }
                mDataSet.addAll(sdkGroups);

                if (sdkExploreGroupsResult.isPaginated()) {
                    notifyItemRangeInserted(pos, sdkGroups.size());
                    // Rebinds the footer at its new end position so it reflects the loading flag
                    // just set.
                    notifyItemChanged(mDataSet.size());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                mDataSet.clear();
                notifyDataSetChanged();
            }
        }

        public GroupAdapter(List<User> myDataset) {
            // Keeps the given list itself, and clear and addAll then change that same list.
            mDataSet = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public GroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            // getItemViewType yields only the two handled types, so a holder is always created.
            ViewHolder vh = null;
            switch (viewType) {
                case TYPE_ITEM:
                    // create a new view
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.user_item, parent, false);
                    vh = new ViewHolder(v);
                    break;
                case TYPE_FOOTER:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.footer_list_view, parent, false);
                    vh = new ViewHolder(v);
                    break;
            }

            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    // Item positions are always below the data size, because the footer takes the
                    // position equal to it.
                    final User user = mDataSet.get(position);

                    // - get element from your dataset at this position
                    // - replace the contents of the view with that element
                    holder.mNameTextView.setText(user.getDisplayName());
                    // INVISIBLE rather than GONE keeps the row width the same whether or not the
                    // user is ticked.
                    holder.mSelectedView.setVisibility(
                            selectedUsers.contains(user) ? View.VISIBLE : View.INVISIBLE);
                    if (user.getPicture() != null
                            && user.getPicture().getUrlString() != null) {
                        Picasso.with(getActivity()).load(user.getPicture().getUrlString())
                                .into(holder.mImageView);
                    } else {
                        // Cancelling any pending load stops an image requested for an earlier row
                        // from landing on this recycled view after the placeholder is set.
                        Picasso.with(getActivity()).cancelRequest(holder.mImageView);
                        holder.mImageView.setImageResource(R.drawable.ic_group_placeholder);
                    }

                    // The listener is replaced on every bind and looks up the row at click time
                    // through getAdapterPosition, so it toggles the user now in that row even
                    // after rows were inserted.
                    holder.setMyViewHolderClickListener(new MyViewHolderClickListener() {
                        @Override
                        public void onClick(View view) {
                            User u = mDataSet.get(holder.getAdapterPosition());
                            if (selectedUsers.contains(u)) {
                                selectedUsers.remove(u);
                            } else {
                                selectedUsers.add(u);
                            }
                            // Rebinding this row redraws its check mark from the updated set.
                            notifyItemChanged(holder.getLayoutPosition());
                        }
                    });
                    break;
                case TYPE_FOOTER:
                    // The footer spinner and the footer itself show only while more loading is
                    // allowed, so the list ends with no empty footer once it is exhausted.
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

        // Return the size of your dataset plus the footer (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Adds one row for the footer, so even an empty data set reports a count of 1.
            return mDataSet.size() + 1;
        }
    }

    /**
     * Connects a holder's click to the toggle logic that each bind installs.
     */
    public interface MyViewHolderClickListener {
        void onClick(View view);
    }
}
