package com.belravan.client.sdk.dataobjects.picture;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

/**
 * A picture by its URL: a server URL, or for a picture to upload, a local file path.
 */
public class Picture implements Parcelable {

    private String urlString;

    public Picture(String urlString) {
        this.urlString = urlString;
    }

    /**
     * Reads {"url": "..."}; returns null when the map or its url is missing or empty.
     */
    public static Picture from(Map<String, Object> picture) {
        String url = StructContentUtil.getString(picture, "url");
        return Strings.isNullOrEmpty(url) ? null : new Picture(url);
    }

    public String getUrlString() {
        return urlString;
    }

    @Override
    public String toString() {
        return urlString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(urlString);
    }

    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source.readString());
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
