/*
 * Describes one group chat room: the group id, the XMPP room JID, a display name, the joining user
 * and its messages. It can be built from a Group plus a user id, from a Realm row, or as a copy of
 * another room. Identity depends only on the group id, so rooms with different names or JIDs still
 * compare equal when their ids match.
 */
package com.belravan.client.sdk.dataobjects.chat;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject;

import java.util.List;

public class GroupChatRoom {

    private GroupId groupId;
    private String roomJID;
    private String name;
    private User joiningUser;
    private List<ChatMessage> chatMessages;

    @Override
    public int hashCode() {
        // A null group id hashes to 1; all such rooms also compare equal in equals.
        int result = groupId != null ? groupId.hashCode() : 1;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupChatRoom that = (GroupChatRoom) o;

        // Compares only groupId, which keeps hashCode and equals consistent.
        return groupId != null ? groupId.equals(that.groupId) : that.groupId == null;

    }

    //Getters and setters

    public GroupId getGroupId() {
        return groupId;
    }

    public void setGroupId(GroupId groupId) {
        this.groupId = groupId;
    }

    public String getRoomJID() {
        return roomJID;
    }

    public void setRoomJID(String roomJID) {
        this.roomJID = roomJID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getJoiningUser() {
        return joiningUser;
    }

    public void setJoiningUser(User joiningUser) {
        this.joiningUser = joiningUser;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    /**
     * Copies only the identifier and jabber room; name, joining user and messages stay null.
     */
    public static GroupChatRoom toGroupChatRoom(GroupChatRoomRealmObject groupChatRoomRealmObject) {
        GroupChatRoom groupChatRoom = new GroupChatRoom(new GroupId(groupChatRoomRealmObject.getIdentifier()));
        groupChatRoom.setRoomJID(groupChatRoomRealmObject.getJabberRoom());
        return groupChatRoom;
    }

    //Constructor

    public GroupChatRoom(GroupId groupId) {
        this.groupId = groupId;
    }

    public GroupChatRoom(Group group, UserId userId) {
        // Wraps the group's identifier in a new GroupId instead of sharing the group's object.
        this.groupId = new GroupId(group.getGroupId().getIdentifier());
        this.roomJID = group.getJabberRoom();
        this.name = group.getName();
        // The joining user is whatever the group returns for this user id.
        this.joiningUser = group.userInGroupById(userId);
    }

    /**
     * Requires the source room to have a group id and a joining user, since both are dereferenced.
     * The message list is not copied.
     */
    public GroupChatRoom(GroupChatRoom room) {
        this.groupId = new GroupId(room.getGroupId().getIdentifier());
        this.roomJID = room.getRoomJID();
        this.name = room.getName();
        this.joiningUser = new User(room.getJoiningUser());
    }
}
