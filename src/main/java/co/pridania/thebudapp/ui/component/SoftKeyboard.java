package co.pridania.thebudapp.ui.component;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a root view's visible height and tells whether the soft keyboard came up or went away:
 * the keyboard counts as shown while it covers more than a quarter of the root view.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }

    private final View mRootView;
    private final SoftKeyboardChanged mCallback;
    private boolean mShown;

    public SoftKeyboard(View rootView, SoftKeyboardChanged callback) {
        mRootView = rootView;
        mCallback = callback;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = mRootView.getRootView().getHeight();
        boolean shown = rootHeight > 0 && (rootHeight - visible.height()) > rootHeight / 4;
        if (shown != mShown) {
            mShown = shown;
            if (shown) {
                mCallback.onSoftKeyboardShow();
            } else {
                mCallback.onSoftKeyboardHide();
            }
        }
    }

    public boolean isShown() {
        return mShown;
    }

    public void unRegisterSoftKeyboardCallback() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
