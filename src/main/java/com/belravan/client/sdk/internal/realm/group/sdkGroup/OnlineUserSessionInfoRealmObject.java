package com.belravan.client.sdk.internal.realm.group.sdkGroup;

import io.realm.RealmObject;

/**
 * Realm model for one online session of a user. The connect date is kept as the server's date
 * string.
 */
public class OnlineUserSessionInfoRealmObject extends RealmObject {

    private String sessionIdentifier;
    private String connectOnlineDate;

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    public String getConnectOnlineDate() {
        return connectOnlineDate;
    }

    public void setConnectOnlineDate(String connectOnlineDate) {
        this.connectOnlineDate = connectOnlineDate;
    }
}
