/*
 * Mutable holder for one media item to upload, storing a Uri, raw photo bytes, a path string and a
 * MIME type as given. setMediaUri fills the field that getVideoUri reads, and setUri and getUri
 * use mVideoPath.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.net.Uri;

public class GroupMediaToUpload {
    private Uri videoUri;
    private byte[] mPhotoBytes;
    private String mVideoPath;
    private String mimeType;

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setMediaUri(Uri uri) {
        this.videoUri = uri;
    }

    public byte[] getPhotoBytes() {
        return mPhotoBytes;
    }

    public void setPhotoBytes(byte[] bytes) {
        this.mPhotoBytes = bytes;
    }

    public String getUri() {
        return mVideoPath;
    }

    public void setUri(String uri) {
        this.mVideoPath = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

}
