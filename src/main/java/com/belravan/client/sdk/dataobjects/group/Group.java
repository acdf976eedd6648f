/*
 * Represents a chat group in the client SDK and converts it between four forms: the server's
 * decoded map (from), Realm storage (the GroupRealmObject constructor and setupRealmObject),
 * Android parcels (writeToParcel and CREATOR), and outgoing HTTP parameters (the to and
 * toParametersWithUsers overloads). Group settings live in a two-level map keyed by SettingsType.
 * Its inner string-keyed maps hold raw values, usually Boolean or String, and the typed settings
 * getters and setters read and write those entries directly. The nested enums map wire strings to
 * constants through static lookup tables. Equality and hashing use only the group id, so two
 * instances with the same id are equal whatever their other fields hold.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.PendingUser;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.realm.group.GroupRealmObject;
import com.belravan.client.sdk.internal.realm.group.UserPerGroupInfoRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserRealmObject;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import info.quavinia.base.net.httpclient.StructContentUtil;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

@SuppressWarnings("WeakerAccess")
public class Group implements Parcelable {

    /**
     * The only field used by equals and hashCode. isSilenceGroup, isEqualById and setupRealmObject
     * dereference it, so they need it non-null.
     */
    private GroupId groupId;
    private String name;
    private String groupDescription;
    private Picture picture;
    private GroupType type;
    private UserId creatorId;
    private String organizationId;
    private String jabberRoom;
    private DateTime createdAt;
    private DateTime lastOnlineAt;
    private DateTime lastMessageAt;
    /**
     * Zero when the server map has no user_group_sort_order.
     */
    private long sortOrder;
    private boolean isPublic;
    private GroupPublicType publicType;
    private boolean isAnnouncementsOnly;
    /**
     * Nullable. Outgoing requests include max_users only when this is positive.
     */
    private Integer maxUsers;
    private Integer spotsLeft;
    /**
     * The membership flags below come only from the server map, the parcel and the copy
     * constructor. The Realm constructor and setupRealmObject neither read nor write them, so a
     * group loaded from Realm has them false.
     */
    private boolean isPublicMember;
    private boolean isPending;
    private boolean isRejected;
    private boolean isBanned;

    /**
     * Null until set. from leaves it null when the server list is missing or empty, while the
     * Realm and parcel paths always create a list.
     */
    private List<User> users;
    private List<PendingUser> pendingUsers;
    /**
     * The outer key selects group-wide or per-user settings. Inner values are whatever the source
     * held, so the settings getters below accept both Boolean and String.
     */
    private Map<SettingsType, Map<String, Object>> settings;
    /**
     * Only the copy constructor carries this value. No conversion in this class reads or writes
     * it.
     */
    private boolean currentUserMissedCall;

    /**
     * A shared sentinel instance that the copy constructor refuses to clone.
     */
    public static final Group SILENCE = new Group(GroupId.SILENCE, "Silence", "Silence Group");

    @SuppressWarnings("WeakerAccess")
    public enum NotifyUserOnGroupLiveType {
        RING("ring"),
        NOTIFY("notify"),
        DONT_NOTIFY("dont_notify");

        private final String text;
        /**
         * This table is filled inside the enum's static initializer, which runs after all
         * constants exist, so values() is complete when the loop runs.
         */
        private static final Map<String, NotifyUserOnGroupLiveType> NOTIFY_USER_ON_GROUP_LIVE_TYPES =
                new HashMap<String, NotifyUserOnGroupLiveType>() {{
                    for (NotifyUserOnGroupLiveType type : NotifyUserOnGroupLiveType.values()) {
                        put(type.text, type);
                    }
                }};

        NotifyUserOnGroupLiveType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Falls back to RING for null, empty or unrecognised text, unlike the other enums'
         * getEnum, which return null for unknown non-empty text. For example, "notify" gives
         * NOTIFY and "loud" gives RING.
         */
        public static NotifyUserOnGroupLiveType getEnum(String text) {
            NotifyUserOnGroupLiveType type = RING;
            if (!Strings.isNullOrEmpty(text)) {
                type = NOTIFY_USER_ON_GROUP_LIVE_TYPES.get(text);
                if (type == null) {
                    type = RING;
                }
            }
            return type;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public enum ConnectionState {
        DISCONNECTED,
        DELAYED_CONNECTION,
        SERVER_CONNECTING,
        SERVER_CONNECTED,
        MEDIA_CONNECTING,
        CONNECTED,
        DISCONNECTING,
        TEMPORARY_DISCONNECTED,
        TEMPORARY_RECONNECTING
    }

    @SuppressWarnings("UnusedParameters")
    public enum ConnectionStateTransitionReason {
        UNKNOWN,
        PHONE_CALL_INTERRUPTION
    }

    /**
     * The defaults keep type and publicType non-null. writeToParcel and the request builders call
     * toString on both.
     */
    public Group() {
        this.type = GroupType.DEFAULT;
        this.publicType = GroupPublicType.DEFAULT;
    }

    public Group(final GroupId id, final String name, final String description) {
        this.groupId = id;
        this.name = name;
        this.groupDescription = description;

        this.type = GroupType.DEFAULT;
        this.publicType = GroupPublicType.DEFAULT;
    }

    public Group(final Group other) {
        // The groupId null check comes first because isSilenceGroup dereferences the id. Throws
        // RuntimeException for a null source or the silence group.
        if ((other == null) || ((other.getGroupId() != null) && (other.isSilenceGroup()))) {
            throw new RuntimeException("Cloning Silence or null group object is forbidden... group=" + other);
        }

        if (other.getGroupId() != null) {
            // A new GroupId and a new Picture are built from their identifiers, so the copy does
            // not share those instances. Other references, such as creatorId and the DateTime
            // values, are shared.
            this.groupId = new GroupId(other.getGroupId().getIdentifier());
        }

        this.name = other.getName();

        this.groupDescription = other.getGroupDescription();

        if ((other.getPicture() != null) && (!Strings.isNullOrEmpty(other.getPicture().getUrlString()))) {
            this.picture = new Picture(other.getPicture().getUrlString());
        }

        this.type = other.getType();

        this.creatorId = other.getCreatorId();

        this.organizationId = other.getOrganizationId();

        this.jabberRoom = other.getJabberRoom();

        this.createdAt = other.getCreatedAt();

        this.lastOnlineAt = other.getLastOnlineAt();

        this.lastMessageAt = other.getLastMessageAt();

        this.sortOrder = other.getSortOrder();

        this.isPublic = other.isPublic();

        this.publicType = other.getPublicType();

        this.isAnnouncementsOnly = other.isAnnouncementsOnly();

        this.maxUsers = other.getMaxUsers();

        this.spotsLeft = other.getSpotsLeft();

        this.isPublicMember = other.isPublicMember();

        this.isPending = other.isPending();

        this.isRejected = other.isRejected();

        this.isBanned = other.isBanned();

        // The lists are copied shallowly: the copy gets its own list, but the User and PendingUser
        // elements are the same objects as in the source.
        if (other.getUsers() != null) {
            this.users = new ArrayList<>(other.getUsers());
        }
        if (other.getPendingUsers() != null) {
            this.pendingUsers = new ArrayList<>(other.getPendingUsers());
        }
        // Copies two levels deep, so the settings setters, which put into the inner maps, change
        // only this copy. The values inside the inner maps stay shared.
        if (other.getSettings() != null) {
            final Map<SettingsType, Map<String, Object>> tempSettings = other.getSettings();
            this.settings = new HashMap<>(tempSettings.size());
            for (Map.Entry<SettingsType, Map<String, Object>> settingsTypeMapEntry : tempSettings.entrySet()) {
                this.settings.put(settingsTypeMapEntry.getKey(), new HashMap<>(settingsTypeMapEntry.getValue()));
            }
        }

        this.currentUserMissedCall = other.isCurrentUserMissedCall();
    }

    /**
     * Builds a detached Group from a stored row. ISO date strings are parsed back into DateTime,
     * and raw type strings are mapped through the enums.
     */
    public Group(final GroupRealmObject realmGroup) {
        this.groupId = new GroupId(realmGroup.getIdentifier());

        this.name = realmGroup.getName();

        this.groupDescription = realmGroup.getGroupDescription();

        if ((!Strings.isNullOrEmpty(realmGroup.getPictureUrlString()))) {
            this.picture = new Picture(realmGroup.getPictureUrlString());
        }

        // A stored type string that GroupType does not know yields a null type, following
        // GroupType.getEnum.
        final String typeAsString = realmGroup.getTypeRaw();
        setType(GroupType.getEnum(typeAsString));

        if (realmGroup.getCreatorId() != null) {
            this.creatorId = new UserId(realmGroup.getCreatorId());
        }

        this.jabberRoom = realmGroup.getJabberRoom();

        this.organizationId = realmGroup.getOrganizationId();

        // parseServerSpecifiedDateTimeIso is the read-side partner of
        // stringFromServerSpecifiedDateTime, which setupRealmObject uses to store these dates.
        this.createdAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(realmGroup.getCreatedAt());

        this.lastOnlineAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(realmGroup.getLastOnlineAt());

        this.lastMessageAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(realmGroup.getLastMessageAt());

        this.sortOrder = realmGroup.getSortOrder();

        this.isPublic = realmGroup.isPublic();

        this.setPublicType(GroupPublicType.getEnum(realmGroup.getPublicTypeRaw()));

        this.isAnnouncementsOnly = realmGroup.isAnnouncementsOnly();

        this.maxUsers = realmGroup.getMaxUsers();

        this.spotsLeft = realmGroup.getSpotsLeft();

        // Users are indexed by id so that the per-group info rows, which are stored in a separate
        // list, can be attached to the matching User objects.
        this.users = new ArrayList<>();
        final Map<UserId, User> usersMap = new HashMap<>();
        for (final UserRealmObject userRealmObject: realmGroup.getUsers()) {
            User user = new User(userRealmObject);
            this.users.add(user);
            usersMap.put(user.getUserId(), user);
        }
        // Each info row is expected to name a user from the users list, because the looked-up User
        // is used directly to set the connection time, the transient flag and the join time.
        for (final UserPerGroupInfoRealmObject userRealmObject: realmGroup.getUsersSpecialInfos()) {
            User user = usersMap.get(new UserId(userRealmObject.getIdentifier()));
            user.setLastConnectedAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(userRealmObject.getLastConnectedAt()));
            user.setIsTransient(userRealmObject.isTransient());
            user.setJoinedToGroupAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(userRealmObject.getJoinedToGroupAt()));
        }

        // Missing settings JSON gives an empty map rather than null, so the getters find no
        // sections and return their defaults.
        if (Strings.isNullOrEmpty(realmGroup.getSettingsRaw())) {
            this.settings = new HashMap<>();
        }
        else {
            // Gson decodes untyped JSON into nested maps, lists, strings, booleans and Doubles.
            // Only top-level entries whose value is itself a map are kept, keyed through
            // SettingsType.getEnum. For example, {"group_settings":{...},"x":1} keeps only the
            // group-wide map. An unknown top-level key becomes a null key.
            final Map<String, Object> temp = sGson.fromJson(realmGroup.getSettingsRaw(), Map.class);
            this.settings = new HashMap<>();
            for (Map.Entry<String, Object> entry: temp.entrySet()) {
                if (entry.getValue() instanceof Map) {
                    this.settings.put(SettingsType.getEnum(entry.getKey()), new HashMap<>((Map<String, Object>) entry.getValue()));
                }
            }
        }
    }

    /**
     * Copies this group into a Realm row. If realmGroup is managed, Realm requires the caller to
     * be inside a write transaction. groupId, creatorId and users must be non-null. Fields guarded
     * by null checks keep their previous row values when they are null here.
     */
    public void setupRealmObject(final GroupRealmObject realmGroup, Realm realm) {
        realmGroup.setIdentifier(this.groupId.getIdentifier());

        realmGroup.setName(this.name);

        realmGroup.setGroupDescription(this.groupDescription);

        if (this.picture != null) {
            realmGroup.setPictureUrlString(this.picture.getUrlString());
        }

        if (this.type != null) {
            realmGroup.setTypeRaw(this.type.toString());
        }

        // Unlike the guarded fields around it, creatorId and createdAt are written
        // unconditionally.
        realmGroup.setCreatorId(this.creatorId.getIdentifier());

        if (this.organizationId != null) {
            realmGroup.setOrganizationId(this.organizationId);
        }

        if (this.jabberRoom != null) {
            realmGroup.setJabberRoom(this.jabberRoom);
        }

        realmGroup.setCreatedAt(ApiConfiguration.stringFromServerSpecifiedDateTime(this.createdAt));

        if (this.lastOnlineAt != null) {
            realmGroup.setLastOnlineAt(ApiConfiguration.stringFromServerSpecifiedDateTime(this.lastOnlineAt));
        }

        if (this.lastMessageAt != null) {
            realmGroup.setLastMessageAt(ApiConfiguration.stringFromServerSpecifiedDateTime(this.lastMessageAt));
        }

        realmGroup.setSortOrder(this.sortOrder);

        realmGroup.setIsPublic(this.isPublic);

        if (this.publicType != null) {
            realmGroup.setPublicTypeRaw(this.publicType.toString());
        }

        realmGroup.setAnnouncementsOnly(this.isAnnouncementsOnly);

        realmGroup.setMaxUsers(this.maxUsers);

        realmGroup.setSpotsLeft(this.spotsLeft);

        // Both member lists are replaced rather than appended to, so users no longer in this group
        // drop out of the row. The two lists are built in the same order, with one info row per
        // user.
        realmGroup.setUsers(new RealmList<UserRealmObject>());
        realmGroup.setUsersSpecialInfos(new RealmList<UserPerGroupInfoRealmObject>());
        for (final User user: users) {
            // Reuses the stored user row with the same identifier, so a user who is in several
            // groups stays a single row. A new unmanaged row is created only when none exists.
            UserRealmObject userRealmObject = realm.where(UserRealmObject.class).equalTo("identifier", user.getUserId().getIdentifier()).findFirst();
            if (userRealmObject == null) {
                userRealmObject = new UserRealmObject();
            }
            user.setupRealmObject(userRealmObject, realm);
            realmGroup.getUsers().add(userRealmObject);
            // Per-group data such as the join time lives in its own row because one user row is
            // shared across groups.
            UserPerGroupInfoRealmObject userSpecialInfo = new UserPerGroupInfoRealmObject();
            userSpecialInfo.setIdentifier(user.getUserId().getIdentifier());
            userSpecialInfo.setLastConnectedAt(ApiConfiguration.stringFromServerSpecifiedDateTime(user.getLastConnectedAt()));
            userSpecialInfo.setTransient(user.isTransient());
            userSpecialInfo.setJoinedToGroupAt(ApiConfiguration.stringFromServerSpecifiedDateTime(user.getJoinedToGroupAt()));
            realmGroup.getUsersSpecialInfos().add(userSpecialInfo);
        }

        // Null or empty settings leave the previously stored JSON in the row unchanged. Otherwise
        // the whole two-level map is written as a single JSON string.
        if ((this.settings != null) && (!this.settings.isEmpty())) {
            realmGroup.setSettingsRaw(sGson.toJson(this.settings, Map.class));
        }
    }

    public GroupId getGroupId() { return this.groupId; }

    public Group setGroupId(final GroupId groupId) {
        this.groupId = groupId;

        return this;
    }

    public String getName() { return this.name; }

    public Group setName(final String name) {
        this.name = name;

        return this;
    }

    public String getGroupDescription() {
        return this.groupDescription;
    }

    public Group setGroupDescription(final String description) {
        this.groupDescription = description;

        return this;
    }

    public Picture getPicture() {
        return this.picture;
    }

    public Group setPicture(final Picture picture) {
        this.picture = picture;

        return this;
    }

    public GroupType getType() {
        return type;
    }

    public void setType(GroupType type) {
        this.type = type;
    }

    public UserId getCreatorId() {
        return this.creatorId;
    }

    public Group setCreatorId(final UserId creatorId) {
        this.creatorId = creatorId;

        return this;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public Group setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;

        return this;
    }

    public String getJabberRoom() {
        return this.jabberRoom;
    }

    public Group setJabberRoom(final String jabberRoom) {
        this.jabberRoom = jabberRoom;

        return this;
    }

    public DateTime getCreatedAt() { return this.createdAt; }

    public Group setCreatedAt(final DateTime createdAt) {
        this.createdAt = createdAt;

        return this;
    }

    public DateTime getLastOnlineAt() {
        return this.lastOnlineAt;
    }

    public Group setLastOnlineAt(final DateTime lastOnlineAt) {
        this.lastOnlineAt = lastOnlineAt;

        return this;
    }

    public DateTime getLastMessageAt() {
        return this.lastMessageAt;
    }

    public Group setLastMessageAt(final DateTime lastMessageAt) {
        this.lastMessageAt = lastMessageAt;

        return this;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public Group setSortOrder(final long sortOrder) {
        this.sortOrder = sortOrder;

        return this;
    }

    /**
     * Returns the later of lastOnlineAt and lastMessageAt, treating null as absent, and returns
     * null only when both are null. For example, online 10:00 with message 09:00 gives 10:00,
     * equal times give lastOnlineAt, and online null with message 09:00 gives 09:00.
     */
    public DateTime getLastEventDate() {
        final DateTime lastOnlineAt = getLastOnlineAt();
        DateTime lastMessageAt = getLastMessageAt();
        if (lastOnlineAt == null) {
            if (lastMessageAt == null) {
                lastMessageAt = null;
            }
        }
        else {
            if (lastMessageAt == null) {
                lastMessageAt = lastOnlineAt;
            }
            else {
                // Keep the last message date only when it is strictly later than the last online date
                if (DateTimeComparator.getInstance().compare(lastOnlineAt, lastMessageAt) != -1) {
                    lastMessageAt = lastOnlineAt;
                }
            }
        }

        return lastMessageAt;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public Group setIsPublic(final boolean isPublic) {
        this.isPublic = isPublic;

        return this;
    }

    public GroupPublicType getPublicType() {
        return publicType;
    }

    public void setPublicType(GroupPublicType publicType) {
        this.publicType = publicType;
    }

    public boolean isAnnouncementsOnly() {
        return isAnnouncementsOnly;
    }

    public void setAnnouncementsOnly(boolean isAnnouncementsOnly) {
        this.isAnnouncementsOnly = isAnnouncementsOnly;
    }

    public Integer getMaxUsers() {
        return maxUsers;
    }

    public Group setMaxUsers(final Integer maxUsers) {
        this.maxUsers = maxUsers;

        return this;
    }

    public Integer getSpotsLeft() {
        return spotsLeft;
    }

    public Group setSpotsLeft(final Integer spotsLeft) {
        this.spotsLeft = spotsLeft;

        return this;
    }

    public boolean isPublicMember() {
        return isPublicMember;
    }

    public Group setPublicMember(boolean publicMember) {
        isPublicMember = publicMember;

        return this;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public boolean isRejected() {
        return isRejected;
    }

    public void setRejected(boolean rejected) {
        isRejected = rejected;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    public List<User> getUsers() {
        return this.users;
    }

    public Group setUsers(final List<User> users) {
        this.users = users;

        return this;
    }

    public List<PendingUser> getPendingUsers() {
        return pendingUsers;
    }

    public void setPendingUsers(List<PendingUser> pendingUsers) {
        this.pendingUsers = pendingUsers;
    }

    public Map<SettingsType, Map<String, Object>> getSettings() {
        return this.settings;
    }

    public Group setSettings(final Map<SettingsType, Map<String, Object>> settings) {
        this.settings = settings;

        return this;
    }

    public boolean isCurrentUserMissedCall() {
        return currentUserMissedCall;
    }

    public void setCurrentUserMissedCall(boolean currentUserMissedCall) {
        this.currentUserMissedCall = currentUserMissedCall;
    }

    /**
     * Shows identity, naming, date and member fields only. The creator, sortOrder, flags, limits,
     * pending users and settings are left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("groupId", groupId)
                .add("name", name)
                .add("groupDescription", groupDescription)
                .add("picture", picture)
                .add("type", type)
                .add("organizationId", organizationId)
                .add("jabberRoom", jabberRoom)
                .add("createdAt", createdAt)
                .add("lastOnlineAt", lastOnlineAt)
                .add("lastMessageAt", lastMessageAt)
                .add("users", users)
                .toString();
    }

    /**
     * Builds a Group from a decoded server response map. Missing booleans default to false and a
     * missing sort order to 0. The id and creator are set only when their strings are non-empty,
     * and each settings section only when it is non-empty.
     */
    public static Group from(final Map<String, Object> groupDetails) {
        GroupId groupId = null;
        final String groupIdentifier = StructContentUtil.getString(groupDetails, "_id");
        // An empty or missing _id leaves groupId null. equals and hashCode accept that, but
        // isSilenceGroup and isEqualById do not.
        if (!Strings.isNullOrEmpty(groupIdentifier)) {
            groupId = new GroupId();
            groupId.setIdentifier(groupIdentifier);
        }

        Group result = new Group();
        result.setGroupId(groupId);

        result.setName(StructContentUtil.getString(groupDetails, "name"));

        result.setGroupDescription(StructContentUtil.getString(groupDetails, "description"));

        result.setPicture(Picture.from(StructContentUtil.getMap(groupDetails, "picture")));

        String typeAsString = StructContentUtil.getString(groupDetails, "type");

        result.setType(GroupType.getEnum(typeAsString));

        final String creatorId = StructContentUtil.getString(groupDetails, "creator");
        if (!Strings.isNullOrEmpty(creatorId)) {
            result.setCreatorId(new UserId(creatorId));
        }

        result.setOrganizationId(StructContentUtil.getString(groupDetails, "organization_id"));

        result.setJabberRoom(StructContentUtil.getString(groupDetails, "ejabberd_room_jid"));

        result.setCreatedAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(groupDetails, "created_at")));

        result.setLastOnlineAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(groupDetails, "last_online_at")));

        result.setLastMessageAt(ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(groupDetails, "last_message_at")));

        // Example: a map without user_group_sort_order stores 0, and one with 7 stores 7.
        Long sortOrder = StructContentUtil.getLong(groupDetails, "user_group_sort_order");
        result.setSortOrder(sortOrder != null ? sortOrder.longValue() : 0);

        Boolean isPublic = StructContentUtil.getBoolean(groupDetails, "is_public");
        result.setIsPublic(isPublic != null ? isPublic.booleanValue() : false);

        result.setPublicType(GroupPublicType.getEnum(StructContentUtil.getString(groupDetails, "public_type")));

        Boolean isAnnouncementsOnly = StructContentUtil.getBoolean(groupDetails, "announcements_only");
        result.setAnnouncementsOnly(isAnnouncementsOnly != null ? isAnnouncementsOnly.booleanValue() : false);

        result.setMaxUsers(StructContentUtil.getInteger(groupDetails, "max_users"));

        result.setSpotsLeft(StructContentUtil.getInteger(groupDetails, "spots_left"));

        // is_member feeds isPublicMember, and the same local variable is then reused for the next
        // three flags.
        Boolean publicBoolean = StructContentUtil.getBoolean(groupDetails, "is_member");
        result.setPublicMember(publicBoolean != null ? publicBoolean.booleanValue() : false);

        publicBoolean = StructContentUtil.getBoolean(groupDetails, "is_pending");
        result.setPending(publicBoolean != null ? publicBoolean.booleanValue() : false);

        publicBoolean = StructContentUtil.getBoolean(groupDetails, "is_rejected");
        result.setRejected(publicBoolean != null ? publicBoolean.booleanValue() : false);

        publicBoolean = StructContentUtil.getBoolean(groupDetails, "is_banned");
        result.setBanned(publicBoolean != null ? publicBoolean.booleanValue() : false);

        // The section keys are the SettingsType wire strings group_settings and
        // group_user_settings. A section that is absent or empty is left out of the map, so the
        // getters fall back to their defaults for it.
        Map<SettingsType, Map<String, Object>> groupSettings = new HashMap<>();
        String groupWideSettingsString = SettingsType.GROUP_WIDE_SETTINGS.toString();
        Map<String, Object> groupWideSettings = StructContentUtil.getMap(groupDetails, groupWideSettingsString);
        if ((groupWideSettings != null) && (groupWideSettings.size() > 0)) {
            groupSettings.put(SettingsType.GROUP_WIDE_SETTINGS, groupWideSettings);
        }
        String groupUserSettingsString = SettingsType.GROUP_USER_SETTINGS.toString();
        Map<String, Object> groupUserSettings = StructContentUtil.getMap(groupDetails, groupUserSettingsString);
        if ((groupUserSettings != null) && (groupUserSettings.size() > 0)) {
            groupSettings.put(SettingsType.GROUP_USER_SETTINGS, groupUserSettings);
        }
        result.setSettings(groupSettings);

        // Lists.transform returns a lazy view, so copying it into an ArrayList converts each entry
        // exactly once. An absent or empty list leaves users null rather than empty.
        List<Map<String, Object>> users = StructContentUtil.getListOfMaps(groupDetails, "users");
        if ((users != null) && (users.size() > 0)) {
            result.setUsers(new ArrayList<>(Lists.transform(users, User.FROM)));
        }

        users = StructContentUtil.getListOfMaps(groupDetails, "pending");
        if ((users != null) && (users.size() > 0)) {
            result.setPendingUsers(new ArrayList<>(Lists.transform(users, PendingUser.FROM)));
        }

        return result;
    }

    /**
     * Adds the editable group fields to an immutable-map builder. Booleans are sent as "1" or "0",
     * publicType as its wire text, and max_users only when positive (null or 0 omits it, 25 sends
     * "25"). The null checks keep null values out, which ImmutableMap rejects, and the same keys
     * must not already be in the builder.
     */
    @SuppressWarnings("deprecation")
    public ImmutableMap.Builder<String, Object> to(final ImmutableMap.Builder<String, Object> requestParameters) {
        if ((groupId != null) && (!Strings.isNullOrEmpty(groupId.getIdentifier()))) {
            requestParameters.put("group_id", groupId.getIdentifier());
        }
        // An empty name is omitted, while a description is sent whenever it is non-null, even when
        // it is empty.
        if (!Strings.isNullOrEmpty(name)) {
            requestParameters.put("name", name);
        }
        if (groupDescription != null) {
            requestParameters.put("description", groupDescription);
        }
        if (organizationId != null) {
            requestParameters.put("organization_id", organizationId);
        }
        requestParameters.put("is_public", isPublic ? "1" : "0");
        requestParameters.put("public_type", publicType.toString());
        requestParameters.put("announcements_only", isAnnouncementsOnly ? "1" : "0");
        if ((maxUsers != null) && (maxUsers.intValue() > 0)) {
            requestParameters.put("max_users", maxUsers.toString());
        }

        return requestParameters;
    }

    /**
     * Same fields, conditions and encoding as the map overload, written as multipart form parts.
     */
    public void to(final MultipartBody.Builder builder) {
        if ((groupId != null) && (!Strings.isNullOrEmpty(groupId.getIdentifier()))) {
            builder.addFormDataPart("group_id",
                    groupId.getIdentifier());
        }
        if (!Strings.isNullOrEmpty(name)) {
            builder.addFormDataPart("name",
                    name);
        }
        if (groupDescription != null) {
            builder.addFormDataPart("description",
                    groupDescription);
        }
        if (organizationId != null) {
            builder.addFormDataPart("organization_id",
                    organizationId);
        }
        builder.addFormDataPart("is_public",
                isPublic ? "1" : "0");
        builder.addFormDataPart("public_type",
                publicType.toString());
        builder.addFormDataPart("announcements_only",
                isAnnouncementsOnly ? "1" : "0");
        if ((maxUsers != null) && (maxUsers.intValue() > 0)) {
            builder.addFormDataPart("max_users",
                    maxUsers.toString());
        }
    }

    /**
     * Same fields and encoding again, for a URL-encoded form body. The three overloads must be
     * changed together when a field is added.
     */
    public void to(final FormBody.Builder builder) {
        if ((groupId != null) && (!Strings.isNullOrEmpty(groupId.getIdentifier()))) {
            builder.add("group_id",
                    groupId.getIdentifier());
        }
        if (!Strings.isNullOrEmpty(name)) {
            builder.add("name",
                    name);
        }
        if (groupDescription != null) {
            builder.add("description",
                    groupDescription);
        }
        if (organizationId != null) {
            builder.add("organization_id",
                    organizationId);
        }
        builder.add("is_public",
                isPublic ? "1" : "0");
        builder.add("public_type",
                publicType.toString());
        builder.add("announcements_only",
                isAnnouncementsOnly ? "1" : "0");
        if ((maxUsers != null) && (maxUsers.intValue() > 0)) {
            builder.add("max_users",
                    maxUsers.toString());
        }
    }

    /**
     * Adds only the users key: each user is converted by User.to into its own immutable map, and
     * the list goes in as a nested value. Nothing is added when users is null or empty.
     */
    public ImmutableMap.Builder<String, Object> toParametersWithUsers(final ImmutableMap.Builder<String, Object> requestParametersWithUsers) {
        if ((users != null) && (users.size() > 0)) {
            final ImmutableList.Builder<Map<String, Object>> usersList = ImmutableList.builder();
            for (final User user: users) {
                final ImmutableMap.Builder<String, Object> userAsMap = ImmutableMap.builder();
                user.to(userAsMap);
                usersList.add(userAsMap.build());
            }
            requestParametersWithUsers.put("users", usersList.build());
        }

        return requestParametersWithUsers;
    }

    /**
     * Always sends group_id. The editable group fields are sent only when isOwner is true, so a
     * non-owner request carries just the id and the member list. Users are serialised to one JSON
     * string with the given Gson because a form part holds only text.
     */
    public void toParametersWithUsers(final boolean isOwner, final MultipartBody.Builder builder, Gson gson) {
        if ((groupId != null) && (!Strings.isNullOrEmpty(groupId.getIdentifier()))) {
            builder.addFormDataPart("group_id",
                    groupId.getIdentifier());
        }

        if (isOwner) {
            if (!Strings.isNullOrEmpty(name)) {
                builder.addFormDataPart("name",
                        name);
            }
            if (groupDescription != null) {
                builder.addFormDataPart("description",
                        groupDescription);
            }
            if (organizationId != null) {
                builder.addFormDataPart("organization_id",
                        organizationId);
            }
            builder.addFormDataPart("is_public",
                    isPublic ? "1" : "0");
            builder.addFormDataPart("public_type",
                    publicType.toString());
            builder.addFormDataPart("announcements_only",
                    isAnnouncementsOnly ? "1" : "0");
            if ((maxUsers != null) && (maxUsers.intValue() > 0)) {
                builder.addFormDataPart("max_users",
                        maxUsers.toString());
            }
        }
        if ((users != null) && (users.size() > 0)) {
            final ImmutableList.Builder<Map<String, Object>> usersList = ImmutableList.builder();
            for (final User user: users) {
                final ImmutableMap.Builder<String, Object> userAsMap = ImmutableMap.builder();
                user.to(userAsMap);
                usersList.add(userAsMap.build());
            }
            builder.addFormDataPart("users",
                    gson.toJson(usersList.build()));
        }
    }

    /**
     * The form-body counterpart of the multipart method above, with the same owner rule and the
     * same JSON-encoded users field.
     */
    public void toParametersWithUsers(final boolean isOwner, final FormBody.Builder builder, Gson gson) {
        if ((groupId != null) && (!Strings.isNullOrEmpty(groupId.getIdentifier()))) {
            builder.add("group_id",
                    groupId.getIdentifier());
        }

        if (isOwner) {
            if (!Strings.isNullOrEmpty(name)) {
                builder.add("name",
                        name);
            }
            if (groupDescription != null) {
                builder.add("description",
                        groupDescription);
            }
            if (organizationId != null) {
                builder.add("organization_id",
                        organizationId);
            }
            builder.add("is_public",
                    isPublic ? "1" : "0");
            builder.add("public_type",
                    publicType.toString());
            builder.add("announcements_only",
                    isAnnouncementsOnly ? "1" : "0");
            if ((maxUsers != null) && (maxUsers.intValue() > 0)) {
                builder.add("max_users",
                        maxUsers.toString());
            }
        }
        if ((users != null) && (users.size() > 0)) {
            final ImmutableList.Builder<Map<String, Object>> usersList = ImmutableList.builder();
            for (final User user: users) {
                final ImmutableMap.Builder<String, Object> userAsMap = ImmutableMap.builder();
                user.to(userAsMap);
                usersList.add(userAsMap.build());
            }
            builder.add("users",
                    gson.toJson(usersList.build()));
        }
    }

    /**
     * id must be non-null, because the predicate calls id.equals on it.
     */
    public static Predicate<Group> equalsIdPredicate(final GroupId id) {
        return new Predicate<Group>() {
            @Override
            public boolean apply(final Group group) {
                return id.equals(group.getGroupId());
            }
        };
    }

    /**
     * Needs a non-null id on this group and a non-null argument. Compares ids the same way equals
     * does.
     */
    public boolean isEqualById(final Group group) {
        return getGroupId().equals(group.getGroupId());
    }

    /**
     * Rejects a null or empty name up front with IllegalArgumentException. Matching is exact and
     * case-sensitive.
     */
    public static Predicate<Group> equalsNamePredicate(final String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        return new Predicate<Group>() {
            @Override
            public boolean apply(Group group) {
                return name.equals(group.getName());
            }
        };
    }

    /**
     * Needs a non-null groupId.
     */
    public boolean isSilenceGroup() {
        return groupId.isSilenceGroupId();
    }

    /**
     * Ownership means being the creator, and a null userId is never an owner.
     */
    public boolean userIsOwner(final UserId userId) {
        return ((userId != null) && (userId.equals(creatorId)));
    }

    /**
     * Scans linearly and returns the first user whose id equals userId. Returns null for a null or
     * empty id or when nothing matches. users must be non-null when a real id is given.
     */
    public User userInGroupById(final UserId userId) {
        if ((userId == null) || (Strings.isNullOrEmpty(userId.getIdentifier()))) {
            return null;
        }

        User user = null;

        List<User> users = getUsers();
        for (User candidate: users) {
            if (userId.equals(candidate.getUserId())) {
                user = candidate;

                break;
            }
        }

        return user;
    }

    /**
     * Inverts the group-wide only_owner_can_invite flag, which may be a Boolean or a String parsed
     * case-insensitively as "true". For example, true or "TRUE" gives false, and "false" or "yes"
     * gives true. A missing settings map, section or key, or an empty section, gives false. Any
     * other value type throws ClassCastException.
     */
    public boolean getAllowMembersToInviteNewUsers() {
        boolean result = true;
        if ((settings != null) && (settings.containsKey(SettingsType.GROUP_WIDE_SETTINGS))) {
            Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_WIDE_SETTINGS);
            if (wideSettings.size() > 0) {
                Object value = wideSettings.get("only_owner_can_invite");
                if (value != null) {
                    if (value instanceof Boolean) {
                        result = (Boolean)value ? false : true;
                    }
                    else {
                        result = (Boolean.parseBoolean((String)value) == true) ? false : true;
                    }
                }
                else {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Stores the inverted flag as a Boolean, and only into an existing group-wide section; without
     * settings or that section the call does nothing. Calling set(true) and then the getter
     * returns true.
     */
    public void setAllowMembersToInviteNewUsers(boolean allowMembersToInviteNewUsers) {
            if (settings != null) {
                Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_WIDE_SETTINGS);
                if (wideSettings != null) {
                    wideSettings.put("only_owner_can_invite", !allowMembersToInviteNewUsers);
                }
            }
    }

    /**
     * Same rules and defaults as getAllowMembersToInviteNewUsers, applied to the
     * only_owner_can_plus_bud key.
     */
    public boolean getAllowMembersToPlusBudUsers() {
        boolean result = true;
        if ((settings != null) && (settings.containsKey(SettingsType.GROUP_WIDE_SETTINGS))) {
            Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_WIDE_SETTINGS);
            if (wideSettings.size() > 0) {
                Object value = wideSettings.get("only_owner_can_plus_bud");
                if (value != null) {
                    if (value instanceof Boolean) {
                        result = (Boolean)value ? false : true;
                    }
                    else {
                        result = (Boolean.parseBoolean((String)value) == true) ? false : true;
                    }
                }
                else {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Reads users_join_as from the group-wide settings. Missing settings or a missing key give
     * UNMUTED_STATE. The value is cast, so it must be a String or null.
     */
    public UserJoinsInMuteState getUserJoinsAsMutedState() {
        Map<String, Object> map;
        if (getSettings() != null) {
            map = getSettings().get(SettingsType.GROUP_WIDE_SETTINGS);
        }
        else {
            map = null;
        }
        return UserJoinsInMuteState.getEnum(map != null ? (String) map.get("users_join_as") : null);
    }

    /**
     * Reads the group-wide live-notification mode. A missing section, missing key or unknown text
     * gives RING.
     */
    public NotifyUserOnGroupLiveType getNotifyUsersOnGroupLiveType() {
        Map<String, Object> map;
        if (getSettings() != null) {
            map = getSettings().get(SettingsType.GROUP_WIDE_SETTINGS);
        }
        else {
            map = null;
        }
        return NotifyUserOnGroupLiveType.getEnum(map != null ? (String)map.get("notifications_when_group_goes_live") : null);
    }

    /**
     * Writes only when the group-wide section exists. The argument must be non-null because its
     * toString is stored.
     */
    public void setNotifyUsersOnGroupLiveType(NotifyUserOnGroupLiveType notifyUserOnGroupLiveType) {
        if (this.settings != null) {
            final Map<String, Object> settings = this.settings.get(SettingsType.GROUP_WIDE_SETTINGS);
            if (settings != null) {
                settings.put("notifications_when_group_goes_live", notifyUserOnGroupLiveType.toString());
            }
        }
    }

    /**
     * The per-user counterpart: it reads the same key from the group-user section, with the same
     * RING fallback.
     */
    public NotifyUserOnGroupLiveType getNotifyUserOnGroupLiveType() {
        Map<String, Object> map;
        if (getSettings() != null) {
            map = getSettings().get(SettingsType.GROUP_USER_SETTINGS);
        }
        else {
            map = null;
        }
        return NotifyUserOnGroupLiveType.getEnum(map != null ? (String)map.get("notifications_when_group_goes_live") : null);
    }

    /**
     * Writes to the group-user section only if that section already exists.
     */
    public void setNotifyUserOnGroupLiveType(NotifyUserOnGroupLiveType notifyUserOnGroupLiveType) {
        if (this.settings != null) {
            final Map<String, Object> settings = this.settings.get(SettingsType.GROUP_USER_SETTINGS);
            if (settings != null) {
                settings.put("notifications_when_group_goes_live", notifyUserOnGroupLiveType.toString());
            }
        }
    }

    /**
     * Reads group-wide message_notifications as a Boolean or a parsed String. Gives false when the
     * settings, the section or the key is missing, or when the section is empty.
     */
    public boolean getNotifyUsersOnNewMessages() {
        if (settings != null) {
            final Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_WIDE_SETTINGS);
            if ((wideSettings != null) && (wideSettings.size() > 0)) {
                final Object value = wideSettings.get("message_notifications");
                if (value != null) {
                    return value instanceof Boolean ?
                            (Boolean) value : Boolean.parseBoolean((String) value);
                }
            }
        }

        return false;
    }

    /**
     * Stores a Boolean, and does nothing when there are no settings or no group-wide section.
     */
    public void setNotifyUsersOnNewMessages(boolean notifyUsersOnNewMessages) {
        if (settings != null) {
            final Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_WIDE_SETTINGS);
            if (wideSettings != null) {
                wideSettings.put("message_notifications", notifyUsersOnNewMessages);
            }
        }
    }

    /**
     * The per-user counterpart of getNotifyUsersOnNewMessages, reading the group-user section with
     * the same false default.
     */
    public boolean getNotifyUserOnNewMessages() {
        if (settings != null) {
            final Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_USER_SETTINGS);
            if ((wideSettings != null) && (wideSettings.size() > 0)) {
                final Object value = wideSettings.get("message_notifications");
                if (value != null) {
                    return value instanceof Boolean ?
                            (Boolean) value : Boolean.parseBoolean((String) value);
                }
            }
        }

        return false;
    }

    /**
     * Writes to the group-user section only when it already exists.
     */
    public void setNotifyUserOnNewMessages(boolean notifyUserOnNewMessages) {
        if (settings != null) {
            final Map<String, Object> wideSettings = settings.get(SettingsType.GROUP_USER_SETTINGS);
            if (wideSettings != null) {
                wideSettings.put("message_notifications", notifyUserOnNewMessages);
            }
        }
    }

    //
    // Parcelable
    //

    @Override
    public int describeContents() { return 0; }

    /**
     * The order of the writes here is the parcel format. fillFieldsFromParcel must read in exactly
     * this order, or every later field is misread. Primitive booleans are boxed by writeValue, so
     * the reads cast them back to Boolean.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(groupId, flags);
        out.writeString(name);
        out.writeString(groupDescription);
        out.writeParcelable(picture, flags);
        // type and publicType travel as their wire text and are mapped back through getEnum on
        // read.
        out.writeString(type.toString());
        out.writeParcelable(creatorId, flags);
        out.writeString(organizationId);
        out.writeString(jabberRoom);
        out.writeSerializable(createdAt);
        out.writeSerializable(lastOnlineAt);
        out.writeSerializable(lastMessageAt);
        out.writeLong(sortOrder);
        out.writeValue(isPublic);
        out.writeString(publicType.toString());
        out.writeValue(isAnnouncementsOnly);
        out.writeValue(maxUsers);
        out.writeValue(spotsLeft);
        out.writeValue(isPublicMember);
        out.writeValue(isPending);
        out.writeValue(isRejected);
        out.writeValue(isBanned);
        out.writeTypedList(users);
        out.writeTypedList(pendingUsers);
        // Settings use a hand-written layout: -1 for a null map, otherwise the section count, then
        // for each section its key text, entry count and key/value pairs. A null section key is
        // written as "", which reads back as GROUP_SETTINGS_NOT_DEFINED. Inner values must be
        // types that Parcel.writeValue supports.
        if (settings == null) {
            out.writeInt(-1);
        }
        else {
            out.writeInt(settings.size());
            for (Map.Entry<SettingsType, Map<String, Object>> entry : settings.entrySet()) {
                out.writeString(entry.getKey() == null ? "" : entry.getKey().toString());
                final Map<String, Object> entryMap = entry.getValue();
                out.writeInt(entryMap.size());
                for (Map.Entry<String, Object> tempEntry : entryMap.entrySet()) {
                    out.writeString(tempEntry.getKey());
                    out.writeValue(tempEntry.getValue());
                }
            }
        }
    }

    /**
     * Reads the writeToParcel layout into an existing Group instead of creating one, so the
     * CREATOR, or code extending Group, can supply the instance.
     */
    public static void fillFieldsFromParcel(final Group group, final Parcel in) {
        group.setGroupId(in.<GroupId>readParcelable(GroupId.class.getClassLoader()));
        group.setName(in.readString());
        group.setGroupDescription(in.readString());
        group.setPicture(in.<Picture>readParcelable(Picture.class.getClassLoader()));
        final String type = in.readString();
        group.setType(GroupType.getEnum(type));
        group.setCreatorId(in.<UserId>readParcelable(UserId.class.getClassLoader()));
        group.setOrganizationId(in.readString());
        group.setJabberRoom(in.readString());
        group.setCreatedAt((DateTime) in.readSerializable());
        group.setLastOnlineAt((DateTime) in.readSerializable());
        group.setLastMessageAt((DateTime) in.readSerializable());
        group.setSortOrder(in.readLong());
        // Unboxing into the boolean setter relies on writeToParcel having written a boxed
        // primitive, which is never null.
        group.setIsPublic((Boolean) in.readValue(Boolean.class.getClassLoader()));
        group.setPublicType(GroupPublicType.getEnum(in.readString()));
        group.setAnnouncementsOnly((Boolean) in.readValue(Boolean.class.getClassLoader()));
        group.setMaxUsers((Integer) in.readValue(Integer.class.getClassLoader()));
        group.setSpotsLeft((Integer) in.readValue(Integer.class.getClassLoader()));
        group.setPublicMember((Boolean) in.readValue(Boolean.class.getClassLoader()));
        group.setPending((Boolean) in.readValue(Boolean.class.getClassLoader()));
        group.setRejected((Boolean) in.readValue(Boolean.class.getClassLoader()));
        group.setBanned((Boolean) in.readValue(Boolean.class.getClassLoader()));
        // The lists are always created here, so a group read from a parcel has non-null users and
        // pendingUsers.
        List<User> users = new ArrayList<>();
        in.readTypedList(users, User.CREATOR);
        group.setUsers(users);
        List<PendingUser> pendingUsers = new ArrayList<>();
        in.readTypedList(pendingUsers, PendingUser.CREATOR);
        group.setPendingUsers(pendingUsers);
        // -1 marks a null settings map. In that case the group's settings are left as they were,
        // which is null for a group from the CREATOR.
        int size = in.readInt();
        if (size != -1) {
            Map<SettingsType, Map<String, Object>> settingsMap = new HashMap<>();
            for (int i = 0; i < size; i++) {
                SettingsType settingsType = SettingsType.getEnum(in.readString());
                Map<String, Object> entryMap = new HashMap<>();
                int mapSize = in.readInt();
                if (mapSize > 0) {
                    for (int j = 0; j < mapSize; j++) {
                        String key = in.readString();
                        // readValue with a null loader uses the default class loader for any value
                        // it has to instantiate.
                        Object value = in.readValue(null);
                        entryMap.put(key, value);
                    }
                }
                settingsMap.put(settingsType, entryMap);
            }
            group.setSettings(settingsMap);
        }
    }

    /**
     * The Guava Function form of from, for converting server lists with Lists.transform.
     */
    public static final Function<Map<String, Object>, Group> FROM = new Function<Map<String, Object>, Group>() {
        @Override
        public Group apply(Map<String, Object> group) {
            return from(group);
        }
    };

    /**
     * Parcel factory: a blank Group gets its defaults from the no-argument constructor and is then
     * filled by fillFieldsFromParcel.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel in) {
            Group group = new Group();
            fillFieldsFromParcel(group, in);
            return group;
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Identity is the group id alone, so two groups that both have a null id are equal.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        Group group = (Group) o;

        if (groupId != null ? !groupId.equals(group.groupId) : group.groupId != null) return false;

        return true;
    }

    /**
     * Hashes the same single field that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return groupId != null ? groupId.hashCode() : 0;
    }

    /**
     * Orders users by last connection time in ascending order, with users who have no connection
     * time first. For example, null, 09:00 and 10:00 sort in that order.
     */
    private class UserConnectedDateTimeComparator implements Comparator<User> {

        @Override
        public int compare(User user1, User user2) {
            final DateTime firstUserConnectedAt = user1.getLastConnectedAt();
            final DateTime secondUserConnectedAt = user2.getLastConnectedAt();

            int result;
            if (firstUserConnectedAt == null) {
                if (secondUserConnectedAt == null) {
                    result = 0;
                }
                else {
                    result = -1;
                }
            }
            else {
                if (secondUserConnectedAt == null) {
                    result = 1;
                }
                else {
                    result = DateTimeComparator.getInstance().compare(firstUserConnectedAt, secondUserConnectedAt);
                }
            }

            return result;
        }
    }

    /**
     * A shared Gson instance used to read and write the settings JSON stored in Realm.
     */
    protected static Gson sGson = new Gson();

    @SuppressWarnings("unused")
    public enum GroupPublicType {
        DEFAULT("default"),
        ASK_TO_JOIN("ask_to_join");

        private final String text;
        /**
         * Built after the constants exist, like the other lookup tables, so every constant is
         * present.
         */
        private static final Map<String, GroupPublicType> GROUP_PUBLIC_TYPES = new HashMap<String, GroupPublicType>()
        {{
            for (final GroupPublicType settingsType : GroupPublicType.values()) {
                put(settingsType.text, settingsType);
            }
        }};

        private GroupPublicType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Null or empty text gives DEFAULT. Unknown non-empty text gives null.
         */
        public static GroupPublicType getEnum(final String text) {
            return Strings.isNullOrEmpty(text) ? DEFAULT : GROUP_PUBLIC_TYPES.get(text);
        }
    }

    @SuppressWarnings("unused")
    public enum GroupType {
        DEFAULT("default"),
        ONE_ON_ONE("1on1");

        private final String text;
        private static final Map<String, GroupType> GROUP_TYPES = new HashMap<String, GroupType>()
        {{
            for (final GroupType settingsType : GroupType.values()) {
                put(settingsType.text, settingsType);
            }
        }};

        private GroupType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Null or empty text gives DEFAULT, "1on1" gives ONE_ON_ONE, and other text gives null.
         */
        public static GroupType getEnum(final String text) {
            return Strings.isNullOrEmpty(text) ? DEFAULT : GROUP_TYPES.get(text);
        }
    }
    
    @SuppressWarnings("unused")
    public enum SettingsType {
        GROUP_SETTINGS_NOT_DEFINED("not_defined"),
        GROUP_WIDE_SETTINGS("group_settings"),
        GROUP_USER_SETTINGS("group_user_settings");

        private final String text;
        private static final Map<String, SettingsType> GROUP_SETTINGS_TYPES = new HashMap<String, SettingsType>()
        {{
            for(final SettingsType settingsType: SettingsType.values()){
                put(settingsType.text,settingsType);
            }
        }};

        private SettingsType(final String text) {
            this.text = text; 
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Null or empty text gives GROUP_SETTINGS_NOT_DEFINED. Unknown text gives null, which the
         * Realm constructor and fillFieldsFromParcel then use as a map key.
         */
        public static SettingsType getEnum(final String text){
            return Strings.isNullOrEmpty(text) ? GROUP_SETTINGS_NOT_DEFINED : GROUP_SETTINGS_TYPES.get(text);
        }
    }

    /*  Muted states in which users join the group.
     */
    public enum UserJoinsInMuteState {
        UNMUTED_STATE("unmuted"),
        MUTED_STATE("muted"),
        MUTED_AND_CANT_UNMUTE_STATE("muted_and_cant_unmute");

        private final String text;
        private static final Map<String,UserJoinsInMuteState> USER_JOINS_IN_MUTED_STATES = new HashMap<String,UserJoinsInMuteState>() {{
                for(final UserJoinsInMuteState mutedState : UserJoinsInMuteState.values())
                    put(mutedState.text, mutedState);
            }
        };

        UserJoinsInMuteState(final String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Null or empty text gives UNMUTED_STATE. Unknown non-empty text gives null.
         */
        public static UserJoinsInMuteState getEnum(final String text){
            return Strings.isNullOrEmpty(text) ? UNMUTED_STATE : USER_JOINS_IN_MUTED_STATES.get(text);
        }
    }
}
