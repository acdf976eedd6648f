package com.belravan.client.sdk.internal.realm.group.sdkGroup;

import com.belravan.client.sdk.internal.realm.group.GroupRealmObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a group as the SDK keeps it: the group row, its sort order and the users that
 * are online in it. The online user rows belong to this group only and are removed with it.
 */
public class SdkGroupRealmObject extends RealmObject {

    @PrimaryKey
    private String identifier;
    private GroupRealmObject group;
    private long sortOrder;
    private RealmList<OnlineUserIdRealmObject> onlineUserIds;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public GroupRealmObject getGroup() {
        return group;
    }

    public void setGroup(GroupRealmObject group) {
        this.group = group;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public RealmList<OnlineUserIdRealmObject> getOnlineUserIds() {
        return onlineUserIds;
    }

    public void setOnlineUserIds(RealmList<OnlineUserIdRealmObject> onlineUserIds) {
        this.onlineUserIds = onlineUserIds;
    }
}
