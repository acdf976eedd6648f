/*
 * Runs one history catch-up for a single group chat room on a background thread: it sends a read
 * marker for the newest message read while offline, asks the server for room history since a
 * chosen date, stores each incoming group message in the chat database, then asks for the room's
 * last-read message id and reports missed-message metadata to a listener. doInBackground only does
 * the setup and then polls every 200 ms; the rest happens in Smack stanza callbacks and
 * main-thread handler posts. These share the atomic flags and the stored stanza ids. The order is:
 * history IQ, then messages are gathered until the end-of-history marker arrives, then they are
 * sorted, then the last-read IQ is sent and its response handled, then completeTask runs. A
 * bad_request/modify error on the history IQ triggers registration to messaging through the API,
 * after which the history request is sent again. A closed connection or a failed IQ sets mFailed
 * and goes straight to completeTask.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.internal.ApiUtil;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.SdkUtils;
import com.belravan.client.sdk.internal.modules.chat.extensions.HistoryLastReadInfoIQ;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jxmpp.util.XmppDateTime;
import org.puremvc.java.multicore.interfaces.IFacade;

/**
 * The facade, the stream proxy and the listener are held through weak references, so a running
 * task does not keep them reachable. Cleanup and the final report both go through completeTask.
 */
public class XMPPOOBHistoryLoadTask extends AsyncTask<Void, Void, Void> {

    private Logger mLogger = new Logger(this);

    /**
     * The proxy getters dereference this without a null check, so the facade must stay reachable
     * for as long as the task can run.
     */
    private WeakReference<IFacade> facadeWeakReference;
    /**
     * Once the stream proxy is collected, getXmppConnection returns null; callers either check for
     * null or catch the NullPointerException.
     */
    private WeakReference<XMPPStreamFSMProxy> streamFSMProxyWeakReference;
    /**
     * onFinished is called from completeTask with cancelled set to isCancelled().
     * onReceivedMetadata is posted to the main looper from handleFetchLastReadMessageResponse.
     */
    interface HistoryLoadTaskListener{
        void onFinished(GroupChatRoom chatRoom,boolean cancelled);
        void onReceivedMetadata(GroupChatRoom chatRoom,GroupMissedMessagesMetadata metadata);
    }

    /**
     * completeTask sets this to null after reporting. Later completeTask calls then find no
     * listener and only log.
     */
    private WeakReference<HistoryLoadTaskListener> loadTaskListener;
    /**
     * A copy made in the constructor, so the task works on its own GroupChatRoom instance.
     */
    private GroupChatRoom chatRoom;
    /**
     * The last-read and history-error listeners are created lazily; completeTask may remove them
     * while they are still null.
     */
    private MIQResultListener mLastReadMessageListener;
    private MAuthIQResultListener mAuthIQResultListener;
    private MMessageListener mMessageListener;
    private MConnectionListener mConnectionListener;

    /**
     * Holds the in-flight registration call so that completeTask can cancel it through
     * cancelRegisterToMessaging.
     */
    private final AtomicReference<Call> registerToMessagingCall = new AtomicReference<>();
    /**
     * The "since" date placed in the history request. It is set once in doInBackground and read
     * each time the IQ is built.
     */
    private final AtomicReference<Date> historyStartingDate = new AtomicReference<>();
    /**
     * The newest successful local message. It is the fallback reference when no new history
     * message arrived.
     */
    private final AtomicReference<ChatMessage> historyStartingMessage = new AtomicReference<>();
    /**
     * mFailed and isCancelled together make up shouldStop. mFinished alone ends the polling loop
     * in doInBackground.
     */
    private final AtomicBoolean mFailed = new AtomicBoolean();
    private final AtomicBoolean mFinished = new AtomicBoolean();
    /**
     * willLoadHistory is true from construction until the history IQ is about to be sent;
     * loadingChatHistory stays true while history messages are being gathered.
     */
    private final AtomicBoolean willLoadHistory = new AtomicBoolean();
    private final AtomicBoolean loadingChatHistory = new AtomicBoolean();

    /**
     * Stanza ids of the outstanding IQs. The response and error callbacks compare incoming ids
     * against them to tell the requests apart.
     */
    private String uniqueGetLastReadMessageId;
    private String setLastMessageId;
    private String uniqueHistoryId;
    /**
     * Unique id taken from the latest body message. History counts as complete only once this is
     * null and endOfHistoryReceived is true.
     */
    private String lastReceivedMessageId;
    private boolean endOfHistoryReceived;
    /**
     * Created in onStartLoadingMessagesFromHistory and null before it. It is sorted by date once
     * history is complete.
     */
    private List<ChatMessage> newHistoryMessages;

