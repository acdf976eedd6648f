// Stand-in for advrecyclerview's AbstractSwipeableItemViewHolder: a row holder that names the view a swipe moves.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AbstractSwipeableItemViewHolder extends RecyclerView.ViewHolder {
    public AbstractSwipeableItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract View getSwipeableContainerView();
}
