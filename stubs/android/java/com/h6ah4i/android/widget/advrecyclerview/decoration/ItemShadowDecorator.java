// Stand-in for advrecyclerview's ItemShadowDecorator: draws a nine-patch shadow behind each row.
package com.h6ah4i.android.widget.advrecyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemShadowDecorator extends RecyclerView.ItemDecoration {
    private final NinePatchDrawable mShadowDrawable;
    private final Rect mShadowPadding = new Rect();

    public ItemShadowDecorator(NinePatchDrawable shadow) {
        mShadowDrawable = shadow;
        mShadowDrawable.getPadding(mShadowPadding);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only hidden rows are skipped in this stub; advrecyclerview's decorator also draws no
            // shadow for a row whose alpha is not 1.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            int left = (int) (child.getLeft() + child.getTranslationX()) - mShadowPadding.left;
            int top = (int) (child.getTop() + child.getTranslationY()) - mShadowPadding.top;
            int right = (int) (child.getRight() + child.getTranslationX()) + mShadowPadding.right;
            int bottom = (int) (child.getBottom() + child.getTranslationY()) + mShadowPadding.bottom;
            mShadowDrawable.setBounds(left, top, right, bottom);
            mShadowDrawable.draw(c);
        }
    }
}
