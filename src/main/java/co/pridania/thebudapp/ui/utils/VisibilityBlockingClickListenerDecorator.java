/*
 * Forwards a click only when the view is VISIBLE and isShown() confirms that the view and all its
 * ancestors are visible, so clicks on hidden views are dropped.
 */
package co.pridania.thebudapp.ui.utils;

import android.view.View;

/**
 * Passes a click on only while the clicked view is shown.
 */
public class VisibilityBlockingClickListenerDecorator implements View.OnClickListener {
    private final View.OnClickListener mNestedClickListener;

    public VisibilityBlockingClickListenerDecorator(View.OnClickListener nestedClickListener) {
        mNestedClickListener = nestedClickListener;
    }

    @Override
    public void onClick(View view) {
        if (view.getVisibility() == View.VISIBLE && view.isShown()) {
            mNestedClickListener.onClick(view);
        }
    }
}
