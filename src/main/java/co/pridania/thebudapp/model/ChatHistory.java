/*
 * Immutable value: all three fields are final and set once by the constructor, naming the group
 * both by its GroupId and by its chat room string, plus an offset.
 */
package co.pridania.thebudapp.model;

import com.belravan.client.sdk.dataobjects.group.GroupId;

/**
 * Body of "SdkGroupChatLoadHistoryMessage": the room whose older messages are wanted.
 */
public class ChatHistory {
    private final GroupId mGroupId;
    private final String mJabberRoom;
    private final int mOffset;

    public ChatHistory(GroupId groupId, String jabberRoom, int offset) {
        mGroupId = groupId;
        mJabberRoom = jabberRoom;
        mOffset = offset;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }

    public String getJabberRoom() {
        return mJabberRoom;
    }

    public int getOffset() {
        return mOffset;
    }
}
