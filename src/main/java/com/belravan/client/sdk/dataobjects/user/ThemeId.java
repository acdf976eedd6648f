/*
 * Wraps a theme identifier string and converts it to and from its Realm stored form and a Parcel.
 */
package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.internal.realm.user.ThemeIdRealmObject;

/**
 * The identifier of a colour theme; the app uses the theme's position as a numeric string.
 */
public class ThemeId implements Parcelable {

    private final String identifier;

    public ThemeId(String identifier) {
        this.identifier = identifier;
    }

    public ThemeId(ThemeIdRealmObject realmObject) {
        // A null realm object gives a ThemeId with a null identifier instead of throwing.
        this.identifier = realmObject == null ? null : realmObject.getIdentifier();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setupRealmObject(ThemeIdRealmObject realmObject) {
        // Writes only the identifier. If the object is managed by Realm, the caller must be inside
        // a write transaction.
        realmObject.setIdentifier(identifier);
    }

    @Override
    public String toString() {
        return identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The identifier is the only parcelled field, read back by createFromParcel with one
        // readString.
        dest.writeString(identifier);
    }

    public static final Parcelable.Creator<ThemeId> CREATOR = new Parcelable.Creator<ThemeId>() {
        @Override
        public ThemeId createFromParcel(Parcel source) {
            return new ThemeId(source.readString());
        }

        @Override
        public ThemeId[] newArray(int size) {
            return new ThemeId[size];
        }
    };
}
