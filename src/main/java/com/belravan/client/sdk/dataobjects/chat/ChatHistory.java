/*
 * Holds one group's chat messages. The group is fixed when the object is built, while the message
 * list is set afterwards and stays null until setMessages is called.
 */
package com.belravan.client.sdk.dataobjects.chat;

import com.belravan.client.sdk.dataobjects.group.GroupId;

import java.util.List;

/**
 * A page of a group's chat history.
 */
public class ChatHistory {

    private final GroupId groupId;
    private List<ChatMessage> messages;

    public ChatHistory(GroupId groupId) {
        this.groupId = groupId;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }
}