    /**
     * The history stanza id is generated only once, so a retry after registering to messaging
     * reuses it. Setting willLoadHistory makes hasValidLoadingHistoryInProgress report true before
     * the task executes.
     */
    public XMPPOOBHistoryLoadTask(IFacade facade, XMPPStreamFSMProxy streamFSMProxy, GroupChatRoom chatRoom) {
        this.facadeWeakReference = new WeakReference<>(facade);
        this.streamFSMProxyWeakReference = new WeakReference<>(streamFSMProxy);
        this.chatRoom = new GroupChatRoom(chatRoom);
        this.uniqueHistoryId = SdkUtils.generateChatUUID();
        this.willLoadHistory.set(true);
        this.mMessageListener = new MMessageListener();
        this.mConnectionListener = new MConnectionListener();
    }

    /**
     * Returns null when no listener was set, after completeTask cleared it, or once the listener
     * has been collected.
     */
    public HistoryLoadTaskListener getLoadTaskListener() {
        return this.loadTaskListener != null ? this.loadTaskListener.get() : null;
    }

    public void setLoadTaskListener(HistoryLoadTaskListener loadTaskListener) {
        this.loadTaskListener = new WeakReference<>(loadTaskListener);
    }

    /**
     * Looks up the proxy by name on each call. A collected facade makes this throw a
     * NullPointerException.
     */
    private ChatDatabaseProxy getDatabaseProxy(){
        return (ChatDatabaseProxy) facadeWeakReference.get().retrieveProxy("ChatDatabaseProxy");
    }

    private SdkProxy getSdkProxy(){
        return (SdkProxy) facadeWeakReference.get().retrieveProxy("SdkProxy");
    }

    private IConfigurationsProxy getConfigurationsProxy(){
        return (IConfigurationsProxy) facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
    }

    public GroupChatRoom getChatRoom() {
        return chatRoom;
    }

    /**
     * Returns null once the stream proxy is gone. Callers check for null before registering
     * listeners or sending.
     */
    public XMPPConnection getXmppConnection() {
        XMPPStreamFSMProxy proxy = streamFSMProxyWeakReference.get();
        return proxy != null ? proxy.getXMPPTCPConnection() : null;
    }

    public final boolean isFailed() {
        return mFailed.get();
    }

    /**
     * The single stop condition checked before each step and in every callback.
     */
    private boolean shouldStop() {
        return isCancelled() || isFailed();
    }

    /**
     * True when the task is stopping and a listener is still attached to receive onFinished.
     */
    public boolean willStopAndReport(){
        return shouldStop() && getLoadTaskListener() != null;
    }

    /**
     * Either phase counts as in progress: waiting to send the history IQ, or gathering history
     * messages. Cancellation or failure makes it false.
     */
    public boolean hasValidLoadingHistoryInProgress(){
        return (willLoadHistory.get() || loadingChatHistory.get()) && !shouldStop();
    }

    /**
     * Registers a synchronous listener for groupchat Message stanzas from the room JID, and a
     * connection listener that fails the task when the connection closes. When there is no
     * connection, nothing is registered.
     */
    private void registerListenersToConnection(){
        XMPPConnection connection = getXmppConnection();

        if (connection != null){
            StanzaFilter fromRoomFilter = FromMatchesFilter.create(chatRoom.getRoomJID());
            StanzaFilter fromRoomGroupChatFilter = new AndFilter(fromRoomFilter,
                    MessageTypeFilter.GROUPCHAT, new StanzaTypeFilter(Message.class));
            connection.addSyncStanzaListener(mMessageListener, fromRoomGroupChatFilter);
            connection.addConnectionListener(mConnectionListener);
        }
    }

