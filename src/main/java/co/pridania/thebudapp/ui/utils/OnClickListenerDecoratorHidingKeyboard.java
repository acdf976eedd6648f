/*
 * Hides the soft keyboard for the clicked view's window, then hands the click on through
 * onClickTriggered, which a subclass can override to replace the forwarding step.
 */
package co.pridania.thebudapp.ui.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard, then passes the click on.
 */
public class OnClickListenerDecoratorHidingKeyboard implements View.OnClickListener {
    private final View.OnClickListener mNestedClickListener;

    public OnClickListenerDecoratorHidingKeyboard(View.OnClickListener nestedClickListener) {
        mNestedClickListener = nestedClickListener;
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; the keyboard step is then skipped and the click still
        // goes through.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        onClickTriggered(view);
    }

    protected void onClickTriggered(View view) {
        mNestedClickListener.onClick(view);
    }
}
