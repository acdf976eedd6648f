package co.pridania.thebudapp.util.stub;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener that does nothing, for overriding only the callbacks wanted.
 */
public class AnimationListenerStub implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
