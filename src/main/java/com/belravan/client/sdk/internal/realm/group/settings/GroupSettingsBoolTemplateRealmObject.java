package com.belravan.client.sdk.internal.realm.group.settings;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for a server template of a group setting whose value is a boolean. positionIndex
 * keeps the template's place in the server's list.
 */
public class GroupSettingsBoolTemplateRealmObject extends RealmObject {

    private String settingTypeRaw;
    private String settingKey;
    private boolean defaultValue;
    private int positionIndex;
    private RealmList<GroupSettingsTemplateBoolValueRealmObject> values;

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

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    public void setPositionIndex(int positionIndex) {
        this.positionIndex = positionIndex;
    }

    public RealmList<GroupSettingsTemplateBoolValueRealmObject> getValues() {
        return values;
    }

    public void setValues(RealmList<GroupSettingsTemplateBoolValueRealmObject> values) {
        this.values = values;
    }
}
