// Stand-in for advrecyclerview's SwipeDismissItemAnimator: animates the rows around a swiped-away row.
package com.h6ah4i.android.widget.advrecyclerview.animator;

/**
 * A swiped row has already left the screen, so its removal is not animated again; the other rows
 * move into place with the default animations.
 */
public class SwipeDismissItemAnimator extends GeneralItemAnimator {
    private static final long SWIPED_REMOVE_DURATION = 0L;

    public SwipeDismissItemAnimator() {
        setRemoveDuration(SWIPED_REMOVE_DURATION);
    }
}
