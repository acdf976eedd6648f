/*
 * Shows the group notification settings layout and, in finish, calls
 * ActivityUtils.activityCloseFromRight after the base finish so closing uses that helper's
 * right-side transition.
 */
package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

public class GroupNotificationSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_notification_settings_actvity);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }
}