    @Override
    protected Void doInBackground(Void... avoid) {
        mLogger.d("-doInBackground has started- " + chatRoom.getGroupId());

        // Checked before any database work, so a task cancelled before it ran goes straight to
        // cleanup and reporting.
        if (shouldStop()) {
            mLogger.d("-doInBackground has cancelled- isCancelled on start of doInBackground " +
                    chatRoom.getGroupId());
            completeTask();
        } else {
            ChatDatabaseProxy databaseProxy = getDatabaseProxy();
            ChatMessage lastOfflineMessage;

            mLogger.d("-load lastOfflineMessage : " + chatRoom.getGroupId() + " thread: " +
                    Thread.currentThread().getName());
            // The newest message marked read while offline. If one exists, its read marker is
            // pushed to the server before history is fetched.
            lastOfflineMessage = databaseProxy.getMostRecentOfflineReadMessageFromRoom(chatRoom.getRoomJID());

            boolean isRegisteredAsStreamDelegate = false;
            // Listeners are registered here first so that the set-last-read IQ response and
            // connection closes are observed. The flag then stops a second registration further
            // down.
            if (lastOfflineMessage != null){
                //Send a read marker for the most recent message that was read while offline
                isRegisteredAsStreamDelegate = true;
                registerListenersToConnection();
                this.setLastReadMessage(lastOfflineMessage);
            }

            // Stop checks between the database steps let a cancel or an IQ failure during
            // setLastReadMessage end the task early.
            if (shouldStop()) {
                completeTask();
            } else {
                ChatMessage mostRecentMessage;
                mLogger.d("-load mostRecentMessageForRoom : " + chatRoom.getGroupId());
                mostRecentMessage = databaseProxy.getMostRecentSuccessfulMessageForRoom(chatRoom.getRoomJID());
                historyStartingMessage.set(mostRecentMessage);

                if (shouldStop()) {
                    completeTask();
                }else{
                    SdkGroup sdkGroup = getSdkProxy().currentGroupInfoById(chatRoom.getGroupId());
                    // Picks the history start. If a local message exists, its date is used.
                    // Otherwise a public group uses the epoch to get the whole history, and a
                    // private group uses the time the user joined. Example: no local message in a
                    // private group joined at time T gives since = T.
                    Date oldestDateToRetrieveHistoryFrom = mostRecentMessage != null ?
                            new Date(mostRecentMessage.getDate()) : sdkGroup!=null && sdkGroup.getGroup().isPublic() ? new Date(0): chatRoom.getJoiningUser().getJoinedToGroupAt().toDate();
                    historyStartingDate.set(oldestDateToRetrieveHistoryFrom);

                    if (!isRegisteredAsStreamDelegate){
                        registerListenersToConnection();
                    }
                    startLoadingHistory();
                    // Waits here while the callbacks do the work. It wakes every 200 ms, swallows
                    // interrupts and re-checks. It exits when handleFetchLastReadMessageResponse
                    // sets mFinished or when the task is cancelled or failed.
                    while (!shouldStop() && !mFinished.get()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mLogger.d("-onPostExecute called- " + chatRoom.getGroupId());
        super.onPostExecute(aVoid);
    }

    /**
     * Runs on the main thread once doInBackground returns on a cancelled task. If mFinished was
     * not set, cleanup is left to the callbacks, which call completeTask when they next see
     * shouldStop.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mLogger.d("-onCancelled called- " + chatRoom.getGroupId());
        if (mFinished.get()){
            completeTask();
        }
    }

    /**
     * Clears both loading flags, cancels any registration call, removes all four listeners and
     * reports onFinished. It can be reached from several paths, including a second time; the
     * cleared listener reference turns later calls into log-only runs.
     */
    private void completeTask(){
        mLogger.d("-completeTask : " + chatRoom.getGroupId());

        willLoadHistory.set(false);
        loadingChatHistory.set(false);
        cancelRegisterToMessaging();

        XMPPConnection connection = getXmppConnection();
        // A missing connection shows up as a NullPointerException here. It is logged, and the
        // listener removals are skipped.
        try {
            connection.removeSyncStanzaListener(mMessageListener);
            connection.removeConnectionListener(mConnectionListener);
            connection.removeAsyncStanzaListener(mLastReadMessageListener);
            connection.removeAsyncStanzaListener(mAuthIQResultListener);
        }catch (NullPointerException exception){
            mLogger.d("xmpp no connection on removing listener");
        }

        try {
            // The cancelled flag reported is the AsyncTask cancellation only; failure is not
            // passed in this call.
            getLoadTaskListener().onFinished(chatRoom, isCancelled());
        }catch (NullPointerException e){
            mLogger.d("no load task listener onFinished " + chatRoom.getGroupId());
        }
        loadTaskListener = null;
    }

    /**
     * Sends the IQ with a response callback and an exception callback. Both tell the requests
     * apart by comparing the stanza id with the ids stored on the task.
     */
    private void sendIQ(final IQ iqRequest) {
        try {
            // The callbacks reach the task only through a weak reference; if the task has been
            // collected, a late response is ignored.
            WeakReference<XMPPOOBHistoryLoadTask> taskWeakReference = new WeakReference<>(this);
            getXmppConnection().sendIqWithResponseCallback(iqRequest,
                    new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                            if (packet instanceof IQ){
                                XMPPOOBHistoryLoadTask task = taskWeakReference.get();
                                if (task != null){
                                    IQ receivedIQ = (IQ) packet;
                                    String stanzaId = receivedIQ.getStanzaId();
                                    // This response is handled here and also by MIQResultListener,
                                    // which uses the same id. It is processed only when it comes
                                    // from the room JID.
                                    if (task.uniqueGetLastReadMessageId != null && stanzaId.equals(task.uniqueGetLastReadMessageId)) {
                                        //completeTask if stopped (either by cancellation or failure) else handle iq response
                                        if (task.shouldStop()) {
                                            task.completeTask();
                                        } else if (task.chatRoom.getRoomJID().equals(receivedIQ.getFrom())) {
                                            task.handleFetchLastReadMessageResponse(receivedIQ);
                                        }
                                    } else if (task.setLastMessageId != null && stanzaId.equals(task.setLastMessageId)) {
                                        //update offline messages to "read", then completeTask if stopped (either by cancellation or failure)
                                        task.mLogger.d("- received setLastMessageId iq response " + receivedIQ + " : " + task.chatRoom.getGroupId());
                                        // The server accepted the read marker, so the messages
                                        // read while offline are marked read in the database.
                                        ChatDatabaseProxy databaseProxy = task.getDatabaseProxy();
                                        databaseProxy.updateAllOfflineReadMessagesInRoom(task.chatRoom.getRoomJID());
                                        if (task.shouldStop()) {
                                            task.completeTask();
                                        }
                                    }
                                }
                            }
                        }
                    },
                    new ExceptionCallback() {
                        @Override
                        public void processException(Exception exception) {
                            XMPPOOBHistoryLoadTask task = taskWeakReference.get();
                            if (task != null){
                                String stanzaId = iqRequest.getStanzaId();
                                // A failure of the history IQ fails the whole task. Failures of
                                // the last-read get or set IQ go through failedOnSendingIq, which
                                // has the same effect.
                                if (task.uniqueHistoryId != null && stanzaId.equals(task.uniqueHistoryId)){
                                    //loadChatHistory exception
                                    task.mLogger.d("-oob history error : " + exception + " in group " + task.chatRoom.getGroupId());
                                    task.mFailed.set(true);
                                    task.completeTask();
                                } else if ((task.uniqueGetLastReadMessageId != null && stanzaId.equals(task.uniqueGetLastReadMessageId))
                                        || (task.setLastMessageId != null && stanzaId.equals(task.setLastMessageId))){
                                    //getLastRead & setLastMessageId iq exception
                                    task.mLogger.d("-received iq exception : " + exception + " in group " + task.chatRoom.getGroupId());
                                    task.failedOnSendingIq(iqRequest);
                                }
                            }
                        }
                    });
        } catch (SmackException| NullPointerException | IllegalArgumentException e) {
            mLogger.e("xmpp.sendIqWithResponseCallback iq Not sent!- exception -" + e + chatRoom.getGroupId());
            failedOnSendingIq(iqRequest);
        }
    }

    /**
     * Marks the task failed and runs cleanup. shouldStop is true from now on, so the polling loop
     * exits.
     */
    private void failedOnSendingIq(IQ iq){
        mLogger.d("-failedOnSendingIq in group : " + chatRoom.getGroupId());
        mFailed.set(true);
        completeTask();
    }

    private void setLastReadMessage(final ChatMessage message){
        // Messages without a sender id or without a valid server id are skipped, so no read marker
        // is sent for them.
        Preconditions.checkNotNull(message);
        if (Strings.isNullOrEmpty(message.getSenderID()) || !message.hasValidServerId()){
            mLogger.d("-setLastReadMessage: invalid message -> return");
            return;
        }

        mLogger.d("-setLastReadMessage ( " + message + " ) : " + chatRoom.getGroupId());

        // A "set" IQ in the mucreadrecv namespace carrying the group JID, type "read", the message
        // time as an XEP-0082 date, and the server message id.
        IQ iq = new IQ("query", "urn:xmpp:mucreadrecv") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.element("group", chatRoom.getRoomJID());
                xml.element("type", "read");
                xml.element("timestamp", XmppDateTime.formatXEP0082Date(new Date(message.getDate())));
                xml.element("msgid", message.getServerId());
                return xml;
            }
        };
        // A fresh id on each call, stored so that the sendIQ callbacks can recognise this
        // response.
        setLastMessageId = SdkUtils.generateChatUUID();
        iq.setType(IQ.Type.set);
        iq.setStanzaId(setLastMessageId);
        sendIQ(iq);
    }

