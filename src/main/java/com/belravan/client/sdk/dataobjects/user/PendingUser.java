package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;

import java.util.Map;

/**
 * A user who asked to join a group and waits for an answer.
 */
public class PendingUser extends User {

    /**
     * An entry of a group's "pending" list, which holds the user's fields.
     */
    public static final Function<Map<String, Object>, PendingUser> FROM = new Function<Map<String, Object>, PendingUser>() {
        @Override
        public PendingUser apply(Map<String, Object> input) {
            PendingUser pendingUser = new PendingUser();
            User.fillFieldsFrom(input, pendingUser);
            return pendingUser;
        }
    };

    /**
     * An entry of the pending-users list, which has the same form as a group's "pending" entry.
     */
    public static final Function<Map<String, Object>, PendingUser> FULL_FROM = FROM;

    public static final Parcelable.Creator<PendingUser> CREATOR = new Parcelable.Creator<PendingUser>() {
        @Override
        public PendingUser createFromParcel(Parcel in) {
            PendingUser user = new PendingUser();
            User.fillFieldsFromParcel(user, in);
            return user;
        }

        @Override
        public PendingUser[] newArray(int size) {
            return new PendingUser[size];
        }
    };
}
