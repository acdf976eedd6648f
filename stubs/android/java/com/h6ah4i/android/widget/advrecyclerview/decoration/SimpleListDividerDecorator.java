// Stand-in for advrecyclerview's SimpleListDividerDecorator: draws a divider under each row.
package com.h6ah4i.android.widget.advrecyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * With overlap the divider is drawn over the bottom of each row; without it each row gets room
 * for the divider below it.
 */
public class SimpleListDividerDecorator extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final boolean mOverlap;
    private final int mDividerHeight;

    public SimpleListDividerDecorator(Drawable divider, boolean overlap) {
        mDivider = divider;
        mOverlap = overlap;
        mDividerHeight = Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            int bottom = (int) (child.getBottom() + child.getTranslationY());
            int top = mOverlap ? bottom - mDividerHeight : bottom;
            mDivider.setAlpha((int) (child.getAlpha() * 255));
            mDivider.setBounds(child.getLeft(), top, child.getRight(), top + mDividerHeight);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mOverlap ? 0 : mDividerHeight);
    }
}
