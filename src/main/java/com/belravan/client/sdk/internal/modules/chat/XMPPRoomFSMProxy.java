/*
 * Runs one group chat room over XMPP multi-user chat for a state machine context: the context
 * calls the overridden and public hooks here, and the private event methods at the end feed events
 * back into it. Joining happens on a worker thread that creates the MultiUserChat, attaches
 * message and presence listeners and asks for history since a computed date. Incoming stanzas then
 * pass through the message listener, which merges them with the room's in-memory list and the chat
 * database, collects history pages and tracks delivery of the user's own messages. Outgoing
 * messages share one in-flight slot and a lock-guarded queue, and the slot is freed when the
 * server echoes or rejects the message. Older pages combine database reads with server requests
 * keyed by per-message read counters, and every result reaches the SDK as a facade notification.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.chat.ChatHistory;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.chat.ResendMessageInfo;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.ApiUtil;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.SdkUtils;
import com.belravan.client.sdk.internal.UserNotificationsProxy;
import com.belravan.client.sdk.internal.modules.chat.extensions.HistoryWithPaginationElement;
import com.belravan.client.sdk.util.Logger;
import com.belravan.client.sdk.util.LoggerPrintStream;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jxmpp.util.XmppDateTime;
import org.puremvc.java.multicore.interfaces.IFacade;

/**
 * One instance serves one GroupChatRoom; the facade and the stream proxy are held only weakly, so
 * every use goes through get() and looks proxies up again by their registered names.
 */
public class XMPPRoomFSMProxy implements IXMPPRoomFSMProxy {
    /**
     * logging support
     */
    private Logger mLogger = new Logger(this);
    /**
     * Bound to the main looper; the join thread and the XMPP listener callbacks post state machine
     * events, queue advancement and user notification processing through it so those steps run on
     * the main thread.
     */
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private WeakReference<IFacade> facadeWeakReference;
    private WeakReference<XMPPStreamFSMProxy> streamFSMProxyWeakReference;
    private GroupChatRoom chatRoom;
    /**
     * FSM context
     */
    private XMPPRoomFSMContext _fsm;
    private MMessageListener mMessageListener;
    private MPresenceListener mPresenceListener;
    /**
     * Set once in the constructor from the joining user; compared with sender IDs to drop the
     * user's own typing states and to keep read receipts for incoming messages only.
     */
    private String currentUserId = "";
    /**
     * Nickname built once from the joining user and passed to every join and rejoin call.
     */
    private String currentUserNickName = null;
    /**
     * Holds the pending registration HTTP call so cancelRegisterToMessaging can cancel it through
     * ApiUtil.
     */
    private final AtomicReference<Call> registerToMessagingCall = new AtomicReference<>();
    /**
     * -1 means no SENDING message was found when the start date was computed; otherwise the index
     * one before the first SENDING message, or 0 when that message is first. After the initial
     * history arrives, messages from this index on are checked for stale sends.
     */
    private final AtomicInteger historyStartingMessageIndex = new AtomicInteger(-1);
    /**
     * The since date sent with the join history request; null means it has not been computed yet,
     * and joinToRoom computes it before starting the join thread.
     */
    private final AtomicReference<Date> historyStartingDate = new AtomicReference<>();
    /**
     * While set, joinToRoom starts no join thread; it is cleared when the cached page callback
     * finishes.
     */
    private final AtomicBoolean isLoadingCachedHistory = new AtomicBoolean();
    /**
     * Makes the cached history callback drop its result; reset at the start of every cached load
     * and every join.
     */
    private final AtomicBoolean isCurrentHistoryLoadingCancelled = new AtomicBoolean();
    /**
     * True from joinToRoom until onJoinedRoom or a cancel; rejoin and the registration callback
     * consult it before acting.
     */
    private final AtomicBoolean shouldJoinToRoom = new AtomicBoolean();
    private final AtomicBoolean shouldReloadRoom = new AtomicBoolean();
    /**
     * Message id carried by the end-of-history marker; when non-empty, completing the initial
     * history sends a read receipt. Kept as an empty string rather than null.
     */
    private String lastHistoryMessageId = "";
    /**
     * Only counted and reset here; canRetryJoin does not read it.
     */
    private int joinRetriesCounter;

    /**
     * True while the join history is streaming in, set by onStartJoiningToRoom and cleared when
     * the end-of-history marker completes the load or the join stops.
     */
    private final AtomicBoolean loadingChatHistory = new AtomicBoolean();
    /**
     * True while a paged request for older messages is outstanding; blocks nothing itself but
     * changes how the listener files each incoming message.
     */
    private final AtomicBoolean loadingMoreChatHistory = new AtomicBoolean();
    private ChatMediaProxy mChatMediaProxy;
    private MultiUserChat xmppChat;
    /**
     * A history load completes when both this flag is set by the end marker and
     * lastReceivedMessageId has been cleared by accumulateMessages.
     */
    private boolean endOfHistoryReceived;
    /**
     * Id of the most recent message with a body; accumulateMessages clears it when that same id is
     * accumulated.
     */
    private String lastReceivedMessageId;
    /**
     * Read counter of the earliest real local message when a more-page was requested; during that
     * load, incoming messages with a lower counter belong to the older page and are not appended
     * to the room list.
     */
    private int loadingMoreFirstRealMessageIndex;
    /**
     * Stanza id of the latest more-history request; an error callback for any other id is ignored
     * so an old request cannot abort the current one.
     */
    private String uniqueMoreHistoryId;
    /**
     * Id of the message sent and awaiting the server's echo or error; null means the sending slot
     * is free and a new message may be sent at once.
     */
    private String outgoingMessageIdInProcess;
    /**
     * Taken around mutations of the room's message list made by the listener, the text resend and
     * the initial history replacement.
     */
    private final Lock chatMessagesAccessLock = new ReentrantLock();
    /**
     * Messages waiting for the sending slot, in send order; the head is the next one
     * processOutgoingMessagesQueue sends.
     */
    private final List<ChatMessage> outgoingMessagesQueue = new ArrayList<>();
    /**
     * Reentrant, so methods that already hold it can call queuePreparedMessage and
     * processSendingPreparedMessage, which take it again.
     */
    private final Lock outgoingMessagesQueueAccessLock = new ReentrantLock();
    /**
     * Collects the messages of the history load in progress; replaced with a fresh list when a
     * join or a more-page starts.
     */
    private List<ChatMessage> newHistoryMessages;
    /**
     * Database page read by loadHistory for a more-page; set back to null once delivered.
     */
    private List<ChatMessage> preloadedMoreMessages;
    /**
     * Worker thread of the last join or rejoin; cancelJoinToRoom interrupts it, and startRejoin
     * runs inline when already on it.
     */
    protected Thread mJoinThread;

    /**
     * Reads the joining user's id and nickname, creates the state machine context with its debug
     * output routed into the logger, and fetches the media proxy once. The two listeners are
     * created once so the same instances can later be removed from the chat.
     */
    public XMPPRoomFSMProxy(IFacade facade,
                            XMPPStreamFSMProxy streamFSMProxy,
                            GroupChatRoom room) {
        facadeWeakReference = new WeakReference<IFacade>(facade);
        streamFSMProxyWeakReference = new WeakReference<XMPPStreamFSMProxy>(streamFSMProxy);
        chatRoom = room;
        currentUserId = room.getJoiningUser().getUserId().getIdentifier();
        currentUserNickName = room.getJoiningUser().createChatNickname();
        _fsm = new XMPPRoomFSMContext(this);
        LoggerPrintStream printStream = new LoggerPrintStream(mLogger);
        _fsm.setDebugStream(printStream);
        _fsm.setDebugFlag(true);
        mChatMediaProxy = (ChatMediaProxy) facadeWeakReference.get().retrieveProxy("ChatMediaProxy");
        mMessageListener = new MMessageListener();
        mPresenceListener = new MPresenceListener();
    }

    /**
     * Each proxy getter looks the proxy up on the facade by name on every call instead of caching
     * it.
     */
    private SdkProxy getSdkProxy() {
        return (SdkProxy) facadeWeakReference.get().retrieveProxy("SdkProxy");
    }

    private ChatDatabaseProxy getDatabaseProxy() {
        return (ChatDatabaseProxy) facadeWeakReference.get().retrieveProxy("ChatDatabaseProxy");
    }

    private IConfigurationsProxy getConfigurationsProxy() {
        return (IConfigurationsProxy) facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
    }

    private UserNotificationsProxy getUserNotificationsProxy() {
        return (UserNotificationsProxy) facadeWeakReference.get().retrieveProxy("UserNotificationsProxy");
    }

    /**
     * Gets the finite state machine context.
     *
     * @return the finite state machine context.
     */
    private XMPPRoomFSMContext getFSMContext() {
        return _fsm;
    }

    /**
     * Appends the group id to every line; levels 3, 5 and 6 log as debug, warning and error, and
     * any other level logs verbose.
     */
    private void log(int logLevel, String msg) {
        String s = msg + " in :" + chatRoom.getGroupId() + ":";
        switch (logLevel) {
            case 3:
                mLogger.d(s);
                break;
            case 5:
                mLogger.w(s);
                break;
            case 6:
                mLogger.e(s);
                break;
            default:
                mLogger.v(s);
                break;
        }
    }

    private void debug(String msg) {
        log(3, msg);
    }

    private void error(String msg) {
        log(6, msg);
    }

    public GroupChatRoom getChatRoom() {
        return chatRoom;
    }

