/*
 * Drives one user's avatar state. Each public event method records the event name and hands the
 * event to the current state object, which may call actions and guards on its
 * GroupUserStateFSMProxy owner and then set the next state. A real transition runs the old state's
 * exit, then the owner's actions, then sets the new state and runs its entry. Ringing and
 * MissedCall use entry and exit to start and invalidate the owner's timers. The seven state
 * objects are static singletons shared by every context, so the only per-user data is the
 * context's current state and its owner. Serialization stores state ids only, so the owner must be
 * supplied again with setOwner.
 */
package com.belravan.client.sdk.internal.groupUserStateFSM;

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
 * State machine of one user's avatar in one group: offline, ringing, missed call, online, muted
 * or in a phone call. Events that a state does not handle are ignored (see GroupUserStateMap_Default).
 * OfflineLocked is the offline state after a missed call has been shown: a call state still reported
 * as received does not ring again until the user is seen disconnected (call state idle) or online.
 */
public class GroupUserStateFSMContext extends FSMContext implements Serializable
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public GroupUserStateFSMContext(GroupUserStateFSMProxy owner)
    {
        // A new context starts in Offline. Offline has no entry action, so enterStartState does
        // nothing for this start state.
        this(owner, GroupUserStateMap.Offline);

        return;
    }

    public GroupUserStateFSMContext
    (
        GroupUserStateFSMProxy owner,
        GroupUserStateFSMProxyState initState
    )
    {
        // FSMContext keeps initState as the current state without running its entry. A context
        // built directly in Ringing or MissedCall needs enterStartState to start that state's
        // timer.
        super(initState);

        // Not checked for null here, unlike in setOwner. Every transition that calls an owner
        // action or guard reads the owner through getOwner, and so do the entry and exit actions
        // of Ringing and MissedCall.
        _owner = owner;

        return;
    }

    /**
     * Runs the entry action of the state the context currently holds, without any transition. Call
     * it once after construction and before the first event. In Ringing or MissedCall, a second
     * call would run startRingingCallTimer or startMissedCallTimer again.
     */
    public synchronized void enterStartState()
    {
        getState().entry(this);

        return;
    }

    /**
     * Every event method is synchronized on the context, so two events for the same user never run
     * their transitions at once. mTransition holds the event name while the state handles it, so
     * Default and the debug output can report it, and it is set back to empty afterwards. Handled
     * by OfflineLocked, Ringing, Online, InPhoneCall and Muted, which all move to Offline. Offline
     * and MissedCall ignore it.
     */
    public synchronized void disconnected()
    {
        mTransition = "disconnected";
        getState().disconnected(this);
        mTransition = "";

        return;
    }

    /**
     * Handled only by MissedCall, which moves to OfflineLocked. In every other state it leaves the
     * state unchanged.
     */
    public synchronized void missedCallTimeEnded()
    {
        mTransition = "missedCallTimeEnded";
        getState().missedCallTimeEnded(this);
        mTransition = "";

        return;
    }

    /**
     * Handled only by Online, which moves to Muted. Every other state, Muted included, ignores it,
     * so a repeated muted event does not re-enter Muted.
     */
    public synchronized void muted()
    {
        mTransition = "muted";
        getState().muted(this);
        mTransition = "";

        return;
    }

    /**
     * Moves every state except InPhoneCall into InPhoneCall, clearing the owner's online flag
     * first and then sending the phone call notice. InPhoneCall ignores it, so a repeated report
     * does not send the notice twice.
     */
    public synchronized void phoneCallInterruption()
    {
        mTransition = "phoneCallInterruption";
        getState().phoneCallInterruption(this);
        mTransition = "";

        return;
    }

    /**
     * Rings only from Offline. OfflineLocked, MissedCall, Online, InPhoneCall and Muted ignore it.
     * Ringing also ignores it, so its timer keeps running from the first report and is not
     * restarted.
     */
    public synchronized void receivedCall()
    {
        mTransition = "receivedCall";
        getState().receivedCall(this);
        mTransition = "";

        return;
    }

    /**
     * Handled only by Ringing, which moves to MissedCall. Any other state ignores it.
     */
    public synchronized void ringingTimeEnded()
    {
        mTransition = "ringingTimeEnded";
        getState().ringingTimeEnded(this);
        mTransition = "";

        return;
    }

    /**
     * Every state handles this event. Online and Muted loop back to themselves. The other five
     * read the owner's isMuted() guard and go to Muted when it is true, else to Online.
     */
    public synchronized void toOnline()
    {
        mTransition = "toOnline";
        getState().toOnline(this);
        mTransition = "";

        return;
    }

    /**
     * Handled only by Muted, which moves to Online. In any other state it changes nothing.
     */
    public synchronized void unmute()
    {
        mTransition = "unmute";
        getState().unmute(this);
        mTransition = "";

        return;
    }

    /**
     * Ids run from 0 to 6 in the order of _States. For example, valueOf(3) returns MissedCall,
     * while an id below 0 or above 6 throws ArrayIndexOutOfBoundsException.
     */
    public GroupUserStateFSMProxyState valueOf
    (
        int stateId
    )
    throws ArrayIndexOutOfBoundsException
    {
        return (_States[stateId]);
    }

    /**
     * Casts because FSMContext stores the state as a statemap State. Every state this class sets
     * is a GroupUserStateFSMProxyState: the constructor, the transitions and readObject all take
     * one.
     */
    public GroupUserStateFSMProxyState getState()
    throws StateUndefinedException
    {
        // mState can be null before any state is set, or while a transition's actions run after
        // clearState. An event delivered then fails with StateUndefinedException instead of a
        // NullPointerException.
        if (mState == null)
        {
            throw(
                new StateUndefinedException());
        }

        return ((GroupUserStateFSMProxyState) mState);
    }

    /**
     * Lets the state classes reach the owner's actions and guards. After deserialization it
     * returns null until setOwner is called, because _owner is transient.
     */
    protected GroupUserStateFSMProxy getOwner()
    {
        return (_owner);
    }

    /**
     * Needed after a context is read back from a stream, because _owner is not stored. Null is
     * refused here, so later transitions and entry actions have an owner to call.
     */
    public void setOwner
    (
        GroupUserStateFSMProxy owner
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
     * Indexed by state id: each state's position must equal the id passed to its constructor in
     * GroupUserStateMap, because valueOf and readObject turn stored ids back into states through
     * this array. Example: position 6 must hold Muted, built with id 6. A new state has to be
     * appended here with the next id.
     */
    private static transient GroupUserStateFSMProxyState[] _States =
    {
        GroupUserStateMap.Offline, GroupUserStateMap.OfflineLocked,
        GroupUserStateMap.Ringing, GroupUserStateMap.MissedCall,
        GroupUserStateMap.Online, GroupUserStateMap.InPhoneCall,
        GroupUserStateMap.Muted
    };

    /**
     * Not written by serialization, so it must be restored through setOwner.
     */
    private transient GroupUserStateFSMProxy _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    //
    // Static class declarations for FSM states.
    //

    static abstract class GroupUserStateMap
    {
        /**
         * Each state is a single shared instance with its id from 0 to 6. The state classes hold
         * no per-user fields, so one set of objects serves every context, and comparing two
         * contexts' states by identity works.
         */
        public static final GroupUserStateMap_Offline Offline =
            new GroupUserStateMap_Offline ("GroupUserStateMap.Offline", 0);
        public static final GroupUserStateMap_OfflineLocked OfflineLocked =
            new GroupUserStateMap_OfflineLocked ("GroupUserStateMap.OfflineLocked", 1);
        public static final GroupUserStateMap_Ringing Ringing =
            new GroupUserStateMap_Ringing ("GroupUserStateMap.Ringing", 2);
        public static final GroupUserStateMap_MissedCall MissedCall =
            new GroupUserStateMap_MissedCall ("GroupUserStateMap.MissedCall", 3);
        public static final GroupUserStateMap_Online Online =
            new GroupUserStateMap_Online ("GroupUserStateMap.Online", 4);
        public static final GroupUserStateMap_InPhoneCall InPhoneCall =
            new GroupUserStateMap_InPhoneCall ("GroupUserStateMap.InPhoneCall", 5);
        public static final GroupUserStateMap_Muted Muted =
            new GroupUserStateMap_Muted ("GroupUserStateMap.Muted", 6);
    }

    /**
     * Base of every state. entry and exit do nothing, and each of the eight events falls through
     * to Default, which throws. Every concrete state here extends GroupUserStateMap_Default, which
     * overrides all eight events, so Default runs only for a state class that does not.
     */
    public abstract static class GroupUserStateFSMProxyState extends State
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected GroupUserStateFSMProxyState
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        /**
         * Overridden only by Ringing and MissedCall. Entering any other state runs no action.
         */
        protected void entry(GroupUserStateFSMContext context)
        {
            return;
        }

        /**
         * Overridden only by Ringing and MissedCall, which invalidate their timers here.
         */
        protected void exit(GroupUserStateFSMContext context)
        {
            return;
        }

        protected void disconnected(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void missedCallTimeEnded(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void muted(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void receivedCall(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void ringingTimeEnded(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void toOnline(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        protected void unmute(GroupUserStateFSMContext context)
        {
            Default(context);

            return;
        }

        /**
         * Prints its debug line first, then throws with the current state's name and the event
         * name stored by the context's event method. The state is left as it was.
         */
        protected void Default(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "TRANSITION   : Default");
            }

            // getState is still valid here, because Default is reached before any exit or
            // clearState.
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
     * Every event is ignored unless the current state handles it: realtime updates repeat
     * the same events, so an event that changes nothing must not throw.
     */
    protected static class GroupUserStateMap_Default
    extends GroupUserStateFSMProxyState
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected GroupUserStateMap_Default
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        /**
         * Ignores the event. endState keeps the current state, the try runs no action, and finally
         * sets that same state back. Neither exit nor entry runs, so a running ringing or
         * missed-call timer is neither invalidated nor restarted. The other seven events in this
         * class follow the same pattern.
         */
        protected void disconnected(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            // Captured before the try so that the finally block restores exactly this state
            // object.
            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "disconnected()");
            }

            // No action runs for an ignored event. The try/finally has the same shape as a real
            // transition, so setState still runs.
            try
            {
                
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "disconnected()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached in every state except MissedCall. For example, a missedCallTimeEnded that
         * arrives in Online leaves Online as it is.
         */
        protected void missedCallTimeEnded(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "missedCallTimeEnded()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "missedCallTimeEnded()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached in every state except Online. In Offline this means the event does not record
         * muting. Only the owner's isMuted() guard, read when going online, decides between Muted
         * and Online.
         */
        protected void muted(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "muted()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "muted()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached only in InPhoneCall, the one state that does not override phoneCallInterruption.
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "phoneCallInterruption()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "phoneCallInterruption()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached in every state except Offline. This is what keeps OfflineLocked and MissedCall
         * from ringing again while a call is still reported as received.
         */
        protected void receivedCall(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "receivedCall()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "receivedCall()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached in every state except Ringing. For example, after Ringing has been left for
         * InPhoneCall, a late ringingTimeEnded leaves InPhoneCall unchanged.
         */
        protected void ringingTimeEnded(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "ringingTimeEnded()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "ringingTimeEnded()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Every state in GroupUserStateMap overrides toOnline, so this version runs only for a
         * state class added without its own.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "toOnline()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "toOnline()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * Reached in every state except Muted. An unmute while online, offline or in a call
         * therefore changes nothing.
         */
        protected void unmute(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Default");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Default." +
                            "unmute()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Default." +
                                "unmute()");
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
     * Offline leaves only on a phone call, an incoming call or going online. disconnected, muted,
     * unmute and both timer events keep it as it is.
     */
    static final class GroupUserStateMap_Offline
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_Offline(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Exits Offline, clears the owner's online flag, sends the phone call notice, then enters
         * InPhoneCall. setState and entry sit in finally, so the state still changes if an owner
         * action throws.
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Offline");
            }

            // exit runs before clearState, while getState still returns Offline.
            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Offline." +
                            "phoneCallInterruption()");
            }

            // clearState detaches the current state while the owner's actions run. The finally
            // block sets the next state.
            context.clearState();
            try
            {
                // Each transition into InPhoneCall first sets the owner's online flag to false,
                // whichever state it starts from.
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutInPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Offline." +
                                "phoneCallInterruption()");
                }
                context.setState(GroupUserStateMap.InPhoneCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The only transition into Ringing. Ringing's entry starts the ringing timer. There is no
         * owner action and no clearState, because nothing runs between exit and setState.
         */
        protected void receivedCall(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Offline");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Offline." +
                            "receivedCall()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Offline." +
                                "receivedCall()");
                }
                // From here on getState returns Ringing, so the next line runs Ringing's entry.
                context.setState(GroupUserStateMap.Ringing);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The owner's isMuted() guard is read before Offline is exited. It picks Muted when true
         * and Online otherwise, and both branches set the online flag to true. Example: isMuted()
         * true gives exit, setUserIsOnline(true), then Muted.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Offline");
            }

            // The muted event does not change Offline, so the owner's muted flag takes effect
            // here, when the user comes online.
            if (ctxt.isMuted())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: GroupUserStateMap.Offline." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.Offline." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Muted);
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
                            "ENTER TRANSITION: GroupUserStateMap.Offline." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.Offline." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Online);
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
     * Its phoneCallInterruption and toOnline match Offline's. It does not override receivedCall,
     * so that event falls to the default and is ignored. disconnected is its only way back to
     * plain Offline.
     */
    static final class GroupUserStateMap_OfflineLocked
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_OfflineLocked(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Unlocks: once Offline is current again, the next receivedCall rings. No owner action
         * runs.
         */
        protected void disconnected(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.OfflineLocked");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.OfflineLocked." +
                            "disconnected()");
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
                            "EXIT TRANSITION : GroupUserStateMap.OfflineLocked." +
                                "disconnected()");
                }
                // Offline has no entry action, so this entry call does nothing. It is kept so
                // every real transition ends the same way.
                context.setState(GroupUserStateMap.Offline);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same actions as from Offline. The lock is dropped too, because InPhoneCall.disconnected
         * leads to plain Offline.
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.OfflineLocked");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.OfflineLocked." +
                            "phoneCallInterruption()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutInPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.OfflineLocked." +
                                "phoneCallInterruption()");
                }
                context.setState(GroupUserStateMap.InPhoneCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Going online also drops the lock. Online and Muted both disconnect into plain Offline,
         * so the next call can ring.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.OfflineLocked");
            }

            if (ctxt.isMuted())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: GroupUserStateMap.OfflineLocked." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.OfflineLocked." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Muted);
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
                            "ENTER TRANSITION: GroupUserStateMap.OfflineLocked." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.OfflineLocked." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Online);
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
     * Lasts while the owner's ringing timer runs. The timer starts on entry and is invalidated in
     * exit, whichever of disconnected, phoneCallInterruption, ringingTimeEnded or toOnline leaves
     * the state.
     */
    static final class GroupUserStateMap_Ringing
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_Ringing(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Runs each time Ringing is entered through Offline.receivedCall, or through
         * enterStartState when a context starts in Ringing.
         */
        protected void entry(GroupUserStateFSMContext context)
            {
                GroupUserStateFSMProxy ctxt = context.getOwner();

                ctxt.startRingingCallTimer();
                return;
            }

        /**
         * Called first in each transition out of Ringing, including ringingTimeEnded itself.
         * Ignored events do not call it, so the timer keeps running through them.
         */
        protected void exit(GroupUserStateFSMContext context)
            {
                GroupUserStateFSMProxy ctxt = context.getOwner();

                ctxt.invalidateRingingCallTimer();
                return;
            }

        /**
         * Returns to Offline without changing the online flag and without a missed-call notice.
         */
        protected void disconnected(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Ringing");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Ringing." +
                            "disconnected()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Ringing." +
                                "disconnected()");
                }
                // Plain Offline, not OfflineLocked, so another receivedCall can ring right away.
                context.setState(GroupUserStateMap.Offline);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * A phone call cuts the ringing short. exit invalidates the ring timer and MissedCall is
         * never entered, so no missed-call notice is sent.
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Ringing");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Ringing." +
                            "phoneCallInterruption()");
            }

            context.clearState();
            try
            {
                // Online flag first, then the notice, the same order used by every other
                // transition into InPhoneCall.
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutInPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Ringing." +
                                "phoneCallInterruption()");
                }
                context.setState(GroupUserStateMap.InPhoneCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The ringing timer ran out. MissedCall's entry starts the missed-call timer and sends its
         * notice. Trace: Offline, receivedCall, Ringing, ringingTimeEnded, MissedCall.
         */
        protected void ringingTimeEnded(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Ringing");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Ringing." +
                            "ringingTimeEnded()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Ringing." +
                                "ringingTimeEnded()");
                }
                // The only transition into MissedCall.
                context.setState(GroupUserStateMap.MissedCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * The user came online while ringing. The state becomes Online or Muted, depending on the
         * owner's muted flag, and no missed call is reported.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Ringing");
            }

            if (ctxt.isMuted())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: GroupUserStateMap.Ringing." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.Ringing." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Muted);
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
                            "ENTER TRANSITION: GroupUserStateMap.Ringing." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.Ringing." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Online);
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
     * MissedCall ignores disconnected, receivedCall, muted, unmute and ringingTimeEnded. Its
     * notice stays up until the missed-call timer ends, a phone call starts or the user comes
     * online.
     */
    static final class GroupUserStateMap_MissedCall
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_MissedCall(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Timer first, then the notice. Each time MissedCall is entered, both run again.
         */
        protected void entry(GroupUserStateFSMContext context)
            {
                GroupUserStateFSMProxy ctxt = context.getOwner();

                ctxt.startMissedCallTimer();
                ctxt.notifyAboutMissedCallState();
                return;
            }

        /**
         * Each way out invalidates the missed-call timer here. Each of the three handled events
         * then calls notifyAboutMissedCallEnded itself, because exit does not.
         */
        protected void exit(GroupUserStateFSMContext context)
            {
                GroupUserStateFSMProxy ctxt = context.getOwner();

                ctxt.invalidateMissedCallTimer();
                return;
            }

        /**
         * Timeout path: the notice is ended and the state locks in OfflineLocked. Trace:
         * MissedCall, missedCallTimeEnded, OfflineLocked; a repeated receivedCall there is ignored
         * until disconnected.
         */
        protected void missedCallTimeEnded(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.MissedCall");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.MissedCall." +
                            "missedCallTimeEnded()");
            }

            // With no state set, getState would throw StateUndefinedException if
            // notifyAboutMissedCallEnded fed an event back into this context.
            context.clearState();
            try
            {
                ctxt.notifyAboutMissedCallEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.MissedCall." +
                                "missedCallTimeEnded()");
                }
                // The only transition into OfflineLocked.
                context.setState(GroupUserStateMap.OfflineLocked);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * From MissedCall, a phone call first ends the missed-call notice, then joins the usual
         * path into InPhoneCall.
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.MissedCall");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.MissedCall." +
                            "phoneCallInterruption()");
            }

            context.clearState();
            try
            {
                // The owner hears that the missed call ended before it hears of the phone call.
                ctxt.notifyAboutMissedCallEnded();
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutInPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.MissedCall." +
                                "phoneCallInterruption()");
                }
                context.setState(GroupUserStateMap.InPhoneCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Both branches end the missed-call notice before setting the user online. Then the
         * owner's muted flag picks Muted or Online.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.MissedCall");
            }

            if (ctxt.isMuted())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: GroupUserStateMap.MissedCall." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.notifyAboutMissedCallEnded();
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.MissedCall." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Muted);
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
                            "ENTER TRANSITION: GroupUserStateMap.MissedCall." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.notifyAboutMissedCallEnded();
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.MissedCall." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Online);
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
     * Leaves on disconnected, muted or phoneCallInterruption. A repeated toOnline stays in Online,
     * and every other event is ignored.
     */
    static final class GroupUserStateMap_Online
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_Online(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Clears the online flag and goes to plain Offline, so a later receivedCall can ring.
         */
        protected void disconnected(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Online");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Online." +
                            "disconnected()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Online." +
                                "disconnected()");
                }
                context.setState(GroupUserStateMap.Offline);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * No owner action runs, so the owner's muted flag is not set by this transition. There is
         * no clearState either, because nothing runs between exit and setState.
         */
        protected void muted(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Online");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Online." +
                            "muted()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Online." +
                                "muted()");
                }
                context.setState(GroupUserStateMap.Muted);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same path into InPhoneCall as from the other states. A later toOnline from InPhoneCall
         * consults the owner's muted flag again.
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Online");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Online." +
                            "phoneCallInterruption()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutInPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Online." +
                                "phoneCallInterruption()");
                }
                context.setState(GroupUserStateMap.InPhoneCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Loops back without exit or entry. The current state is saved, detached while
         * setUserIsOnline(true) runs again, then restored, so repeated presence updates keep
         * Online in place.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Online");
            }

            // Saved before clearState. Without it, the finally block would have no state to put
            // back.
            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Online." +
                            "toOnline()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Online." +
                                "toOnline()");
                }
                // Restores Online without calling entry, which would do nothing for Online anyway.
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
     * Handles only disconnected and toOnline. muted, unmute, receivedCall, both timer events and
     * further phoneCallInterruption are ignored while the call lasts.
     */
    static final class GroupUserStateMap_InPhoneCall
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_InPhoneCall(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * The only transition that calls notifyAboutUserWentOfflineFromPhoneCallState. Every other
         * disconnect sends no notice of its own.
         */
        protected void disconnected(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.InPhoneCall");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.InPhoneCall." +
                            "disconnected()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutUserWentOfflineFromPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.InPhoneCall." +
                                "disconnected()");
                }
                // Plain Offline, so the next receivedCall after the call can ring.
                context.setState(GroupUserStateMap.Offline);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Coming back from a call reads the owner's muted flag again: Muted when isMuted() is
         * true, else Online.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.InPhoneCall");
            }

            if (ctxt.isMuted())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: GroupUserStateMap.InPhoneCall." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.InPhoneCall." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Muted);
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
                            "ENTER TRANSITION: GroupUserStateMap.InPhoneCall." +
                                "toOnline()");
                }

                context.clearState();
                try
                {
                    ctxt.setUserIsOnline(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : GroupUserStateMap.InPhoneCall." +
                                    "toOnline()");
                    }
                    context.setState(GroupUserStateMap.Online);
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
     * Mirrors Online for disconnected, phoneCallInterruption and toOnline. unmute, not muted, is
     * its way back to Online.
     */
    static final class GroupUserStateMap_Muted
    extends GroupUserStateMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private GroupUserStateMap_Muted(String name, int id)
        {
            super(name, id);

            return;
        }

        /**
         * Goes to Offline like Online does. The owner's muted flag is not changed here, so a later
         * toOnline from Offline returns to Muted if it is still set.
         */
        protected void disconnected(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Muted");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Muted." +
                            "disconnected()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Muted." +
                                "disconnected()");
                }
                context.setState(GroupUserStateMap.Offline);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * After the call ends, InPhoneCall.toOnline decides again between Muted and Online from
         * the owner's isMuted().
         */
        protected void phoneCallInterruption(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Muted");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Muted." +
                            "phoneCallInterruption()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(false);
                ctxt.notifyAboutInPhoneCallState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Muted." +
                                "phoneCallInterruption()");
                }
                context.setState(GroupUserStateMap.InPhoneCall);
                context.getState().entry(context);
            }

            return;
        }

        /**
         * Same loopback as Online.toOnline: state saved, online flag set to true again, state
         * restored, with no exit or entry.
         */
        protected void toOnline(GroupUserStateFSMContext context)
        {
            GroupUserStateFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Muted");
            }

            GroupUserStateFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Muted." +
                            "toOnline()");
            }

            context.clearState();
            try
            {
                ctxt.setUserIsOnline(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : GroupUserStateMap.Muted." +
                                "toOnline()");
                }
                context.setState(endState);
            }

            return;
        }

        /**
         * The only way from Muted to Online. No owner action runs, so this transition itself does
         * not change what isMuted() returns.
         */
        protected void unmute(GroupUserStateFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : GroupUserStateMap.Muted");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: GroupUserStateMap.Muted." +
                            "unmute()");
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
                            "EXIT TRANSITION : GroupUserStateMap.Muted." +
                                "unmute()");
                }
                context.setState(GroupUserStateMap.Online);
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
     * Writes the state stack size, each stacked state's id from bottom to top, then the current
     * state's id. Ids are enough, because states are shared singletons found again through
     * _States. The owner is not written.
     */
    private void writeObject
    (
        ObjectOutputStream ostream
    )
    throws IOException
    {
        int size;

        // A null stack is written as size 0, and readObject turns size 0 back into a null stack.
        size = (mStateStack == null ? 0 : mStateStack.size());

        ostream.writeInt(size);

        for (int i = 0; i < size; ++i)
        {
            ostream.writeInt(mStateStack.get(i).getId());
        }

        // Example: no stack and current state Muted writes 0, then 6.
        ostream.writeInt(mState.getId());

        return;
    }

    /**
     * Reads in the order writeObject writes. Each id indexes _States, so an id outside 0 to 6
     * throws ArrayIndexOutOfBoundsException. No entry action runs, and the owner stays null until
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
                // Adding at index i in ascending order rebuilds the stack bottom first, the order
                // in which it was written.
                mStateStack.add(
                    i,
                    _States[istream.readInt()]);
            }
        }

        // Example: reading 0 then 6 gives no stack and current state Muted.
        mState = _States[istream.readInt()];

        return;
    }
}
