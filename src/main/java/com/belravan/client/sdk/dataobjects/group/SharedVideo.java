/*
 * Records which user shares a live video in a group and passes that through an Android parcel. The
 * user id is the only state. It starts as null, is set through setUserId, and is written and read
 * back as one nested parcelable that may be null.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.user.UserId;

/**
 * A live video shared in a group, by the user who shares it.
 */
public class SharedVideo implements Parcelable {

    private UserId userId;

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay matched with createFromParcel, which reads back exactly this one parcelable.
        dest.writeParcelable(userId, flags);
    }

    public static final Parcelable.Creator<SharedVideo> CREATOR = new Parcelable.Creator<SharedVideo>() {
        @Override
        public SharedVideo createFromParcel(Parcel source) {
            SharedVideo video = new SharedVideo();
            video.userId = source.readParcelable(UserId.class.getClassLoader());
            return video;
        }

        @Override
        public SharedVideo[] newArray(int size) {
            return new SharedVideo[size];
        }
    };
}
