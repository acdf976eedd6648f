/*
 * Summarizes what a user missed in a group: either a count of missed messages or the id of the
 * last seen message, plus the latest message. getMetadata flattens this into a key/value map under
 * the metadata* keys.
 */
package com.belravan.client.sdk.dataobjects.chat;

import com.google.common.collect.ImmutableMap;

public class GroupMissedMessagesMetadata {

    public static final String LAST_MISSED_MESSAGE_ID = "metadataLastMissedMessageId";
    public static final String LAST_MISSED_MESSAGE_TEXT = "metadataLastMissedMessageText";
    public static final String LAST_SEEN_MESSAGE_ID = "metadataLastSeenMessageId";
    public static final String LAST_MISSED_MESSAGE_SENDER_NAME = "metadataLastMissedMessageSenderName";

    /**
     * Stays -1 when the object is built from a last-seen id, so -1 means no count was supplied.
     */
    private int missedMessagesCount = -1;
    private String lastSeenMessageId;
    private ChatMessage lastMessage;

    public GroupMissedMessagesMetadata(int missedMessagesCount, ChatMessage lastMessage) {
        this.missedMessagesCount = missedMessagesCount;
        this.lastMessage = lastMessage;
    }

    public GroupMissedMessagesMetadata(String lastSeenMessageId, ChatMessage lastMessage) {
        this.lastSeenMessageId = lastSeenMessageId;
        this.lastMessage = lastMessage;
    }

    //Getters and setters

    public int getMissedMessagesCount() {
        return missedMessagesCount;
    }

    public String getLastSeenMessageId() {
        return lastSeenMessageId;
    }

    public void setLastSeenMessageId(String lastSeenMessageId) {
        this.lastSeenMessageId = lastSeenMessageId;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Each put into an ImmutableMap must be non-null, so a lastMessage with a null body or sender
     * name makes this throw. Keys are added only for the parts that are present; with neither
     * part, the map is empty.
     */
    public ImmutableMap<String, Object> getMetadata() {
        ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.builder();
        String lastMissedMessagesId;
        String lastMissedMessagesText;
        String lastMissedMessageSenderName;
        if (lastMessage != null) {
            // The server id is preferred. Example: serverId "3_abc" is reported as "3_abc", while
            // an empty server id falls back to the local id.
            if (lastMessage.hasValidServerId()) {
                lastMissedMessagesId = lastMessage.getServerId();
            } else {
                lastMissedMessagesId = lastMessage.getId();
            }
            lastMissedMessagesText = lastMessage.getBody();
            lastMissedMessageSenderName = lastMessage.getSenderName();
            mapBuilder.put(LAST_MISSED_MESSAGE_ID, lastMissedMessagesId)
                    .put(LAST_MISSED_MESSAGE_TEXT, lastMissedMessagesText)
                    .put(LAST_MISSED_MESSAGE_SENDER_NAME, lastMissedMessageSenderName);
        }
        if (lastSeenMessageId != null) {
            mapBuilder.put(LAST_SEEN_MESSAGE_ID, lastSeenMessageId);
        }
        return mapBuilder.build();
    }
}
