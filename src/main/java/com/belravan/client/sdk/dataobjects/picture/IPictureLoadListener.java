package com.belravan.client.sdk.dataobjects.picture;

import android.graphics.Bitmap;

/**
 * Hears the outcome of loading a picture.
 */
public interface IPictureLoadListener {
    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapFailed();
}