    /**
     * Resets the per-run state before the history IQ goes out. Messages that arrive from then on
     * are gathered, and completion tracking starts empty.
     */
    private void onStartLoadingMessagesFromHistory(){
        mLogger.d("-onStartLoadingMessagesFromHistory : " + chatRoom.getGroupId());
        //reset values
        loadingChatHistory.set(true);
        lastReceivedMessageId = null;
        endOfHistoryReceived = false;
        newHistoryMessages = new ArrayList<>();
    }

    /**
     * Builds a "get" IQ in the muchistory namespace with the group JID and a MUC history element
     * limited to the configured page size and the starting date. It is also called again after a
     * successful registration to messaging.
     */
    private void startLoadingHistory(){

        mLogger.d("-startLoadingHistory : " + chatRoom.getGroupId());
        final int pageSize = getConfigurationsProxy().getMessagingPageSize();

        IQ iq =  new IQ("query", "urn:xmpp:muchistory") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.element("group", chatRoom.getRoomJID());
                MUCInitialPresence.History history = new MUCInitialPresence.History();
                // Read when the IQ is serialised, so the date chosen in doInBackground applies to
                // retries as well.
                history.setSince(historyStartingDate.get());
                history.setMaxStanzas(pageSize);
                MUCInitialPresence mucInitialPresence = new MUCInitialPresence();
                mucInitialPresence.setHistory(history);
                xml.element(mucInitialPresence);
                return xml;
            }
        };

        if (shouldStop()){
            completeTask();
        }else{
            // The flags change before sending, so that history messages arriving right after the
            // send are gathered.
            willLoadHistory.set(false);
            onStartLoadingMessagesFromHistory();
            mLogger.d("-send get history element : " + chatRoom.getGroupId());

            iq.setType(IQ.Type.get);
            iq.setStanzaId(uniqueHistoryId);

            XMPPConnection connection = getXmppConnection();
            if (connection != null){
                if (mAuthIQResultListener == null){
                    mAuthIQResultListener = new MAuthIQResultListener();
                }
                // Listens only for IQ errors from the room that carry the history id, so that a
                // not-a-member error can start registration.
                StanzaFilter fromRoomFilter = FromMatchesFilter.create(chatRoom.getRoomJID());
                StanzaFilter fromRoomGroupChatFilter = new AndFilter(fromRoomFilter,
                        new StanzaIdFilter(uniqueHistoryId),IQTypeFilter.ERROR);
                connection.addAsyncStanzaListener(mAuthIQResultListener , fromRoomGroupChatFilter);
            }
            sendIQ(iq);
        }
    }

    /**
     * Requests the room's last-read message id. A new stanza id is used, and both
     * MIQResultListener and the sendIQ response callback are keyed on it.
     */
    private void getLastReadMessage(){
        IQ iq =  new IQ("query", "urn:xmpp:mucreadrecv") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.element("group", chatRoom.getRoomJID());
                return xml;
            }
        };

        if (shouldStop()){
            completeTask();
        }else{
            mLogger.d("-getLastReadMessage : " + chatRoom.getGroupId());

            uniqueGetLastReadMessageId = SdkUtils.generateChatUUID();
            iq.setType(IQ.Type.get);
            iq.setStanzaId(uniqueGetLastReadMessageId);

            XMPPConnection connection = getXmppConnection();
            if (connection != null){
                if (mLastReadMessageListener == null){
                    mLastReadMessageListener = new MIQResultListener();
                }
                StanzaFilter fromRoomFilter = FromMatchesFilter.create(chatRoom.getRoomJID());
                // Admits only HistoryLastReadInfoIQ stanzas from the room with this request's id.
                StanzaFilter fromRoomGroupChatFilter = new AndFilter(fromRoomFilter,
                        new StanzaIdFilter(uniqueGetLastReadMessageId),
                        new StanzaTypeFilter(HistoryLastReadInfoIQ.class));
                connection.addAsyncStanzaListener(mLastReadMessageListener, fromRoomGroupChatFilter);
            }

            sendIQ(iq);
        }
    }

    /**
     * Compares the reference message with the server's last-read id and reports metadata. The
     * reference is the newest gathered message, or the stored starting message when no history
     * arrived. Every branch ends by setting mFinished and calling completeTask, either here or in
     * the posted runnable.
     */
    private void handleFetchLastReadMessageResponse(IQ responseIQ) {
        if (responseIQ instanceof HistoryLastReadInfoIQ) {
            mLogger.d("-handleFetchLastReadMessageResponse received getLastReadMessageId iq response : " + chatRoom.getGroupId());

            HistoryLastReadInfoIQ readInfoIQ = (HistoryLastReadInfoIQ) responseIQ;
            boolean isMessageFromNewHistory = true;
            ChatMessage message;
            // The list is sorted by date in ascending order, so its last element is the newest
            // history message.
            if (newHistoryMessages.isEmpty()){
                isMessageFromNewHistory = false;
                message = historyStartingMessage.get();
            }else{
                message = newHistoryMessages.get(newHistoryMessages.size() - 1);
            }

            String readMessageId = readInfoIQ.getLastReadMessageId();
            mLogger.d("-handleFetchLastReadMessageResponse : with last read messageId " + readMessageId + " and message = "+ message + " : " + chatRoom.getGroupId());

            // With no last-read id and no reference message, there is nothing to report and the
            // task finishes.
            if (Strings.isNullOrEmpty(readMessageId) && message == null) {
                //both readMessageId and lastMessage are null so room is empty
                mFinished.set(true);
                completeTask();
            } else{
                // readCount is the reference message's counter minus the counter parsed from the
                // read id. Example: 12 - 9 = 3. The value is only logged; the metadata carries
                // lastSeenMessageId and message.
                int messageCounter = message != null ? message.readCountNumberFromIdentifier() : 0;
                int readCount = messageCounter - ChatMessage.readCounterFromString(readMessageId);
                String lastSeenMessageId = readMessageId;

                // A negative value means the read id is ahead of the reference. Example: counter 5
                // with read counter 8 gives -3. If the reference came from new history, it becomes
                // the last seen message; otherwise the newest database message is used.
                if (readCount < 0){
                    //lastMessage is older than lastReadMessageId so lastSeenMessageId is MRM
                    if (messageCounter > 0){
                        readCount = isMessageFromNewHistory ? messageCounter : -1; //-1 by default
                        message = isMessageFromNewHistory ? message : getDatabaseProxy().getMostRecentMessageForRoom(chatRoom.getRoomJID());
                        lastSeenMessageId = message != null ? message.getServerId() : null;
                    }else{
                        readCount = -1;
                    }
                }else if (readCount > 0 && Strings.isNullOrEmpty(readMessageId)){
                    //no last read message id is known so make readCount == -1
                    readCount = -1;
                }

                mLogger.d("-handleFetchLastReadMessageResponse: new readcount is = " + readCount + " for room :" + chatRoom.getGroupId());

                // Checks the field rather than its referent. The listener is called on the main
                // looper, the task finishes in the finally block, and the return skips the
                // completion below.
                if (loadTaskListener != null) {
                    final GroupMissedMessagesMetadata metadata = new GroupMissedMessagesMetadata(lastSeenMessageId, message);
                    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mLogger.d("call onReceivedMetadata : " + chatRoom.getGroupId());
                                getLoadTaskListener().onReceivedMetadata(chatRoom, metadata);
                            }catch (NullPointerException e){
                                mLogger.d("no load task listener onReceivedMetadata : " + chatRoom.getGroupId());
                            }finally {
                                mFinished.set(true);
                                completeTask();
                            }
                        }
                    });
                    return;
                }
            }
        }else{
            // Any other IQ type counts as a failed fetch.
            mFailed.set(true);
        }
        mFinished.set(true);
        completeTask();
    }

    /**
     * Stores the returned call so that completeTask can cancel it. A stopped task skips the
     * request and cleans up.
     */
    private void registerToMessagingInActiveGroup(IApiProxy.RegisterToMessagingListener listener){
        GroupId groupId = chatRoom.getGroupId();
        IApiProxy apiProxy = (IApiProxy) facadeWeakReference.get().retrieveProxy("ApiProxy");
        if (shouldStop()){
            completeTask();
        }else{
            mLogger.d("-start to register for messaging in group chat -- (" + groupId +")");
            registerToMessagingCall.set(apiProxy.registerToMessagingInGroup(groupId,listener));
        }
    }

    private void cancelRegisterToMessaging(){
        ApiUtil.cancelOperation(registerToMessagingCall, "RegisterToMessaging", mLogger);
    }

    /**
     * Runs once when history is complete. It drops the history error listener, sorts the gathered
     * messages oldest first, then asks for the last-read id.
     */
    private void onReceivedCompleteInitialRoomHistory(){

        XMPPConnection connection = getXmppConnection();
        if (connection != null && mAuthIQResultListener != null){
            connection.removeAsyncStanzaListener(mAuthIQResultListener);
        }

        Collections.sort(newHistoryMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        getLastReadMessage();
    }

    /**
     * Adds the message when one is given. A null is passed for messages already in the database,
     * which still count toward completion. Once the end marker has been seen and the last received
     * id has been matched, history is done.
     */
    private void accumulateMessages(ChatMessage message,String messageID){
        if (message != null){
            newHistoryMessages.add(message);
        }

        // Clears the pending id when the id passed in matches it, which satisfies the second
        // completion condition.
        if (messageID.equals(lastReceivedMessageId)){
            lastReceivedMessageId = null;
        }

        if (endOfHistoryReceived && lastReceivedMessageId == null){
            loadingChatHistory.set(false);
            onReceivedCompleteInitialRoomHistory();
        }
    }

    /**
     * Only the two close events matter to the task: each one fails the task and runs cleanup.
     * Connect, authentication and reconnection events are ignored.
     */
    public class MConnectionListener implements ConnectionListener {

        public MConnectionListener() {
            super();
        }

        public void connected(XMPPConnection connection) {
        }

        public void authenticated(XMPPConnection connection, boolean resumed) {
        }

        public void connectionClosed() {
            mLogger.d("xmpp ConnectionClosed!");
            mFailed.set(true);
            completeTask();
        }

        public void connectionClosedOnError(Exception e) {
            mLogger.d("xmpp ConnectionClosedOn Error!");
            mFailed.set(true);
            completeTask();
        }


        public void reconnectionFailed(Exception error) {
        }

        public void reconnectionSuccessful() {
        }

        public void reconnectingIn(int seconds) {
        }
    }

    /**
     * Receives only error IQs from the room carrying the history id. A bad_request error of type
     * modify is taken to mean the user is not a member; any other error fails the task.
     */
    private class MAuthIQResultListener implements StanzaListener {

        public MAuthIQResultListener() {
            super();
        }

        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            mLogger.i("MAuthIQResultListener - xmpp error packet received: " + packet);
            // The filter passes only IQ stanzas, so this cast holds.
            IQ receivedIQ = (IQ) packet;
            String stanzaId = receivedIQ.getStanzaId();
            if (uniqueHistoryId != null && stanzaId.equals(uniqueHistoryId)) {
                mLogger.d("-received history iq error response : " + chatRoom.getGroupId());
                XMPPError error = receivedIQ.getError();
                if (error != null && error.getCondition() == XMPPError.Condition.bad_request && error.getType() == XMPPError.Type.MODIFY) {
                    // -- The user is not a member of the group
                    mLogger.d("-oob history loading notamember-");
                    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
                    // Registration is started from the main thread. On success this listener is
                    // removed and startLoadingHistory sends the same history id again, adding the
                    // listener back. On failure the task fails.
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            registerToMessagingInActiveGroup(new IApiProxy.RegisterToMessagingListener() {
                                @Override
                                public void registeredToMessaging(GroupId groupId) {
                                    XMPPConnection connection = getXmppConnection();
                                    if (connection != null){
                                        connection.removeAsyncStanzaListener(mAuthIQResultListener);
                                    }
                                    startLoadingHistory();
                                }

                                @Override
                                public void registrationToMessagingFailed(GroupId groupId, Exception error) {
                                    mFailed.set(true);
                                    completeTask();
                                }
                            });
                        }
                    });

                } else {
                    mFailed.set(true);
                    completeTask();
                }
            }
        }
    }

    /**
     * A second handler for the last-read response, matched by id and room JID. It shares its logic
     * with the sendIQ response callback.
     */
    private class MIQResultListener implements StanzaListener {

        public MIQResultListener() {
            super();
        }

        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            mLogger.i("MIQResultListener - xmpp packet received: " + packet);

            IQ receivedIQ = (IQ) packet;
            String stanzaId = receivedIQ.getStanzaId();
            if (uniqueGetLastReadMessageId != null && stanzaId.equals(uniqueGetLastReadMessageId)) {
                //completeTask if stopped (either by cancellation or failure) else handle iq response
                if (shouldStop()) {
                    completeTask();
                } else if (chatRoom.getRoomJID().equals(receivedIQ.getFrom())) {
                    handleFetchLastReadMessageResponse(receivedIQ);
                }
            }
        }
    }

    /**
     * Synchronous handler for groupchat messages from the room. Every body message is saved or
     * updated in the database, but it is added to the history list only while loadingChatHistory
     * is true. A body-less message carrying the end-of-history tag marks the end of the history.
     */
    private class MMessageListener implements StanzaListener {

        public MMessageListener() {
            super();
        }

        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            mLogger.i("MMessageListener - xmpp packet received: " + packet );
            //only load history if the task has not been cancelled or failed
            if (shouldStop()){
                completeTask();
            }else{
                Message message = (Message) packet;
                // Messages with a body are stored and collected as history
                if (!Strings.isNullOrEmpty(message.getBody())) {

                    // Recorded before accumulateMessages runs, so that completion waits until this
                    // message has been matched.
                    lastReceivedMessageId = ChatMessage.getUniqueIdFromIdentifier(message.getStanzaId());
                    ChatMessage chatMessage = new ChatMessage(message);

                    ChatDatabaseProxy databaseProxy = getDatabaseProxy();

                    ChatMessage chatMessageInDB = databaseProxy.messageInDatabase(chatMessage.getId());
                    if (chatMessageInDB != null) {
                        // A local copy still pending, failed or ready is promoted to SENT and
                        // given the server id and URL from the echoed message.
                        if (chatMessageInDB.getDeliveryStatus() == ChatMessage.DeliveryStatus.FAILED_TO_SEND ||
                                chatMessageInDB.getDeliveryStatus() == ChatMessage.DeliveryStatus.SENDING ||
                                chatMessageInDB.getDeliveryStatus() == ChatMessage.DeliveryStatus.READY) {
                            chatMessageInDB.setServerId(chatMessage.getServerId());
                            chatMessageInDB.setServerUrl(chatMessage.getServerUrl());
                            chatMessageInDB.setDeliveryStatus(ChatMessage.DeliveryStatus.SENT);
                            databaseProxy.updateMessage(chatMessageInDB);
                        }
                        if (loadingChatHistory.get()){
                            accumulateMessages(null, chatMessage.getId());
                        }
                    } else {
                        // A message is the user's own when its sender id equals the joining user's
                        // identifier. Own messages are stored as sent and read; others as
                        // delivered and unread.
                        boolean ownMessage = !Strings.isNullOrEmpty(chatMessage.getSenderID()) &&
                                chatMessage.getSenderID().equals(chatRoom.getJoiningUser().getUserId().getIdentifier());
                        if (ownMessage) {
                            chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.SENT);
                            chatMessage.setReadStatus(ChatMessage.ReadStatus.READ);
                        } else {
                            chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.DELIVERED);
                            chatMessage.setReadStatus(ChatMessage.ReadStatus.NOT_READ);
                        }

                        databaseProxy.insertMessage(chatMessage);
                        if (loadingChatHistory.get()) {
                            accumulateMessages(chatMessage, chatMessage.getId());
                        }
                    }
                } else { // message received with just end of history tag
                    // History completes straight away here only when no body message is still
                    // waiting to be matched; otherwise accumulateMessages finishes it later.
                    if (ChatMessage.lastHistoryTagExists(message)) {
                        // Received the end of history marker
                        endOfHistoryReceived = true;
                        if (lastReceivedMessageId == null){
                            loadingChatHistory.set(false);
                            onReceivedCompleteInitialRoomHistory();
                        }
                    }
                }
            }
        }
    }

}
