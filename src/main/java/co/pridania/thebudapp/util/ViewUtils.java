package co.pridania.thebudapp.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.pridania.thebudapp.ui.interfaces.IKeyboardManagerExtended;
import co.pridania.thebudapp.util.stub.AnimatorListenerStub;

import java.util.Collections;
import java.util.Set;

/**
 * Static helpers for view visibility, alpha fades, drawable cross-fades and keyboard hiding on
 * touch. Every method runs against the passed view at once, so call them on the UI thread.
 */
public class ViewUtils {
    public static final int DEFAULT_ANIMATIONS_DURATION = 500;

    public static final float QUARTER_TRANSPARENT_VIEW_ALPHA = 0.25f;
    public static final float SEMI_TRANSPARENT_VIEW_ALPHA = 0.5f;
    /**
     * Declared as int but used as alpha, where it widens to 0f. SOLID_VIEW_ALPHA widens to 1f the
     * same way.
     */
    public static final int TRANSPARENT_VIEW_ALPHA = 0;
    public static final int SOLID_VIEW_ALPHA = 1;
    public static final int TRANSITION_DURATION = 250;

    /**
     * Setting view's visibility based on it
     * Allows to change simple View visibility
     *
     * @param viewToChangeVisibility - view to change visibility
     * @param mustBeVisible          -  flag which points to new view visibility
     */
    public static void setViewVisibility(View viewToChangeVisibility, boolean mustBeVisible) {
        // GONE also removes the view from layout, unlike the INVISIBLE used by
        // setViewVisibilityImmediately.
        viewToChangeVisibility.setVisibility(mustBeVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns animator with default view's alpha animation
     * Animator still needs to be started
     * Allows to get default view alpha animator
     *
     * @param viewToChangeVisibility - view which needs alpha change
     * @param mustBeVisible          -  flag which points to new transparency value
     * @return new animator with default alpha change
     */
    public static ObjectAnimator getDefaultAlphaAnimator(View viewToChangeVisibility, boolean mustBeVisible) {
        // The fade starts from the current alpha rather than 0 or 1, so fading a half-faded view
        // continues from where it is without a jump.
        float currentAlpha = viewToChangeVisibility.getAlpha();
        // The target is 1 or 0, over 500 ms. The animator is returned unstarted, so callers can
        // add listeners first.
        ObjectAnimator alphaAnimator =
                ObjectAnimator.ofFloat(viewToChangeVisibility, "alpha", currentAlpha, mustBeVisible ? SOLID_VIEW_ALPHA : TRANSPARENT_VIEW_ALPHA);
        alphaAnimator.setDuration(DEFAULT_ANIMATIONS_DURATION);
        return alphaAnimator;
    }

    /**
     * Allows to immediately change view's visibility based on it
     * Allows to change view visibility
     *
     * @param viewToChangeVisibility - view to change visibility
     * @param mustBeVisible          -  flag which points to new view visibility
     */
    public static void setViewVisibilityImmediately(View viewToChangeVisibility, boolean mustBeVisible) {
        // INVISIBLE keeps the view's layout space, so surrounding views do not move.
        viewToChangeVisibility.setVisibility(mustBeVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Allows to set immediately view alpha based on it
     * Allows to set immediately view alpha
     *
     * @param viewToChangeAlpha - view to change alpha
     * @param mustBeVisible     -  flag which points to new view state
     */
    public static void setViewAlphaImmediately(View viewToChangeAlpha, boolean mustBeVisible) {
        viewToChangeAlpha.setAlpha(mustBeVisible ? SOLID_VIEW_ALPHA : TRANSPARENT_VIEW_ALPHA);
    }

    /**
     * Allows to set immediately view alpha based on it
     * Allows to set immediately view alpha
     *
     * @param viewToChangeAlpha - view to change alpha
     * @param visibility        -  flag which points to new view state View.VISIBLE or View.GONE
     */
    public static void setViewAlphaImmediately(View viewToChangeAlpha, int visibility) {
        // Any value other than VISIBLE, including INVISIBLE and GONE, sets alpha to 0.
        setViewAlphaImmediately(viewToChangeAlpha, visibility == View.VISIBLE);
    }

    /**
     * Allows to set view alpha based on it with animation
     * Allows to animate view alpha
     *
     * @param viewToChangeVisibility - view to change alpha
     * @param mustBeVisible          -  flag which points to new view state
     */
    public static void setViewAlphaAnimated(View viewToChangeVisibility, boolean mustBeVisible) {
        getDefaultAlphaAnimator(viewToChangeVisibility, mustBeVisible).start();
    }

    /**
     * Allows to set view alpha based on it with animation
     * Allows to animate view alpha
     *
     * @param viewToChangeVisibility - view to change alpha
     * @param visibility             -  flag which points to new view state View.VISIBLE or View.GONE
     */
    public static void setViewAlphaAnimated(View viewToChangeVisibility, int visibility) {
        setViewAlphaAnimated(viewToChangeVisibility, visibility == View.VISIBLE);
    }

    /**
     * Setting view visibility based on it alpha and next call
     * Allows to  animate view visibility based on alpha animation
     *
     * @param viewToChangeVisibility - view to change visibility
     * @param mustBeVisible          -  flag which points to new view state
     */
    public static void setViewAlphaAndVisibilityAnimated(View viewToChangeVisibility, boolean mustBeVisible) {
        // Only a view at exactly alpha 0 is shown before a fade-in. A view that is GONE at some
        // other alpha stays hidden for the whole animation and appears only at its end.
        if (viewToChangeVisibility.getAlpha() == 0 && mustBeVisible) {
            viewToChangeVisibility.setVisibility(View.VISIBLE);
        }
        ObjectAnimator alphaAnimator = getDefaultAlphaAnimator(viewToChangeVisibility, mustBeVisible);
        alphaAnimator.addListener(new AnimatorListenerStub() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility is applied only after the fade, so a fading-out view stays on screen
                // until alpha reaches 0 and then turns GONE, freeing its layout space. Android
                // also calls onAnimationEnd after a cancel, so a cancelled fade still lands on the
                // final visibility.
                setViewVisibility(viewToChangeVisibility, mustBeVisible);
            }
        });
        alphaAnimator.start();
    }

    /**
     * Setting view visibility based on it alpha on it
     * Allows to  animate view visibility based on alpha animation
     *
     * @param viewToChangeVisibility - view to change visibility
     * @param visibility             -  flag which points to new view state View.VISIBLE or View.GONE
     */
    public static void setViewAlphaAndVisibilityAnimated(View viewToChangeVisibility, int visibility) {
        setViewAlphaAndVisibilityAnimated(viewToChangeVisibility, visibility == View.VISIBLE);
    }

    /**
     * Returns layout params which allow to place view-overlay on it owner
     * Allows to create view which will be show over some big view (like image view in the middle of list item)
     *
     * @param viewToBeOverlayed - view which will be overlayed by new view
     */
    public static RelativeLayout.LayoutParams getLayoutParamsForOverlay(View viewToBeOverlayed) {
        // The align rules refer to the view by id, so it needs an id and must share the overlay's
        // RelativeLayout parent.
        int overlayedViewId = viewToBeOverlayed.getId();
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, overlayedViewId);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, overlayedViewId);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, overlayedViewId);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, overlayedViewId);
        return layoutParams;
    }

    /**
     * Allows to set background in compatible with system version way
     * Allows to properly set background on all systems
     *
     * @param view       - view which need to change background
     * @param background - new background
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundChecked(View view, Drawable background) {
        // setBackground exists only from API 16 (JELLY_BEAN). Older systems need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * Allows to change drawable in animated way with default transition duration
     * will be changed drawable made by transition from old to new one
     *
     * @param viewToChangeDrawable - view which need to change drawable
     * @param newDrawable          - new drawable
     */
    public static void changeDrawableAnimated(View viewToChangeDrawable, Drawable newDrawable) {
        changeDrawableAnimated(viewToChangeDrawable, newDrawable, TRANSITION_DURATION);
    }

    /**
     * Allows to change drawable in animated way with specified transition duration duration
     * will be changed drawable made by transition from old to new one
     *
     * @param viewToChangeDrawable - view which need to change drawable
     * @param newDrawable          - new drawable
     */
    public static void changeDrawableAnimated(View viewToChangeDrawable, Drawable newDrawable, int transitionDuration) {
        Drawable oldBackground = viewToChangeDrawable.getBackground();
        // If the background is already a transition from an earlier call, its layer 1 (that call's
        // target) becomes the new start. Transitions then never nest, but an unfinished fade jumps
        // to its target.
        if (oldBackground instanceof TransitionDrawable) {
            oldBackground = ((TransitionDrawable) oldBackground).getDrawable(1);
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{oldBackground, newDrawable});
        setBackgroundChecked(viewToChangeDrawable, transitionDrawable);
        // The transition is started only after it has become the background, so it is the drawable
        // actually being drawn.
        transitionDrawable.startTransition(transitionDuration);
    }

    /**
     * Allows to change drawable in animated way with specified transition duration duration
     * will be changed drawable made by transition from old to new one
     *
     * @param viewToChangeDrawable - view which need to change drawable
     * @param newDrawable          - new drawable
     */
    public static void changeDrawableAnimated(ImageView viewToChangeDrawable, Drawable newDrawable, int transitionDuration) {
        Drawable oldDrawable = viewToChangeDrawable.getDrawable();
        // Same unwrapping as the background variant: a previous TransitionDrawable contributes its
        // target layer, not itself.
        if (oldDrawable instanceof TransitionDrawable) {
            oldDrawable = ((TransitionDrawable) oldDrawable).getDrawable(1);
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{oldDrawable, newDrawable});
        viewToChangeDrawable.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(transitionDuration);
    }

    /**
     * Allows to clear animations from view group and it children
     *
     * @param viewGroup - view group to clear it children animations
     */
    public static void clearViewGroupAndChildrenAnimations(ViewGroup viewGroup) {
        // Only direct children are cleared. Deeper descendants keep their animations.
        int viewGroupChildCount = viewGroup.getChildCount();
        if (viewGroupChildCount > 0) {
            for (int i = 0; i < viewGroupChildCount; i++) {
                //noinspection ConstantConditions
                viewGroup.getChildAt(i).clearAnimation();
            }
        }
        viewGroup.clearAnimation();
    }

    /**
     * Allows to initialize hiding keyboard on touch
     * Touching view which not located in input controls have to hide the keyboard on touch
     *
     * @param view                    - view which needs hiding keyboard on tap
     * @param keyboardManagerExtended - object which allow to hide keyboard
     */
    public static void initHidingKeyboardOnTouch(final View view, IKeyboardManagerExtended keyboardManagerExtended) {
        // An empty set excludes nothing, so every view in the tree gets the listener.
        initHidingKeyboardOnTouch(view, Collections.<Integer>emptySet(), keyboardManagerExtended);
    }

    /**
     * Allows to initialize hiding keyboard on touch
     * Touching view which not located in input controls have to hide the keyboard on touch
     * Allows to exclude several views by id from this workflow(to some views we don't need apply it)
     *
     * @param view                    - view which needs hiding keyboard on tap
     * @param excludedViewsIds        - list of id,  which will specify views which we don't need to apply this workflow
     * @param keyboardManagerExtended - object which allow to hide keyboard
     */
    public static void initHidingKeyboardOnTouch(View view, Set<Integer> excludedViewsIds, final IKeyboardManagerExtended keyboardManagerExtended) {
        // An excluded view is skipped together with its whole subtree, because the recursion stops
        // here. A null view is ignored.
        if (view == null || excludedViewsIds.contains(view.getId())) {
            return;
        }
        // Set up touch listener for non-text block views to hide keyboard when user tap outside.
        if (!(view instanceof EditText)) {
            // This replaces any touch listener already set on every non-EditText view in the tree,
            // so views that need their own listener belong in excludedViewsIds.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    keyboardManagerExtended.hideKeyboard();
                    keyboardManagerExtended.clearFocus();
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // work after the keyboard is hidden.
                    return false;
                }
            });
        }
        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) view);
            // The child count is read on every pass rather than cached.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View innerView = viewGroup.getChildAt(i);
                initHidingKeyboardOnTouch(innerView, excludedViewsIds, keyboardManagerExtended);
            }
        }
    }
}
