/*
 * Declares a realmGet$ and realmSet$ pair for each of six stored fields, and each getter returns
 * the type its setter takes.
 */
package io.realm;

public interface ChatNotificationsInfoRealmObjectRealmProxyInterface {
    public String realmGet$identifier();
    public void realmSet$identifier(String value);
    public String realmGet$chatGroupIds();
    public void realmSet$chatGroupIds(String value);
    /**
     * The two int fields and the long field are primitives, so unlike the String fields they
     * cannot hold null.
     */
    public int realmGet$notificationId();
    public void realmSet$notificationId(int value);
    public int realmGet$groupNewMessages();
    public void realmSet$groupNewMessages(int value);
    public long realmGet$lastNotificationShowTimeMillis();
    public void realmSet$lastNotificationShowTimeMillis(long value);
    public String realmGet$groupName();
    public void realmSet$groupName(String value);
}
