package com.belravan.client.sdk.dataobjects.picture;

import android.content.Context;
import android.net.Uri;

/**
 * A photo picked on the device for sharing.
 */
public interface IPhotoInfo {
    Uri getPhotoUri(Context context);
}
