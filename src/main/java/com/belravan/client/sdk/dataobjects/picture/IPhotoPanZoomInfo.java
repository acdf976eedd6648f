package com.belravan.client.sdk.dataobjects.picture;

import android.graphics.PointF;

/**
 * How a shared photo is panned and zoomed on the sharer's screen.
 */
public interface IPhotoPanZoomInfo {
    PointF getPicturePanZoomCenter();

    float getPicturePanZoomScale();
}
