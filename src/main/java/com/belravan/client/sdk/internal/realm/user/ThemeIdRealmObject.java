package com.belravan.client.sdk.internal.realm.user;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a theme identifier. Users and the server settings link to one shared row per
 * identifier.
 */
public class ThemeIdRealmObject extends RealmObject {

    @PrimaryKey
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
