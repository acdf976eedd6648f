package com.belravan.client.sdk.internal.realm.group.settings;

import io.realm.RealmObject;

/**
 * Realm model for one setting value of a group, by settings type and key. The value is kept as
 * its raw string.
 */
public class GroupSettingRealmObject extends RealmObject {

    private String settingTypeRaw;
    private String settingKey;
    private String valueRaw;

    public String getSettingTypeRaw() {
        return settingTypeRaw;
    }

    public void setSettingTypeRaw(String settingTypeRaw) {
        this.settingTypeRaw = settingTypeRaw;
    }

    public String getSettingKey() {
        return settingKey;
    }

    public void setSettingKey(String settingKey) {
        this.settingKey = settingKey;
    }

    public String getValueRaw() {
        return valueRaw;
    }

    public void setValueRaw(String valueRaw) {
        this.valueRaw = valueRaw;
    }
}
