// Stand-in for advrecyclerview's RecyclerViewSwipeManager: horizontal swipe of rows, driven by the support library's ItemTouchHelper.
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

/**
 * The adapter handed to createWrappedAdapter must implement SwipeableItemAdapter; the RecyclerView
 * gets the returned wrapper, and attachRecyclerView starts listening for swipes on it.
 */
public class RecyclerViewSwipeManager implements SwipeableItemConstants {
    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    @SuppressWarnings("unchecked")
    public <VH extends RecyclerView.ViewHolder> RecyclerView.Adapter<VH> createWrappedAdapter(RecyclerView.Adapter<VH> adapter) {
        if (!(adapter instanceof SwipeableItemAdapter)) {
            throw new IllegalArgumentException("The adapter does not implement SwipeableItemAdapter");
        }
        return new WrapperAdapter<>(adapter);
    }

    public void attachRecyclerView(RecyclerView rv) {
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerView = rv;
        mItemTouchHelper = new ItemTouchHelper(new SwipeCallback());
        mItemTouchHelper.attachToRecyclerView(rv);
    }

    @SuppressWarnings("unchecked")
    private SwipeableItemAdapter<RecyclerView.ViewHolder> getSwipeableAdapter() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter instanceof WrapperAdapter) {
            return (SwipeableItemAdapter<RecyclerView.ViewHolder>) ((WrapperAdapter) adapter).mWrapped;
        }
        return null;
    }

    private class SwipeCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            SwipeableItemAdapter<RecyclerView.ViewHolder> adapter = getSwipeableAdapter();
            int position = viewHolder.getAdapterPosition();
            if (adapter == null || position == RecyclerView.NO_POSITION) {
                return 0;
            }
            int reaction = adapter.onGetSwipeReactionType(viewHolder, position);
            int swipeFlags = 0;
            if ((reaction & REACTION_CAN_SWIPE_LEFT) != 0) {
                swipeFlags |= ItemTouchHelper.LEFT;
            }
            if ((reaction & REACTION_CAN_SWIPE_RIGHT) != 0) {
                swipeFlags |= ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(0, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            SwipeableItemAdapter<RecyclerView.ViewHolder> adapter = getSwipeableAdapter();
            int position = viewHolder.getAdapterPosition();
            if (adapter == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            // Here only completed swipes reach the adapter, because ItemTouchHelper calls onSwiped
            // only then. The library's manager also calls onSwipeItem with RESULT_CANCELED when a
            // swipe is released short of its threshold.
            adapter.onSwipeItem(viewHolder, position, direction == ItemTouchHelper.LEFT ? RESULT_SWIPED_LEFT : RESULT_SWIPED_RIGHT);
        }
    }

    /**
     * Passes every call to the wrapped adapter and forwards its change notifications.
     */
    private static class WrapperAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        private final RecyclerView.Adapter<VH> mWrapped;

        WrapperAdapter(RecyclerView.Adapter<VH> wrapped) {
            mWrapped = wrapped;
            setHasStableIds(wrapped.hasStableIds());
            wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @Override
        public VH onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            return mWrapped.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            mWrapped.onBindViewHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            mWrapped.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            return mWrapped.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mWrapped.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return mWrapped.getItemId(position);
        }

        @Override
        public void onViewRecycled(VH holder) {
            mWrapped.onViewRecycled(holder);
        }

        @Override
        public void onViewAttachedToWindow(VH holder) {
            mWrapped.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(VH holder) {
            mWrapped.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            mWrapped.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            mWrapped.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
