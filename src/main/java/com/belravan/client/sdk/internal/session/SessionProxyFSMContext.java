/*
 * Drives one SessionProxy owner through a five-state machine: NotStarted, Starting,
 * ListGroupsReceiving, ListeningUpdates and WaitingForUpdate, each a shared singleton held in
 * SessionProxyMap. Callers raise events through the synchronized methods of the context, which
 * record the event name and hand the event to the current state object; that object calls the
 * owner's actions and picks the next state, so all per-session data lives on the owner returned by
 * getOwner. Every concrete state extends SessionProxyMap_Default, which turns an event the state
 * does not handle into a logged no-op and gives forceApplicationUpdate one shared meaning. A
 * transition either leaves the state (exit, clearState, owner actions, then setState and entry
 * inside a finally block) or loops back by restoring the state it captured, in which case neither
 * exit nor entry runs. Serialization stores only state ids and maps them back through the _States
 * table, so the owner has to be attached again with setOwner afterwards.
 */
package com.belravan.client.sdk.internal.session;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.internal.ISessionProxy;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * State machine of the user's synchronization session: the session is started on the server,
 * the list of groups is loaded, then realtime updates are listened to. External events (user
 * requests) are blocked and queued from the start until the list of groups has been received,
 * and while a group disconnect is being issued. ListeningUpdates is the fully established state;
 * WaitingForUpdate is an established session whose realtime connection is being re-established
 * through keep-alives. Events that a state does not handle are ignored.
 */
