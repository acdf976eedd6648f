/*
 * Loads a media file into an ImageView with Picasso for the gallery's MediaLoader contract,
 * fitting the full image for the main view and cropping for thumbnails. Each load is posted to the
 * target view so its size is read later rather than at call time. ImageCallback passes Picasso's
 * result on to the gallery's SuccessCallback.
 */
package co.pridania.thebudapp.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.scrollgalleryview.loader.MediaLoader;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PicassoImageLoader implements MediaLoader {

    private String url;
    private boolean isImage;

    public PicassoImageLoader(String url, boolean isImage) {
        this.url = url;
        this.isImage = isImage;
    }

   private String prepareUrl(String url){
          return (!url.contains("file://") && !url.contains("content://")) ? "file://" + url : url;
   }


    @Override
    public boolean isImage() {
        return isImage;
    }

    @Override
    public void loadMedia(final Context context, final ImageView view, final SuccessCallback callback) {
        // Posting defers the work to the view's message queue so that getWidth and getHeight are
        // read after the current layout work rather than immediately.
        view.post(new Runnable() {
            @Override
            public void run() {
                // centerInside scales the image down to fit whole inside the view size given to
                // resize.
                Picasso.with(context).load(prepareUrl(url)).placeholder(R.drawable.placeholder_image).centerInside()
                        .resize(view.getWidth(), view.getHeight()).into(view, new ImageCallback(callback, null));
            }
        });
    }

    @Override
    public void loadThumbnail(final Context context, final ImageView thumbnailView, final SuccessCallback callback) {
        thumbnailView.post(new Runnable() {
            @Override
            public void run() {
                // centerCrop fills the thumbnail bounds and cuts off what overflows, unlike the
                // full view.
                Picasso.with(context).load(prepareUrl(url)).centerCrop().resize(thumbnailView.getWidth(), thumbnailView.getHeight()).placeholder(R.drawable.placeholder_image)
                        .into(thumbnailView, new ImageCallback(callback, null));
            }
        });
    }

    /**
     * Both loaders construct this with a null uri, so onError always reports null to the gallery
     * callback.
     */
    public static class ImageCallback implements Callback {
        private final Uri uri;
        private final SuccessCallback callback;

        public ImageCallback(SuccessCallback callback, Uri uri) {
            this.callback = callback;
            this.uri = uri;
        }

        @Override
        public void onSuccess() {
            callback.onSuccess();
        }

        @Override
        public void onError() {
            callback.OnError(uri);
        }
    }
}
