package co.pridania.thebudapp.model;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.GroupId;

/**
 * Body of the resend and re-download chat notifications: the message and its group.
 */
public class ResendMessage {
    private final ChatMessage mChatMessage;
    private final GroupId mGroupId;

    public ResendMessage(ChatMessage chatMessage, GroupId groupId) {
        mChatMessage = chatMessage;
        mGroupId = groupId;
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }
}
