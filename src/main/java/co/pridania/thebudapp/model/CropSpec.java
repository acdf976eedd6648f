package co.pridania.thebudapp.model;

import android.graphics.PointF;

/**
 * The square that the user cropped out of a picked image: its side and its top-left corner, in
 * the image's pixels.
 */
public class CropSpec {
    public int sideLength;
    public PointF topLeftEdge;

    public CropSpec(int sideLength, PointF topLeftEdge) {
        this.sideLength = sideLength;
        this.topLeftEdge = topLeftEdge;
    }
}
