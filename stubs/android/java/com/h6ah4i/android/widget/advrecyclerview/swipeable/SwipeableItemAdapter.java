// Stand-in for advrecyclerview's SwipeableItemAdapter: what an adapter tells the swipe manager and hears from it.
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.support.v7.widget.RecyclerView;

public interface SwipeableItemAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Returns a mask of SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT / REACTION_CAN_SWIPE_RIGHT
     * for the row, or REACTION_CAN_NOT_SWIPE_ANY.
     */
    int onGetSwipeReactionType(VH holder, int position);

    /**
     * The row was swiped out, result is RESULT_SWIPED_LEFT or RESULT_SWIPED_RIGHT. The adapter
     * updates its data and notifies: notifyItemRemoved takes the row away, notifyItemChanged
     * brings it back into place.
     */
    void onSwipeItem(VH holder, int position, int result);
}
