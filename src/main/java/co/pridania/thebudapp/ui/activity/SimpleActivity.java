package co.pridania.thebudapp.ui.activity;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.pridania.thebudapp.R;

/**
 * A full-screen screen with its own header: a title and a header bar that it may hide.
 */
public abstract class SimpleActivity extends BaseActivityExtension {
    protected TextView mActivityTitle;
    protected View mHeaderLayout;

    protected void setKeepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void findCommonViews() {
        mActivityTitle = (TextView) findViewById(R.id.activity_title);
        mHeaderLayout = findViewById(R.id.header_layout);
    }
}
