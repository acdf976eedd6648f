package com.belravan.client.sdk.internal.realm.group.settings;

import io.realm.RealmObject;

/**
 * One value a boolean group setting template offers, with its title.
 */
public class GroupSettingsTemplateBoolValueRealmObject extends RealmObject {

    private boolean value;
    private String title;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
