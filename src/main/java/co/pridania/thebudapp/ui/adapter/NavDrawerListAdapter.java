/*
 * Inflates a side-menu row only when no recycled view is passed in, then fills its icon and title
 * from the item at that position. The list is held by reference, so the owner's changes to it
 * appear once the adapter is notified.
 */
package co.pridania.thebudapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the side menu: each item's icon followed by its title.
 */
public class NavDrawerListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<NavDrawerItem> mNavDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        mContext = context;
        mNavDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return mNavDrawerItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        return mNavDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.nav_drawer_list_item, parent, false);
        }
        // Views are looked up on every call, since there is no holder cache.
        NavDrawerItem item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.nav_icon)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.nav_title)).setText(item.getTitle());
        return convertView;
    }
}
