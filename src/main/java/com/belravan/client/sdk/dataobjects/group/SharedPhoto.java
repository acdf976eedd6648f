/*
 * Models a photo shared in a group, built either from a server map by from() or from an Android
 * parcel by CREATOR. SharedPhotoType supplies the key under which each picture size sits in the
 * server map, and from() reads the small and large pictures through those keys. Any field may end
 * up null because from() never rejects a map, and isHoldingAnyPictures reports whether at least
 * one size came through.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

/**
 * A photo shared in a group: its id, who shared it, and its pictures in the sizes the server
 * keeps. Each size is uploaded and returned under its own key, e.g. "small_picture".
 */
public class SharedPhoto implements Parcelable {

    /**
     * Each constant's toString is its server key, so SHARED_PHOTO_SMALL gives "small_picture".
     * GroupPhotoToUpload uses the same text as its upload part name.
     */
    public enum SharedPhotoType {
        SHARED_PHOTO_SMALL("small_picture"),
        SHARED_PHOTO_LARGE("large_picture");

        private final String text;

        SharedPhotoType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private PhotoId photoId;
    private UserId userId;
    private Picture smallPicture;
    private Picture largePicture;

    /**
     * Reads "_id", "user_id", "small_picture"{url} and "large_picture"{url}.
     */
    public static SharedPhoto from(Map<String, Object> map) {
        SharedPhoto photo = new SharedPhoto();
        String identifier = StructContentUtil.getString(map, "_id");
        // A missing or empty "_id" leaves photoId null instead of failing, and "user_id" below is
        // handled the same way.
        if (!Strings.isNullOrEmpty(identifier)) {
            photo.photoId = new PhotoId(identifier);
        }
        String userIdentifier = StructContentUtil.getString(map, "user_id");
        if (!Strings.isNullOrEmpty(userIdentifier)) {
            photo.userId = new UserId(userIdentifier);
        }
        // The keys come from SharedPhotoType, so changing a key there changes both the map key
        // read here and the upload part name.
        photo.smallPicture = Picture.from(StructContentUtil.getMap(map, SharedPhotoType.SHARED_PHOTO_SMALL.toString()));
        photo.largePicture = Picture.from(StructContentUtil.getMap(map, SharedPhotoType.SHARED_PHOTO_LARGE.toString()));
        return photo;
    }

    public PhotoId getPhotoId() {
        return photoId;
    }

    public UserId getUserId() {
        return userId;
    }

    public Picture getSmallPicture() {
        return smallPicture;
    }

    public boolean isHoldingAnyPictures() {
        // True as long as either size came through, for example a photo that has only a large
        // picture.
        return smallPicture != null || largePicture != null;
    }

    @Override
    public String toString() {
        return "SharedPhoto{" + photoId + " by " + userId + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These four writes must keep the order createFromParcel reads them: id, user, small
        // picture, then large picture. writeParcelable also writes a null field, which reads back
        // as null.
        dest.writeParcelable(photoId, flags);
        dest.writeParcelable(userId, flags);
        dest.writeParcelable(smallPicture, flags);
        dest.writeParcelable(largePicture, flags);
    }

    public static final Parcelable.Creator<SharedPhoto> CREATOR = new Parcelable.Creator<SharedPhoto>() {
        @Override
        public SharedPhoto createFromParcel(Parcel source) {
            SharedPhoto photo = new SharedPhoto();
            photo.photoId = source.readParcelable(PhotoId.class.getClassLoader());
            photo.userId = source.readParcelable(UserId.class.getClassLoader());
            photo.smallPicture = source.readParcelable(Picture.class.getClassLoader());
            photo.largePicture = source.readParcelable(Picture.class.getClassLoader());
            return photo;
        }

        @Override
        public SharedPhoto[] newArray(int size) {
            return new SharedPhoto[size];
        }
    };
}
