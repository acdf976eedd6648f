/*
 * Wraps a bitmap for SubsamplingScaleImageView; bitmap() rejects null with a NullPointerException,
 * so any instance built through it holds a non-null bitmap.
 */
package co.pridania.thebudapp.customized.subscaleview;

import android.graphics.Bitmap;

/**
 * The picture a SubsamplingScaleImageView shows.
 */
public final class ImageSource {
    private final Bitmap mBitmap;

    private ImageSource(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static ImageSource bitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(bitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
