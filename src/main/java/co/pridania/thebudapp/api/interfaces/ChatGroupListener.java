/*
 * Declares the callbacks a chat view implements for one group's chat. It receives connection and
 * availability flags, lists of ChatMessage tied to a GroupId, single messages that were delivered,
 * failed or received, resend results, media progress, proximity changes and user state updates.
 */
package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.MediaProgress;
import com.belravan.client.sdk.dataobjects.chat.ResendMessageInfo;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import java.util.List;

public interface ChatGroupListener {
    void connectionSate(boolean isClientAvailable);
    void connectFailed(boolean isAvilable);
    void history(List<ChatMessage> mass, GroupId groupId);
    void historyMore(List<ChatMessage> mass, GroupId groupId);
    void chatHistoryLoadFailed();
    void  resendSucceed(ResendMessageInfo message);
    void joinOneToOneGroup(SdkGroup group);
    /**
     * Both messageDelivered and failedToSend receive the whole ChatMessage, even though the
     * parameter is named id.
     */
    void messageDelivered(ChatMessage id);
    void failedToSend(ChatMessage id);
    void messageReceived(ChatMessage chatMessage);
    void messageMore(List<ChatMessage> mass, GroupId groupId);
    void mediaProgress(MediaProgress mediaProgress);
    void proximitySensor(boolean proximity);
    void userStateUpdate(ChatMessage chatMessage);
}
