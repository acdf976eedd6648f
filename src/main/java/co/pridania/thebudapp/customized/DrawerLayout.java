package co.pridania.thebudapp.customized;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The support DrawerLayout with a way to shut a drawer at once, without the slide.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void closeDrawerNoAnimation(View drawerView) {
        closeDrawer(drawerView, false);
    }
}
