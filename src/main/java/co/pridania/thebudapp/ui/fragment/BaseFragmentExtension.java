/*
 * Adds keyboard and focus handling, closing through the host's back press, and real dialog display
 * to the base fragment. onAttach keeps the host as a BaseActivity and onDetach drops it.
 * onViewCreated stores the root view and makes taps on the click-listening container hide the
 * keyboard and move focus to a stub view. Closing is delayed when an EditText has focus so the
 * keyboard can hide before the screen goes away.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.interfaces.IKeyboardManagerExtended;
import co.pridania.thebudapp.ui.utils.ForegroundNotificationHelper;
import co.pridania.thebudapp.ui.utils.OnClickListenerDecoratorHidingKeyboard;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.BudNotificationData;

public abstract class BaseFragmentExtension extends BaseFragment implements IBaseMediatorSupport, IKeyboardManagerExtended {

    /**
     * Set in onAttach and null after onDetach; the methods that use it without a check assume the
     * fragment is attached.
     */
    protected BaseActivity activity;
    /**
     * These hide BaseFragment's fields of the same names, so code in this class reads and writes
     * its own copies, and each class clears its own helper in onDestroyView.
     */
    protected View mainContainer;
    protected ForegroundNotificationHelper mNotificationHelper;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a BaseActivity.
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mNotificationHelper = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.UI_TRACE_LOGGER.d("onViewCreated " + getClass().getSimpleName());
        // Kept so hideKeyboard can take the window token from the root view.
        mainContainer = view;

        // Only taps that reach the container itself fire this; child views that consume a click
        // keep their own handling.
        getRootContainerForClickListening().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardClearFocus();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.UI_TRACE_LOGGER.d("onActivityResult " + getClass().getSimpleName());
    }

    protected void closeFragment() {
        // Throws NullPointerException if called after onDetach, because activity is read without a
        // check.
        if (activity.getCurrentFocus() instanceof EditText) {
            // give the keyboard time to hide before leaving the screen
            hideKeyboardClearFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may detach during the 500 ms wait, and hideFragment would then
                    // fail on a null activity.
                    if (activity != null) {
                        hideFragment();
                    }
                }
            }, 500);
        } else {
            hideFragment();
        }
    }

    private void hideFragment() {
        // Closes by simulating Back on the host, so what actually closes depends on how that
        // activity handles back presses.
        activity.onBackPressed();
    }

    @Override
    public void clearFocus() {
        // Focus leaves the edit field by moving to the stub view instead of by clearing focus on
        // the field itself.
        getStubViewForFocusClear().requestFocus();
    }

    protected void initClearFocusOnDoneClick(TextView textView) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardClearFocus();
                }
                // Returning false lets TextView's own handling of the action run as well.
                return false;
            }
        });
    }

    @Override
    public void showKeyboard(EditText editText) {
        // Focus comes first because showSoftInput acts only on the focused view.
        editText.requestFocus();
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                .showSoftInput(editText, 0);
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 in showKeyboard means HIDE_NOT_ALWAYS still hides that keyboard; only one forced
        // open with SHOW_FORCED stays.
        imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void hideKeyboardClearFocus() {
        clearFocus();
        hideKeyboard();
    }

    @Override
    public void close() {
        // Runs closeFragment on the UI thread whichever thread calls close, since it touches views
        // and creates a Handler on the current looper.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeFragment();
            }
        });
    }

    @Override
    public void showDialog(DialogFragment dialogFragment, String dialogTag) {
        dialogFragment.show(getFragmentManager(), dialogTag);
    }


    @Override
    public void showNotification(BudNotificationData data) {
        instantiateNotificationHelperIfNeeded();
        mNotificationHelper.showNotification(data);
    }

    @Override
    public void hideNotification() {
        instantiateNotificationHelperIfNeeded();
        mNotificationHelper.hideNotification();
    }

    protected TextView getNotificationView() {
        return ((BaseActivity) getActivity()).getNotificationView();
    }

    private void instantiateNotificationHelperIfNeeded() {
        if (mNotificationHelper == null) {
            mNotificationHelper = new ForegroundNotificationHelper(getActivity(), getView());
        }
    }

    /**
     * Moves focus to the stub before the decorated listener runs, so a pressed button also takes
     * focus off any edit field.
     */
    protected class OnClickListenerDecoratorForButtons extends OnClickListenerDecoratorHidingKeyboard {

        public OnClickListenerDecoratorForButtons(View.OnClickListener nestedClickListener) {
            super(nestedClickListener);
        }

        @Override
        protected void onClickTriggered(View view) {
            BaseFragmentExtension.this.clearFocus();
            super.onClickTriggered(view);
        }
    }

}
