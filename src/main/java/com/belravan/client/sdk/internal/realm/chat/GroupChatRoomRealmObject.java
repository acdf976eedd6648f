package com.belravan.client.sdk.internal.realm.chat;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a group's chat room: the group identifier and the jabber room it chats in.
 */
public class GroupChatRoomRealmObject extends RealmObject {

    @PrimaryKey
    private String identifier;
    private String jabberRoom;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getJabberRoom() {
        return jabberRoom;
    }

    public void setJabberRoom(String jabberRoom) {
        this.jabberRoom = jabberRoom;
    }
}