    @Override
    public boolean shouldJoinToRoom() {
        return shouldJoinToRoom.get();
    }

    @Override
    public void setShouldJoinToRoom(boolean shouldJoinToRoom) {
        this.shouldJoinToRoom.set(shouldJoinToRoom);
    }

    @Override
    public boolean shouldReloadRoom() {
        return shouldReloadRoom.get();
    }

    @Override
    public void setShouldReloadRoom(boolean shouldReloadRoom) {
        this.shouldReloadRoom.set(shouldReloadRoom);
    }

    @Override
    public void reportToSystemAboutDoubleJoin() {
        // Forwards to the stream proxy only while it is still reachable through the weak
        // reference.
        XMPPStreamFSMProxy p = streamFSMProxyWeakReference.get();
        if (p != null) {
            p.onDoubleJoinToRoom(getChatRoom().getGroupId());
        }
    }

    @Override
    public boolean canRetryJoin() {
        // Returns false whatever the value of joinRetriesCounter.
        return false;
    }

    @Override
    public void incrementNumberOfJoinRetries() {
        joinRetriesCounter++;
        debug("incrementNumberOfJoinRetries: " + joinRetriesCounter);
    }

    private void resetJoinRetries() {
        debug("-resetJoinRetries-");
        joinRetriesCounter = 0;
    }

    public boolean isActive() {
        // Counts as active while a join is wanted, while the initial history is loading, or while
        // the chat reports it is joined.
        boolean res = shouldJoinToRoom() || loadingChatHistory.get() || (xmppChat != null && xmppChat.isJoined());
        debug("-isActive with result = " + res);
        return res;
    }

    public boolean isJoined() {
        boolean res = xmppChat != null && xmppChat.isJoined();
        debug("-isJoined with result = " + res);
        return res;
    }

    @Override
    public void deactivateRoom() {
        debug("-deactivateRoom-");
        // The queue is cleared first so nothing pending is sent, then the local leave cleanup runs
        // without sending a leave to the server.
        resetOutgoingMessageQueue();
        //do local left
        onLeftRoom();
    }

