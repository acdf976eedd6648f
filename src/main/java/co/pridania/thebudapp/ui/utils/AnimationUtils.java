package co.pridania.thebudapp.ui.utils;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import co.pridania.thebudapp.R;

/**
 * View animations: the call button's call and idle looks, and a view that grows to its full
 * height or shrinks to nothing.
 */
public class AnimationUtils {
    private static final int FAB_ANIMATION_DURATION = 200;

    private AnimationUtils() {
    }

    /**
     * In a call the button shows the calling icon on the live colour; otherwise the call icon on
     * the idle colour. With animate, the button shrinks, changes and grows back.
     */
    public static void animateFloatingButton(final FloatingActionButton button, final boolean isCall, boolean animate) {
        final Runnable change = new Runnable() {
            @Override
            public void run() {
                button.setBackgroundTintList(ContextCompat.getColorStateList(button.getContext(),
                        isCall ? R.drawable.fab_group_call_live_ripple_color : R.drawable.fab_group_call_none_ripple_color));
                button.setImageDrawable(ContextCompat.getDrawable(button.getContext(),
                        isCall ? R.drawable.ic_calling : R.drawable.ic_call_white));
            }
        };
        if (!animate) {
            change.run();
            return;
        }
        button.animate().scaleX(0f).scaleY(0f).setDuration(FAB_ANIMATION_DURATION / 2).withEndAction(new Runnable() {
            @Override
            public void run() {
                change.run();
                button.animate().scaleX(1f).scaleY(1f).setDuration(FAB_ANIMATION_DURATION / 2).start();
            }
        }).start();
    }

    /** Grows the view from fromHeight (its height as the caller last measured it) to its full height. */
    public static void expand(View view, int durationMs, int fromHeight) {
        View parent = (View) view.getParent();
        view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, fromHeight, view.getMeasuredHeight(), ViewGroup.LayoutParams.WRAP_CONTENT, durationMs);
    }

    /** Shrinks the view from fromHeight (its height as the caller last measured it) to nothing. */
    public static void collapse(View view, int durationMs, int fromHeight) {
        animateHeight(view, fromHeight, 0, 0, durationMs);
    }

    private static void animateHeight(final View view, final int fromHeight, final int toHeight, final int endHeight, int durationMs) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = interpolatedTime == 1 ? endHeight : (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
                view.setLayoutParams(params);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        view.startAnimation(animation);
    }
}
