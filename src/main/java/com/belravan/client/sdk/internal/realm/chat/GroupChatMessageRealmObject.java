/*
 * Realm model for one group chat message keyed by identifier, with body, sender, room, three
 * timestamps, two status strings, media URLs, media type and a server id. Public getters and
 * setters delegate to realmGet$/realmSet$ accessors. Unmanaged instances keep values in the Java
 * fields, and Realm's managed proxy subclass overrides the accessors to read and write the stored
 * row, so code must go through them.
 */
package com.belravan.client.sdk.internal.realm.chat;

import io.realm.GroupChatMessageRealmObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GroupChatMessageRealmObject extends RealmObject implements GroupChatMessageRealmObjectRealmProxyInterface {

    /**
     * Primary key that Realm keeps unique among stored messages; it is a separate field from
     * serverId.
     */
    @PrimaryKey
    private String identifier;

    private String body;
    private String senderId;
    private String senderName;
    private String roomJid;

    /**
     * Boxed Long rather than long, so each date may be null; assigning a null getter result to a
     * long throws NullPointerException on unboxing.
     */
    private Long sentDate;
    private Long deliveredDate;
    private Long readDate;

    /**
     * Kept as plain strings, so any text a caller sets is stored as is; this class maps none of
     * them to a type.
     */
    private String deliveryStatusRaw;
    private String readStatusRaw;

    private String localUrl;
    private String serverUrl;
    private String mediaTypeRaw;
    private String serverId;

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

    public String getBody() {
        return realmGet$body();
    }

    public void setBody(String body) {
        realmSet$body(body);
    }

    public String getSenderId() {
        return realmGet$senderId();
    }

    public void setSenderId(String senderId) {
        realmSet$senderId(senderId);
    }

    public String getRoomJid() {
        return realmGet$roomJid();
    }

    public void setRoomJid(String roomJid) {
        realmSet$roomJid(roomJid);
    }

    public Long getSentDate() {
        return realmGet$sentDate();
    }

    /**
     * Accepts null, which leaves the message with no sent date.
     */
    public void setSentDate(Long sentDate) {
        realmSet$sentDate(sentDate);
    }

    public Long getDeliveredDate() {
        return realmGet$deliveredDate();
    }

    public void setDeliveredDate(Long deliveredDate) {
        realmSet$deliveredDate(deliveredDate);
    }

    public Long getReadDate() {
        return realmGet$readDate();
    }

    public void setReadDate(Long readDate) {
        realmSet$readDate(readDate);
    }

    public String getSenderName() {
        return realmGet$senderName();
    }

    public void setSenderName(String senderName) {
        realmSet$senderName(senderName);
    }

    /**
     * Returns the raw string unchanged, or null when it was never set.
     */
    public String getDeliveryStatusRaw() {
        return realmGet$deliveryStatusRaw();
    }

    public void setDeliveryStatusRaw(String deliveryStatusRaw) {
        realmSet$deliveryStatusRaw(deliveryStatusRaw);
    }

    public String getReadStatusRaw() {
        return realmGet$readStatusRaw();
    }

    public void setReadStatusRaw(String readStatusRaw) {
        realmSet$readStatusRaw(readStatusRaw);
    }

    public String getLocalUrl() {
        return realmGet$localUrl();
    }

    public void setLocalUrl(String localUrl) {
        realmSet$localUrl(localUrl);
    }

    public String getServerUrl() {
        return realmGet$serverUrl();
    }

    public void setServerUrl(String serverUrl) {
        realmSet$serverUrl(serverUrl);
    }

    public String getMediaTypeRaw() {
        return realmGet$mediaTypeRaw();
    }

    public void setMediaTypeRaw(String mediaTypeRaw) {
        realmSet$mediaTypeRaw(mediaTypeRaw);
    }

    public String getServerId() {
        return realmGet$serverId();
    }

    public void setServerId(String serverId) {
        realmSet$serverId(serverId);
    }

    /**
     * These accessors read or write the fields directly; they serve unmanaged instances, and the
     * managed proxy overrides each one.
     */
    @Override
    public String realmGet$body() {
        return body;
    }

    @Override
    public Long realmGet$deliveredDate() {
        return deliveredDate;
    }

    @Override
    public String realmGet$deliveryStatusRaw() {
        return deliveryStatusRaw;
    }

    @Override
    public String realmGet$identifier() {
        return identifier;
    }

    @Override
    public String realmGet$localUrl() {
        return localUrl;
    }

    @Override
    public String realmGet$mediaTypeRaw() {
        return mediaTypeRaw;
    }

    @Override
    public Long realmGet$readDate() {
        return readDate;
    }

    @Override
    public String realmGet$readStatusRaw() {
        return readStatusRaw;
    }

    @Override
    public String realmGet$roomJid() {
        return roomJid;
    }

    @Override
    public String realmGet$senderId() {
        return senderId;
    }

    @Override
    public String realmGet$senderName() {
        return senderName;
    }

    /**
     * Returns the boxed value as held, including null.
     */
    @Override
    public Long realmGet$sentDate() {
        return sentDate;
    }

    @Override
    public String realmGet$serverId() {
        return serverId;
    }

    @Override
    public String realmGet$serverUrl() {
        return serverUrl;
    }

    @Override
    public void realmSet$body(String body) {
        this.body = body;
    }

    @Override
    public void realmSet$deliveredDate(Long deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    @Override
    public void realmSet$deliveryStatusRaw(String deliveryStatusRaw) {
        this.deliveryStatusRaw = deliveryStatusRaw;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void realmSet$localUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    @Override
    public void realmSet$mediaTypeRaw(String mediaTypeRaw) {
        this.mediaTypeRaw = mediaTypeRaw;
    }

    @Override
    public void realmSet$readDate(Long readDate) {
        this.readDate = readDate;
    }

    @Override
    public void realmSet$readStatusRaw(String readStatusRaw) {
        this.readStatusRaw = readStatusRaw;
    }

    @Override
    public void realmSet$roomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    @Override
    public void realmSet$senderId(String senderId) {
        this.senderId = senderId;
    }

    @Override
    public void realmSet$senderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * Stores null as given; no default time is filled in.
     */
    @Override
    public void realmSet$sentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    @Override
    public void realmSet$serverId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public void realmSet$serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
