/*
 * Shows a scrolling, paged list of groups that the user can browse or search, and lets them join a
 * group or ask to join it. On view creation it registers a SearchMediator under a fixed name and
 * asks for the first explore page. Results come back through renderGroup, which passes them to
 * GroupAdapter.updateList and then shows either the list or an empty message. The adapter, its
 * footer row and the endless scroll listener share one can-load-more flag: updateList sets it from
 * each batch, the footer reads it to show a spinner, and onLoadMore asks for the next page by
 * explore offset or by search term. searchText switches between explore and search mode, and the
 * updateGroup callbacks mark a row as joined or pending.
 */
package co.pridania.thebudapp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import co.pridania.thebudapp.api.interfaces.SearchGroupListener;
import co.pridania.thebudapp.api.mediators.ui.SearchMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.activity.GroupDetailActivity;
import co.pridania.thebudapp.ui.component.EndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.search.SearchResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupExploreFragment extends BaseFragment implements SearchGroupListener {

    private static final int CHUNCK_SIZE = 15;

    private static final String TAG = GroupExploreFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    private GroupAdapter mAdapter;

    private TextView mEmptyView;

    private ProgressBar mProgressBar;

    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;

    /**
     * Current search filter; null or empty means explore mode, which changes the request that
     * onLoadMore sends.
     */
    private String mSearchTerm;

    /**
     * Set by searchText: true only after a new non-empty filter starts a search, false in every
     * other branch.
     */
    private boolean mSearchQueryChanged;

    /**
     * Mediator registered in onViewCreated under "ISearchMediator_EXPLORE"; the join, ask-to-join
     * and search notifications go through it.
     */
    private SearchMediator mSearchMediator;

    /**
     * Source of the explore page size that updateList uses to decide whether another page may
     * exist.
     */
    private IConfigurationsProxy configurationsProxy;

    /**
     * Organization whose identifier scopes the public group searches.
     */
    private Organization mOrganization;

    /**
     * Callback for a joined group: the adapter swaps in the returned group and marks it as a
     * public member.
     */
    @Override
    public void updateGroup(SdkGroup sdkGroup) {
        mAdapter.updateGroup(sdkGroup);
    }

    /**
     * Callback for an ask-to-join request: the adapter marks the matching row as pending.
     */
    @Override
    public void updateGroup(GroupId groupId) {
        mAdapter.updateGroup(groupId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The configuration proxy is looked up by name on the facade and cast to its interface.
        configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
        // Takes the first organization of the current user, so that user must belong to at least
        // one organization or get(0) throws.
        mOrganization = App.preferenceManager.getCurrentUser().getOrganizations().get(0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private enum SearchStatus {
        NONE, SEARCHING, SHOWING, LOADING
    }

    @Override
    public void topSectionGroup(ExploreGroupsResult items) {

    }

    @Override
    public void onDestroy() {
        // Both mediators are removed by name, so the next instance of this fragment can register
        // its own under the same name.
        Utils.getFacade().removeMediator("ISearchMediator_EXPLORE");
        getFacade().removeMediator("IJoinMediator");
        super.onDestroy();
    }

    /**
     * Adapter over a list of groups plus one footer row kept at index mDataSet.size(), so there is
     * always at least one row, even when the list is empty.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

        private static final int TYPE_ITEM = 0;

        private static final int TYPE_FOOTER = 1;

        /**
         * Backing list passed in by the constructor; only this adapter's methods change it, and
         * each change is followed by a notify call.
         */
        private List<Group> mDataSet;

        /**
         * Drops all groups and fully refreshes; the footer row stays.
         */
        public void clear() {
            mDataSet.clear();
            notifyDataSetChanged();
        }

        /**
         * Finds the row with the same group id by linear search and replaces it with the returned
         * group, which redraws its membership icon.
         */
        public void updateGroup(SdkGroup sdkGroup) {
            int pos = -1;
            for (int i = 0, size = mDataSet.size(); i < size; i++) {
                Group group = mDataSet.get(i);
                if (group.getGroupId().equals(sdkGroup.getGroup().getGroupId())) {
                    pos = i;
                    break;
                }
            }
            // The flag is set on the returned group even when no row matches; in that case the
            // list is left unchanged.
            sdkGroup.getGroup().setPublicMember(true);
            if (pos != -1) {
                mDataSet.remove(pos);
                mDataSet.add(pos, sdkGroup.getGroup());
                notifyItemChanged(pos);
            }
        }

        /**
         * Unlike the SdkGroup overload, this one edits the stored group in place by setting it
         * pending, so on rebind the row shows request sent.
         */
        public void updateGroup(GroupId groupId) {
            int pos = -1;
            Group g = null;
            for (int i = 0, size = mDataSet.size(); i < size; i++) {
                Group group = mDataSet.get(i);
                if (group.getGroupId().equals(groupId)) {
                    g = group;
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                g.setPending(true);
                notifyItemChanged(pos);
            }
        }

        /**
         * Merges a search batch into the list: a paginated batch is appended, a non-paginated one
         * replaces the list, and an empty non-paginated one clears it.
         */
        public void updateList(SearchResult searchResult) {
            List<Group> sdkGroups = searchResult.getItems();
            // More can load only when the batch is non-empty and its size is a multiple of the
            // page size. With a page size of 20, a batch of 20 or 40 keeps paging on, while 7 or 0
            // turns it off.
            mEndlessRecyclerOnScrollListener.setCanLoadMore(
                    !sdkGroups.isEmpty() && sdkGroups.size() % configurationsProxy.getExploreGroupsPageSize() == 0);

            if (searchResult.isPaginated() || !sdkGroups.isEmpty()) {
                int size = mDataSet.size();
                if (!searchResult.isPaginated()) {
                    // A fresh, non-paginated result restarts the scroll listener's count before
                    // the old rows are dropped.
                    mEndlessRecyclerOnScrollListener.invalidateTotal();
                    mDataSet.clear();
                }
                mDataSet.addAll(sdkGroups);
                if (searchResult.isPaginated()) {
                    // Inserts the appended rows and rebinds the footer that follows them. With 15
                    // rows already shown and 15 new ones, positions 15 to 29 are inserted and the
                    // footer lands at 30. An empty paginated batch refreshes only the footer.
                    notifyItemRangeInserted(size, sdkGroups.size());
                    notifyItemChanged(mDataSet.size());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                mEndlessRecyclerOnScrollListener.invalidateTotal();
                mDataSet.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Same merge rules as the SearchResult overload, applied to explore results.
         */
        public void updateList(ExploreGroupsResult exploreGroupsResult) {
            List<Group> sdkGroups = exploreGroupsResult.getItems();
            mEndlessRecyclerOnScrollListener.setCanLoadMore(
                    !sdkGroups.isEmpty() && sdkGroups.size() % configurationsProxy.getExploreGroupsPageSize() == 0);

            if (exploreGroupsResult.isPaginated() || !sdkGroups.isEmpty()) {
                int size = mDataSet.size();
                if (!exploreGroupsResult.isPaginated()) {
                    mEndlessRecyclerOnScrollListener.invalidateTotal();
                    mDataSet.clear();
                }
                mDataSet.addAll(sdkGroups);
                if (exploreGroupsResult.isPaginated()) {
                    // Appended rows start at the old size; the footer, now at the new size, is
                    // rebound so its spinner follows the updated can-load-more flag.
                    notifyItemRangeInserted(size, sdkGroups.size());
                    notifyItemChanged(mDataSet.size());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                mEndlessRecyclerOnScrollListener.invalidateTotal();
                mDataSet.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Number of real groups, without the footer; onLoadMore uses it as the offset of the next
         * explore page.
         */
        public int getCount() {
            return mDataSet.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mNameTextView;

            public TextView mDescription;

            public TextView mSpotsLeft;

            public TextView mSpots;

            public ImageView mImageView;

            public ImageView mImageCheck;

            public ImageView mImageAsk;

            public ProgressBar mProgressBarJoin;

            ProgressBar mProgressBar;

            View content;

            /**
             * Set again on every bind so that a recycled holder acts on its current row.
             */
            private MyViewHolderClickListener myViewHolderClickListener;

            public ViewHolder(View view) {
                super(view);
                mNameTextView = (TextView) view.findViewById(R.id.title_group);
                mDescription = (TextView) view.findViewById(R.id.tags_group);
                mSpotsLeft = (TextView) view.findViewById(R.id.spots_number_group);
                mSpots = (TextView) view.findViewById(R.id.spots_group);
                mImageView = (ImageView) view.findViewById(R.id.profile_image);
                mImageCheck = (ImageView) view.findViewById(R.id.iv_add_group);
                mImageAsk = (ImageView) view.findViewById(R.id.iv_ask_to_join);
                mProgressBarJoin = (ProgressBar) view.findViewById(R.id.pb_join);
                mProgressBar = (ProgressBar) view.findViewById(R.id.pb_pagination);
                content = view;
                // The footer layout may have no card view, hence the null check before the click
                // listener is attached.
                View cardView = view.findViewById(R.id.card_view);
                if (cardView != null) {
                    cardView.setOnClickListener(this);
                }
            }

            public void setMyViewHolderClickListener(MyViewHolderClickListener myViewHolderClickListener) {
                this.myViewHolderClickListener = myViewHolderClickListener;
            }


            /**
             * Card taps are passed on to whatever listener the last bind installed, and are
             * ignored if none is set.
             */
            @Override
            public void onClick(View v) {
                if (myViewHolderClickListener != null) {
                    myViewHolderClickListener.onClick(v);
                }
            }
        }

        /**
         * The footer is the single position just past the last group: with 5 groups, position 5 is
         * the footer.
         */
        private boolean isPositionFooter(int position) {
            return position == mDataSet.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public GroupAdapter(List<Group> myDataset) {
            mDataSet = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public GroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // Both view types use the same holder class; holder stays null only for a view type
            // other than TYPE_ITEM or TYPE_FOOTER.
            GroupAdapter.ViewHolder holder = null;
            View view;
            switch (viewType) {
                case TYPE_ITEM:
                    // create a new view
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.group_explorer_item_v3, parent, false);
                    holder = new ViewHolder(view);
                    break;
                case TYPE_FOOTER:
                    // create a new view
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.footer_list_view, parent, false);
                    holder = new ViewHolder(view);
                    break;
            }
            return holder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Records whether the group has spots left; the card click below opens the detail
            // screen only when this is true.
            boolean isCan = false;
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    final Group group = mDataSet.get(position);
                    holder.mNameTextView.setText(group.getName());
                    if (group.getGroupDescription() != null) {
                        holder.mDescription.setVisibility(View.VISIBLE);
                        holder.mDescription.setText(group.getGroupDescription());
                    } else {
                        holder.mDescription.setVisibility(View.GONE);
                    }
                    // Null check for spots left value.
                    if ((group.getSpotsLeft() != null) && (group.getSpotsLeft().intValue() != 0)) {
                        isCan = true;
                        holder.mSpotsLeft.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_text));
                        String txt = Integer.toString(group.getSpotsLeft().intValue());
                        holder.mSpotsLeft.setText(txt);
                        holder.mSpots.setVisibility(View.VISIBLE);
                    } else {
                        isCan = false;
                        holder.mSpotsLeft.setText(R.string.no_spots_left);
                        holder.mSpotsLeft.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_v3));
                        holder.mSpots.setVisibility(View.GONE);
                    }

                    if (group.getSpotsLeft() != null && group.getSpotsLeft().intValue() != 0) {
                        holder.mSpotsLeft.setText(group.getSpotsLeft().toString());
                    }
                    // Holders are recycled, so both icons are shown and the join spinner hidden
                    // before a branch hides what it does not need.
                    holder.mImageCheck.setVisibility(View.VISIBLE);
                    holder.mImageAsk.setVisibility(View.VISIBLE);
                    holder.mProgressBarJoin.setVisibility(View.GONE);
                    // Membership state is checked in this order: already a member, then pending,
                    // banned or rejected, then ask-to-join, then open join. Only the first
                    // matching state is drawn.
                    if (group.isPublicMember()) {
                        holder.mImageAsk.setVisibility(View.GONE);
                        holder.mImageCheck.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_public_select));
                        // Clearing the listener stops a recycled icon from sending a join for an
                        // earlier row.
                        holder.mImageCheck.setOnClickListener(null);
                    } else if (group.isPending() || group.isBanned() || group.isRejected()){
                        holder.mImageCheck.setVisibility(View.GONE);
                        holder.mImageAsk.setOnClickListener(null);
                        holder.mImageAsk.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.public_ask_selected));
                        holder.mSpotsLeft.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_text));
                        holder.mSpotsLeft.setText(R.string.request_sent);
                        holder.mSpots.setVisibility(View.VISIBLE);
                        holder.mSpots.setVisibility(View.GONE);
                    } else if ((group.getPublicType() == Group.GroupPublicType.ASK_TO_JOIN) && (!group.isPending())) {
                        holder.mImageCheck.setVisibility(View.GONE);
                        holder.mImageAsk.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.public_ask_unselected));
                        // The tap swaps the icon for a spinner and sends AskToJoin; the row
                        // changes again when the updateGroup(GroupId) callback marks it pending.
                        holder.mImageAsk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.mImageAsk.setVisibility(View.GONE);
                                holder.mProgressBarJoin.setVisibility(View.VISIBLE);
                                mSearchMediator.sendNotification("AskToJoin", group.getGroupId());
                            }
                        });
                    } else {
                        holder.mImageAsk.setVisibility(View.GONE);
                        holder.mImageCheck.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_public_unselected));
                        // The tap swaps the icon for a spinner and sends JoinRequest; the
                        // updateGroup(SdkGroup) callback then redraws the row as a member.
                        holder.mImageCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.mImageCheck.setVisibility(View.GONE);
                                holder.mProgressBarJoin.setVisibility(View.VISIBLE);
                                mSearchMediator.sendNotification("JoinRequest", group.getGroupId());
                            }
                        });
                    }
                    if (group.getPicture() != null && group.getPicture().getUrlString() != null) {
                        Picasso.with(getActivity()).load(group.getPicture().getUrlString())
                                .placeholder(R.drawable.ic_group_placeholder).into(holder.mImageView);
                    } else {
                        // Cancelling any load still pending for this image view keeps an image
                        // from a previously bound row from arriving after the placeholder is set.
                        Picasso.with(getActivity()).cancelRequest(holder.mImageView);
                        holder.mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_group_placeholder));
                    }

                    // The spots check is captured at bind time; the group itself is read from the
                    // position at click time.
                    final boolean finalIsCan = isCan;
                    holder.setMyViewHolderClickListener(new MyViewHolderClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (finalIsCan) {
                                // getAdapterPosition gives the row's current position, which can
                                // differ from the bound position after rows are inserted.
                                Group grp = mDataSet.get(holder.getAdapterPosition());
                                Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("GROUP", grp);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                ActivityUtils.activityAppearFromRight(getActivity());
                            }
                        }
                    });
                    break;
                case TYPE_FOOTER:
                    // The whole footer is hidden when no more pages can load, so a finished or
                    // empty list shows no spinner.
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

        // Return the size of the dataset plus the footer (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size() + 1;
        }
    }

    /**
     * Card click callback that onBindViewHolder installs on each item holder.
     */
    public interface MyViewHolderClickListener {
        void onClick(View v);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and finds views here; the adapter, listeners and mediator are wired up in
        // onViewCreated.
        View view = inflater.inflate(R.layout.group_search_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_search);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter and scroll listener must exist before the mediator sends its first request,
        // because the results go through mAdapter.updateList, which uses the listener.
        mAdapter = new GroupAdapter(new ArrayList<Group>());
        mRecyclerView.setAdapter(mAdapter);

        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int currentPage) {
                Log.d(TAG, "listPublicGroups(false, page)" + "page = " + mAdapter.getCount());
                if (TextUtils.isEmpty(mSearchTerm)) {
                    getFacade().sendNotification("ExploreRequest", mAdapter.getCount());
                } else {
                    mSearchMediator.sendNotification("SearchPublicGroupNextRequest",
                            mSearchTerm, mOrganization.getIdentifier());
                }
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the list hides the soft keyboard; returning false leaves the event
                // for scrolling and clicks.
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });

        // Any mediator already registered under this name is removed first, so a recreated view
        // registers only its own.
        Utils.getFacade().removeMediator("ISearchMediator_EXPLORE");
        mSearchMediator = new SearchMediator("ISearchMediator_EXPLORE", (BaseActivity) getActivity(), this);
        Utils.getFacade().registerMediator(mSearchMediator);
        // Offset 0 asks for the first explore page.
        mSearchMediator.sendNotification("ExploreRequest", 0);
    }

    /**
     * Ignores a filter equal to the current one, including both being null.
     */
    public void searchText(String newFilter) {
        if (mSearchTerm == null && newFilter == null) {
            mSearchQueryChanged = false;
        } else if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            mSearchQueryChanged = false;
        } else if (newFilter == null || newFilter.isEmpty()) {
            mSearchTerm = newFilter;
            mAdapter.clear();
            mSearchQueryChanged = false;
            mEndlessRecyclerOnScrollListener.setCanLoadMore(true);
            mSearchMediator.sendNotification("ExploreRequest", 0);
        } else {
            // A new non-empty filter starts a search; the rows are replaced when the non-paginated
            // result comes back.
            mSearchTerm = newFilter;
            mSearchMediator.sendNotification("SearchPublicGroupStartRequest",
                    mSearchTerm, mOrganization.getIdentifier());
            mSearchQueryChanged = true;
        }
    }

    /**
     * Receives search results: hides the loading spinner, merges the batch, then shows the empty
     * view only when the batch and the whole list are both empty.
     */
    @Override
    public void renderGroup(SearchResult searchResult) {
        mProgressBar.setVisibility(View.GONE);
        Log.d(TAG, "SdkSearchResults size = " + searchResult.getItems().size());
        List<Group> groups = searchResult.getItems();
        mAdapter.updateList(searchResult);
        // An empty paginated batch leaves earlier rows in place, so the list stays visible in that
        // case.
        if (groups.isEmpty() && mAdapter.getCount() == 0) {
            // Turns paging off and rebinds the footer at position 0 so its spinner hides before
            // the empty view replaces the list.
            mEndlessRecyclerOnScrollListener.setCanLoadMore(false);
            mAdapter.notifyItemChanged(mAdapter.getCount());
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives explore results with the same visibility rule as the search overload; here
     * updateList alone turns paging off for an empty batch.
     */
    @Override
    public void renderGroup(ExploreGroupsResult sdkExploreGroupsResult) {
        mProgressBar.setVisibility(View.GONE);
        Log.d(TAG, "SdkExploreGroupsResult size = " + sdkExploreGroupsResult.getItems().size() +
                " sdkExploreGroupsResult.isPaginated() = " + sdkExploreGroupsResult.isPaginated());
        List<Group> groups = sdkExploreGroupsResult.getItems();
        mAdapter.updateList(sdkExploreGroupsResult);
        if (groups.isEmpty() && mAdapter.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
