/*
 * Each event method records the event's name, then passes the call to the current state object.
 * That state either runs a transition or falls to XMPPStreamMap_Default.Default and stays where it
 * is. A transition calls actions on the owning XMPPStreamFSMProxy through getOwner and sets the
 * next state in a finally block, so the state is set even when an action throws. The four state
 * objects are shared singletons indexed by id, and serialization saves only those ids. Every event
 * method is synchronized on the context, so owner actions run while the context's lock is held.
 */
package com.belravan.client.sdk.internal.modules.chat;

import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;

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
 * State machine of the XMPP stream owned by XMPPStreamFSMProxy: Disconnected, Connecting,
 * Authenticating and Online. Room joins asked for before Online are queued and made on entering
 * Online; events that a state does not handle are ignored (the map's Default transition).
 */
public class XMPPStreamFSMContext extends FSMContext implements Serializable
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public XMPPStreamFSMContext(XMPPStreamFSMProxy owner)
    {
        // Disconnected is the start state when none is given.
        this(owner, XMPPStreamMap.Disconnected);

        return;
    }

    /**
     * The given state becomes current without running its entry action; enterStartState does that
     * afterwards. The one-argument constructor passes Disconnected.
     */
    public XMPPStreamFSMContext
    (
        XMPPStreamFSMProxy owner,
        XMPPStreamFSMProxyState initState
    )
    {
        super(initState);

        // The owner is held in a transient field, so serialization does not keep it and readObject
        // does not restore it; setOwner must be called before sending events to a context that has
        // been read back.
        _owner = owner;

        return;
    }

    /**
     * Runs the entry of the current state once. For Disconnected this is the inherited no-op,
     * while a context started in Online would reset retries, go online and work through both
     * queues here.
     */
    public synchronized void enterStartState()
    {
        getState().entry(this);

        return;
    }

    /**
     * Handled only by Authenticating, which moves to Online; the other three states ignore it.
     */
    public synchronized void authenticatedToStream()
    {
        // The event name is kept while the state runs so that getTransition can report it, for
        // example in the message of the TransitionUndefinedException built by the base Default. It
        // goes back to the empty string only when the state call returns normally.
        mTransition = "authenticatedToStream";
        getState().authenticatedToStream(this);
        mTransition = "";

        return;
    }

    /**
     * Connecting and Authenticating notify the client, close the stream and end in Disconnected;
     * Disconnected and Online ignore it.
     */
    public synchronized void authenticationFailed(Exception exception)
    {
        mTransition = "authenticationFailed";
        getState().authenticationFailed(this, exception);
        mTransition = "";

        return;
    }

    /**
     * Only Disconnected acts on connect, starting a connection and moving to Connecting. In any
     * other state the event does nothing, so repeated calls start no second connection.
     */
    public synchronized void connect()
    {
        mTransition = "connect";
        getState().connect(this);
        mTransition = "";

        return;
    }

    /**
     * Connecting always moves to Authenticating, and Disconnected does so only while
     * shouldReconnect returns true. Authenticating and Online ignore it.
     */
    public synchronized void connectedToStream()
    {
        mTransition = "connectedToStream";
        getState().connectedToStream(this);
        mTransition = "";

        return;
    }

    /**
     * Every state calls setShouldReconnect(false) and closes the stream, and Online first leaves
     * its rooms into the join queue. Disconnected stays where it is, and the others end in
     * Disconnected.
     */
    public synchronized void disconnect()
    {
        mTransition = "disconnect";
        getState().disconnect(this);
        mTransition = "";

        return;
    }

    /**
     * Every state empties the join queue and resets the stream, Online after leaving all rooms,
     * and the result is Disconnected in each case.
     */
    public synchronized void disconnectAndReset()
    {
        mTransition = "disconnectAndReset";
        getState().disconnectAndReset(this);
        mTransition = "";

        return;
    }

    /**
     * Connecting, Authenticating and Online move to Disconnected, notifying the client only when
     * an exception is given, and Online also moves its rooms to the join queue. Disconnected
     * ignores it.
     */
    public synchronized void disconnectedFromStream(Exception exception)
    {
        mTransition = "disconnectedFromStream";
        getState().disconnectedFromStream(this, exception);
        mTransition = "";

        return;
    }

    /**
     * Online joins the room at once and stays Online. Connecting and Authenticating queue the join
     * and keep their state. Disconnected queues it and starts connecting.
     */
    public synchronized void joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)
    {
        mTransition = "joinRoom";
        getState().joinRoom(this, chatRoom, loadCachedHistory);
        mTransition = "";

        return;
    }

    /**
     * Online calls cancelLoadingCachedRoomHistoryAndLeave, and the other states only remove the
     * room from the join queue. No state changes in any case.
     */
    public synchronized void leaveRoom(GroupChatRoom chatRoom)
    {
        mTransition = "leaveRoom";
        getState().leaveRoom(this, chatRoom);
        mTransition = "";

        return;
    }

    /**
     * Handled only in Online, where the history queue is worked through with false. The other
     * states ignore it, and entering Online works through that queue anyway.
     */
    public synchronized void loadOOBChatsHistory()
    {
        mTransition = "loadOOBChatsHistory";
        getState().loadOOBChatsHistory(this);
        mTransition = "";

        return;
    }

    /**
     * Handled only in Online, which moves rooms to the join queue, calls
     * reinitializeStreamConnection and ends in Disconnected; the other states ignore it.
     */
    public synchronized void reconnect()
    {
        mTransition = "reconnect";
        getState().reconnect(this);
        mTransition = "";

        return;
    }

    /**
     * Maps an id to its shared state: 0 is Disconnected, 1 Connecting, 2 Authenticating and 3
     * Online. Any other id throws ArrayIndexOutOfBoundsException.
     */
    public XMPPStreamFSMProxyState valueOf
    (
        int stateId
    )
    throws ArrayIndexOutOfBoundsException
    {
        return (_States[stateId]);
    }

    public XMPPStreamFSMProxyState getState()
    throws StateUndefinedException
    {
        // Throws rather than returning null, so an event sent while no state is set fails at once.
        if (mState == null)
        {
            throw(
                new StateUndefinedException());
        }

        return ((XMPPStreamFSMProxyState) mState);
    }

    /**
     * The states reach the proxy's actions only through this method. It returns null on a
     * deserialized context until setOwner is called.
     */
    protected XMPPStreamFSMProxy getOwner()
    {
        return (_owner);
    }

    public void setOwner
    (
        XMPPStreamFSMProxy owner
    )
    {
        // A null owner is refused at once, because the transitions that run actions call methods
        // on it.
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
     * The order must match the ids given to the states in XMPPStreamMap, because valueOf and
     * readObject index this array by id.
     */
    private static transient XMPPStreamFSMProxyState[] _States =
    {
        XMPPStreamMap.Disconnected, XMPPStreamMap.Connecting, XMPPStreamMap.Authenticating, XMPPStreamMap.Online
    };

    private transient XMPPStreamFSMProxy _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    //
    // Static class declarations for FSM states.
    //

    static abstract class XMPPStreamMap
    {
        /**
         * One instance per state, shared by every context. The state classes keep no data of their
         * own beyond the name and id passed to State.
         */
        public static final XMPPStreamMap_Disconnected Disconnected =
            new XMPPStreamMap_Disconnected ("XMPPStreamMap.Disconnected", 0);
        public static final XMPPStreamMap_Connecting Connecting =
            new XMPPStreamMap_Connecting ("XMPPStreamMap.Connecting", 1);
        public static final XMPPStreamMap_Authenticating Authenticating =
            new XMPPStreamMap_Authenticating ("XMPPStreamMap.Authenticating", 2);
        public static final XMPPStreamMap_Online Online =
            new XMPPStreamMap_Online ("XMPPStreamMap.Online", 3);
    }

    /**
     * Each event defaults to Default, and entry and exit do nothing. A concrete state overrides
     * only the events it handles.
     */
    public abstract static class XMPPStreamFSMProxyState extends State
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected XMPPStreamFSMProxyState
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        /**
         * Online is the only state that overrides entry, and no state overrides exit, so every
         * exit call in the transitions runs the no-op below.
         */
        protected void entry(XMPPStreamFSMContext context)
        {
            return;
        }

        protected void exit(XMPPStreamFSMContext context)
        {
            return;
        }

        protected void authenticatedToStream(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        protected void authenticationFailed(XMPPStreamFSMContext context, Exception exception)
        {
            Default(context);

            return;
        }

        protected void connect(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        protected void connectedToStream(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        protected void disconnect(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        protected void disconnectAndReset(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        protected void disconnectedFromStream(XMPPStreamFSMContext context, Exception exception)
        {
            Default(context);

            return;
        }

        protected void joinRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom, boolean loadCachedHistory)
        {
            Default(context);

            return;
        }

        protected void leaveRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom)
        {
            Default(context);

            return;
        }

        protected void loadOOBChatsHistory(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        protected void reconnect(XMPPStreamFSMContext context)
        {
            Default(context);

            return;
        }

        /**
         * Reached only by a state that extends this class directly. All four states of this map go
         * through XMPPStreamMap_Default, whose Default replaces this one. The message would read,
         * for example, State: XMPPStreamMap.Online, Transition: connect.
         */
        protected void Default(XMPPStreamFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "TRANSITION   : Default");
            }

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
     * The map's Default transition is internal and runs no action, so an event that a state does
     * not handle leaves the state as it is.
     */
    protected static class XMPPStreamMap_Default
    extends XMPPStreamFSMProxyState
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected XMPPStreamMap_Default
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        protected void Default(XMPPStreamFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Default");
            }

            // The state is read here and set back afterwards with no exit or entry call, so an
            // ignored event in Online does not rerun Online's entry actions.
            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Default." +
                        "Default()");
            }

            // The try block is empty because an ignored event runs no action.
            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Default." +
                            "Default()");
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
     * Acts on connect, connectedToStream, disconnect, disconnectAndReset, joinRoom and leaveRoom.
     * It ignores authenticatedToStream, authenticationFailed, disconnectedFromStream,
     * loadOOBChatsHistory and reconnect.
     */
    private static final class XMPPStreamMap_Disconnected
    extends XMPPStreamMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPStreamMap_Disconnected(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Moves from Disconnected to Connecting, so any connectedToStream or failure event that
         * arrives after this call is handled by Connecting.
         */
        protected void connect(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Disconnected");
            }

            // Every external transition of the map keeps this order: exit before clearState and
            // the actions, then the next state's entry after them in the finally block.
            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Disconnected." +
                        "connect()");
            }

            // clearState drops the current state until the finally block sets the next one. The
            // finally block sets it even when an action throws, and the exception then leaves the
            // event method.
            context.clearState();
            try
            {
                // The flag is set before connecting. After a later drop back to Disconnected, a
                // connection that comes back by itself is then still authenticated by
                // connectedToStream below.
                ctxt.setShouldReconnect(true);
                ctxt.manuallyAutoReconnectStream();
                ctxt.connectToStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Disconnected." +
                            "connect()");
                }
                // Connecting has no entry action, so the inherited no-op runs.
                context.setState(XMPPStreamMap.Connecting);
                context.getState().entry(context);
            }

            return;
        }

        protected void connectedToStream(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Disconnected");
            }

            // Smack's reconnection manager may bring a dropped stream back by itself; it is
            // authenticated again only while the stream is wanted.
            if (ctxt.shouldReconnect())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPStreamMap.Disconnected." +
                            "connectedToStream()");
                }

                context.clearState();
                try
                {
                    // The event reports that the stream is already connected, so the machine skips
                    // Connecting and goes straight to authentication.
                    ctxt.authenticateOnStream();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPStreamMap.Disconnected." +
                                "connectedToStream()");
                    }
                    context.setState(XMPPStreamMap.Authenticating);
                    context.getState().entry(context);
                }
            }
            else
            {
                // Falls to Default through the base method, which keeps the state as Disconnected
                // and runs no action.
                super.connectedToStream(context);
            }

            return;
        }

        /**
         * An internal transition: no exit or entry runs and the state stays Disconnected. The
         * stream is still closed and setShouldReconnect(false) is called, so a connection that
         * comes back later is not authenticated by connectedToStream above.
         */
        protected void disconnect(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Disconnected");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Disconnected." +
                        "disconnect()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldReconnect(false);
                ctxt.disconnectFromStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Disconnected." +
                            "disconnect()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Stays Disconnected without exit or entry, but still clears the queue and resets the
         * stream.
         */
        protected void disconnectAndReset(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Disconnected");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Disconnected." +
                        "disconnectAndReset()");
            }

            context.clearState();
            try
            {
                // The join queue is emptied before the stream is reset, in the same order as in
                // every state's disconnectAndReset.
                ctxt.resetJoinQueue();
                ctxt.resetStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Disconnected." +
                            "disconnectAndReset()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void joinRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom, boolean loadCachedHistory)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Disconnected");
            }

            // A join while disconnected is queued and starts the connection; the queue is worked
            // through on entering Online.
            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Disconnected." +
                        "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
            }

            context.clearState();
            try
            {
                // The join is queued before connectToStream, so it is already in the queue when
                // Online's entry works through it.
                ctxt.queueJoinRoom(chatRoom, loadCachedHistory);
                ctxt.setShouldReconnect(true);
                ctxt.manuallyAutoReconnectStream();
                ctxt.connectToStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Disconnected." +
                            "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
                }
                // Ends in Connecting, as connect does, so further joins arrive there and are only
                // queued.
                context.setState(XMPPStreamMap.Connecting);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Only the queue is touched. Every transition out of Online leaves all rooms, so while the
         * machine is Disconnected no room is joined through it.
         */
        protected void leaveRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Disconnected");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Disconnected." +
                        "leaveRoom(GroupChatRoom chatRoom)");
            }

            context.clearState();
            try
            {
                ctxt.removeJoinFromQueue(chatRoom, true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Disconnected." +
                            "leaveRoom(GroupChatRoom chatRoom)");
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
     * Acts on connectedToStream, authenticationFailed, disconnect, disconnectAndReset,
     * disconnectedFromStream, joinRoom and leaveRoom. It ignores connect, authenticatedToStream,
     * loadOOBChatsHistory and reconnect.
     */
    private static final class XMPPStreamMap_Connecting
    extends XMPPStreamMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPStreamMap_Connecting(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * The client is told first, then the stream is closed. The shouldReconnect flag is left as
         * it is, whereas disconnect sets it to false.
         */
        protected void authenticationFailed(XMPPStreamFSMContext context, Exception exception)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                        "authenticationFailed(Exception exception)");
            }

            context.clearState();
            try
            {
                ctxt.notifyClientAboutConnectFailure(exception);
                ctxt.disconnectFromStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                            "authenticationFailed(Exception exception)");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The only way forward from Connecting: authentication starts and the state becomes
         * Authenticating, where authenticatedToStream leads to Online.
         */
        protected void connectedToStream(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                        "connectedToStream()");
            }

            context.clearState();
            try
            {
                ctxt.authenticateOnStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                            "connectedToStream()");
                }
                context.setState(XMPPStreamMap.Authenticating);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * setShouldReconnect(false) comes before the stream is closed, so once back in
         * Disconnected a connection that returns by itself is not authenticated.
         */
        protected void disconnect(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                        "disconnect()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldReconnect(false);
                ctxt.disconnectFromStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                            "disconnect()");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The shouldReconnect flag is left as it is, while the queue and the stream are reset and
         * the state becomes Disconnected.
         */
        protected void disconnectAndReset(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                        "disconnectAndReset()");
            }

            context.clearState();
            try
            {
                ctxt.resetJoinQueue();
                ctxt.resetStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                            "disconnectAndReset()");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void disconnectedFromStream(XMPPStreamFSMContext context, Exception exception)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            // The client is told about a failed attempt; a null exception comes from a teardown
            // this proxy started itself.
            if (exception != null)
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                            "disconnectedFromStream(Exception exception)");
                }

                context.clearState();
                try
                {
                    ctxt.notifyClientAboutConnectFailure(exception);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                                "disconnectedFromStream(Exception exception)");
                    }
                    context.setState(XMPPStreamMap.Disconnected);
                    context.getState().entry(context);
                }
            }
            else
            {
                // With no exception there is no action and no clearState call; the state only
                // moves to Disconnected between the no-op exit and the no-op entry.
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                            "disconnectedFromStream(Exception exception)");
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
                                "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                                "disconnectedFromStream(Exception exception)");
                    }
                    context.setState(XMPPStreamMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Stays Connecting, and the queued join is made by Online's entry once authentication
         * succeeds.
         */
        protected void joinRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom, boolean loadCachedHistory)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                        "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
            }

            context.clearState();
            try
            {
                ctxt.queueJoinRoom(chatRoom, loadCachedHistory);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                            "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Removes a join that is still queued, because no room is joined in this state.
         */
        protected void leaveRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Connecting");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Connecting." +
                        "leaveRoom(GroupChatRoom chatRoom)");
            }

            context.clearState();
            try
            {
                ctxt.removeJoinFromQueue(chatRoom, true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Connecting." +
                            "leaveRoom(GroupChatRoom chatRoom)");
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
     * Acts on authenticatedToStream, authenticationFailed, disconnect, disconnectAndReset,
     * disconnectedFromStream, joinRoom and leaveRoom. It ignores connect, connectedToStream,
     * loadOOBChatsHistory and reconnect.
     */
    private static final class XMPPStreamMap_Authenticating
    extends XMPPStreamMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPStreamMap_Authenticating(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * The only transition in the map that sets Online. It runs no action itself; the work
         * happens in Online's entry.
         */
        protected void authenticatedToStream(XMPPStreamFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                        "authenticatedToStream()");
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
                            "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                            "authenticatedToStream()");
                }
                context.setState(XMPPStreamMap.Online);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The same steps as in Connecting: notify the client, close the stream and end in
         * Disconnected, with the shouldReconnect flag unchanged.
         */
        protected void authenticationFailed(XMPPStreamFSMContext context, Exception exception)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                        "authenticationFailed(Exception exception)");
            }

            context.clearState();
            try
            {
                ctxt.notifyClientAboutConnectFailure(exception);
                ctxt.disconnectFromStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                            "authenticationFailed(Exception exception)");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The same as in Connecting, with no rooms to leave, because rooms are joined only in
         * Online.
         */
        protected void disconnect(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                        "disconnect()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldReconnect(false);
                ctxt.disconnectFromStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                            "disconnect()");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The same as in Connecting: the queue and the stream are reset, ending in Disconnected.
         */
        protected void disconnectAndReset(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                        "disconnectAndReset()");
            }

            context.clearState();
            try
            {
                ctxt.resetJoinQueue();
                ctxt.resetStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                            "disconnectAndReset()");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The same branches as in Connecting: with an exception the client is notified, and
         * without one nothing runs. Both branches end in Disconnected.
         */
        protected void disconnectedFromStream(XMPPStreamFSMContext context, Exception exception)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            if (exception != null)
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                            "disconnectedFromStream(Exception exception)");
                }

                context.clearState();
                try
                {
                    ctxt.notifyClientAboutConnectFailure(exception);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                                "disconnectedFromStream(Exception exception)");
                    }
                    context.setState(XMPPStreamMap.Disconnected);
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
                            "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                            "disconnectedFromStream(Exception exception)");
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
                                "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                                "disconnectedFromStream(Exception exception)");
                    }
                    context.setState(XMPPStreamMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        /**
         * Queued as in Connecting; Online's entry, reached on authenticatedToStream, makes the
         * join.
         */
        protected void joinRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom, boolean loadCachedHistory)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                        "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
            }

            context.clearState();
            try
            {
                ctxt.queueJoinRoom(chatRoom, loadCachedHistory);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                            "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Removes the room from the join queue only.
         */
        protected void leaveRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Authenticating");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Authenticating." +
                        "leaveRoom(GroupChatRoom chatRoom)");
            }

            context.clearState();
            try
            {
                ctxt.removeJoinFromQueue(chatRoom, true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Authenticating." +
                            "leaveRoom(GroupChatRoom chatRoom)");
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
     * Each way out of Online (disconnect, disconnectAndReset, disconnectedFromStream and
     * reconnect) leaves all rooms first, which is why the other states deal only with the join
     * queue.
     */
    private static final class XMPPStreamMap_Online
    extends XMPPStreamMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private XMPPStreamMap_Online(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Runs on every external transition into Online: the retry count starts again, queued
         * joins are made, and the out-of-band history of every room not joined is loaded.
         */
        protected void entry(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            // Runs only on external entry. joinRoom, leaveRoom and loadOOBChatsHistory restore
            // Online through endState without calling entry, so these steps are not repeated for
            // each of those events.
            ctxt.resetConnectRetries();
            ctxt.goOnline();
            ctxt.processJoinQueue();
            // Gets true here and false from loadOOBChatsHistory; that argument is the only
            // difference between the two calls.
            ctxt.processOOBHistoryQueue(true);

            return;
        }

        /**
         * setShouldReconnect(false) is called first, then the rooms are left into the join queue
         * while the stream is still open, then the stream is closed. The queued rooms are joined
         * again on the next entry to Online.
         */
        protected void disconnect(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Online." +
                        "disconnect()");
            }

            context.clearState();
            try
            {
                ctxt.setShouldReconnect(false);
                ctxt.leaveAllRoomsAndMoveToJoinQueue();
                ctxt.disconnectFromStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Online." +
                            "disconnect()");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Unlike disconnect, the rooms are left without being queued and the queue is then
         * emptied, so nothing is joined again after a later connect.
         */
        protected void disconnectAndReset(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Online." +
                        "disconnectAndReset()");
            }

            context.clearState();
            try
            {
                ctxt.leaveAllRooms();
                ctxt.resetJoinQueue();
                ctxt.resetStream();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Online." +
                            "disconnectAndReset()");
                }
                context.setState(XMPPStreamMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The shouldReconnect flag keeps the value it had on the way into Online. If the stream
         * comes back by itself, Disconnected's connectedToStream then authenticates it and the
         * queued rooms are joined on reaching Online.
         */
        protected void disconnectedFromStream(XMPPStreamFSMContext context, Exception exception)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            // Joined rooms go back to the join queue so that they are joined again when the stream
            // is back online.
            if (exception != null)
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: XMPPStreamMap.Online." +
                            "disconnectedFromStream(Exception exception)");
                }

                context.clearState();
                try
                {
                    // The rooms are queued before the client hears of the failure.
                    ctxt.leaveAllRoomsAndMoveToJoinQueue();
                    ctxt.notifyClientAboutConnectFailure(exception);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPStreamMap.Online." +
                                "disconnectedFromStream(Exception exception)");
                    }
                    context.setState(XMPPStreamMap.Disconnected);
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
                            "ENTER TRANSITION: XMPPStreamMap.Online." +
                            "disconnectedFromStream(Exception exception)");
                }

                context.clearState();
                try
                {
                    ctxt.leaveAllRoomsAndMoveToJoinQueue();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : XMPPStreamMap.Online." +
                                "disconnectedFromStream(Exception exception)");
                    }
                    context.setState(XMPPStreamMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void joinRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom, boolean loadCachedHistory)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            // An internal transition: Online is restored through endState with no exit or entry,
            // so the queue processing in entry does not run again.
            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Online." +
                        "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
            }

            context.clearState();
            try
            {
                // The second argument is passed on unchanged from the joinRoom event.
                ctxt.loadCachedRoomHistoryAndJoin(chatRoom, loadCachedHistory);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Online." +
                            "joinRoom(GroupChatRoom chatRoom, boolean loadCachedHistory)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void leaveRoom(XMPPStreamFSMContext context, GroupChatRoom chatRoom)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Online." +
                        "leaveRoom(GroupChatRoom chatRoom)");
            }

            context.clearState();
            try
            {
                // The state stays Online whatever this call does, because endState is restored in
                // the finally block.
                ctxt.cancelLoadingCachedRoomHistoryAndLeave(chatRoom);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Online." +
                            "leaveRoom(GroupChatRoom chatRoom)");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Works through the history queue with false and stays Online without running entry.
         */
        protected void loadOOBChatsHistory(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            XMPPStreamFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Online." +
                        "loadOOBChatsHistory()");
            }

            context.clearState();
            try
            {
                ctxt.processOOBHistoryQueue(false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Online." +
                            "loadOOBChatsHistory()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void reconnect(XMPPStreamFSMContext context)
        {
            XMPPStreamFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : XMPPStreamMap.Online");
            }

            // Sent after a room failed to join: the stream is torn down and connected again (on the
            // main thread, after the teardown), and the rooms are joined again on entering Online.
            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: XMPPStreamMap.Online." +
                        "reconnect()");
            }

            context.clearState();
            try
            {
                ctxt.leaveAllRoomsAndMoveToJoinQueue();
                // reconnect leaves the shouldReconnect flag unchanged. If the reinitialized stream
                // reports connectedToStream, Disconnected authenticates it while the flag is still
                // set.
                ctxt.reinitializeStreamConnection(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : XMPPStreamMap.Online." +
                            "reconnect()");
                }
                // Ends in Disconnected at once, so the events of the new connection are handled
                // from there.
                context.setState(XMPPStreamMap.Disconnected);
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
     * Writes the stack size, the id of each stacked state, then the current state id. For example,
     * a context in Online with no stack writes the ints 0 and 3.
     */
    private void writeObject
    (
        ObjectOutputStream ostream
    )
    throws IOException
    {
        int size;

        size = (mStateStack == null ? 0 : mStateStack.size());

        ostream.writeInt(size);

        for (int i = 0; i < size; ++i)
        {
            ostream.writeInt(mStateStack.get(i).getId());
        }

        ostream.writeInt(mState.getId());

        return;
    }

    /**
     * Reads the ints back in the same order and looks each id up in _States, so the shared state
     * objects are reused. _owner stays null until setOwner is called.
     */
    private void readObject
    (
        ObjectInputStream istream
    )
    throws IOException
    {
        int size;

        size = istream.readInt();

        // A size of 0 gives a null stack, which matches writeObject writing 0 for a null stack.
        if (size == 0)
        {
            mStateStack = null;
        }
        else
        {
            mStateStack = new Stack<State>();

            for (int i = 0; i < size; ++i)
            {
                mStateStack.add(
                    i,
                    _States[istream.readInt()]);
            }
        }

        // An id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        mState = _States[istream.readInt()];

        return;
    }
}
