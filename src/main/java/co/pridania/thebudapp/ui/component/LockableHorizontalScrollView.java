/*
 * While setScrollingEnabled(false) is in force, the view neither intercepts nor handles touches,
 * so the user can't drag it. Scrolling started from code is not blocked.
 */
package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView whose scrolling by touch can be switched off.
 */
public class LockableHorizontalScrollView extends HorizontalScrollView {
    private boolean mScrollable = true;

    public LockableHorizontalScrollView(Context context) {
        super(context);
    }

    public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super leaves the gesture unconsumed, so touches pass on
        // to the children or back up to the parent.
        return mScrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollable && super.onInterceptTouchEvent(ev);
    }
}
