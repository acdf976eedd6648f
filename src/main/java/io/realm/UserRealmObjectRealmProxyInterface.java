/*
 * Declares one get and set pair for each stored field of a user record, using Realm's realmGet$
 * and realmSet$ accessor naming. Plain values are strings, booleans and integers, while
 * organizations, settings and themeId link to other Realm objects. An implementing class reads and
 * writes through these methods rather than through plain fields.
 */
package io.realm;

import com.belravan.client.sdk.internal.realm.group.organization.OrganizationRealmObject;
import com.belravan.client.sdk.internal.realm.user.ThemeIdRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserSettingsRealmObject;

public interface UserRealmObjectRealmProxyInterface {
    /**
     * Organizations form a to-many link held as a RealmList of OrganizationRealmObject, not a
     * plain Java list.
     */
    public RealmList<OrganizationRealmObject> realmGet$organizations();

    public void realmSet$organizations(RealmList<OrganizationRealmObject> value);

    public String realmGet$identifier();

    public void realmSet$identifier(String value);

    public String realmGet$email();

    public void realmSet$email(String value);

    public String realmGet$displayName();

    public void realmSet$displayName(String value);

    public String realmGet$phoneNumber();

    public void realmSet$phoneNumber(String value);

    public String realmGet$password();

    public void realmSet$password(String value);

    public String realmGet$pictureUrlString();

    public void realmSet$pictureUrlString(String value);

    public String realmGet$grayedPictureUrlString();

    public void realmSet$grayedPictureUrlString(String value);

    /**
     * A boxed Boolean, so the active flag can be null as well as true or false.
     */
    public Boolean realmGet$active();

    public void realmSet$active(Boolean value);

    public String realmGet$platformRaw();

    public void realmSet$platformRaw(String value);

    public String realmGet$notificationDeviceId();

    public void realmSet$notificationDeviceId(String value);

    public String realmGet$jabberId();

    public void realmSet$jabberId(String value);

    public String realmGet$jabberPassword();

    public void realmSet$jabberPassword(String value);

    /**
     * A single link to a UserSettingsRealmObject; a null link is allowed by the type.
     */
    public UserSettingsRealmObject realmGet$settings();

    public void realmSet$settings(UserSettingsRealmObject value);

    /**
     * A boxed Integer, so an unset point count can be null rather than zero.
     */
    public Integer realmGet$invitePoints();

    public void realmSet$invitePoints(Integer value);

    public ThemeIdRealmObject realmGet$themeId();

    public void realmSet$themeId(ThemeIdRealmObject value);
}
