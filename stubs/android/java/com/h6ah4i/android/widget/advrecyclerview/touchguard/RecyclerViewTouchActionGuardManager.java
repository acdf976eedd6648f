// Stand-in for advrecyclerview's RecyclerViewTouchActionGuardManager: keeps a list from scrolling while its rows animate.
package com.h6ah4i.android.widget.advrecyclerview.touchguard;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * When enabled, a vertical drag that starts while the item animator is running is taken away from
 * the RecyclerView until the finger is lifted.
 */
public class RecyclerViewTouchActionGuardManager {
    private RecyclerView mRecyclerView;
    private boolean mEnabled;
    private boolean mInterceptScrollingWhileAnimationRunning;
    private boolean mGuarding;

    private final RecyclerView.OnItemTouchListener mTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return handleTouchEvent(rv, e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            handleTouchEvent(rv, e);
        }
    };

    public void setInterceptVerticalScrollingWhileAnimationRunning(boolean enabled) {
        mInterceptScrollingWhileAnimationRunning = enabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            mGuarding = false;
        }
    }

    public void attachRecyclerView(RecyclerView rv) {
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerView = rv;
        mRecyclerView.addOnItemTouchListener(mTouchListener);
    }

    private boolean handleTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The guard starts at touch-down whenever the animator is running then, for any
                // gesture; advrecyclerview starts guarding only after a vertical move past the
                // touch slop while the animator is running.
                mGuarding = mInterceptScrollingWhileAnimationRunning && rv.isAnimating();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean guarded = mGuarding;
                mGuarding = false;
                return guarded;
            }
            default:
                break;
        }
        return mGuarding;
    }
}
