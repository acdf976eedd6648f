/*
 * Keeps the user's server session and moves a state machine (SessionProxyFSMContext) between
 * starting, listing groups, listening for updates and expiry, while reporting results to SdkProxy
 * and the client. startSession schedules run on the shared Timer after 200 ms. run asks ApiProxy
 * for a session, passing the last known identifier, then posts started(session) or calls
 * startFailed on the FSM. A second timer task fires when the stored session expires and posts the
 * sessionExpired event on the main thread. Three locks split the shared state: sessionAccessLock
 * guards the session, sessionRunLock guards start attempts and the retry counter, and
 * sessionExpirationTimerLock guards the expiry task. onRegister must run before connectivity
 * changes reach onNetworkChanged.
 */
package com.belravan.client.sdk.internal.session;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.RealTimeChannel;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.session.SessionStartData;
import com.belravan.client.sdk.internal.ApiProxy;
import com.belravan.client.sdk.internal.ISessionProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.UserNotificationsProxy;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.internal.realtimeUpdates.ListenRealtimeUpdatesModule;
import com.belravan.client.sdk.mediators.IProgressMediator;
import com.belravan.client.sdk.util.Foreground;
import com.belravan.client.sdk.util.Logger;
import com.belravan.client.sdk.util.LoggerPrintStream;
import com.belravan.client.sdk.util.NetworkReceiver;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.puremvc.java.multicore.interfaces.IFacade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * An object that manages the creation of a user activity synchronization session and listening for updates from the server in an asynchronous manner.
 * State transitions are driven by a locally stored state machine.
 */
