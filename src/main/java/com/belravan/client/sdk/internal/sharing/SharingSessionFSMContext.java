/*
 * Drives a sharing session through four shared state objects, NotSharing, Starting, Sharing and
 * Paused. Each public event method records its name and hands the event to the current state,
 * which calls actions on the SharingSessionFSMProxy owner and sets the next state. A state change
 * runs exit, clears the state, runs the actions, then sets and enters the new state in a finally
 * block; a loopback clears, acts and restores the same state without exit or entry. Unhandled
 * events fall to SharingSessionMap_Default and change nothing. Serialization keeps only state ids,
 * so setOwner is needed after reading.
 */
package com.belravan.client.sdk.internal.sharing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * State machine of the user's media sharing session on a group: the session is started on the
 * server, then the photos are uploaded and the selected one shared, or the live video is shared.
 * The session can be paused, resumed and ended. Events that a state does not handle are ignored.
 */
public class SharingSessionFSMContext extends FSMContext implements Serializable
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public SharingSessionFSMContext(SharingSessionFSMProxy owner)
    {
        // A new context starts in NotSharing; that state's entry runs only when enterStartState is
        // called.
        this(owner, SharingSessionMap.NotSharing);

        return;
    }

    public SharingSessionFSMContext
    (
        SharingSessionFSMProxy owner,
        SharingSessionFSMProxyState initState
    )
    {
        // The initial state is handed to the statemap FSMContext, which holds it as the current
        // state.
        super(initState);

        // Unlike setOwner, no null check is made here, so the owner must be non-null before any
        // event whose transition calls an action.
        _owner = owner;

        return;
    }

    public synchronized void enterStartState()
    {
        // Runs the current state's entry hook; none of the four states overrides entry, so this
        // call does nothing with them.
        getState().entry(this);

        return;
    }

    public synchronized void continueSharingOnGroup(GroupId groupId)
    {
        // mTransition names the event in progress so Default can report it; it is reset when the
        // state returns, and keeps the name if the state throws. NotSharing moves to Starting on
        // this event, Sharing and Paused upload photos and stay, and Starting ignores it.
        mTransition = "continueSharingOnGroup";
        getState().continueSharingOnGroup(this, groupId);
        mTransition = "";

        return;
    }

    public synchronized void end()
    {
        // Starting, Sharing and Paused end the session and return to NotSharing; NotSharing
        // ignores it.
        mTransition = "end";
        getState().end(this);
        mTransition = "";

        return;
    }

    public synchronized void pause()
    {
        // Only Sharing handles pause, moving to Paused; the other states ignore it.
        mTransition = "pause";
        getState().pause(this);
        mTransition = "";

        return;
    }

    public synchronized void photoSelected()
    {
        // Only Sharing acts on this event by sharing the selected photo; in Paused it is ignored.
        mTransition = "photoSelected";
        getState().photoSelected(this);
        mTransition = "";

        return;
    }

    public synchronized void resume()
    {
        // Only Paused acts on resume, and it stays Paused; the move back to Sharing waits for
        // resumed.
        mTransition = "resume";
        getState().resume(this);
        mTransition = "";

        return;
    }

    public synchronized void resumed()
    {
        // Only Paused handles resumed, moving to Sharing.
        mTransition = "resumed";
        getState().resumed(this);
        mTransition = "";

        return;
    }

    public synchronized void shareCreatedPhoto(SharedMediaInfo sharedMediaInfo, int photoIndex)
    {
        // Only Sharing passes the created photo on to be shared; every other state ignores it.
        mTransition = "shareCreatedPhoto";
        getState().shareCreatedPhoto(this, sharedMediaInfo, photoIndex);
        mTransition = "";

        return;
    }

    public synchronized void shareLiveVideo()
    {
        // Only Sharing shares the live video on this event.
        mTransition = "shareLiveVideo";
        getState().shareLiveVideo(this);
        mTransition = "";

        return;
    }

    public synchronized void startFailed(String errorType)
    {
        // Only Starting handles a start failure, returning to NotSharing.
        mTransition = "startFailed";
        getState().startFailed(this, errorType);
        mTransition = "";

        return;
    }

    public synchronized void startOnGroup(GroupId groupId)
    {
        // Only NotSharing handles startOnGroup, so starting again while a session runs keeps the
        // current session and group.
        mTransition = "startOnGroup";
        getState().startOnGroup(this, groupId);
        mTransition = "";

        return;
    }

    public synchronized void started()
    {
        // Only Starting handles started, moving to Sharing for either video or photos.
        mTransition = "started";
        getState().started(this);
        mTransition = "";

        return;
    }

    /**
     * Maps an id to its state object by position in _States: valueOf(3) gives Paused, and
     * valueOf(4) throws ArrayIndexOutOfBoundsException.
     */
    public SharingSessionFSMProxyState valueOf
    (
        int stateId
    )
    throws ArrayIndexOutOfBoundsException
    {
        return (_States[stateId]);
    }

    public SharingSessionFSMProxyState getState()
    throws StateUndefinedException
    {
        // The state is null between clearState and setState inside a transition; an action that
        // raises another event on the same thread gets back into these reentrant synchronized
        // methods and fails here with StateUndefinedException.
        if (mState == null)
        {
            throw(
                new StateUndefinedException());
        }

        return ((SharingSessionFSMProxyState) mState);
    }

    protected SharingSessionFSMProxy getOwner()
    {
        // Returns null after deserialization until setOwner is called, because _owner is transient
        // and readObject does not restore it.
        return (_owner);
    }

    public void setOwner
    (
        SharingSessionFSMProxy owner
    )
    {
        // A null owner is refused with NullPointerException, so a context given its owner this way
        // never calls actions on null.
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
     * Order must match the ids given in SharingSessionMap, because valueOf and readObject index
     * this array by id: NotSharing 0, Starting 1, Sharing 2, Paused 3.
     */
    private static transient SharingSessionFSMProxyState[] _States =
    {
        SharingSessionMap.NotSharing, SharingSessionMap.Starting,
        SharingSessionMap.Sharing, SharingSessionMap.Paused
    };

    /**
     * Receives every action call; it is left out of serialization.
     */
    private transient SharingSessionFSMProxy _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    //
    // Static class declarations for FSM states.
    //

    static abstract class SharingSessionMap
    {
        /**
         * One instance per state, shared by every context, so the state objects carry no session
         * data; the second argument is the id used by _States and by serialization.
         */
        public static final SharingSessionMap_NotSharing NotSharing =
            new SharingSessionMap_NotSharing ("SharingSessionMap.NotSharing", 0);
        public static final SharingSessionMap_Starting Starting =
            new SharingSessionMap_Starting ("SharingSessionMap.Starting", 1);
        public static final SharingSessionMap_Sharing Sharing =
            new SharingSessionMap_Sharing ("SharingSessionMap.Sharing", 2);
        public static final SharingSessionMap_Paused Paused =
            new SharingSessionMap_Paused ("SharingSessionMap.Paused", 3);
    }

    /**
     * Base of the state hierarchy: entry and exit do nothing and every event goes to Default,
     * which throws. The four states in _States extend SharingSessionMap_Default, which overrides
     * every event, so for them Default is never reached.
     */
    public abstract static class SharingSessionFSMProxyState extends State
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected SharingSessionFSMProxyState
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        /**
         * Hook run when a transition enters this state; the four states keep this empty version.
         */
        protected void entry(SharingSessionFSMContext context)
        {
            return;
        }

        /**
         * Hook run before a transition leaves this state; the four states keep this empty version.
         */
        protected void exit(SharingSessionFSMContext context)
        {
            return;
        }

        protected void continueSharingOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            // Every event method of this base ends in Default, so an event that no subclass
            // handles raises TransitionUndefinedException.
            Default(context);

            return;
        }

        protected void end(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void pause(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void photoSelected(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void resume(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void resumed(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void shareCreatedPhoto(SharingSessionFSMContext context, SharedMediaInfo sharedMediaInfo, int photoIndex)
        {
            Default(context);

            return;
        }

        protected void shareLiveVideo(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void startFailed(SharingSessionFSMContext context, String errorType)
        {
            Default(context);

            return;
        }

        protected void startOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            Default(context);

            return;
        }

        protected void started(SharingSessionFSMContext context)
        {
            Default(context);

            return;
        }

        protected void Default(SharingSessionFSMContext context)
        {
            // With the debug flag set, the fallback is logged before it throws.
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "TRANSITION   : Default");
            }

            // The message names the current state and the event the context recorded, for example
            // State: SharingSessionMap.Paused, Transition: pause.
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
     * Every event is ignored unless the current state handles it.
     */
    protected static class SharingSessionMap_Default
    extends SharingSessionFSMProxyState
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected SharingSessionMap_Default
        (
            String name,
            int id
        )
        {
            // Each event override below logs when debugging, then sets the current state back
            // unchanged, running no exit, entry or action.
            super(name, id);

            return;
        }

        protected void continueSharingOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // The current state is captured and restored in finally; clearState is not called, so
            // the state never goes null in these handlers.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "continueSharingOnGroup(GroupId groupId)");
            }

            // No action runs for an unhandled event.
            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "continueSharingOnGroup(GroupId groupId)");
                }
                // Setting the same state object leaves the session where it was.
                context.setState(endState);
            }

            return;
        }

        protected void end(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached only from NotSharing, the one state that does not override end, so ending an
            // idle session has no effect.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "end()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "end()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void pause(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from NotSharing, Starting and Paused, so pausing outside Sharing has no
            // effect.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "pause()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "pause()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void photoSelected(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Sharing; a selection made while Paused is shared by
            // Paused.resumed instead.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "photoSelected()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "photoSelected()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void resume(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Paused, so resume in Sharing does nothing.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "resume()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "resume()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void resumed(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Paused, so a resumed event arriving in Sharing is
            // ignored.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "resumed()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "resumed()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void shareCreatedPhoto(SharingSessionFSMContext context, SharedMediaInfo sharedMediaInfo, int photoIndex)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Sharing, so a photo created while Starting or Paused is
            // not shared by this event.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "shareCreatedPhoto(SharedMediaInfo sharedMediaInfo, int photoIndex)");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "shareCreatedPhoto(SharedMediaInfo sharedMediaInfo, int photoIndex)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void shareLiveVideo(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Sharing.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "shareLiveVideo()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "shareLiveVideo()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void startFailed(SharingSessionFSMContext context, String errorType)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Starting, so a failure that arrives after started has
            // moved the session on changes nothing.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "startFailed(String errorType)");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "startFailed(String errorType)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void startOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but NotSharing, so the running session and its group are
            // kept.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "startOnGroup(GroupId groupId)");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "startOnGroup(GroupId groupId)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void started(SharingSessionFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Default");
            }

            // Reached from every state but Starting, so a repeated started does not restart
            // uploads or video.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Default." +
                            "started()");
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
                            "EXIT TRANSITION : SharingSessionMap.Default." +
                                "started()");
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
     * Idle state: only startOnGroup and continueSharingOnGroup leave it, both moving to Starting
     * with the same two actions.
     */
    static final class SharingSessionMap_NotSharing
    extends SharingSessionMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SharingSessionMap_NotSharing(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void continueSharingOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.NotSharing");
            }

            // exit runs while NotSharing is still current; the state is then cleared for the
            // actions.
            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.NotSharing." +
                            "continueSharingOnGroup(GroupId groupId)");
            }

            context.clearState();
            try
            {
                // The group id is stored before startSharingOnServer runs, so it is already set
                // when the server start begins.
                ctxt.setSessionGroupId(groupId);
                ctxt.startSharingOnServer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.NotSharing." +
                                "continueSharingOnGroup(GroupId groupId)");
                }
                // In finally, so the context reaches Starting even when an action throws, while
                // the exception still goes to the caller.
                context.setState(SharingSessionMap.Starting);
                context.getState().entry(context);
            }

            return;
        }

        protected void startOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.NotSharing");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.NotSharing." +
                            "startOnGroup(GroupId groupId)");
            }

            context.clearState();
            try
            {
                // Same actions and target as continueSharingOnGroup in this state.
                ctxt.setSessionGroupId(groupId);
                ctxt.startSharingOnServer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.NotSharing." +
                                "startOnGroup(GroupId groupId)");
                }
                context.setState(SharingSessionMap.Starting);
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
     * Waiting on the server start: started moves to Sharing, while startFailed and end go back to
     * NotSharing.
     */
    static final class SharingSessionMap_Starting
    extends SharingSessionMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SharingSessionMap_Starting(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void end(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Starting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Starting." +
                            "end()");
            }

            context.clearState();
            try
            {
                // Ends on the server, then cancels uploads, then resets, all before NotSharing is
                // entered.
                ctxt.endSharingOnServer();
                ctxt.cancelUploads();
                ctxt.resetSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Starting." +
                                "end()");
                }
                context.setState(SharingSessionMap.NotSharing);
                context.getState().entry(context);
            }

            return;
        }

        protected void startFailed(SharingSessionFSMContext context, String errorType)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Starting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Starting." +
                            "startFailed(String errorType)");
            }

            context.clearState();
            try
            {
                // The failure is reported with its error type before the reset; unlike end, no
                // server end or upload cancel is made here.
                ctxt.notifySessionStartFailed(errorType);
                ctxt.resetSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Starting." +
                                "startFailed(String errorType)");
                }
                context.setState(SharingSessionMap.NotSharing);
                context.getState().entry(context);
            }

            return;
        }

        protected void started(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Starting");
            }

            // The guard is read before exit, while Starting is still current; both branches report
            // the start and enter Sharing, differing only in the second action.
            if (ctxt.isVideoSharing())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SharingSessionMap.Starting." +
                                "started()");
                }

                context.clearState();
                try
                {
                    ctxt.notifySessionStarted();
                    // Video session: the live video is shared straight away.
                    ctxt.shareLiveVideoOnServer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SharingSessionMap.Starting." +
                                    "started()");
                    }
                    context.setState(SharingSessionMap.Sharing);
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
                            "ENTER TRANSITION: SharingSessionMap.Starting." +
                                "started()");
                }

                context.clearState();
                try
                {
                    ctxt.notifySessionStarted();
                    // Photo session: the uploads begin once the start is reported.
                    ctxt.uploadPhotos();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SharingSessionMap.Starting." +
                                    "started()");
                    }
                    context.setState(SharingSessionMap.Sharing);
                    context.getState().entry(context);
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
     * Active session: end and pause leave it, while continueSharingOnGroup, photoSelected,
     * shareCreatedPhoto and shareLiveVideo act and stay in Sharing.
     */
    static final class SharingSessionMap_Sharing
    extends SharingSessionMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SharingSessionMap_Sharing(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void continueSharingOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Sharing");
            }

            // Loopback: the state is captured, cleared for the action and restored, with no exit
            // or entry; the groupId argument is not used.
            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Sharing." +
                            "continueSharingOnGroup(GroupId groupId)");
            }

            context.clearState();
            try
            {
                ctxt.uploadPhotos();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Sharing." +
                                "continueSharingOnGroup(GroupId groupId)");
                }
                // Restored in finally, so the session stays in Sharing even if uploadPhotos
                // throws.
                context.setState(endState);
            }

            return;
        }

        protected void end(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Sharing");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Sharing." +
                            "end()");
            }

            context.clearState();
            try
            {
                // Same three actions in the same order as ending from Starting or Paused.
                ctxt.endSharingOnServer();
                ctxt.cancelUploads();
                ctxt.resetSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Sharing." +
                                "end()");
                }
                context.setState(SharingSessionMap.NotSharing);
                context.getState().entry(context);
            }

            return;
        }

        protected void pause(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Sharing");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Sharing." +
                            "pause()");
            }

            context.clearState();
            try
            {
                // The server is told first, then listeners, and only then is Paused entered.
                ctxt.pauseSharingOnServer();
                ctxt.notifySessionPaused();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Sharing." +
                                "pause()");
                }
                context.setState(SharingSessionMap.Paused);
                context.getState().entry(context);
            }

            return;
        }

        protected void photoSelected(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Sharing");
            }

            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Sharing." +
                            "photoSelected()");
            }

            context.clearState();
            try
            {
                // Shares the photo the owner holds as selected; the state stays Sharing.
                ctxt.shareSelectedPhoto();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Sharing." +
                                "photoSelected()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void shareCreatedPhoto(SharingSessionFSMContext context, SharedMediaInfo sharedMediaInfo, int photoIndex)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Sharing");
            }

            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Sharing." +
                            "shareCreatedPhoto(SharedMediaInfo sharedMediaInfo, int photoIndex)");
            }

            context.clearState();
            try
            {
                // Hands the server's media info and the photo's index to the owner; the state
                // stays Sharing.
                ctxt.sharePhotoWithInfo(sharedMediaInfo, photoIndex);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Sharing." +
                                "shareCreatedPhoto(SharedMediaInfo sharedMediaInfo, int photoIndex)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void shareLiveVideo(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Sharing");
            }

            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Sharing." +
                            "shareLiveVideo()");
            }

            context.clearState();
            try
            {
                // Shares the live video again without leaving Sharing.
                ctxt.shareLiveVideoOnServer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Sharing." +
                                "shareLiveVideo()");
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
     * Paused session: resume only asks the server, and the later resumed event is what moves back
     * to Sharing; end leaves for NotSharing.
     */
    static final class SharingSessionMap_Paused
    extends SharingSessionMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SharingSessionMap_Paused(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void continueSharingOnGroup(SharingSessionFSMContext context, GroupId groupId)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Paused");
            }

            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Paused." +
                            "continueSharingOnGroup(GroupId groupId)");
            }

            context.clearState();
            try
            {
                // Uploads go on while paused; the state stays Paused and the groupId is not used.
                ctxt.uploadPhotos();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Paused." +
                                "continueSharingOnGroup(GroupId groupId)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void end(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Paused");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Paused." +
                            "end()");
            }

            context.clearState();
            try
            {
                // Same three actions as ending from Starting or Sharing.
                ctxt.endSharingOnServer();
                ctxt.cancelUploads();
                ctxt.resetSession();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Paused." +
                                "end()");
                }
                context.setState(SharingSessionMap.NotSharing);
                context.getState().entry(context);
            }

            return;
        }

        protected void resume(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Paused");
            }

            SharingSessionFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Paused." +
                            "resume()");
            }

            context.clearState();
            try
            {
                // Only the server request is made; until resumed arrives, pause and photoSelected
                // are ignored.
                ctxt.resumeSharingOnServer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Paused." +
                                "resume()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void resumed(SharingSessionFSMContext context)
        {
            SharingSessionFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SharingSessionMap.Paused");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SharingSessionMap.Paused." +
                            "resumed()");
            }

            context.clearState();
            try
            {
                // Listeners hear of the resume before the selected photo is shared, then Sharing
                // is entered.
                ctxt.notifySessionResumed();
                ctxt.shareSelectedPhoto();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SharingSessionMap.Paused." +
                                "resumed()");
                }
                context.setState(SharingSessionMap.Sharing);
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
     * Called by Java serialization; writes only ints: the stack size, each stacked state's id from
     * the bottom up, then the current state's id. Example: Sharing with no stack writes 0 then 2.
     */
    private void writeObject
    (
        ObjectOutputStream ostream
    )
    throws IOException
    {
        int size;

        // A null stack is written as size 0.
        size = (mStateStack == null ? 0 : mStateStack.size());

        ostream.writeInt(size);

        for (int i = 0; i < size; ++i)
        {
            ostream.writeInt(mStateStack.get(i).getId());
        }

        // The current state must be set, so this cannot run while a transition has the state
        // cleared.
        ostream.writeInt(mState.getId());

        return;
    }

    /**
     * Reads the ints in the order writeObject wrote them and maps each id to the shared state
     * object through _States; an id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private void readObject
    (
        ObjectInputStream istream
    )
    throws IOException
    {
        int size;

        size = istream.readInt();

        // Size 0 gives back a null stack rather than an empty one, matching how writeObject treats
        // null.
        if (size == 0)
        {
            mStateStack = null;
        }
        else
        {
            mStateStack = new Stack<State>();

            for (int i = 0; i < size; ++i)
            {
                // Entries are added by position, so the stack keeps the written bottom-to-top
                // order.
                mStateStack.add(
                    i,
                    _States[istream.readInt()]);
            }
        }

        // Example: reading 0 and then 2 gives no stack and the Sharing state; the owner stays null
        // until setOwner.
        mState = _States[istream.readInt()];

        return;
    }
}
