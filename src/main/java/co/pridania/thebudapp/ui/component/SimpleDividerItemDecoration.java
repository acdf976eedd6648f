/*
 * Paints a divider rectangle across the list's padded width just below each attached row. It is
 * drawn over the rows rather than in reserved space, since no item offsets are set.
 */
package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.pridania.thebudapp.R;

/**
 * A thin line under each row of a vertical list. With skipLastItem the last row (a list footer)
 * gets none.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mHeight;
    private final boolean mSkipLastItem;

    public SimpleDividerItemDecoration(Context context, boolean skipLastItem) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.divider));
        mPaint.setStyle(Paint.Style.FILL);
        // One density-independent pixel, rounded to whole pixels and never under 1: a density of
        // 2.75 gives 3 px and 0.75 gives 1 px.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mSkipLastItem = skipLastItem;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int itemCount = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Rows without an adapter position, such as rows being removed, get no line. With
            // skipLastItem, the row at the last index of the state's item count also gets none.
            if (position == RecyclerView.NO_POSITION || (mSkipLastItem && position == itemCount - 1)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin and translation are added so the line follows a row while it is
            // offset or animating.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
