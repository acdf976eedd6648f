package co.pridania.thebudapp.ui.component;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

/**
 * Shared settings of view animations.
 */
public class AnimationHelper {
    public static final long CONTROLS_VISIBILITY_TOGGLE_DURATION = 300;

    private AnimationHelper() {
    }

    /**
     * Controls that slide in or out keep their end position, over the same time and easing.
     */
    public static void initDefaultsForControlsVisibilityToggle(Animation animation) {
        animation.setDuration(CONTROLS_VISIBILITY_TOGGLE_DURATION);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
    }
}
