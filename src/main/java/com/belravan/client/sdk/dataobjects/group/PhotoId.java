/*
 * Wraps a shared photo's server identifier so it can be compared, used as a map key and passed in
 * an Android parcel. Equality and the hash code both rest only on the identifier, and two null
 * identifiers count as equal, so equal ids always share a hash code.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps the server identifier of a shared photo.
 */
public class PhotoId implements Parcelable {

    private final String identifier;

    /**
     * No check is made here; a null or empty identifier is kept as given.
     */
    public PhotoId(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // Returns the bare identifier, so concatenating a PhotoId into a string adds just the id,
        // or "null" when the identifier is null.
        return identifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhotoId)) {
            return false;
        }
        PhotoId other = (PhotoId) obj;
        return identifier == null ? other.identifier == null : identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
    }

    public static final Parcelable.Creator<PhotoId> CREATOR = new Parcelable.Creator<PhotoId>() {
        @Override
        public PhotoId createFromParcel(Parcel source) {
            return new PhotoId(source.readString());
        }

        @Override
        public PhotoId[] newArray(int size) {
            return new PhotoId[size];
        }
    };
}
