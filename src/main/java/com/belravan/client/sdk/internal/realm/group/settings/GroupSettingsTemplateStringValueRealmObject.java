package com.belravan.client.sdk.internal.realm.group.settings;

import io.realm.RealmObject;

/**
 * One value a string group setting template offers, with its title.
 */
public class GroupSettingsTemplateStringValueRealmObject extends RealmObject {

    private String value;
    private String title;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
