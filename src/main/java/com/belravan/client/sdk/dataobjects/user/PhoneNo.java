/*
 * Immutable wrapper around a phone number string. It works as a map key or set member by value,
 * and travels between Android components through a Parcel.
 */
package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;

import java.util.Locale;

/**
 * A phone number as the server knows it, for example "+15550100".
 */
public class PhoneNo implements Parcelable {

    /**
     * May be null; equals and hashCode treat two null numbers as equal.
     */
    private final String number;

    /**
     * For example, +15550100 becomes "+15550100" including the quotes.
     */
    public static final Function<PhoneNo, String> TO_DOUBLE_QUOTED_PHONE_NUMBERS = new Function<PhoneNo, String>() {
        @Override
        public String apply(PhoneNo input) {
            // Locale.US keeps the output fixed whatever the device locale. A null number gives
            // null inside the quotes.
            return String.format(Locale.US, "\"%s\"", input.getNumber());
        }
    };

    public PhoneNo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }

    @Override
    public int hashCode() {
        // A null number hashes to 0, matching equals, which counts two null numbers as the same.
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhoneNo)) {
            return false;
        }
        PhoneNo other = (PhoneNo) obj;
        // Compares the raw strings, so "+15550100" and "+1 555 0100" count as different numbers.
        return number == null ? other.number == null : number.equals(other.number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only parcelled field. createFromParcel reads it back with a single readString.
        dest.writeString(number);
    }

    public static final Parcelable.Creator<PhoneNo> CREATOR = new Parcelable.Creator<PhoneNo>() {
        @Override
        public PhoneNo createFromParcel(Parcel source) {
            return new PhoneNo(source.readString());
        }

        @Override
        public PhoneNo[] newArray(int size) {
            return new PhoneNo[size];
        }
    };
}
