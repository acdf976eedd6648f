package com.belravan.client.sdk.internal.realm.group.sdkGroup;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for one user online in a group, with the sessions the user is connected with. It
 * has no primary key, because the same user can be online in several groups.
 */
public class OnlineUserIdRealmObject extends RealmObject {

    private String identifier;
    private RealmList<OnlineUserSessionInfoRealmObject> onlineSessionInfos;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public RealmList<OnlineUserSessionInfoRealmObject> getOnlineSessionInfos() {
        return onlineSessionInfos;
    }

    public void setOnlineSessionInfos(RealmList<OnlineUserSessionInfoRealmObject> onlineSessionInfos) {
        this.onlineSessionInfos = onlineSessionInfos;
    }
}
