/*
 * Realm-persisted user record keyed by identifier, holding email, phone and display-name fields,
 * jabberId and jabberPassword strings, picture links, and links to a theme object, a settings
 * object and a list of organizations. Accessors are plain field reads and writes, so Realm
 * enforces only primary-key uniqueness and the two @Required columns.
 */
package com.belravan.client.sdk.internal.realm.user;

import com.belravan.client.sdk.internal.realm.group.organization.OrganizationRealmObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class UserRealmObject extends RealmObject {

    @PrimaryKey
    private String identifier;
    private String email;
    @Required
    private String phoneNumber;
    private String password;
    @Required
    private String displayName;
    private String jabberId;
    private String jabberPassword;
    private String pictureUrlString;
    private String grayedPictureUrlString;
    /**
     * Boxed Boolean and Integer columns are nullable, so getActive and getInvitePoints may return
     * null, and unboxing that result throws NullPointerException, as in int p =
     * user.getInvitePoints() on an unset value.
     */
    private Boolean active;
    private Integer invitePoints;
    /**
     * This raw string is not decoded here, so readers must map it to any typed value themselves.
     */
    private String platformRaw;
    private String notificationDeviceId;
    /**
     * These to-one links read null when unset, and the linked objects are stored in their own
     * tables.
     */
    private ThemeIdRealmObject themeId;
    private UserSettingsRealmObject settings;
    /**
     * In this to-many link, an organization object can be linked from several users at once.
     */
    private RealmList<OrganizationRealmObject> organizations;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getJabberId() {
        return jabberId;
    }

    public void setJabberId(String jabberId) {
        this.jabberId = jabberId;
    }

    public String getJabberPassword() {
        return jabberPassword;
    }

    public void setJabberPassword(String jabberPassword) {
        this.jabberPassword = jabberPassword;
    }

    public String getPictureUrlString() {
        return pictureUrlString;
    }

    public void setPictureUrlString(String pictureUrlString) {
        this.pictureUrlString = pictureUrlString;
    }

    public String getGrayedPictureUrlString() {
        return grayedPictureUrlString;
    }

    public void setGrayedPictureUrlString(String grayedPictureUrlString) {
        this.grayedPictureUrlString = grayedPictureUrlString;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getInvitePoints() {
        return invitePoints;
    }

    public void setInvitePoints(Integer invitePoints) {
        this.invitePoints = invitePoints;
    }

    public String getPlatformRaw() {
        return platformRaw;
    }

    public void setPlatformRaw(String platformRaw) {
        this.platformRaw = platformRaw;
    }

    public String getNotificationDeviceId() {
        return notificationDeviceId;
    }

    public void setNotificationDeviceId(String notificationDeviceId) {
        this.notificationDeviceId = notificationDeviceId;
    }

    public ThemeIdRealmObject getThemeId() {
        return themeId;
    }

    public void setThemeId(ThemeIdRealmObject themeId) {
        this.themeId = themeId;
    }

    public UserSettingsRealmObject getSettings() {
        return settings;
    }

    public void setSettings(UserSettingsRealmObject settings) {
        this.settings = settings;
    }

    public RealmList<OrganizationRealmObject> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(RealmList<OrganizationRealmObject> organizations) {
        this.organizations = organizations;
    }
}
