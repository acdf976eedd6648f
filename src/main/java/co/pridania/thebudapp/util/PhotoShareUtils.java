/*
 * Converts picture pan and zoom values between the form stored in SharedMediaInfo (outer) and the
 * form used by the scale image view (inner), using display density. It also applies shared zoom
 * limits to a SubsamplingScaleImageView.
 */
package co.pridania.thebudapp.util;

import android.graphics.PointF;
import android.util.Pair;

import co.pridania.thebudapp.customized.subscaleview.SubsamplingScaleImageView;

import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;

public class PhotoShareUtils {

    public static final float MAX_SCALE = 3.0f;
    /**
     * Double-tap zooms straight to the maximum scale.
     */
    public static final float DOUBLE_TAP_ZOOM_SCALE = MAX_SCALE;

    /**
     * A scale of 0 with the shared zero point marks parameters that were never set.
     */
    public final static Pair<Float, PointF> ZERO_PAN_ZOOM_PAIR = new Pair<Float, PointF>(0f, SharedMediaInfo.POINT_ZERO);

    public static Pair<Float, PointF> convertOuterParamsToInner(SharedMediaInfo sharedMediaInfo, float displayDensity) {
        float outerScale = sharedMediaInfo.getPicturePanZoomScale();
        PointF outerCenter = sharedMediaInfo.getPicturePanZoomCenter();
        PointF innerCenter;
        // The center is compared by reference, so only the POINT_ZERO instance itself counts as
        // undefined, and a separate point at (0,0) is converted normally.
        if (outerScale == 0 || outerCenter == SharedMediaInfo.POINT_ZERO) {
            Utils.TRACE_LOGGER.d("inner params are not defined");
            return ZERO_PAN_ZOOM_PAIR;
        }
        innerCenter = new PointF();
        // Example: outer scale 2, center (400,200) and density 1.5 give inner center (200,100) and
        // inner scale 3.
        innerCenter.x = outerCenter.x / outerScale;
        innerCenter.y = outerCenter.y / outerScale;
        float innerScale = outerScale * displayDensity;
        Utils.TRACE_LOGGER.d(String.format("inner params : x=%f, y=%f, scale=%f", innerCenter.x, innerCenter.y, innerScale));
        return new Pair<Float, PointF>(innerScale, innerCenter);
    }

    /**
     * Reverses convertOuterParamsToInner: inner scale 3 and density 1.5 give outer scale 2, and
     * center (200,100) times 2 gives (400,200), so a round trip returns the original values; a
     * density of 0 yields an infinite scale.
     */
    public static Pair<Float, PointF> convertInnerParamsToOuter(float panZoomScale, PointF panZoomCenter, float displayDensity) {
        float outerScale;
        outerScale = panZoomScale / displayDensity;
        PointF outerCenter = new PointF(panZoomCenter.x * outerScale, panZoomCenter.y * outerScale);
        Utils.TRACE_LOGGER.d(String.format("outer params : x=%f, y=%f, scale=%f", outerCenter.x, outerCenter.y, outerScale));
        return new Pair<Float, PointF>(outerScale, outerCenter);
    }

    public static void initScaleImageViewParams(SubsamplingScaleImageView ssiv) {
        ssiv.setIsExternalCacheUsed(true);
        ssiv.setMaxScale(MAX_SCALE);
        ssiv.setDoubleTapZoomScale(DOUBLE_TAP_ZOOM_SCALE);
        ssiv.setDoubleTapZoomStyle(2);

    }
}
