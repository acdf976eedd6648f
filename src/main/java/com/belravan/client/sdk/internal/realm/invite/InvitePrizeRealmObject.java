package com.belravan.client.sdk.internal.realm.invite;

import io.realm.RealmObject;

/**
 * Realm model for a prize of the contact invite campaign. Prize rows are replaced as a whole
 * each time the server configuration brings a prize list.
 */
public class InvitePrizeRealmObject extends RealmObject {

    private String identifier;
    private String name;
    private int points;
    private String pictureUrlString;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getPictureUrlString() {
        return pictureUrlString;
    }

    public void setPictureUrlString(String pictureUrlString) {
        this.pictureUrlString = pictureUrlString;
    }
}
