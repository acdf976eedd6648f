/*
 * Shows the notification settings layout and closes with the slide-to-right transition.
 */
package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

public class NotificationSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings_actvity);

    }
    /**
     * onFinish handle animation actvity on finish
     */
    @Override
    public void finish() {
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }
}
