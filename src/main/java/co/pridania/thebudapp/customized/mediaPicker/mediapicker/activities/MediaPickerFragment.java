/*
 * Loads one kind of media-store item on a background thread and shows the items in a grid whose
 * adapter reads the fragment's item list and selection list. The thread queries, then posts the
 * result to the main thread. That result replaces mMediaItems only while a view exists, which is
 * marked by a non-null mAdapter that onDestroyView clears after interrupting the thread. Every
 * change to the items or the selection goes through refresh, which redraws the grid and sets the
 * empty view. The options come from the argument Bundle, so instances must be made through
 * newInstance.
 */
package co.pridania.thebudapp.customized.mediaPicker.mediapicker.activities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaItem;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaOptions;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.MediaSelectedListener;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader.MediaImageLoader;
import co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader.MediaImageLoaderImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the device's photos or videos, newest first, read from the media store. A tap picks
 * or unpicks an item (with single selection, a new pick replaces the old one); the host activity,
 * when it is a MediaSelectedListener, hears of every change.
 */
public class MediaPickerFragment extends Fragment {
    /**
     * Key under which newInstance stores the options and onCreate reads them back.
     */
    private static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";

    private MediaOptions mMediaOptions;
    /**
     * Written only on the main thread, by the posted runnable; grid positions index straight into
     * it.
     */
    private final List<MediaItem> mMediaItems = new ArrayList<>();
    /**
     * A fragment field, so the selection outlives view recreation; lookups use MediaItem.equals,
     * that is, type and uri.
     */
    private final List<MediaItem> mMediaSelectedList = new ArrayList<>();
    private MediaAdapter mAdapter;
    private View mEmptyView;
    /**
     * Kept so onDestroyView can interrupt the query loop.
     */
    private Thread mLoadThread;

    public static MediaPickerFragment newInstance(MediaOptions options) {
        MediaPickerFragment fragment = new MediaPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MEDIA_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the Bundle set by newInstance; getArguments is null on a fragment made without it.
        mMediaOptions = (MediaOptions) getArguments().getSerializable(EXTRA_MEDIA_OPTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_picker_fragment, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.media_grid);
        mEmptyView = view.findViewById(R.id.media_empty);
        mAdapter = new MediaAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter reads the same list, so a grid position is an index into
                // mMediaItems.
                toggle(mMediaItems.get(position));
            }
        });
        // Each view creation starts a fresh query of the media store.
        loadMedia(getActivity().getApplicationContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Interrupting ends the cursor loop at its next row; clearing mAdapter then makes the
        // posted result be dropped.
        if (mLoadThread != null) {
            mLoadThread.interrupt();
            mLoadThread = null;
        }
        mAdapter = null;
        super.onDestroyView();
    }

    /**
     * Replaces the selection with a copy of the given list, or clears it on null; the host
     * listener is not told.
     */
    public void setmMediaSelectedList(List<MediaItem> mediaSelectedList) {
        mMediaSelectedList.clear();
        if (mediaSelectedList != null) {
            mMediaSelectedList.addAll(mediaSelectedList);
        }
        refresh();
    }

    public boolean hasMediaSelected() {
        return !mMediaSelectedList.isEmpty();
    }

    public List<MediaItem> getMediaSelectedList() {
        return new ArrayList<>(mMediaSelectedList);
    }

    private void toggle(MediaItem item) {
        // indexOf matches by type and uri, so an item carrying a different caption still counts as
        // selected.
        int index = mMediaSelectedList.indexOf(item);
        if (index >= 0) {
            mMediaSelectedList.remove(index);
        } else {
            // Single selection: with A picked, tapping B leaves [B], and tapping B again leaves
            // [].
            if (!mMediaOptions.canSelectMultiple()) {
                mMediaSelectedList.clear();
            }
            mMediaSelectedList.add(item);
        }
        refresh();
        if (getActivity() instanceof MediaSelectedListener) {
            MediaSelectedListener listener = (MediaSelectedListener) getActivity();
            if (mMediaSelectedList.isEmpty()) {
                listener.onHasNoSelected();
            } else {
                // The listener gets a copy, so changing it does not touch the fragment's
                // selection.
                listener.onHasSelected(getMediaSelectedList());
            }
        }
    }

    private void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mEmptyView != null) {
            // The empty view follows the loaded items, not the selection.
            mEmptyView.setVisibility(mMediaItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void loadMedia(final Context context) {
        // The kind is read once, when loading starts.
        final boolean video = mMediaOptions.canSelectVideo();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MediaItem> items = queryMediaStore(context, video);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives after onDestroyView finds no adapter and is
                        // dropped.
                        if (mAdapter == null) {
                            return;
                        }
                        // The new list replaces the old one rather than being appended, so a
                        // reload shows no duplicates.
                        mMediaItems.clear();
                        mMediaItems.addAll(items);
                        refresh();
                    }
                });
            }
        }, "MediaPickerLoad");
        mLoadThread.start();
    }

    private static List<MediaItem> queryMediaStore(Context context, boolean video) {
        Uri contentUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<MediaItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor != null) {
                // Interruption is checked on each row, so a stopped load returns the rows read so
                // far.
                while (cursor.moveToNext() && !Thread.currentThread().isInterrupted()) {
                    Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    items.add(new MediaItem(video ? MediaItem.VIDEO : MediaItem.PHOTO, uri));
                }
            }
        } catch (SecurityException e) {
            // no permission to read the media store: the grid stays empty
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * The host activity's loader is preferred; otherwise a new Picasso-based loader is made.
     */
    private MediaImageLoader getImageLoader() {
        if (getActivity() instanceof FragmentHost) {
            return ((FragmentHost) getActivity()).getImageLoader();
        }
        return new MediaImageLoaderImpl(getActivity());
    }

    private class MediaAdapter extends BaseAdapter {
        /**
         * Fetched lazily on the first getView and then kept for the life of this adapter, which is
         * one view creation.
         */
        private MediaImageLoader mImageLoader;

        @Override
        public int getCount() {
            return mMediaItems.size();
        }

        @Override
        public MediaItem getItem(int position) {
            return mMediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and each getView sets the thumbnail, badge and check
            // again, so no row keeps a previous item's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_picker_item, parent, false);
            }
            if (mImageLoader == null) {
                mImageLoader = getImageLoader();
            }
            MediaItem item = getItem(position);
            mImageLoader.displayImage(item.getUriOrigin(), (ImageView) convertView.findViewById(R.id.media_thumbnail));
            convertView.findViewById(R.id.media_video_badge).setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.media_check).setVisibility(mMediaSelectedList.contains(item) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
