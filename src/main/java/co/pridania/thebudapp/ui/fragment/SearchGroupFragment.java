/*
 * Shows group search results in a paged list with a loading footer. searchText sends a start
 * request through a SearchMediator when the query changes; the mediator calls renderGroup back,
 * and the adapter either replaces or appends rows depending on whether the result is paginated.
 * The endless scroll listener asks for the next page. Its can-load-more flag is set from each
 * result's size and also decides whether the footer spinner shows. The mediator is created in
 * onViewCreated and is registered and removed under "ISearchMediator" between onStart and onStop.
 * Tapping a row opens either a group call screen or a group detail screen.
 */
package co.pridania.thebudapp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.SearchGroupListener;
import co.pridania.thebudapp.api.mediators.ui.SearchMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupDetailActivity;
import co.pridania.thebudapp.ui.component.EndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.search.SearchResult;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchGroupFragment extends BaseFragment implements SearchGroupListener {
    /**
     * Page size used to guess whether more pages exist: a result whose item count is a nonzero
     * multiple of it allows another page request, so 15 or 30 items allow one, while 14 or 0 do
     * not.
     */
    private static final int CHUNCK_SIZE = 15;
    private IConfigurationsProxy configurationsProxy;
    private String mSearchTerm;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private GroupAdapter mAdapter;
    private TextView mEmptyView;
    /**
     * Set true only when searchText has just issued a new start request, and false when the term
     * was unchanged or reset.
     */
    private boolean mSearchQueryChanged;
    private SearchMediator mSearchMediator;
    private ProgressBar mProgressBar;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_search_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_search);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mSearchMediator is built in onViewCreated, which runs before onStart, so it is non-null
        // here and is registered again on every restart.
        Utils.getFacade().registerMediator(mSearchMediator);
    }


    @Override
    public void onStop() {
        // The cancel notification is sent while the mediator is still registered; it is then
        // removed by the same name it was constructed with in onViewCreated.
        mSearchMediator.sendNotification("Search_EXPLORE_CANCEL");
        Utils.getFacade().removeMediator("ISearchMediator");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar.setVisibility(View.GONE);
        // The name given here must match the one passed to removeMediator in onStop, or a stale
        // mediator would stay registered.
        mSearchMediator = new SearchMediator("ISearchMediator", (BaseActivity) getActivity(), this);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new GroupAdapter(new ArrayList<Group>());
        mRecyclerView.setAdapter(mAdapter);
        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int currentPage) {
                // The next-page request carries only the current term; the page number supplied by
                // the listener is not sent.
                getFacade().sendNotification("SearchMyGroupNextRequest", mSearchTerm);
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the soft keyboard; returning false leaves the event
                // to the RecyclerView, so scrolling and row clicks still work.
                InputMethodManager imm = (InputMethodManager) SearchGroupFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Equal terms, including both null, send nothing. A non-empty new term is stored and starts a
     * request. A null or empty term is stored and only clears the list. For example, "abc" then
     * "abc" sends one request; "abc" then "" clears the rows without a request.
     */
    public void searchText(String newFilter) {
        if (mSearchTerm == null && newFilter == null) {
            // Don't do anything
            mSearchQueryChanged = false;
        } else if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            // Don't do anything. The filter hasn't changed, it's the same as the previous request
            mSearchQueryChanged = false;
        } else {
            if (newFilter != null && !newFilter.isEmpty()) {
                mSearchTerm = newFilter;
                mSearchMediator.sendNotification("SearchMyGroupStartRequest", mSearchTerm);
                mSearchQueryChanged = true;
            } else {
                // Reset the search to initial state
                mSearchTerm = newFilter;
                mAdapter.clear();
                mSearchQueryChanged = false;
            }
        }
    }


    @Override
    public void updateGroup(SdkGroup group) {
    }

    @Override
    public void updateGroup(GroupId groupId) {

    }

    @Override
    public void renderGroup(SearchResult searchResult) {
        // Which view is visible depends on how many items the adapter holds after this result,
        // so an empty further page keeps the rows already shown.
        mAdapter.updateList(searchResult);
        if (mAdapter.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Explore results are ignored here; only the SearchResult overload of renderGroup changes the
     * list.
     */
    @Override
    public void topSectionGroup(ExploreGroupsResult searchResult) {

    }

    @Override
    public void renderGroup(ExploreGroupsResult searchResult) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private enum SearchStatus {
        NONE,
        SEARCHING,
        SHOWING,
    }

    /**
     * Positions 0 to size-1 hold groups, and one extra footer row sits at position size, so the
     * list always has at least one row, even when empty.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;
        /**
         * The list passed to the constructor is kept by reference and is cleared and appended in
         * place.
         */
        private List<Group> mDataSet;

        public GroupAdapter(List<Group> myDataset) {
            mDataSet = myDataset;
        }

        /**
         * The can-load-more flag is set before any notify call, so a footer rebound during this
         * update already sees the new value. A non-paginated result replaces the rows, and a
         * paginated one appends them. A paginated empty page inserts nothing but still rebinds the
         * footer, which then hides because the flag is false.
         */
        public void updateList(SearchResult searchResult) {
            List<Group> sdkGroups = searchResult.getItems();
            mEndlessRecyclerOnScrollListener.setCanLoadMore(!sdkGroups.isEmpty() && sdkGroups.size() % CHUNCK_SIZE == 0);

            if (sdkGroups.isEmpty() && !searchResult.isPaginated()) {
                // Called whenever the rows are replaced rather than appended, here with an empty
                // list.
                mEndlessRecyclerOnScrollListener.invalidateTotal();
                mDataSet.clear();
                notifyDataSetChanged();
            } else {
                // Taken before any clear or add, so the inserted range starts at the old end of
                // the list.
                int previousSize = mDataSet.size();
                if (!searchResult.isPaginated()){
                    mEndlessRecyclerOnScrollListener.invalidateTotal();
                    mDataSet.clear();
                }
                mDataSet.addAll(sdkGroups);

                if (searchResult.isPaginated()) {
                    // The new rows are inserted before the footer, which is then rebound. For
                    // example, with 15 existing rows and 15 new ones, positions 15 to 29 are
                    // inserted and the footer at 30 is refreshed.
                    notifyItemRangeInserted(previousSize, sdkGroups.size());
                    // After addAll, the list size is exactly the footer's position.
                    notifyItemChanged(mDataSet.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }


        public void clear() {
            mDataSet.clear();
            notifyDataSetChanged();
        }

        // Return true if the item at the position is the footer, false otherwise.
        private boolean isPositionFooter(int position) {
            return position == mDataSet.size();
        }

        // Number of data items, without the footer.
        public int getCount() {
            return mDataSet.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
        }


        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // Stays null only for a view type other than the two returned by getItemViewType.
            ViewHolder holder = null;

            switch (viewType) {
                case TYPE_ITEM: {
                    // create a new view
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.group_explorer_item, parent, false);
                    // Both layouts use the same ViewHolder class; fields whose ids are absent from
                    // a layout are left null by findViewById.
                    holder = new ViewHolder(v);
                    break;
                }
                case TYPE_FOOTER: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.footer_list_view, parent, false);
                    holder = new ViewHolder(v);
                    break;
                }
            }

            return holder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            switch (getItemViewType(position)) {
                case TYPE_ITEM: {
                    final Group group = mDataSet.get(position);
                    holder.mNameTextView.setText(group.getName());
                    holder.mDescriptionTextView.setText(group.getGroupDescription());

                    // The null check covers an item layout without the spots view.
                    if (holder.mSpotsTextView != null) {
                        holder.mSpotsTextView.setVisibility(View.GONE);
                    }

                    // Rows with a picture URL load it through Picasso with the placeholder.
                    // Otherwise any pending load on the recycled view is cancelled, so an earlier
                    // request cannot later replace the placeholder.
                    if (group.getPicture() != null && group.getPicture().getUrlString() != null) {
                        Picasso.with(getActivity()).load(group.getPicture().getUrlString()).placeholder(R.drawable.ic_group_placeholder).into(holder.mImageView);
                    } else {
                        Picasso.with(getActivity()).cancelRequest(holder.mImageView);
                        holder.mImageView.setImageDrawable(ContextCompat.getDrawable(SearchGroupFragment.this.getActivity(), R.drawable.ic_group_placeholder));
                    }

                    // A new listener is attached on every bind; it captures the bound position and
                    // reads the list only when clicked.
                    holder.setMyViewHolderClickListener(new MyViewHolderClickListener() {
                        @Override
                        public void onClick(View view) {
                            Group group = mDataSet.get(position);
                            Intent intent;
                            // Public members go straight to the group call screen and others to
                            // the group detail screen; both receive the group as the "GROUP"
                            // parcelable.
                            if (group.isPublicMember()) {
                                intent = new Intent(SearchGroupFragment.this.getActivity(), GroupCallActivity.class);
                                final Bundle bundle = new Bundle();

                                bundle.putParcelable("GROUP", group);
                                intent.putExtras(bundle);

                            } else {
                                intent = new Intent(SearchGroupFragment.this.getActivity(), GroupDetailActivity.class);
                                final Bundle bundle = new Bundle();

                                bundle.putParcelable("GROUP", group);
                                intent.putExtras(bundle);
                            }
                            startActivity(intent);
                            // The slide-in transition is applied after startActivity so it affects
                            // the screen being opened.
                            ActivityUtils.activityAppearFromRight(SearchGroupFragment.this.getActivity());
                        }
                    });
                    break;
                }
                case TYPE_FOOTER: {
                    // The footer shows its spinner and its whole row only while another page may
                    // load. Hiding content collapses the footer after the last page.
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

        }

        // Size of the dataset plus the footer (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size() + 1;
        }


        @Override
        public void setHasStableIds(boolean hasStableIds) {
            super.setHasStableIds(hasStableIds);
        }

        /**
         * Serves both item and footer rows; the footer uses only mProgressBar and content.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mNameTextView;
            public TextView mSpotsTextView;
            public TextView mDescriptionTextView;
            public CircleImageView mImageView;
            ProgressBar mProgressBar;
            View content;
            private MyViewHolderClickListener myViewHolderClickListener;

            public ViewHolder(View view) {
                super(view);
                mNameTextView = (TextView) view.findViewById(R.id.title_group);
                mSpotsTextView = (TextView) view.findViewById(R.id.tv_spots);
                mDescriptionTextView = (TextView) view.findViewById(R.id.tags_group);
                mImageView = (CircleImageView) view.findViewById(R.id.profile_image);
                mProgressBar = (ProgressBar) view.findViewById(R.id.pb_pagination);
                // The whole row view, which the footer binding hides or shows.
                content = view;
                // Clicks are taken only from the card view, so a footer layout without it has no
                // click handling.
                View container = view.findViewById(R.id.card_view);
                if (container != null) {
                    container.setOnClickListener(this);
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
    }

    /**
     * Callback that onBindViewHolder sets per bind and that ViewHolder.onClick forwards to.
     */
    public interface MyViewHolderClickListener {
        void onClick(View view);
    }
}
