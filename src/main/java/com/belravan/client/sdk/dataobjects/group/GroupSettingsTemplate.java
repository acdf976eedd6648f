/*
 * Describes one group setting template and carries it between three forms: the server map read by
 * from(), two Realm objects (one for Boolean defaults, one for String defaults) read by the
 * constructors and filled by setupRealmObject, and an Android parcel. The default is kept as an
 * Object holding a Boolean, a String or null, and the caller must pick the Realm object type that
 * matches it.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsBoolTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsStringTemplateRealmObject;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import io.realm.Realm;

import java.util.Map;

/**
 * A group setting the server offers: which settings section it belongs to, its key and its
 * default value, a Boolean or a String. Server form:
 * {"type": "group_settings"|"group_user_settings", "key": "...", "default_value": true|"..."}.
 */
public class GroupSettingsTemplate implements Parcelable {

    private Group.SettingsType settingType;
    private String settingKey;
    /**
     * Holds a Boolean, a String or null, because from() turns any other server value into its
     * string form.
     */
    private Object defaultValue;

    /**
     * Used only by from() and the parcel creator, which fill the fields directly.
     */
    private GroupSettingsTemplate() {
    }

    public GroupSettingsTemplate(GroupSettingsBoolTemplateRealmObject realmObject) {
        this.settingType = Group.SettingsType.getEnum(realmObject.getSettingTypeRaw());
        this.settingKey = realmObject.getSettingKey();
        this.defaultValue = realmObject.isDefaultValue();
    }

    public GroupSettingsTemplate(GroupSettingsStringTemplateRealmObject realmObject) {
        this.settingType = Group.SettingsType.getEnum(realmObject.getSettingTypeRaw());
        this.settingKey = realmObject.getSettingKey();
        this.defaultValue = realmObject.getDefaultValue();
    }

    /**
     * Returns null without a key or with a section that is not a known settings type.
     */
    public static GroupSettingsTemplate from(Map<String, Object> map) {
        String key = StructContentUtil.getString(map, "key");
        Group.SettingsType type = Group.SettingsType.getEnum(StructContentUtil.getString(map, "type"));
        // A missing or empty key, or a type text for which getEnum gives null, rejects the whole
        // entry.
        if (Strings.isNullOrEmpty(key) || type == null) {
            return null;
        }
        GroupSettingsTemplate template = new GroupSettingsTemplate();
        template.settingType = type;
        template.settingKey = key;
        Object value = StructContentUtil.getAbstractObject(map, "default_value");
        // Keeps a Boolean or null as it is and stores anything else as its string form, so a
        // numeric default of 5 becomes "5".
        template.defaultValue = (value == null || value instanceof Boolean) ? value : value.toString();
        return template;
    }

    public void setupRealmObject(GroupSettingsBoolTemplateRealmObject realmObject, Realm realm) {
        realmObject.setSettingTypeRaw(settingType.toString());
        realmObject.setSettingKey(settingKey);
        // Precondition: the default must be a Boolean or null here; a String default makes this
        // cast throw ClassCastException.
        realmObject.setDefaultValue((Boolean) defaultValue);
    }

    public void setupRealmObject(GroupSettingsStringTemplateRealmObject realmObject, Realm realm) {
        realmObject.setSettingTypeRaw(settingType.toString());
        realmObject.setSettingKey(settingKey);
        // Any non-null default is stored as its string form, so a Boolean true becomes "true".
        realmObject.setDefaultValue(defaultValue == null ? null : defaultValue.toString());
    }

    public Group.SettingsType getSettingType() {
        return settingType;
    }

    public String getSettingKey() {
        return settingKey;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(settingType == null ? null : settingType.toString());
        dest.writeString(settingKey);
        // writeValue records the value's kind along with it, so readValue in createFromParcel
        // gives a Boolean back as a Boolean and a String as a String; these three writes must keep
        // the order the creator reads them.
        dest.writeValue(defaultValue);
    }

    public static final Parcelable.Creator<GroupSettingsTemplate> CREATOR = new Parcelable.Creator<GroupSettingsTemplate>() {
        @Override
        public GroupSettingsTemplate createFromParcel(Parcel source) {
            GroupSettingsTemplate template = new GroupSettingsTemplate();
            template.settingType = Group.SettingsType.getEnum(source.readString());
            template.settingKey = source.readString();
            template.defaultValue = source.readValue(GroupSettingsTemplate.class.getClassLoader());
            return template;
        }

        @Override
        public GroupSettingsTemplate[] newArray(int size) {
            return new GroupSettingsTemplate[size];
        }
    };
}
