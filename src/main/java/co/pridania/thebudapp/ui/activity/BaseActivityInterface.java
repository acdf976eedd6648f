/*
 * Contract for a host activity, exposing the activity object, start, finish and transition calls,
 * its window, whether a result is pending, and its root view; BaseActivity implements it.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;

public interface BaseActivityInterface extends IBaseMediatorSupport {
    Activity activity();

    void startActivity(Intent intent);
    void overridePendingTransition(int enterAnim, int exitAnim);
    Window getWindow();
    void finish();

    boolean isWaitingForResult();

    View getRootView();
}