public class SessionProxy extends Proxy
        implements ISessionProxy, Runnable, NetworkReceiver.OnNetworkChangedListener
{
    /**
     * Key in the default SharedPreferences holding the last non-empty session identifier; it is
     * read at construction and sent with every start request.
     */
    private static final String USER_SESSION_OLD_IDENTIFIER_KEY = "user_s_old_identifier";
    /**
     * isSessionExpired compares whole seconds against this value, so in practice a session counts
     * as expired once 0 or fewer seconds remain: 1 second left is still valid, 0 is expired.
     */
    private static final double THRESHOLD_BEFORE_EXPIRATION = 0.02;

    /**
     * Held weakly so this proxy does not keep the facade alive; every proxy lookup calls get()
     * again.
     */
    private final WeakReference<IFacade> facadeWeakReference;

    private Session session;
    /**
     * Guards reads and writes of session; being reentrant lets getSession call setSession and
     * isSessionExpired while it holds the lock.
     */
    private final Lock sessionAccessLock = new ReentrantLock();
    /**
     * Held for the whole of a start attempt in run and during stop, so that stopping and starting
     * do not interleave.
     */
    private final Lock sessionRunLock = new ReentrantLock();
    /**
     * Counts start attempts since the last success or stop; notifyClientOnSessionStartFailed
     * compares it with the retry policy limit.
     */
    private int retriesCounter;
    private SessionStartData sessionStartData;
    private ListenRealtimeUpdatesModule listenRealtimeUpdatesModule;

    /**
     * Built with this proxy as its owner; state checks and every event in this class go through
     * it.
     */
    private SessionProxyFSMContext _fsm;
    /**
     * Posts FSM events (started, sessionExpired) and delayed notifications to the main thread,
     * away from the Timer thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Timer timer;
    /**
     * State ids are cached once so later checks compare plain ints against getState().getId().
     */
    final private int notStartedStateId;
    final private int startingStateId;
    final private int listGroupsReceivingStateId;
    final private int fullyEstablishedStateId;
    final private int waitingForUpdateStateId;
    private Logger logger = new Logger(this);
    private final Lock sessionExpirationTimerLock = new ReentrantLock();
    /**
     * Set by startSession and cleared by stop or by a failed attempt; run checks it first and
     * gives up when it is false.
     */
    private boolean threadShouldRun;
    /**
     * Identifier of the latest session, kept in memory and in preferences so it is still available
     * after the session is cleared.
     */
    private String oldSessionIdentifier;
    /**
     * Pending start-attempt task; it is replaced each time startSession is called.
     */
    private TimerTask scheduledTimer;
    /**
     * Pending task that fires at the session's expiration time; guarded by
     * sessionExpirationTimerLock.
     */
    private TimerTask sessionExpirationTimer;
    private NetworkReceiver networkReceiver;
    private Context context;
    /**
     * Load parameters for the next group listing; guarded by this object's monitor through the
     * synchronized methods.
     */
    private GroupsListLoadInfo listLoadInfo;
    /**
     * True until cleared through setFirstSessionStart; while true, the client is shown an
     * established connection and failure reports wait for the retry limit.
     */
    private final AtomicReference<Boolean> isFirstSessionStartInProcess = new AtomicReference<>(true);

    private final AtomicReference<Boolean> isBlockedForExternalEvents = new AtomicReference<>(false);
    /**
     * Becomes true once a start failure has been reported, so repeated failures send the
     * state-change and group-list errors only once; a success or stop clears it.
     */
    private final AtomicReference<Boolean> isClientNotifiedAboutFailure = new AtomicReference<>(false);
    /**
     * Why the last session ended; serviceConnectionStateInSyncForClient and
     * notifySystemOnSessionRunStopped read it.
     */
    private final AtomicReference<SessionEndTransitionReason> sessionEndTransitionReason = new AtomicReference<>(SessionEndTransitionReason.UNKNOWN);

    public SessionProxy(Context context, final IFacade facade, final Timer timer)
    {
        super("SessionProxy");
        this.context = context;
        this.facadeWeakReference = new WeakReference<>(facade);
        this.timer = Preconditions.checkNotNull(timer);
        this._fsm = new SessionProxyFSMContext(this);

        // FSM debug output is routed through the logger rather than standard output.
        LoggerPrintStream writerThatDoesNotCrash = new LoggerPrintStream(logger);
        _fsm.setDebugStream(writerThatDoesNotCrash);
        _fsm.setDebugFlag(true);

        listLoadInfo = new GroupsListLoadInfo();
        // Fills the new info with session-trigger defaults: no progress indicator, one page and
        // zero skipped groups.
        resetListLoadInfo();
        // Loaded before any start can be scheduled, so the first request can reuse the previous
        // identifier.
        loadOldSessionInfo();

        // The module receives the facade as it is at construction time.
        this.listenRealtimeUpdatesModule = new ListenRealtimeUpdatesModule(facadeWeakReference.get());

        this.notStartedStateId = SessionProxyFSMContext.SessionProxyMap.NotStarted.getId();
        this.startingStateId = SessionProxyFSMContext.SessionProxyMap.Starting.getId();
        this.listGroupsReceivingStateId = SessionProxyFSMContext.SessionProxyMap.ListGroupsReceiving.getId();
        this.fullyEstablishedStateId = SessionProxyFSMContext.SessionProxyMap.ListeningUpdates.getId();
        this.waitingForUpdateStateId = SessionProxyFSMContext.SessionProxyMap.WaitingForUpdate.getId();
    }

    @Override
    public void onRegister()
    {
        super.onRegister();

        IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver(this);
        // Connectivity broadcasts arrive in onNetworkChanged through the NetworkReceiver.
        context.registerReceiver(networkReceiver, connectivityChangeFilter);
    }

    @Override
    public void onRemove()
    {
        super.onRemove();
        // Guards against onRemove running without an earlier onRegister, when no receiver exists
        // to unregister.
        if (networkReceiver != null)
        {
            context.unregisterReceiver(networkReceiver);
        }
    }

    private ApiProxy getApiProxy()
    {
        return (ApiProxy) facadeWeakReference.get().retrieveProxy("ApiProxy");
    }

    private UserNotificationsProxy getUserNotificationsProxy()
    {
        return (UserNotificationsProxy) facadeWeakReference.get().retrieveProxy("UserNotificationsProxy");
    }

    public SessionProxyFSMContext getFSMContext()
    {
        return _fsm;
    }

    private SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isNetworkReachable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no default network, which counts as unreachable.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo != null && activeNetInfo.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onNetworkChanged(boolean networkConnected)
    {
        // Changes are acted on only while logged in: a restored connection restarts group listing
        // with the stored load info, and a lost one sends networkNotReachable to the FSM.
        if (networkConnected && getApiProxy().isLoggedIn())
        {
            // The current info reference is read once, so a concurrent setListLoadInfo cannot
            // change it halfway through this call.
            GroupsListLoadInfo listLoadInfo = this.listLoadInfo;
            getFSMContext().startListingGroups(listLoadInfo);
        }
        else if (!networkConnected && getApiProxy().isLoggedIn())
        {
            networkNotReachable();
        }
    }

    /**
     * Waits until the FSM is not mid-transition, then reads its state id; if reading throws, it
     * tries again through recursion.
     */
    private int syncGetCurrentFSMState()
    {
        // busy-wait until the FSM finishes its current transition
        while (_fsm.isInTransition())
        {
        }
        try
        {
            return getFSMContext().getState().getId();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return syncGetCurrentFSMState();
        }
    }

    /**
     * Check whether the FSM is in the 'ListeningUpdates' state.
     *
     * @return Returns true if the application is in the state 'ListeningUpdates'; otherwise false.
     */
    @Override
    public boolean isInFullyEstablishedState()
    {
        // Reads the state without waiting, so a call made during a transition may return false.
        return isInFullyEstablishedStateGetInSync(false);
    }

    /**
     * Check whether the FSM is in the 'ListeningUpdates' state.
     *
     * @param getInSync should wait for fsm to stop it's transition.
     * @return Returns true if the application is in the state 'ListeningUpdates'; otherwise false.
     */
    public boolean isInFullyEstablishedStateGetInSync(boolean getInSync)
    {
        // Without waiting, an exception while reading the state gives false.
        if (!getInSync)
        {
            try
            {
                return getFSMContext().getState().getId() == fullyEstablishedStateId;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }
        return syncGetCurrentFSMState() == fullyEstablishedStateId;
    }


    /**
     * Extract service connection state from current FSM state.
     *
     * @return one of possible service connection states for internal SDK needs
     */
    public ISdkProxy.ServiceConnectionState serviceConnectionStateInSync()
    {
        ISdkProxy.ServiceConnectionState connectionState = ISdkProxy.ServiceConnectionState.NO_CONNECTION;
        /*switch for fsm state to get connection state, default = .NoConnection*/
        int state = syncGetCurrentFSMState();
        // Starting and ListGroupsReceiving map to RESTARTING_CONNECTION, ListeningUpdates and
        // WaitingForUpdate map to CONNECTION_ESTABLISHED, and every other state maps to
        // NO_CONNECTION.
        if (state == startingStateId || state == listGroupsReceivingStateId)
        {
            connectionState = ISdkProxy.ServiceConnectionState.RESTARTING_CONNECTION;
        }
        else if (state == fullyEstablishedStateId || state == waitingForUpdateStateId)
        {
            connectionState = ISdkProxy.ServiceConnectionState.CONNECTION_ESTABLISHED;
        }
        else // all other are no-connection
        {
            connectionState = ISdkProxy.ServiceConnectionState.NO_CONNECTION;
        }
        return connectionState;
    }

    /**
     * Extract service connection state for client needs from current FSM state.
     *
     * @return one of possible service connection states
     */
    @Override
    public ISdkProxy.ServiceConnectionState serviceConnectionStateInSyncForClient()
    {
        ISdkProxy.ServiceConnectionState result;
        result = serviceConnectionStateInSync();
        // Reports a connection as established to the client during the first start or after a
        // background-caused end, until a failure has been reported. For example, during the first
        // start in state Starting the client sees CONNECTION_ESTABLISHED, and once
        // isClientNotifiedAboutFailure is set it sees RESTARTING_CONNECTION.
        if (result != ISdkProxy.ServiceConnectionState.CONNECTION_ESTABLISHED && (
                (isFirstSessionStartInProcess.get() || sessionEndTransitionReason.get() ==
                        SessionEndTransitionReason.APP_WENT_BACKGROUND
                )
                        && !isClientNotifiedAboutFailure.get()
        ))
        {
            result = ISdkProxy.ServiceConnectionState.CONNECTION_ESTABLISHED;
        }
        return result;
    }

    @Override
    public int getNumberOfServiceConnectionFailedStartAttempts()
    {
        // Read without sessionRunLock, so the value can be one attempt behind a start that is
        // running.
        return retriesCounter;
    }

    @Override
    public Session getSession()
    {
        sessionAccessLock.lock();
        try
        {
            // An expired session is cleared on read, so callers get null. The stored identifier is
            // kept because setSession ignores null.
            if (isSessionExpired())
            {
                if (session != null)
                {
                    logger.d("SessionProxy.getSession non-null session expired with date "
                                    + session.getExpiration() + " -> cleaning it up..."
                    );
                }
                setSession(null);
            }
            return session;
        }
        finally
        {
            sessionAccessLock.unlock();
        }
    }

    /**
     * Stores the session and persists its identifier. A null or empty identifier leaves
     * oldSessionIdentifier unchanged, so a failed start does not lose it.
     */
    public void setSession(final Session session)
    {
        sessionAccessLock.lock();
        this.session = session;
        updateOldSessionIdentifierWithSession(session);
        sessionAccessLock.unlock();
    }

    public SessionStartData getSessionStartData()
    {
        return sessionStartData;
    }

    public void setSessionStartData(SessionStartData sessionStartData)
    {
        this.sessionStartData = sessionStartData;
    }

    @Override
    public void updateWithSession(Session session)
    {
        boolean needToFixSessionExpirationTime = false;
        sessionAccessLock.lock();
        try
        {
            // A session with a different identifier replaces the current one. The same identifier
            // only moves the expiration later. For example, a current expiry of 10:00 and an
            // incoming one of 10:30 gives 10:30, while an incoming 09:50 changes nothing.
            if (this.session == null ||
                    !this.session.getIdentifier().equals(session.getIdentifier()))
            {
                this.session = session;
                updateOldSessionIdentifierWithSession(session);
                needToFixSessionExpirationTime = true;
            }
            else if (DateTimeComparator.getInstance().compare(this.session.getExpiration(), session.getExpiration()) < 0)
            {
                this.session.setExpiration(session.getExpiration());
                needToFixSessionExpirationTime = true;
            }
        }
        finally
        {
            sessionAccessLock.unlock();
        }

        // The expiry timer is rescheduled after sessionAccessLock is released;
        // triggerSessionExpirationTimeFix takes that lock again through isSessionExpired.
        if (needToFixSessionExpirationTime)
        {
            this.triggerSessionExpirationTimeFix();
        }
    }

    @Override
    public String getLastActiveSessionIdentifier()
    {
        // getSession may clear an expired session here, and the persisted identifier is returned
        // instead.
        Session session = getSession();
        if (session != null)
        {
            return session.getIdentifier();
        }
        return oldSessionIdentifier;
    }

    public boolean isBlockedForExternalEvents()
    {
        return this.isBlockedForExternalEvents.get();
    }

    private void setBlockedForExternalEvents(boolean blocked)
    {
        this.isBlockedForExternalEvents.set(blocked);
    }

    public boolean isSessionSubscribed()
    {
        try
        {
            // getSession returns null when there is no session or it has expired; the resulting
            // exception is caught and gives false.
            return getSession().isSubscribed();
        }
        catch (Exception exc)
        {
            logger.w("isSessionSubscribed() exception - currently session could be null..." + exc);
            return false;
        }
    }

    public void setSessionSubscribed(boolean subscribed)
    {
        try
        {
            getSession().setSubscribed(subscribed);
        }
        catch (Exception exc)
        {
            logger.w("setSessionSubscribed() exception - currently session could be null...");
        }
    }

    private void loadOldSessionInfo()
    {
        oldSessionIdentifier = getSharedPreferences().getString(USER_SESSION_OLD_IDENTIFIER_KEY, null);
    }

    private void updateOldSessionIdentifierWithSession(Session newSession)
    {
        // Null or empty identifiers are not persisted, so the previous value survives a session
        // being cleared.
        if (newSession == null || Strings.isNullOrEmpty(newSession.getIdentifier()))
        {
            return;
        }

        SharedPreferences prefs = getSharedPreferences();
        oldSessionIdentifier = newSession.getIdentifier();

        // apply() writes to disk asynchronously, while the in-memory value is already updated.
        prefs.edit().putString(USER_SESSION_OLD_IDENTIFIER_KEY, oldSessionIdentifier).apply();
    }

    @Override
    public void removeOldSessionIdentifier()
    {
        // Clears both the in-memory and the persisted copy, so the next start request sends null.
        oldSessionIdentifier = null;
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().remove(USER_SESSION_OLD_IDENTIFIER_KEY).apply();
    }

    public void setFirstSessionStart(boolean start)
    {
        isFirstSessionStartInProcess.set(start);
    }

    public void setSessionEndTransitionReason(SessionEndTransitionReason reason)
    {
        sessionEndTransitionReason.set(reason);
    }

    @Override
    public void makeSessionStartOnAppStart()
    {
        getFSMContext().start(true);
    }

    /**
     * Intentionally empty.
     */
    public void markTaskAsStarted()
    {
    }

    public void markTaskAsEnded()
    {
    }

    /**
     * Start a new session asynchronously. This method does not block the calling thread.
     */
    public void startSession()
    {
        // The flag is set before scheduling so run does not abort; the attempt runs on the Timer
        // thread about 200 ms later.
        threadShouldRun = true;
        logger.d("SessionProxy.start - scheduled starting new session");
        scheduledTimer = newTimerTask();
        // A new TimerTask is created each time because java.util.Timer accepts a task only once.
        timer.schedule(scheduledTimer, 200);
    }

    private TimerTask newTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                SessionProxy.this.run();
            }
        };
    }

    private void invalidateSessionTimer()
    {
        // cancel() stops a pending run but not one already executing; run handles that case by
        // checking threadShouldRun.
        if (scheduledTimer != null)
        {
            scheduledTimer.cancel();
        }
        scheduledTimer = null;
    }

    private void invalidateExpirationTimer()
    {
        // Reentrant, so triggerSessionExpirationTimeFix can call this while it already holds the
        // lock.
        sessionExpirationTimerLock.lock();
        try
        {
            if (sessionExpirationTimer != null)
            {
                sessionExpirationTimer.cancel();
            }
            sessionExpirationTimer = null;
        }
        finally
        {
            sessionExpirationTimerLock.unlock();
        }
    }

    @Override
    public void stop()
    {
        stop(SessionEndTransitionReason.GENERAL);
    }

    /**
     * Stop the current session.
     *
     * @param stopReason reason of session stop
     */
    @Override
    public void stop(SessionEndTransitionReason stopReason)
    {
        logger.d("SessionProxy.stop has been called");
        sessionRunLock.lock();
        try
        {
            // Cleared first under sessionRunLock, so a start task that has already fired sees
            // false in run.
            threadShouldRun = false;
            invalidateSessionTimer();
            invalidateExpirationTimer();
            resetRetriesCounter();
            isClientNotifiedAboutFailure.set(false);
            listenRealtimeUpdatesModule.stopAndClearChannels(true);
            ApiProxy apiProxy = getApiProxy();
            // The server-side session is ended only while logged in.
            if (apiProxy.isLoggedIn())
            {
                apiProxy.endSession(stopReason);
            }
            // endSession is sent to the FSM only when it is not mid-transition; otherwise no end
            // event is sent by this call.
            if (!getFSMContext().isInTransition())
            {
                logger.d("-SessionProxy.stop -> fsmContext endSession-");
                getFSMContext().endSession(stopReason);
            }
        }
        finally
        {
            sessionRunLock.unlock();
        }
    }

    private void resetRetriesCounter()
    {
        // Reentrant, so stop can call this while it holds sessionRunLock.
        sessionRunLock.lock();
        retriesCounter = 0;
        sessionRunLock.unlock();
    }

    /**
     * Timer task that makes one attempt to create a new session.
     */
    @Override
    public void run()
    {
        // Each exit path below unlocks before calling the FSM or stop, so those calls run without
        // sessionRunLock held.
        sessionRunLock.lock();
        // After a stop the attempt is abandoned and reported as a general failure with NOT_DEFINED
        // transition.
        if (!threadShouldRun)
        {
            invalidateSessionTimer();
            invalidateExpirationTimer();
            sessionRunLock.unlock();
            SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
            startFailed(sdkProxy.createErrorMessageWithMessage(
                    "start session should not run",
                    null,
                    ISdkProxy.OnFailureTransitionType.NOT_DEFINED,
                    ISdkProxy.SdkFailureType.GENERAL,
                    "SdkGeneralErrorType"
            ));
            return;
        }
        // check login
        if (!getApiProxy().isLoggedIn())
        {
            // Released before stop, which takes the lock again and ends the session.
            sessionRunLock.unlock();
            stop();
            return;
        }

        // Incremented before the request, so the first attempt counts as 1.
        retriesCounter++;
        logger.d("-session start retry counter equals = " + retriesCounter);

        SdkErrorMessage errorMessage = null;
        try
        {
            // Sends the last known identifier (possibly null) so the server can resume it.
            setSession(getApiProxy().startSession(oldSessionIdentifier));
        }
        catch (RuntimeException error)
        {
            // Runtime failures leave errorMessage null; a generic message is built later if the
            // client has to be told.
            setSession(null);
            logger.e("SessionProxy.run session start request failed = " + error);
        }
        catch (IOException error)
        {
            setSession(null);

            String message;
            // Uses the exception message when it has one, otherwise its toString().
            if (!Strings.isNullOrEmpty(error.getMessage()))
            {
                message = error.getMessage();
            }
            else
            {
                message = error.toString();
            }

            final SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
            // Network-level failures ask for a dialog, with the failure type taken from
            // RetryInterceptor.
            errorMessage = sdkProxy.createErrorMessageWithMessage(
                    message,
                    null,
                    ISdkProxy.OnFailureTransitionType.SHOW_DIALOG,
                    RetryInterceptor.failureTypeFromErrorMessage(error),
                    "SdkGeneralErrorType"
            );
        }

        // Read back through getSession, so a session that is already expired on arrival is treated
        // as a failure.
        final Session session = getSession();
        if (session == null)
        {
            logger.e("SessionProxy.run couldn't create or renew session....");
            // A failed attempt stops further automatic attempts until startSession is called
            // again.
            threadShouldRun = false;
            invalidateSessionTimer();
            sessionRunLock.unlock();
            startFailed(errorMessage);
        }
        else
        {
            invalidateSessionTimer();
            // Reset on success, so a later failure sequence counts again from 1.
            retriesCounter = 0;
            isClientNotifiedAboutFailure.set(false);
            logger.d("-session start has succeeded and we reset retry counter");
            // The FSM's started event runs on the main thread; sessionRunLock is released after
            // posting, not after the event runs.
            this.mMainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SessionProxy.this.getFSMContext().started(session);
                }
            });
            sessionRunLock.unlock();
        }
    }

    @Override
    public boolean systemIsRunning()
    {
        // Checks, in order: the session is not expired, the FSM has settled in ListeningUpdates,
        // and the realtime module is running.
        return !isSessionExpired() &&
                isInFullyEstablishedStateGetInSync(true) &&
                listenRealtimeUpdatesModule.getIsRunning();
    }

    @Override
    public boolean isSessionExpired()
    {
        sessionAccessLock.lock();
        try
        {
            if (session == null)
            {
                logger.d("SessionProxy.isSessionExpired session is currently null... returning true");
                return true;
            }
            // For example, 45 seconds remaining is above 0.02 and counts as valid, while -3 counts
            // as expired.
            final int remainingSecondsUntilExpiration
                    = getApiProxy().secondsUntilExpirationForOnServerExpirationDate(session.getExpiration());
            return (remainingSecondsUntilExpiration <= THRESHOLD_BEFORE_EXPIRATION);
        }
        catch (Exception exc)
        {
            // Any failure while computing the remaining time counts as expired.
            logger.e("SessionProxy.isSessionExpired exception = " + exc);
            return true;
        }
        finally
        {
            sessionAccessLock.unlock();
        }
    }

    private DateTime getSessionExpiration()
    {
        sessionAccessLock.lock();
        try
        {
            return (session != null ? session.getExpiration() : null);
        }
        finally
        {
            sessionAccessLock.unlock();
        }
    }

    @Override
    public void triggerSessionExpirationTimeFix()
    {
        sessionExpirationTimerLock.lock();
        try
        {
            // The previous expiry task is cancelled before deciding, so at most one is pending.
            invalidateExpirationTimer();
            // An already expired session that is still stored triggers the transition at once;
            // with no session nothing is scheduled. The session field is read here without
            // sessionAccessLock.
            if (isSessionExpired())
            {
                if (session != null)
                {
                    makeTransitionOnSessionExpired();
                }
                return;
            }
            // The task is created before the expiration is read; if the session has become null by
            // then, it is not scheduled.
            sessionExpirationTimer = newExpireSessionTimerTask();
            DateTime sessionExpiration = getSessionExpiration();
            if (sessionExpiration != null)
            {
                int expiresIn = getApiProxy().secondsUntilExpirationForOnServerExpirationDate(sessionExpiration);
                // Negative remaining time is clamped to 0 and seconds are turned into
                // milliseconds: 90 seconds schedules the task after 90000 ms.
                timer.schedule(sessionExpirationTimer, Math.max(0, expiresIn) * 1000);
            }
        }
        finally
        {
            sessionExpirationTimerLock.unlock();
        }
    }

    private TimerTask newExpireSessionTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                makeTransitionOnSessionExpired();
            }
        };
    }

    private void makeTransitionOnSessionExpired()
    {
        // Expiry is checked before waiting for the FSM and again after, because the session may
        // have been renewed in between.
        if (isSessionExpired())
        {
            while (getFSMContext().isInTransition())
            {
                logger.d("context in transition.... waiting to set expired");
            }
            // tryLock keeps expiry from waiting behind a running start attempt; the lock is
            // released only if it was actually acquired.
            boolean wasNotLocked = sessionRunLock.tryLock();
            try
            {
                if (isSessionExpired())
                {
                    mMainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            logger.d("SessionProxy: non-null session is expired with date "
                                            + String.valueOf(getSessionExpiration()) + ", making sessionExpired transition..."
                            );
                            // The sessionExpired event is sent on the main thread, like started.
                            getFSMContext().sessionExpired();
                        }
                    });
                }
            }
            finally
            {
                if (wasNotLocked)
                {
                    sessionRunLock.unlock();
                }
            }
        }
    }

    public void startFailed(SdkErrorMessage errorMessage)
    {
        getFSMContext().startFailed(errorMessage);
    }

    public void networkNotReachable()
    {
        getFSMContext().networkNotReachable();
    }

    @Override
    synchronized public void setListLoadInfo(GroupsListLoadInfo info)
    {
        // Stores a copy, so later changes by the caller do not alter the stored info.
        listLoadInfo = new GroupsListLoadInfo(info);
    }

    synchronized private void resetListLoadInfo()
    {

        // Defaults for a listing started by the session itself: session trigger, no progress
        // indicator, first page only.
        listLoadInfo.setTriggerType(ISdkProxy.OperationTriggerType.SESSION_TRIGGER);
        listLoadInfo.setShowsProgressIndicator(false);
        listLoadInfo.setLoadPagesNumber(1);
        listLoadInfo.setSkipGroupsNumber(0);
    }

    public synchronized void loadListOfGroups()
    {
        SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
        // Works on a copy so that turning on history loading does not change the stored info.
        GroupsListLoadInfo listLoadInfo = new GroupsListLoadInfo(this.listLoadInfo);
        listLoadInfo.setShouldLoadHistory(true);
        sdkProxy.listGroupsWithLoadInfo(listLoadInfo, true);
    }

    public void retrieveListOfGroupsWithInfo(GroupsListLoadInfo groupsListLoadInfo)
    {
        SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
        sdkProxy.listGroupsWithLoadInfo(groupsListLoadInfo, true);
    }

    public void startListingGroups(GroupsListLoadInfo newListLoadInfo)
    {
        // Stored before the FSM event so a later reconnect in onNetworkChanged reuses the same
        // info.
        this.setListLoadInfo(newListLoadInfo);
        this.getFSMContext().startListingGroups(newListLoadInfo);
    }

    public void listGroupsReceived()
    {
        // Load info goes back to defaults after each result, so the next session-triggered listing
        // does not repeat a user's request.
        getFSMContext().listGroupsReceived();
        resetListLoadInfo();
    }

    public void listGroupsFailed(SdkErrorMessage errorMessage)
    {
        getFSMContext().listGroupsFailed(errorMessage);
        resetListLoadInfo();
    }

    @Override
    public void registerRealTimeUpdateChannel(RealTimeChannel aChannel)
    {
        listenRealtimeUpdatesModule.registerRealTimeUpdateChannel(aChannel);
    }

    public void continueListenRealTimeUpdates()
    {
        SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
        // Listening switches to background mode only when the app is in the background, the groups
        // state machine is disconnected, and no delayed message notifications are pending.
        boolean isBackGroundState = Foreground.get().isBackground() &&
                sdkProxy.getGroupsStateMachine().isInDisconnectedState(true) &&
                !getUserNotificationsProxy().hasDelayedMessageNotifications();
        listenRealtimeUpdatesModule.continueListenRealTimeUpdates(isBackGroundState);
    }

    @Override
    public void startListenRealTimeUpdates()
    {
        listenRealtimeUpdatesModule.startListenRealTimeUpdates();
    }

    @Override
    public void stopListenRealTimeUpdates()
    {
        listenRealtimeUpdatesModule.stopAndClearChannels(false);
    }

    @Override
    public void retryEstablishingRealtimeConnection()
    {
        // Channels are stopped without the flag stop() passes, and reconnect keep-alives are
        // scheduled.
        listenRealtimeUpdatesModule.stopAndClearChannels(false);
        listenRealtimeUpdatesModule.scheduleReconnectKeepAlives();
    }

    public void cancelStartingSession()
    {
        invalidateSessionTimer();
    }

    public void cancelLoadingListGroups()
    {
        SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
        sdkProxy.cancelCurrentListingGroups();
    }

    public void listeningUpdatesSucceeded()
    {
        // The FSM hears of the result before the keep-alive is cancelled.
        getFSMContext().listeningUpdatesSucceeded();
        listenRealtimeUpdatesModule.cancelKeepAlive();
    }

    public void listeningUpdatesFailed()
    {
        getFSMContext().listeningUpdatesFailed();
        listenRealtimeUpdatesModule.cancelKeepAlive();
    }

    public void keepAliveSucceeded()
    {
        logger.d("-keepAliveSucceeded-");
        // A successful keep-alive restarts listening: channels are cleared, the FSM gets a
        // success, and listening continues in foreground or background mode.
        listenRealtimeUpdatesModule.stopAndClearChannels(false);
        getFSMContext().listeningUpdatesSucceeded();
        continueListenRealTimeUpdates();
    }

    public void keepAliveFailed()
    {
        logger.d("-keepAliveFailed-");
    }

    public void notifySystemOnSessionFullyEstablished()
    {
        SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
        // The internal notification goes out before the connected group is updated and the client
        // is told.
        sendNotification("SdkInternalSessionFullyReloaded");
        sdkProxy.updateCurrentlyConnectedGroupOnSessionEstablished();
        sdkProxy.notifyClientOnSessionFullyEstablished();
    }

    public void notifySystemOnSessionRunStopped(boolean sessionWasRunning)
    {
        if (sessionWasRunning)
        {
            // The reason is captured now, so a change during the 100 ms delay does not affect what
            // is reported.
            final SessionEndTransitionReason reason = sessionEndTransitionReason.get();
            // notify after a short delay on the main thread
            mMainThreadHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
                    sdkProxy.updateCurrentlyConnectedGroupOnSessionRunStopped(reason);
                }
            }, 100);
        }
    }

    private int startSessionRetryMaxCount()
    {
        // Limit of start attempts before the client is told, taken from the SessionStart retry
        // policy.
        return getApiProxy().getNetworkRetryModule()
                .retryPolicyByType(NetworkRetryPolicy.PolicyType.SessionStart).getRetriesBeforeClientFailureAction();
    }

    public void notifyClientOnSessionStarting()
    {
        final SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
        sdkProxy.processAsyncInMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                sdkProxy.sendNotification("SdkUserSessionStarting");
            }
        });
    }

    public void notifyClientOnSessionStartFailed(SdkErrorMessage errorMessage, boolean willContinueStartRetryProcess)
    {
        // Reports when this is not the first start and at least one attempt was made, when
        // attempts reached the policy limit, or when no retry will follow. For example, on a first
        // start with a limit of 3 and retries continuing, attempts 1 and 2 stay silent and attempt
        // 3 reports.
        if ((!isFirstSessionStartInProcess.get() && retriesCounter >= 1) ||
                retriesCounter >= startSessionRetryMaxCount() ||
                !willContinueStartRetryProcess)
        {
            logger.d("-session start failed after many retries and notify client to show dialog-");

            final SdkProxy sdkProxy = ((SdkProxy) getFacade().retrieveProxy("SdkProxy"));
            // A null message, as after a runtime failure or the stopped path in run, is replaced
            // by a generic dialog error.
            if (errorMessage == null)
            {
                String detailExceptionMessage = "notifyClientOnSessionStartFailed: errorMessage is null";
                logger.e(detailExceptionMessage, new Throwable("SessionProxy errormessage -null-"));
                errorMessage = sdkProxy.createErrorMessageWithMessage(
                        "cant start session",
                        null,
                        ISdkProxy.OnFailureTransitionType.SHOW_DIALOG,
                        ISdkProxy.SdkFailureType.GENERAL,
                        "SdkGeneralErrorType"
                );
            }

            final SdkErrorMessage finalErrorMessage = errorMessage;
            sdkProxy.processAsyncInMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is read and set on the main thread. The state-change notification
                    // and the group-list error go out only on the first report, while the
                    // restart-failed error is sent each time.
                    boolean wasAlreadyNotified = SessionProxy.this.isClientNotifiedAboutFailure.get();
                    logger.d("isClientNotifiedAboutFailure ---- set true");
                    SessionProxy.this.isClientNotifiedAboutFailure.set(true);
                    if (!wasAlreadyNotified)
                    {
                        sdkProxy.sendNotification("SdkServiceConnectionStateChanged");
                    }
                    sdkProxy.sendErrorMessage("SdkUserSessionRestartFailed",
                            finalErrorMessage.getErrorMessage(),
                            isFirstSessionStartInProcess.get(),
                            finalErrorMessage.getOnFailureTransition(),
                            finalErrorMessage.getFailureType(),
                            finalErrorMessage.getErrorType()
                    );
                    if (!wasAlreadyNotified)
                    {
                        sdkProxy.sendErrorMessage("SdkExploreSectionGroupListError",
                                finalErrorMessage.getErrorMessage(),
                                false,
                                finalErrorMessage.getOnFailureTransition(),
                                finalErrorMessage.getFailureType(),
                                finalErrorMessage.getErrorType()
                        );
                    }
                }
            });
        }
    }

    public void setSessionBlockedForExternalEvents(boolean isBlocked)
    {
        setBlockedForExternalEvents(isBlocked);
    }

    public void rejectExternalEvents(SdkErrorMessage errorMessage)
    {
        SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
        // Read before rejecting events, so the decision reflects the queue as it was at this
        // point.
        boolean isRefreshListEventInQueue = sdkProxy.isRefreshListEventInQueue();
        sdkProxy.rejectUserEvents(errorMessage);

        // when no refresh list event was queued, release the groups list screen here
        if (!isRefreshListEventInQueue)
        {
            boolean isManualUserTrigger;
            boolean showsBlockingActivity;
            // Read under this object's monitor, consistent with the synchronized setters of
            // listLoadInfo.
            synchronized (this)
            {
                isManualUserTrigger = listLoadInfo != null &&
                        listLoadInfo.getTriggerType() == ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER;
                showsBlockingActivity = listLoadInfo != null && listLoadInfo.isShowsProgressIndicator();
            }
            // A manual user listing is finished as cancelled. Otherwise, a listing that shows a
            // progress indicator outside the first start has the groups list mediator told it is
            // done, on the main thread.
            if (isManualUserTrigger)
            {
                sdkProxy.proceedManualUserTriggerOnGroupsListRelatedRequestFailWithIsCancelled(true, errorMessage);
            }
            else if (showsBlockingActivity && !isFirstSessionStartInProcess.get())
            {
                // notify mediator to stop blocking the groups list activity
                mMainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        IProgressMediator groupsListMediator = (IProgressMediator)
                                SessionProxy.this.getFacade().retrieveMediator("GroupsListMediator");
                        groupsListMediator.actionDoneOk();

                    }
                });
            }
        }

    }

    public void processExternalEvents()
    {
        // process queued user events after a short delay on the main thread
        mMainThreadHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                sdkProxy.processUserEvents();
            }
        }, 300);
    }

    public void unqueueLoadListGroupsExternalEvents()
    {
        SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.unqueueRefreshListEvent();
    }

    public void sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)
    {
        getFSMContext().sessionOtherRelatedAPIFailedAndShouldNotify(shouldNotify);
    }

    public void serverDisconnectEventWillBeIssued()
    {
        getFSMContext().serverDisconnectEventWillBeIssued();
    }

    public void disconnectEventSucceeded()
    {
        getFSMContext().disconnectEventSucceeded();
    }

    public void disconnectEventFailed()
    {
        // A failed disconnect is sent to the FSM as a related API failure that should not notify
        // the client.
        getFSMContext().sessionOtherRelatedAPIFailedAndShouldNotify(false);
    }

    public void forceApplicationUpdate()
    {
        logger.d("---force application update transition called---");
        getFSMContext().forceApplicationUpdate();
    }
}
