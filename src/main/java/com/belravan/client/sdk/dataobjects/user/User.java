/*
 * Holds a user's account data and converts it among four forms: server response maps, Realm
 * database records, outgoing HTTP request parameters and Android parcels. Server maps enter
 * through from/fillFieldsFrom and Realm records through the UserRealmObject constructor, and
 * setupRealmObject writes the fields back into a record. The to and toPushes overloads and
 * addFormBody send a subset of fields to request builders, skipping or blanking empty values.
 * writeToParcel and fillFieldsFromParcel must keep the same field order, since a parcel is read
 * back by position. Identity is the user id alone, and the Filterable methods expose the display
 * name and picture URL for list filtering.
 */
package com.belravan.client.sdk.dataobjects.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.internal.Filterable;
import com.belravan.client.sdk.internal.SdkUtils;
import com.belravan.client.sdk.internal.realm.group.organization.OrganizationRealmObject;
import com.belravan.client.sdk.internal.realm.user.ThemeIdRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserSettingsRealmObject;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import info.quavinia.base.net.httpclient.StructContentUtil;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

import org.joda.time.DateTime;

public class User implements Parcelable, Filterable<String> {

    /**
     * Joins the random prefix and the display name in chat nicknames; createChatNickname builds
     * with it and senderNameFromNickname splits on it, so changing it changes both ends.
     */
    public static final String NICKNAME_RESOURCE_SEPARATOR = "_";

    public enum PlatformType {
        ios,
        android
    }

    /**
     * Adapter for Guava collection transforms that turns each server map into a User through from.
     */
    public static final Function<Map<String, Object>, User> FROM = new Function<Map<String, Object>, User>() {
        @Override
        public User apply(Map<String, Object> user) {
            return User.from(user);
        }
    };

    /**
     * Accessor functions for use with Guava transforms, for example to collect the ids, emails or
     * phone numbers of a list of users.
     */
    public static final Function<User, UserId> GET_USER_ID = new Function<User, UserId>() {
        @Override
        public UserId apply(User user) {
            return user.getUserId();
        }
    };

    public static final Function<User, String> GET_EMAIL = new Function<User, String>() {
        @Override
        public String apply(User input) {
            return input.getEmail();
        }
    };

    public static final Function<User, PhoneNo> GET_PHONE_NO = new Function<User, PhoneNo>() {
        @Override
        public PhoneNo apply(User input) {
            return input.getPhoneNumber();
        }
    };

    /**
     * Keeps only maps whose "user_id" string is non-empty; note that fillFieldsFrom reads the id
     * from "_id", not from this key.
     */
    public static final Predicate<Map<String, Object>> MAP_USER_HAS_ID = new Predicate<Map<String, Object>>() {
        @Override
        public boolean apply(Map<String, Object> input) {
            return !Strings.isNullOrEmpty(StructContentUtil.getString(input, "user_id"));
        }
    };

    public User() {
    }

    /**
     * Builds a new account from activation data with a generated password and the android
     * platform; userId stays null here and must be set before setupRealmObject, which reads its
     * identifier.
     */
    public User(ActivationData activationData) {
        String password = createRandomPassword();
        setPhoneNumber(activationData.getPhoneNumber());
        setEmail(activationData.getUser().getEmail());
        setDisplayName(activationData.getUser().getDisplayName());
        setPicture(activationData.getUser().getPicture());
        setPassword(password);
        setPlatform(PlatformType.android);
        if (activationData.getUser().getOrganizations() != null) {
            // Copies into a new list so later changes to this user's list leave the activation
            // data untouched; the Organization objects themselves are shared.
            setOrganizations(new ArrayList<>(activationData.getUser().getOrganizations()));
        }
    }

