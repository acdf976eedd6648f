/*
 * Realm-persisted record keyed by identifier that holds two time strings and a flag, reached from
 * GroupRealmObject through its usersSpecialInfos list, with accessors that read and write fields
 * directly.
 */
package com.belravan.client.sdk.internal.realm.group;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserPerGroupInfoRealmObject extends RealmObject {

    @PrimaryKey
    private String identifier;
    private String joinedToGroupAt;
    private String lastConnectedAt;
    /**
     * Despite its name this is an ordinary persisted column, not a Java transient field that Realm
     * would skip, and it reads false until set.
     */
    private boolean isTransient;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getJoinedToGroupAt() {
        return joinedToGroupAt;
    }

    public void setJoinedToGroupAt(String joinedToGroupAt) {
        this.joinedToGroupAt = joinedToGroupAt;
    }

    public String getLastConnectedAt() {
        return lastConnectedAt;
    }

    public void setLastConnectedAt(String lastConnectedAt) {
        this.lastConnectedAt = lastConnectedAt;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public void setTransient(boolean aTransient) {
        isTransient = aTransient;
    }
}
