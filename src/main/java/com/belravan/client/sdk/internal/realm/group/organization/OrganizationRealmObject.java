package com.belravan.client.sdk.internal.realm.group.organization;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for an organization a user belongs to. Rows are shared by every user that links
 * to the same identifier.
 */
public class OrganizationRealmObject extends RealmObject {

    @PrimaryKey
    private String identifier;
    private String name;
    private boolean activeInviteCampaign;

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

    public boolean isActiveInviteCampaign() {
        return activeInviteCampaign;
    }

    public void setActiveInviteCampaign(boolean activeInviteCampaign) {
        this.activeInviteCampaign = activeInviteCampaign;
    }
}
