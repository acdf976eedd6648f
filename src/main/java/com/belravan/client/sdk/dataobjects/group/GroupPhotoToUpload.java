package com.belravan.client.sdk.dataobjects.group;

import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;

/**
 * The compressed bytes of one size of a photo to share, and the device photo they come from.
 */
public class GroupPhotoToUpload {

    private SharedPhoto.SharedPhotoType type;
    private IPhotoInfo photoInfo;
    private byte[] photoBytes;

    public void setType(SharedPhoto.SharedPhotoType type) {
        this.type = type;
    }

    public IPhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    public void setPhotoInfo(IPhotoInfo photoInfo) {
        this.photoInfo = photoInfo;
    }

    public byte[] getPhotoBytes() {
        return photoBytes;
    }

    public void setPhotoBytes(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    /**
     * The name of the upload part, which is the size's key, e.g. "small_picture".
     */
    public String photoNameByType() {
        return type.toString();
    }
}
