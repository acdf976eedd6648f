package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.SharedPhoto;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.dataobjects.picture.IPictureLoadListener;
import com.belravan.client.sdk.dataobjects.picture.Picture;

import org.puremvc.java.multicore.interfaces.IProxy;

/**
 * Uploads the photos of a sharing session and downloads shared photos for display. The boolean
 * results of the failure callbacks tell whether the session should be told about the failure.
 */
public interface ISharePhotosProxy extends IProxy {

    public final String NAME = "SharePhotosProxy";

    void clearDownloadedPhotosFromDisk();

    void cancelUploadingPhotosAndClearCache(boolean keepCreatedPhotos);

    void getSharedPhotoForPicture(Picture picture, IPictureLoadListener loadListener);

    void cancelDownloadingSharedPhotoForPicture(Picture picture);

    void photoCreated(SharedPhoto sharedPhoto, IPhotoInfo photoInfo);

    boolean photoCreationFailedForAssetWithInfo(IPhotoInfo photoInfo);

    boolean photoSharingFailedForPhotoAtIndex(int photoIndex);
}
