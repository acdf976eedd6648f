package com.belravan.client.sdk.internal;

import android.graphics.Bitmap;

import org.puremvc.java.multicore.interfaces.IProxy;

/**
 * Memory cache of the pictures loaded by the SDK, keyed by their URL.
 */
public interface IPicturesCacheProxy extends IProxy {

    public final String NAME = "PicturesCacheProxy";

    Bitmap getPicture(String url);

    void putPicture(String url, Bitmap bitmap);

    /**
     * Drops every cached picture, as on logout.
     */
    void reset();
}
