package co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows the thumbnail of a photo or video of the media store.
 */
public interface MediaImageLoader {
    void displayImage(Uri uri, ImageView imageView);
}