    /**
     * Rebuilds a user from a stored Realm record, creating value objects only where the stored
     * value is present, so a missing phone number, picture, theme or settings stays null.
     */
    public User(UserRealmObject userRealmObject) {
        this.userId = new UserId(userRealmObject.getIdentifier());
        this.email = userRealmObject.getEmail();
        if (userRealmObject.getPhoneNumber() != null) {
            this.phoneNumber = new PhoneNo(userRealmObject.getPhoneNumber());
        }
        this.password = userRealmObject.getPassword();
        this.displayName = userRealmObject.getDisplayName();
        this.jabberId = userRealmObject.getJabberId();
        this.jabberPassword = userRealmObject.getJabberPassword();
        // An empty URL string counts as no picture, the same rule the map parser and request
        // writers use.
        if (!Strings.isNullOrEmpty(userRealmObject.getPictureUrlString())) {
            this.picture = new Picture(userRealmObject.getPictureUrlString());
        }
        if (!Strings.isNullOrEmpty(userRealmObject.getGrayedPictureUrlString())) {
            this.grayedPicture = new Picture(userRealmObject.getGrayedPictureUrlString());
        }
        this.active = userRealmObject.getActive();
        this.invitePoints = userRealmObject.getInvitePoints();
        if (userRealmObject.getOrganizations() != null) {
            this.organizations = new ArrayList<>();
            for (OrganizationRealmObject organizationRealmObject : userRealmObject.getOrganizations()) {
                this.organizations.add(new Organization(organizationRealmObject));
            }
        }
        String platformAsString = userRealmObject.getPlatformRaw();
        // valueOf throws IllegalArgumentException if the stored name matches no PlatformType
        // constant, so the stored string must be exactly "ios" or "android".
        if (!Strings.isNullOrEmpty(platformAsString)) {
            setPlatform(PlatformType.valueOf(platformAsString));
        }
        this.notificationDeviceId = userRealmObject.getNotificationDeviceId();
        if (userRealmObject.getThemeId() != null) {
            this.themeId = new ThemeId(userRealmObject.getThemeId());
        }
        if (userRealmObject.getSettings() != null) {
            this.settings = new UserSettings(userRealmObject.getSettings());
        }
    }

    /**
     * Copies this user onto a Realm record; userId must be non-null. Email and display name are
     * always written, even as null, but most other null fields leave the record's existing value
     * in place rather than clearing it. Because copyToRealmOrUpdate is called, Realm requires this
     * to run inside a write transaction on the given realm.
     */
    public void setupRealmObject(UserRealmObject userRealmObject, Realm realm) {
        userRealmObject.setIdentifier(this.userId.getIdentifier());
        userRealmObject.setEmail(this.email);
        if (this.phoneNumber != null) {
            userRealmObject.setPhoneNumber(this.phoneNumber.getNumber());
        }
        // A null or empty password keeps the stored one, so a user parsed from a response without
        // a password does not wipe the saved password.
        if (!Strings.isNullOrEmpty(this.password)) {
            userRealmObject.setPassword(this.password);
        }
        userRealmObject.setDisplayName(this.displayName);
        if (this.jabberId != null) {
            userRealmObject.setJabberId(this.jabberId);
        }
        if (this.jabberPassword != null) {
            userRealmObject.setJabberPassword(this.jabberPassword);
        }
        if (this.picture != null) {
            userRealmObject.setPictureUrlString(this.picture.getUrlString());
        }
        if (this.grayedPicture != null) {
            userRealmObject.setGrayedPictureUrlString(this.grayedPicture.getUrlString());
        }
        if (this.active != null) {
            userRealmObject.setActive(this.active);
        }
        if (this.invitePoints != null) {
            userRealmObject.setInvitePoints(this.invitePoints);
        }
        if (this.organizations != null) {
            // The record's organization list is replaced with a fresh one, so organizations no
            // longer on this user drop out of the link list.
            userRealmObject.setOrganizations(new RealmList<>());
            for (Organization organization : this.organizations) {
                // Looks up an existing record by identifier so each organization updates one
                // stored row instead of adding a duplicate.
                OrganizationRealmObject organizationRealmObject = realm.where(OrganizationRealmObject.class)
                        .equalTo("identifier", organization.getIdentifier())
                        .findFirst();
                if (organizationRealmObject == null) {
                    organizationRealmObject = new OrganizationRealmObject();
                }
                organization.setupRealmObject(organizationRealmObject);
                // copyToRealmOrUpdate upserts by primary key; the unmanaged object is then added
                // to the list as it stands.
                realm.copyToRealmOrUpdate(organizationRealmObject);
                userRealmObject.getOrganizations().add(organizationRealmObject);
            }
        }
        if (this.platform != null) {
            userRealmObject.setPlatformRaw(this.platform.name());
        }
        if (this.notificationDeviceId != null) {
            userRealmObject.setNotificationDeviceId(this.notificationDeviceId);
        }
        if (this.themeId != null) {
            // Reuses an existing nested theme or settings record when there is one and creates one
            // only on first save.
            if (userRealmObject.getThemeId() == null) {
                userRealmObject.setThemeId(new ThemeIdRealmObject());
            }
            this.themeId.setupRealmObject(userRealmObject.getThemeId());
        }
        if (this.settings != null) {
            if (userRealmObject.getSettings() == null) {
                userRealmObject.setSettings(new UserSettingsRealmObject());
            }
            this.settings.setupRealmObject(userRealmObject.getSettings(), realm);
        }
    }

