/*
 * Shows a list of items grouped under the trigger characters '@', '/' and '#', and picks which
 * group to show from the last trigger typed in the filter text. All lists live in a map keyed by
 * trigger character, and the field key chooses which list getCount, getItem and the views read.
 * The first filter run copies the map into mOriginalValues, and after that add, insert, remove,
 * sort and clear edit that copy. performFiltering finds the trigger and search term and returns
 * either a list of matches or the whole map. publishResults sets key and stores that result in
 * mObjects.
 */
package co.pridania.thebudapp.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;

import com.belravan.client.sdk.internal.Filterable;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterWithSpaceAdapter<T extends Filterable<String>> extends BaseAdapter implements android.widget.Filterable {
    private final Object mLock = new Object();
    private Context mContext;
    private int mResource;
    private int mDropDownResource;
    private int mFieldId = 0;
    private boolean mNotifyOnChange = true;
    /**
     * Lists currently shown, keyed by trigger character; before any filter runs this is the map
     * given to the constructor.
     */
    private Map<Character, List<T>> mObjects;
    /**
     * Stays null until the first filter run, then holds the unfiltered lists; edits go here from
     * then on so filtering can start again from the full data.
     */
    private HashMap<Character, List<T>> mOriginalValues;
    private LayoutInflater mInflater;
    private ArrayFilter mFilter;
    /**
     * Trigger characters; performFiltering fills it on every run, and the set ignores repeats.
     */
    private Set<Character> pattern = new HashSet<Character>();
    /**
     * Group shown now, set only by publishResults; while null the adapter reports no rows.
     */
    private  Character key;


    public FilterWithSpaceAdapter(Context context, int textViewResourceId) {
        init(context, textViewResourceId, 0, new HashMap<Character, List<T>>());
    }

    public FilterWithSpaceAdapter(Context context, int resource, int textViewResourceId) {
        init(context, resource, textViewResourceId, new HashMap<Character, List<T>>() {
        });
    }


    /**
     * The map is kept as given, not copied, so add and publishResults change the caller's map
     * until a filter replaces mObjects.
     */
    public FilterWithSpaceAdapter(Context context, int resource, int textViewResourceId,  Map<Character, List<T>> objects) {
        init(context, resource, textViewResourceId, objects);
    }

    public FilterWithSpaceAdapter(Context context, int textViewResourceId, final Map<Character, List<T>> objects) {
        init(context, textViewResourceId, 0, objects);
    }

    /**
     * A list must already exist under key. Once a filter has run, edits go to the snapshot, and
     * lists not replaced by a filtered result are the same objects in both maps, so they change in
     * mObjects too.
     */
    public void add(Character key, T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.get(key).add(object);
            } else {
                mObjects.get(key).add(object);
            }
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }


    public void addAll(Character key, Collection<? extends T> collection) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.get(key).addAll(collection);
            } else {
                mObjects.get(key).addAll(collection);
            }
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }


    public void addAll(Character key, T ... items) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                Collections.addAll(mOriginalValues.get(key), items);
            } else {
                Collections.addAll(mObjects.get(key), items);
            }
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }


    public void insert(Character key, T object, int index) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.get(key).add(index, object);
            } else {
                mObjects.get(key).add(index, object);
            }
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }


    /**
     * Removes the object from every group's list, not just the one under key.
     */
    public void remove(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                for (List<T> list : mOriginalValues.values()) list.remove(object);
            } else {
                for (List<T> list : mObjects.values()) list.remove(object);
            }
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }


    /**
     * Drops every group, so the add methods then need a new list under the key first.
     */
    public void clear() {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            } else {
                mObjects.clear();
            }
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }


    public void sort(Character key, Comparator<? super T> comparator) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                Collections.sort(mOriginalValues.get(key), comparator);
            } else {
                Collections.sort(mObjects.get(key), comparator);
            }
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Turning notification back on here means setNotifyOnChange(false) only lasts until the next
     * notify.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }


    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    private void init(Context context, int resource, int textViewResourceId, Map<Character, List<T>> objects) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // List and drop-down rows use the same layout until setDropDownViewResource changes it.
        mResource = mDropDownResource = resource;
        mObjects = objects;
        mFieldId = textViewResourceId;
    }


    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        // Zero both when no trigger has been seen and when the current trigger has no list.
        return (key == null || mObjects.get(key) == null) ? 0 : mObjects.get(key).size();
    }

    @Override
    public T getItem(int position) {
        return key == null ? null : mObjects.get(key).get(position);
    }


    public int getPosition(T item) {
        return mObjects.get(key).indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;
        ImageView image;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // The layout must hold a TextView with id name and an ImageView with id image; if
            // either view has the wrong type, the cast fails and IllegalStateException is thrown.
            text = (TextView) view.findViewById(R.id.name);
            image = (ImageView) view.findViewById(R.id.image);

        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // getItem returns null while key is null, but getCount is zero then, so no rows are asked
        // for.
        T item = getItem(position);
        text.setText(item.name());
        if (item.imagePath() != null) {
            Picasso.with(image.getContext()).
                    load(item.imagePath()).
                    into(image);
        } else {
            // Cancelling stops a load started for a recycled view from replacing the placeholder
            // later.
            Picasso.with(image.getContext()).cancelRequest(image);
            image.setImageDrawable(ContextCompat.getDrawable(image.getContext(), R.drawable.ic_group_placeholder));

        }

        return view;
    }


    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    @Override
    public Filter getFilter() {
        // A single filter is made the first time it is asked for and reused after that.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            pattern.add('@');
            pattern.add('/');
            pattern.add('#');


            if (prefix != null && prefix.length() == 1) {


            }

            // The snapshot is taken only once, from whatever mObjects holds at that point.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new HashMap<>(mObjects);
                }
            }

            // With no text, a copy of the whole map is returned; count is then the number of
            // groups, not the number of items.
            if (prefix == null || prefix.length() == 0) {
                Map<Character, List<T>> list;
                synchronized (mLock) {
                    list = new HashMap<>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();

            } else {


                Character pre;

                // The last trigger character selects the list; the text after it is the search term
                Character key = null;
                int i;
                // Scans back from the end for the last trigger. For "hi @jo" it stops at '@' with
                // i = 4, so key is '@' and the term is "jo".
                for (i = prefix.toString().length(); i > 0; i--) {

                    if (pattern.contains(prefix.charAt(i - 1))) {
                        break;
                    }
                }

                if ( i > 0) {
                    key = prefix.charAt(i - 1);
                }

                // If no trigger is found, i is 0 and the term is the whole text in lower case.
                String prefixString = prefix.toString().substring(i).toLowerCase();

                Map<Character, List<T>> prefixMap=null;

                // Matching runs only when there is both a trigger and some text after it. "hello"
                // with no trigger, or "@" alone, goes to the else branch, which returns the whole
                // map.
                if (key != null && prefixString != null && prefixString.length() != 0) {
                    for (i = prefix.toString().length(); i > 0; i--) {
                        pre = prefix.charAt(i - 1);
                        if (!pattern.contains(pre)) {
                            break;
                        }
                    }

                    synchronized (mLock) {
                        prefixMap = new HashMap<>(mOriginalValues);
                    }

                } else {
                    synchronized (mLock) {
                        prefixMap = new HashMap<>(mOriginalValues);
                    }

                    results.values = prefixMap;
                    results.count = prefixMap.size();

                    return results;

                }

                // The trigger's group must have a list in the snapshot.
                int count = prefixMap.get(key).size();
                final List<T> newValues = new ArrayList<T>();

                for (i = 0; i < count; i++) {

                    final T value = prefixMap.get(key).get(i);
                    final String valueText = value.name();
                    // An item is kept if its own filter accepts the lower-case term, or else if
                    // its name contains that term as written. For the term "jo", "Joe" passes only
                    // through filter, while "jojo" passes either way.
                    if (value.filter(prefixString)) {

                        newValues.add(value);
                    } else if (valueText.contains(prefixString)) {

                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty constraint leaves key unchanged. Text with no trigger makes keyOf return
            // null, so the adapter then shows no rows.
            if (constraint != null && constraint.length() != 0) {
                key = keyOf(constraint);
            }
            // A map result means a whole-map copy from performFiltering, and it replaces mObjects.
            // A list result holds the matches for the current key and replaces only that group.
            if (results.values instanceof HashMap) {
                mObjects = (HashMap) results.values;
            } else {
                List<T> result = (List) results.values;

                mObjects.put(key, result);

            }
            // With no matches, or a map with no groups, the count is 0 and observers are told the
            // data is invalid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Finds the trigger the same way as the scan in performFiltering, so the key chosen here
         * is the one the results were built for.
         */
        private Character keyOf(CharSequence prefix) {
            for (int i = prefix.length(); i > 0; i--) {
                if (pattern.contains(prefix.charAt(i - 1))) {
                    return prefix.charAt(i - 1);
                }
            }
            return null;
        }
    }
}
