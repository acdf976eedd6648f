/*
 * Mutable identifier wrapper used as a value: equality and hash follow the identifier, and a
 * static function renders it as a quoted string. It travels through Parcels, with the read step
 * split into a static method that the creator calls after building an empty instance.
 */
package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;

import java.util.Locale;

/**
 * Wraps a user identifier. Equality uses only the identifier, so a UserId and an OnlineUserId
 * with the same identifier are equal both ways.
 */
public class UserId implements Parcelable {

    /**
     * Changeable through setIdentifier. Changing it on an instance already held in a HashSet, or
     * used as a HashMap key, changes its hash, and lookups stop finding it.
     */
    private String identifier;

    /**
     * For example, identifier 42 becomes "42" including the quotes.
     */
    public static final Function<UserId, String> TO_DOUBLE_QUOTES_IDENTIFIER = new Function<UserId, String>() {
        @Override
        public String apply(UserId input) {
            // Locale.US keeps the output independent of the device locale. A null identifier gives
            // null inside the quotes.
            return String.format(Locale.US, "\"%s\"", input.getIdentifier());
        }
    };

    /**
     * Leaves the identifier null; CREATOR uses this constructor and then fills the identifier from
     * the parcel.
     */
    public UserId() {
    }

    public UserId(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0, so two null ids, which equals treats as equal, share a
        // hash.
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Using instanceof rather than comparing classes lets a subclass instance match a plain
        // UserId with the same identifier.
        if (!(obj instanceof UserId)) {
            return false;
        }
        UserId other = (UserId) obj;
        return identifier == null ? other.identifier == null : identifier.equals(other.identifier);
    }

    /**
     * Reads the fields writeToParcel wrote, for this class and its subclasses.
     */
    public static void fillFieldsFromParcel(UserId userId, Parcel source) {
        // Reads exactly one string, the one writeToParcel writes. The reads must stay in step with
        // those writes.
        userId.setIdentifier(source.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
    }

    public static final Parcelable.Creator<UserId> CREATOR = new Parcelable.Creator<UserId>() {
        @Override
        public UserId createFromParcel(Parcel source) {
            UserId userId = new UserId();
            fillFieldsFromParcel(userId, source);
            return userId;
        }

        @Override
        public UserId[] newArray(int size) {
            return new UserId[size];
        }
    };
}
