/*
 * Models an organization the user belongs to, moving between a server map (from), a Realm object
 * (the constructor and setupRealmObject) and an Android parcel. FROM and GET_ID wrap from() and
 * getIdentifier as Guava Functions so callers can transform whole lists of maps or organizations.
 * The selected flag lives only in memory and in the parcel, because neither the Realm form nor
 * from() carries it.
 */
package com.belravan.client.sdk.dataobjects.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.internal.realm.group.organization.OrganizationRealmObject;
import com.google.common.base.Function;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

/**
 * An organization a user belongs to. Equality uses only the identifier; the selected flag is UI
 * state and is neither stored nor sent.
 */
public class Organization implements Parcelable {

    public static final Function<Map<String, Object>, Organization> FROM = new Function<Map<String, Object>, Organization>() {
        @Override
        public Organization apply(Map<String, Object> input) {
            return Organization.from(input);
        }
    };

    /**
     * Applying it to a null element throws NullPointerException, since it dereferences the input.
     */
    public static final Function<Organization, String> GET_ID = new Function<Organization, String>() {
        @Override
        public String apply(Organization input) {
            return input.getIdentifier();
        }
    };

    private String identifier;
    private String name;
    private boolean activeInviteCampaign;
    private boolean selected;

    private Organization() {
    }

    public Organization(OrganizationRealmObject realmObject) {
        this.identifier = realmObject.getIdentifier();
        this.name = realmObject.getName();
        this.activeInviteCampaign = realmObject.isActiveInviteCampaign();
    }

    /**
     * Reads "_id", "name" and "has_active_invite_campaign".
     */
    public static Organization from(Map<String, Object> map) {
        // No field is required here, so a map without "_id" still gives an organization, with a
        // null identifier.
        Organization organization = new Organization();
        organization.identifier = StructContentUtil.getString(map, "_id");
        organization.name = StructContentUtil.getString(map, "name");
        Boolean campaign = StructContentUtil.getBoolean(map, "has_active_invite_campaign");
        // A null result from getBoolean counts as false, so only a Boolean true sets the flag.
        organization.activeInviteCampaign = campaign != null && campaign;
        return organization;
    }

    public void setupRealmObject(OrganizationRealmObject realmObject) {
        realmObject.setIdentifier(identifier);
        realmObject.setName(name);
        realmObject.setActiveInviteCampaign(activeInviteCampaign);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public boolean hasActiveInviteCampaign() {
        return activeInviteCampaign;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Organization)) {
            return false;
        }
        Organization other = (Organization) obj;
        // Two organizations with the same identifier are equal even when their names or selected
        // flags differ, and two with null identifiers are equal too.
        return identifier == null ? other.identifier == null : identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public String toString() {
        // Returns the name alone, so showing or concatenating an organization gives its name, or
        // null when no name was set.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        // Each boolean goes as one byte, 1 for true and 0 for false, in the same order
        // createFromParcel reads them back.
        dest.writeByte((byte) (activeInviteCampaign ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel source) {
            Organization organization = new Organization();
            organization.identifier = source.readString();
            organization.name = source.readString();
            organization.activeInviteCampaign = source.readByte() != 0;
            organization.selected = source.readByte() != 0;
            return organization;
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
