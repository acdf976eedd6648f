package co.pridania.thebudapp.customized.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import co.pridania.thebudapp.customized.swipe.SwipeItemManager;
import co.pridania.thebudapp.customized.swipe.util.Attributes;

import java.util.List;

/**
 * An ArrayAdapter whose rows hold a SwipeLayout. Subclasses call mItemManger.bind(row, position)
 * in getView so that each row shows its own open or closed state.
 */
public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> implements SwipeItemManager.SwipeAdapter {

    protected final SwipeItemManager mItemManger = new SwipeItemManager(this);

    public ArraySwipeAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    @Override
    public abstract int getSwipeLayoutResourceId(int position);
}
