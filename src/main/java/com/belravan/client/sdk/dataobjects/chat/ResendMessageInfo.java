/*
 * Pairs a chat message that failed with the message sent again in its place, both within one
 * group. The group is fixed at construction, and both messages start as null until their setters
 * fill them in, with no check that they belong to that group.
 */
package com.belravan.client.sdk.dataobjects.chat;

import com.belravan.client.sdk.dataobjects.group.GroupId;

/**
 * A chat message that failed and the message sent again in its place.
 */
public class ResendMessageInfo {

    private final GroupId groupId;
    private ChatMessage oldFailedMessage;
    private ChatMessage newSentMessage;

    public ResendMessageInfo(GroupId groupId) {
        this.groupId = groupId;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    public ChatMessage getOldFailedMessage() {
        return oldFailedMessage;
    }

    public void setOldFailedMessage(ChatMessage oldFailedMessage) {
        this.oldFailedMessage = oldFailedMessage;
    }

    public ChatMessage getNewSentMessage() {
        return newSentMessage;
    }

    public void setNewSentMessage(ChatMessage newSentMessage) {
        this.newSentMessage = newSentMessage;
    }
}
