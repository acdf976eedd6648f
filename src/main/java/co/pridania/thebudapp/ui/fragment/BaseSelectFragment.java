/*
 * Lists items of one kind and lets the user tick any number of them. A subclass supplies the
 * items, a string key per item, the empty text and how a row looks. onStart loads the items into
 * mItems, and the adapter draws each row with a check mark taken from mSelected. A tap toggles the
 * row's key in mSelected. The check menu item tells the host activity that the choice is done, and
 * the host then reads getSelectedItems through the subclass.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tab of a multiple choice: a list whose rows are ticked and unticked by a tap. The check in
 * the options menu ends the choice by telling the host activity (a
 * GroupSelectFragment.OnGroupSelectListener) selectFinish().
 */
public abstract class BaseSelectFragment<T> extends Fragment {
    /**
     * The rows shown, in adapter order. Positions in the adapter index straight into this list.
     */
    private final List<T> mItems = new ArrayList<>();
    /**
     * Ticked items by key, in the order they were ticked.
     */
    private final Map<String, T> mSelected = new LinkedHashMap<>();
    /**
     * Null until onCreateView runs. setItems uses it to tell whether there are views to refresh
     * yet.
     */
    private SelectAdapter mAdapter;
    private TextView mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the check menu, the only way to finish the choice, would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_search_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SelectAdapter();
        recyclerView.setAdapter(mAdapter);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mEmptyView.setText(getEmptyTextResId());
        // The items come from local data, so the search progress bar of the shared layout is
        // hidden at once.
        view.findViewById(R.id.pb_search).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the tab reloads the list. Ticks survive as long
        // as their keys are still listed.
        setItems(loadItems());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_check) {
            if (getActivity() instanceof GroupSelectFragment.OnGroupSelectListener) {
                ((GroupSelectFragment.OnGroupSelectListener) getActivity()).selectFinish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the rows; ticks of items no longer listed are dropped.
     */
    protected void setItems(List<T> items) {
        mItems.clear();
        mItems.addAll(items);
        Set<String> keys = new HashSet<>();
        for (T item : mItems) {
            keys.add(keyOf(item));
        }
        // Drops ticks whose key is not in the new list. If the keys a and b were ticked and the
        // new list holds only b and c, only b stays ticked.
        mSelected.keySet().retainAll(keys);
        // Before onCreateView the items are only stored. The first bind shows them.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected List<T> getSelectedItems() {
        // A copy in tick order, so callers can change it without touching the ticks.
        return new ArrayList<>(mSelected.values());
    }

    /**
     * What tells two items apart (their own equals may not).
     */
    protected abstract String keyOf(T item);

    protected abstract List<T> loadItems();

    protected abstract int getEmptyTextResId();

    protected abstract void bindRow(T item, TextView title, ImageView image);

    private class SelectAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RowHolder holder, int position) {
            T item = mItems.get(position);
            bindRow(item, holder.title, holder.image);
            // INVISIBLE rather than GONE keeps the space for the mark, so rows do not shift when
            // ticked.
            holder.check.setVisibility(mSelected.containsKey(keyOf(item)) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current position is read at tap time, because the bound position
                    // can be stale after setItems. NO_POSITION means the row is being removed or
                    // rebound, so the tap is ignored.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    T clicked = mItems.get(adapterPosition);
                    String key = keyOf(clicked);
                    // remove returns null only when the key was not ticked, which turns one map
                    // call into a toggle: an untick, or else a tick added at the end of the order.
                    if (mSelected.remove(key) == null) {
                        mSelected.put(key, clicked);
                    }
                    // Only the tapped row is rebound, to redraw its check mark.
                    notifyItemChanged(adapterPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;
        final ImageView check;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_group);
            image = (ImageView) itemView.findViewById(R.id.profile_image);
            check = (ImageView) itemView.findViewById(R.id.iv_check);
        }
    }
}
