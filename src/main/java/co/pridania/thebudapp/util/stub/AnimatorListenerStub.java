package co.pridania.thebudapp.util.stub;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing, for overriding only the callbacks wanted.
 */
public class AnimatorListenerStub implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
