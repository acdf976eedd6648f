package com.belravan.client.sdk.internal.modules.chat;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.puremvc.java.multicore.interfaces.IFacade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * PureMVC proxy registered under NAME that forwards chat operations to XMPPStreamFSMProxy. The
 * facade is held only weakly.
 */
public class XMPPChatProxy extends Proxy {
    public static final String NAME = "XMPPChatProxy";

    private Logger mLogger = new Logger(this);

    private XMPPStreamFSMProxy streamFSMProxy;
    private WeakReference<IFacade> facadeWeakReference;
    private final AtomicBoolean isConnectionStarted = new AtomicBoolean();
    private ChatMediaProxy mChatMediaProxy;

    /**
     * @param myJID jid of user
     * @param password password of user
     */
    public XMPPChatProxy(final IFacade facade, final String myJID, final String password, final String hostName) {
        super(NAME);

        facadeWeakReference = new WeakReference<IFacade>(facade);
        // The stream proxy receives this instance as a back-reference.
        streamFSMProxy = new XMPPStreamFSMProxy(facade, this, myJID, password, hostName);
        // ChatMediaProxy is looked up once here, so a proxy registered later is not seen.
        mChatMediaProxy = (ChatMediaProxy) facadeWeakReference.get().retrieveProxy("ChatMediaProxy");
    }

    public GroupChatRoom activeGroupChatRoom(GroupId groupId) {
        return streamFSMProxy.activeGroupChatRoom(groupId);
    }

    /**
     * connect to XMPP server
     */
    public void connect() {
        // The flag is set before connecting, so it is already true while connect runs.
        isConnectionStarted.set(true);
        streamFSMProxy.connect();
    }

    /**
     * disconnect from XMPP server
     */
    public void disconnect() {
        streamFSMProxy.disconnect();
    }

    /**
     * disconnect from XMPP server
     */
    public void disconnectAndReset() {
        streamFSMProxy.disconnectAndReset();
    }

    /**
     * Stream can be C&C correctly if initialization was finished correctly and XmppTCPConnection wasn't remove (null)
     * by disconnectAndReset() method.
     * @return true if stream have to be restarted and false if stream does not need to be restarted.
     */
    public boolean streamHasToBeRestarted() {
        // A stream proxy whose connection is null needs restarting. Without a stream proxy, false
        // is returned.
        return streamFSMProxy != null && streamFSMProxy.getXMPPTCPConnection() == null;
    }

    public boolean isStreamConnected() {
        boolean connected;
        // A null connection throws here, and that is reported as not connected.
        try {
            connected = streamFSMProxy.getXMPPTCPConnection().isConnected();
        } catch (final Exception e) {
            mLogger.d("exception on getting isStreamConnected: " + e);
            connected = false;
        }
        return connected;
    }

    public void reinitializeStreamConnection(final boolean needDisconnect) {
        streamFSMProxy.reinitializeStreamConnection(needDisconnect);
    }

    /**
     * be joined to group chat with name roomId
     * @param room room id, uses as chat room name in XMPP
     */
    public void joinToGroupChatRoom(GroupChatRoom room) {
        streamFSMProxy.joinRoom(room, true);
    }

    /**
     * leave group chat
     * @param groupId room id, uses as chat room name in XMPP
     */
    public void leaveGroupChat(GroupId groupId) {
        // The room passed on carries only the group id.
        GroupChatRoom chatRoom = new GroupChatRoom(groupId);
        streamFSMProxy.leaveRoom(chatRoom);
    }

    /**
     * this need call, when App has come to Foreground,
     * used to notify is current user online
     */
    public void goOnline() {
        streamFSMProxy.goOnline();
    }

    /**
     * this need call, when App has come to Background,
     * used to notify is current user online
     */
    public void goOffline() {
        streamFSMProxy.goOffline();
    }

    /**
     * send message to the Group Chat
     * @param groupId
     * @param msg
     */
    public void sendMessage(GroupId groupId, final String msg) {
        streamFSMProxy.sendMessage(groupId, msg);
    }

    /**
     * send Media Message to the Group Chat
     * @param mediaMessage
     */
    public void sendMediaMessage(MediaMessage mediaMessage) {
        streamFSMProxy.sendMediaMessage(mediaMessage);
    }

    /**
     * send Media Message to the Group Chat
     * @param groupId
     * @param chatPhoto
     */
    public void sendMediaMessage(GroupId groupId, ChatMedia chatPhoto) {
        streamFSMProxy.sendMediaMessage(groupId, chatPhoto);
    }


    public void updateMediaMessage(GroupId groupId, ChatMessage chatMessage) {
        streamFSMProxy.updateMediaMessage(groupId, chatMessage);
    }

    /**
     * re-download Media Message of the Group Chat
     * @param groupId
     * @param chatMessage
     */
    public void reDownloadMediaMessage(GroupId groupId, ChatMessage chatMessage) {
        streamFSMProxy.reDownloadMediaMessage(groupId, chatMessage);
    }

    /**
     * resend ChatMessage to the Group Chat
     * @param groupId
     * @param chatMessage
     */
    public void resendChatMessage(GroupId groupId, ChatMessage chatMessage) {
        streamFSMProxy.resendChatMessage(groupId, chatMessage);
    }

    /**
     * @param count - number of messages which user want to obtain
     * @param groupId - group id which should be used for messages loading
     */
    public void loadHistory(final GroupId groupId, final int count, final CachedHistoryLoadingListener listener) {
        streamFSMProxy.loadHistory(groupId, count, listener);
    }

    /**
     * trigger which is used to send user chat chatstates (Typing, Paused others)
     */
    public void sendUserState(GroupId groupId, ChatState chatState) {
        // The chat state travels wrapped in a ChatMessage.
        ChatMessage chatMessage = new ChatMessage(chatState);
        streamFSMProxy.sendUserState(groupId, chatMessage);
    }

    public void mediaMessageReceived(GroupId groupId, ChatMessage chatMessage) {
        streamFSMProxy.mediaMessageReceived(groupId, chatMessage);
    }

    public void mediaMessageFailReceived(GroupId groupId, ChatMessage chatMessage) {
        // Takes the same path as failedUpload below.
        streamFSMProxy.failedUpload(groupId, chatMessage);
    }

    public void failedUpload(GroupId groupId, ChatMessage chatMessage) {
        streamFSMProxy.failedUpload(groupId, chatMessage);
    }

    /**
     * @param rooms - chat rooms whose history should be loaded.
     */
    public void loadOOBHistoryForRooms(final List<GroupChatRoom> rooms) {
        streamFSMProxy.loadOOBHistoryForRooms(rooms);
    }

    public int getLoadOOBHistoryTasksSize() {
        // The count of OOB history loading tasks currently held by the stream proxy.
        return streamFSMProxy.getLoadingOOBHistoryTasks().size();
    }

    public void cancelAllOOBHistoryLoadingOperations() {
        streamFSMProxy.cancelAllOOBHistoryLoadingOperations();
    }


    /**
     * Receives the history loaded from the cache for loadHistory.
     */
    public interface CachedHistoryLoadingListener {
        void onCachedHistoryLoaded(List<ChatMessage> chatHistory);
    }
}
