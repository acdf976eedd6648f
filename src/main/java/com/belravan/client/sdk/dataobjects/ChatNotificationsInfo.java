/*
 * Tracks one pending chat notification: the chat group ids it covers, their new-message count, a
 * group name, the notification id and when it was last shown. The same state moves three ways:
 * into and out of a Realm record (setupRealmObject and the realmObject constructor), across a
 * Parcel (writeToParcel and CREATOR), and back to defaults through reset. The message count and
 * the id list then decide the notification text and whether a sound plays.
 */
package com.belravan.client.sdk.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belravan.client.sdk.internal.realm.chat.ChatNotificationsInfoRealmObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatNotificationsInfo implements Parcelable {
    /**
     * Marks that no notification id has been assigned; the no-argument constructor and reset both
     * return the object to it.
     */
    public static int DEFAULT_NOTIFICATION_ID = -1;

    private List<String> chatGroupIds;
    private int groupNewMessages;
    private String groupName;
    private int notificationId;
    private long lastNotificationShowTimeMillis;
    /**
     * Neither setupRealmObject nor the Realm constructor carries this flag, so after a Realm round
     * trip it is false; only the Parcel path keeps it.
     */
    private boolean hadNewMessages1toManyChange;

    public ChatNotificationsInfo() {
        chatGroupIds = new ArrayList<String>();
        notificationId = DEFAULT_NOTIFICATION_ID;
    }

    /**
     * Returns the live list, not a copy; CREATOR fills this instance directly and reset clears it
     * in place, so callers holding the list see those changes.
     */
    public List<String> getChatGroupIds() {
        return chatGroupIds;
    }

    public void setChatGroupIds(List<String> chatGroupIds) {
        this.chatGroupIds = chatGroupIds;
    }

    public int getGroupNewMessages() {
        return groupNewMessages;
    }

    public void setGroupNewMessages(int groupNewMessages) {
        this.groupNewMessages = groupNewMessages;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public long getLastNotificationShowTimeMillis() {
        return lastNotificationShowTimeMillis;
    }

    public void setLastNotificationShowTimeMillis(long lastNotificationShowTimeMillis) {
        this.lastNotificationShowTimeMillis = lastNotificationShowTimeMillis;
    }

    public boolean hadNewMessages1toManyChange() {
        return hadNewMessages1toManyChange;
    }

    public void setHadNewMessages1toManyChange(boolean hadNewMessages1toManyChange) {
        this.hadNewMessages1toManyChange = hadNewMessages1toManyChange;
    }

    /**
     * Wraps the split result in a new ArrayList because Arrays.asList is fixed-size, and reset and
     * later Parcel reads need a list they can modify.
     */
    public ChatNotificationsInfo(ChatNotificationsInfoRealmObject realmObject) {
        if (TextUtils.isEmpty(realmObject.getChatGroupIds())) {
            this.chatGroupIds = new ArrayList<String>();
        } else {
            // Ids are stored as one ';'-joined string, and the regex also trims spaces around each
            // ';'. An id containing ';' comes back as two ids, and an empty stored string gives
            // an empty list.
            this.chatGroupIds = new ArrayList<String>(Arrays.asList(realmObject.getChatGroupIds().split("\\s*;\\s*")));
        }
        this.groupNewMessages = realmObject.getGroupNewMessages();
        this.groupName = realmObject.getGroupName();
        this.notificationId = realmObject.getNotificationId();
        this.lastNotificationShowTimeMillis = realmObject.getLastNotificationShowTimeMillis();
    }

    public void setupRealmObject(ChatNotificationsInfoRealmObject realmObject, Realm realm) {
        // Joins with ";" so the Realm constructor's split restores the list; ids "a" and "b" are
        // stored as "a;b".
        realmObject.setChatGroupIds(TextUtils.join(";", chatGroupIds));
        realmObject.setGroupNewMessages(groupNewMessages);
        realmObject.setGroupName(groupName);
        realmObject.setNotificationId(notificationId);
        realmObject.setLastNotificationShowTimeMillis(lastNotificationShowTimeMillis);
    }

    /**
     * Returns null when no custom text applies: zero ids, or one id with at most one new message.
     * One id with groupNewMessages 4 and name "Team" gives New updates on "Team"; three ids give
     * "New messages on 3 chats" whatever the count.
     */
    public String customNotificationMessage() {
        String message = null;

        int chatsNumber = chatGroupIds.size();
        if (chatsNumber == 1 && groupNewMessages > 1) {
            message = "New updates on \"" + groupName + "\"";
        } else if (chatsNumber > 1) {
            message = "New messages on " + chatsNumber + " chats";
        }

        return message;
    }

    /**
     * True only for exactly one new message, so a count of 0 or 2 stays silent.
     */
    public boolean shouldPlaySound() {
        return groupNewMessages == 1;
    }

    /**
     * Clears the list in place rather than replacing it, so references taken from getChatGroupIds
     * stay tied to this object.
     */
    public void reset() {
        chatGroupIds.clear();
        groupName = null;
        groupNewMessages = 0;
        notificationId = DEFAULT_NOTIFICATION_ID;
        lastNotificationShowTimeMillis = 0;
        hadNewMessages1toManyChange = false;
    }

    public static final Parcelable.Creator<ChatNotificationsInfo> CREATOR = new Parcelable.Creator<ChatNotificationsInfo>() {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other misaligns every later read.
        public ChatNotificationsInfo createFromParcel(Parcel p) {
            ChatNotificationsInfo chatNotificationsInfo = new ChatNotificationsInfo();
            // Fills the empty list that the no-argument constructor created.
            p.readStringList(chatNotificationsInfo.getChatGroupIds());
            chatNotificationsInfo.setGroupNewMessages(p.readInt());
            chatNotificationsInfo.setGroupName(p.readString());
            chatNotificationsInfo.setNotificationId(p.readInt());
            chatNotificationsInfo.setLastNotificationShowTimeMillis(p.readLong());
            // writeValue boxes the boolean, so readValue returns a Boolean that is unboxed by the
            // setter.
            chatNotificationsInfo.setHadNewMessages1toManyChange((Boolean)p.readValue(Boolean.class.getClassLoader()));

            return chatNotificationsInfo;
        }

        public ChatNotificationsInfo[] newArray(int size) {
            return new ChatNotificationsInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(chatGroupIds);
        dest.writeInt(groupNewMessages);
        dest.writeString(groupName);
        dest.writeInt(notificationId);
        dest.writeLong(lastNotificationShowTimeMillis);
        dest.writeValue(hadNewMessages1toManyChange);
    }
}
