package com.belravan.client.sdk.dataobjects.user;

import android.graphics.PointF;

import com.belravan.client.sdk.dataobjects.picture.Picture;

/**
 * A new picture to upload: its local file path and the square to crop from it. An edge length
 * of -1 means no crop.
 */
public class UpdateUserPicture extends Picture {

    private int pictureCropEdgeLength = -1;
    private PointF pictureCropTopLeftPoint;

    public UpdateUserPicture(String localPath) {
        super(localPath);
    }

    public int getPictureCropEdgeLength() {
        return pictureCropEdgeLength;
    }

    public void setPictureCropEdgeLength(int pictureCropEdgeLength) {
        this.pictureCropEdgeLength = pictureCropEdgeLength;
    }

    public PointF getPictureCropTopLeftPoint() {
        return pictureCropTopLeftPoint;
    }

    public void setPictureCropTopLeftPoint(PointF pictureCropTopLeftPoint) {
        this.pictureCropTopLeftPoint = pictureCropTopLeftPoint;
    }
}
