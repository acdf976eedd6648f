package co.pridania.thebudapp.customized.scrollgalleryview.loader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Puts one medium of a ScrollGalleryView into an ImageView, full size or as a thumbnail.
 */
public interface MediaLoader {

    /**
     * Told when a load has ended.
     */
    interface SuccessCallback {
        void onSuccess();

        void OnError(Uri uri);
    }

    boolean isImage();

    void loadMedia(Context context, ImageView imageView, SuccessCallback callback);

    void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback);
}
