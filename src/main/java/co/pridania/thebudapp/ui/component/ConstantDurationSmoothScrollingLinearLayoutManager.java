package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A vertical LinearLayoutManager whose smooth scrolls take the same time however far they go.
 */
public class ConstantDurationSmoothScrollingLinearLayoutManager extends LinearLayoutManager {
    private final int mDurationMs;

    public ConstantDurationSmoothScrollingLinearLayoutManager(Context context, int durationMs) {
        super(context, VERTICAL, false);
        mDurationMs = durationMs;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final int distanceInPixels = estimateDistance(recyclerView, position);
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return (float) mDurationMs / Math.max(1, distanceInPixels);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // The scroller asks in steps; each step gets its share of the fixed duration.
                return (int) Math.ceil(Math.abs(dx) * calculateSpeedPerPixel(null));
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * The distance to the target, from the height of the first visible row; at least one screen.
     */
    private int estimateDistance(RecyclerView recyclerView, int position) {
        int first = findFirstVisibleItemPosition();
        int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        int distance = Math.abs(position - first) * rowHeight;
        return Math.max(distance, recyclerView.getHeight());
    }
}
