/*
 * Lists organizations in a paged RecyclerView and lets the user pick at most one, which check()
 * returns to the caller. Loading goes through an OrganizationMediator that is registered with the
 * app facade while the fragment is started. The mediator receives list, search and next-page
 * requests, and results come back through renderOrganization into the adapter. The adapter either
 * appends paginated results or replaces its rows, and it keeps a trailing footer row whose spinner
 * shows while more pages may follow. The current search term decides which request the scroll
 * listener and onStart send.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.OrganizationListener;
import co.pridania.thebudapp.api.mediators.ui.OrganizationMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.component.EndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.component.SimpleDividerItemDecoration;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.organization.Organization;

import java.util.ArrayList;
import java.util.List;

public class OrganizationFragment extends BaseFragment implements OrganizationListener {

    /**
     * Page size used to guess whether more rows remain. A page counts as full when its length is a
     * nonzero multiple of this value.
     */
    private static final int CHUNCK_SIZE = 15;

    private OrganizationAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private OrganizationMediator mOrganizationMediator;
    private String mSearchTerm;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The single selected organization. It is seeded from the intent, changed by row clicks and
     * returned by check(); null means nothing is selected.
     */
    private Organization selectedOrganization;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            selectedOrganization = intent.getExtras().getParcelable("EXTRA_ORGANIZATION");
            if (selectedOrganization != null) {
                // Marks the copy read from the intent. Rows loaded later are separate objects,
                // which a click compares to this one with equals.
                selectedOrganization.setSelected(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and removed in onStop under the same name. Without a search
        // term, the current row count is sent as the offset, so after a restart the request
        // continues past the rows already shown. With a term, the search stopped in onStop runs
        // again.
        Utils.getFacade().registerMediator(mOrganizationMediator);
        if (TextUtils.isEmpty(mSearchTerm)) {
            mOrganizationMediator.sendNotification("OrganizationList", mAdapter.getCount());
        } else {
            mOrganizationMediator.sendNotification("SearchOrganizations", mSearchTerm);
        }
    }

    @Override
    public void onStop() {
        // The stop request is sent while the mediator is still registered. It is removed
        // afterwards under the name it was built with in onViewCreated.
        mOrganizationMediator.sendNotification("StopSearchOrganization");
        Utils.getFacade().removeMediator("IOrganizationMediator");
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.organization_fragment, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.rv_organization);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here and not in onCreate. onStart runs after onViewCreated, so the mediator
        // exists before it is registered.
        mOrganizationMediator = new OrganizationMediator("IOrganizationMediator", (BaseActivity) getActivity(), this);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new OrganizationAdapter(new ArrayList<Organization>());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), true));
        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int currentPage) {
                // For the full list, the offset is the number of rows already loaded, e.g. 30
                // after two full pages. A search instead asks the mediator for the next page of
                // the same term.
                if (TextUtils.isEmpty(mSearchTerm)) {
                    mOrganizationMediator.sendNotification("OrganizationList", mAdapter.getCount());
                } else {
                    mOrganizationMediator.sendNotification("SearchOrganizationsNextPage", mSearchTerm);
                }
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard on any touch of the list. Returning false lets scrolling and
                // row clicks go ahead as usual.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return false;
            }
        });


    }

    @Override
    public void renderOrganization(ListItemsPaginatedResult organizations) {
        // Called by the mediator with each list page or search result.
        mAdapter.updateList(organizations);
    }

    public void searchText(String newFilter) {
        mSearchTerm = newFilter;
        if (TextUtils.isEmpty(newFilter)) {
            // Clearing first makes getCount() return 0, so the full list restarts from the first
            // row once a search is cleared.
            mAdapter.clear();
            mOrganizationMediator.sendNotification("OrganizationList", mAdapter.getCount());
        } else {
            mOrganizationMediator.sendNotification("SearchOrganizations", mSearchTerm);
        }
    }

    public class OrganizationAdapter extends RecyclerView.Adapter<OrganizationAdapter.ViewHolder> {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;

        private List<Organization> mDataSet;

        public void updateList(ListItemsPaginatedResult listItemsPaginatedResult) {
            List<Organization> organizations = listItemsPaginatedResult.getItems();
            // For example, 15 or 30 items allow another request, while 7 or 0 items stop paging.
            // The same flag decides whether the footer spinner shows.
            mEndlessRecyclerOnScrollListener.setCanLoadMore(!organizations.isEmpty() &&
                    organizations.size() % CHUNCK_SIZE == 0);
            // An empty, non-paginated result means a fresh list with no rows, so every row is
            // dropped.
            if (!listItemsPaginatedResult.isPaginated() && organizations.isEmpty()) {
                mDataSet.clear();
                notifyDataSetChanged();
            } else {
                // Size is captured before any clear or append. For example, with 15 rows shown and
                // 15 appended, positions 15 to 29 are inserted and the footer at 30 is rebound.
                int size = mDataSet.size();
                // A non-paginated result replaces the rows, while a paginated one is appended
                // after them.
                if (!listItemsPaginatedResult.isPaginated()) {
                    mDataSet.clear();
                }

                mDataSet.addAll(organizations);
                if (listItemsPaginatedResult.isPaginated()) {
                    notifyItemRangeInserted(size, organizations.size());
                    // Rebinds the footer, which now sits at the new size, so its spinner follows
                    // the updated load-more flag.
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

        public OrganizationAdapter(List<Organization> myDataset) {
            mDataSet = myDataset;
        }

        /**
         * The footer sits one past the last data row, so its position equals the size; with no
         * data it is position 0.
         */
        private boolean isPositionFooter(int position) {
            return position == mDataSet.size();
        }

        public int getCount() {
            return mDataSet.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only these two types are ever returned, and onCreateViewHolder handles both of them.
            return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh = null;
            View v;
            switch (viewType) {
                case TYPE_ITEM:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.organization_item, parent, false);
                    vh = new ViewHolder(v);
                    break;

                case TYPE_FOOTER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_list_view, parent, false);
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
                    final Organization organization = mDataSet.get(position);
                    holder.mNameTextView.setText(organization.getName());
                    holder.mImageSelected.setVisibility(organization.isSelected() ? View.VISIBLE : View.INVISIBLE);

                    holder.setMyViewHolderClickListener(new MyViewHolderClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the position when the click happens, because rows may have
                            // been added or cleared since this holder was bound.
                            final Organization organization = mDataSet.get(holder.getAdapterPosition());
                            // Clicking the selected row deselects it. Any other row takes the
                            // selection and clears the flag on the previous choice, so at most one
                            // row stays marked. notifyDataSetChanged then redraws every check
                            // mark.
                            if (organization.equals(selectedOrganization) && organization.isSelected()) {
                                organization.setSelected(false);
                                selectedOrganization = null;
                            } else {
                                if (selectedOrganization != null) {
                                    selectedOrganization.setSelected(false);
                                }
                                organization.setSelected(true);
                                selectedOrganization = organization;
                            }

                            notifyDataSetChanged();
                        }
                    });
                    break;

                case TYPE_FOOTER:
                    // The footer's spinner and row are visible only while another page may load.
                    // GONE collapses the footer so it takes no space.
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

        // Data items plus the footer row (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The extra row is the footer, which stays present even when the list is empty.
            return mDataSet.size() + 1;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mNameTextView;
            public ImageView mImageSelected;
            ProgressBar mProgressBar;
            View content;
            private MyViewHolderClickListener myViewHolderClickListener;

            public ViewHolder(View view) {
                super(view);
                // Item rows and footer rows share this holder. A view whose id is missing from the
                // inflated layout is left null, and onBindViewHolder reads only the fields its row
                // type fills.
                mNameTextView = (TextView) view.findViewById(R.id.title_group);
                mImageSelected = (ImageView) view.findViewById(R.id.iv_check);
                mProgressBar = (ProgressBar) view.findViewById(R.id.pb_pagination);
                content = view;

                View contentWithBackground = view.findViewById(R.id.content);
                // Clicks are taken only from the inner content view, so a row without it never
                // calls the listener.
                if (contentWithBackground != null) {
                    contentWithBackground.setOnClickListener(this);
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

    public void check() {
        // Reuses the activity's own intent, so any extras it arrived with are returned along with
        // the chosen organization.
        Intent intent = getActivity().getIntent();
        if (selectedOrganization != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("EXTRA_ORGANIZATION", selectedOrganization);
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            // With nothing selected, the caller gets RESULT_CANCELED along with the unchanged
            // intent.
            getActivity().setResult(Activity.RESULT_CANCELED, intent);
        }
        getActivity().finish();
    }

    public interface MyViewHolderClickListener {
        void onClick(View v);
    }

}
