/*
 * Immutable pair of a group id and a Smack ChatState, fixed by the constructor and read through
 * the two getters.
 */
package co.pridania.thebudapp.model;

import com.belravan.client.sdk.dataobjects.group.GroupId;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Body of "SdkGroupChatStateChange": the user's typing state in a group's chat.
 */
public class ChatStateInfo {
    private final GroupId mGroupId;
    private final ChatState mChatState;

    public ChatStateInfo(GroupId groupId, ChatState chatState) {
        mGroupId = groupId;
        mChatState = chatState;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }

    public ChatState getChatState() {
        return mChatState;
    }
}
