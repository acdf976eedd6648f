/*
 * Holds a type code, a content uri and an editable caption for one picked medium, and writes all
 * three through a Parcel. Equality and hashing use only type and uri, so editing a caption leaves
 * the item findable in lists and sets, such as the picker's selection, which it searches with
 * indexOf and contains.
 */
package co.pridania.thebudapp.customized.mediaPicker.mediapicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked photo or video: its content uri and the caption the user gave it. Two items are equal
 * when they are the same medium, whatever their captions.
 */
public class MediaItem implements Parcelable {
    /**
     * The constructor accepts any int; with a code other than these two, isPhoto and isVideo both
     * return false.
     */
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    private final int mType;
    private final Uri mUriOrigin;
    /**
     * The only mutable field, and it takes no part in equals or hashCode.
     */
    private String mDescription;

    public MediaItem(int type, Uri uriOrigin) {
        mType = type;
        mUriOrigin = uriOrigin;
    }

    /**
     * Reads in the same order writeToParcel writes: the int type, then the uri, then the caption.
     */
    protected MediaItem(Parcel in) {
        mType = in.readInt();
        mUriOrigin = in.readParcelable(Uri.class.getClassLoader());
        mDescription = in.readString();
    }

    public int getType() {
        return mType;
    }

    public boolean isPhoto() {
        return mType == PHOTO;
    }

    public boolean isVideo() {
        return mType == VIDEO;
    }

    public Uri getUriOrigin() {
        return mUriOrigin;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) o;
        // Null-safe uri comparison: two items of the same type whose uris are both null are equal.
        return mType == other.mType && (mUriOrigin == null ? other.mUriOrigin == null : mUriOrigin.equals(other.mUriOrigin));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal items hash alike; a PHOTO item with a
        // null uri hashes to 31.
        return 31 * mType + (mUriOrigin == null ? 0 : mUriOrigin.hashCode());
    }

    @Override
    public String toString() {
        return "MediaItem{type=" + mType + ", uri=" + mUriOrigin + ", description=" + mDescription + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        // The uri goes in as a Parcelable and is read back with Uri's class loader in the Parcel
        // constructor.
        dest.writeParcelable(mUriOrigin, flags);
        dest.writeString(mDescription);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
