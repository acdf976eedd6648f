/*
 * Realm model for one chat notification record keyed by identifier, holding group ids, a
 * new-message count, a group name, a notification id and the last show time. Each public getter
 * and setter goes through a realmGet$/realmSet$ accessor. On an unmanaged instance these read and
 * write the Java fields, while Realm's managed proxy subclass overrides them to use the database.
 * Callers must therefore use the accessors rather than the fields.
 */
package com.belravan.client.sdk.internal.realm.chat;

import io.realm.ChatNotificationsInfoRealmObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ChatNotificationsInfoRealmObject extends RealmObject
        implements ChatNotificationsInfoRealmObjectRealmProxyInterface {

    /**
     * Realm's primary key, so no two stored records can share a value.
     */
    @PrimaryKey
    private String identifier;

    private String chatGroupIds;
    private int groupNewMessages;
    private String groupName;
    private int notificationId;
    private long lastNotificationShowTimeMillis;

    /**
     * Static, so Realm does not store it as a column; it is one shared value, not per-record data.
     */
    public static String ChatNotificationsInfoUniqueId = "111";

    public String getIdentifier() {
        return realmGet$identifier();
    }

    /**
     * Realm does not allow changing a primary key once the object is managed, so set it before
     * storing.
     */
    public void setIdentifier(String identifier) {
        realmSet$identifier(identifier);
    }

    public String getChatGroupIds() {
        return realmGet$chatGroupIds();
    }

    public void setChatGroupIds(String chatGroupIds) {
        realmSet$chatGroupIds(chatGroupIds);
    }

    /**
     * Primitive int, so an unset count reads 0 rather than null.
     */
    public int getGroupNewMessages() {
        return realmGet$groupNewMessages();
    }

    public void setGroupNewMessages(int groupNewMessages) {
        realmSet$groupNewMessages(groupNewMessages);
    }

    public String getGroupName() {
        return realmGet$groupName();
    }

    public void setGroupName(String groupName) {
        realmSet$groupName(groupName);
    }

    public int getNotificationId() {
        return realmGet$notificationId();
    }

    public void setNotificationId(int notificationId) {
        realmSet$notificationId(notificationId);
    }

    public long getLastNotificationShowTimeMillis() {
        return realmGet$lastNotificationShowTimeMillis();
    }

    public void setLastNotificationShowTimeMillis(long lastNotificationShowTimeMillis) {
        realmSet$lastNotificationShowTimeMillis(lastNotificationShowTimeMillis);
    }

    /**
     * Plain field access used while the object is unmanaged; the managed proxy replaces each of
     * these accessors.
     */
    @Override
    public String realmGet$chatGroupIds() {
        return chatGroupIds;
    }

    @Override
    public String realmGet$groupName() {
        return groupName;
    }

    @Override
    public int realmGet$groupNewMessages() {
        return groupNewMessages;
    }

    @Override
    public String realmGet$identifier() {
        return identifier;
    }

    @Override
    public long realmGet$lastNotificationShowTimeMillis() {
        return lastNotificationShowTimeMillis;
    }

    @Override
    public int realmGet$notificationId() {
        return notificationId;
    }

    @Override
    public void realmSet$chatGroupIds(String chatGroupIds) {
        this.chatGroupIds = chatGroupIds;
    }

    @Override
    public void realmSet$groupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public void realmSet$groupNewMessages(int groupNewMessages) {
        this.groupNewMessages = groupNewMessages;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void realmSet$lastNotificationShowTimeMillis(long lastNotificationShowTimeMillis) {
        this.lastNotificationShowTimeMillis = lastNotificationShowTimeMillis;
    }

    @Override
    public void realmSet$notificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
