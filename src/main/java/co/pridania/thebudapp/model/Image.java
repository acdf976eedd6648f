package co.pridania.thebudapp.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * An image of the phone's gallery, by its media store id.
 */
public class Image {
    private final long mId;

    public Image(long id) {
        mId = id;
    }

    public Uri getPhotoUri(Context context) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mId);
    }
}
