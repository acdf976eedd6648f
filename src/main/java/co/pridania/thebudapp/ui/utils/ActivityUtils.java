package co.pridania.thebudapp.ui.utils;

import android.app.Activity;

import co.pridania.thebudapp.R;

/**
 * Screen transitions: a new screen slides in from the right, and slides back out on close.
 */
public class ActivityUtils {
    private ActivityUtils() {
    }

    public static void activityAppearFromRight(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_change_open_slide_from_right, R.anim.activity_change_close);
    }

    public static void activityCloseFromRight(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_change_open, R.anim.activity_change_close_slide_to_right);
    }
}
