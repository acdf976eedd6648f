/*
 * Keeps one XMPP TCP connection for group chat and runs it through a state machine context. It
 * also manages per-room proxies, a join queue and out-of-band history loading. Connect, login and
 * disconnect jobs run one at a time on a single-thread executor, and connectionLock guards the
 * connection field; the Smack listener turns connection callbacks back into state machine events.
 * Room proxies are kept in a map guarded by this object's monitor, and rooms waiting to join sit
 * in a list under a separate lock, which is always taken before the monitor. History loading runs
 * on a second single-thread executor that owns the pending-room list and starts AsyncTasks on a
 * shared pool; each finished task triggers the next pass. Results meant for the app are posted to
 * the main looper.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.UserNotificationsProxy;
import com.belravan.client.sdk.internal.modules.chat.extensions.HistoryLastReadInfoProvider;
import com.belravan.client.sdk.internal.modules.chat.extensions.SimpleExtensionProvider;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.util.Foreground;
import com.belravan.client.sdk.util.Logger;
import com.belravan.client.sdk.util.LoggerPrintStream;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.ReflectionDebuggerFactory;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.puremvc.java.multicore.interfaces.IFacade;

public class XMPPStreamFSMProxy implements IXMPPStreamFSMProxy, XMPPOOBHistoryLoadTask.HistoryLoadTaskListener
{
    /**
     * Static, bounded work queue behind THREAD_POOL_EXECUTOR with 256 slots. The cancel methods
     * also pass tasks to its remove method.
     */
    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<>(256);
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 17;
    private static final int KEEP_ALIVE = 1;
    /**
     * Under ThreadPoolExecutor rules, up to 8 threads run before tasks start to queue. Threads 9
     * to 17 are added only once the 256-slot queue is full, and beyond that execute throws
     * RejectedExecutionException under the default policy. Extra threads that stay idle for 1
     * second end. The pool is static, so every instance shares it.
     */
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue);


    private Logger mLogger = new Logger(this);
    private XMPPTCPConnection mXMPPTCPConnection;
    private ReconnectionManager mReconnectionManager;
    private XMPPConnectionListener mConnectionListener;
    private PingManager mPingManager;
    private MultiUserChatManager mChatManager;
    /**
     * Guards writes and snapshot reads of mXMPPTCPConnection and the managers built with it. It is
     * reentrant, so initialiseConnection can lock again while connectToStream already holds it.
     */
    private final ReentrantLock connectionLock = new ReentrantLock();
    /**
     * Flag exposed to the state machine through shouldReconnect and setShouldReconnect;
     * resetStream clears it.
     */
    private final AtomicBoolean shouldReconnect = new AtomicBoolean();
    /**
     * Counts failed reconnections since the last reset. It is zeroed when a connection is built,
     * when one is torn down, and by resetConnectRetries. Reaching 3 in reconnectionFailed stops
     * automatic reconnection.
     */
    private final AtomicInteger connectRetriesCounter = new AtomicInteger(0);
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the connect, login and disconnect jobs in the order they were submitted, so
     * a disconnect queued after a connect never runs before it.
     */
    private final ExecutorService streamExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Room proxies by group id. Every access that goes through the synchronized methods holds this
     * object's monitor.
     */
    private final Map<GroupId, XMPPRoomFSMProxy> roomProxies = new HashMap<>();
    /**
     * Rooms waiting for processJoinQueue, guarded by roomsToJoinQueueLock. Code that also needs
     * the object monitor takes this lock first.
     */
    private final List<GroupChatRoom> roomsToJoinQueue = new ArrayList<>();
    private final ReentrantLock roomsToJoinQueueLock = new ReentrantLock();
    /**
     * Every read or change of the plain list loadingOOBHistoryRooms happens inside a job on this
     * executor, which keeps the list on one thread.
     */
    private final ExecutorService queueingBackgroundHistoryExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because getLoadingOOBHistoryTasks hands it out. It holds at most one load task
     * per group id.
     */
    private Map<GroupId, XMPPOOBHistoryLoadTask> loadingOOBHistoryTasks = Collections.synchronizedMap(new HashMap<GroupId, XMPPOOBHistoryLoadTask>());
    private List<GroupChatRoom> loadingOOBHistoryRooms = new ArrayList<>();
    private boolean isconnected = false;
    /**
     * Weak, so this proxy does not keep the facade alive. Methods that dereference it expect the
     * facade to still be reachable.
     */
    private WeakReference<IFacade> facadeWeakReference;
    private String mServiceName;
    private String mServerAddress;
    private String myJID;
    private String myPassword;
    private XMPPStreamFSMContext _fsm;

    public XMPPStreamFSMProxy(IFacade facade, XMPPChatProxy chatProxy, String userId, String password, String url)
    {
        facadeWeakReference = new WeakReference<IFacade>(facade);
        mServerAddress = url;
        mServiceName = "xmpp.service.example";
        myJID = userId.replace("@xmpp.service.example", "");
        myPassword = password;

        // The context is built around this proxy, and its transition trace is written to mLogger
        // through a print stream.
        _fsm = new XMPPStreamFSMContext(this);
        LoggerPrintStream logPrint = new LoggerPrintStream(mLogger);
        _fsm.setDebugStream(logPrint);
        _fsm.setDebugFlag(true);
        configureSmack();
    }

    private XMPPStreamFSMContext getFSMContext()
    {
        return _fsm;
    }

    /**
     * Sets Smack's process-wide debug flag and debugger class, so every connection created
     * afterwards in the process uses them.
     */
    private void configureSmack()
    {
        mLogger.d("-configureSmack-");
        SmackConfiguration.DEBUG = true;

        ReflectionDebuggerFactory.setDebuggerClass(XMPPChatDebugger.class);

    }

    /**
     * Builds a fresh connection and its per-connection managers. Its only caller is
     * connectToStream's job, which already holds connectionLock; the nested lock and unlock here
     * leave that outer hold in place.
     */
    private void initialiseConnection()
    {
        connectionLock.lock();
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();

        config.setServiceName(mServiceName);
        config.setHost(mServerAddress);
        // Connects to mServerAddress on port 443 and requires TLS, with mServiceName as the XMPP
        // service domain.
        config.setPort(443);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setDebuggerEnabled(SmackConfiguration.DEBUG);
        config.setSendPresence(true);
        resetConnectRetries();
        mXMPPTCPConnection = new XMPPTCPConnection(config.build());
        mLogger.d("initialiseConnection: number " +  mXMPPTCPConnection.getConnectionCounter());

        mXMPPTCPConnection.setUseStreamManagement(true);


        // The listener stores this connection's counter, so its connected callback can check that
        // it belongs to this connection.
        mConnectionListener = new XMPPConnectionListener(mXMPPTCPConnection.getConnectionCounter());
        mXMPPTCPConnection.addConnectionListener(mConnectionListener);

        mLogger.d("initialiseConnection: configure ping and reconnection managers");

        // The static defaults are set before getInstanceFor because each manager reads them when
        // it is first created for a connection.
        PingManager.setDefaultPingInterval(0); // disable Ping Manager
        mPingManager = PingManager.getInstanceFor(mXMPPTCPConnection);

        // Failed connections are retried every 2 seconds with a fixed delay. This stays on until
        // disconnectFromStream runs or three reconnections have failed.
        ReconnectionManager.setEnabledPerDefault(true);
        ReconnectionManager.setDefaultFixedDelay(2);
        mReconnectionManager = ReconnectionManager.getInstanceFor(mXMPPTCPConnection);
        mReconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        mReconnectionManager.enableAutomaticReconnection();

        mChatManager = MultiUserChatManager.getInstanceFor(mXMPPTCPConnection);

        connectionLock.unlock();
        // Runs after the lock is released. ProviderManager is a global registry, so the same
        // providers are registered again for every new connection.
        configProvider();
    }

    /**
     * Never creates a proxy. Returns null when the group has none.
     */
    public GroupChatRoom activeGroupChatRoom(GroupId groupId)
    {
        XMPPRoomFSMProxy roomProxy = getRoomProxy(groupId);
        return roomProxy != null ? roomProxy.getChatRoom() : null;
    }

    private synchronized XMPPRoomFSMProxy getRoomProxy(GroupId id)
    {
        return roomProxies.get(id);
    }

    /**
     * Creates a proxy only the first time an id is seen. Later calls return that same proxy even
     * when newRoom differs, so the room stored is the first one passed.
     */
    private synchronized XMPPRoomFSMProxy getOrCreateRoomProxy(GroupId id, GroupChatRoom newRoom)
    {
        XMPPRoomFSMProxy roomProxy = roomProxies.get(id);
        if (roomProxy == null)
        {
            roomProxy = new XMPPRoomFSMProxy(facadeWeakReference.get(), this, newRoom);
            roomProxies.put(id, roomProxy);
        }
        return roomProxy;
    }

    /**
     * Uses the chat manager of the current connection. mChatManager is null before the first
     * connection and after disconnectFromStream.
     */
    public MultiUserChat getOrCreateChat(String jid)
    {
        return mChatManager.getMultiUserChat(jid);
    }

    public XMPPTCPConnection getXMPPTCPConnection()
    {
        return mXMPPTCPConnection;
    }

    /**
     * Looks up PureMVC proxies by their registered names through the facade. The weak reference is
     * dereferenced without a null check.
     */
    private SdkProxy getSdkProxy()
    {
        return (SdkProxy) this.facadeWeakReference.get().retrieveProxy("SdkProxy");
    }

    private SessionProxy getSessionProxy() { return (SessionProxy) this.facadeWeakReference.get().retrieveProxy("SessionProxy"); }

    private UserNotificationsProxy getUserNotificationsProxy()
    {
        return (UserNotificationsProxy) this.facadeWeakReference.get().retrieveProxy("UserNotificationsProxy");
    }

    /**
     * Returns the live synchronized map, not a copy. Iterating it from outside needs a
     * synchronized block on the map.
     */
    public Map<GroupId, XMPPOOBHistoryLoadTask> getLoadingOOBHistoryTasks()
    {
        return loadingOOBHistoryTasks;
    }

    @Override
    public boolean shouldReconnect()
    {
        return shouldReconnect.get();
    }

    @Override
    public void setShouldReconnect(boolean shouldReloadRoom)
    {
        shouldReconnect.set(shouldReloadRoom);
    }

    @Override
    public void manuallyAutoReconnectStream()
    {
        // Has no effect when no connection was built or when disconnectFromStream has already
        // cleared the manager.
        if (mReconnectionManager != null)
        {
            mReconnectionManager.enableAutomaticReconnection();
        }
    }

    @Override
    public synchronized void resetStream()
    {
        setShouldReconnect(false);

        resetConnectRetries();

        cancelAllOOBHistoryLoadingOperations();

        for (Map.Entry<GroupId, XMPPRoomFSMProxy> roomProxyEntry : roomProxies.entrySet())
        {
            roomProxyEntry.getValue().deactivateRoom();
        }

        roomProxies.clear();
        disconnectFromStream();
    }

    public int incrementNumberOfConnectRetries()
    {
        // Returns the new value; for example, the third failure since the last reset returns 3.
        int newCounter = connectRetriesCounter.incrementAndGet();
        mLogger.d("incrementNumberOfConnectRetries: " + newCounter);
        return newCounter;
    }

    @Override
    public void resetConnectRetries()
    {
        mLogger.d("-resetConnectRetries-");
        connectRetriesCounter.set(0);
    }

    @Override
    public void connectToStream()
    {
        // The connection is built lazily, on first use or after a disconnect has cleared the
        // field. connect() itself is called outside the lock. Success is reported through
        // XMPPConnectionListener.connected; failures go to reportAboutConnectException.
        streamExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                connectionLock.lock();
                if (mXMPPTCPConnection == null)
                {
                    initialiseConnection();
                }
                connectionLock.unlock();
                mLogger.d("connectToStream: XMPP connecting...." + mXMPPTCPConnection.getConnectionCounter());
                try
                {
                    mXMPPTCPConnection.connect();
                }
                catch (final SmackException e)
                {
                    mLogger.e("SMACKException: " + e.getMessage());
                    // AlreadyConnectedException is only logged, because the connection is already
                    // open.
                    if (!(e instanceof SmackException.AlreadyConnectedException))
                    {
                        reportAboutConnectException(e);
                    }
                }
                catch (final IOException e)
                {
                    mLogger.e(" IOException: " + e.getMessage());
                    reportAboutConnectException(e);
                }
                catch (final XMPPException e)
                {
                    mLogger.e("connect(XMPPException: " + e.getMessage());
                    reportAboutConnectException(e);
                }
            }
        });

    }

    private void reportAboutConnectException(final Exception e)
    {
        // Starts the reconnection manager's retry by calling its non-public reconnect method
        // through reflection. A failure of this call is only logged.
        try
        {
            Method callingMethod = mReconnectionManager.getClass().getDeclaredMethod("reconnect");
            callingMethod.setAccessible(true);
            callingMethod.invoke(mReconnectionManager);
        }
        catch (Exception e2)
        {
            mLogger.e("mReconnectionManager no reconnect", e2);
        }

        // The disconnected event, with the connect error as its cause, is raised on the main
        // thread.
        mMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                disconnectedFromStream(e);
            }
        });
    }

    @Override
    public void authenticateOnStream()
    {
        // Queued behind any pending connect. A null connection raises authenticationFailed with a
        // null cause. When stream management reports that resumption is possible, login is
        // skipped. A successful login is reported through the listener's authenticated callback;
        // login errors raise authenticationFailed directly.
        streamExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if (mXMPPTCPConnection == null)
                {
                    authenticationFailed(null);
                }
                else
                {
                    if (mXMPPTCPConnection.isSmResumptionPossible())
                    {
                        mLogger.i("xmpp stream resumption is possible: will resume and should auth -> no login");
                    }
                    else
                    {
                        try
                        {
                            mXMPPTCPConnection.login(myJID, myPassword);
                            mLogger.i("XMPPConnection logged in to the xmpp server!");
                        }
                        catch (XMPPException | SmackException | IOException e)
                        {
                            mLogger.i("XMPPException (leads to authenticationFailed transition) : " + e.getMessage());
                            e.printStackTrace();
                            authenticationFailed(e);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void disconnectFromStream()
    {
        disconnectFromStream(null);
    }

    public void disconnectFromStream(final Runnable postAction)
    {
        mLogger.d("-disconnectFromStream call-");
        // Within the lock, the job detaches the connection, resets retries and drops the chat
        // manager. It releases the lock before the blocking disconnect, so code that only reads
        // the connection field is not held up by it.
        streamExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                mLogger.d("xmpp disconnectFromStream runnable running-");
                connectionLock.lock();

                // Local copy, because the field is set to null before the disconnect runs.
                XMPPTCPConnection xmppConnection = mXMPPTCPConnection;

                if (xmppConnection == null)
                {
                    connectionLock.unlock();
                    mLogger.d("xmpp disconnectFromStream -> no connection -> post runnable-");

                    // postAction is posted even when there was no connection, so a caller such as
                    // reinitializeStreamConnection still goes on to connect.
                    if (postAction != null)
                    {
                        mMainThreadHandler.post(postAction);
                    }
                }
                else
                {
                    mXMPPTCPConnection = null;
                    resetConnectRetries();
                    mChatManager = null;
                    connectionLock.unlock();
                    final int connectionNumber = xmppConnection.getConnectionCounter();
                    mLogger.d("xmpp disconnectFromStream: disconnect actual connection: " + connectionNumber);
                    try
                    {
                        // The listener is removed before disconnect(), so this close is not
                        // reported through connectionClosed. The explicit disconnectedFromStream
                        // call below reports it instead.
                        xmppConnection.removeConnectionListener(mConnectionListener);
                        mConnectionListener = null;
                        mLogger.d("xmpp calling xmppConnection.disconnect(): " + connectionNumber);
                        xmppConnection.disconnect();
                    }
                    catch (Exception e)
                    {
                        mLogger.w("xmpp disconnectFromStream exception: " + e);
                    }

                    try
                    {
                        mLogger.d("xmpp disconnectFromStream: stop ping and stop reconnect: " + connectionNumber);
                        mPingManager = null;
                        // Any exception here is logged, and the finally block clears the manager
                        // in every case.
                        mReconnectionManager.disableAutomaticReconnection();
                    }
                    catch (Exception e)
                    {
                        mLogger.w("xmpp (" + connectionNumber + ") disconnectFromStream exception: " + e);
                    }
                    finally
                    {
                        mReconnectionManager = null;
                    }
                    // Raises the disconnected event with a null cause, since the removed listener
                    // will not report this close.
                    if (mXMPPTCPConnection == null)
                    {
                        disconnectedFromStream(null);
                    }
                    // Posted to the main thread only after the teardown, so a connect passed in by
                    // reinitializeStreamConnection starts once the old connection is gone.
                    if (postAction != null)
                    {
                        mMainThreadHandler.post(postAction);
                    }

                }
            }
        });
    }

    @Override
    public void reinitializeStreamConnection(boolean reconnectOnFailedDisconnect)
    {
        mLogger.d("reinitializeStreamConnection with forceDisconnect " + reconnectOnFailedDisconnect);
        final Runnable connectTo = new Runnable()
        {
            @Override
            public void run()
            {
                mLogger.d("reinitializeStreamConnection at point: to connect! ");
                connect();
            }
        };

        // When forced or currently connected, the method disconnects first and connects afterwards
        // through the posted runnable. Otherwise connect() runs at once on the calling thread; for
        // example, reinitializeStreamConnection(false) with no connection connects immediately.
        if (reconnectOnFailedDisconnect || (mXMPPTCPConnection != null && mXMPPTCPConnection.isConnected()))
        {
            mLogger.d("reinitializeStreamConnection: stream connected (or forceDisconnect=" + reconnectOnFailedDisconnect + ")  -> disconnect first");
            disconnectFromStream(connectTo);
        }
        else
        {
            mLogger.d("reinitializeStreamConnection at point 1 ");
            connectTo.run();
        }
    }

    @Override
    public void goOnline()
    {

    }

    public void goOffline()
    {
        try
        {
            // Sends an unavailable presence on the current connection. A NotConnectedException is
            // only logged.
            mXMPPTCPConnection.sendStanza(new Presence(Presence.Type.unavailable));
        }
        catch (SmackException.NotConnectedException e)
        {
            mLogger.e("xmpp.goOffline() exception = " + e);
        }
    }

    public void sendMessage(GroupId id, String messageText)
    {
        // This and the room operations below go through the group's existing proxy. When the group
        // has no proxy the call is dropped, except in resendChatMessage and failedUpload.
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.sendMessage(messageText);
        }
    }

    public void sendMediaMessage(MediaMessage mediaMessage)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(mediaMessage.getGroupId());

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.sendMediaMessage(mediaMessage);
        }
    }

    public void sendMediaMessage(GroupId id, ChatMedia media)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.sendMedia(media);
        }
    }

    public void updateMediaMessage(GroupId id, ChatMessage chatMessage)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.updateMessage(chatMessage);
        }
    }

    public void reDownloadMediaMessage(GroupId id, ChatMessage chatMessage)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.reDownloadMediaMessage(chatMessage);
        }
    }

    public void resendChatMessage(GroupId id, ChatMessage chatMessage)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.resendChatMessage(chatMessage);
        }
        else
        {
            // With no proxy for the group, the message is marked FAILED_TO_SEND and returned to
            // the app in the SdkGroupChatMessageFailedToSend notification.
            chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.FAILED_TO_SEND);

            facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", chatMessage);
        }
    }

    public void sendUserState(GroupId id, ChatMessage state)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        // The state is sent only on an authenticated connection; otherwise it is dropped silently.
        if (mXMPPTCPConnection != null && mXMPPTCPConnection.isAuthenticated() && xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.sendUserState(state);
        }
    }

    public void loadHistory(GroupId id, int numberOfMessages, XMPPChatProxy.CachedHistoryLoadingListener loadingCachedListener)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(id);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.loadHistory(numberOfMessages, loadingCachedListener);
        }
    }

    @Override
    public void queueJoinRoom(GroupChatRoom chatRoom, boolean loadHistoryFirst)
    {
        // The queue lock is held across both steps, so processJoinQueue cannot run between queuing
        // the room and starting its cached-history load. When loadHistoryFirst is set, the proxy
        // is created now, before any join.
        roomsToJoinQueueLock.lock();
        roomsToJoinQueue.add(chatRoom);
        if (loadHistoryFirst)
        {
            getOrCreateRoomProxy(chatRoom.getGroupId(), chatRoom).loadCachedHistory(false);
        }
        roomsToJoinQueueLock.unlock();
    }

    @Override
    public void removeJoinFromQueue(GroupChatRoom chatRoom, boolean stopLoadingCache)
    {
        roomsToJoinQueueLock.lock();
        // Removes the first room equal to the argument. With stopLoadingCache, its proxy leaves,
        // but the proxy stays in roomProxies.
        roomsToJoinQueue.remove(chatRoom);
        if (stopLoadingCache)
        {
            XMPPRoomFSMProxy fsmProxy = getRoomProxy(chatRoom.getGroupId());
            if (fsmProxy != null)
            {
                fsmProxy.leave();
            }
        }
        roomsToJoinQueueLock.unlock();
    }

    @Override
    public void resetJoinQueue()
    {
        mLogger.d("-resetJoinQueue-");
        roomsToJoinQueueLock.lock();
        // Each queued room that has a proxy is told to leave before the queue is emptied. The
        // proxies stay in the map.
        for (GroupChatRoom chatRoom : roomsToJoinQueue)
        {

            XMPPRoomFSMProxy fsmProxy = getRoomProxy(chatRoom.getGroupId());
            if (fsmProxy != null)
            {
                fsmProxy.leave();
            }
        }
        roomsToJoinQueue.clear();
        roomsToJoinQueueLock.unlock();
    }

    @Override
    public void processJoinQueue()
    {
        mLogger.d("-processJoinQueue-");
        // Locks in the usual order, queue lock before the monitor taken in getOrCreateRoomProxy.
        // Every queued room is joined, and the queue is emptied afterwards.
        roomsToJoinQueueLock.lock();

        for (GroupChatRoom chatRoom : roomsToJoinQueue)
        {
            XMPPRoomFSMProxy roomFSMProxy = getOrCreateRoomProxy(chatRoom.getGroupId(), chatRoom);
            roomFSMProxy.join();
        }

        roomsToJoinQueue.clear();
        roomsToJoinQueueLock.unlock();
    }

    @Override
    public synchronized void leaveAllRooms()
    {
        // All proxies leave and the map is cleared, so later calls for those groups are dropped
        // until proxies are created again.
        for (XMPPRoomFSMProxy chatRoomProxy : roomProxies.values())
        {
            chatRoomProxy.leave();
        }
        roomProxies.clear();
    }

    @Override
    public void leaveAllRoomsAndMoveToJoinQueue()
    {
        mLogger.d("-leaveAllRoomsAndMoveToJoinQueue-");
        // Rooms that are active are queued so processJoinQueue can rejoin them later. Every proxy
        // is told the chat disconnected, and the proxies stay in the map. Takes the queue lock,
        // then the monitor.
        roomsToJoinQueueLock.lock();

        synchronized (this)
        {
            for (XMPPRoomFSMProxy chatRoomProxy : roomProxies.values())
            {
                if (chatRoomProxy.isActive())
                {
                    roomsToJoinQueue.add(chatRoomProxy.getChatRoom());
                }
                chatRoomProxy.chatDisconnected();
            }
        }

        roomsToJoinQueueLock.unlock();
    }

    public void onDoubleJoinToRoom(GroupId groupIdWrongJoined)
    {
        mLogger.e("-onDoubleJoinToRoom: " + groupIdWrongJoined + " and APP_FOREGROUND_STATE = " + Foreground.get().isForeground(),
                new Throwable("-onDoubleJoinToRoom-"));
        // The queue lock is released before leaveAllRoomsExceptOne takes the monitor. After this,
        // only the given group's room stays joined, and nothing is left to join later.
        roomsToJoinQueueLock.lock();
        roomsToJoinQueue.clear();
        roomsToJoinQueueLock.unlock();
        leaveAllRoomsExceptOne(groupIdWrongJoined);
    }

    public void onJoinToRoomFailed(GroupId groupId)
    {
        mLogger.d("-onJoinToRoomFailed: " + groupId);
        // A failed room join is handled by the state machine's reconnect event, which acts on the
        // whole stream.
        getFSMContext().reconnect();
    }

    private synchronized void leaveAllRoomsExceptOne(GroupId ingnoredGroupId)
    {
        for (XMPPRoomFSMProxy chatRoomProxy : roomProxies.values())
        {
            // Only active rooms other than the given id are left. All of them stay in roomProxies.
            if (!chatRoomProxy.getChatRoom().getGroupId().equals(ingnoredGroupId))
            {
                if (chatRoomProxy.isActive())
                {
                    chatRoomProxy.leave();
                }
            }
        }
    }

    private boolean anyRoomActiveAndNotJoined()
    {
        boolean anyRoomActiveAndNotJoined = false;
        for (XMPPRoomFSMProxy chatRoomProxy : roomProxies.values())
        {
            if (chatRoomProxy.isActive() && !chatRoomProxy.isJoined())
            {
                anyRoomActiveAndNotJoined = true;
                break;
            }
        }
        return anyRoomActiveAndNotJoined;
    }

    @Override
    public void loadCachedRoomHistoryAndJoin(GroupChatRoom chatRoom, boolean loadCachedHistory)
    {
        XMPPRoomFSMProxy roomFSMProxy = getOrCreateRoomProxy(chatRoom.getGroupId(), chatRoom);
        // With loadCachedHistory, the proxy starts its cached-history load with a true argument;
        // without it, the proxy joins at once.
        if (loadCachedHistory)
        {
            roomFSMProxy.loadCachedHistory(true);
        }
        else
        {
            roomFSMProxy.join();
        }
    }

    @Override
    public void cancelLoadingCachedRoomHistoryAndLeave(GroupChatRoom chatRoom)
    {
        XMPPRoomFSMProxy roomFSMProxy = getRoomProxy(chatRoom.getGroupId());
        // Acts only on an existing proxy, which stays in the map after leaving.
        if (roomFSMProxy != null)
        {
            roomFSMProxy.leave();
        }
    }

    @Override
    public void notifyClientAboutConnectFailure(Exception exception)
    {
        // Sends SdkGroupChatNotConnected with the exception message, or with null when there is no
        // exception.
        this.facadeWeakReference.get().sendNotification("SdkGroupChatNotConnected", exception != null ? exception.getMessage() : null);
    }

    //
    // FSM transitions
    //-------------------------------------------------------------

    public void connect()
    {
        // Each method in this group only hands an event, with its argument, to the state machine
        // context.
        getFSMContext().connect();
    }

    public void disconnect()
    {
        getFSMContext().disconnect();
    }

    public void disconnectAndReset()
    {
        getFSMContext().disconnectAndReset();
    }

    private void connectedToStream()
    {
        getFSMContext().connectedToStream();
    }

    private void authenticatedToStream()
    {
        getFSMContext().authenticatedToStream();
    }

    private void authenticationFailed(final Exception exception)
    {
        getFSMContext().authenticationFailed(exception);
    }

    public void disconnectedFromStream(Exception exception)
    {
        getFSMContext().disconnectedFromStream(exception);
    }

    public void joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)
    {
        // A null room, or a room whose JID is null, is ignored without raising an event.
        if (chatRoom != null && chatRoom.getRoomJID() != null)
        {
            getFSMContext().joinRoom(chatRoom, loadCachedHistory);
        }
    }

    public void leaveRoom(GroupChatRoom chatRoom)
    {
        if (chatRoom != null)
        {
            getFSMContext().leaveRoom(chatRoom);
        }
    }

    public void loadOOBChatsHistory()
    {
        getFSMContext().loadOOBChatsHistory();
    }

    public void mediaMessageReceived(GroupId groupId, ChatMessage message)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(groupId);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.mediaMessageReceived(message);
        }
    }

    public void failedUpload(GroupId groupId, ChatMessage failedMessage)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(groupId);

        if (xmppRoomFSMProxy != null)
        {
            xmppRoomFSMProxy.failedUpload(failedMessage);
        }
        else
        {
            failedMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.FAILED_TO_SEND);
            facadeWeakReference.get().sendNotification("SdkGroupChatMessageFailedToSend", failedMessage);
        }
    }

    private boolean isRoomActiveById(GroupId groupId)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(groupId);
        // A group with no proxy counts as inactive, which makes its room eligible for out-of-band
        // history loading.
        return xmppRoomFSMProxy != null && xmppRoomFSMProxy.isActive();
    }

    private boolean isRoomJoinedById(GroupId groupId)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(groupId);
        return xmppRoomFSMProxy != null && xmppRoomFSMProxy.isJoined();
    }

    private boolean isRoomActiveAndNotJoinedById(GroupId groupId)
    {
        XMPPRoomFSMProxy xmppRoomFSMProxy = getRoomProxy(groupId);
        return xmppRoomFSMProxy != null && xmppRoomFSMProxy.isActive() && !xmppRoomFSMProxy.isJoined();
    }


    //MARK: out-of-band history loading

    public void loadOOBHistoryForRooms(final List<GroupChatRoom> rooms)
    {
        mLogger.d("-loadOOBHistoryForRooms with new rooms " + rooms);
        // On the history executor, each room is handled in one of four ways. It is skipped while a
        // valid load is in progress or when it is already queued. An inactive room is appended to
        // the queue. For an active, joined room, notifications are processed on the main thread.
        // An active room that is not joined is ignored.
        queueingBackgroundHistoryExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                for (GroupChatRoom chatRoom : rooms)
                {
                    GroupId groupId = chatRoom.getGroupId();
                    XMPPOOBHistoryLoadTask loadTask = loadingOOBHistoryTasks.get(groupId);

                    if (!(loadTask != null && loadTask.hasValidLoadingHistoryInProgress()))
                    {
                        if (!loadingOOBHistoryRooms.contains(chatRoom))
                        {
                            if (!isRoomActiveById(groupId))
                            {
                                mLogger.d("-added new room to loading queue- " + groupId);
                                if (Strings.isNullOrEmpty(chatRoom.getRoomJID()))
                                {
                                    // Throwing ends this job, so rooms later in the list are not
                                    // examined and no history event is raised.
                                    throw new RuntimeException("invalid room passed to this point");
                                }
                                loadingOOBHistoryRooms.add(chatRoom);
                            }
                            else
                            {
                                if (isRoomJoinedById(groupId))
                                {
                                    final GroupId groupIdFinal = groupId;
                                    mMainThreadHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getUserNotificationsProxy().processChatMessageNotifications(groupIdFinal);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // Checks the whole queue, including rooms queued by earlier calls, so the event
                // can fire even when this call added nothing.
                if (loadingOOBHistoryRooms.isEmpty())
                {
                    mLogger.d("-no loadOOBChatsHistory call - empty rooms queue -");
                }
                else
                {
                    mLogger.d("-will call loadOOBChatsHistory with queue ids: " + loadingOOBHistoryRooms);
                    // The lock only covers the null check. The state machine event is raised after
                    // unlocking.
                    connectionLock.lock();
                    if (mXMPPTCPConnection == null)
                    {
                        mLogger.e("-no connection on loadOOBChatsHistory -");
                        connectionLock.unlock();
                    }
                    else
                    {
                        connectionLock.unlock();
                        loadOOBChatsHistory();
                    }
                }
            }
        });
    }

    @Override
    public void processOOBHistoryQueue(boolean loadQueued)
    {
        // The task receives this proxy through the weak reference, both as its owner and as its
        // listener.
        final WeakReference<XMPPStreamFSMProxy> xmppStreamFSMProxyWeakReference = new WeakReference<XMPPStreamFSMProxy>(this);
        queueingBackgroundHistoryExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // With a limit of 1 and the break below, each pass starts at most one new task.
                // For example, with queue [A, B, C] and no tasks, A starts and leaves the queue,
                // the map size becomes 1, and the loop stops. When A finishes, onFinished removes
                // it and runs another pass, which starts B.
                final int limit = 1;

                // The loop works on a copy because it removes rooms from loadingOOBHistoryRooms.
                List<GroupChatRoom> roomsToLoad = new ArrayList<>(loadingOOBHistoryRooms);

                if (loadQueued)
                {
                    mLogger.d("-processOOBHistoryQueue onConnected!");
                    List<GroupChatRoom> allGroups = getSdkProxy().chatRoomsForAllGroups();
                    // A null list from SdkProxy leaves the queue as it was.
                    if (allGroups != null)
                    {
                        mLogger.d("-processOOBHistoryQueue merge queued list and allRooms list");

                        // Removing first, then appending, gives a merged list without duplicates
                        // in which queued rooms unknown to allGroups come first. For example,
                        // queued [A, B] and allGroups [B, C] give [A, B, C]. The merged list
                        // becomes the queue, which later passes read.
                        roomsToLoad.removeAll(allGroups);
                        roomsToLoad.addAll(allGroups);
                        loadingOOBHistoryRooms = new ArrayList<>(roomsToLoad);
                    }
                }

                for (GroupChatRoom chatRoom : roomsToLoad)
                {
                    XMPPOOBHistoryLoadTask operation = loadingOOBHistoryTasks.get(chatRoom.getGroupId());
                    // A new task may start when the group has none, or when the old one was
                    // cancelled or failed and will not stop and report. Any other existing task
                    // leaves the room queued for a later pass.
                    if (operation == null || ((operation.isCancelled() || operation.isFailed()) && !operation.willStopAndReport()))
                    {
                        // Active rooms leave the queue without loading, because they are handled
                        // in their room.
                        if (!isRoomActiveById(chatRoom.getGroupId()))
                        {
                            operation = new XMPPOOBHistoryLoadTask(facadeWeakReference.get(), xmppStreamFSMProxyWeakReference.get(), chatRoom);
                            operation.setLoadTaskListener(xmppStreamFSMProxyWeakReference.get());
                            loadingOOBHistoryTasks.put(chatRoom.getGroupId(), operation);
                            mLogger.d("start XMPPOOBHistoryLoadTask for group with id " + chatRoom.getGroupId() + " with new operations count " + loadingOOBHistoryTasks.size());
                            operation.executeOnExecutor(THREAD_POOL_EXECUTOR);
                            loadingOOBHistoryRooms.remove(chatRoom);
                            if (loadingOOBHistoryTasks.size() >= limit)
                            {
                                mLogger.d("current operations count up to limit -> quit");
                                break;
                            }
                        }
                        else
                        {
                            mLogger.d("-processOOBHistoryQueue room in queue is active -> skip : " + chatRoom.getGroupId());
                            loadingOOBHistoryRooms.remove(chatRoom);
                        }
                    }
                    else
                    {
                        mLogger.d("-processOOBHistoryQueue valid operation in progress -> skip : " + chatRoom.getGroupId());
                    }
                }
            }


        });
    }

    public void cancelAllOOBHistoryLoadingOperations()
    {
        // Runs on the history executor, after any passes already queued there. Each task's
        // listener is cleared first. PENDING tasks are passed to the work queue's remove; the
        // others are cancelled with interruption. The map and the queue are then emptied.
        queueingBackgroundHistoryExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                Set<Map.Entry<GroupId, XMPPOOBHistoryLoadTask>> loadTaskSet = loadingOOBHistoryTasks.entrySet();

                for (Map.Entry<GroupId, XMPPOOBHistoryLoadTask> loadTaskEntry : loadTaskSet)
                {
                    XMPPOOBHistoryLoadTask task = loadTaskEntry.getValue();
                    task.setLoadTaskListener(null);
                    if (task.getStatus() == AsyncTask.Status.PENDING)
                    {
                        sWorkQueue.remove(task);
                    }
                    else
                    {
                        task.cancel(true);
                    }
                }
                loadingOOBHistoryTasks.clear();
                loadingOOBHistoryRooms.clear();
            }
        });
    }

    public void cancelOOBHistoryLoadingOperationForRoom(final GroupChatRoom chatRoom)
    {
        queueingBackgroundHistoryExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // The cancelled task stays in the map. Because a cancelled task counts as
                // replaceable unless willStopAndReport, a later pass can start a new one for this
                // room.
                loadingOOBHistoryRooms.remove(chatRoom);

                XMPPOOBHistoryLoadTask loadTask = loadingOOBHistoryTasks.get(chatRoom.getGroupId());
                if (loadTask != null)
                {
                    if (loadTask.getStatus() == AsyncTask.Status.PENDING)
                    {
                        sWorkQueue.remove(loadTask);
                    }
                    else
                    {
                        loadTask.cancel(true);
                    }
                }
            }
        });
    }


    @Override
    public void onReceivedMetadata(GroupChatRoom chatRoom, GroupMissedMessagesMetadata metadata)
    {
        final GroupId groupId = chatRoom.getGroupId();

        // Stores the missed-message metadata for the group through SdkProxy.
        getSdkProxy().updateMissedMessagesMetadataForGroup(groupId, metadata);
    }

    @Override
    public void onFinished(final GroupChatRoom chatRoom, boolean isFailed)
    {
        // Runs on the history executor, so it is ordered with the other queue work. It removes the
        // group's task, processes its notifications on the main thread, and queues the next pass
        // behind this job.
        queueingBackgroundHistoryExecutorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                final GroupId groupId = chatRoom.getGroupId();
                mLogger.d("load history operation for id " + groupId + " is finished -> remove from queue and continue");
                loadingOOBHistoryTasks.remove(groupId);
                mLogger.d("loadingOOBHistoryTasks new count : " + loadingOOBHistoryTasks.size());

                mMainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getUserNotificationsProxy().processChatMessageNotifications(groupId);
                    }
                });

                processOOBHistoryQueue(false);
            }
        });
    }


    //MARK: connection listener class

    public class XMPPConnectionListener implements ConnectionListener
    {
        /**
         * Counter of the connection this listener was created for.
         */
        private int connectionNumber = -1;

        public XMPPConnectionListener(int number)
        {
            connectionNumber = number;
        }

        @Override
        public void connected(XMPPConnection connection)
        {
            // A connected callback from a connection with a different counter throws instead of
            // raising the event.
            if (connectionNumber != connection.getConnectionCounter())
            {
                throw new RuntimeException("wrong connection connected state");
            }
            mLogger.d("xmpp did connected! on connection " + connection + " " + connection.getConnectionCounter());
            connectedToStream();
        }

        @Override
        public void connectionClosed()
        {
            mLogger.d("xmpp (" + connectionNumber + ") connectionClosed!");
            // A normal close raises the disconnected event with a null cause.
            disconnectedFromStream(null);

        }

        @Override
        public void connectionClosedOnError(Exception e)
        {
            mLogger.e("xmpp (" + connectionNumber + ") : connectionClosedOn error = " + e);

            if (e instanceof StreamManagementException)
            {
                // Drops the stream management state of the current connection by calling its
                // non-public dropSmState through reflection. A failure is only logged.
                try
                {
                    mLogger.d("xmpp: connectionClosedOnError -> drop Sm state ");
                    Method callingMethod = XMPPTCPConnection.class.getDeclaredMethod("dropSmState");
                    callingMethod.setAccessible(true);
                    callingMethod.invoke(mXMPPTCPConnection);
                }
                catch (Exception e2)
                {
                    mLogger.d("Exception while calling 'dropSmState' = " + e2);
                }
            }

            // The disconnected event is raised before any conflict handling.
            disconnectedFromStream(e);

            // on a stream conflict the connection is reinitialized after a short delay
            if (e instanceof XMPPException.StreamErrorException)
            {
                StreamError streamError = ((XMPPException.StreamErrorException)e).getStreamError();
                if (streamError != null && streamError.getCondition() == StreamError.Condition.conflict)
                {
                    mLogger.d("xmpp: connectionClosedOnError with stream conflict -> manually connect");
                    mMainThreadHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mLogger.d("xmpp: connectionClosedOnError with stream conflict -> reinitialize stream");
                            // Reinitializes only when a connection still exists 500 ms later; if
                            // disconnectFromStream cleared it in the meantime, nothing happens.
                            connectionLock.lock();
                            XMPPTCPConnection connection = mXMPPTCPConnection;
                            connectionLock.unlock();
                            if (connection != null)
                            {
                                reinitializeStreamConnection(true);
                            }
                        }
                    }, 500);
                }
            }
        }

        @Override
        public void reconnectingIn(int seconds)
        {
            mLogger.d("xmpp: reconnecting in " + seconds);
        }

        @Override
        public void reconnectionFailed(Exception error)
        {
            // Ignored failures raise no event and do not count as retries.
            if ((error instanceof SmackException && error.getMessage().contains("anonymous")) || error instanceof SmackException.AlreadyLoggedInException)
            {
                // these failures are ignored
            }
            else
            {
                mLogger.d("xmpp reconnectionFailed: " + error);
                disconnectedFromStream(error);
                int retryAttempts = incrementNumberOfConnectRetries();
                mLogger.d("xmpp reconnectionFailed and reconnect counter now is " + retryAttempts);

                // The counter restarts at 0 whenever a connection is built, so failures count 1,
                // 2, 3. On the third, automatic reconnection is disabled and the session proxy is
                // notified 200 ms later on the main thread. After the first or second failure, a
                // socket that is connected but not authenticated is reinitialized with a forced
                // disconnect.
                if (retryAttempts >= 3)
                {
                    mLogger.d("xmpp reconnectionFailed -> report to system ");
                    if (mReconnectionManager != null)
                        mReconnectionManager.disableAutomaticReconnection();

                    // Looked up now, on the callback thread, and captured for the delayed
                    // runnable.
                    final SessionProxy sessionProxy = getSessionProxy();
                    mMainThreadHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sessionProxy.sessionOtherRelatedAPIFailedAndShouldNotify(true);
                        }
                    }, 200);
                }
                else if (mXMPPTCPConnection != null && mXMPPTCPConnection.isConnected() && !mXMPPTCPConnection.isAuthenticated())
                {
                    mLogger.d("xmpp reconnectionFailed On connected but not isAuthenticated");
                    reinitializeStreamConnection(true);

                }
            }
        }

        @Override
        public void reconnectionSuccessful()
        {
            mLogger.d("-reconnectionSuccessful!-");
            // A successful reconnection raises the same event as a first connect.
            connectedToStream();
        }


        @Override
        public void authenticated(XMPPConnection connection, boolean resumed)
        {
            mLogger.d("-xmpp authenticated!-");
            // Raised for both a fresh login and a resumed stream; the resumed flag is not passed
            // on.
            authenticatedToStream();
        }

    }

    private void configProvider()
    {
        // Registers parsers, in the global registry, for these elements in the jabber:client
        // namespace. The five extension elements are read by SimpleExtensionProvider, and the
        // "data" IQ by HistoryLastReadInfoProvider.
        ProviderManager.addExtensionProvider("senderID", "jabber:client", new SimpleExtensionProvider());
        ProviderManager.addExtensionProvider("timestamp", "jabber:client", new SimpleExtensionProvider());
        ProviderManager.addExtensionProvider("lasthistorymessage", "jabber:client", new SimpleExtensionProvider());
        ProviderManager.addExtensionProvider("lastmsgid", "jabber:client", new SimpleExtensionProvider());
        ProviderManager.addExtensionProvider("mediatype", "jabber:client", new SimpleExtensionProvider());
        ProviderManager.addIQProvider("data", "jabber:client", new HistoryLastReadInfoProvider());
    }


}
