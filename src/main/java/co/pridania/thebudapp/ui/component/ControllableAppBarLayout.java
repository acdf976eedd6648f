/*
 * Gives callers two named calls over AppBarLayout.setExpanded: expandToolbar opens the app bar
 * fully and collapseToolbar closes it, animated only when asked.
 */
package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * An AppBarLayout that can be expanded or collapsed from code.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context) {
        super(context);
    }

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandToolbar(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapseToolbar(boolean animate) {
        setExpanded(false, animate);
    }
}