public class SessionProxyFSMContext extends FSMContext implements Serializable
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public SessionProxyFSMContext(SessionProxy owner)
    {
        // Starts the machine in NotStarted. The constructor only records the state; the entry
        // action of that state is not run until enterStartState is called.
        this(owner, SessionProxyMap.NotStarted);

        return;
    }

    /**
     * Lets a caller begin in any of the five states. The owner given here is stored without the
     * null check that setOwner applies, so a null owner is accepted and shows up later as a
     * NullPointerException in the first transition that calls an owner action.
     */
    public SessionProxyFSMContext
    (
        SessionProxy owner,
        SessionProxyState initState
    )
    {
        // The superclass keeps initState as the current state. No entry action runs here, even for
        // ListeningUpdates, whose entry calls notifySystemOnSessionFullyEstablished on the owner.
        super(initState);

        _owner = owner;

        return;
    }

    /**
     * Runs the entry action of the state given at construction, which both constructors skip. For
     * NotStarted this is the inherited no-op; a context built in ListeningUpdates would send the
     * fully-established notice to the owner here.
     */
    public synchronized void enterStartState()
    {
        getState().entry(this);

        return;
    }

    /**
     * Each event method below follows one pattern. It holds the context monitor for the whole
     * transition, so events from different threads are applied one at a time, and it names the
     * event in mTransition before dispatching. That name is what the Default fallback puts in its
     * TransitionUndefinedException. It is blanked again only when the handler returns normally; a
     * handler that throws leaves the event name set.
     */
    public synchronized void disconnectEventSucceeded()
    {
        mTransition = "disconnectEventSucceeded";
        // getState throws StateUndefinedException when no state is current. That is the case when
        // an owner action called during a transition raises another event on the same thread: the
        // monitor is reentrant, so the call gets in, but clearState has emptied the state until
        // the finally block sets the next one.
        getState().disconnectEventSucceeded(this);
        mTransition = "";

        return;
    }

    /**
     * endSession is acted on in Starting, ListGroupsReceiving, ListeningUpdates and
     * WaitingForUpdate, each of which stores reason on the owner before tearing down. In
     * NotStarted it is ignored and the reason is dropped.
     */
    public synchronized void endSession(ISessionProxy.SessionEndTransitionReason reason)
    {
        mTransition = "endSession";
        getState().endSession(this, reason);
        mTransition = "";

        return;
    }

    /**
     * No concrete state overrides this handler, so the version in SessionProxyMap_Default applies
     * whatever the current state is.
     */
    public synchronized void forceApplicationUpdate()
    {
        mTransition = "forceApplicationUpdate";
        getState().forceApplicationUpdate(this);
        mTransition = "";

        return;
    }

    /**
     * Only ListGroupsReceiving acts on a list failure, and even then it moves on to
     * ListeningUpdates, rejecting the held external events with errorMessage. In every other state
     * the message is discarded.
     */
    public synchronized void listGroupsFailed(SdkErrorMessage errorMessage)
    {
        mTransition = "listGroupsFailed";
        getState().listGroupsFailed(this, errorMessage);
        mTransition = "";

        return;
    }

    /**
     * A list reply counts only in ListGroupsReceiving, where it unblocks and replays the held
     * external events. A reply arriving in any other state is ignored without touching the
     * blocking flag.
     */
    public synchronized void listGroupsReceived()
    {
        mTransition = "listGroupsReceived";
        getState().listGroupsReceived(this);
        mTransition = "";

        return;
    }

    /**
     * Only ListeningUpdates reacts, by asking the owner to reconnect and moving to
     * WaitingForUpdate. A further failure reported while already in WaitingForUpdate is ignored,
     * so no second retry is started by the machine.
     */
    public synchronized void listeningUpdatesFailed()
    {
        mTransition = "listeningUpdatesFailed";
        getState().listeningUpdatesFailed(this);
        mTransition = "";

        return;
    }

    /**
     * Only WaitingForUpdate reacts, returning to ListeningUpdates and so running its entry notice
     * again. In ListeningUpdates itself a success report changes nothing.
     */
    public synchronized void listeningUpdatesSucceeded()
    {
        mTransition = "listeningUpdatesSucceeded";
        getState().listeningUpdatesSucceeded(this);
        mTransition = "";

        return;
    }

    /**
     * Acted on only in the three states after the server start has succeeded, each of which ends
     * the session with reason GENERAL. In Starting it is ignored; there an unreachable network is
     * detected inside startFailed through isNetworkReachable.
     */
    public synchronized void networkNotReachable()
    {
        mTransition = "networkNotReachable";
        getState().networkNotReachable(this);
        mTransition = "";

        return;
    }

    /**
     * Only ListeningUpdates and WaitingForUpdate act on it, by blocking external events without
     * leaving the state; disconnectEventSucceeded later lifts the block and replays the held
     * events. In the other three states both events are ignored.
     */
    public synchronized void serverDisconnectEventWillBeIssued()
    {
        mTransition = "serverDisconnectEventWillBeIssued";
        getState().serverDisconnectEventWillBeIssued(this);
        mTransition = "";

        return;
    }

    /**
     * In ListGroupsReceiving, ListeningUpdates and WaitingForUpdate an expiry stops all work and
     * starts a fresh server session, moving to Starting. In NotStarted and Starting it is ignored.
     */
    public synchronized void sessionExpired()
    {
        mTransition = "sessionExpired";
        getState().sessionExpired(this);
        mTransition = "";

        return;
    }

    /**
     * The three post-start states first ask the owner isSessionExpired and then
     * isBlockedForExternalEvents. shouldNotify is read only in ListeningUpdates, and only when
     * both answers are false.
     */
    public synchronized void sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)
    {
        mTransition = "sessionOtherRelatedAPIFailedAndShouldNotify";
        getState().sessionOtherRelatedAPIFailedAndShouldNotify(this, shouldNotify);
        mTransition = "";

        return;
    }

    /**
     * Only NotStarted handles start, so a start while a session is starting or running is ignored.
     * isFirstStart is stored on the owner before the server request is issued.
     */
    public synchronized void start(boolean isFirstStart)
    {
        mTransition = "start";
        getState().start(this, isFirstStart);
        mTransition = "";

        return;
    }

    /**
     * Only Starting handles a start failure: with the network reachable it retries without leaving
     * the state, otherwise it gives up and returns to NotStarted.
     */
    public synchronized void startFailed(SdkErrorMessage errorMessage)
    {
        mTransition = "startFailed";
        getState().startFailed(this, errorMessage);
        mTransition = "";

        return;
    }

    /**
     * Handled in every state except Starting. In NotStarted it begins a session, in
     * ListGroupsReceiving it reloads without leaving the state, and in the two listening states it
     * reloads and moves back to ListGroupsReceiving.
     */
    public synchronized void startListingGroups(GroupsListLoadInfo listLoadInfo)
    {
        mTransition = "startListingGroups";
        getState().startListingGroups(this, listLoadInfo);
        mTransition = "";

        return;
    }

    /**
     * Only Starting acts on the server's reply, moving to ListGroupsReceiving and issuing the
     * first group list load.
     */
    public synchronized void started(Session session)
    {
        mTransition = "started";
        getState().started(this, session);
        mTransition = "";

        return;
    }

    /**
     * Maps a numeric id back to its state object by position in _States. Ids and positions match,
     * so valueOf(3) returns ListeningUpdates, while valueOf(5) or a negative id throws
     * ArrayIndexOutOfBoundsException. Unlike the event methods it does not take the context
     * monitor.
     */
    public SessionProxyState valueOf
    (
        int stateId
    )
    throws ArrayIndexOutOfBoundsException
    {
        return (_States[stateId]);
    }

    /**
     * Narrows the superclass state to SessionProxyState. mState is null between clearState and
     * setState inside a transition, and a caller reaching here then gets StateUndefinedException
     * rather than a null.
     */
    public SessionProxyState getState()
    throws StateUndefinedException
    {
        if (mState == null)
        {
            throw(
                new StateUndefinedException());
        }

        return ((SessionProxyState) mState);
    }

    /**
     * Every state handler that calls owner actions obtains the owner here. After deserialization
     * this returns null until setOwner is called, because _owner is transient and readObject does
     * not restore it.
     */
    protected SessionProxy getOwner()
    {
        return (_owner);
    }

    /**
     * Attaches the owner that transitions act on, as needed after the context is read back from a
     * stream. Unlike the constructors it rejects null, throwing NullPointerException with the
     * message null owner and keeping the previous owner.
     */
    public void setOwner
    (
        SessionProxy owner
    )
    {
        if (owner == null)
        {
            throw(
                new NullPointerException(
                    "null owner"));
        }
        else
        {
            _owner = owner;
        }

        return;
    }

    //---------------------------------------------------------------
    // Member data.
    //

    private static final long serialVersionUID = 1L;

    /**
     * Positions in this table must equal the ids given to the states in SessionProxyMap, 0 to 4,
     * because valueOf and readObject index it with those ids. A new state has to be placed here at
     * the position of its id, or deserialized contexts would come back in the wrong state.
     */
    private static transient SessionProxyState[] _States =
    {
        SessionProxyMap.NotStarted, SessionProxyMap.Starting,
        SessionProxyMap.ListGroupsReceiving, SessionProxyMap.ListeningUpdates,
        SessionProxyMap.WaitingForUpdate
    };

    /**
     * Not serialized, so a context read back from a stream has no owner until setOwner is called.
     */
    private transient SessionProxy _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    //
    // Static class declarations for FSM states.
    //

    static abstract class SessionProxyMap
    {
        /**
         * One instance of each state, shared by every context. The states hold only the name and
         * id passed to their constructor, and reach per-session data through the context argument
         * of each handler. The ids 0 to 4 are what writeObject stores, so they must stay stable
         * and match the order of _States.
         */
        public static final SessionProxyMap_NotStarted NotStarted =
            new SessionProxyMap_NotStarted ("SessionProxyMap.NotStarted", 0);
        public static final SessionProxyMap_Starting Starting =
            new SessionProxyMap_Starting ("SessionProxyMap.Starting", 1);
        public static final SessionProxyMap_ListGroupsReceiving ListGroupsReceiving =
            new SessionProxyMap_ListGroupsReceiving ("SessionProxyMap.ListGroupsReceiving", 2);
        public static final SessionProxyMap_ListeningUpdates ListeningUpdates =
            new SessionProxyMap_ListeningUpdates ("SessionProxyMap.ListeningUpdates", 3);
        public static final SessionProxyMap_WaitingForUpdate WaitingForUpdate =
            new SessionProxyMap_WaitingForUpdate ("SessionProxyMap.WaitingForUpdate", 4);
    }

    /**
     * Base of all states: one method per event plus entry and exit hooks. The context passes
     * itself into each call, so one shared state object can reach the owner, the debug settings
     * and the event name of whichever session raised the event.
     */
    public abstract static class SessionProxyState extends State
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected SessionProxyState
        (
            String name,
            int id
        )
        {
            // name appears in the Default exception message and in debug output, and id is the
            // value writeObject stores for this state.
            super(name, id);

            return;
        }

        /**
         * Run after a state becomes current on a transition that leaves the previous state. Only
         * ListeningUpdates overrides it; loopback transitions put the same state back without
         * calling it.
         */
        protected void entry(SessionProxyFSMContext context)
        {
            return;
        }

        /**
         * Called before a state is left on a non-loopback transition. None of the five states
         * overrides it, so these calls do nothing.
         */
        protected void exit(SessionProxyFSMContext context)
        {
            return;
        }

        /**
         * Every event in this base class delegates to Default. SessionProxyMap_Default overrides
         * all fifteen of them, so for the five states of SessionProxyMap these bodies are never
         * reached.
         */
        protected void disconnectEventSucceeded(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void endSession(SessionProxyFSMContext context, ISessionProxy.SessionEndTransitionReason reason)
        {
            Default(context);

            return;
        }

        protected void forceApplicationUpdate(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void listGroupsFailed(SessionProxyFSMContext context, SdkErrorMessage errorMessage)
        {
            Default(context);

            return;
        }

        protected void listGroupsReceived(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void listeningUpdatesFailed(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void listeningUpdatesSucceeded(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void networkNotReachable(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void serverDisconnectEventWillBeIssued(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void sessionExpired(SessionProxyFSMContext context)
        {
            Default(context);

            return;
        }

        protected void sessionOtherRelatedAPIFailedAndShouldNotify(SessionProxyFSMContext context, boolean shouldNotify)
        {
            Default(context);

            return;
        }

        protected void start(SessionProxyFSMContext context, boolean isFirstStart)
        {
            Default(context);

            return;
        }

        protected void startFailed(SessionProxyFSMContext context, SdkErrorMessage errorMessage)
        {
            Default(context);

            return;
        }

        protected void startListingGroups(SessionProxyFSMContext context, GroupsListLoadInfo listLoadInfo)
        {
            Default(context);

            return;
        }

        protected void started(SessionProxyFSMContext context, Session session)
        {
            Default(context);

            return;
        }

        /**
         * Fallback for an event a state defines no reaction to. It prints a debug line when the
         * debug flag is set and then throws TransitionUndefinedException in every case, so the
         * event is never silently lost at this level.
         */
        protected void Default(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "TRANSITION   : Default");
            }

            // The message joins the current state's name and the event name read through
            // getTransition, in the form State: name, Transition: event; the event name is present
            // because the context method set mTransition before dispatching.
            throw(
                new TransitionUndefinedException(
                    "State: " +
                    context.getState().getName() +
                    ", Transition: " +
                    context.getTransition()));
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * Every event is ignored unless the current state handles it, except a forced
     * application update, which stops the session in any state and keeps external
     * events blocked.
     */
    protected static class SessionProxyMap_Default
    extends SessionProxyState
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected SessionProxyMap_Default
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        /**
         * An ignored event is a loopback with no actions: the current state is captured, the empty
         * try block runs and the same state is set back. clearState is not called, so the state
         * stays readable throughout, and neither exit nor entry runs. This handler applies in
         * NotStarted, Starting and ListGroupsReceiving.
         */
        protected void disconnectEventSucceeded(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            // Captured first so the finally block can restore exactly the state the event arrived
            // in.
            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "disconnectEventSucceeded()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "disconnectEventSucceeded()");
                }
                // Setting the captured state again leaves the machine where it was.
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached only in NotStarted, where there is no session to end. The reason is not stored,
         * so the owner keeps whatever end reason it already had.
         */
        protected void endSession(SessionProxyFSMContext context, ISessionProxy.SessionEndTransitionReason reason)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "endSession(ISessionProxy.SessionEndTransitionReason reason)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "endSession(ISessionProxy.SessionEndTransitionReason reason)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * The only event with real work at this level. Because it can arrive in any state, it
         * cancels every kind of work the other states may have under way: a pending start, a list
         * load and the realtime listener. The cancel calls are made even when that work was never
         * begun, for instance when the event arrives in NotStarted.
         */
        protected void forceApplicationUpdate(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            // exit is dispatched on the actual current state object rather than on this class, so
            // a state overriding exit would have its own hook run here.
            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "forceApplicationUpdate()");
            }

            // From here until the finally block the context has no current state, so an event
            // raised from inside one of the owner calls below fails in getState with
            // StateUndefinedException.
            context.clearState();
            try
            {
                ctxt.cancelStartingSession();
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                // This differs from endSession and networkNotReachable, which clear the blocking
                // flag on their way to NotStarted.
                ctxt.setSessionBlockedForExternalEvents(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "forceApplicationUpdate()");
                }
                // Because setState and entry sit in the finally block, the machine reaches
                // NotStarted even if an owner call above throws. For example, if
                // cancelLoadingListGroups throws, stopListenRealTimeUpdates, the blocking call and
                // markTaskAsEnded are skipped, NotStarted becomes current, and the exception then
                // propagates to the caller of forceApplicationUpdate.
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Ignored outside ListGroupsReceiving; the error message is neither reported nor used to
         * reject held events.
         */
        protected void listGroupsFailed(SessionProxyFSMContext context, SdkErrorMessage errorMessage)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "listGroupsFailed(SdkErrorMessage errorMessage)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "listGroupsFailed(SdkErrorMessage errorMessage)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * A list result arriving after the machine has left ListGroupsReceiving, for example after
         * endSession moved it to NotStarted, is dropped here without unblocking or replaying
         * events.
         */
        protected void listGroupsReceived(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "listGroupsReceived()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "listGroupsReceived()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Ignored everywhere except ListeningUpdates, including WaitingForUpdate, where
         * retryEstablishingRealtimeConnection was already called on the way in.
         */
        protected void listeningUpdatesFailed(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "listeningUpdatesFailed()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "listeningUpdatesFailed()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Ignored everywhere except WaitingForUpdate. In ListeningUpdates no entry runs on this
         * loopback, so no second fully-established notice is sent.
         */
        protected void listeningUpdatesSucceeded(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "listeningUpdatesSucceeded()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "listeningUpdatesSucceeded()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Ignored in NotStarted and Starting. In Starting an unreachable network matters only when
         * startFailed arrives and isNetworkReachable returns false.
         */
        protected void networkNotReachable(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "networkNotReachable()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "networkNotReachable()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Ignored in NotStarted, Starting and ListGroupsReceiving, so external events are not
         * blocked for a disconnect in those states.
         */
        protected void serverDisconnectEventWillBeIssued(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "serverDisconnectEventWillBeIssued()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "serverDisconnectEventWillBeIssued()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Ignored in NotStarted and Starting; only the states after a successful start restart the
         * session on expiry.
         */
        protected void sessionExpired(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "sessionExpired()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "sessionExpired()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Ignored in NotStarted and Starting, where shouldNotify has no effect and the owner is
         * not queried.
         */
        protected void sessionOtherRelatedAPIFailedAndShouldNotify(SessionProxyFSMContext context, boolean shouldNotify)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * A start in any state but NotStarted is dropped; it neither restarts a running session
         * nor updates the first-start flag.
         */
        protected void start(SessionProxyFSMContext context, boolean isFirstStart)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "start(boolean isFirstStart)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "start(boolean isFirstStart)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * A start failure reported after the machine left Starting, for instance after endSession,
         * is dropped and the client is not notified of it.
         */
        protected void startFailed(SessionProxyFSMContext context, SdkErrorMessage errorMessage)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "startFailed(SdkErrorMessage errorMessage)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "startFailed(SdkErrorMessage errorMessage)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached only in Starting, so the machine turns no list request made during start-up into
         * a load; Starting.started later calls unqueueLoadListGroupsExternalEvents on the owner
         * before loading.
         */
        protected void startListingGroups(SessionProxyFSMContext context, GroupsListLoadInfo listLoadInfo)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "startListingGroups(GroupsListLoadInfo listLoadInfo)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "startListingGroups(GroupsListLoadInfo listLoadInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * A start reply outside Starting is ignored, for example one that arrives after
         * forceApplicationUpdate has returned the machine to NotStarted.
         */
        protected void started(SessionProxyFSMContext context, Session session)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Default");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Default." +
                            "started(Session session)");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Default." +
                                "started(Session session)");
                }
                context.setState(endState);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * Idle state and the default initial one. The machine leaves it only through start or
     * startListingGroups, both going to Starting, besides the shared forceApplicationUpdate, which
     * returns here.
     */
    static final class SessionProxyMap_NotStarted
    extends SessionProxyMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SessionProxyMap_NotStarted(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Begins a session with the owner calls in a fixed order: the first-start flag is
         * recorded, the end reason is reset to UNKNOWN so a reason left from a previous run does
         * not carry over, external events are blocked before startSession so requests arriving
         * during start-up are held, and the client is told a start is under way before the server
         * request goes out.
         */
        protected void start(SessionProxyFSMContext context, boolean isFirstStart)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.NotStarted");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.NotStarted." +
                            "start(boolean isFirstStart)");
            }

            context.clearState();
            try
            {
                // The flag stays as given until the first list load after this start ends, when
                // listGroupsReceived or listGroupsFailed in ListGroupsReceiving sets it back to
                // false.
                ctxt.setFirstSessionStart(isFirstStart);
                ctxt.setSessionEndTransitionReason(ISessionProxy.SessionEndTransitionReason.UNKNOWN);
                ctxt.setSessionBlockedForExternalEvents(true);
                ctxt.notifyClientOnSessionStarting();
                ctxt.markTaskAsStarted();
                ctxt.startSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.NotStarted." +
                                "start(boolean isFirstStart)");
                }
                // If startSession or an earlier call throws, the finally block still moves the
                // machine to Starting, so Starting can be current without a server request having
                // been sent; only endSession or forceApplicationUpdate leave it then unless a
                // start reply arrives.
                context.setState(SessionProxyMap.Starting);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Starts a session from a group-list request with the same steps as start, except that
         * setFirstSessionStart is not called, so the first-start flag keeps its previous value.
         */
        protected void startListingGroups(SessionProxyFSMContext context, GroupsListLoadInfo listLoadInfo)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.NotStarted");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.NotStarted." +
                            "startListingGroups(GroupsListLoadInfo listLoadInfo)");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(ISessionProxy.SessionEndTransitionReason.UNKNOWN);
                ctxt.setSessionBlockedForExternalEvents(true);
                ctxt.notifyClientOnSessionStarting();
                ctxt.markTaskAsStarted();
                ctxt.startSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.NotStarted." +
                                "startListingGroups(GroupsListLoadInfo listLoadInfo)");
                }
                context.setState(SessionProxyMap.Starting);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * Waits for the server's answer to startSession. Besides forceApplicationUpdate, only
     * endSession, startFailed and started are acted on, so list, realtime, expiry and network
     * events are ignored until the session exists.
     */
    static final class SessionProxyMap_Starting
    extends SessionProxyMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SessionProxyMap_Starting(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Abandons the pending start: the reason is stored, the start request is cancelled and
         * blocking is lifted before the task is marked ended. Only the start is cancelled and no
         * run-stopped notice is sent, since the machine begins no list load or realtime listener
         * until started arrives. The events held while blocked are neither replayed nor rejected
         * here.
         */
        protected void endSession(SessionProxyFSMContext context, ISessionProxy.SessionEndTransitionReason reason)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Starting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Starting." +
                            "endSession(ISessionProxy.SessionEndTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(reason);
                ctxt.cancelStartingSession();
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Starting." +
                                "endSession(ISessionProxy.SessionEndTransitionReason reason)");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Chooses between retrying and giving up from the owner's isNetworkReachable at the moment
         * the failure arrives, not from any earlier networkNotReachable event, which this state
         * ignores.
         */
        protected void startFailed(SessionProxyFSMContext context, SdkErrorMessage errorMessage)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Starting");
            }

            // Reachable: a loopback. The client is told of the failure with the second argument
            // true and startSession is issued again while staying in Starting, without exit or
            // entry. Each failure while reachable repeats this, and the loop ends only through
            // started, endSession, a failure while unreachable, or forceApplicationUpdate.
            if (ctxt.isNetworkReachable())
            {
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.Starting." +
                                "startFailed(SdkErrorMessage errorMessage)");
                }

                context.clearState();
                try
                {
                    // The boolean passed to notifyClientOnSessionStartFailed is true on this
                    // retrying branch and false on the giving-up branch below.
                    ctxt.notifyClientOnSessionStartFailed(errorMessage, true);
                    ctxt.startSession();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.Starting." +
                                    "startFailed(SdkErrorMessage errorMessage)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                // Unreachable: the failure is final. The client is told with false, blocking is
                // lifted, the held external events are rejected with the same errorMessage, and
                // the machine returns to NotStarted.
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.Starting." +
                                "startFailed(SdkErrorMessage errorMessage)");
                }

                context.clearState();
                try
                {
                    ctxt.notifyClientOnSessionStartFailed(errorMessage, false);
                    // Unblocking comes before rejectExternalEvents, so the owner already sees the
                    // session as unblocked while the held queue is rejected.
                    ctxt.setSessionBlockedForExternalEvents(false);
                    ctxt.rejectExternalEvents(errorMessage);
                    ctxt.markTaskAsEnded();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.Starting." +
                                    "startFailed(SdkErrorMessage errorMessage)");
                    }
                    context.setState(SessionProxyMap.NotStarted);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Server start succeeded: the first list load is issued and the machine waits in
         * ListGroupsReceiving. External events stay blocked through this transition; they are
         * released only when that load ends or a related failure lifts the block.
         */
        protected void started(SessionProxyFSMContext context, Session session)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.Starting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.Starting." +
                            "started(Session session)");
            }

            context.clearState();
            try
            {
                // The owner calls run in a fixed order: triggerSessionExpirationTimeFix, then
                // unqueueLoadListGroupsExternalEvents, then loadListOfGroups, so the load is
                // issued last.
                ctxt.triggerSessionExpirationTimeFix();
                ctxt.unqueueLoadListGroupsExternalEvents();
                ctxt.loadListOfGroups();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.Starting." +
                                "started(Session session)");
                }
                // Even if loadListOfGroups throws, ListGroupsReceiving becomes current and waits
                // for a list outcome or another event it handles.
                context.setState(SessionProxyMap.ListGroupsReceiving);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * The session exists on the server and a group list load is outstanding. Both outcomes of the
     * load lead to ListeningUpdates, endSession and an unreachable network lead to NotStarted, and
     * an expiry restarts the session through Starting.
     */
    static final class SessionProxyMap_ListGroupsReceiving
    extends SessionProxyMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SessionProxyMap_ListGroupsReceiving(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Tears down in a fixed order: reason stored, list load cancelled, realtime listener
         * stopped, blocking lifted, run-stopped notice sent, task ended. stopListenRealTimeUpdates
         * is needed here because this state is also entered from ListeningUpdates and
         * WaitingForUpdate through startListingGroups, which leave the listener running.
         */
        protected void endSession(SessionProxyFSMContext context, ISessionProxy.SessionEndTransitionReason reason)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                            "endSession(ISessionProxy.SessionEndTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(reason);
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.setSessionBlockedForExternalEvents(false);
                // notifySystemOnSessionRunStopped is passed true on every stop and restart path in
                // this machine.
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                "endSession(ISessionProxy.SessionEndTransitionReason reason)");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * A failed load still completes start-up: realtime listening begins and the machine enters
         * ListeningUpdates, whose entry sends the fully-established notice, while the held
         * external events are rejected with errorMessage instead of being replayed.
         */
        protected void listGroupsFailed(SessionProxyFSMContext context, SdkErrorMessage errorMessage)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                            "listGroupsFailed(SdkErrorMessage errorMessage)");
            }

            context.clearState();
            try
            {
                ctxt.startListenRealTimeUpdates();
                // The first-start flag is cleared on both list outcomes, so the value set by
                // NotStarted.start lasts only until the first load after that start ends.
                ctxt.setFirstSessionStart(false);
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.rejectExternalEvents(errorMessage);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                "listGroupsFailed(SdkErrorMessage errorMessage)");
                }
                context.setState(SessionProxyMap.ListeningUpdates);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Successful load. Listening is requested before blocking is lifted, and blocking is
         * lifted before processExternalEvents, so replayed events find an unblocked session with
         * listening already requested.
         */
        protected void listGroupsReceived(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                            "listGroupsReceived()");
            }

            context.clearState();
            try
            {
                ctxt.startListenRealTimeUpdates();
                ctxt.setFirstSessionStart(false);
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.processExternalEvents();
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                "listGroupsReceived()");
                }
                // Entering ListeningUpdates runs its entry action, so
                // notifySystemOnSessionFullyEstablished is sent after markTaskAsEnded.
                context.setState(SessionProxyMap.ListeningUpdates);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same teardown as endSession in this state, with the reason fixed to GENERAL instead of
         * taken from the caller.
         */
        protected void networkNotReachable(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                            "networkNotReachable()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(ISessionProxy.SessionEndTransitionReason.GENERAL);
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                "networkNotReachable()");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Restarts the session from scratch: current work is cancelled and stopped, the
         * run-stopped notice is sent, events are blocked again and a new startSession is issued,
         * ending in Starting. setSessionEndTransitionReason is not called on this path, so the end
         * reason keeps its earlier value.
         */
        protected void sessionExpired(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                            "sessionExpired()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                // The run-stopped notice goes out before blocking and before
                // notifyClientOnSessionStarting, so observers see the old run end before the new
                // start is announced.
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.setSessionBlockedForExternalEvents(true);
                ctxt.notifyClientOnSessionStarting();
                ctxt.markTaskAsStarted();
                ctxt.startSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                "sessionExpired()");
                }
                context.setState(SessionProxyMap.Starting);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Picks one of three cases by querying the owner in a fixed order, so an expired session
         * takes priority over a blocked one. For example, if isSessionExpired and
         * isBlockedForExternalEvents both return true, only the restart branch runs and the held
         * events stay blocked for the new start instead of being replayed.
         */
        protected void sessionOtherRelatedAPIFailedAndShouldNotify(SessionProxyFSMContext context, boolean shouldNotify)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            if (ctxt.isSessionExpired())
            {
                // Expired: the same restart sequence as sessionExpired in this state, ending in
                // Starting.
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                context.clearState();
                try
                {
                    ctxt.cancelLoadingListGroups();
                    ctxt.stopListenRealTimeUpdates();
                    ctxt.notifySystemOnSessionRunStopped(true);
                    ctxt.setSessionBlockedForExternalEvents(true);
                    ctxt.notifyClientOnSessionStarting();
                    ctxt.markTaskAsStarted();
                    ctxt.startSession();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(SessionProxyMap.Starting);
                    context.getState().entry(context);
                }
            }
            else if (ctxt.isBlockedForExternalEvents())
            {
                // Not expired but blocked: the block is lifted and held events are replayed as a
                // loopback, without entry, and the outstanding list load is left running.
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                context.clearState();
                try
                {
                    ctxt.setSessionBlockedForExternalEvents(false);
                    ctxt.processExternalEvents();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                // Neither expired nor blocked: nothing runs and shouldNotify has no effect in this
                // state; clearState is skipped because no owner action is called.
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                try
                {
                    
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(endState);
                }
            }

            return;
        }

        /**
         * A new list request while a load is outstanding goes straight to
         * retrieveListOfGroupsWithInfo as a loopback. The first list outcome to arrive then moves
         * the machine on, and a later one reaches ListeningUpdates, where it is ignored.
         */
        protected void startListingGroups(SessionProxyFSMContext context, GroupsListLoadInfo listLoadInfo)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListGroupsReceiving");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListGroupsReceiving." +
                            "startListingGroups(GroupsListLoadInfo listLoadInfo)");
            }

            context.clearState();
            try
            {
                ctxt.retrieveListOfGroupsWithInfo(listLoadInfo);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListGroupsReceiving." +
                                "startListingGroups(GroupsListLoadInfo listLoadInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * The entry action runs after the state is set, so the components it notifies can
     * read the session state without waiting for a transition to end.
     */
    static final class SessionProxyMap_ListeningUpdates
    extends SessionProxyMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SessionProxyMap_ListeningUpdates(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Runs each time ListeningUpdates is entered: from ListGroupsReceiving on either list
         * outcome and from WaitingForUpdate when listening recovers. Loopback transitions in this
         * state do not call it.
         */
        protected void entry(SessionProxyFSMContext context)
            {
                SessionProxy ctxt = context.getOwner();

                ctxt.notifySystemOnSessionFullyEstablished();
                return;
            }

        /**
         * Ends the block set by serverDisconnectEventWillBeIssued: blocking is lifted and held
         * events replayed without leaving the state. The flag is not checked first, so the block
         * is lifted even when no disconnect notice preceded this event.
         */
        protected void disconnectEventSucceeded(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "disconnectEventSucceeded()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.processExternalEvents();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "disconnectEventSucceeded()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * The teardown steps and their order match ListGroupsReceiving.endSession, so every stop
         * path cancels a list load and stops the listener whichever of them is active.
         */
        protected void endSession(SessionProxyFSMContext context, ISessionProxy.SessionEndTransitionReason reason)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "endSession(ISessionProxy.SessionEndTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(reason);
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "endSession(ISessionProxy.SessionEndTransitionReason reason)");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * A realtime drop does not end the session: the owner is asked to reconnect and the
         * machine moves to WaitingForUpdate, where it waits for listeningUpdatesSucceeded.
         * External events are not blocked by this move.
         */
        protected void listeningUpdatesFailed(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "listeningUpdatesFailed()");
            }

            context.clearState();
            try
            {
                ctxt.retryEstablishingRealtimeConnection();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "listeningUpdatesFailed()");
                }
                context.setState(SessionProxyMap.WaitingForUpdate);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same stop path as in ListGroupsReceiving: reason GENERAL, every kind of work cancelled,
         * blocking lifted and NotStarted entered.
         */
        protected void networkNotReachable(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "networkNotReachable()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(ISessionProxy.SessionEndTransitionReason.GENERAL);
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "networkNotReachable()");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Blocks external events without leaving the state. The block is lifted by
         * disconnectEventSucceeded, by sessionOtherRelatedAPIFailedAndShouldNotify when the
         * session is not expired, or by endSession or networkNotReachable on their way to
         * NotStarted.
         */
        protected void serverDisconnectEventWillBeIssued(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "serverDisconnectEventWillBeIssued()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionBlockedForExternalEvents(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "serverDisconnectEventWillBeIssued()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Identical steps to ListGroupsReceiving.sessionExpired, ending in Starting; the next
         * successful start then goes through a fresh list load before ListeningUpdates is entered
         * again.
         */
        protected void sessionExpired(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "sessionExpired()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.setSessionBlockedForExternalEvents(true);
                ctxt.notifyClientOnSessionStarting();
                ctxt.markTaskAsStarted();
                ctxt.startSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "sessionExpired()");
                }
                context.setState(SessionProxyMap.Starting);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The three-way choice matches ListGroupsReceiving, except that in the last case
         * shouldNotify is acted on.
         */
        protected void sessionOtherRelatedAPIFailedAndShouldNotify(SessionProxyFSMContext context, boolean shouldNotify)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            if (ctxt.isSessionExpired())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                context.clearState();
                try
                {
                    ctxt.cancelLoadingListGroups();
                    ctxt.stopListenRealTimeUpdates();
                    ctxt.notifySystemOnSessionRunStopped(true);
                    ctxt.setSessionBlockedForExternalEvents(true);
                    ctxt.notifyClientOnSessionStarting();
                    ctxt.markTaskAsStarted();
                    ctxt.startSession();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(SessionProxyMap.Starting);
                    context.getState().entry(context);
                }
            }
            else if (ctxt.isBlockedForExternalEvents())
            {
                // Blocked, for example by a serverDisconnectEventWillBeIssued whose disconnect has
                // not been confirmed: the failure releases the block and replays held events, so
                // they are not held until disconnectEventSucceeded arrives.
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                context.clearState();
                try
                {
                    ctxt.setSessionBlockedForExternalEvents(false);
                    ctxt.processExternalEvents();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                // A loopback without clearState. Since entry does not run on a loopback, the
                // explicit call below is the only way this event repeats the fully-established
                // notice.
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                try
                {
                    // A related failure to be notified (e.g. the chat stream that stopped
                    // reconnecting): the system is told, as on entering this state, that the
                    // session stands, so that it connects again.
                    if (shouldNotify)
                    {
                        ctxt.notifySystemOnSessionFullyEstablished();
                    }
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(endState);
                }
            }

            return;
        }

        /**
         * Unlike the loopback in ListGroupsReceiving, a list request here leaves the state, so the
         * next list outcome decides again: listGroupsReceived replays held events and re-enters
         * ListeningUpdates with a fresh entry notice, while listGroupsFailed rejects them.
         * Listening is not stopped for this reload, and startListenRealTimeUpdates is called again
         * when the load ends.
         */
        protected void startListingGroups(SessionProxyFSMContext context, GroupsListLoadInfo listLoadInfo)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.ListeningUpdates");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.ListeningUpdates." +
                            "startListingGroups(GroupsListLoadInfo listLoadInfo)");
            }

            context.clearState();
            try
            {
                ctxt.retrieveListOfGroupsWithInfo(listLoadInfo);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.ListeningUpdates." +
                                "startListingGroups(GroupsListLoadInfo listLoadInfo)");
                }
                context.setState(SessionProxyMap.ListGroupsReceiving);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * The realtime connection was lost and a reconnect requested; the session itself is kept.
     * Disconnect notices, expiry, list requests and stops are handled as in ListeningUpdates, and
     * listeningUpdatesSucceeded is the direct way back there. It has no entry action of its own.
     */
    static final class SessionProxyMap_WaitingForUpdate
    extends SessionProxyMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SessionProxyMap_WaitingForUpdate(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Same as in ListeningUpdates: lifts a disconnect block and replays held events while the
         * reconnect continues, staying in WaitingForUpdate.
         */
        protected void disconnectEventSucceeded(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "disconnectEventSucceeded()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.processExternalEvents();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "disconnectEventSucceeded()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * The stop path is the same as in ListeningUpdates; stopListenRealTimeUpdates is the only
         * realtime call made, whatever stage the reconnect has reached.
         */
        protected void endSession(SessionProxyFSMContext context, ISessionProxy.SessionEndTransitionReason reason)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "endSession(ISessionProxy.SessionEndTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(reason);
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "endSession(ISessionProxy.SessionEndTransitionReason reason)");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Recovery. No owner action runs and clearState is skipped, so besides the state change
         * the only effect is the entry action of ListeningUpdates, which sends the
         * fully-established notice again.
         */
        protected void listeningUpdatesSucceeded(SessionProxyFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "listeningUpdatesSucceeded()");
            }

            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "listeningUpdatesSucceeded()");
                }
                context.setState(SessionProxyMap.ListeningUpdates);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Gives up the reconnect and ends the session with reason GENERAL, the same steps as in
         * the other post-start states.
         */
        protected void networkNotReachable(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "networkNotReachable()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionEndTransitionReason(ISessionProxy.SessionEndTransitionReason.GENERAL);
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.setSessionBlockedForExternalEvents(false);
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "networkNotReachable()");
                }
                context.setState(SessionProxyMap.NotStarted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Blocks in place as in ListeningUpdates. A later listeningUpdatesSucceeded moves to
         * ListeningUpdates with the block still on, since that transition does not touch the flag,
         * until disconnectEventSucceeded lifts it.
         */
        protected void serverDisconnectEventWillBeIssued(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            SessionProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "serverDisconnectEventWillBeIssued()");
            }

            context.clearState();
            try
            {
                ctxt.setSessionBlockedForExternalEvents(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "serverDisconnectEventWillBeIssued()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Restarts from scratch even while the reconnect is pending, cancelling and stopping
         * before issuing a new startSession and ending in Starting.
         */
        protected void sessionExpired(SessionProxyFSMContext context)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "sessionExpired()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingListGroups();
                ctxt.stopListenRealTimeUpdates();
                ctxt.notifySystemOnSessionRunStopped(true);
                ctxt.setSessionBlockedForExternalEvents(true);
                ctxt.notifyClientOnSessionStarting();
                ctxt.markTaskAsStarted();
                ctxt.startSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "sessionExpired()");
                }
                context.setState(SessionProxyMap.Starting);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same three cases as in ListGroupsReceiving. In the final case shouldNotify is ignored
         * here, so no fully-established notice is sent while the machine waits for the realtime
         * connection.
         */
        protected void sessionOtherRelatedAPIFailedAndShouldNotify(SessionProxyFSMContext context, boolean shouldNotify)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            if (ctxt.isSessionExpired())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                context.clearState();
                try
                {
                    ctxt.cancelLoadingListGroups();
                    ctxt.stopListenRealTimeUpdates();
                    ctxt.notifySystemOnSessionRunStopped(true);
                    ctxt.setSessionBlockedForExternalEvents(true);
                    ctxt.notifyClientOnSessionStarting();
                    ctxt.markTaskAsStarted();
                    ctxt.startSession();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(SessionProxyMap.Starting);
                    context.getState().entry(context);
                }
            }
            else if (ctxt.isBlockedForExternalEvents())
            {
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                context.clearState();
                try
                {
                    ctxt.setSessionBlockedForExternalEvents(false);
                    ctxt.processExternalEvents();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                SessionProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                                "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                }

                try
                {
                    
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                    "sessionOtherRelatedAPIFailedAndShouldNotify(boolean shouldNotify)");
                    }
                    context.setState(endState);
                }
            }

            return;
        }

        /**
         * A list request abandons the wait and moves to ListGroupsReceiving. When that load ends,
         * startListenRealTimeUpdates is called there, so listening is requested again by that path
         * rather than through listeningUpdatesSucceeded.
         */
        protected void startListingGroups(SessionProxyFSMContext context, GroupsListLoadInfo listLoadInfo)
        {
            SessionProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SessionProxyMap.WaitingForUpdate");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SessionProxyMap.WaitingForUpdate." +
                            "startListingGroups(GroupsListLoadInfo listLoadInfo)");
            }

            context.clearState();
            try
            {
                ctxt.retrieveListOfGroupsWithInfo(listLoadInfo);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SessionProxyMap.WaitingForUpdate." +
                                "startListingGroups(GroupsListLoadInfo listLoadInfo)");
                }
                context.setState(SessionProxyMap.ListGroupsReceiving);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * Writes only integers: the stack depth, each stacked state's id from bottom to top, then the
     * current state's id. For an empty or null stack in ListeningUpdates the stream holds 0 then
     * 3. A current state is required, so this cannot run while a transition has cleared it; the
     * owner is not written.
     */
    private void writeObject
    (
        ObjectOutputStream ostream
    )
    throws IOException
    {
        int size;

        // A null stack and an empty one both produce size 0, and both read back as null.
        size = (mStateStack == null ? 0 : mStateStack.size());

        ostream.writeInt(size);

        for (int i = 0; i < size; ++i)
        {
            // Stack.get(i) indexes from the bottom, so ids are written in push order.
            ostream.writeInt(mStateStack.get(i).getId());
        }

        ostream.writeInt(mState.getId());

        return;
    }

    /**
     * Reverses writeObject by looking each id up in _States; an id outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException. The owner stays null until setOwner, and no entry action
     * runs for the restored state.
     */
    private void readObject
    (
        ObjectInputStream istream
    )
    throws IOException
    {
        int size;

        size = istream.readInt();

        // Size 0 restores a null stack, so a stack that was empty when written comes back as null.
        if (size == 0)
        {
            mStateStack = null;
        }
        else
        {
            mStateStack = new Stack<State>();

            for (int i = 0; i < size; ++i)
            {
                // Adding at index i keeps bottom-to-top order; a stream starting 2, 1, 3 restores
                // Starting at the bottom and ListeningUpdates on top.
                mStateStack.add(
                    i,
                    _States[istream.readInt()]);
            }
        }

        // The current state is read last, matching the order writeObject uses, and resolves to the
        // shared singleton for that id.
        mState = _States[istream.readInt()];

        return;
    }
}
