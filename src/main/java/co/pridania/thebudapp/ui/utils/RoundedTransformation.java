/*
 * Draws a Picasso image into a new ARGB_8888 bitmap of the same size, as a rounded rectangle
 * filled by a shader of the source, and leaves the margin transparent. key() includes the radius
 * and margin, so Picasso caches each combination separately.
 */
package co.pridania.thebudapp.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: the image with rounded corners of a radius, inset by a margin.
 */
public class RoundedTransformation implements Transformation {
    private final int mRadius;
    private final int mMargin;

    public RoundedTransformation(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader maps source pixels to the same coordinates, so the margin crops the picture
        // rather than scaling it. CLAMP repeats edge pixels if the rectangle reaches past the
        // source.
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(mMargin, mMargin, source.getWidth() - mMargin, source.getHeight() - mMargin),
                mRadius, mRadius, paint);
        // Picasso expects the input to be recycled when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
    }
}