    /**
     * The sender name comes from the live chat's nickname, or from the joining user's nickname
     * when no chat exists yet. New messages start as READY, NOT_READ text, and callers override
     * what differs.
     */
    private ChatMessage prepareNewMessage(String messageBody) {
        ChatMessage chatMessage = new ChatMessage(messageBody);
        chatMessage.setSenderID(chatRoom.getJoiningUser().getUserId().getIdentifier());
        chatMessage.setRoomJid(chatRoom.getRoomJID());
        chatMessage.setSenderName(User.senderNameFromNickname(xmppChat != null ? xmppChat.getNickname() : chatRoom.getJoiningUser().createChatNickname()));
        chatMessage.setMediaType(ChatMessage.MediaType.TEXT);
        chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.READY);
        chatMessage.setReadStatus(ChatMessage.ReadStatus.NOT_READ);
        return chatMessage;
    }

    /**
     * Typing state is sent straight to the chat and never queued or stored; every failure,
     * including one from a chat that does not exist yet, is only logged.
     */
    public void sendUserState(ChatMessage message) {
        try {
            message.setSenderID(chatRoom.getJoiningUser().getUserId().getIdentifier());
            message.setRoomJid(chatRoom.getRoomJID());
            xmppChat.sendMessage(message.toXMPPMessageState(message.getChatState()));
        } catch (SmackException.NotConnectedException e) {
            error("xmpp.sendUserState(): msg not sent!-Not Connected!");
        } catch (Exception e) {
            error("xmpp.sendUserState(): " + e);
        }
    }

    /**
     * Under the queue lock, a free slot and an empty queue mean the message is stored and sent at
     * once; otherwise it is queued and then stored. Holding the lock keeps the slot check and the
     * send together against other senders. Both paths leave the status READY or SENDING, so
     * processSentMessage reports Sent here, and a message whose immediate send failed stays queued
     * for processOutgoingMessagesQueue.
     */
    public void sendMessage(String messageText) {
        debug("-sendMessage with text: " + messageText);
        ChatMessage chatMessage = prepareNewMessage(messageText);
        chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
        outgoingMessagesQueueAccessLock.lock();
        debug("-sendMessage when outgoingMessageIdInProcess=" + outgoingMessageIdInProcess
                + " and outgoingMessagesQueueSize=" + outgoingMessagesQueue.size());
        if (outgoingMessageIdInProcess == null && outgoingMessagesQueue.isEmpty()) {
            addMessage(chatMessage);
            processSendingPreparedMessage(chatMessage);
        } else {
            queuePreparedMessage(chatMessage);
            addMessage(chatMessage);
        }
        processSentMessage(chatMessage);
        outgoingMessagesQueueAccessLock.unlock();
    }

    /**
     * Marks a received media message read and delivered, persists it and tells the client.
     */
    public void mediaMessageReceived(ChatMessage chatMessage) {
        chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
        chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.DELIVERED);
        getDatabaseProxy().updateMessage(chatMessage);
        facadeWeakReference.get().sendNotification("SdkGroupChatMessageDelivered", chatMessage);
    }

    /**
     * Called when a media upload fails; the stored copy is updated before the client is told.
     */
    public void failedUpload(ChatMessage chatMessage) {
        chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.FAILED_TO_SEND);
        // Update chat message info in Database
        getDatabaseProxy().updateMessage(chatMessage);
        facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", chatMessage);
    }

    /**
     * Appends to the room list and inserts into the database; no lock is taken here.
     */
    public void addMessage(ChatMessage chatMessage) {
        addMessageLocally(chatMessage);
        addMessageToDB(chatMessage);
    }

    private void addMessageLocally(ChatMessage chatMessage) {
        chatRoom.getChatMessages().add(chatMessage);
    }

    private void addMessageToDB(ChatMessage chatMessage) {
        getDatabaseProxy().insertMessage(chatMessage);
    }

    /**
     * An empty description becomes a default caption: "Sent video" for VIDEO and "Sent photo" for
     * every other media type. The message is stored as SENDING and handed to the media proxy for
     * upload; the XMPP stanza itself goes out later through sendMedia once a server URL exists.
     * Because the status is SENDING, processSentMessage reports Sent.
     */
    public void sendMediaMessage(MediaMessage mediaMessage) {
        debug("-sendMediaMessage- " + mediaMessage.getUri().toString());

        String description;

        if (TextUtils.isEmpty(mediaMessage.getDescription())) {
            if (mediaMessage.getMediaType() == ChatMessage.MediaType.VIDEO)
                description = "Sent video";
            else
                description = "Sent photo";
        } else {
            description = mediaMessage.getDescription();
        }
        ChatMessage chatMessage = prepareNewMessage(description);
        chatMessage.setLocalUrl(mediaMessage.getUri().toString());
        chatMessage.setMediaType(mediaMessage.getMediaType());
        chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.SENDING);
        chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
        addMessage(chatMessage);
        mChatMediaProxy.uploadMedia(chatMessage, getChatRoom().getGroupId(), mediaMessage.getUri());
        processSentMessage(chatMessage);
    }

    /**
     * Receives an uploaded media item; setting the server URL makes processSendingPreparedMessage
     * send it as a media stanza. The message is not added to the room or database here, since
     * sendMediaMessage already did that.
     */
    public void sendMedia(ChatMedia chatMedia) {
        ChatMessage chatMessage = chatMedia.getChatMessage();
        chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
        chatMessage.setServerUrl(chatMedia.getServerUrl());

        outgoingMessagesQueueAccessLock.lock();
        // Same slot rule as sendMessage: send at once only when nothing is in flight or waiting.
        if (outgoingMessageIdInProcess == null && outgoingMessagesQueue.isEmpty()) {
            processSendingPreparedMessage(chatMessage);
        } else {
            queuePreparedMessage(chatMessage);
        }

        // The immediate path always leaves SENDING, so this branch is reached only through the
        // queue path when the caller's status was neither SENDING nor READY, for example
        // FAILED_TO_SEND.
        if (chatMessage.getDeliveryStatus() != ChatMessage.DeliveryStatus.SENDING
                && chatMessage.getDeliveryStatus() != ChatMessage.DeliveryStatus.READY) {
            facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", chatMessage);

            String messageId = chatMessage.getId();
            //if it was sending right now - continue with queue
            if (outgoingMessageIdInProcess != null && outgoingMessageIdInProcess.equals(messageId)) {
                outgoingMessageIdInProcess = null;

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processOutgoingMessagesQueue();
                    }
                });
            }
        }
        outgoingMessagesQueueAccessLock.unlock();
    }

    public void updateMessage(ChatMessage chatMessage) {
        getDatabaseProxy().updateMessage(chatMessage);
    }

    /**
     * Claims the slot before sending and sets SENDING in every case. Sending to a chat that is
     * missing or not joined throws, which lands in the generic catch. On any failure the message
     * goes back into the queue, where duplicates are skipped, and the slot is released. The
     * database copy is updated either way. Returns true when the message is left in the queue.
     */
    private boolean processSendingPreparedMessage(ChatMessage msg) {
        boolean shouldBeInQueue = false;
        debug("-processSendingPreparedMessage: " + msg);
        try {
            msg.setDeliveryStatus(ChatMessage.DeliveryStatus.SENDING);
            outgoingMessageIdInProcess = msg.getId();
            debug("_outgoingMessageIdInProcess=" + outgoingMessageIdInProcess);
            if (xmppChat == null || !xmppChat.isJoined()) {
                throw new UnsupportedOperationException("chat is not joined yet");
            }
            // A message with a server URL goes out as a media stanza, any other as plain text.
            xmppChat.sendMessage(msg.getServerUrl() != null ? msg.toXMPPMedia() : msg.toXMPPMessage());
            debug("-processSendingPreparedMessage- message sent");
        } catch (SmackException e) {
            error("xmpp.SendMessage(): msg not sent! -SmackException!: " + e);
            shouldBeInQueue = true;
            outgoingMessageIdInProcess = null;
            queuePreparedMessage(msg);
        } catch (Exception e) {
            error("xmpp.SendMessage(): exception: " + e);
            shouldBeInQueue = true;
            queuePreparedMessage(msg);
            outgoingMessageIdInProcess = null;
        }
        getDatabaseProxy().updateMessage(msg);
        return shouldBeInQueue;
    }

    /**
     * Maps the status to a Sent or FailedToSend notification, then records the message as the
     * group's latest in the missed-message metadata, keyed by its current server id.
     */
    private void processSentMessage(ChatMessage chatMessage) {
        debug("-processSentMessage: " + chatMessage);
        if (chatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING
                || chatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.READY) {
            facadeWeakReference.get().sendNotification("SdkGroupChatMessageSent", chatMessage);
        } else {
            facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", chatMessage);
        }
        debug("-processSentMessage -> updateMissedMessagesMetadataForGroup-");
        GroupMissedMessagesMetadata metadata = new GroupMissedMessagesMetadata(chatMessage.getServerId(), chatMessage);
        getSdkProxy().updateMissedMessagesMetadataForGroup(chatRoom.getGroupId(), metadata);
    }

    /**
     * Frees the slot and drops every waiting message; already sent messages are not affected.
     */
    private void resetOutgoingMessageQueue() {
        debug("-resetOutgoingMessageQueue-");
        outgoingMessagesQueueAccessLock.lock();
        outgoingMessageIdInProcess = null;
        outgoingMessagesQueue.clear();
        outgoingMessagesQueueAccessLock.unlock();
    }

    private void queuePreparedMessage(ChatMessage chatMessage) {
        outgoingMessagesQueueAccessLock.lock();
        // Duplicates, judged by ChatMessage equality, are skipped, so a retried head message is
        // not added twice.
        if (!outgoingMessagesQueue.contains(chatMessage)) {
            debug("-queuePreparedMessage: " + chatMessage);
            outgoingMessagesQueue.add(chatMessage);
        } else {
            debug("-queuePreparedMessage (message already exists): " + chatMessage);
        }
        outgoingMessagesQueueAccessLock.unlock();
    }

    /**
     * Sends only the queue head and removes it only when the send did not fail; a failed head
     * stays first because re-queuing skips it as a duplicate. The slot is not checked here, so
     * callers invoke it after the slot is freed. Example: with queue [A, B], A is sent and removed
     * and holds the slot; B waits until A's echo or error triggers the next call.
     */
    private void processOutgoingMessagesQueue() {
        debug("-processOutgoingMessagesQueue-");
        outgoingMessagesQueueAccessLock.lock();
        try {
            if (outgoingMessagesQueue.isEmpty()) {
                return;
            }
            ChatMessage nextMsg = outgoingMessagesQueue.get(0);
            if (nextMsg != null) {
                debug("process next outgoing message in queue");
                boolean hasException = processSendingPreparedMessage(nextMsg);
                if (!hasException) {
                    debug("-processOutgoingMessagesQueue: remove message from queue-");
                    outgoingMessagesQueue.remove(0);
                }
            }
        } finally {
            outgoingMessagesQueueAccessLock.unlock();
        }
    }

    public void resendChatMessage(final ChatMessage chatMessage) {
        // TEXT goes through the text path; every other media type is re-uploaded.
        if (chatMessage.getMediaType() == ChatMessage.MediaType.TEXT) {
            resendTextMessage(chatMessage);
        } else {
            reSendMediaMessage(chatMessage);
        }
    }

    /**
     * Builds a new message from the old body and applies the same slot rule as sendMessage. The
     * old message is replaced only when the new one reached SENDING, which happens only on the
     * immediate path. When the slot is busy, the new message is just queued and stays READY, the
     * old one is reported as failed to send, and the queued copy is not added to the room or
     * database here.
     */
    private void resendTextMessage(final ChatMessage chatMessage) {
        ChatMessage newChatMessage = prepareNewMessage(chatMessage.getBody());
        newChatMessage.setReadStatus(ChatMessage.ReadStatus.READ);

        outgoingMessagesQueueAccessLock.lock();
        if (outgoingMessageIdInProcess == null && outgoingMessagesQueue.isEmpty()) {
            processSendingPreparedMessage(newChatMessage);
        } else {
            queuePreparedMessage(newChatMessage);
        }
        outgoingMessagesQueueAccessLock.unlock();

        if (newChatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING) {
            // The old message is removed from memory under the list lock and from the database,
            // then the new one is stored and reported as a successful resend.
            int index = chatRoom.getChatMessages().indexOf(chatMessage);
            if (index != -1) {
                chatMessagesAccessLock.lock();
                chatRoom.getChatMessages().remove(index);
                chatMessagesAccessLock.unlock();

                getDatabaseProxy().removeMessage(chatMessage);
            }
            addMessage(newChatMessage);
            ResendMessageInfo resendMessageInfo = new ResendMessageInfo(chatRoom.getGroupId());
            resendMessageInfo.setOldFailedMessage(chatMessage);
            resendMessageInfo.setNewSentMessage(newChatMessage);
            facadeWeakReference.get().sendNotification("SdkGroupChatMessageResendSucceeded", resendMessageInfo);
            debug("-resendTextMessage -> updateMissedMessagesMetadataForGroup-");
            GroupMissedMessagesMetadata metadata = new GroupMissedMessagesMetadata(newChatMessage.getServerId(), newChatMessage);
            getSdkProxy().updateMissedMessagesMetadataForGroup(chatRoom.getGroupId(), metadata);
        } else {
            facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", chatMessage);
        }
    }

    /**
     * The old message is removed from the room and database first, then a new SENDING message
     * built from its local URL and body is re-uploaded. The resend is reported as succeeded as
     * soon as the upload starts, whatever its outcome.
     */
    private void reSendMediaMessage(final ChatMessage m) {
        debug("-reSendMediaMessage- server url " + m.getServerUrl());

        int index = chatRoom.getChatMessages().indexOf(m);
        if (index != -1) {
            chatRoom.getChatMessages().remove(index);
            getDatabaseProxy().removeMessage(m);
        }

        Uri uri = Uri.parse(m.getLocalUrl());
        ChatMessage newChatMessage = prepareNewMessage(m.getBody());
        newChatMessage.setLocalUrl(uri.toString());
        newChatMessage.setMediaType(m.getMediaType());
        newChatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
        newChatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.SENDING);

        mChatMediaProxy.reUploadMedia(newChatMessage, getChatRoom().getGroupId(), uri);
        addMessage(newChatMessage);

        ResendMessageInfo resendMessageInfo = new ResendMessageInfo(chatRoom.getGroupId());
        resendMessageInfo.setOldFailedMessage(m);
        resendMessageInfo.setNewSentMessage(newChatMessage);
        facadeWeakReference.get().sendNotification("SdkGroupChatMessageResendSucceeded", resendMessageInfo);
    }

    /**
     * Starts the download, then works on the room's own copy of the message: that copy is marked
     * SENT and persisted, while the instance passed in is set to SENDING. The notification carries
     * the room's copy.
     */
    public void reDownloadMediaMessage(ChatMessage chatMessage) {
        mChatMediaProxy.downloadMedia(getChatRoom().getGroupId(), chatMessage);
        int index = chatRoom.getChatMessages().indexOf(chatMessage);
        ChatMessage chatMessageInDatabase = chatRoom.getChatMessages().get(index);
        chatMessageInDatabase.setDeliveryStatus(ChatMessage.DeliveryStatus.SENT);
        chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.SENDING);
        getDatabaseProxy().updateMessage(chatMessageInDatabase);
        facadeWeakReference.get().sendNotification("SdkGroupChatMediaMessageDownloading", chatMessageInDatabase);
    }

    /**
     * Used when joining is refused because membership is required. Success and failure of the
     * registration call both run the same callback, which reports a join failure with no error
     * while a join is still wanted, leaving the next step to the state machine. The weak reference
     * keeps the pending call from holding this proxy alive.
     */
    private void registerToMessagingInActiveGroup() {
        GroupId groupId = getChatRoom().getGroupId();

        IApiProxy apiProxy = (IApiProxy) facadeWeakReference.get().retrieveProxy("ApiProxy");

        debug("-start to register for messaging in group chat-");

        final WeakReference<XMPPRoomFSMProxy> roomFSMProxyWeakReference = new WeakReference<>(this);

        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                XMPPRoomFSMProxy proxy = roomFSMProxyWeakReference.get();
                if (proxy != null && proxy.shouldJoinToRoom()) {
                    proxy.joinFailed(null);
                }
            }
        };

        // The returned call is stored so a later cancel can reach it.
        registerToMessagingCall.set(apiProxy.registerToMessagingInGroup(groupId, new IApiProxy.RegisterToMessagingListener() {
            @Override
            public void registeredToMessaging(GroupId groupId) {
                callback.run();
            }

            @Override
            public void registrationToMessagingFailed(GroupId groupId, Exception exception) {
                callback.run();
            }
        }));
    }

    public void cancelRegisterToMessaging() {
        ApiUtil.cancelOperation(registerToMessagingCall, "RegisterToMessaging", mLogger);
    }

    /**
     * Handles every message stanza from the room: body messages, the end-of-history marker, typing
     * states, error echoes, new messages and echoes of known ones. It decides whether each goes to
     * the live path or into the history being collected.
     */
    private class MMessageListener implements MessageListener {
        @Override
        public void processMessage(final Message message) {
            final ChatMessage chatMessage;
            debug("MMessageListener: " + "xmpp message received : " + message);

            // Each message with a body becomes the pending id that accumulateMessages must see
            // before a history load can complete.
            if (!Strings.isNullOrEmpty(message.getBody())) {
                lastReceivedMessageId = ChatMessage.getUniqueIdFromIdentifier(message.getStanzaId());
                debug("-lastReceivedMessageId=" + lastReceivedMessageId);
            } else if (ChatMessage.lastHistoryTagExists(message)) {
                debug("-lastHistoryTagExists-");
                endOfHistoryReceived = true;
                lastHistoryMessageId = ChatMessage.getLastHistoryMessageId(message);
                if (lastHistoryMessageId == null) {
                    lastHistoryMessageId = "";
                }
                debug("-lastReceivedMessageId=" + lastReceivedMessageId);
                if (lastReceivedMessageId == null) {
                    loadingChatHistory.set(false);
                    if (loadingMoreChatHistory.get()) {
                        onStopReceivingMoreRoomHistory();
                        onReceivedMoreRoomHistory();
                    } else {
                        onReceivedCompleteInitialRoomHistory();
                    }
                }
                return;
            }
            chatMessage = new ChatMessage(message);

            // Composing and paused states with no body are only forwarded to the client, and only
            // when sent by another user.
            if (Strings.isNullOrEmpty(chatMessage.getBody())
                    && (chatMessage.getChatState() == ChatState.composing || chatMessage.getChatState() == ChatState.paused)) {
                if (!Strings.isNullOrEmpty(chatMessage.getSenderID()) && !chatMessage.getSenderID().equals(currentUserId)) {
                    facadeWeakReference.get().sendNotification("SdkGroupChatUserState", chatMessage);
                }
            } else {
                // The message is looked up in both the database and the room list; the in-memory
                // copy wins, so status changes reach the instance the client already holds.
                ChatDatabaseProxy databaseProxy = getDatabaseProxy();
                ChatMessage chatMessageInDB = databaseProxy.messageInDatabase(chatMessage.getId());
                int index = chatRoom.getChatMessages().indexOf(chatMessage);
                ChatMessage chatMessageLocal = null;
                if (index != -1) {
                    debug("-chatMessageLocal exists-");
                    chatMessageLocal = chatRoom.getChatMessages().get(index);
                }
                ChatMessage foundChatMessage = chatMessageInDB;
                if (chatMessageLocal != null) {
                    foundChatMessage = chatMessageLocal;
                }
                // An error echo for a known message that was SENDING or SENT turns it into
                // FAILED_TO_SEND. After that update the message counts as present in the database,
                // so it is not inserted a second time.
                if (message.getType() == Message.Type.error) {
                    debug("-received error message-");
                    if (foundChatMessage != null) {
                        if (foundChatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING || foundChatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENT) {
                            foundChatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.FAILED_TO_SEND);
                            getDatabaseProxy().updateMessage(foundChatMessage);
                            chatMessageInDB = foundChatMessage;
                            facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", foundChatMessage);
                        }
                        // Makes sure the failed message exists both in memory and in the database.
                        chatMessagesAccessLock.lock();
                        if (chatMessageLocal == null) {
                            addMessageLocally(foundChatMessage);
                        }
                        if (chatMessageInDB == null) {
                            addMessageToDB(foundChatMessage);
                        }
                        chatMessagesAccessLock.unlock();

                        // An error for the in-flight message frees the sending slot, and the next
                        // queued message is sent on the main thread.
                        if (outgoingMessageIdInProcess != null && outgoingMessageIdInProcess.equals(foundChatMessage.getId())) {
                            outgoingMessageIdInProcess = null;
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    processOutgoingMessagesQueue();
                                }
                            });
                        }

                        // During the initial history an error echo still accumulates its id, with
                        // no message, so completion can be detected.
                        if (loadingChatHistory.get()) {
                            accumulateMessages(null, chatMessage.getId());
                        }
                    }
                } else {
                    // A message counts as the user's own when its sender id matches the joining
                    // user.
                    boolean isOwnMessage = false;
                    if (!Strings.isNullOrEmpty(chatMessage.getSenderID())
                            && chatMessage.getSenderID().equals(getChatRoom().getJoiningUser().getUserId().getIdentifier())) {
                        isOwnMessage = true;
                    }
                    // Unknown messages are stored with a status that depends on the sender: own
                    // ones as SENT and read, others as DELIVERED and unread.
                    if (foundChatMessage == null) {
                        if (isOwnMessage) {
                            chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.SENT);
                            chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
                        } else {
                            chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.DELIVERED);
                            chatMessage.setReadStatus(ChatMessage.ReadStatus.NOT_READ);
                        }
                        // A message counts as part of the older page when a more-page is loading
                        // and its read counter is below the earliest real local counter. Example:
                        // with the earliest local counter 120, a message with counter 95 is only
                        // inserted into the database and collected, while one with counter 130 is
                        // appended to the room list as well.
                        int readCounter = ChatMessage.readCounterFromString(chatMessage.getServerId());
                        boolean isLoadingMore = loadingMoreChatHistory.get()
                                && readCounter < loadingMoreFirstRealMessageIndex;
                        chatMessagesAccessLock.lock();
                        if (!isLoadingMore) {
                            addMessageLocally(chatMessage);
                        }
                        addMessageToDB(chatMessage);
                        chatMessagesAccessLock.unlock();
                        // Received images and videos start downloading straight away.
                        if (chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE || chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) {
                            mChatMediaProxy.downloadMedia(getChatRoom().getGroupId(), chatMessage);
                        }
                        // History messages are collected. Live ones are marked read, and a
                        // receipt, a Received notification and user notification processing follow
                        // only when no more-page is loading. Every live message updates the
                        // missed-message metadata.
                        if (loadingChatHistory.get() || isLoadingMore) {
                            accumulateMessages(chatMessage, chatMessage.getId());
                        } else {
                            if (!loadingMoreChatHistory.get()) {
                                setLastReadMessage(chatMessage);
                            }
                            chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
                            getDatabaseProxy().updateMessage(chatMessage);
                            if (!loadingMoreChatHistory.get()) {
                                facadeWeakReference.get().sendNotification("SdkGroupChatMessageReceived", chatMessage);

                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getUserNotificationsProxy().processChatMessageNotifications(chatRoom.getGroupId());
                                    }
                                });
                            }
                            GroupId groupId = chatRoom.getGroupId();
                            debug("-onProcessMessage -> updateMissedMessagesMetadataForGroup : " + groupId
                                  + " with message id " + chatMessage.getServerId() + " _length:" + chatMessage.getServerId().length());
                            GroupMissedMessagesMetadata metadata = new GroupMissedMessagesMetadata(chatMessage.getServerId(), chatMessage);
                            getSdkProxy().updateMissedMessagesMetadataForGroup(groupId, metadata);
                        }
                    } else {
                        // Known message: the server id from the echo is copied onto the stored
                        // copy first.
                        foundChatMessage.setServerId(chatMessage.getServerId());
                        chatMessagesAccessLock.lock();
                        if (chatMessageLocal == null) {
                            debug("-message exists but no chatMessageLocal-");
                            if (!loadingMoreChatHistory.get()) {

                                // A message missing from memory is appended only when the list is
                                // empty, or when its counter is above the first non-zero counter
                                // in the list; if every counter there is 0 it is appended too.
                                // Example: list counters [0, 0, 57, …]; a message with 60 is
                                // appended, one with 40 is left out as older than the loaded
                                // window.
                                if (chatRoom.getChatMessages().isEmpty()) {
                                    addMessageLocally(foundChatMessage);
                                } else {
                                    int i = 0;
                                    int firstRealCounter = ChatMessage.readCounterFromString(chatRoom.getChatMessages().get(i).getServerId());
                                    while (firstRealCounter == 0 && i + 1 < chatRoom.getChatMessages().size()) {
                                        i++;
                                        firstRealCounter = ChatMessage.readCounterFromString(chatRoom.getChatMessages().get(i).getServerId());
                                    }
                                    if (firstRealCounter == 0 || ChatMessage.readCounterFromString(foundChatMessage.getServerId()) > firstRealCounter) {
                                        addMessageLocally(foundChatMessage);
                                    }
                                }
                            }
                            // From here on, updates go to the found copy even when it was not put
                            // into the room list.
                            chatMessageLocal = foundChatMessage;
                        }
                        if (chatMessageInDB == null) {
                            debug("-message exists but no chatMessageInDB-");
                            addMessageToDB(foundChatMessage);
                        }
                        chatMessagesAccessLock.unlock();
                        // An image or video whose local copy already failed to send keeps that
                        // state; its echo changes nothing.
                        if ((chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE || chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) && (chatMessageLocal.getDeliveryStatus() == ChatMessage.DeliveryStatus.FAILED_TO_SEND)) {
                            //do nothing
                        } else {
                            debug("-onProcessMessage -> received existed message: " + chatMessageLocal);
                            chatMessageLocal.setReadStatus(ChatMessage.ReadStatus.READ);
                            chatMessageLocal.setServerId(chatMessage.getServerId());
                            chatMessageLocal.setServerUrl(chatMessage.getServerUrl());
                            // FAILED_TO_SEND, SENDING and READY are promoted to SENT; the flag
                            // records whether this echo changed the status.
                            boolean delivaryStatusChanged = false;
                            if (chatMessageLocal.getDeliveryStatus() == ChatMessage.DeliveryStatus.FAILED_TO_SEND
                                    || chatMessageLocal.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING
                                    || chatMessageLocal.getDeliveryStatus() == ChatMessage.DeliveryStatus.READY) {
                                delivaryStatusChanged = true;
                                chatMessageLocal.setDeliveryStatus(ChatMessage.DeliveryStatus.SENT);
                            }
                            getDatabaseProxy().updateMessage(chatMessageLocal);

                            // Outside the initial history, the echo of the in-flight message frees
                            // the slot, and the Delivered notification and the next send run on
                            // the main thread. During the initial history only a status change is
                            // reported; the queue is advanced when that history completes.
                            if (!loadingChatHistory.get()) {
                                debug("-onProcessMessage -> not loadingChatHistory go next");
                                if (outgoingMessageIdInProcess != null && outgoingMessageIdInProcess.equals(chatMessageLocal.getId())) {
                                    debug("-onProcessMessage: outgoingMessageIdInProcess is same " + outgoingMessageIdInProcess);
                                    outgoingMessageIdInProcess = null;
                                    final ChatMessage fChatMessage = chatMessageLocal;
                                    mMainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            facadeWeakReference.get().sendNotification("SdkGroupChatMessageDelivered", fChatMessage);
                                            processOutgoingMessagesQueue();
                                        }
                                    });
                                }
                            } else {
                                debug("-onProcessMessage -> loadingChatHistory - cant process message");
                                if (delivaryStatusChanged) {
                                    facadeWeakReference.get().sendNotification("SdkGroupChatMessageStateUpdated", chatMessageLocal);
                                }
                            }
                            // A more-page collects the local copy itself, while the initial
                            // history only tracks the id, since the message is already in the room
                            // list.
                            if (loadingMoreChatHistory.get()) {
                                accumulateMessages(chatMessageLocal, chatMessage.getId());
                            }
                            if (loadingChatHistory.get()) {
                                accumulateMessages(null, chatMessage.getId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs presences from the room; error presences are logged as errors, and nothing else
     * reacts to them.
     */
    private class MPresenceListener implements PresenceListener {
        @Override
        public void processPresence(Presence presence) {
            debug("processPresence: " + presence);
            if (presence.getType() == Presence.Type.error) {
                error("Error presence from my room");
            }
        }
    }

    /**
     * Resets the history collection state; the join thread calls it before attaching the listeners
     * so the first history stanzas land in the fresh list.
     */
    public void onStartJoiningToRoom() {
        debug("-onStartJoiningToRoom-");
        loadingChatHistory.set(true);
        lastReceivedMessageId = null;
        endOfHistoryReceived = false;
        newHistoryMessages = new ArrayList<ChatMessage>();
    }

    /**
     * Undoes the join loading state after an interrupt or a stop so a later marker cannot complete
     * a stale load.
     */
    public void onStopJoiningToRoom() {
        debug("-onStopJoiningToRoom-");
        loadingChatHistory.set(false);
        lastReceivedMessageId = null;
        endOfHistoryReceived = false;
        if (newHistoryMessages != null) {
            newHistoryMessages.clear();
        }
    }

    /**
     * Sends a custom "query" get IQ in the "urn:xmpp:muchistory" namespace naming the room and
     * carrying MUC initial presence history limits. The IQ response itself is only logged; the
     * page arrives as messages through the message listener while loadingMoreChatHistory is set. A
     * missing stream proxy or connection throws into the catch and is reported like an error
     * response.
     */
    private void startLoadingMoreHistory(final MUCInitialPresence.History mucHistory) {
        debug("-startLoadingMoreHistory-");

        final IQ iq;
        iq = new IQ("query", "urn:xmpp:muchistory") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.element("group", chatRoom.getRoomJID());

                MUCInitialPresence mpres = new MUCInitialPresence();
                mpres.setHistory(mucHistory);
                xml.element(mpres);

                return xml;
            }
        };

        debug("-send get history element-");

        iq.setType(IQ.Type.get);
        // A fresh id for each request lets the error callback below recognise whether it still
        // belongs to the current page.
        uniqueMoreHistoryId = SdkUtils.generateChatUUID();
        iq.setStanzaId(uniqueMoreHistoryId);
        try {
            XMPPConnection connection = streamFSMProxyWeakReference.get().getXMPPTCPConnection();
            final WeakReference<XMPPRoomFSMProxy> taskWeakReference = new WeakReference<>(this);
            connection.sendIqWithResponseCallback(iq, new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                            debug("-processPacket iq get history element-");
                        }
                    },
                    new ExceptionCallback() {
                        @Override
                        public void processException(Exception exception) {
                            XMPPRoomFSMProxy task = taskWeakReference.get();
                            if (task != null) {
                                String stanzaId = iq.getStanzaId();
                                // Acts only when the failing IQ is still the latest request; the
                                // more-page state is cleared and the client is told the page
                                // failed.
                                if (task.uniqueMoreHistoryId != null && stanzaId.equals(task.uniqueMoreHistoryId)) {
                                    task.debug("-more history error : " + exception);
                                    onStopReceivingMoreRoomHistory();
                                    failedOnSendingIq(iq);
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            error("exception while sending get more history :" + e);
            onStopReceivingMoreRoomHistory();
            failedOnSendingIq(iq);
        }
    }

    /**
     * The IQ argument is not used; the client always receives a history failure for the more-page
     * type.
     */
    private void failedOnSendingIq(IQ iq) {
        debug("-failedOnSendingIq history in group-");
        facadeWeakReference.get().sendNotification(
                "SdkGroupChatHistoryLoadingFailed",
                chatRoom.getGroupId(),
                "SdkGroupChatHistoryMorePageType");
    }

    /**
     * Sends a "read" receipt as a set IQ in the "urn:xmpp:mucreadrecv" namespace with the room, an
     * XEP-0082 timestamp of the message date and its server id. The response is ignored, a missing
     * connection skips the send, and exceptions are only logged.
     */
    private void setLastReadMessage(final ChatMessage chatMessage) {
        //set last read message only for incoming messages with valid server id
        if (!Strings.isNullOrEmpty(chatMessage.getSenderID())
                && !currentUserId.equals(chatMessage.getSenderID())
                && chatMessage.hasValidServerId()) {
            Preconditions.checkNotNull(chatMessage);
            IQ iq = new IQ("query", "urn:xmpp:mucreadrecv") {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    xml.rightAngleBracket();
                    xml.element("group", chatRoom.getRoomJID());
                    xml.element("type", "read");
                    xml.element("timestamp", XmppDateTime.formatXEP0082Date(new Date(chatMessage.getDate())));
                    xml.element("msgid", chatMessage.getServerId());
                    return xml;
                }
            };
            iq.setType(IQ.Type.set);

            iq.setStanzaId(SdkUtils.generateChatUUID());

            debug("-setLastReadMessage" + " ( " + chatMessage + " )");
            try {
                XMPPConnection connection = streamFSMProxyWeakReference.get().getXMPPTCPConnection();
                if (connection != null) {
                    connection.sendIqWithResponseCallback(iq, new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                        }
                    });
                }
            } catch (Exception e) {
                error("exception while sending set last read message :" + e);
            }
        }
    }

    /**
     * A null message tracks only the id. A load completes when the end marker has arrived and the
     * pending id has been matched, and it ends either as a more-page or as the initial history
     * depending on loadingMoreChatHistory. Example: a body message "m7" sets the pending id, its
     * own accumulate call clears it, and the marker that follows completes the load at once.
     */
    private void accumulateMessages(ChatMessage chatMessage, String messageID) {
        debug("-accumulateMessages: " + messageID);
        if (chatMessage != null) {
            newHistoryMessages.add(chatMessage);
        }

        if (messageID.equals(lastReceivedMessageId)) {
            debug("-messageID.equals- lastReceivedMessageId set null");
            lastReceivedMessageId = null;
        }
        if (endOfHistoryReceived && lastReceivedMessageId == null) {
            loadingChatHistory.set(false);
            if (loadingMoreChatHistory.get()) {
                onStopReceivingMoreRoomHistory();
                onReceivedMoreRoomHistory();
            } else {
                onReceivedCompleteInitialRoomHistory();
            }
        }
    }

    /**
     * With currentSize 0 the first database page is handed to the receiver, after starting
     * downloads for media that lack a local file, and the call returns before the receiver's work
     * is undone. With currentSize above 0 an older page is produced from the database, from the
     * server by read counter, or from the server by start date.
     */
    public void loadHistory(final int currentSize, final XMPPChatProxy.CachedHistoryLoadingListener receiver) {
        debug("-loadHistory for chat room with size " + currentSize);
        int pageSize = getConfigurationsProxy().getMessagingPageSize();

        List<ChatMessage> localMessages = chatRoom.getChatMessages();
        int currentSizeLocally = (localMessages == null) ? 0 : localMessages.size();
        ChatMessage requestFrom = null;
        List<ChatMessage> messages;

        // The reference point is the message currentSize from the end of the local list, or the
        // first local message when the caller counts more than are held locally.
        if (currentSize != 0 && localMessages != null) {
            if (currentSizeLocally - currentSize >= 0) {
                requestFrom = localMessages.get(currentSizeLocally - currentSize);
            } else {
                requestFrom = localMessages.get(0);
            }
            messages = getDatabaseProxy().getMessagesFromRoom(chatRoom.getRoomJID(), requestFrom.getDate(), pageSize);
        } else {
            messages = getDatabaseProxy().getMessagesFromRoom(chatRoom.getRoomJID(), 0L, pageSize);
            //if no messages loaded locally - use the ones loaded from database
            if (localMessages == null) {
                localMessages = messages;
            }
        }
        if (currentSize > 0) {
            boolean isHistoryRemoteNeeded = false;
            int firstCachedRealCounter = 0;
            preloadedMoreMessages = new ArrayList<>(messages);
            // Walks the database page from its last entry downward, reading indexes size-1 down to
            // 1 but never 0, until it finds a non-zero counter. Example: page counters [40, 41, 0]
            // give 41.
            int i = preloadedMoreMessages.size();
            while (firstCachedRealCounter == 0 && i - 1 > 0) {
                i--;
                firstCachedRealCounter = ChatMessage.readCounterFromString(preloadedMoreMessages.get(i).getServerId());
            }
            debug("-loadHistory: firstCachedRealCounter = " + firstCachedRealCounter + "; preloadcount = "
                  + preloadedMoreMessages.size());
            // A full database page with no real counters is delivered as the more-page without
            // asking the server.
            if (firstCachedRealCounter == 0 && preloadedMoreMessages.size() == pageSize) {
                onReceivedMoreRoomHistory(preloadedMoreMessages);
                preloadedMoreMessages = null;
                return;
            }

            HistoryWithPaginationElement mucHistory = new HistoryWithPaginationElement();
            mucHistory.setMaxStanzas(pageSize);
            // Starting at the reference index, moves forward to the first local message with a
            // non-zero read counter.
            i = Math.max(currentSizeLocally - currentSize, 0);
            if (requestFrom == null) {
                requestFrom = localMessages.get(i);
            }
            int firstRealCounter = ChatMessage.readCounterFromString(requestFrom.getServerId());
            while (firstRealCounter == 0 && i + 1 < currentSizeLocally) {
                i++;
                firstRealCounter = ChatMessage.readCounterFromString(localMessages.get(i).getServerId());
            }
            debug("-loadHistory: firstRealCounter = " + firstRealCounter);
            if (firstRealCounter > 0) {
                isHistoryRemoteNeeded = true;
                // A full database page ending right before the first real local counter is
                // delivered as it is; otherwise the database page is discarded and the whole page
                // is requested from the server.
                if (firstCachedRealCounter == firstRealCounter - 1 && preloadedMoreMessages.size() == pageSize) {
                    onReceivedMoreRoomHistory(preloadedMoreMessages);
                    preloadedMoreMessages = null;
                    return;
                }
                preloadedMoreMessages = new ArrayList<>();
                int locallyLoaded = pageSize - preloadedMoreMessages.size();

                // Example with a page size of 20: a first real counter of 50 asks for 20 messages
                // since number 30; a counter of 12 gives -8, so it asks for 11 messages since
                // number 1; a counter of 1 means nothing older exists, and an empty list goes to
                // the receiver without a request.
                int since = firstRealCounter - locallyLoaded;
                if (since <= 0) {
                    // if no more messages are available on server -> send local ones without request to server
                    if (firstRealCounter - 1 <= preloadedMoreMessages.size()) {
                        if (receiver != null) {
                            validateChatMediaMessage(preloadedMoreMessages);
                            receiver.onCachedHistoryLoaded(preloadedMoreMessages);
                        }
                        preloadedMoreMessages = null;
                        return;
                    }
                    since = 1;
                    mucHistory.setMaxStanzas(firstRealCounter - 1);
                } else {
                    mucHistory.setMaxStanzas(locallyLoaded);
                }
                mucHistory.setSinceMsgNumber(since);
            }
            // With no real counter locally, the request falls back to the history start date;
            // without one the receiver gets an empty list.
            if (!isHistoryRemoteNeeded) {
                if (historyStartingDate.get() == null) {
                    if (receiver != null) {
                        receiver.onCachedHistoryLoaded(new ArrayList<ChatMessage>());
                    }
                    return;
                }
                mucHistory.setSince(historyStartingDate.get());
            }
            //send unique history request
            if (loadingChatHistory.get()) {
                debug("cant retrieve more page: loadingChatHistory=true");
                failedOnSendingIq(null);
            } else {
                // Collection state is reset before the IQ goes out so the listener files the
                // incoming messages into this page.
                loadingMoreChatHistory.set(true);
                loadingMoreFirstRealMessageIndex = firstRealCounter;
                lastReceivedMessageId = null;
                endOfHistoryReceived = false;
                newHistoryMessages = new ArrayList<ChatMessage>();
                startLoadingMoreHistory(mucHistory);
            }
        } else if (receiver != null) {
            //validate all messages before return to UI
            validateChatMediaMessage(messages);
            receiver.onCachedHistoryLoaded(new ArrayList<>(messages));
        }
    }

    /**
     * Sends a read receipt for the last collected message, or for the room's last message when
     * nothing was collected, but only when the marker carried an id. Offline reads in the database
     * are then settled, stale sends are marked failed, the last page is reported, the metadata is
     * updated, and the queue is resumed on the main thread.
     */
    public void onReceivedCompleteInitialRoomHistory() {
        debug("-onReceivedCompleteInitialRoomHistory : lastmsgid=" + lastHistoryMessageId + ", "
              + " with new messages count = " + newHistoryMessages.size());
        if (!Strings.isNullOrEmpty(lastHistoryMessageId)) {
            ChatMessage lastMsg;
            if (newHistoryMessages.isEmpty()) {
                lastMsg = chatRoom.getChatMessages().get(chatRoom.getChatMessages().size() - 1);
            } else {
                lastMsg = newHistoryMessages.get(newHistoryMessages.size() - 1);
            }
            setLastReadMessage(lastMsg);
        }
        getDatabaseProxy().updateAllOfflineReadMessagesInRoom(chatRoom.getRoomJID());

        int index = historyStartingMessageIndex.get();
        // Messages from the start index on that are still SENDING or READY, are not queued and
        // have no media upload in progress can no longer be delivered, so they become
        // FAILED_TO_SEND.
        if (index != -1 && index < chatRoom.getChatMessages().size()) {

            List<ChatMessage> loadedMessages = new ArrayList<ChatMessage>(chatRoom.getChatMessages().subList(index, chatRoom.getChatMessages().size()));
            List<ChatMessage> outgoingMessagesCopy = new ArrayList<ChatMessage>(outgoingMessagesQueue);
            for (int i = 0; i < loadedMessages.size(); i++) {
                ChatMessage tempChatMessage = loadedMessages.get(i);
                if (tempChatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING ||
                        tempChatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.READY) {
                    if (!outgoingMessagesCopy.contains(tempChatMessage)) {
                        if (!mChatMediaProxy.isMessageInProgress(tempChatMessage.getId())) {
                            tempChatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.FAILED_TO_SEND);
                            getDatabaseProxy().updateMessage(tempChatMessage);
                            facadeWeakReference.get().sendNotification("SdkGroupChatMessageStateUpdated", tempChatMessage);
                        }
                    }
                }
            }
        }
        int newMsgSize = newHistoryMessages.size();
        int pageSize = getConfigurationsProxy().getMessagingPageSize();
        List<ChatMessage> messages;
        // When at least a page was collected, the room list is replaced by everything collected
        // and the client gets only the newest page. Example: 35 collected with a page size of 20
        // reports items 15 to 34. Fewer than a page are reported in full, and the list is left as
        // the listener built it.
        if (newMsgSize >= pageSize) {
            messages = new ArrayList<ChatMessage>(newHistoryMessages.subList(newMsgSize - pageSize, newMsgSize));
            chatMessagesAccessLock.lock();
            chatRoom.getChatMessages().clear();
            chatRoom.getChatMessages().addAll(newHistoryMessages);
            chatMessagesAccessLock.unlock();
        } else {
            messages = new ArrayList<ChatMessage>(newHistoryMessages);
        }
        ChatHistory chatHistory = new ChatHistory(chatRoom.getGroupId());
        chatHistory.setMessages(messages);
        facadeWeakReference.get().sendNotification("SdkGroupChatReceivedHistoryMessages",
                chatHistory, "SdkGroupChatHistoryRoomPageType");

        debug("-onReceivedCompleteInitialRoomHistory -> updateMissedMessagesMetadataForGroup-");
        updateMissedMessagesMetadataFromHistory(messages, true);

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getUserNotificationsProxy().processChatMessageNotifications(chatRoom.getGroupId());
                processOutgoingMessagesQueue();
            }
        });
    }

    /**
     * Clears the more-page flag and the counter boundary the listener uses to file older messages.
     */
    private void onStopReceivingMoreRoomHistory() {
        loadingMoreChatHistory.set(false);
        loadingMoreFirstRealMessageIndex = 0;
    }

    /**
     * Hands over the collected page and drops the list so it cannot be delivered twice.
     */
    private void onReceivedMoreRoomHistory() {
        onReceivedMoreRoomHistory(newHistoryMessages);
        newHistoryMessages = null;
    }

    /**
     * Prepends the page to the room list, starts downloads for media with only a server URL, and
     * reports it as a more-page, even when it is empty.
     */
    private void onReceivedMoreRoomHistory(List<ChatMessage> messages) {
        debug("-onReceivedMoreRoomHistory : with new messages count = " + messages.size());
        if (messages.size() > 0) {
            chatRoom.getChatMessages().addAll(0, messages);
        }
        validateChatMediaMessage(messages);
        ChatHistory chatHistory = new ChatHistory(chatRoom.getGroupId());
        chatHistory.setMessages(messages);
        facadeWeakReference.get().sendNotification("SdkGroupChatReceivedHistoryMessages",
                chatHistory, "SdkGroupChatHistoryMorePageType");
    }

    @Override
    public void cancelLoadingCachedRoomHistory() {
        debug("-cancelLoadingCachedRoomHistory-");
        // Clearing the start index and date makes the next join compute them again.
        isCurrentHistoryLoadingCancelled.set(true);
        historyStartingMessageIndex.set(-1);
        historyStartingDate.set(null);
    }

    @Override
    public void cancelLoadingCachedRoomHistoryAndJoin() {
        debug("-cancelLoadingCachedRoomHistoryAndJoin-");
        // Also stops any pending join and registration call, so the room neither joins nor
        // reloads.
        cancelLoadingCachedRoomHistory();
        setShouldReloadRoom(false);
        setShouldJoinToRoom(false);
        cancelRegisterToMessaging();
    }

    @Override
    public void loadCachedHistoryFromRoom() {
        // loadHistory with size 0 reads the first database page and calls the listener before it
        // returns.
        isCurrentHistoryLoadingCancelled.set(false);
        isLoadingCachedHistory.set(true);
        loadHistory(0, new XMPPChatProxy.CachedHistoryLoadingListener() {
            @Override
            public void onCachedHistoryLoaded(List<ChatMessage> messages) {
                debug("loadCachedHistoryFromRoom succeeded -> process");
                // A cancelled load drops its result and clears the start date.
                if (isCurrentHistoryLoadingCancelled.get()) {
                    debug("loadCachedHistoryFromRoom succeeded -> isCurrentHistoryLoadingCancelled true");
                    isLoadingCachedHistory.set(false);
                    historyStartingDate.set(null);
                } else {
                    debug("loadCachedHistoryFromRoom -> save lastSeenMessage metadata for group");
                    // Metadata is updated from the cached page without attaching a last message,
                    // the room list is replaced by the page, and the join start date is derived
                    // from it.
                    updateMissedMessagesMetadataFromHistory(messages, false);
                    debug("loadCachedHistoryFromRoom -> set chat messages");
                    if (chatRoom.getChatMessages() == null) {
                        chatRoom.setChatMessages(messages);
                    } else {
                        chatRoom.getChatMessages().clear();
                        chatRoom.getChatMessages().addAll(messages);
                    }
                    debug("loadCachedHistoryFromRoom -> updateHistoryStartingDate");
                    updateHistoryStartingDate();
                    isLoadingCachedHistory.set(false);
                    if (!messages.isEmpty()) {
                        ChatHistory chatHistory = new ChatHistory(chatRoom.getGroupId());
                        chatHistory.setMessages(messages);
                        facadeWeakReference.get().sendNotification("SdkGroupChatReceivedHistoryMessages",
                                chatHistory, "SdkGroupChatHistoryCachedPageType");
                    }
                    // Signals the state machine on the main thread that the cached page is in
                    // place.
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cachedHistoryLoaded();
                        }
                    });
                }
            }
        });
    }

    /**
     * The start date is the date of the message just before the first SENDING message, or of the
     * first message when it is SENDING, or otherwise of the last message. Example: SENDING first
     * at index 4 sets the index to 3 and uses message 3's date. Without messages or a date, a
     * public group starts at the epoch and any other at the time the user joined the group,
     * leaving null when neither is known.
     */
    private void updateHistoryStartingDate() {
        debug("-updateHistoryStartingDate-");
        int messagesCount = 0;
        ChatMessage prevMessage = null;
        List<ChatMessage> messages = chatRoom.getChatMessages();
        if (messages != null) {
            messagesCount = messages.size();
        }
        Date since = null;

        if (messagesCount > 0) {
            historyStartingMessageIndex.set(-1);
            // The index is set only for the first SENDING message found; it stays -1 when there is
            // none.
            for (int i = 0, len = messages.size(); i < len; i++) {
                ChatMessage chatMessage = messages.get(i);
                if (chatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING) {
                    historyStartingMessageIndex.set(i > 0 ? i - 1 : 0);
                    prevMessage = messages.get(historyStartingMessageIndex.get());
                    break;
                }
            }
            if (prevMessage == null) {
                prevMessage = messages.get(messagesCount - 1);
            }
            if (prevMessage.getDate() != null) {
                since = new Date(prevMessage.getDate());
            }
        }
        if (since == null) {
            // Group info is looked up among current groups first and then among temporary ones.
            SdkGroup sdkGroup = getSdkProxy().currentGroupInfoById(chatRoom.getGroupId());
            if (sdkGroup == null) {
                sdkGroup = getSdkProxy().tempGroupInfoById(chatRoom.getGroupId());
            }
            if (sdkGroup != null && sdkGroup.getGroup().isPublic()) {
                since = new Date(0);
            } else if (chatRoom.getJoiningUser() != null && chatRoom.getJoiningUser().getJoinedToGroupAt() != null) {
                since = chatRoom.getJoiningUser().getJoinedToGroupAt().toDate();
            }
        }
        historyStartingDate.set(since);
    }

    /**
     * The last message is used when it has a valid server id, otherwise the room's most recent
     * successful message from the database. Metadata is written when a server id is known or when
     * forced, and the last message is attached only when forced. Example: a cached page without
     * valid ids and an empty database writes nothing.
     */
    private void updateMissedMessagesMetadataFromHistory(List<ChatMessage> messages, boolean shouldUpdateMsg) {
        ChatMessage lastValidMessage = null;
        ChatMessage lastMsg = null;

        if (messages != null && !messages.isEmpty()) {
            lastMsg = messages.get(messages.size() - 1);
            if (lastMsg.hasValidServerId()) {
                lastValidMessage = lastMsg;
            }
        }
        if (lastValidMessage == null) {
            lastValidMessage = getDatabaseProxy().getMostRecentSuccessfulMessageForRoom(chatRoom.getRoomJID());
        }

        String serverMsgId = null;
        if (lastValidMessage != null) {
            serverMsgId = lastValidMessage.getServerId();
        }
        if (serverMsgId != null || shouldUpdateMsg) {
            if (serverMsgId != null)
                debug("-updateMissedMessagesMetadataFromHistory with last seen serverId=" + serverMsgId);
            if (shouldUpdateMsg)
                debug("-updateMissedMessagesMetadataFromHistory with shouldUpdateLastMessage=" + lastMsg);
            if (!shouldUpdateMsg)
                lastMsg = null;
            GroupMissedMessagesMetadata metadata = new GroupMissedMessagesMetadata(serverMsgId, lastMsg);
            getSdkProxy().updateMissedMessagesMetadataForGroup(chatRoom.getGroupId(), metadata);
        }
    }

    /**
     * Interrupts any previous join thread, marks the join as wanted and starts a new thread unless
     * a cached load is running; a missing start date is computed first. During a cached load
     * nothing starts here, but the join stays wanted.
     */
    @Override
    public void joinToRoom() {
        debug("-joinToRoom-");
        isCurrentHistoryLoadingCancelled.set(false);
        cancelJoinToRoom();
        final Runnable runnable = new Runnable() {
            public void run() {
                assert (chatRoom != null);
                debug("-joinToRoom: initial point");
                XMPPStreamFSMProxy streamProxy = streamFSMProxyWeakReference.get();
                String roomJID = chatRoom.getRoomJID();
                // Listeners of a previous chat instance are detached so old stanzas do not feed
                // this join.
                if (xmppChat != null) {
                    xmppChat.removeMessageListener(mMessageListener);
                    xmppChat.removeParticipantListener(mPresenceListener);
                    xmppChat = null;
                }

                // Thread.interrupted clears the flag; each of the three checks undoes the loading
                // state so a cancelled join leaves no history load open.
                if (Thread.interrupted()) {
                    debug("-joinToRoom: interrupted at initial point");
                    onStopJoiningToRoom();
                } else {
                    try {
                        DiscussionHistory history = new DiscussionHistory();
                        // History is requested since the start date, capped at one page.
                        history.setSince(historyStartingDate.get());
                        int messagesPageSize = getConfigurationsProxy().getMessagingPageSize();
                        history.setMaxStanzas(messagesPageSize);
                        streamProxy.cancelOOBHistoryLoadingOperationForRoom(chatRoom);
                        // Loading state is reset before the listeners are attached, so the first
                        // history stanza is collected.
                        onStartJoiningToRoom();
                        xmppChat = streamProxy.getOrCreateChat(roomJID);
                        /* Adding listeners for the chat for receiving
                         * messages and presences*/
                        xmppChat.addMessageListener(mMessageListener);
                        xmppChat.addParticipantListener(mPresenceListener);
                        if (Thread.interrupted()) {
                            debug("-joinToRoom: interrupted at point 2");
                            unsubcribeRoom();
                            onStopJoiningToRoom();
                            return;
                        }
                        // Joins with the nickname, no password and the connection's reply timeout;
                        // any exception is mapped by handleExceptionOnJoin.
                        xmppChat.join(currentUserNickName, null, history, streamProxy.getXMPPTCPConnection().getPacketReplyTimeout());
                    } catch (Exception exception) {
                        handleExceptionOnJoin(exception);
                        return;
                    }
                    if (Thread.interrupted()) {
                        debug("-joinToRoom: interrupted at point 3");
                        onStopJoiningToRoom();
                    } else {
                        // A successful join is reported to the state machine on the main thread; a
                        // join that returns without being joined reports nothing.
                        if (xmppChat != null && xmppChat.isJoined()) {

                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    joined();
                                }
                            });
                        }
                    }
                }
            }
        };
        setShouldJoinToRoom(true);
        if (historyStartingDate.get() == null && !isLoadingCachedHistory.get()) {
            updateHistoryStartingDate();
            mJoinThread = new Thread(runnable);
            mJoinThread.start();
        } else if (!isLoadingCachedHistory.get()) {
            setShouldJoinToRoom(true);
            mJoinThread = new Thread(runnable);
            mJoinThread.start();
        }
    }

    /**
     * No response and every unmatched case become join failures. Registration required with AUTH
     * type starts membership registration on the main thread, and the join result is then reported
     * by its callback. An interrupt stops the loading quietly without any state machine event.
     */
    private void handleExceptionOnJoin(Exception exception) {
        debug("-handleExceptionOnJoin-");
        if (exception instanceof SmackException) {
            error("Smack error on joining to room! " + exception);
            if (exception instanceof SmackException.NoResponseException) {
                debug("Smack error on joining to room - detected no response exception -> failed and retry");
                joinFailed(exception);
                return;
            }
        } else if (exception instanceof XMPPException.XMPPErrorException) {
            error("XMPPException on joining to room " + exception);
            final XMPPException.XMPPErrorException xmppException = (XMPPException.XMPPErrorException) exception;
            XMPPError error = xmppException.getXMPPError();
            if (error != null) {
                if (error.getCondition() == XMPPError.Condition.registration_required && error.getType() == XMPPError.Type.AUTH) {
                    debug("Membership is required to enter this room");
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            registerToMessagingInActiveGroup();
                        }
                    });
                    return;
                }
            }
        } else if (exception instanceof InterruptedException) {
            debug("InterruptedException on joining to room " + exception);
            onStopJoiningToRoom();
            return;
        }
        debug("handleExceptionOnJoin on joining to room - detected unknown exception -> failed ");
        joinFailed(exception);
    }

    /**
     * After a 200 ms pause, rejoins the existing chat with its listeners still attached, asking
     * history only since the start date with no cap. Collection state is not reset here. A
     * NullPointerException, for example from a missing chat, is handled like any other join
     * failure unless the thread was interrupted or the join is no longer wanted.
     */
    public void startRejoin() {
        debug("-startRejoin after delay-");
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                    debug("-startRejoin-");
                    if (!shouldJoinToRoom()) {
                        debug("-startRejoin: should not join to room");
                        onStopJoiningToRoom();
                        return;
                    }
                    XMPPStreamFSMProxy streamProxy = streamFSMProxyWeakReference.get();
                    DiscussionHistory history = new DiscussionHistory();
                    history.setSince(historyStartingDate.get());
                    xmppChat.join(currentUserNickName, null, history, streamProxy.getXMPPTCPConnection().getPacketReplyTimeout());
                } catch (InterruptedException | NullPointerException | SmackException | XMPPException ex) {
                    if (Thread.interrupted() || !shouldJoinToRoom()) {
                        debug("-startRejoin: after exception Thread.interrupted() || !shouldJoinToRoom()");
                        onStopJoiningToRoom();
                    } else {
                        handleExceptionOnJoin(ex);
                    }
                    return;
                }
                if (xmppChat != null && xmppChat.isJoined()) {
                    debug("-startRejoin: joined");
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            joined();
                        }
                    });
                } else {
                    debug("-startRejoin: not joined");
                    if (shouldJoinToRoom()) {
                        debug("-startRejoin: but should continue join to room");
                        joinFailed(null);
                    }
                }
            }
        };
        // Runs inline when already on the join thread, so the pause blocks that thread instead of
        // starting another.
        if (mJoinThread != null && mJoinThread == Thread.currentThread()) {
            runnable.run();
        } else {
            mJoinThread = new Thread(runnable);
            mJoinThread.start();
        }
    }

    private void cancelJoinToRoom() {
        debug("-cancelJoinToRoom-");
        if (mJoinThread != null) {
            // Interruption takes effect only at the join thread's Thread.interrupted checks or in
            // calls that respond to interrupts.
            mJoinThread.interrupt();
            mJoinThread = null;
        }
    }

    @Override
    public void onJoinedRoom() {
        debug("-onJoinedRoom-");
        // Clears the join and reload requests and the retry count once the room is joined.
        setShouldJoinToRoom(false);
        setShouldReloadRoom(false);
        resetJoinRetries();
    }

    @Override
    public void doCleanupOnLeaving() {
        // Removes only the message listener; the presence listener and the chat reference stay
        // until unsubcribeRoom.
        if (xmppChat != null) {
            xmppChat.removeMessageListener(mMessageListener);
        }
        // Reset outgoing message queue
        resetOutgoingMessageQueue();

    }

    @Override
    public void leaveRoom() {
        debug("-leaveRoom-");
        cancelJoinToRoom();
        // The leave is sent on its own thread and any failure, including a missing chat, is only
        // logged; the left event is posted at once without waiting for it.
        new Thread(new Runnable() {
            public void run() {
                debug("-leaveRoom inside leave thread-");
                try {
                    xmppChat.leave();
                } catch (Exception exc) {
                    error("Exception on leaving chat room! with exc = " + exc);
                }
            }
        }).start();
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                left();
            }
        });
    }

    /**
     * Starts downloads, newest first, for messages that have a server URL but no local file.
     */
    private void validateChatMediaMessage(List<ChatMessage> messages) {
        ChatMessage chatMessage;

        if (messages != null && !messages.isEmpty()) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                chatMessage = messages.get(i);
                if (TextUtils.isEmpty(chatMessage.getLocalUrl()) && !TextUtils.isEmpty(chatMessage.getServerUrl())) {
                    mChatMediaProxy.downloadMedia(getChatRoom().getGroupId(), chatMessage);
                }
            }
        }
    }


    @Override
    public void unsubcribeRoom() {
        debug("-unsubscribeRoom-");
        if (xmppChat != null) {
            xmppChat.removeParticipantListener(mPresenceListener);
            xmppChat.removeMessageListener(mMessageListener);
            xmppChat = null;
        }
    }

    @Override
    public void onLeftRoom() {
        debug("-onLeftRoom-");
        resetJoinRetries();
        // A more-page still loading is ended and reported to the client as failed.
        if (loadingMoreChatHistory.get()) {
            onStopReceivingMoreRoomHistory();
            failedOnSendingIq(null);
        }
        unsubcribeRoom();
    }

    @Override
    public void notifyClientAboutJoinedState() {
        facadeWeakReference.get().sendNotification("SdkGroupChatJoined", getChatRoom().getGroupId());
    }

    @Override
    public void notifyClientAboutJoinFailure(Exception exc) {
        // Passes the exception's message, or null when no exception was given.
        facadeWeakReference.get().sendNotification("SdkGroupChatJoinFailed", getChatRoom().getGroupId(), exc != null ? exc.getMessage() : null);
    }

    @Override
    public void notifyClientAboutUserRemovedFromChat(Exception exc) {

    }

    @Override
    public void notifySystemAboutJoinFailure(Exception exc) {
        // Lets the stream proxy know about the failure only while it is still reachable.
        XMPPStreamFSMProxy p = streamFSMProxyWeakReference.get();
        if (p != null) {
            p.onJoinToRoomFailed(getChatRoom().getGroupId());
        }
    }

    /**
     * Event method to notify this IXMPPRoomFSMProxy object that it should join
     * to XMPP room.
     */
    public void join() {
        // Each of these event methods only forwards to the state machine context, which decides
        // which hooks above to call.
        getFSMContext().join();
    }

    public void loadCachedHistory(boolean join) {
        getFSMContext().loadCachedHistory(join);
    }

    private void cachedHistoryLoaded() {
        getFSMContext().cachedHistoryLoaded();
    }

    /**
     * Event method to notify this IXMPPRoomFSMProxy object that it should leave
     * from the room.
     *
     */
    public void leave() {
        getFSMContext().leave();
    }

    private void left() {
        getFSMContext().left();
    }

    /**
     * Event method to notify this IXMPPRoomFSMProxy object that it was left
     * remotely.
     */
    private void leftRemote() {
        getFSMContext().leftRemote();
    }

    /**
     * Event method to notify this IXMPPRoomFSMProxy object that the current
     * chat connection was lost.
     */
    public void chatDisconnected() {
        getFSMContext().chatDisconnected();
    }

    /**
     * Event method to notify this IXMPPRoomFSMProxy object that it was joined
     * to the XMPP room.
     */
    private void joined() {
        getFSMContext().joined();
    }

    /**
     * Event method to notify this IXMPPRoomFSMProxy object that joining
     * to the room has failed.
     *
     * @param error optional error description
     */
    private void joinFailed(final Exception error) {
        // When reading the current state throws, the failure event is delivered later on the main
        // thread instead of now.
        try {
            getFSMContext().getState();
        } catch (Exception e) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    getFSMContext().joinFailed(error);
                }
            });
            return;
        }
        getFSMContext().joinFailed(error);
    }
}
