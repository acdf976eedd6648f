package co.pridania.thebudapp.customized.mediaPicker.mediapicker.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media store helpers.
 */
public class MediaUtils {

    private MediaUtils() {
    }

    /**
     * The file path of a video's content uri, read from the media store; a uri the media store
     * does not know is returned as its own path.
     */
    public static String getRealVideoPathFromURI(ContentResolver contentResolver, Uri contentUri) {
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(contentUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if (path != null) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // not a media store uri
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentUri.getPath() != null ? contentUri.getPath() : contentUri.toString();
    }
}
