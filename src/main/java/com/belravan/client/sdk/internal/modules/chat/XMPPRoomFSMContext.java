/*
 * Drives one chat room through five states (Disconnected, LoadingCachedHistory, Joining, Joined
 * and Leaving), turning ten event calls into actions on an XMPPRoomFSMProxy owner plus a change of
 * current state. Each event method records its name and hands the call to the current state
 * object, whose handler runs owner actions and then installs the next state. The state objects are
 * shared singletons without per-room fields, so a room's data lives in the context's current state
 * and in owner flags such as shouldJoinToRoom and shouldReloadRoom. Serialization keeps only state
 * ids, so a restored context needs setOwner before it receives events.
 */
package com.belravan.client.sdk.internal.modules.chat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * Holds the current state and the owner that the state handlers act on. Every public event method
 * is synchronized on the context, so events for one room from different threads run one at a time.
 * The constructors set the start state without running its entry action; enterStartState does that
 * as a separate call.
 */
public class XMPPRoomFSMContext extends FSMContext implements Serializable
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public XMPPRoomFSMContext(XMPPRoomFSMProxy owner)
    {
        // Delegates with Disconnected as the start state. Disconnected keeps the inherited no-op
        // entry action, so for a context built this way calling enterStartState has no effect on
        // the owner.
        this(owner, XMPPRoomMap.Disconnected);

        return;
    }

    /**
     * Lets a caller start in any of the five states. The owner is stored as given, without the
     * null check that setOwner applies, so a null owner passed here only fails later, when the
     * first handler calls a method on it.
     */
    public XMPPRoomFSMContext
    (
        XMPPRoomFSMProxy owner,
        XMPPRoomFSMProxyState initState
    )
    {
        // FSMContext keeps initState as the current state; no entry action runs at this point.
        super(initState);

        _owner = owner;

        return;
    }

    /**
     * Runs the current state's entry action without changing state. Among the five states only
     * Joined overrides entry, so a context started in Joined and then given this call notifies the
     * client of the joined state at once, while the other start states do nothing.
     */
    public synchronized void enterStartState()
    {
        getState().entry(this);

        return;
    }

    public synchronized void cachedHistoryLoaded()
    {
        // Each event method stores its own name in mTransition before dispatching so that Default
        // can put the event name into its exception message, and it clears the name afterwards.
        // The clearing line is not in a finally block, so when the handler throws, mTransition
        // still holds this name.
        mTransition = "cachedHistoryLoaded";
        // Dispatch goes to whichever singleton state object is current. While another handler's
        // actions run, the state has been cleared, so an event fired back into this context from
        // inside an owner action on the same thread fails in getState with
        // StateUndefinedException; the synchronized monitor is reentrant and does not block that
        // thread.
        getState().cachedHistoryLoaded(this);
        mTransition = "";

        return;
    }

    public synchronized void chatDisconnected()
    {
        mTransition = "chatDisconnected";
        // Joining and Joined answer this by sending leaveRoom and moving to Leaving.
        // LoadingCachedHistory clears the owner's join and reload flags but keeps its state, and
        // Disconnected and Leaving drop the event.
        getState().chatDisconnected(this);
        mTransition = "";

        return;
    }

    public synchronized void join()
    {
        mTransition = "join";
        // Disconnected starts a join and moves to Joining. LoadingCachedHistory and Leaving only
        // set shouldJoinToRoom, so the join happens once loading or leaving finishes. Joining
        // ignores a repeated join, and Joined treats the call as a double join: it leaves the room
        // and schedules a reload.
        getState().join(this);
        mTransition = "";

        return;
    }

    public synchronized void joinFailed(Exception error)
    {
        mTransition = "joinFailed";
        // Only Joining acts on this event, and it stays in Joining whether or not the owner allows
        // another retry. The other states drop the event, together with its error, through
        // XMPPRoomMap_Default.
        getState().joinFailed(this, error);
        mTransition = "";

        return;
    }

    public synchronized void joined()
    {
        mTransition = "joined";
        // Only Joining reacts, moving to Joined, whose entry action notifies the client. A late
        // joined that arrives in any other state is dropped.
        getState().joined(this);
        mTransition = "";

        return;
    }

    public synchronized void leave()
    {
        mTransition = "leave";
        // Every state handles leave itself. Joining and Joined send leaveRoom and wait in Leaving.
        // LoadingCachedHistory cancels loading and goes straight to Disconnected. Disconnected and
        // Leaving run cleanup but stay where they are.
        getState().leave(this);
        mTransition = "";

        return;
    }

    public synchronized void left()
    {
        mTransition = "left";
        // Only Leaving acts on left, choosing between reload, rejoin and Disconnected from the
        // owner's flags. Joining ignores the event explicitly, and the other states ignore it
        // through XMPPRoomMap_Default.
        getState().left(this);
        mTransition = "";

        return;
    }

    public synchronized void leftRemote()
    {
        mTransition = "leftRemote";
        // Joining and Joined consult canRetryJoin and either join again or give up to
        // Disconnected. Disconnected, LoadingCachedHistory and Leaving drop a remote leave.
        getState().leftRemote(this);
        mTransition = "";

        return;
    }

    public synchronized void loadCachedHistory(boolean autoJoinAfter)
    {
        mTransition = "loadCachedHistory";
        // Disconnected, LoadingCachedHistory and Leaving store autoJoinAfter as the owner's join
        // flag. Joining and Joined test the value directly: false loads history without leaving
        // the state, true is ignored by Joining and makes Joined leave and reload.
        getState().loadCachedHistory(this, autoJoinAfter);
        mTransition = "";

        return;
    }

    public synchronized void removed()
    {
        mTransition = "removed";
        // LoadingCachedHistory, Joining and Joined deactivate the room, notify the client with a
        // null argument and end in Disconnected. Disconnected and Leaving ignore a removal.
        getState().removed(this);
        mTransition = "";

        return;
    }

    /**
     * Maps a state id back to its singleton through _States. Valid ids run from 0 to 4, so for
     * example 3 gives Joined, and any other value throws ArrayIndexOutOfBoundsException, as the
     * throws clause states.
     */
    public XMPPRoomFSMProxyState valueOf
    (
        int stateId
    )
    throws ArrayIndexOutOfBoundsException
    {
        return (_States[stateId]);
    }

    /**
     * Narrows the library's State field to this machine's state type. The cast holds for every
     * state this file stores, because the constructors, the handlers and readObject only supply
     * XMPPRoomFSMProxyState values.
     */
    public XMPPRoomFSMProxyState getState()
    throws StateUndefinedException
    {
        // mState is null between a handler's clearState and its setState. This check turns an
        // event that re-enters the context during that window into StateUndefinedException instead
        // of a NullPointerException on the dispatch call.
        if (mState == null)
        {
            throw(
                new StateUndefinedException());
        }

        return ((XMPPRoomFSMProxyState) mState);
    }

    /**
     * Handlers fetch the owner through this call on every event. Because _owner is transient,
     * after readObject this returns null until setOwner is called again.
     */
    protected XMPPRoomFSMProxy getOwner()
    {
        return (_owner);
    }

    /**
     * Rebinds the context to an owner, for example after deserialization. Null is rejected up
     * front, so the failure surfaces here and not inside a later transition whose finally block
     * would still change the state.
     */
    public void setOwner
    (
        XMPPRoomFSMProxy owner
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
     * Indexed by state id, so the order must match the ids given in XMPPRoomMap, with Disconnected
     * at 0 through Leaving at 4. valueOf and readObject both rely on this order; if the array were
     * reordered, a serialized id would restore a different state.
     */
    private static transient XMPPRoomFSMProxyState[] _States =
    {
        XMPPRoomMap.Disconnected, XMPPRoomMap.LoadingCachedHistory,
        XMPPRoomMap.Joining, XMPPRoomMap.Joined,
        XMPPRoomMap.Leaving
    };

    /**
     * writeObject stores only ints, so the owner is not part of the serialized form. It is the
     * object on which every state handler performs its room actions.
     */
    private transient XMPPRoomFSMProxy _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    //
    // Static class declarations for FSM states.
    //

    static abstract class XMPPRoomMap
    {
        /**
         * Each state is one shared instance whose id matches its index in _States. The state
         * objects hold no per-room data, so one instance can be current in any number of contexts
         * at the same time.
         */
        public static final XMPPRoomMap_Disconnected Disconnected =
            new XMPPRoomMap_Disconnected ("XMPPRoomMap.Disconnected", 0);
        public static final XMPPRoomMap_LoadingCachedHistory LoadingCachedHistory =
            new XMPPRoomMap_LoadingCachedHistory ("XMPPRoomMap.LoadingCachedHistory", 1);
        public static final XMPPRoomMap_Joining Joining =
            new XMPPRoomMap_Joining ("XMPPRoomMap.Joining", 2);
        public static final XMPPRoomMap_Joined Joined =
            new XMPPRoomMap_Joined ("XMPPRoomMap.Joined", 3);
        /**
         * Adding a state needs a new id here, a slot at the same index in _States, and handlers
         * for join, leave and loadCachedHistory; without those handlers the three events reach the
         * throwing Default.
         */
        public static final XMPPRoomMap_Leaving Leaving =
            new XMPPRoomMap_Leaving ("XMPPRoomMap.Leaving", 4);
    }

    /**
     * Base of all states. entry and exit do nothing, and every event handler falls back to
     * Default, which throws. Subclasses override only the events they accept, and each handler
     * receives the context as an argument because the state objects are shared and keep no
     * per-room data.
     */
    public abstract static class XMPPRoomFSMProxyState extends State
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected XMPPRoomFSMProxyState
        (
            String name,
            int id
        )
        {
            // The name is what Default reports as the state name, and the id is the index used by
            // valueOf and by serialization.
            super(name, id);

            return;
        }

        /**
         * Called right after setState in external transitions, and not in the internal transitions
         * that restore endState. Only Joined overrides this action.
         */
        protected void entry(XMPPRoomFSMContext context)
        {
            return;
        }

        /**
         * Called on the outgoing state before clearState in external transitions. No state in this
         * machine overrides it, so it has no effect unless a subclass adds one.
         */
        protected void exit(XMPPRoomFSMContext context)
        {
            return;
        }

        protected void cachedHistoryLoaded(XMPPRoomFSMContext context)
        {
            // The handlers in this class all defer to Default, so an event that a state does not
            // declare surfaces as TransitionUndefinedException and leaves the state unchanged.
            Default(context);

            return;
        }

        protected void chatDisconnected(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        protected void join(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        protected void joinFailed(XMPPRoomFSMContext context, Exception error)
        {
            // The error is not passed on to Default, so the exception names the state and the
            // event but not the failure that was reported.
            Default(context);

            return;
        }

        protected void joined(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        protected void leave(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        protected void left(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        protected void leftRemote(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        protected void loadCachedHistory(XMPPRoomFSMContext context, boolean autoJoinAfter)
        {
            Default(context);

            return;
        }

        protected void removed(XMPPRoomFSMContext context)
        {
            Default(context);

            return;
        }

        /**
         * Reached for an event the current state has no handler for. The message names the state
         * and the event stored in mTransition by the context method. The state is left unchanged
         * and the exception propagates to the caller of the event method.
         */
        protected void Default(XMPPRoomFSMContext context)
        {
            // Debug lines go to the context's debug stream only when its debug flag is set. Every
            // handler below uses the same guard, so when tracing is off each step costs one flag
            // check.
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "TRANSITION   : Default");
            }

            // getState still returns the state that received the event here, because Default runs
            // before any clearState, so the message names a real state.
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
     * Middle layer shared by all five concrete states. It turns cachedHistoryLoaded, joined, left,
     * leftRemote, removed, chatDisconnected and joinFailed into logged no-ops, so a state that
     * does not override one of these drops it silently. join, leave and loadCachedHistory are not
     * covered here, and they reach the throwing Default if a concrete state stops handling them.
     */
    protected static class XMPPRoomMap_Default
    extends XMPPRoomFSMProxyState
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected XMPPRoomMap_Default
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        /**
         * Ignoring an event means no exit, no clearState and no setState: the current state stays
         * in place, no entry or exit action runs, and only debug lines are printed.
         */
        protected void cachedHistoryLoaded(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "cachedHistoryLoaded()");
            }

            // The try body is empty and no state is set, so the finally block only completes the
            // debug trace.
            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "cachedHistoryLoaded()");
                }
            }

            return;
        }

        /**
         * A joined that arrives outside Joining, for example after a leave has already moved the
         * room to Leaving, is dropped here and does not bring the room back to Joined.
         */
        protected void joined(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "joined()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "joined()");
                }
            }

            return;
        }

        /**
         * Outside Leaving a left notice has no effect; Leaving overrides this handler to finish
         * the leave.
         */
        protected void left(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "left()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "left()");
                }
            }

            return;
        }

        /**
         * Only Joining and Joined override this, so a remote leave while Disconnected,
         * LoadingCachedHistory or Leaving is dropped without any owner call.
         */
        protected void leftRemote(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "leftRemote()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "leftRemote()");
                }
            }

            return;
        }

        /**
         * Disconnected and Leaving inherit this handler, so a removal while leaving calls neither
         * deactivateRoom nor the client notification.
         */
        protected void removed(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "removed()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "removed()");
                }
            }

            return;
        }

        /**
         * Disconnected and Leaving inherit this handler, so a lost connection while leaving keeps
         * the room in Leaving, still waiting for left.
         */
        protected void chatDisconnected(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "chatDisconnected()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "chatDisconnected()");
                }
            }

            return;
        }

        /**
         * Only Joining overrides this, so a join failure reported after the room has moved on, for
         * example to Joined, is discarded along with its error.
         */
        protected void joinFailed(XMPPRoomFSMContext context, Exception error)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Default");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Default." +
                        "joinFailed(Exception error)");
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
                            "EXIT TRANSITION : XMPPRoomMap.Default." +
                            "joinFailed(Exception error)");
                }
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * Idle state and the default start state. It handles join, leave and loadCachedHistory itself
     * and drops the other seven events through XMPPRoomMap_Default.
     */
    private static final class XMPPRoomMap_Disconnected
    extends XMPPRoomMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPRoomMap_Disconnected(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Instead of throwing, an event that reaches Default in this state performs an external
         * self-transition with no actions: exit, then Disconnected is set again and its entry
         * runs, and the caller sees no exception.
         */
        protected void Default(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Disconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Disconnected." +
                        "Default()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Disconnected." +
                            "Default()");
                }
                // Setting the same state through setState still calls entry afterwards, unlike the
                // internal transitions that restore endState and skip both exit and entry.
                context.setState(XMPPRoomMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Trace: from Disconnected, join sets the join flag, asks the owner to join and lands in
         * Joining; there, joined moves on to Joined, while joinFailed or leftRemote consult
         * canRetryJoin.
         */
        protected void join(XMPPRoomFSMContext context)
        {
            // The owner is fetched before anything else. If setOwner was not called after
            // readObject, ctxt is null, the first action throws NullPointerException, and because
            // of the finally block the state still moves to Joining.
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Disconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Disconnected." +
                        "join()");
            }

            // clearState leaves the context with no current state while the actions run, so an
            // event that joinToRoom fires back into this context on the same thread fails in
            // getState instead of running against a half-finished transition.
            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(true);
                ctxt.joinToRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Disconnected." +
                            "join()");
                }
                // setState and entry sit in finally, so the room reaches Joining even if
                // setShouldJoinToRoom or joinToRoom throws; the exception then leaves join() after
                // the state has changed. Every transition in this file follows the same pattern.
                context.setState(XMPPRoomMap.Joining);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * A leave while idle is an internal transition: Disconnected stays current without exit or
         * entry, leave cleanup runs, and the owner reports the room as left.
         */
        protected void leave(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Disconnected");
            }

            // endState captures the current state before clearState so that the finally block can
            // put it back. Restoring it through setState without exit or entry is how internal
            // transitions keep the state.
            XMPPRoomFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Disconnected." +
                        "leave()");
            }

            context.clearState();
            try
            {
                ctxt.doCleanupOnLeaving();
                ctxt.onLeftRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Disconnected." +
                            "leave()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * autoJoinAfter becomes the owner's join flag, which LoadingCachedHistory reads when
         * cachedHistoryLoaded arrives: true continues to Joining, false returns to Disconnected.
         */
        protected void loadCachedHistory(XMPPRoomFSMContext context, boolean autoJoinAfter)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Disconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Disconnected." +
                        "loadCachedHistory(boolean autoJoinAfter)");
            }

            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(autoJoinAfter);
                ctxt.loadCachedHistoryFromRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Disconnected." +
                            "loadCachedHistory(boolean autoJoinAfter)");
                }
                // Because this runs in finally, the room enters LoadingCachedHistory even if
                // starting the load throws, and it then waits there for cachedHistoryLoaded.
                context.setState(XMPPRoomMap.LoadingCachedHistory);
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
     * Waits for cachedHistoryLoaded. Meanwhile join and loadCachedHistory only update the join
     * flag, chatDisconnected clears the flags without leaving the state, and leave or removed
     * cancel the load and go to Disconnected.
     */
    private static final class XMPPRoomMap_LoadingCachedHistory
    extends XMPPRoomMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPRoomMap_LoadingCachedHistory(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * The next state depends on shouldJoinToRoom. Example: loadCachedHistory(true) from
         * Disconnected followed by this event calls joinToRoom and enters Joining; with false, the
         * room returns to Disconnected with no actions.
         */
        protected void cachedHistoryLoaded(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.LoadingCachedHistory");
            }

            // The guard is evaluated before exit and clearState, so it reads the owner's flag
            // while the state is still intact, and exactly one branch runs.
            if (ctxt.shouldJoinToRoom())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                            "cachedHistoryLoaded()");
                }

                context.clearState();
                try
                {
                    ctxt.joinToRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                                "cachedHistoryLoaded()");
                    }
                    context.setState(XMPPRoomMap.Joining);
                    context.getState().entry(context);
                }
            }
            else
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                            "cachedHistoryLoaded()");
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
                                "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                                "cachedHistoryLoaded()");
                    }
                    // The path back to Disconnected still runs exit and entry, both of which are
                    // no-ops for these two states.
                    context.setState(XMPPRoomMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * A join during loading is deferred. It only sets the join flag, which cachedHistoryLoaded
         * reads later to call joinToRoom; the state stays LoadingCachedHistory with no exit or
         * entry.
         */
        protected void join(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.LoadingCachedHistory");
            }

            XMPPRoomFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                        "join()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                            "join()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void removed(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.LoadingCachedHistory");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                        "removed()");
            }

            context.clearState();
            try
            {
                // Both flags are cleared before the load is cancelled, so neither a join nor a
                // reload stays requested for a room that ends up Disconnected.
                ctxt.setShouldJoinToRoom(false);
                ctxt.setShouldReloadRoom(false);
                ctxt.cancelLoadingCachedRoomHistory();
                ctxt.deactivateRoom();
                ctxt.notifyClientAboutUserRemovedFromChat(null);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                            "removed()");
                }
                context.setState(XMPPRoomMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Connection loss during loading is an internal transition. The flags are cleared and
         * onLeftRoom runs, but the state stays LoadingCachedHistory, so the cachedHistoryLoaded
         * that follows takes its false branch and returns to Disconnected.
         */
        protected void chatDisconnected(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.LoadingCachedHistory");
            }

            XMPPRoomFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                        "chatDisconnected()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(false);
                ctxt.setShouldReloadRoom(false);
                ctxt.onLeftRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                            "chatDisconnected()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * A second load request during loading does not start another load; it only replaces the
         * auto-join choice, so the last autoJoinAfter wins. Example: loadCachedHistory(false) and
         * then loadCachedHistory(true) join once the single load completes.
         */
        protected void loadCachedHistory(XMPPRoomFSMContext context, boolean autoJoinAfter)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.LoadingCachedHistory");
            }

            XMPPRoomFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                        "loadCachedHistory(boolean autoJoinAfter)");
            }

            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(autoJoinAfter);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                            "loadCachedHistory(boolean autoJoinAfter)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Unlike chatDisconnected, leave also cancels the load and runs leave cleanup. No
         * leaveRoom is sent here, so nothing waits for left and the room goes straight to
         * Disconnected.
         */
        protected void leave(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.LoadingCachedHistory");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.LoadingCachedHistory." +
                        "leave()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(false);
                ctxt.setShouldReloadRoom(false);
                ctxt.cancelLoadingCachedRoomHistory();
                ctxt.doCleanupOnLeaving();
                ctxt.onLeftRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.LoadingCachedHistory." +
                            "leave()");
                }
                context.setState(XMPPRoomMap.Disconnected);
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
     * A join request is in flight. joined completes it, joinFailed and leftRemote consult
     * canRetryJoin, leave and chatDisconnected send leaveRoom and move to Leaving, and removed
     * gives up to Disconnected.
     */
    private static final class XMPPRoomMap_Joining
    extends XMPPRoomMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPRoomMap_Joining(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * onJoinedRoom runs as the transition action and Joined's entry then calls
         * notifyClientAboutJoinedState, in that order.
         */
        protected void joined(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joining." +
                        "joined()");
            }

            context.clearState();
            try
            {
                ctxt.onJoinedRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joining." +
                            "joined()");
                }
                context.setState(XMPPRoomMap.Joined);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Uses cancelLoadingCachedRoomHistoryAndJoin, where LoadingCachedHistory uses the plain
         * cancel, and leaves the join and reload flags as they are.
         */
        protected void removed(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joining." +
                        "removed()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                ctxt.deactivateRoom();
                ctxt.notifyClientAboutUserRemovedFromChat(null);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joining." +
                            "removed()");
                }
                context.setState(XMPPRoomMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Explicitly ignored: a left that arrives while joining neither runs actions nor changes
         * state.
         */
        protected void left(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joining." +
                        "left()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Joining." +
                            "left()");
                }
            }

            return;
        }

        /**
         * When retries are allowed the room stays in Joining as an internal transition,
         * unsubscribes and joins again. Otherwise it cancels, deactivates the room, reports a join
         * failure with a null error and drops to Disconnected.
         */
        protected void leftRemote(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            // canRetryJoin is asked before any exit call, so the retry path can keep the state
            // through endState while the give-up path performs a full exit.
            if (ctxt.canRetryJoin())
            {
                XMPPRoomFSMProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joining." +
                            "leftRemote()");
                }

                context.clearState();
                try
                {
                    ctxt.unsubcribeRoom();
                    ctxt.joinToRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joining." +
                                "leftRemote()");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joining." +
                            "leftRemote()");
                }

                context.clearState();
                try
                {
                    ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                    ctxt.deactivateRoom();
                    ctxt.notifyClientAboutJoinFailure(null);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joining." +
                                "leftRemote()");
                    }
                    context.setState(XMPPRoomMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Both branches keep the state Joining. With retries left, it reports the error, counts a
         * retry and calls startRejoin. Otherwise it reports the error to both system and client
         * but stays in Joining, so only a later event such as leave or removed moves the room on.
         */
        protected void joinFailed(XMPPRoomFSMContext context, Exception error)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            if (ctxt.canRetryJoin())
            {
                XMPPRoomFSMProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joining." +
                            "joinFailed(Exception error)");
                }

                context.clearState();
                try
                {
                    ctxt.notifySystemAboutJoinFailure(error);
                    ctxt.incrementNumberOfJoinRetries();
                    ctxt.startRejoin();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joining." +
                                "joinFailed(Exception error)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                XMPPRoomFSMProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joining." +
                            "joinFailed(Exception error)");
                }

                context.clearState();
                try
                {
                    ctxt.notifySystemAboutJoinFailure(error);
                    ctxt.notifyClientAboutJoinFailure(error);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joining." +
                                "joinFailed(Exception error)");
                    }
                    context.setState(endState);
                }
            }

            return;
        }

        /**
         * With autoJoinAfter false, history loads next to the pending join without leaving
         * Joining. With true, the event is dropped because this state already has a join under
         * way.
         */
        protected void loadCachedHistory(XMPPRoomFSMContext context, boolean autoJoinAfter)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            if (!(autoJoinAfter))
            {
                XMPPRoomFSMProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joining." +
                            "loadCachedHistory(boolean autoJoinAfter)");
                }

                context.clearState();
                try
                {
                    ctxt.loadCachedHistoryFromRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joining." +
                                "loadCachedHistory(boolean autoJoinAfter)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joining." +
                            "loadCachedHistory(boolean autoJoinAfter)");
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
                                "EXIT TRANSITION : XMPPRoomMap.Joining." +
                                "loadCachedHistory(boolean autoJoinAfter)");
                    }
                }
            }

            return;
        }

        /**
         * Cancels the pending join, runs leave cleanup and sends leaveRoom, then waits in Leaving,
         * where left decides the next state from the owner's reload and join flags.
         */
        protected void leave(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joining." +
                        "leave()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                ctxt.doCleanupOnLeaving();
                ctxt.leaveRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joining." +
                            "leave()");
                }
                context.setState(XMPPRoomMap.Leaving);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same path as leave but without doCleanupOnLeaving: the pending work is cancelled,
         * leaveRoom is sent and the room waits in Leaving.
         */
        protected void chatDisconnected(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joining." +
                        "chatDisconnected()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                ctxt.leaveRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joining." +
                            "chatDisconnected()");
                }
                context.setState(XMPPRoomMap.Leaving);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * A repeated join while a join is pending only prints debug lines and keeps Joining.
         */
        protected void join(XMPPRoomFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joining");
            }
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joining." +
                        "join()");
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
                            "EXIT TRANSITION : XMPPRoomMap.Joining." +
                            "join()");
                }
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    /**
     * The room is joined. Remote leaves may rejoin or fail, removal deactivates the room, and
     * leave, chatDisconnected, join or an auto-join history load send leaveRoom and move to
     * Leaving.
     */
    private static final class XMPPRoomMap_Joined
    extends XMPPRoomMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPRoomMap_Joined(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Runs on every entry into Joined. Apart from enterStartState, the only way into Joined is
         * Joining.joined, so the client hears about the joined state once per successful join.
         */
        protected void entry(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            ctxt.notifyClientAboutJoinedState();

            return;
        }

        /**
         * With retries allowed this is an external transition back to Joining: Joined exits, the
         * room is unsubscribed and joined again, and Joining's entry runs. Otherwise the room is
         * deactivated, the client gets a join failure with a null error, and the state becomes
         * Disconnected.
         */
        protected void leftRemote(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joined");
            }

            if (ctxt.canRetryJoin())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joined." +
                            "leftRemote()");
                }

                context.clearState();
                try
                {
                    ctxt.unsubcribeRoom();
                    ctxt.joinToRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joined." +
                                "leftRemote()");
                    }
                    context.setState(XMPPRoomMap.Joining);
                    context.getState().entry(context);
                }
            }
            else
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joined." +
                            "leftRemote()");
                }

                context.clearState();
                try
                {
                    ctxt.deactivateRoom();
                    ctxt.notifyClientAboutJoinFailure(null);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joined." +
                                "leftRemote()");
                    }
                    context.setState(XMPPRoomMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Only deactivateRoom and the removal notice run. No leaveRoom is sent, so the room goes
         * straight to Disconnected instead of waiting in Leaving.
         */
        protected void removed(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joined");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joined." +
                        "removed()");
            }

            context.clearState();
            try
            {
                ctxt.deactivateRoom();
                ctxt.notifyClientAboutUserRemovedFromChat(null);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joined." +
                            "removed()");
                }
                context.setState(XMPPRoomMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Trace with autoJoinAfter true: the room leaves, reports a double join and sets the
         * reload flag, then enters Leaving; Leaving.left sees the flag, loads history with
         * auto-join and moves to LoadingCachedHistory, whose cachedHistoryLoaded joins again. With
         * false, history loads in place and the state stays Joined.
         */
        protected void loadCachedHistory(XMPPRoomFSMContext context, boolean autoJoinAfter)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joined");
            }

            if (!(autoJoinAfter))
            {
                XMPPRoomFSMProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joined." +
                            "loadCachedHistory(boolean autoJoinAfter)");
                }

                context.clearState();
                try
                {
                    ctxt.loadCachedHistoryFromRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joined." +
                                "loadCachedHistory(boolean autoJoinAfter)");
                    }
                    context.setState(endState);
                }
            }
            else
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Joined." +
                            "loadCachedHistory(boolean autoJoinAfter)");
                }

                context.clearState();
                try
                {
                    ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                    ctxt.doCleanupOnLeaving();
                    ctxt.leaveRoom();
                    ctxt.reportToSystemAboutDoubleJoin();
                    // The reload flag is set after leaveRoom has been sent, and Leaving.left gives
                    // it priority over the join flag.
                    ctxt.setShouldReloadRoom(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Joined." +
                                "loadCachedHistory(boolean autoJoinAfter)");
                    }
                    context.setState(XMPPRoomMap.Leaving);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Sends leaveRoom without doCleanupOnLeaving and waits in Leaving. shouldReloadRoom is not
         * touched here, so a reload requested earlier still takes effect when left arrives.
         */
        protected void chatDisconnected(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joined");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joined." +
                        "chatDisconnected()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                ctxt.leaveRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joined." +
                            "chatDisconnected()");
                }
                context.setState(XMPPRoomMap.Leaving);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Cancels pending loading and joining, runs leave cleanup and sends leaveRoom, then waits
         * in Leaving for the left notice.
         */
        protected void leave(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joined");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joined." +
                        "leave()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                ctxt.doCleanupOnLeaving();
                ctxt.leaveRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joined." +
                            "leave()");
                }
                context.setState(XMPPRoomMap.Leaving);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * A join while already joined runs the same actions as loadCachedHistory(true): the room
         * leaves, a double join is reported and a reload is scheduled, ending in Leaving.
         */
        protected void join(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Joined");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Joined." +
                        "join()");
            }

            context.clearState();
            try
            {
                ctxt.cancelLoadingCachedRoomHistoryAndJoin();
                ctxt.doCleanupOnLeaving();
                ctxt.leaveRoom();
                ctxt.reportToSystemAboutDoubleJoin();
                ctxt.setShouldReloadRoom(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Joined." +
                            "join()");
                }
                context.setState(XMPPRoomMap.Leaving);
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
     * Waits for the left notice. join and leave only adjust flags, loadCachedHistory stops waiting
     * and starts loading, and left picks the next state.
     */
    private static final class XMPPRoomMap_Leaving
    extends XMPPRoomMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPRoomMap_Leaving(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Queues a rejoin. With the join flag set, left goes to Joining, unless the reload flag is
         * also set, in which case the reload wins.
         */
        protected void join(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Leaving");
            }

            XMPPRoomFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Leaving." +
                        "join()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldJoinToRoom(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Leaving." +
                            "join()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * A repeated leave clears the reload flag, so a pending reload is dropped, but leaves the
         * join flag unchanged. The state stays Leaving until left arrives.
         */
        protected void leave(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Leaving");
            }

            XMPPRoomFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Leaving." +
                        "leave()");
            }

            context.clearState();
            try
            {
                ctxt.doCleanupOnLeaving();
                ctxt.setShouldReloadRoom(false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Leaving." +
                            "leave()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Priority order: the reload flag first (reload history, then join), then the join flag
         * (report the left room and join again), else report the left room and go to Disconnected.
         * Example: after Joined.join set the reload flag, left moves to LoadingCachedHistory with
         * the join flag true, so cachedHistoryLoaded then enters Joining.
         */
        protected void left(XMPPRoomFSMContext context)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Leaving");
            }

            if (ctxt.shouldReloadRoom())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Leaving." +
                            "left()");
                }

                context.clearState();
                try
                {
                    // Setting the join flag here is what makes the reload end in a fresh join once
                    // cachedHistoryLoaded arrives.
                    ctxt.setShouldJoinToRoom(true);
                    ctxt.loadCachedHistoryFromRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Leaving." +
                                "left()");
                    }
                    context.setState(XMPPRoomMap.LoadingCachedHistory);
                    context.getState().entry(context);
                }
            }
            else if (ctxt.shouldJoinToRoom())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Leaving." +
                            "left()");
                }

                context.clearState();
                try
                {
                    // onLeftRoom runs before joinToRoom, so the room is reported as left before
                    // the new join starts.
                    ctxt.onLeftRoom();
                    ctxt.joinToRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Leaving." +
                                "left()");
                    }
                    context.setState(XMPPRoomMap.Joining);
                    context.getState().entry(context);
                }
            }
            else
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPRoomMap.Leaving." +
                            "left()");
                }

                context.clearState();
                try
                {
                    ctxt.onLeftRoom();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPRoomMap.Leaving." +
                                "left()");
                    }
                    context.setState(XMPPRoomMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Does not wait for left. It reports the room as left, drops any reload, stores
         * autoJoinAfter and loads history, moving to LoadingCachedHistory; a left arriving later
         * is dropped there through XMPPRoomMap_Default.
         */
        protected void loadCachedHistory(XMPPRoomFSMContext context, boolean autoJoinAfter)
        {
            XMPPRoomFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPRoomMap.Leaving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPRoomMap.Leaving." +
                        "loadCachedHistory(boolean autoJoinAfter)");
            }

            context.clearState();
            try
            {
                ctxt.onLeftRoom();
                ctxt.setShouldReloadRoom(false);
                ctxt.setShouldJoinToRoom(autoJoinAfter);
                ctxt.loadCachedHistoryFromRoom();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPRoomMap.Leaving." +
                            "loadCachedHistory(boolean autoJoinAfter)");
                }
                context.setState(XMPPRoomMap.LoadingCachedHistory);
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
     * Writes the stack size, then each stacked state id from index 0 upward, then the current
     * state id. No default fields are written, so readObject must read exactly this sequence. A
     * current state is required because mState is dereferenced.
     */
    private void writeObject
    (
        ObjectOutputStream ostream
    )
    throws IOException
    {
        int size;

        // A null stack is written as size 0, and readObject turns that back into null, not into an
        // empty Stack.
        size = (mStateStack == null ? 0 : mStateStack.size());

        ostream.writeInt(size);

        for (int i = 0; i < size; ++i)
        {
            // Entries are written by index from 0, the bottom of the Stack, and readObject adds
            // them back at the same indices, so the push order is kept.
            ostream.writeInt(mStateStack.get(i).getId());
        }

        ostream.writeInt(mState.getId());

        return;
    }

    /**
     * Mirrors writeObject one int at a time and maps each id through _States, so an id outside 0
     * to 4 throws ArrayIndexOutOfBoundsException. The owner is not read, so it stays null until
     * setOwner is called.
     */
    private void readObject
    (
        ObjectInputStream istream
    )
    throws IOException
    {
        int size;

        size = istream.readInt();

        if (size == 0)
        {
            mStateStack = null;
        }
        else
        {
            mStateStack = new Stack<State>();

            for (int i = 0; i < size; ++i)
            {
                // Example: a stream holding 2, 0, 3 and then 2 yields a stack of Disconnected and
                // Joined and a current state of Joining.
                mStateStack.add(
                    i,
                    _States[istream.readInt()]);
            }
        }

        // The current state is restored without calling its entry action, so deserialization makes
        // no call on the owner.
        mState = _States[istream.readInt()];

        return;
    }
}
