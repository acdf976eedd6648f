/*
 * Tracks how far the surface is shifted from the left padding in mSurfaceOffset: positive while a
 * left-edge bottom view is uncovered, negative for the right edge, and zero when closed. Drags go
 * through a ViewDragHelper whose callback limits the offset to the usable edges and, on release,
 * settles the surface open or closed; open() and close() either move the surface at once or slide
 * it with the same helper. A surface move made by the helper, or a non-smooth move by open() or
 * close(), ends in onSurfaceMoved, which records the offset, picks the current edge, sets the
 * bottom views' visibility and notifies the listeners. onLayout puts the bottom views back under
 * their edges and reapplies the stored offset, so a layout pass does not snap the row shut.
 */
package co.pridania.thebudapp.customized.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose top view (the last child, the "surface") can be dragged sideways to uncover the
 * views beneath it. A bottom view with layout_gravity left lies under the left edge and is
 * uncovered by dragging the surface to the right (DragEdge.Left); one with layout_gravity right
 * lies under the right edge (DragEdge.Right). Without a gravity the first bottom view takes the
 * left edge and the second the right edge.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left, Right
    }

    public enum Status {
        Middle, Open, Close
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final ViewDragHelper mDragHelper;
    /**
     * Distance a finger may travel and still count as a tap, for click-to-close.
     */
    private final int mTouchSlop;
    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private boolean mLeftSwipeEnabled = true;
    private boolean mRightSwipeEnabled = true;
    private boolean mClickToClose = false;
    /**
     * Edge of the last open or drag; it is kept while the row is closed, so open(boolean) reopens
     * on the same edge.
     */
    private DragEdge mCurrentDragEdge = DragEdge.Left;
    /**
     * Surface offset kept across layouts, which would otherwise put the surface back at the
     * padding.
     */
    private int mSurfaceOffset = 0;
    /**
     * An edge to open at once when the row is laid out (the bottom views have no size before).
     */
    private DragEdge mPendingOpenEdge;
    /**
     * Status last reported to listeners; a callback fires only when getOpenStatus differs from it.
     */
    private Status mLastStatus = Status.Close;
    private float mDownX;
    private float mDownY;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, mDragHelperCallback);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        mSwipeListeners.remove(listener);
    }

    public void setClickToClose(boolean clickToClose) {
        mClickToClose = clickToClose;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        mLeftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    public View getSurfaceView() {
        // Children are drawn in order, so the last child lies on top.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * The bottom view under the given edge, or null.
     */
    public View getBottomView(DragEdge edge) {
        // Holds up to two children with no left or right gravity, in child order: the first serves
        // the left edge and the second the right.
        View byOrder[] = new View[2];
        int unplaced = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            // Start and end are resolved to left and right using the layout direction, and only
            // the horizontal part is kept.
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                    ViewCompat.getLayoutDirection(this)) & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (gravity == Gravity.LEFT) {
                if (edge == DragEdge.Left) {
                    return child;
                }
            } else if (gravity == Gravity.RIGHT) {
                if (edge == DragEdge.Right) {
                    return child;
                }
            } else if (unplaced < 2) {
                byOrder[unplaced++] = child;
            }
        }
        // A child with an explicit gravity is returned before this fallback is reached. With a
        // single gravity-less child, Left gets that child and Right gets null.
        return edge == DragEdge.Left ? byOrder[0] : byOrder[1];
    }

    private boolean isEdgeUsable(DragEdge edge) {
        boolean enabled = edge == DragEdge.Left ? mLeftSwipeEnabled : mRightSwipeEnabled;
        View bottom = getBottomView(edge);
        // An edge whose bottom view has no width yet, for example before layout, cannot be swiped
        // open.
        return enabled && bottom != null && bottom.getWidth() > 0;
    }

    private int openOffset(DragEdge edge) {
        View bottom = getBottomView(edge);
        // Uses the larger of the laid-out and measured widths, so an open requested after
        // measuring but before layout still finds a distance.
        int width = bottom == null ? 0 : Math.max(bottom.getWidth(), bottom.getMeasuredWidth());
        // Right-edge offsets are negative: a right view 120 pixels wide gives -120.
        return edge == DragEdge.Left ? width : -width;
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        if (surface == null) {
            return Status.Close;
        }
        // Status is read from where the surface actually is, not from mSurfaceOffset.
        int left = surface.getLeft() - getPaddingLeft();
        if (left == 0) {
            return Status.Close;
        }
        // Open only at exactly the full offset for the current edge; any position in between is
        // Middle.
        if (left == openOffset(mCurrentDragEdge)) {
            return Status.Open;
        }
        return Status.Middle;
    }

    public Pair<Status, DragEdge> getOpenStatusWithEdge() {
        return new Pair<>(getOpenStatus(), mCurrentDragEdge);
    }

    public DragEdge getDragEdge() {
        return mCurrentDragEdge;
    }

    public void open(boolean smooth, DragEdge edge) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        mCurrentDragEdge = edge;
        // Cleared first so an earlier deferred open cannot override this one.
        mPendingOpenEdge = null;
        // A bottom view that exists but has no size yet: the open is remembered and applied in
        // onLayout. With no bottom view at all, the surface is moved to offset 0 and the row stays
        // closed.
        if (openOffset(edge) == 0 && getBottomView(edge) != null) {
            mPendingOpenEdge = edge;
            requestLayout();
            return;
        }
        moveSurfaceTo(openOffset(edge), smooth);
    }

    public void open(boolean smooth) {
        open(smooth, mCurrentDragEdge);
    }

    public void close(boolean smooth) {
        // Cancels any deferred open so a later layout does not reopen the row.
        mPendingOpenEdge = null;
        moveSurfaceTo(0, smooth);
    }

    private void moveSurfaceTo(int offset, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int targetLeft = getPaddingLeft() + offset;
        // Sliding needs a laid-out view; otherwise the surface jumps straight to the target.
        if (smooth && isLaidOut()) {
            // smoothSlideViewTo returns false when the surface is already at the target, and then
            // listeners are told through a direct onSurfaceMoved.
            if (mDragHelper.smoothSlideViewTo(surface, targetLeft, surface.getTop())) {
                startSettling();
            } else {
                onSurfaceMoved();
            }
        } else {
            // abort stops any settle in progress before the jump.
            mDragHelper.abort();
            // offsetLeftAndRight moves by a delta, so the distance to the target is computed from
            // the current left.
            surface.offsetLeftAndRight(targetLeft - surface.getLeft());
            onSurfaceMoved();
        }
    }

    private void onSurfaceMoved() {
        View surface = getSurfaceView();
        mSurfaceOffset = surface.getLeft() - getPaddingLeft();
        // An offset of zero keeps the previous edge.
        if (mSurfaceOffset > 0) {
            mCurrentDragEdge = DragEdge.Left;
        } else if (mSurfaceOffset < 0) {
            mCurrentDragEdge = DragEdge.Right;
        }
        updateBottomViewsVisibility();
        for (SwipeListener listener : mSwipeListeners) {
            listener.onUpdate(this, mSurfaceOffset, 0);
        }
        Status status = getOpenStatus();
        // Open and Close are reported when they are reached; entering Middle reports onStartOpen
        // when coming from Close and onStartClose otherwise. A jump straight from Close to Open
        // reports only onOpen.
        if (status != mLastStatus) {
            for (SwipeListener listener : mSwipeListeners) {
                if (status == Status.Open) {
                    listener.onOpen(this);
                } else if (status == Status.Close) {
                    listener.onClose(this);
                } else if (mLastStatus == Status.Close) {
                    listener.onStartOpen(this);
                } else {
                    listener.onStartClose(this);
                }
            }
            mLastStatus = status;
        }
    }

    private void updateBottomViewsVisibility() {
        View left = getBottomView(DragEdge.Left);
        View right = getBottomView(DragEdge.Right);
        if (left != null) {
            left.setVisibility(mSurfaceOffset > 0 ? VISIBLE : INVISIBLE);
        }
        if (right != null) {
            right.setVisibility(mSurfaceOffset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        // The bottom views stay under their edges; the surface keeps its swipe offset.
        View leftBottom = getBottomView(DragEdge.Left);
        if (leftBottom != null) {
            // The left bottom view is pinned to the left padding, keeping its top and bottom.
            leftBottom.layout(getPaddingLeft(), leftBottom.getTop(), getPaddingLeft() + leftBottom.getMeasuredWidth(), leftBottom.getBottom());
        }
        View rightBottom = getBottomView(DragEdge.Right);
        if (rightBottom != null) {
            int end = getWidth() - getPaddingRight();
            // The right bottom view is pinned to the right padding.
            rightBottom.layout(end - rightBottom.getMeasuredWidth(), rightBottom.getTop(), end, rightBottom.getBottom());
        }
        boolean openedNow = false;
        // A deferred open is applied only once its bottom view has a width.
        if (mPendingOpenEdge != null && openOffset(mPendingOpenEdge) != 0) {
            mSurfaceOffset = openOffset(mPendingOpenEdge);
            mCurrentDragEdge = mPendingOpenEdge;
            mPendingOpenEdge = null;
            openedNow = true;
        }
        // Restores the stored offset after FrameLayout has placed the surface at its plain
        // position.
        surface.offsetLeftAndRight(getPaddingLeft() + mSurfaceOffset - surface.getLeft());
        updateBottomViewsVisibility();
        if (openedNow) {
            // Listeners hear about a deferred open only here, because it moved the surface without
            // going through onSurfaceMoved.
            onSurfaceMoved();
        }
    }

    private boolean isSwipeAllowed() {
        // Swiping stays allowed for a row that is not closed even when both edges are unusable, so
        // it can still be dragged shut.
        return isEdgeUsable(DragEdge.Left) || isEdgeUsable(DragEdge.Right) || getOpenStatus() != Status.Close;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isSwipeAllowed()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is kept for the tap test on ACTION_UP.
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap on an open row closes it instead of reaching the row's views.
                if (mClickToClose && !isMoved(ev) && getOpenStatus() == Status.Open && isOnSurface(ev)) {
                    // Drops the helper's tracking of this gesture before the row closes.
                    mDragHelper.cancel();
                    close(true);
                    return true;
                }
                break;
            default:
                break;
        }
        // The helper starts intercepting once the finger has moved past its slop; the parent is
        // then asked not to intercept, so it does not take over the swipe.
        boolean intercept = mDragHelper.shouldInterceptTouchEvent(ev);
        if (intercept) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isSwipeAllowed()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mClickToClose && !isMoved(event)
                && getOpenStatus() == Status.Open && isOnSurface(event)) {
            mDragHelper.cancel();
            close(true);
            return true;
        }
        // Every event is fed to the helper and consumed, so a captured drag keeps going.
        mDragHelper.processTouchEvent(event);
        return true;
    }

    private boolean isMoved(MotionEvent event) {
        return Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop;
    }

    private boolean isOnSurface(MotionEvent event) {
        View surface = getSurfaceView();
        // Hit test against the surface's current bounds, which include its swipe offset.
        return surface != null && event.getX() >= surface.getLeft() && event.getX() < surface.getRight()
                && event.getY() >= surface.getTop() && event.getY() < surface.getBottom();
    }

    /**
     * Moves a released or slid surface on, frame by frame, until it rests.
     */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            // continueSettling moves the surface one step and returns true while it still has
            // further to go; the runnable reposts itself on each animation frame until then.
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SwipeLayout.this, this);
            }
        }
    };

    private void startSettling() {
        // Removes a pending copy first so two settle loops never run together.
        removeCallbacks(mSettleRunnable);
        ViewCompat.postOnAnimation(this, mSettleRunnable);
    }

    private final ViewDragHelper.Callback mDragHelperCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the surface is ever dragged; bottom views are never captured.
            return child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int offset = left - getPaddingLeft();
            // Limits in offset space: up to the left bottom view's width when that edge is usable,
            // down to minus the right one's width; an unusable edge pins its side at 0.
            int max = isEdgeUsable(DragEdge.Left) ? openOffset(DragEdge.Left) : 0;
            int min = isEdgeUsable(DragEdge.Right) ? openOffset(DragEdge.Right) : 0;
            // A row already open keeps the way back to closed even if its edge was switched off.
            max = Math.max(max, Math.max(0, mSurfaceOffset));
            min = Math.min(min, Math.min(0, mSurfaceOffset));
            // With a left view 100 pixels wide, the right edge disabled and the row closed, a drag
            // to offset 150 gives 100 and one to -30 gives 0.
            return getPaddingLeft() + Math.max(min, Math.min(max, offset));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Vertical movement is locked.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onSurfaceMoved();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : mSwipeListeners) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int offset = releasedChild.getLeft() - getPaddingLeft();
            // The side the surface rests on decides the edge; an offset of exactly 0 counts as
            // Left.
            DragEdge edge = offset >= 0 ? DragEdge.Left : DragEdge.Right;
            int openOffset = openOffset(edge);
            boolean open;
            // No bottom view width on that side means the row always closes.
            if (openOffset == 0) {
                open = false;
            } else if (Math.abs(xvel) > mDragHelper.getMinVelocity()) {
                open = edge == DragEdge.Left ? xvel > 0 : xvel < 0;
            } else {
                // A slow release opens once past half the bottom view's width: with a 120-pixel
                // view, an offset of 70 opens and 50 closes.
                open = Math.abs(offset) > Math.abs(openOffset) / 2;
            }
            mCurrentDragEdge = edge;
            int target = getPaddingLeft() + (open ? openOffset : 0);
            // settleCapturedViewAt returns false when the surface is already at the target, and
            // then no settle loop is started.
            if (mDragHelper.settleCapturedViewAt(target, releasedChild.getTop())) {
                startSettling();
            }
        }
    };
}
