/*
 * Supplies a gallery item whose picture is a frame taken from the video at mUrl. It looks in the
 * host's memory cache first, and on a miss extracts the frame on a background AsyncTask.
 * Full-screen and mini frames are cached under separate keys. Results go to the gallery's
 * SuccessCallback, and OnError receives the video URI when no frame could be made.
 */
package co.pridania.thebudapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import co.pridania.thebudapp.customized.scrollgalleryview.loader.MediaLoader;

/**
 * Loads a video's frame for the gallery, keeping the frames in the host's memory cache. A tap on
 * the media opens the video itself.
 */
public class VideoImageLoader implements MediaLoader {

    /**
     * Implemented by the host that owns the memory cache, so frames outlive any one loader
     * instance.
     */
    public interface LruCacheImp {
        Bitmap getBitmapFromMemCache(String key);

        void addBitmapToMemoryCache(String key, Bitmap bitmap);
    }

    private final String mUrl;
    private final LruCacheImp mCache;

    public VideoImageLoader(String url, LruCacheImp cache) {
        mUrl = url;
        mCache = cache;
    }

    @Override
    public boolean isImage() {
        // false tells the gallery that this item is not a still image.
        return false;
    }

    @Override
    public void loadMedia(Context context, ImageView view, SuccessCallback callback) {
        loadFrame(view, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, callback);
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        loadFrame(thumbnailView, MediaStore.Images.Thumbnails.MINI_KIND, callback);
    }

    private void loadFrame(final ImageView view, final int kind, final SuccessCallback callback) {
        // The key joins the URL and the kind, so the mini and full-screen frames of one video
        // don't overwrite each other.
        final String key = mUrl + "#" + kind;
        Bitmap cached = mCache.getBitmapFromMemCache(key);
        // A cache hit sets the image and reports success on the calling thread without starting a
        // task.
        if (cached != null) {
            view.setImageBitmap(cached);
            callback.onSuccess();
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the main thread; a null result means no frame could be read.
                return ThumbnailUtils.createVideoThumbnail(mUrl, kind);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    callback.OnError(Uri.parse(mUrl));
                    return;
                }
                // onPostExecute runs on the main thread, so the view can be updated here. Only
                // non-null frames reach the cache.
                mCache.addBitmapToMemoryCache(key, bitmap);
                view.setImageBitmap(bitmap);
                callback.onSuccess();
            }
        }.execute();
    }
}
