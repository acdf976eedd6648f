/*
 * Holds bitmaps by URL in an LruCache whose size unit is kilobytes, so the heap-based capacity and
 * each bitmap's weight use the same unit. Null URLs and null bitmaps are turned away here, because
 * LruCache throws NullPointerException for a null key or value.
 */
package com.belravan.client.sdk.internal;

import android.graphics.Bitmap;
import android.util.LruCache;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Keeps loaded pictures in memory, up to an eighth of the heap, least recently used first out.
 */
public class PicturesCacheProxy extends Proxy implements IPicturesCacheProxy {

    private final LruCache<String, Bitmap> cache;

    public PicturesCacheProxy() {
        super(NAME);
        // Capacity in kilobytes. Example: with a 256 MB heap limit, 268435456 / 1024 / 8 = 32768
        // KB.
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weight in kilobytes, but at least 1, so a bitmap smaller than 1 KB still takes
                // up capacity.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    @Override
    public Bitmap getPicture(String url) {
        return url != null ? cache.get(url) : null;
    }

    @Override
    public void putPicture(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    @Override
    public void reset() {
        // Empties the whole cache at once; later getPicture calls return null until pictures are
        // put again.
        cache.evictAll();
    }
}
