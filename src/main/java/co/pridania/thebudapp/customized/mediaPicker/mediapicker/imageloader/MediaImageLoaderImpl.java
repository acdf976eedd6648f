/*
 * Loads each uri through Picasso's shared instance into the ImageView.
 */
package co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Thumbnails through Picasso, which also reads the media store's video thumbnails.
 */
public class MediaImageLoaderImpl implements MediaImageLoader {
    private final Context mContext;

    public MediaImageLoaderImpl(Context context) {
        mContext = context;
    }

    @Override
    public void displayImage(Uri uri, ImageView imageView) {
        // fit() resizes to the ImageView's measured bounds and centerCrop fills them, trimming the
        // overflow.
        Picasso.with(mContext).load(uri).fit().centerCrop().into(imageView);
    }
}
