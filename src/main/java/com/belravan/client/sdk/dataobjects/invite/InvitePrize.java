/*
 * Describes a prize in the contact-invite campaign and moves it between three forms: the server
 * map read by from(), a Realm object read by the constructor and filled by setupRealmObject, and
 * an Android parcel. Only the picture's URL string is kept, not the Picture itself, so all three
 * forms hold the same four values.
 */
package com.belravan.client.sdk.dataobjects.invite;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.internal.realm.invite.InvitePrizeRealmObject;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import io.realm.Realm;

import java.util.Map;

/**
 * A prize of the contact-invite campaign: what it is and how many points it costs.
 */
public class InvitePrize implements Parcelable {

    private String identifier;
    private String name;
    private int points;
    private String pictureUrlString;

    /**
     * Private, for from() and the parcel creator, which set the fields directly.
     */
    private InvitePrize() {
    }

    public InvitePrize(InvitePrizeRealmObject realmObject) {
        this.identifier = realmObject.getIdentifier();
        this.name = realmObject.getName();
        this.points = realmObject.getPoints();
        this.pictureUrlString = realmObject.getPictureUrlString();
    }

    /**
     * Reads "_id", "name", "points" and "picture"; returns null without an id.
     */
    public static InvitePrize from(Map<String, Object> map) {
        String identifier = StructContentUtil.getString(map, "_id");
        if (Strings.isNullOrEmpty(identifier)) {
            return null;
        }
        InvitePrize prize = new InvitePrize();
        prize.identifier = identifier;
        prize.name = StructContentUtil.getString(map, "name");
        Integer points = StructContentUtil.getInteger(map, "points");
        // A missing "points" value becomes 0 instead of null, since the field is an int.
        prize.points = points == null ? 0 : points;
        Picture picture = Picture.from(StructContentUtil.getMap(map, "picture"));
        // Keeps only the URL, which is null when Picture.from gives null.
        prize.pictureUrlString = picture == null ? null : picture.getUrlString();
        return prize;
    }

    /**
     * Copies the same four fields that the Realm constructor reads back, so a prize comes back
     * unchanged after it is saved and reloaded.
     */
    public void setupRealmObject(InvitePrizeRealmObject realmObject, Realm realm) {
        realmObject.setIdentifier(identifier);
        realmObject.setName(name);
        realmObject.setPoints(points);
        realmObject.setPictureUrlString(pictureUrlString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order identifier, name, points, URL must match the reads in createFromParcel. Points
        // go as an int, so they never read back as null.
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeInt(points);
        dest.writeString(pictureUrlString);
    }

    public static final Parcelable.Creator<InvitePrize> CREATOR = new Parcelable.Creator<InvitePrize>() {
        @Override
        public InvitePrize createFromParcel(Parcel source) {
            InvitePrize prize = new InvitePrize();
            prize.identifier = source.readString();
            prize.name = source.readString();
            prize.points = source.readInt();
            prize.pictureUrlString = source.readString();
            return prize;
        }

        @Override
        public InvitePrize[] newArray(int size) {
            return new InvitePrize[size];
        }
    };
}
