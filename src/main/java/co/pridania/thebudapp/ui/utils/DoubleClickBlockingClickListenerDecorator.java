/*
 * Wraps another click listener and drops any click that comes too soon after the last one it
 * passed on; a subclass can change the gap by overriding minTimeBetweenAdjacentClicks().
 */
package co.pridania.thebudapp.ui.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on unless it comes sooner than minTimeBetweenAdjacentClicks() after the last one
 * that was passed on.
 */
public class DoubleClickBlockingClickListenerDecorator implements View.OnClickListener {
    private static final int DEFAULT_MIN_TIME_BETWEEN_CLICKS = 1000;

    private final View.OnClickListener mNestedClickListener;
    /**
     * The elapsedRealtime of the last click passed on, or 0 before any, so the first click always
     * passes.
     */
    private long mLastClickTime;

    public DoubleClickBlockingClickListenerDecorator(View.OnClickListener nestedClickListener) {
        mNestedClickListener = nestedClickListener;
    }

    protected int minTimeBetweenAdjacentClicks() {
        return DEFAULT_MIN_TIME_BETWEEN_CLICKS;
    }

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // With the default 1000, a click at 5400 after a passed click at 5000 gives 400 < 1000 and
        // is dropped. Dropped clicks leave mLastClickTime unchanged, so the gap is counted from
        // the last passed click.
        if (mLastClickTime != 0 && now - mLastClickTime < minTimeBetweenAdjacentClicks()) {
            return;
        }
        mLastClickTime = now;
        mNestedClickListener.onClick(view);
    }
}