    /**
     * Copy constructor; source.userId must be non-null. Ids, phone numbers, pictures and dates are
     * rebuilt as new objects, the organization list is copied but its elements are shared, and
     * themeId and settings are the same instances as in the source.
     */
    public User(User source) {
        this.userId = new UserId(source.userId.getIdentifier());
        this.email = source.email;
        this.phoneNumber = source.phoneNumber == null ? null : new PhoneNo(source.phoneNumber.getNumber());
        this.password = source.password;
        this.displayName = source.displayName;
        this.jabberId = source.jabberId;
        this.jabberPassword = source.jabberPassword;
        this.picture = source.picture == null ? null : new Picture(source.picture.getUrlString());
        this.grayedPicture = source.grayedPicture == null ? null : new Picture(source.grayedPicture.getUrlString());
        this.active = source.active;
        this.invitePoints = source.invitePoints;
        if (source.getOrganizations() != null) {
            this.organizations = new ArrayList<>(source.getOrganizations());
        }
        this.isTransient = source.isTransient();
        // A new DateTime is built from the same instant and zone, so both copies show the same
        // moment in the same zone.
        this.lastConnectedAt = source.lastConnectedAt == null ? null : new DateTime(source.lastConnectedAt.toInstant(), source.lastConnectedAt.getZone());
        this.joinedToGroupAt = source.joinedToGroupAt == null ? null : new DateTime(source.joinedToGroupAt.toInstant(), source.joinedToGroupAt.getZone());
        this.platform = source.platform;
        this.notificationDeviceId = source.notificationDeviceId;
        this.themeId = source.getThemeId();
        this.settings = source.getSettings();
    }

    public UserId getUserId() {
        return userId;
    }

