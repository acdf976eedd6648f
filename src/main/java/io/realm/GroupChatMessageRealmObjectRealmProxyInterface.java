/*
 * Declares a realmGet$ and realmSet$ pair for each of fourteen stored message fields. Each getter
 * returns the same type its setter takes, and eleven of the fields are plain Strings.
 */
package io.realm;

public interface GroupChatMessageRealmObjectRealmProxyInterface {
    public String realmGet$identifier();
    public void realmSet$identifier(String value);
    public String realmGet$serverId();
    public void realmSet$serverId(String value);
    public String realmGet$serverUrl();
    public void realmSet$serverUrl(String value);
    public String realmGet$localUrl();
    public void realmSet$localUrl(String value);
    public String realmGet$roomJid();
    public void realmSet$roomJid(String value);
    public String realmGet$senderId();
    public void realmSet$senderId(String value);
    public String realmGet$senderName();
    public void realmSet$senderName(String value);
    public String realmGet$body();
    public void realmSet$body(String value);
    public String realmGet$mediaTypeRaw();
    public void realmSet$mediaTypeRaw(String value);
    /**
     * The three date accessors use the Long wrapper rather than a primitive long, so each date
     * field can hold null as well as a number.
     */
    public Long realmGet$sentDate();
    public void realmSet$sentDate(Long value);
    public Long realmGet$readDate();
    public void realmSet$readDate(Long value);
    public Long realmGet$deliveredDate();
    public void realmSet$deliveredDate(Long value);
    public String realmGet$deliveryStatusRaw();
    public void realmSet$deliveryStatusRaw(String value);
    public String realmGet$readStatusRaw();
    public void realmSet$readStatusRaw(String value);
}
