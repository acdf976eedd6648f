/*
 * Cuts a CropSpec's square out of a bitmap, clamping the corner and side so the cut stays inside
 * the image; the key includes the spec so that each crop is cached apart.
 */
package co.pridania.thebudapp.ui.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import co.pridania.thebudapp.model.CropSpec;

/**
 * Picasso transformation: the square of a CropSpec, cut out of the image.
 */
public class CropTransform implements Transformation {
    private final CropSpec mCropSpec;

    public CropTransform(CropSpec cropSpec) {
        mCropSpec = cropSpec;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int x = Math.max(0, Math.min((int) mCropSpec.topLeftEdge.x, source.getWidth() - 1));
        int y = Math.max(0, Math.min((int) mCropSpec.topLeftEdge.y, source.getHeight() - 1));
        // A 100x80 image with corner (90,10) and side 50 keeps x 90 and y 10, and side becomes
        // min(50, 10, 70) = 10.
        int side = Math.min(mCropSpec.sideLength, Math.min(source.getWidth() - x, source.getHeight() - y));
        Bitmap cropped = Bitmap.createBitmap(source, x, y, side, side);
        if (cropped != source) {
            source.recycle();
        }
        return cropped;
    }

    @Override
    public String key() {
        return "crop(" + mCropSpec.topLeftEdge + "," + mCropSpec.sideLength + ")";
    }
}