    public User setUserId(final UserId userId) {
        this.userId = userId;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public PhoneNo getPhoneNumber() {
        return phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public User setPassword(final String password) {
        this.password = password;
        return this;
    }

    public User setPhoneNumber(final PhoneNo phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public User setDisplayName(final String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ThemeId getThemeId() {
        return themeId;
    }

    public User setThemeId(final ThemeId themeId) {
        this.themeId = themeId;
        return this;
    }

    public UserSettings getSettings() {
        return settings;
    }

    public void setSettings(UserSettings settings) {
        this.settings = settings;
    }

    public Picture getPicture() {
        return picture;
    }

    public User setPicture(final Picture picture) {
        this.picture = picture;
        return this;
    }

    public Picture getGrayedPicture() {
        return grayedPicture;
    }

    public void setGrayedPicture(Picture grayedPicture) {
        this.grayedPicture = grayedPicture;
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

    /**
     * A null active flag reads as false, so callers never see null here although the field keeps
     * three states for the database and parcel.
     */
    public boolean getActive() {
        return active != null && active;
    }

    public User setActive(final Boolean active) {
        this.active = active;
        return this;
    }

    public Integer getInvitePoints() {
        return invitePoints;
    }

    public User setInvitePoints(final Integer invitePoints) {
        this.invitePoints = invitePoints;
        return this;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public User setOrganizations(final List<Organization> organizations) {
        this.organizations = organizations;
        return this;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public void setIsTransient(final boolean isTransient) {
        this.isTransient = isTransient;
    }

    public DateTime getLastConnectedAt() {
        return lastConnectedAt;
    }

    public User setLastConnectedAt(final DateTime lastConnectedAt) {
        this.lastConnectedAt = lastConnectedAt;
        return this;
    }

    public DateTime getJoinedToGroupAt() {
        return joinedToGroupAt;
    }

    public User setJoinedToGroupAt(DateTime joinedToGroupAt) {
        this.joinedToGroupAt = joinedToGroupAt;
        return this;
    }

    public User setPlatform(PlatformType platformType) {
        this.platform = platformType;
        return this;
    }

    public String getNotificationDeviceId() {
        return notificationDeviceId;
    }

    public User setNotificationDeviceId(String notificationDeviceId) {
        this.notificationDeviceId = notificationDeviceId;
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userId", userId)
                .add("email", email)
                .add("phoneNumber", phoneNumber)
                .add("password", password)
                .add("jabberId", jabberId)
                .add("jabberPassword", jabberPassword)
                .add("displayName", displayName)
                .add("picture", picture)
                .add("lastConnectedAt", lastConnectedAt)
                .add("active", active)
                .add("transient", isTransient)
                .add("platform", platform)
                .add("notificationDeviceId", notificationDeviceId)
                .toString();
    }

    /**
     * Parses a user from a server map; missing keys leave fields null, except isTransient which
     * defaults to false.
     */
    public static User from(final Map<String, Object> user) {
        final User result = new User();
        User.fillFieldsFrom(user, result);

        return result;
    }

    /**
     * Protected so that callers can fill an already-created User object from a server map. The id
     * is read from "_id" and stays null when that value is missing or empty.
     */
    protected static void fillFieldsFrom(final Map<String, Object> user, final User result) {
        UserId userId = null;
        String userIdentifier = StructContentUtil.getString(user, "_id");
        if (!Strings.isNullOrEmpty(userIdentifier)) {
            userId = new UserId();
            userId.setIdentifier(userIdentifier);
        }
        result.setUserId(userId);

        result.setEmail(StructContentUtil.getString(user, "email"));
        final String phoneNumberAsString = StructContentUtil.getString(user, "phone_number");
        if (!Strings.isNullOrEmpty(phoneNumberAsString)) {
            result.setPhoneNumber(new PhoneNo(phoneNumberAsString));
        }
        result.setPassword(StructContentUtil.getString(user, "password"));
        result.setDisplayName(StructContentUtil.getString(user, "display_name"));
        result.setJabberId(StructContentUtil.getString(user, "ejabberd_jid"));
        result.setJabberPassword(StructContentUtil.getString(user, "ejabberd_password"));
        // Picture.from receives a null map when the key is absent; what it returns then is up to
        // Picture.
        result.setPicture(Picture.from(StructContentUtil.getMap(user, "picture")));
        result.setGrayedPicture(Picture.from(StructContentUtil.getMap(user, "grayed_picture")));
        result.setActive(StructContentUtil.getBoolean(user, "active"));
        final Boolean isTransient = StructContentUtil.getBoolean(user, "is_transient");
        // An absent "is_transient" maps to false because the field is a primitive boolean.
        result.setIsTransient(isTransient != null ? isTransient : false);
        result.setInvitePoints(StructContentUtil.getInteger(user, "contact_invite_points"));
        final List<Map<String, Object>> organizations = StructContentUtil.getListOfMaps(user, "organizations");
        if (organizations != null) {
            // Lists.transform returns a lazy view; copying it into an ArrayList runs
            // Organization.FROM on every element now and detaches the result from the source map's
            // list.
            result.setOrganizations(new ArrayList<>(Lists.transform(organizations, Organization.FROM)));
        }
        result.setJoinedToGroupAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(user, "joined_at")));
        result.setLastConnectedAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(user, "last_connected_at")));
        final String platformAsString = StructContentUtil.getString(user, "platform");
        if (!Strings.isNullOrEmpty(platformAsString)) {
            // As in the Realm constructor, an unknown platform name makes valueOf throw, which
            // aborts parsing of the whole user.
            result.setPlatform(PlatformType.valueOf(platformAsString));
        }
        result.setNotificationDeviceId(StructContentUtil.getString(user, "notif_device_id"));
        final String themeIdentifier = StructContentUtil.getString(user, "theme_id");
        if (!Strings.isNullOrEmpty(themeIdentifier)) {
            final ThemeId themeId = new ThemeId(themeIdentifier);
            result.setThemeId(themeId);
        }
        final Map<String, Object> userSettings = StructContentUtil.getMap(user, "user_settings");
        // An empty "user_settings" map is treated like an absent one and leaves settings null.
        if (userSettings != null && userSettings.size() > 0) {
            // Assigned directly rather than through setSettings; the result is the same field.
            result.settings = UserSettings.from(userSettings);
        }
    }

    /**
     * Adds only the fields the server accepts on write, and only when non-empty, then returns the
     * same builder so calls can chain. Email, jabber fields, pictures and dates are never sent.
     */
    public ImmutableMap.Builder<String, Object> to(final ImmutableMap.Builder<String, Object> requestParameters) {
        if (this.userId != null && !Strings.isNullOrEmpty(this.userId.getIdentifier())) {
            requestParameters.put("_id", this.userId.getIdentifier());
        }
        if (this.phoneNumber != null && !Strings.isNullOrEmpty(this.phoneNumber.getNumber())) {
            requestParameters.put("phone_number", this.phoneNumber.getNumber());
        }
        if (!Strings.isNullOrEmpty(this.password)) {
            requestParameters.put("password", this.password);
        }
        if (!Strings.isNullOrEmpty(this.displayName)) {
            requestParameters.put("display_name", this.displayName);
        }
        if (organizations != null && organizations.size() > 0) {
            // Organizations are sent as one string: each id passes through
            // SdkUtils.TO_DOUBLE_QUOTES and the results are joined by commas inside brackets, so
            // ids x and y give "[" + f(x) + "," + f(y) + "]". An empty list sends nothing.
            List<String> orgList = new ArrayList<>(Lists.transform(this.organizations, Organization.GET_ID));
            requestParameters.put("organizations", String.format(Locale.US, "[%s]",
                    Joiner.on(',')
                            .join(Lists.transform(orgList, SdkUtils.TO_DOUBLE_QUOTES))));
        }
        if (this.platform != null) {
            requestParameters.put("platform", this.platform.name());
        }
        if (!Strings.isNullOrEmpty(this.notificationDeviceId)) {
            requestParameters.put("notif_device_id", this.notificationDeviceId);
        }

        return requestParameters;
    }

    /**
     * Same fields and skip rules as the map overload, written as URL-encoded form fields; the
     * three to overloads must be kept in step when a field is added.
     */
    public void to(final FormBody.Builder builder) {
        if (this.userId != null && !Strings.isNullOrEmpty(this.userId.getIdentifier())) {
            builder.add("_id", this.userId.getIdentifier());
        }
        if (this.phoneNumber != null && !Strings.isNullOrEmpty(this.phoneNumber.getNumber())) {
            builder.add("phone_number", this.phoneNumber.getNumber());
        }
        if (!Strings.isNullOrEmpty(this.password)) {
            builder.add("password", this.password);
        }
        if (!Strings.isNullOrEmpty(this.displayName)) {
            builder.add("display_name", this.displayName);
        }
        if (organizations != null && organizations.size() > 0) {
            List<String> orgList = new ArrayList<>(Lists.transform(this.organizations, Organization.GET_ID));
            builder.add("organizations", String.format(Locale.US, "[%s]",
                    Joiner.on(',')
                            .join(Lists.transform(orgList, SdkUtils.TO_DOUBLE_QUOTES))));
        }
        if (this.platform != null) {
            builder.add("platform", this.platform.name());
        }
        if (!Strings.isNullOrEmpty(this.notificationDeviceId)) {
            builder.add("notif_device_id", this.notificationDeviceId);
        }
    }

    /**
     * Same fields and skip rules again, written as multipart form parts.
     */
    public void to(final MultipartBody.Builder builder) {
        if (this.userId != null && !Strings.isNullOrEmpty(this.userId.getIdentifier())) {
            builder.addFormDataPart("_id", this.userId.getIdentifier());
        }
        if (this.phoneNumber != null && !Strings.isNullOrEmpty(this.phoneNumber.getNumber())) {
            builder.addFormDataPart("phone_number", this.phoneNumber.getNumber());
        }
        if (!Strings.isNullOrEmpty(this.password)) {
            builder.addFormDataPart("password", this.password);
        }
        if (!Strings.isNullOrEmpty(this.displayName)) {
            builder.addFormDataPart("display_name", this.displayName);
        }
        if (organizations != null && organizations.size() > 0) {
            List<String> orgList = new ArrayList<>(Lists.transform(this.organizations, Organization.GET_ID));
            builder.addFormDataPart("organizations", String.format(Locale.US, "[%s]",
                    Joiner.on(',')
                            .join(Lists.transform(orgList, SdkUtils.TO_DOUBLE_QUOTES))));
        }
        if (this.platform != null) {
            builder.addFormDataPart("platform", this.platform.name());
        }
        if (!Strings.isNullOrEmpty(this.notificationDeviceId)) {
            builder.addFormDataPart("notif_device_id", this.notificationDeviceId);
        }
    }

    /**
     * Push registration parameters; unlike to, the device id is always sent, as an empty string
     * when null or empty, so the server receives the key even with no device id.
     */
    public ImmutableMap.Builder<String, Object> toPushes(final ImmutableMap.Builder<String, Object> requestParameters) {
        if (this.platform != null) {
            requestParameters.put("platform", this.platform.name());
        }
        if (!Strings.isNullOrEmpty(this.notificationDeviceId)) {
            requestParameters.put("notif_device_id", this.notificationDeviceId);
        } else {
            requestParameters.put("notif_device_id", "");
        }
        return requestParameters;
    }

    /**
     * Form-body twin of toPushes with the same always-send rule for the device id.
     */
    public void addFormBody(final FormBody.Builder builder) {
        if (this.platform != null) {
            builder.add("platform", this.platform.name());
        }
        if (!Strings.isNullOrEmpty(this.notificationDeviceId)) {
            builder.add("notif_device_id", this.notificationDeviceId);
        } else {
            builder.add("notif_device_id", "");
        }
    }

    /**
     * Uses the generated identifier with every hyphen removed, so the password has only the
     * identifier's other characters.
     */
    public static String createRandomPassword() {
        return SdkUtils.generateUUID().replaceAll("-", "");
    }

    /**
     * Matches by user id only, walking the group's online list in order and stopping at the first
     * match; an empty list gives false.
     */
    public boolean isUserOnlineInGroup(final SdkGroup group) {
        List<User> onlineUsers = group.onlineUsers();

        for (User user : onlineUsers) {
            if (user.getUserId().equals(this.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recovers the display name from a chat nickname by splitting once at the first separator. For
     * "ab12_John_Doe" the split gives ["ab12", "John_Doe"], returning "John_Doe"; a string with no
     * separator such as "John" is returned whole; null or empty returns "".
     */
    public static String senderNameFromNickname(String chatResource) {
        String senderName = "";
        if (Strings.isNullOrEmpty(chatResource)) {
            return senderName;
        }

        // The limit of 2 keeps any later underscores inside the name, and "_" has no special
        // meaning as a regex, so it splits literally.
        String[] values = chatResource.split(NICKNAME_RESOURCE_SEPARATOR, 2);
        senderName = values.length == 1 ? values[0] : values[1];

        return senderName;
    }

    /**
     * Builds "<id>_<displayName>", or returns null when there is no display name; if the generated
     * id contains no underscore, senderNameFromNickname returns the display name unchanged.
     */
    public String createChatNickname() {
        if (this.displayName == null) {
            return null;
        }
        String uniqueId = SdkUtils.generateChatUUID();
        return String.format(Locale.US, "%s%s%s", uniqueId, NICKNAME_RESOURCE_SEPARATOR, this.displayName);
    }

    private UserId userId;
    private String email;
    private PhoneNo phoneNumber;
    private String password;
    private String displayName;
    private Picture picture;
    private Picture grayedPicture;
    private String jabberId;
    private String jabberPassword;
    /**
     * Boxed so that "not sent by the server" (null) differs from false; setupRealmObject and to
     * rely on null to skip the value.
     */
    private Boolean active;
    private Integer invitePoints;
    private List<Organization> organizations;
    /**
     * Primitive, so it is never null; absent input becomes false.
     */
    private boolean isTransient;
    private DateTime lastConnectedAt;
    private DateTime joinedToGroupAt;
    private PlatformType platform;
    private String notificationDeviceId;
    private ThemeId themeId;
    private UserSettings settings;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.userId, flags);
        dest.writeString(this.email);
        dest.writeParcelable(this.phoneNumber, flags);
        dest.writeString(this.password);
        dest.writeString(this.displayName);
        dest.writeString(this.jabberId);
        dest.writeString(this.jabberPassword);
        dest.writeParcelable(this.picture, flags);
        dest.writeParcelable(this.grayedPicture, flags);
        dest.writeValue(this.active);
        dest.writeValue(this.invitePoints);
        dest.writeTypedList(this.organizations);
        // Written as a boxed Boolean through writeValue, so the reader casts readValue back to
        // Boolean.
        dest.writeValue(this.isTransient);
        dest.writeSerializable(this.lastConnectedAt);
        dest.writeSerializable(this.joinedToGroupAt);
        // Platform is written as its name, with "" standing for null, because writeString of an
        // enum is not available; the reader maps "" back to null.
        dest.writeString(this.platform == null ? "" : this.platform.name());
        dest.writeString(this.notificationDeviceId);
        dest.writeParcelable(this.themeId, flags);
        dest.writeParcelable(this.settings, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the organization list is read
     * into a freshly created list and then set on the user.
     */
    public static void fillFieldsFromParcel(User user, Parcel source) {
        user.setUserId((UserId) source.readParcelable(UserId.class.getClassLoader()));
        user.setEmail(source.readString());
        user.setPhoneNumber((PhoneNo) source.readParcelable(PhoneNo.class.getClassLoader()));
        user.setPassword(source.readString());
        user.setDisplayName(source.readString());
        user.setJabberId(source.readString());
        user.setJabberPassword(source.readString());
        user.setPicture((Picture) source.readParcelable(Picture.class.getClassLoader()));
        user.setGrayedPicture((Picture) source.readParcelable(Picture.class.getClassLoader()));
        user.setActive((Boolean) source.readValue(Boolean.class.getClassLoader()));
        user.setInvitePoints((Integer) source.readValue(Integer.class.getClassLoader()));
        final List<Organization> organizations = new ArrayList<>();
        source.readTypedList(organizations, Organization.CREATOR);
        user.setOrganizations(organizations);
        user.setIsTransient((Boolean) source.readValue(Boolean.class.getClassLoader()));
        user.setLastConnectedAt((DateTime) source.readSerializable());
        user.setJoinedToGroupAt((DateTime) source.readSerializable());
        String platformName = source.readString();
        // Only a non-empty name is turned into a PlatformType, so a user written with null
        // platform keeps null after the round trip.
        if (!platformName.equals("")) {
            user.setPlatform(PlatformType.valueOf(platformName));
        }
        user.setNotificationDeviceId(source.readString());
        user.setThemeId((ThemeId) source.readParcelable(ThemeId.class.getClassLoader()));
        user.setSettings((UserSettings) source.readParcelable(UserSettings.class.getClassLoader()));
    }

    /**
     * Creates an empty User and fills it from the parcel, so parcel reading lives in one static
     * method.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            User user = new User();
            User.fillFieldsFromParcel(user, source);
            return user;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        if (userId != null) return userId.equals(user.userId);
        else return user.userId == null;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    @Override
    public boolean filter(String filterText) {
        return displayName.toLowerCase().startsWith(filterText);
    }

    @Override
    public String name() {
        return displayName;
    }

    @Override
    public String imagePath() {
        return picture.getUrlString();
    }

}
