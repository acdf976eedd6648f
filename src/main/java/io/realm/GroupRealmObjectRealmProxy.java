/*
 * Backs the GroupRealmObject model with a row of the "class_GroupRealmObject" table, reading and
 * writing each field through column positions that the nested column-info class resolves once per
 * table. Static helpers create that table and its link targets, check an existing file's schema
 * against the 21 expected columns, build managed objects from JSON (whole objects or a streaming
 * reader), copy unmanaged objects in, and make depth-limited detached copies. The copy, update and
 * JSON paths pass the same Realm, and where they take one a shared cache, down to the linked
 * types' proxies, so one call covers the whole object graph. A proxy needs its column info when
 * built and its realm and row assigned before any accessor runs.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.belravan.client.sdk.internal.realm.group.GroupRealmObject;
import com.belravan.client.sdk.internal.realm.group.UserPerGroupInfoRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserRealmObject;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRealmObjectRealmProxy extends GroupRealmObject
        implements RealmObjectProxy, GroupRealmObjectRealmProxyInterface {

    /**
     * Looks up, by name, the position of each of the 21 columns in one table so the accessors can
     * address cells by number instead of searching names on every read or write. One instance is
     * built by validateTable and then handed to every proxy made for that Realm's schema.
     */
    static final class GroupRealmObjectColumnInfo extends ColumnInfo {

        /**
         * Every index below is final, so an instance matches exactly one column layout; if the
         * table's columns are added, removed or reordered, a new instance has to be built from the
         * changed table.
         */
        public final long identifierIndex;
        public final long nameIndex;
        public final long creatorIdIndex;
        public final long organizationIdIndex;
        public final long jabberRoomIndex;
        public final long createdAtIndex;
        public final long lastOnlineAtIndex;
        public final long lastMessageAtIndex;
        public final long sortOrderIndex;
        public final long settingsRawIndex;
        public final long groupDescriptionIndex;
        public final long pictureUrlStringIndex;
        public final long typeRawIndex;
        public final long isPublicIndex;
        public final long publicTypeRawIndex;
        public final long isAnnouncementsOnlyIndex;
        public final long maxUsersIndex;
        public final long spotsLeftIndex;
        /**
         * This index and the two after it point at link-list columns rather than plain values; the
         * accessors read them with row.getLinkList instead of a typed getter.
         */
        public final long usersIndex;
        public final long usersSpecialInfosIndex;
        public final long settingRealmObjectsIndex;

        /**
         * The path names the Realm file and is forwarded with each lookup; every lookup uses the
         * class name "GroupRealmObject" together with the field name.
         */
        GroupRealmObjectColumnInfo(String path, Table table) {
            // With java.util.HashMap's default load factor, a requested capacity of 21 rounds up
            // to 32 buckets with a resize threshold of 24, so the 21 entries added below fit
            // without rehashing.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(21);
            this.identifierIndex = getValidColumnIndex(path, table, "GroupRealmObject", "identifier");
            indicesMap.put("identifier", this.identifierIndex);
            this.nameIndex = getValidColumnIndex(path, table, "GroupRealmObject", "name");
            indicesMap.put("name", this.nameIndex);
            this.creatorIdIndex = getValidColumnIndex(path, table, "GroupRealmObject", "creatorId");
            indicesMap.put("creatorId", this.creatorIdIndex);
            this.organizationIdIndex = getValidColumnIndex(path, table, "GroupRealmObject", "organizationId");
            indicesMap.put("organizationId", this.organizationIdIndex);
            this.jabberRoomIndex = getValidColumnIndex(path, table, "GroupRealmObject", "jabberRoom");
            indicesMap.put("jabberRoom", this.jabberRoomIndex);
            this.createdAtIndex = getValidColumnIndex(path, table, "GroupRealmObject", "createdAt");
            indicesMap.put("createdAt", this.createdAtIndex);
            this.lastOnlineAtIndex = getValidColumnIndex(path, table, "GroupRealmObject", "lastOnlineAt");
            indicesMap.put("lastOnlineAt", this.lastOnlineAtIndex);
            this.lastMessageAtIndex = getValidColumnIndex(path, table, "GroupRealmObject", "lastMessageAt");
            indicesMap.put("lastMessageAt", this.lastMessageAtIndex);
            this.sortOrderIndex = getValidColumnIndex(path, table, "GroupRealmObject", "sortOrder");
            indicesMap.put("sortOrder", this.sortOrderIndex);
            this.settingsRawIndex = getValidColumnIndex(path, table, "GroupRealmObject", "settingsRaw");
            indicesMap.put("settingsRaw", this.settingsRawIndex);
            this.groupDescriptionIndex = getValidColumnIndex(path, table, "GroupRealmObject", "groupDescription");
            indicesMap.put("groupDescription", this.groupDescriptionIndex);
            this.pictureUrlStringIndex = getValidColumnIndex(path, table, "GroupRealmObject", "pictureUrlString");
            indicesMap.put("pictureUrlString", this.pictureUrlStringIndex);
            this.typeRawIndex = getValidColumnIndex(path, table, "GroupRealmObject", "typeRaw");
            indicesMap.put("typeRaw", this.typeRawIndex);
            this.isPublicIndex = getValidColumnIndex(path, table, "GroupRealmObject", "isPublic");
            indicesMap.put("isPublic", this.isPublicIndex);
            this.publicTypeRawIndex = getValidColumnIndex(path, table, "GroupRealmObject", "publicTypeRaw");
            indicesMap.put("publicTypeRaw", this.publicTypeRawIndex);
            this.isAnnouncementsOnlyIndex = getValidColumnIndex(path, table, "GroupRealmObject", "isAnnouncementsOnly");
            indicesMap.put("isAnnouncementsOnly", this.isAnnouncementsOnlyIndex);
            this.maxUsersIndex = getValidColumnIndex(path, table, "GroupRealmObject", "maxUsers");
            indicesMap.put("maxUsers", this.maxUsersIndex);
            this.spotsLeftIndex = getValidColumnIndex(path, table, "GroupRealmObject", "spotsLeft");
            indicesMap.put("spotsLeft", this.spotsLeftIndex);
            this.usersIndex = getValidColumnIndex(path, table, "GroupRealmObject", "users");
            indicesMap.put("users", this.usersIndex);
            this.usersSpecialInfosIndex = getValidColumnIndex(path, table, "GroupRealmObject", "usersSpecialInfos");
            indicesMap.put("usersSpecialInfos", this.usersSpecialInfosIndex);
            this.settingRealmObjectsIndex = getValidColumnIndex(path, table, "GroupRealmObject", "settingRealmObjects");
            indicesMap.put("settingRealmObjects", this.settingRealmObjectsIndex);

            // Runs only after all 21 puts, so the base class receives the complete
            // name-to-position map in one step.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Cast once in the constructor, so every accessor reads its column positions from this typed
     * reference without a cast per call.
     */
    private final GroupRealmObjectColumnInfo columnInfo;
    /**
     * Lists the model's field names in the same order initTable adds its columns; getFieldNames
     * returns this one shared instance.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("identifier");
        fieldNames.add("name");
        fieldNames.add("creatorId");
        fieldNames.add("organizationId");
        fieldNames.add("jabberRoom");
        fieldNames.add("createdAt");
        fieldNames.add("lastOnlineAt");
        fieldNames.add("lastMessageAt");
        fieldNames.add("sortOrder");
        fieldNames.add("settingsRaw");
        fieldNames.add("groupDescription");
        fieldNames.add("pictureUrlString");
        fieldNames.add("typeRaw");
        fieldNames.add("isPublic");
        fieldNames.add("publicTypeRaw");
        fieldNames.add("isAnnouncementsOnly");
        fieldNames.add("maxUsers");
        fieldNames.add("spotsLeft");
        fieldNames.add("users");
        fieldNames.add("usersSpecialInfos");
        fieldNames.add("settingRealmObjects");
        // Wrapped as unmodifiable, so a caller of getFieldNames that tries to add or remove a name
        // gets an UnsupportedOperationException instead of changing the list every other caller
        // sees.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * These three fields stay null until the matching getter first runs; after that the getter
     * returns the same RealmList object on every call instead of wrapping the link column again.
     */
    private RealmList<UserRealmObject> usersRealmList;
    private RealmList<UserPerGroupInfoRealmObject> usersSpecialInfosRealmList;
    private RealmList<GroupSettingRealmObject> settingRealmObjectsRealmList;

    /**
     * Only the column info is set here; realm and row are left for the caller to assign, as
     * copyOrUpdate and createOrUpdateUsingJsonObject do right after construction. Passing a
     * ColumnInfo of any other class fails at this cast with a ClassCastException.
     */
    GroupRealmObjectRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (GroupRealmObjectColumnInfo) columnInfo;
    }

    @SuppressWarnings("cast")
    public String realmGet$identifier() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.identifierIndex);
    }

    /**
     * The identifier column is created non-nullable in initTable and must be non-nullable to pass
     * validateTable, so a null is refused here with an IllegalArgumentException before the row is
     * written.
     */
    public void realmSet$identifier(String value) {
        realm.checkIfValid();
        // This is primary key, and it can not be null;
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field identifier to null.");
        }
        row.setString(columnInfo.identifierIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$name() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.nameIndex);
    }

    /**
     * Nullable string setters share this shape: a null value is written with setNull and the
     * method returns early, so setString only ever receives a non-null value and a getter can
     * later hand back null for the same field.
     */
    public void realmSet$name(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.nameIndex);
            return;
        }
        row.setString(columnInfo.nameIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$creatorId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.creatorIdIndex);
    }

    public void realmSet$creatorId(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.creatorIdIndex);
            return;
        }
        row.setString(columnInfo.creatorIdIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$organizationId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.organizationIdIndex);
    }

    public void realmSet$organizationId(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.organizationIdIndex);
            return;
        }
        row.setString(columnInfo.organizationIdIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$jabberRoom() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.jabberRoomIndex);
    }

    public void realmSet$jabberRoom(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.jabberRoomIndex);
            return;
        }
        row.setString(columnInfo.jabberRoomIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$createdAt() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.createdAtIndex);
    }

    public void realmSet$createdAt(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.createdAtIndex);
            return;
        }
        row.setString(columnInfo.createdAtIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$lastOnlineAt() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.lastOnlineAtIndex);
    }

    public void realmSet$lastOnlineAt(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.lastOnlineAtIndex);
            return;
        }
        row.setString(columnInfo.lastOnlineAtIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$lastMessageAt() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.lastMessageAtIndex);
    }

    public void realmSet$lastMessageAt(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.lastMessageAtIndex);
            return;
        }
        row.setString(columnInfo.lastMessageAtIndex, value);
    }

    @SuppressWarnings("cast")
    public long realmGet$sortOrder() {
        realm.checkIfValid();
        // The sortOrder column holds a 64-bit integer and the field is a long, so the value passes
        // through unchanged in both directions.
        return (long) row.getLong(columnInfo.sortOrderIndex);
    }

    public void realmSet$sortOrder(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.sortOrderIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$settingsRaw() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.settingsRawIndex);
    }

    public void realmSet$settingsRaw(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.settingsRawIndex);
            return;
        }
        row.setString(columnInfo.settingsRawIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$groupDescription() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.groupDescriptionIndex);
    }

    public void realmSet$groupDescription(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.groupDescriptionIndex);
            return;
        }
        row.setString(columnInfo.groupDescriptionIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$pictureUrlString() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.pictureUrlStringIndex);
    }

    public void realmSet$pictureUrlString(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.pictureUrlStringIndex);
            return;
        }
        row.setString(columnInfo.pictureUrlStringIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$typeRaw() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.typeRawIndex);
    }

    public void realmSet$typeRaw(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.typeRawIndex);
            return;
        }
        row.setString(columnInfo.typeRawIndex, value);
    }

    public boolean realmGet$isPublic() {
        realm.checkIfValid();
        // isPublic and isAnnouncementsOnly are non-nullable BOOLEAN columns, matching the
        // primitive boolean type; the setters have no null branch because a primitive cannot be
        // null.
        return (boolean) row.getBoolean(columnInfo.isPublicIndex);
    }

    public void realmSet$isPublic(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.isPublicIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$publicTypeRaw() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.publicTypeRawIndex);
    }

    public void realmSet$publicTypeRaw(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.publicTypeRawIndex);
            return;
        }
        row.setString(columnInfo.publicTypeRawIndex, value);
    }

    public boolean realmGet$isAnnouncementsOnly() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.isAnnouncementsOnlyIndex);
    }

    public void realmSet$isAnnouncementsOnly(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.isAnnouncementsOnlyIndex, value);
    }

    public int realmGet$maxUsers() {
        realm.checkIfValid();
        // maxUsers and spotsLeft live in 64-bit INTEGER columns but are exposed as int, so the
        // stored long is narrowed here; a stored 4294967297 (2^32 + 1) would come back as 1.
        // Values written through the int setters always fit.
        return (int) row.getLong(columnInfo.maxUsersIndex);
    }

    public void realmSet$maxUsers(int value) {
        realm.checkIfValid();
        // The int argument widens to long without loss, so any int written here reads back
        // unchanged through the getter above.
        row.setLong(columnInfo.maxUsersIndex, value);
    }

    public int realmGet$spotsLeft() {
        realm.checkIfValid();
        return (int) row.getLong(columnInfo.spotsLeftIndex);
    }

    public void realmSet$spotsLeft(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.spotsLeftIndex, value);
    }

    /**
     * Builds the RealmList for the users column lazily on first call and keeps it in
     * usersRealmList; later calls skip the link-list lookup and return that same object, so
     * changes made through one reference are seen through the others.
     */
    public RealmList<UserRealmObject> realmGet$users() {
        realm.checkIfValid();
        // use the cached value if available
        if (usersRealmList != null) {
            return usersRealmList;
        } else {
            // The RealmList is given the element class, the link view of this row's users column,
            // and the owning Realm, so additions and removals through it write to the stored
            // links.
            LinkView linkView = row.getLinkList(columnInfo.usersIndex);
            usersRealmList = new RealmList<UserRealmObject>(UserRealmObject.class, linkView, realm);
            return usersRealmList;
        }
    }

    /**
     * Replaces the stored links with the given list's elements, in the list's order. The stored
     * links are cleared before anything is checked, so a null argument leaves an empty list, and
     * an element that fails a check throws after the earlier elements have already been linked.
     */
    public void realmSet$users(RealmList<UserRealmObject> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.usersIndex);
        links.clear();
        if (value == null) {
            return;
        }
        for (RealmObject linkedObject : value) {
            // Only managed objects have a row whose index can be stored as a link, so a standalone
            // or deleted object is rejected here.
            if (!linkedObject.isValid()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            // The comparison is by reference, so an element managed by a different Realm instance
            // is rejected even when that instance has the same file open.
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // A link is stored as the target object's row index in its own table, which is why the
            // element must be a valid object of this same Realm.
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Same lazy, cached wrapping as realmGet$users, applied to the usersSpecialInfos link column
     * and kept in usersSpecialInfosRealmList.
     */
    public RealmList<UserPerGroupInfoRealmObject> realmGet$usersSpecialInfos() {
        realm.checkIfValid();
        // use the cached value if available
        if (usersSpecialInfosRealmList != null) {
            return usersSpecialInfosRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.usersSpecialInfosIndex);
            usersSpecialInfosRealmList = new RealmList<UserPerGroupInfoRealmObject>(UserPerGroupInfoRealmObject.class, linkView, realm);
            return usersSpecialInfosRealmList;
        }
    }

    /**
     * Same clear-then-relink rules as realmSet$users: null empties the list, and each element must
     * be a valid managed object of this exact Realm instance.
     */
    public void realmSet$usersSpecialInfos(RealmList<UserPerGroupInfoRealmObject> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.usersSpecialInfosIndex);
        links.clear();
        if (value == null) {
            return;
        }
        for (RealmObject linkedObject : value) {
            if (!linkedObject.isValid()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Same lazy, cached wrapping as realmGet$users, applied to the settingRealmObjects link column
     * and kept in settingRealmObjectsRealmList.
     */
    public RealmList<GroupSettingRealmObject> realmGet$settingRealmObjects() {
        realm.checkIfValid();
        // use the cached value if available
        if (settingRealmObjectsRealmList != null) {
            return settingRealmObjectsRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.settingRealmObjectsIndex);
            settingRealmObjectsRealmList = new RealmList<GroupSettingRealmObject>(GroupSettingRealmObject.class, linkView, realm);
            return settingRealmObjectsRealmList;
        }
    }

    /**
     * Same clear-then-relink rules as realmSet$users, applied to the settingRealmObjects link
     * column.
     */
    public void realmSet$settingRealmObjects(RealmList<GroupSettingRealmObject> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.settingRealmObjectsIndex);
        links.clear();
        if (value == null) {
            return;
        }
        for (RealmObject linkedObject : value) {
            if (!linkedObject.isValid()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates the table on first use, adding columns in the order FIELD_NAMES lists them; the
     * third addColumn argument marks a column nullable. If the table already exists it is returned
     * as found, without checking its columns, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_GroupRealmObject")) {
            Table table = transaction.getTable("class_GroupRealmObject");
            table.addColumn(RealmFieldType.STRING, "identifier", false);
            table.addColumn(RealmFieldType.STRING, "name", true);
            table.addColumn(RealmFieldType.STRING, "creatorId", true);
            table.addColumn(RealmFieldType.STRING, "organizationId", true);
            table.addColumn(RealmFieldType.STRING, "jabberRoom", true);
            table.addColumn(RealmFieldType.STRING, "createdAt", true);
            table.addColumn(RealmFieldType.STRING, "lastOnlineAt", true);
            table.addColumn(RealmFieldType.STRING, "lastMessageAt", true);
            // Java long and int fields both map to the INTEGER column type; sortOrder, maxUsers
            // and spotsLeft are all stored as 64-bit integers.
            table.addColumn(RealmFieldType.INTEGER, "sortOrder", false);
            table.addColumn(RealmFieldType.STRING, "settingsRaw", true);
            table.addColumn(RealmFieldType.STRING, "groupDescription", true);
            table.addColumn(RealmFieldType.STRING, "pictureUrlString", true);
            table.addColumn(RealmFieldType.STRING, "typeRaw", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isPublic", false);
            table.addColumn(RealmFieldType.STRING, "publicTypeRaw", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isAnnouncementsOnly", false);
            table.addColumn(RealmFieldType.INTEGER, "maxUsers", false);
            table.addColumn(RealmFieldType.INTEGER, "spotsLeft", false);
            // A link column needs its target table to exist, so each linked type's table is
            // created through that type's own initTable before the link column pointing at it is
            // added.
            if (!transaction.hasTable("class_UserRealmObject")) {
                UserRealmObjectRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "users", transaction.getTable("class_UserRealmObject"));
            if (!transaction.hasTable("class_UserPerGroupInfoRealmObject")) {
                UserPerGroupInfoRealmObjectRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "usersSpecialInfos", transaction.getTable("class_UserPerGroupInfoRealmObject"));
            if (!transaction.hasTable("class_GroupSettingRealmObject")) {
                GroupSettingRealmObjectRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "settingRealmObjects", transaction.getTable("class_GroupSettingRealmObject"));
            // The search index on identifier is added before identifier is made the primary key,
            // so lookups by that key, such as findFirstString in copyOrUpdate, use an indexed
            // column.
            table.addSearchIndex(table.getColumnIndex("identifier"));
            table.setPrimaryKey("identifier");
            return table;
        }
        return transaction.getTable("class_GroupRealmObject");
    }

    /**
     * Checks an existing file against the schema this proxy expects and returns the column info
     * used to build proxies. The first mismatch throws RealmMigrationNeededException carrying the
     * file path: a missing table, a column count other than 21, a missing field, a wrong type, a
     * wrong nullability, a missing primary key or index, or a link to the wrong table.
     */
    public static GroupRealmObjectColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_GroupRealmObject")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The GroupRealmObject class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_GroupRealmObject");
        // The count must match exactly, so a file with one extra column (22) fails just as one
        // with a missing column (20) does.
        if (table.getColumnCount() != 21) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 21 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Records each column's name and type by position 0 to 20; the bound of 21 is safe only
        // because the exact count was checked just above.
        for (long i = 0; i < 21; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }
        // Built before the per-field checks because the nullability checks below read column
        // positions from it.
        final GroupRealmObjectColumnInfo columnInfo = new GroupRealmObjectColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("identifier")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'identifier' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("identifier") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'identifier' in existing Realm file.");
        }
        // The primary key column must reject nulls, the opposite of the nullable string columns
        // checked after it.
        if (table.isColumnNullable(columnInfo.identifierIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'identifier' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'identifier' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // getPrimaryKey returns a column position, so this passes only if the primary key is
        // exactly the column named identifier.
        if (table.getPrimaryKey() != table.getColumnIndex("identifier")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'identifier' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("identifier"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'identifier' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("name") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name' in existing Realm file.");
        }
        // For nullable strings such as name the check is reversed: a file whose column is marked
        // required (non-nullable) fails, because the setter can write null through setNull.
        if (!table.isColumnNullable(columnInfo.nameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'name' is required. Either set @Required to field 'name' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("creatorId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'creatorId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("creatorId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'creatorId' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.creatorIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'creatorId' is required. Either set @Required to field 'creatorId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("organizationId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'organizationId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("organizationId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'organizationId' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.organizationIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'organizationId' is required. Either set @Required to field 'organizationId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("jabberRoom")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'jabberRoom' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("jabberRoom") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'jabberRoom' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.jabberRoomIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'jabberRoom' is required. Either set @Required to field 'jabberRoom' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("createdAt")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'createdAt' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("createdAt") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'createdAt' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.createdAtIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'createdAt' is required. Either set @Required to field 'createdAt' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("lastOnlineAt")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lastOnlineAt' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lastOnlineAt") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'lastOnlineAt' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.lastOnlineAtIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'lastOnlineAt' is required. Either set @Required to field 'lastOnlineAt' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("lastMessageAt")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lastMessageAt' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lastMessageAt") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'lastMessageAt' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.lastMessageAtIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'lastMessageAt' is required. Either set @Required to field 'lastMessageAt' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("sortOrder")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sortOrder' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // Primitive fields need an INTEGER or BOOLEAN column that is non-nullable, since a
        // primitive getter has no way to return a stored null.
        if (columnTypes.get("sortOrder") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'sortOrder' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.sortOrderIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sortOrder' does support null values in the existing Realm file. Use corresponding boxed type for field 'sortOrder' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("settingsRaw")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'settingsRaw' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("settingsRaw") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'settingsRaw' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.settingsRawIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'settingsRaw' is required. Either set @Required to field 'settingsRaw' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("groupDescription")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'groupDescription' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("groupDescription") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'groupDescription' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.groupDescriptionIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'groupDescription' is required. Either set @Required to field 'groupDescription' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("pictureUrlString")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pictureUrlString' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("pictureUrlString") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'pictureUrlString' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.pictureUrlStringIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'pictureUrlString' is required. Either set @Required to field 'pictureUrlString' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("typeRaw")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'typeRaw' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("typeRaw") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'typeRaw' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.typeRawIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'typeRaw' is required. Either set @Required to field 'typeRaw' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("isPublic")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'isPublic' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isPublic") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'isPublic' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.isPublicIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'isPublic' does support null values in the existing Realm file. Use corresponding boxed type for field 'isPublic' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("publicTypeRaw")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'publicTypeRaw' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("publicTypeRaw") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'publicTypeRaw' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.publicTypeRawIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'publicTypeRaw' is required. Either set @Required to field 'publicTypeRaw' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("isAnnouncementsOnly")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'isAnnouncementsOnly' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isAnnouncementsOnly") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'isAnnouncementsOnly' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.isAnnouncementsOnlyIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'isAnnouncementsOnly' does support null values in the existing Realm file. Use corresponding boxed type for field 'isAnnouncementsOnly' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("maxUsers")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'maxUsers' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("maxUsers") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'maxUsers' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.maxUsersIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'maxUsers' does support null values in the existing Realm file. Use corresponding boxed type for field 'maxUsers' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("spotsLeft")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'spotsLeft' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("spotsLeft") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'spotsLeft' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.spotsLeftIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'spotsLeft' does support null values in the existing Realm file. Use corresponding boxed type for field 'spotsLeft' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Each link-list column is checked in three steps: it exists, it has type LIST, and its
        // target table has the same schema as the linked class's table in this file.
        if (!columnTypes.containsKey("users")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'users'");
        }
        if (columnTypes.get("users") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'UserRealmObject' for field 'users'");
        }
        if (!transaction.hasTable("class_UserRealmObject")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_UserRealmObject' for field 'users'");
        }
        Table table_1 = transaction.getTable("class_UserRealmObject");
        // hasSameSchema compares the table the column actually links to with the expected class
        // table, so a link to another table of a different layout fails here even though the
        // column type is LIST.
        if (!table.getLinkTarget(columnInfo.usersIndex).hasSameSchema(table_1)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'users': '" + table.getLinkTarget(columnInfo.usersIndex).getName() + "' expected - was '" + table_1.getName() + "'");
        }
        if (!columnTypes.containsKey("usersSpecialInfos")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'usersSpecialInfos'");
        }
        if (columnTypes.get("usersSpecialInfos") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'UserPerGroupInfoRealmObject' for field 'usersSpecialInfos'");
        }
        if (!transaction.hasTable("class_UserPerGroupInfoRealmObject")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_UserPerGroupInfoRealmObject' for field 'usersSpecialInfos'");
        }
        Table table_2 = transaction.getTable("class_UserPerGroupInfoRealmObject");
        if (!table.getLinkTarget(columnInfo.usersSpecialInfosIndex).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'usersSpecialInfos': '" + table.getLinkTarget(columnInfo.usersSpecialInfosIndex).getName() + "' expected - was '" + table_2.getName() + "'");
        }
        if (!columnTypes.containsKey("settingRealmObjects")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'settingRealmObjects'");
        }
        if (columnTypes.get("settingRealmObjects") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'GroupSettingRealmObject' for field 'settingRealmObjects'");
        }
        if (!transaction.hasTable("class_GroupSettingRealmObject")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_GroupSettingRealmObject' for field 'settingRealmObjects'");
        }
        Table table_3 = transaction.getTable("class_GroupSettingRealmObject");
        if (!table.getLinkTarget(columnInfo.settingRealmObjectsIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'settingRealmObjects': '" + table.getLinkTarget(columnInfo.settingRealmObjectsIndex).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        // Reached only when all 21 fields pass; the returned info is what the proxy constructor
        // later casts and keeps.
        return columnInfo;
    }

    /**
     * Same name initTable and validateTable use; the model class name is prefixed with "class_" to
     * form the table name.
     */
    public static String getTableName() {
        return "class_GroupRealmObject";
    }

    /**
     * Returns the shared unmodifiable list built in the static block, not a copy.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates a managed object from a parsed JSON object. With update set and a non-null
     * identifier it first looks for an existing row by primary key; otherwise a new object is
     * created. Only keys present in the JSON are then written, so an update with partial JSON
     * leaves the other fields as they were.
     */
    @SuppressWarnings("cast")
    public static GroupRealmObject createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        GroupRealmObject obj = null;
        if (update) {
            Table table = realm.getTable(GroupRealmObject.class);
            long pkColumnIndex = table.getPrimaryKey();
            // org.json's isNull is true both for an explicit JSON null and for a missing key, so
            // either case skips the primary key lookup.
            if (!json.isNull("identifier")) {
                long rowIndex = table.findFirstString(pkColumnIndex, json.getString("identifier"));
                // findFirstString returns -1 when no row has that key, leaving obj null so the
                // creation branch below runs.
                if (rowIndex != -1L) {
                    // The proxy is assembled by hand: column info from the schema first, then
                    // realm and row, which must both be set before any accessor below is called.
                    obj = new GroupRealmObjectRealmProxy(realm.schema.getColumnInfo(GroupRealmObject.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        // Picks the creation call by the identifier key: a present string value becomes the new
        // object's primary key, an explicit null is passed through as a null key, and a missing
        // key creates the object with no key argument.
        if (obj == null) {
            if (json.has("identifier")) {
                if (json.isNull("identifier")) {
                    obj = (GroupRealmObjectRealmProxy) realm.createObject(GroupRealmObject.class, null);
                } else {
                    obj = (GroupRealmObjectRealmProxy) realm.createObject(GroupRealmObject.class, json.getString("identifier"));
                }
            } else {
                obj = (GroupRealmObjectRealmProxy) realm.createObject(GroupRealmObject.class);
            }
        }
        // The identifier is written again even when it was just used to create or find the row;
        // when it was found by lookup the value is the same one.
        if (json.has("identifier")) {
            if (json.isNull("identifier")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$identifier(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$identifier((String)json.getString("identifier"));
            }
        }
        if (json.has("name")) {
            if (json.isNull("name")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$name(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$name((String)json.getString("name"));
            }
        }
        if (json.has("creatorId")) {
            if (json.isNull("creatorId")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$creatorId(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$creatorId((String)json.getString("creatorId"));
            }
        }
        if (json.has("organizationId")) {
            if (json.isNull("organizationId")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$organizationId(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$organizationId((String)json.getString("organizationId"));
            }
        }
        if (json.has("jabberRoom")) {
            if (json.isNull("jabberRoom")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$jabberRoom(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$jabberRoom((String)json.getString("jabberRoom"));
            }
        }
        if (json.has("createdAt")) {
            if (json.isNull("createdAt")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$createdAt(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$createdAt((String)json.getString("createdAt"));
            }
        }
        if (json.has("lastOnlineAt")) {
            if (json.isNull("lastOnlineAt")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$lastOnlineAt(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$lastOnlineAt((String)json.getString("lastOnlineAt"));
            }
        }
        if (json.has("lastMessageAt")) {
            if (json.isNull("lastMessageAt")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$lastMessageAt(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$lastMessageAt((String)json.getString("lastMessageAt"));
            }
        }
        // A null for a primitive field throws IllegalArgumentException; fields handled above it
        // have already been written to the row by that point.
        if (json.has("sortOrder")) {
            if (json.isNull("sortOrder")) {
                throw new IllegalArgumentException("Trying to set non-nullable field sortOrder to null.");
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$sortOrder((long) json.getLong("sortOrder"));
            }
        }
        if (json.has("settingsRaw")) {
            if (json.isNull("settingsRaw")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$settingsRaw(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$settingsRaw((String)json.getString("settingsRaw"));
            }
        }
        if (json.has("groupDescription")) {
            if (json.isNull("groupDescription")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$groupDescription(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$groupDescription((String)json.getString("groupDescription"));
            }
        }
        if (json.has("pictureUrlString")) {
            if (json.isNull("pictureUrlString")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$pictureUrlString(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$pictureUrlString((String)json.getString("pictureUrlString"));
            }
        }
        if (json.has("typeRaw")) {
            if (json.isNull("typeRaw")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$typeRaw(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$typeRaw((String)json.getString("typeRaw"));
            }
        }
        if (json.has("isPublic")) {
            if (json.isNull("isPublic")) {
                throw new IllegalArgumentException("Trying to set non-nullable field isPublic to null.");
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$isPublic((boolean) json.getBoolean("isPublic"));
            }
        }
        if (json.has("publicTypeRaw")) {
            if (json.isNull("publicTypeRaw")) {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$publicTypeRaw(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$publicTypeRaw((String)json.getString("publicTypeRaw"));
            }
        }
        if (json.has("isAnnouncementsOnly")) {
            if (json.isNull("isAnnouncementsOnly")) {
                throw new IllegalArgumentException("Trying to set non-nullable field isAnnouncementsOnly to null.");
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$isAnnouncementsOnly((boolean) json.getBoolean("isAnnouncementsOnly"));
            }
        }
        if (json.has("maxUsers")) {
            if (json.isNull("maxUsers")) {
                throw new IllegalArgumentException("Trying to set non-nullable field maxUsers to null.");
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$maxUsers((int) json.getInt("maxUsers"));
            }
        }
        if (json.has("spotsLeft")) {
            if (json.isNull("spotsLeft")) {
                throw new IllegalArgumentException("Trying to set non-nullable field spotsLeft to null.");
            } else {
                ((GroupRealmObjectRealmProxyInterface)obj).realmSet$spotsLeft((int) json.getInt("spotsLeft"));
            }
        }
        // JSON null empties the users link list through the setter; an array replaces its
        // contents, so an empty array also leaves it empty.
        if (json.has("users")) {
            if (json.isNull("users")) {
                ((GroupRealmObjectRealmProxyInterface) obj).realmSet$users(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface) obj).realmGet$users().clear();
                JSONArray array = json.getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    // Each element goes through the linked type's own JSON method with the same
                    // Realm and update flag, so nested objects are also matched by key when update
                    // is set.
                    UserRealmObject item = UserRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((GroupRealmObjectRealmProxyInterface) obj).realmGet$users().add(item);
                }
            }
        }
        // Same null-clears, array-replaces handling as the users key, applied to the
        // usersSpecialInfos list.
        if (json.has("usersSpecialInfos")) {
            if (json.isNull("usersSpecialInfos")) {
                ((GroupRealmObjectRealmProxyInterface) obj).realmSet$usersSpecialInfos(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface) obj).realmGet$usersSpecialInfos().clear();
                JSONArray array = json.getJSONArray("usersSpecialInfos");
                for (int i = 0; i < array.length(); i++) {
                    UserPerGroupInfoRealmObject item = UserPerGroupInfoRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((GroupRealmObjectRealmProxyInterface) obj).realmGet$usersSpecialInfos().add(item);
                }
            }
        }
        // Same null-clears, array-replaces handling as the users key, applied to the
        // settingRealmObjects list.
        if (json.has("settingRealmObjects")) {
            if (json.isNull("settingRealmObjects")) {
                ((GroupRealmObjectRealmProxyInterface) obj).realmSet$settingRealmObjects(null);
            } else {
                ((GroupRealmObjectRealmProxyInterface) obj).realmGet$settingRealmObjects().clear();
                JSONArray array = json.getJSONArray("settingRealmObjects");
                for (int i = 0; i < array.length(); i++) {
                    GroupSettingRealmObject item = GroupSettingRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((GroupRealmObjectRealmProxyInterface) obj).realmGet$settingRealmObjects().add(item);
                }
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from a streaming reader into a newly created object. Unlike the
     * JSONObject path there is no lookup or update: the object is created before any field is
     * read, then fields are written in the order the stream gives them, and names not listed here
     * are skipped.
     */
    public static GroupRealmObject createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        GroupRealmObject obj = realm.createObject(GroupRealmObject.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("identifier")) {
                // peek inspects the next token without consuming it; for a JSON null, skipValue
                // consumes the token so the next nextName call lands on the following key.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$identifier(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$identifier((String) reader.nextString());
                }
            } else if (name.equals("name")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$name(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$name((String) reader.nextString());
                }
            } else if (name.equals("creatorId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$creatorId(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$creatorId((String) reader.nextString());
                }
            } else if (name.equals("organizationId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$organizationId(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$organizationId((String) reader.nextString());
                }
            } else if (name.equals("jabberRoom")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$jabberRoom(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$jabberRoom((String) reader.nextString());
                }
            } else if (name.equals("createdAt")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$createdAt(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$createdAt((String) reader.nextString());
                }
            } else if (name.equals("lastOnlineAt")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$lastOnlineAt(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$lastOnlineAt((String) reader.nextString());
                }
            } else if (name.equals("lastMessageAt")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$lastMessageAt(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$lastMessageAt((String) reader.nextString());
                }
            } else if (name.equals("sortOrder")) {
                // The null is consumed before throwing; fields read earlier in the stream have
                // already been written to the new object.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field sortOrder to null.");
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$sortOrder((long) reader.nextLong());
                }
            } else if (name.equals("settingsRaw")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$settingsRaw(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$settingsRaw((String) reader.nextString());
                }
            } else if (name.equals("groupDescription")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$groupDescription(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$groupDescription((String) reader.nextString());
                }
            } else if (name.equals("pictureUrlString")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$pictureUrlString(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$pictureUrlString((String) reader.nextString());
                }
            } else if (name.equals("typeRaw")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$typeRaw(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$typeRaw((String) reader.nextString());
                }
            } else if (name.equals("isPublic")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field isPublic to null.");
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$isPublic((boolean) reader.nextBoolean());
                }
            } else if (name.equals("publicTypeRaw")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$publicTypeRaw(null);
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$publicTypeRaw((String) reader.nextString());
                }
            } else if (name.equals("isAnnouncementsOnly")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field isAnnouncementsOnly to null.");
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$isAnnouncementsOnly((boolean) reader.nextBoolean());
                }
            } else if (name.equals("maxUsers")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field maxUsers to null.");
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$maxUsers((int) reader.nextInt());
                }
            } else if (name.equals("spotsLeft")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field spotsLeft to null.");
                } else {
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$spotsLeft((int) reader.nextInt());
                }
            } else if (name.equals("users")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$users(null);
                } else {
                    // Each array element is read by the linked type's own stream method, which is
                    // expected to consume one whole object so the loop's hasNext sees the next
                    // element or the array's end.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        UserRealmObject item = UserRealmObjectRealmProxy.createUsingJsonStream(realm, reader);
                        ((GroupRealmObjectRealmProxyInterface) obj).realmGet$users().add(item);
                    }
                    // Items are only appended, with no clear first; the object was created at the
                    // start of this call, so its lists start with no stored links.
                    reader.endArray();
                }
            } else if (name.equals("usersSpecialInfos")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$usersSpecialInfos(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        UserPerGroupInfoRealmObject item = UserPerGroupInfoRealmObjectRealmProxy.createUsingJsonStream(realm, reader);
                        ((GroupRealmObjectRealmProxyInterface) obj).realmGet$usersSpecialInfos().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("settingRealmObjects")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((GroupRealmObjectRealmProxyInterface) obj).realmSet$settingRealmObjects(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        GroupSettingRealmObject item = GroupSettingRealmObjectRealmProxy.createUsingJsonStream(realm, reader);
                        ((GroupRealmObjectRealmProxyInterface) obj).realmGet$settingRealmObjects().add(item);
                    }
                    reader.endArray();
                }
            } else {
                // Unknown names have their entire value skipped, nested objects and arrays
                // included, so extra keys in the input do not break parsing.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, leaving the reader just past this object for the caller,
        // such as an enclosing array loop.
        reader.endObject();
        return obj;
    }

    /**
     * Brings an object into this Realm. When update is set and a row with the same identifier
     * exists, that row is overwritten through update; otherwise copy creates a new row. The cache
     * is shared with the linked types' proxies so an object reached twice in one graph maps to one
     * result.
     */
    public static GroupRealmObject copyOrUpdate(Realm realm, GroupRealmObject object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Checked only for objects already managed by some Realm; a standalone object has a null
        // realm and skips both this and the next check.
        if (object.realm != null && object.realm.threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        // An object already managed by a Realm with the same file path is returned as is, with no
        // copy or update.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        GroupRealmObject realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(GroupRealmObject.class);
            long pkColumnIndex = table.getPrimaryKey();
            // In update mode a null identifier is rejected before the lookup; without update this
            // check is skipped and the value goes straight to createObject in copy.
            if (((GroupRealmObjectRealmProxyInterface) object).realmGet$identifier() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.findFirstString(pkColumnIndex, ((GroupRealmObjectRealmProxyInterface) object).realmGet$identifier());
            if (rowIndex != -1L) {
                realmObject = new GroupRealmObjectRealmProxy(realm.schema.getColumnInfo(GroupRealmObject.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The cache entry is added before update runs, so a link back to this source
                // object found while copying the lists resolves to this row instead of starting
                // another update.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // When no row has that key the call falls back to copy, which still receives the
                // original update flag and so lets linked objects be matched by their own keys.
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row keyed by the source's identifier, copies every scalar field, then fills
     * the three link lists, reusing cached results for items already handled and sending the rest
     * through their types' copyOrUpdate.
     */
    public static GroupRealmObject copy(Realm realm, GroupRealmObject newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        GroupRealmObject realmObject = realm.createObject(GroupRealmObject.class, ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$identifier());
        // Cached right after creation and before the lists are copied, so a cycle back to this
        // source object resolves to this new row rather than recursing without end.
        cache.put(newObject, (RealmObjectProxy) realmObject);
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$identifier(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$identifier());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$name(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$name());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$creatorId(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$creatorId());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$organizationId(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$organizationId());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$jabberRoom(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$jabberRoom());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$createdAt(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$createdAt());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$lastOnlineAt(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$lastOnlineAt());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$lastMessageAt(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$lastMessageAt());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$sortOrder(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$sortOrder());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$settingsRaw(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$settingsRaw());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$groupDescription(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$groupDescription());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$pictureUrlString(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$pictureUrlString());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$typeRaw(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$typeRaw());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$isPublic(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$isPublic());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$publicTypeRaw(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$publicTypeRaw());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$isAnnouncementsOnly(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$isAnnouncementsOnly());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$maxUsers(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$maxUsers());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$spotsLeft(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$spotsLeft());
        RealmList<UserRealmObject> usersList = ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$users();
        // A list read from the source can be null, as for a standalone object whose list was never
        // set; that list is then skipped and left empty on the new row.
        if (usersList != null) {
            RealmList<UserRealmObject> usersRealmList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$users();
            for (int i = 0; i < usersList.size(); i++) {
                UserRealmObject usersItem = usersList.get(i);
                // A hit means that item was already copied or updated in this same call, so the
                // existing result is linked instead of making a second row.
                UserRealmObject cacheusers = (UserRealmObject) cache.get(usersItem);
                if (cacheusers != null) {
                    usersRealmList.add(cacheusers);
                } else {
                    // The update flag passes through unchanged, so nested items are overwritten by
                    // key only when the outer call asked for it.
                    usersRealmList.add(UserRealmObjectRealmProxy.copyOrUpdate(realm, usersList.get(i), update, cache));
                }
            }
        }
        RealmList<UserPerGroupInfoRealmObject> usersSpecialInfosList = ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$usersSpecialInfos();
        if (usersSpecialInfosList != null) {
            RealmList<UserPerGroupInfoRealmObject> usersSpecialInfosRealmList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$usersSpecialInfos();
            for (int i = 0; i < usersSpecialInfosList.size(); i++) {
                UserPerGroupInfoRealmObject usersSpecialInfosItem = usersSpecialInfosList.get(i);
                UserPerGroupInfoRealmObject cacheusersSpecialInfos = (UserPerGroupInfoRealmObject) cache.get(usersSpecialInfosItem);
                if (cacheusersSpecialInfos != null) {
                    usersSpecialInfosRealmList.add(cacheusersSpecialInfos);
                } else {
                    usersSpecialInfosRealmList.add(UserPerGroupInfoRealmObjectRealmProxy.copyOrUpdate(realm, usersSpecialInfosList.get(i), update, cache));
                }
            }
        }
        RealmList<GroupSettingRealmObject> settingRealmObjectsList = ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$settingRealmObjects();
        if (settingRealmObjectsList != null) {
            RealmList<GroupSettingRealmObject> settingRealmObjectsRealmList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$settingRealmObjects();
            for (int i = 0; i < settingRealmObjectsList.size(); i++) {
                GroupSettingRealmObject settingRealmObjectsItem = settingRealmObjectsList.get(i);
                GroupSettingRealmObject cachesettingRealmObjects = (GroupSettingRealmObject) cache.get(settingRealmObjectsItem);
                if (cachesettingRealmObjects != null) {
                    settingRealmObjectsRealmList.add(cachesettingRealmObjects);
                } else {
                    settingRealmObjectsRealmList.add(GroupSettingRealmObjectRealmProxy.copyOrUpdate(realm, settingRealmObjectsList.get(i), update, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Makes an unmanaged copy of a managed object graph down to maxDepth. Depth counts link hops
     * from the starting object at currentDepth; with a start of 0 and maxDepth 0 only the scalar
     * fields are copied and all three lists are set to null. A null input or a depth past maxDepth
     * yields null.
     */
    public static GroupRealmObject createDetachedCopy(GroupRealmObject realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        GroupRealmObject standaloneObject;
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (GroupRealmObject)cachedObject.object;
            } else {
                standaloneObject = (GroupRealmObject)cachedObject.object;
                // The same standalone object is refilled instead of replaced, so references
                // already handed out elsewhere in the graph see the deeper copy.
                cachedObject.minDepth = currentDepth;
            }
        } else {
            // The new standalone object is cached before its lists are filled, so a cycle back to
            // this object returns this same instance.
            standaloneObject = new GroupRealmObject();
            cache.put(realmObject, new CacheData<RealmObject>(currentDepth, standaloneObject));
        }
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$identifier(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$identifier());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$name(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$name());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$creatorId(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$creatorId());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$organizationId(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$organizationId());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$jabberRoom(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$jabberRoom());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$createdAt(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$createdAt());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$lastOnlineAt(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$lastOnlineAt());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$lastMessageAt(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$lastMessageAt());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$sortOrder(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$sortOrder());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$settingsRaw(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$settingsRaw());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$groupDescription(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$groupDescription());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$pictureUrlString(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$pictureUrlString());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$typeRaw(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$typeRaw());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$isPublic(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$isPublic());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$publicTypeRaw(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$publicTypeRaw());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$isAnnouncementsOnly(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$isAnnouncementsOnly());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$maxUsers(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$maxUsers());
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$spotsLeft(((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$spotsLeft());
        // At maxDepth each list is set to null instead of an empty list, so a caller can tell a
        // list that was not loaded from one that holds no items.
        if (currentDepth == maxDepth) {
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$users(null);
        } else {
            RealmList<UserRealmObject> managedusersList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$users();
            // The standalone list is attached to the object first and then filled with detached
            // copies of each item.
            RealmList<UserRealmObject> standaloneusersList = new RealmList<UserRealmObject>();
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$users(standaloneusersList);
            // This branch runs only when currentDepth is below maxDepth, so nextDepth never
            // exceeds maxDepth; with maxDepth 2 and currentDepth 1, items are copied at depth 2
            // and their own lists come back null.
            int nextDepth = currentDepth + 1;
            int size = managedusersList.size();
            for (int i = 0; i < size; i++) {
                UserRealmObject item = UserRealmObjectRealmProxy.createDetachedCopy(managedusersList.get(i), nextDepth, maxDepth, cache);
                standaloneusersList.add(item);
            }
        }
        if (currentDepth == maxDepth) {
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$usersSpecialInfos(null);
        } else {
            RealmList<UserPerGroupInfoRealmObject> managedusersSpecialInfosList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$usersSpecialInfos();
            RealmList<UserPerGroupInfoRealmObject> standaloneusersSpecialInfosList = new RealmList<UserPerGroupInfoRealmObject>();
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$usersSpecialInfos(standaloneusersSpecialInfosList);
            int nextDepth = currentDepth + 1;
            int size = managedusersSpecialInfosList.size();
            for (int i = 0; i < size; i++) {
                UserPerGroupInfoRealmObject item = UserPerGroupInfoRealmObjectRealmProxy.createDetachedCopy(managedusersSpecialInfosList.get(i), nextDepth, maxDepth, cache);
                standaloneusersSpecialInfosList.add(item);
            }
        }
        if (currentDepth == maxDepth) {
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$settingRealmObjects(null);
        } else {
            RealmList<GroupSettingRealmObject> managedsettingRealmObjectsList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$settingRealmObjects();
            RealmList<GroupSettingRealmObject> standalonesettingRealmObjectsList = new RealmList<GroupSettingRealmObject>();
            ((GroupRealmObjectRealmProxyInterface) standaloneObject).realmSet$settingRealmObjects(standalonesettingRealmObjectsList);
            int nextDepth = currentDepth + 1;
            int size = managedsettingRealmObjectsList.size();
            for (int i = 0; i < size; i++) {
                GroupSettingRealmObject item = GroupSettingRealmObjectRealmProxy.createDetachedCopy(managedsettingRealmObjectsList.get(i), nextDepth, maxDepth, cache);
                standalonesettingRealmObjectsList.add(item);
            }
        }
        return standaloneObject;
    }

    /**
     * Overwrites an existing managed row with the values of newObject. identifier is not written,
     * since the row was found by that key. Each link list is cleared and then rebuilt, and nested
     * items are always copied with update true, whatever flag the outer call received.
     */
    static GroupRealmObject update(Realm realm, GroupRealmObject realmObject, GroupRealmObject newObject, Map<RealmObject, RealmObjectProxy> cache) {
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$name(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$name());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$creatorId(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$creatorId());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$organizationId(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$organizationId());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$jabberRoom(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$jabberRoom());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$createdAt(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$createdAt());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$lastOnlineAt(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$lastOnlineAt());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$lastMessageAt(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$lastMessageAt());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$sortOrder(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$sortOrder());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$settingsRaw(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$settingsRaw());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$groupDescription(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$groupDescription());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$pictureUrlString(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$pictureUrlString());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$typeRaw(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$typeRaw());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$isPublic(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$isPublic());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$publicTypeRaw(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$publicTypeRaw());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$isAnnouncementsOnly(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$isAnnouncementsOnly());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$maxUsers(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$maxUsers());
            ((GroupRealmObjectRealmProxyInterface) realmObject).realmSet$spotsLeft(((GroupRealmObjectRealmProxyInterface) newObject).realmGet$spotsLeft());
        RealmList<UserRealmObject> usersList = ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$users();
        RealmList<UserRealmObject> usersRealmList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$users();
        // Cleared before the null check, so a null list on newObject leaves this row's users list
        // empty.
        usersRealmList.clear();
        if (usersList != null) {
            for (int i = 0; i < usersList.size(); i++) {
                UserRealmObject usersItem = usersList.get(i);
                UserRealmObject cacheusers = (UserRealmObject) cache.get(usersItem);
                if (cacheusers != null) {
                    usersRealmList.add(cacheusers);
                } else {
                    // Update mode is fixed to true here, so an item whose key already exists
                    // overwrites that row instead of creating a duplicate.
                    usersRealmList.add(UserRealmObjectRealmProxy.copyOrUpdate(realm, usersList.get(i), true, cache));
                }
            }
        }
        RealmList<UserPerGroupInfoRealmObject> usersSpecialInfosList = ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$usersSpecialInfos();
        RealmList<UserPerGroupInfoRealmObject> usersSpecialInfosRealmList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$usersSpecialInfos();
        // Same clear-then-rebuild handling as the users list, applied to usersSpecialInfos.
        usersSpecialInfosRealmList.clear();
        if (usersSpecialInfosList != null) {
            for (int i = 0; i < usersSpecialInfosList.size(); i++) {
                UserPerGroupInfoRealmObject usersSpecialInfosItem = usersSpecialInfosList.get(i);
                UserPerGroupInfoRealmObject cacheusersSpecialInfos = (UserPerGroupInfoRealmObject) cache.get(usersSpecialInfosItem);
                if (cacheusersSpecialInfos != null) {
                    usersSpecialInfosRealmList.add(cacheusersSpecialInfos);
                } else {
                    usersSpecialInfosRealmList.add(UserPerGroupInfoRealmObjectRealmProxy.copyOrUpdate(realm, usersSpecialInfosList.get(i), true, cache));
                }
            }
        }
        RealmList<GroupSettingRealmObject> settingRealmObjectsList = ((GroupRealmObjectRealmProxyInterface) newObject).realmGet$settingRealmObjects();
        RealmList<GroupSettingRealmObject> settingRealmObjectsRealmList = ((GroupRealmObjectRealmProxyInterface) realmObject).realmGet$settingRealmObjects();
        // Same clear-then-rebuild handling as the users list, applied to settingRealmObjects.
        settingRealmObjectsRealmList.clear();
        if (settingRealmObjectsList != null) {
            for (int i = 0; i < settingRealmObjectsList.size(); i++) {
                GroupSettingRealmObject settingRealmObjectsItem = settingRealmObjectsList.get(i);
                GroupSettingRealmObject cachesettingRealmObjects = (GroupSettingRealmObject) cache.get(settingRealmObjectsItem);
                if (cachesettingRealmObjects != null) {
                    settingRealmObjectsRealmList.add(cachesettingRealmObjects);
                } else {
                    settingRealmObjectsRealmList.add(GroupSettingRealmObjectRealmProxy.copyOrUpdate(realm, settingRealmObjectsList.get(i), true, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * A proxy whose row is no longer valid prints "Invalid object" instead of reading cells that
     * can no longer be read. Otherwise each field is printed as {name:value}; link lists are shown
     * only by their size, for example "RealmList<UserRealmObject>[3]", so nested objects are not
     * visited.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("GroupRealmObject = [");
        stringBuilder.append("{identifier:");
        // identifier has no null branch because its column is non-nullable; StringBuilder would
        // print "null" for a null anyway, just as the explicit guards below do.
        stringBuilder.append(realmGet$identifier());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(realmGet$name() != null ? realmGet$name() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{creatorId:");
        stringBuilder.append(realmGet$creatorId() != null ? realmGet$creatorId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{organizationId:");
        stringBuilder.append(realmGet$organizationId() != null ? realmGet$organizationId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{jabberRoom:");
        stringBuilder.append(realmGet$jabberRoom() != null ? realmGet$jabberRoom() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createdAt:");
        stringBuilder.append(realmGet$createdAt() != null ? realmGet$createdAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastOnlineAt:");
        stringBuilder.append(realmGet$lastOnlineAt() != null ? realmGet$lastOnlineAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastMessageAt:");
        stringBuilder.append(realmGet$lastMessageAt() != null ? realmGet$lastMessageAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sortOrder:");
        stringBuilder.append(realmGet$sortOrder());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{settingsRaw:");
        stringBuilder.append(realmGet$settingsRaw() != null ? realmGet$settingsRaw() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{groupDescription:");
        stringBuilder.append(realmGet$groupDescription() != null ? realmGet$groupDescription() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pictureUrlString:");
        stringBuilder.append(realmGet$pictureUrlString() != null ? realmGet$pictureUrlString() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{typeRaw:");
        stringBuilder.append(realmGet$typeRaw() != null ? realmGet$typeRaw() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isPublic:");
        stringBuilder.append(realmGet$isPublic());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{publicTypeRaw:");
        stringBuilder.append(realmGet$publicTypeRaw() != null ? realmGet$publicTypeRaw() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isAnnouncementsOnly:");
        stringBuilder.append(realmGet$isAnnouncementsOnly());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{maxUsers:");
        stringBuilder.append(realmGet$maxUsers());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{spotsLeft:");
        stringBuilder.append(realmGet$spotsLeft());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{users:");
        stringBuilder.append("RealmList<UserRealmObject>[").append(realmGet$users().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{usersSpecialInfos:");
        stringBuilder.append("RealmList<UserPerGroupInfoRealmObject>[").append(realmGet$usersSpecialInfos().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{settingRealmObjects:");
        stringBuilder.append("RealmList<GroupSettingRealmObject>[").append(realmGet$settingRealmObjects().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the file path, table name and row index, the same three values equals compares, so
     * equal proxies produce equal hashes. With the 17 and 31 constants the result is 31*(31*(31*17
     * + pathHash) + tableHash) + folded index; a row index of 5 folds to 5. It reads realm and
     * row, so both must already be assigned.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR-ing its upper 32 bits onto the lower 32, so
        // indices that differ only in their upper bits still tend to hash differently.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly this proxy class, so a standalone GroupRealmObject is never equal to a
        // proxy, even with identical field values.
        if (o == null || getClass() != o.getClass()) return false;

        GroupRealmObjectRealmProxy aGroupRealmObject = (GroupRealmObjectRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aGroupRealmObject.realm.getPath();
        // Comparing by file path means two proxies of the same row obtained from different Realm
        // instances on one file are equal, unlike the reference comparison the list setters use.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aGroupRealmObject.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Within one file and table, the row index alone decides equality; the field values
        // themselves are never compared.
        if (row.getIndex() != aGroupRealmObject.row.getIndex()) return false;

        return true;
    }

}
