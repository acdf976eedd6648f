package co.pridania.thebudapp.customized.subscaleview;

import android.graphics.PointF;

/**
 * A zoom and pan of a SubsamplingScaleImageView: the scale, the picture point (in picture
 * pixels) shown at the view's centre, and the picture's rotation in degrees.
 */
public class ImageViewState {
    private final float mScale;
    private final PointF mCenter;
    private final int mOrientation;

    public ImageViewState(float scale, PointF center, int orientation) {
        mScale = scale;
        mCenter = new PointF(center.x, center.y);
        mOrientation = orientation;
    }

    public float getScale() {
        return mScale;
    }

    public PointF getCenter() {
        return new PointF(mCenter.x, mCenter.y);
    }

    public int getOrientation() {
        return mOrientation;
    }
}
