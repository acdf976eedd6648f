package co.pridania.thebudapp.ui.component;

import android.support.design.widget.AppBarLayout;

/**
 * Turns an app bar's offset changes into three states: fully expanded, fully collapsed, or in
 * between. onStateChanged is called only when the state changes.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State mCurrentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != mCurrentState) {
            mCurrentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
