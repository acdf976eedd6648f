package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list of the user's groups under the top group header.
 */
public class GroupsList extends RecyclerView {

    public GroupsList(Context context) {
        super(context);
    }

    public GroupsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
