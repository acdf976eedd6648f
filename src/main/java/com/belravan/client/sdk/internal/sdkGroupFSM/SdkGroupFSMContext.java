package com.belravan.client.sdk.internal.sdkGroupFSM;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import java.util.Map;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * State machine of the connection to the current group. A connect starts the server connect and
 * the connection delay; once the delay has ended and the server connect has succeeded, the SIP
 * address is received and the media channel connected. A disconnect drops the media channel first
 * (MediaChannelDisconnected), then disconnects from the server (Disconnecting). A stopped session
 * leaves the group temporarily disconnected until the session is re-established or a timer ends.
 * Events that a state does not handle are ignored.
 */
public class SdkGroupFSMContext extends FSMContext implements Serializable
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public SdkGroupFSMContext(SdkGroupFSMProxy owner)
    {
        this(owner, SdkGroupMap.Disconnected);

        return;
    }

    public SdkGroupFSMContext
    (
        SdkGroupFSMProxy owner,
        SdkGroupFSMProxyState initState
    )
    {
        super(initState);

        _owner = owner;

        return;
    }

    public synchronized void enterStartState()
    {
        getState().entry(this);

        return;
    }

    public synchronized void connectToGroup(GroupId groupId, Map<String, Object> connectData)
    {
        mTransition = "connectToGroup";
        getState().connectToGroup(this, groupId, connectData);
        mTransition = "";

        return;
    }

    public synchronized void connectionDelayEnded()
    {
        mTransition = "connectionDelayEnded";
        getState().connectionDelayEnded(this);
        mTransition = "";

        return;
    }

    public synchronized void disconnectRealChannel(boolean isLastInGroupUpdate)
    {
        mTransition = "disconnectRealChannel";
        getState().disconnectRealChannel(this, isLastInGroupUpdate);
        mTransition = "";

        return;
    }

    public synchronized void disconnectWithNextGroupId(GroupId nextGroupId)
    {
        mTransition = "disconnectWithNextGroupId";
        getState().disconnectWithNextGroupId(this, nextGroupId);
        mTransition = "";

        return;
    }

    public synchronized void establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)
    {
        mTransition = "establishConnectionToRealChannel";
        getState().establishConnectionToRealChannel(this, hasOtherUserForOpenAndLazyGroups);
        mTransition = "";

        return;
    }

    public synchronized void mediaChannelConnected()
    {
        mTransition = "mediaChannelConnected";
        getState().mediaChannelConnected(this);
        mTransition = "";

        return;
    }

    public synchronized void mediaChannelDisconnected()
    {
        mTransition = "mediaChannelDisconnected";
        getState().mediaChannelDisconnected(this);
        mTransition = "";

        return;
    }

    public synchronized void reconnect()
    {
        mTransition = "reconnect";
        getState().reconnect(this);
        mTransition = "";

        return;
    }

    public synchronized void serverConnected(Map<String, Object> connectionInfo)
    {
        mTransition = "serverConnected";
        getState().serverConnected(this, connectionInfo);
        mTransition = "";

        return;
    }

    public synchronized void serverConnectionFailed()
    {
        mTransition = "serverConnectionFailed";
        getState().serverConnectionFailed(this);
        mTransition = "";

        return;
    }

    public synchronized void serverDisconnected()
    {
        mTransition = "serverDisconnected";
        getState().serverDisconnected(this);
        mTransition = "";

        return;
    }

    public synchronized void serverDisconnectionFailed()
    {
        mTransition = "serverDisconnectionFailed";
        getState().serverDisconnectionFailed(this);
        mTransition = "";

        return;
    }

    public synchronized void sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)
    {
        mTransition = "sessionTemporaryDisconnected";
        getState().sessionTemporaryDisconnected(this, reason);
        mTransition = "";

        return;
    }

    public synchronized void sipAddressReceived(Map<String, Object> sipResult)
    {
        mTransition = "sipAddressReceived";
        getState().sipAddressReceived(this, sipResult);
        mTransition = "";

        return;
    }

    public synchronized void sipAddressReceivingFailed()
    {
        mTransition = "sipAddressReceivingFailed";
        getState().sipAddressReceivingFailed(this);
        mTransition = "";

        return;
    }

    public synchronized void temporaryDisconnectTimedOut()
    {
        mTransition = "temporaryDisconnectTimedOut";
        getState().temporaryDisconnectTimedOut(this);
        mTransition = "";

        return;
    }

    public SdkGroupFSMProxyState valueOf
    (
        int stateId
    )
    throws ArrayIndexOutOfBoundsException
    {
        return (_States[stateId]);
    }

    public SdkGroupFSMProxyState getState()
    throws StateUndefinedException
    {
        if (mState == null)
        {
            throw(
                new StateUndefinedException());
        }

        return ((SdkGroupFSMProxyState) mState);
    }

    protected SdkGroupFSMProxy getOwner()
    {
        return (_owner);
    }

    public void setOwner
    (
        SdkGroupFSMProxy owner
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

    private static transient SdkGroupFSMProxyState[] _States =
    {
        SdkGroupMap.Disconnected, SdkGroupMap.DelayedConnection,
        SdkGroupMap.ServerSIPAddressReceiving, SdkGroupMap.MediaChannelConnecting,
        SdkGroupMap.Connected, SdkGroupMap.Disconnecting,
        SdkGroupMap.MediaChannelDisconnected, SdkGroupMap.TemporaryDisconnected
    };

    private transient SdkGroupFSMProxy _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    //
    // Static class declarations for FSM states.
    //

    static abstract class SdkGroupMap
    {
        public static final SdkGroupMap_Disconnected Disconnected =
            new SdkGroupMap_Disconnected ("SdkGroupMap.Disconnected", 0);
        public static final SdkGroupMap_DelayedConnection DelayedConnection =
            new SdkGroupMap_DelayedConnection ("SdkGroupMap.DelayedConnection", 1);
        public static final SdkGroupMap_ServerSIPAddressReceiving ServerSIPAddressReceiving =
            new SdkGroupMap_ServerSIPAddressReceiving ("SdkGroupMap.ServerSIPAddressReceiving", 2);
        public static final SdkGroupMap_MediaChannelConnecting MediaChannelConnecting =
            new SdkGroupMap_MediaChannelConnecting ("SdkGroupMap.MediaChannelConnecting", 3);
        public static final SdkGroupMap_Connected Connected =
            new SdkGroupMap_Connected ("SdkGroupMap.Connected", 4);
        public static final SdkGroupMap_Disconnecting Disconnecting =
            new SdkGroupMap_Disconnecting ("SdkGroupMap.Disconnecting", 5);
        public static final SdkGroupMap_MediaChannelDisconnected MediaChannelDisconnected =
            new SdkGroupMap_MediaChannelDisconnected ("SdkGroupMap.MediaChannelDisconnected", 6);
        public static final SdkGroupMap_TemporaryDisconnected TemporaryDisconnected =
            new SdkGroupMap_TemporaryDisconnected ("SdkGroupMap.TemporaryDisconnected", 7);
    }

    public abstract static class SdkGroupFSMProxyState extends State
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected SdkGroupFSMProxyState
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        protected void entry(SdkGroupFSMContext context)
        {
            return;
        }

        protected void exit(SdkGroupFSMContext context)
        {
            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            Default(context);

            return;
        }

        protected void connectionDelayEnded(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void disconnectRealChannel(SdkGroupFSMContext context, boolean isLastInGroupUpdate)
        {
            Default(context);

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            Default(context);

            return;
        }

        protected void establishConnectionToRealChannel(SdkGroupFSMContext context, boolean hasOtherUserForOpenAndLazyGroups)
        {
            Default(context);

            return;
        }

        protected void mediaChannelConnected(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void mediaChannelDisconnected(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void reconnect(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void serverConnected(SdkGroupFSMContext context, Map<String, Object> connectionInfo)
        {
            Default(context);

            return;
        }

        protected void serverConnectionFailed(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void serverDisconnected(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void serverDisconnectionFailed(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            Default(context);

            return;
        }

        protected void sipAddressReceived(SdkGroupFSMContext context, Map<String, Object> sipResult)
        {
            Default(context);

            return;
        }

        protected void sipAddressReceivingFailed(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void temporaryDisconnectTimedOut(SdkGroupFSMContext context)
        {
            Default(context);

            return;
        }

        protected void Default(SdkGroupFSMContext context)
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
     * Every event is ignored unless the current state handles it. Server, media and timer
     * callbacks may arrive after the state they were meant for has been left.
     */
    protected static class SdkGroupMap_Default
    extends SdkGroupFSMProxyState
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        protected SdkGroupMap_Default
        (
            String name,
            int id
        )
        {
            super(name, id);

            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void connectionDelayEnded(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "connectionDelayEnded()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "connectionDelayEnded()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void disconnectRealChannel(SdkGroupFSMContext context, boolean isLastInGroupUpdate)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "disconnectRealChannel(boolean isLastInGroupUpdate)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "disconnectRealChannel(boolean isLastInGroupUpdate)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "disconnectWithNextGroupId(GroupId nextGroupId)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void establishConnectionToRealChannel(SdkGroupFSMContext context, boolean hasOtherUserForOpenAndLazyGroups)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void mediaChannelConnected(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "mediaChannelConnected()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "mediaChannelConnected()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void mediaChannelDisconnected(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "mediaChannelDisconnected()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "mediaChannelDisconnected()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void reconnect(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "reconnect()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "reconnect()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverConnected(SdkGroupFSMContext context, Map<String, Object> connectionInfo)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "serverConnected(Map<String, Object> connectionInfo)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "serverConnected(Map<String, Object> connectionInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverConnectionFailed(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "serverConnectionFailed()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "serverConnectionFailed()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverDisconnected(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "serverDisconnected()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "serverDisconnected()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverDisconnectionFailed(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "serverDisconnectionFailed()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "serverDisconnectionFailed()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void sipAddressReceived(SdkGroupFSMContext context, Map<String, Object> sipResult)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "sipAddressReceived(Map<String, Object> sipResult)");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "sipAddressReceived(Map<String, Object> sipResult)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void sipAddressReceivingFailed(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "sipAddressReceivingFailed()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "sipAddressReceivingFailed()");
                }
                context.setState(endState);
            }

            return;
        }

        protected void temporaryDisconnectTimedOut(SdkGroupFSMContext context)
        {
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Default");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Default." +
                            "temporaryDisconnectTimedOut()");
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
                            "EXIT TRANSITION : SdkGroupMap.Default." +
                                "temporaryDisconnectTimedOut()");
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

    static final class SdkGroupMap_Disconnected
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_Disconnected(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Disconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Disconnected." +
                            "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
            }

            context.clearState();
            try
            {
                ctxt.setCurrentGroupInfoById(groupId);
                ctxt.resetTempDisconnectStateTransitionReason();
                ctxt.resetServerSuccessfulConnectionState();
                ctxt.resetMediaRetriesAdditionalInfo();
                ctxt.stopCurrentMediaSounds();
                ctxt.startManagingChannels();
                ctxt.prepareForDialSound();
                ctxt.startServerConnectOperation();
                ctxt.startDelayedConnectionTimer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Disconnected." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }
                context.setState(SdkGroupMap.DelayedConnection);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    static final class SdkGroupMap_DelayedConnection
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_DelayedConnection(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void entry(SdkGroupFSMContext context)
            {
                SdkGroupFSMProxy ctxt = context.getOwner();

                ctxt.notifyAboutMediaConnectingState();
                return;
            }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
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
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void connectionDelayEnded(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "connectionDelayEnded()");
                }

                context.clearState();
                try
                {
                    ctxt.receiveSIPAddress();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "connectionDelayEnded()");
                    }
                    context.setState(SdkGroupMap.ServerSIPAddressReceiving);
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
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "connectionDelayEnded()");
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
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "connectionDelayEnded()");
                    }
                    context.setState(SdkGroupMap.ServerSIPAddressReceiving);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }

                context.clearState();
                try
                {
                    ctxt.notifySessionOnDisconnectEventStarted();
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                    ctxt.unmuteMicAndNotify(nextGroupId);
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "disconnectWithNextGroupId(GroupId nextGroupId)");
                    }
                    context.setState(SdkGroupMap.Disconnecting);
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
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                    ctxt.unmuteMicAndNotify(nextGroupId);
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "disconnectWithNextGroupId(GroupId nextGroupId)");
                    }
                    context.setState(SdkGroupMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void establishConnectionToRealChannel(SdkGroupFSMContext context, boolean hasOtherUserForOpenAndLazyGroups)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.receiveSIPAddress();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                    }
                    context.setState(SdkGroupMap.ServerSIPAddressReceiving);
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
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                    }
                    context.setState(SdkGroupMap.ServerSIPAddressReceiving);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void serverConnected(SdkGroupFSMContext context, Map<String, Object> connectionInfo)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                            "serverConnected(Map<String, Object> connectionInfo)");
            }

            context.clearState();
            try
            {
                ctxt.updateConnectedGroupWithConnectionInfo(connectionInfo);
                ctxt.syncUserMutedState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                "serverConnected(Map<String, Object> connectionInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverConnectionFailed(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "serverConnectionFailed()");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.notifyClientOnSystemFailedGroupConnection();
                    ctxt.stopManagingChannels();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "serverConnectionFailed()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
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
                            "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                                "serverConnectionFailed()");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.notifyClientOnSystemFailedGroupConnection();
                    ctxt.stopManagingChannels();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                    "serverConnectionFailed()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.DelayedConnection");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.DelayedConnection." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setTempDisconnectStateTransitionReason(reason);
                ctxt.setPrevMediaStateInfo();
                ctxt.invalidateDelayedConnectionTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.cancelServerConnectOperationToGroup();
                ctxt.cancelReceiveSIPAddressOperation();
                ctxt.stopPlayingDialSound();
                ctxt.playTempDisconnectStartedMessage();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.DelayedConnection." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(SdkGroupMap.TemporaryDisconnected);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    static final class SdkGroupMap_ServerSIPAddressReceiving
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_ServerSIPAddressReceiving(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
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
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }

                context.clearState();
                try
                {
                    ctxt.notifySessionOnDisconnectEventStarted();
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                    ctxt.unmuteMicAndNotify(nextGroupId);
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "disconnectWithNextGroupId(GroupId nextGroupId)");
                    }
                    context.setState(SdkGroupMap.Disconnecting);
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
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                    ctxt.unmuteMicAndNotify(nextGroupId);
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "disconnectWithNextGroupId(GroupId nextGroupId)");
                    }
                    context.setState(SdkGroupMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void establishConnectionToRealChannel(SdkGroupFSMContext context, boolean hasOtherUserForOpenAndLazyGroups)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                            "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
            }

            context.clearState();
            try
            {
                ctxt.invalidateAutoDisconnectTimer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverConnected(SdkGroupFSMContext context, Map<String, Object> connectionInfo)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                            "serverConnected(Map<String, Object> connectionInfo)");
            }

            context.clearState();
            try
            {
                ctxt.updateConnectedGroupWithConnectionInfo(connectionInfo);
                ctxt.syncUserMutedState();
                ctxt.receiveSIPAddress();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                "serverConnected(Map<String, Object> connectionInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void serverConnectionFailed(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "serverConnectionFailed()");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.notifyClientOnSystemFailedGroupConnection();
                    ctxt.stopManagingChannels();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "serverConnectionFailed()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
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
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "serverConnectionFailed()");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.notifyClientOnSystemFailedGroupConnection();
                    ctxt.stopManagingChannels();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "serverConnectionFailed()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setTempDisconnectStateTransitionReason(reason);
                ctxt.setPrevMediaStateInfo();
                ctxt.invalidateDelayedConnectionTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.cancelServerConnectOperationToGroup();
                ctxt.cancelReceiveSIPAddressOperation();
                ctxt.stopPlayingDialSound();
                ctxt.playTempDisconnectStartedMessage();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(SdkGroupMap.TemporaryDisconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void sipAddressReceived(SdkGroupFSMContext context, Map<String, Object> sipResult)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                            "sipAddressReceived(Map<String, Object> sipResult)");
            }

            context.clearState();
            try
            {
                ctxt.updateGroupWithSipConnectData(sipResult);
                ctxt.connectToMediaChannel(ctxt.groupConnectData(), false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                "sipAddressReceived(Map<String, Object> sipResult)");
                }
                context.setState(SdkGroupMap.MediaChannelConnecting);
                context.getState().entry(context);
            }

            return;
        }

        protected void sipAddressReceivingFailed(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.ServerSIPAddressReceiving");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "sipAddressReceivingFailed()");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.notifyClientOnSystemFailedGroupConnection();
                    ctxt.stopManagingChannels();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "sipAddressReceivingFailed()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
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
                            "ENTER TRANSITION: SdkGroupMap.ServerSIPAddressReceiving." +
                                "sipAddressReceivingFailed()");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.updateDisconnectedGroup();
                    ctxt.notifyClientOnSystemFailedGroupConnection();
                    ctxt.stopManagingChannels();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.ServerSIPAddressReceiving." +
                                    "sipAddressReceivingFailed()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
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

    static final class SdkGroupMap_MediaChannelConnecting
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_MediaChannelConnecting(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.cancelConnectToMediaChannel();
                    ctxt.updateDisconnectedGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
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
                            "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.cancelConnectToMediaChannel();
                    ctxt.updateDisconnectedGroup();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                            "disconnectWithNextGroupId(GroupId nextGroupId)");
            }

            context.clearState();
            try
            {
                ctxt.notifySessionOnDisconnectEventStarted();
                ctxt.invalidateDelayedConnectionTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.cancelReceiveSIPAddressOperation();
                ctxt.stopPlayingDialSound();
                ctxt.cancelConnectToMediaChannel();
                ctxt.updateDisconnectedGroup();
                ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                ctxt.unmuteMicAndNotify(nextGroupId);
                ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }
                context.setState(SdkGroupMap.MediaChannelDisconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void establishConnectionToRealChannel(SdkGroupFSMContext context, boolean hasOtherUserForOpenAndLazyGroups)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                            "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
            }

            context.clearState();
            try
            {
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void mediaChannelConnected(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            if (ctxt.isUserAloneInGroup())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                                "mediaChannelConnected()");
                }

                context.clearState();
                try
                {
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.startPlayingDialSound();
                    ctxt.startAutoDisconnectTimer(true);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                    "mediaChannelConnected()");
                    }
                    context.setState(SdkGroupMap.Connected);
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
                            "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                                "mediaChannelConnected()");
                }

                context.clearState();
                try
                {
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopPlayingDialSound();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.playMediaOnSecondUserJoined();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                    "mediaChannelConnected()");
                    }
                    context.setState(SdkGroupMap.Connected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void mediaChannelDisconnected(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            if (ctxt.canStartMediaConnectionRetry())
            {
                SdkGroupFSMProxyState endState = context.getState();
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                                "mediaChannelDisconnected()");
                }

                context.clearState();
                try
                {
                    ctxt.incrementNumberOfMediaRetries();
                    ctxt.connectToMediaChannel(ctxt.groupConnectData(), false);
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                    "mediaChannelDisconnected()");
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
                            "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                                "mediaChannelDisconnected()");
                }

                context.clearState();
                try
                {
                    ctxt.notifyClientOnMediaWasBlockedOrFailed();
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.dropMediaChannel();
                    ctxt.updateDisconnectedGroup();
                    ctxt.stopManagingChannels();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                    ctxt.notifySystemOnMediaConnectionFailed();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                    "mediaChannelDisconnected()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void serverConnected(SdkGroupFSMContext context, Map<String, Object> connectionInfo)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                            "serverConnected(Map<String, Object> connectionInfo)");
            }

            context.clearState();
            try
            {
                ctxt.updateConnectedGroupWithConnectionInfo(connectionInfo);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                "serverConnected(Map<String, Object> connectionInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelConnecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelConnecting." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setTempDisconnectStateTransitionReason(reason);
                ctxt.setPrevMediaStateInfo();
                ctxt.invalidateDelayedConnectionTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.cancelServerConnectOperationToGroup();
                ctxt.cancelReceiveSIPAddressOperation();
                ctxt.stopPlayingDialSound();
                ctxt.dropMediaChannelOnTemporaryDisconnect();
                ctxt.playTempDisconnectStartedMessage();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelConnecting." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(SdkGroupMap.TemporaryDisconnected);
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
     * The entry actions run after the state is set, so the components notified can read
     * the connection state without waiting for the transition to end.
     */
    static final class SdkGroupMap_Connected
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_Connected(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void entry(SdkGroupFSMContext context)
            {
                SdkGroupFSMProxy ctxt = context.getOwner();

                ctxt.notifyAboutConnectedState(!ctxt.latestUserAloneResult());
                ctxt.startConnectedTimeCounter();
                return;
            }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            if (ctxt.isUserServerConnected())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.Connected." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.dropMediaChannel();
                    ctxt.updateDisconnectedGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.Connected." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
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
                            "ENTER TRANSITION: SdkGroupMap.Connected." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }

                context.clearState();
                try
                {
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.dropMediaChannel();
                    ctxt.updateDisconnectedGroup();
                    ctxt.cancelServerConnectOperationToGroup();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                    ctxt.setCurrentGroupInfoById(groupId);
                    ctxt.resetTempDisconnectStateTransitionReason();
                    ctxt.resetServerSuccessfulConnectionState();
                    ctxt.resetMediaRetriesAdditionalInfo();
                    ctxt.stopCurrentMediaSounds();
                    ctxt.startManagingChannels();
                    ctxt.prepareForDialSound();
                    ctxt.startServerConnectOperation();
                    ctxt.startDelayedConnectionTimer();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.Connected." +
                                    "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                    }
                    context.setState(SdkGroupMap.DelayedConnection);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void disconnectRealChannel(SdkGroupFSMContext context, boolean isLastInGroupUpdate)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Connected." +
                            "disconnectRealChannel(boolean isLastInGroupUpdate)");
            }

            context.clearState();
            try
            {
                ctxt.startLeftAloneAutoDisconnectTimer(isLastInGroupUpdate);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Connected." +
                                "disconnectRealChannel(boolean isLastInGroupUpdate)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Connected." +
                            "disconnectWithNextGroupId(GroupId nextGroupId)");
            }

            context.clearState();
            try
            {
                ctxt.notifySessionOnDisconnectEventStarted();
                ctxt.invalidateDelayedConnectionTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.cancelReceiveSIPAddressOperation();
                ctxt.stopPlayingDialSound();
                ctxt.dropMediaChannel();
                ctxt.updateDisconnectedGroup();
                ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                ctxt.unmuteMicAndNotify(nextGroupId);
                ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Connected." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }
                context.setState(SdkGroupMap.MediaChannelDisconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void establishConnectionToRealChannel(SdkGroupFSMContext context, boolean hasOtherUserForOpenAndLazyGroups)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Connected." +
                            "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
            }

            context.clearState();
            try
            {
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.stopPlayingDialSound();
                ctxt.playMediaOnSecondUserJoined();
                ctxt.startConnectedTimeCounter();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Connected." +
                                "establishConnectionToRealChannel(boolean hasOtherUserForOpenAndLazyGroups)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void mediaChannelDisconnected(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            if (ctxt.canStartMediaConnectionRetry())
            {
                context.getState().exit(context);
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "ENTER TRANSITION: SdkGroupMap.Connected." +
                                "mediaChannelDisconnected()");
                }

                context.clearState();
                try
                {
                    ctxt.incrementNumberOfMediaRetries();
                    ctxt.connectToMediaChannel(ctxt.groupConnectData(), false);
                    ctxt.notifyAboutMediaConnectingState();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.Connected." +
                                    "mediaChannelDisconnected()");
                    }
                    context.setState(SdkGroupMap.MediaChannelConnecting);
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
                            "ENTER TRANSITION: SdkGroupMap.Connected." +
                                "mediaChannelDisconnected()");
                }

                context.clearState();
                try
                {
                    ctxt.notifyClientOnMediaWasBlockedOrFailed();
                    ctxt.invalidateDelayedConnectionTimer();
                    ctxt.invalidateAutoDisconnectTimer();
                    ctxt.invalidateLeftAloneAutoDisconnectTimer();
                    ctxt.cancelReceiveSIPAddressOperation();
                    ctxt.stopPlayingDialSound();
                    ctxt.dropMediaChannel();
                    ctxt.updateDisconnectedGroup();
                    ctxt.stopManagingChannels();
                    ctxt.resetAllAdditionalInfoOnFullyDisconnected(false);
                    ctxt.startServerDisconnectOperation();
                    ctxt.notifySystemOnMediaConnectionFailed();
                }
                finally
                {
                    if (context.getDebugFlag() == true)
                    {
                        context.
                            getDebugStream().println(
                                "EXIT TRANSITION : SdkGroupMap.Connected." +
                                    "mediaChannelDisconnected()");
                    }
                    context.setState(SdkGroupMap.Disconnected);
                    context.getState().entry(context);
                }
            }

            return;
        }

        protected void serverConnected(SdkGroupFSMContext context, Map<String, Object> connectionInfo)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Connected." +
                            "serverConnected(Map<String, Object> connectionInfo)");
            }

            context.clearState();
            try
            {
                ctxt.updateConnectedGroupWithConnectionInfo(connectionInfo);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Connected." +
                                "serverConnected(Map<String, Object> connectionInfo)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Connected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Connected." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setTempDisconnectStateTransitionReason(reason);
                ctxt.setPrevMediaStateInfo();
                ctxt.invalidateDelayedConnectionTimer();
                ctxt.invalidateAutoDisconnectTimer();
                ctxt.invalidateLeftAloneAutoDisconnectTimer();
                ctxt.cancelServerConnectOperationToGroup();
                ctxt.cancelReceiveSIPAddressOperation();
                ctxt.stopPlayingDialSound();
                ctxt.dropMediaChannelOnTemporaryDisconnect();
                ctxt.playTempDisconnectStartedMessage();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Connected." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(SdkGroupMap.TemporaryDisconnected);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    static final class SdkGroupMap_Disconnecting
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_Disconnecting(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Disconnecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Disconnecting." +
                            "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
            }

            context.clearState();
            try
            {
                ctxt.notifySessionOnDisconnectEventSucceeded();
                ctxt.setCurrentGroupInfoById(groupId);
                ctxt.resetTempDisconnectStateTransitionReason();
                ctxt.resetServerSuccessfulConnectionState();
                ctxt.resetMediaRetriesAdditionalInfo();
                ctxt.stopCurrentMediaSounds();
                ctxt.startManagingChannels();
                ctxt.prepareForDialSound();
                ctxt.startServerConnectOperation();
                ctxt.startDelayedConnectionTimer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Disconnecting." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }
                context.setState(SdkGroupMap.DelayedConnection);
                context.getState().entry(context);
            }

            return;
        }

        protected void serverDisconnected(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Disconnecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Disconnecting." +
                            "serverDisconnected()");
            }

            context.clearState();
            try
            {
                ctxt.notifySessionOnDisconnectEventSucceeded();
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Disconnecting." +
                                "serverDisconnected()");
                }
                context.setState(SdkGroupMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void serverDisconnectionFailed(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Disconnecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Disconnecting." +
                            "serverDisconnectionFailed()");
            }

            context.clearState();
            try
            {
                ctxt.notifySessionOnDisconnectEventFailed();
                ctxt.notifyClientOnSystemFailedOnGroupDisconnect();
                ctxt.markTaskAsEnded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Disconnecting." +
                                "serverDisconnectionFailed()");
                }
                context.setState(SdkGroupMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.Disconnecting");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.Disconnecting." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.cancelServerDisconnectOperationToGroup();
                ctxt.notifySessionOnDisconnectEventSucceeded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.Disconnecting." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(SdkGroupMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    static final class SdkGroupMap_MediaChannelDisconnected
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_MediaChannelDisconnected(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelDisconnected." +
                            "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
            }

            context.clearState();
            try
            {
                ctxt.startServerDisconnectOperation();
                ctxt.notifySessionOnDisconnectEventSucceeded();
                ctxt.setCurrentGroupInfoById(groupId);
                ctxt.resetTempDisconnectStateTransitionReason();
                ctxt.resetServerSuccessfulConnectionState();
                ctxt.resetMediaRetriesAdditionalInfo();
                ctxt.stopCurrentMediaSounds();
                ctxt.startManagingChannels();
                ctxt.prepareForDialSound();
                ctxt.startServerConnectOperation();
                ctxt.startDelayedConnectionTimer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelDisconnected." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }
                context.setState(SdkGroupMap.DelayedConnection);
                context.getState().entry(context);
            }

            return;
        }

        protected void mediaChannelDisconnected(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelDisconnected." +
                            "mediaChannelDisconnected()");
            }

            context.clearState();
            try
            {
                ctxt.startServerDisconnectOperation();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelDisconnected." +
                                "mediaChannelDisconnected()");
                }
                context.setState(SdkGroupMap.Disconnecting);
                context.getState().entry(context);
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.MediaChannelDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.MediaChannelDisconnected." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.notifySessionOnDisconnectEventSucceeded();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.MediaChannelDisconnected." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(SdkGroupMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

    static final class SdkGroupMap_TemporaryDisconnected
    extends SdkGroupMap_Default
    {
        //-----------------------------------------------------------
        // Member methods.
        //

        private SdkGroupMap_TemporaryDisconnected(String name, int id)
        {
            super(name, id);

            return;
        }

        protected void entry(SdkGroupFSMContext context)
            {
                SdkGroupFSMProxy ctxt = context.getOwner();

                ctxt.notifyAboutTemporaryDisconnectedStateAndStartTimer();
                return;
            }

        protected void connectToGroup(SdkGroupFSMContext context, GroupId groupId, Map<String, Object> connectData)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.TemporaryDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.TemporaryDisconnected." +
                            "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
            }

            context.clearState();
            try
            {
                ctxt.invalidateTemporaryDisconnectTimer();
                ctxt.updateDisconnectedGroup();
                ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
                ctxt.setCurrentGroupInfoById(groupId);
                ctxt.resetTempDisconnectStateTransitionReason();
                ctxt.resetServerSuccessfulConnectionState();
                ctxt.resetMediaRetriesAdditionalInfo();
                ctxt.stopCurrentMediaSounds();
                ctxt.startManagingChannels();
                ctxt.prepareForDialSound();
                ctxt.startServerConnectOperation();
                ctxt.startDelayedConnectionTimer();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.TemporaryDisconnected." +
                                "connectToGroup(GroupId groupId, Map<String, Object> connectData)");
                }
                context.setState(SdkGroupMap.DelayedConnection);
                context.getState().entry(context);
            }

            return;
        }

        protected void disconnectWithNextGroupId(SdkGroupFSMContext context, GroupId nextGroupId)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.TemporaryDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.TemporaryDisconnected." +
                            "disconnectWithNextGroupId(GroupId nextGroupId)");
            }

            context.clearState();
            try
            {
                ctxt.invalidateTemporaryDisconnectTimer();
                ctxt.updateDisconnectedGroup();
                ctxt.playMediaOnDisconnectToGroup(nextGroupId);
                ctxt.unmuteMicAndNotify(nextGroupId);
                ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.TemporaryDisconnected." +
                                "disconnectWithNextGroupId(GroupId nextGroupId)");
                }
                context.setState(SdkGroupMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        protected void reconnect(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.TemporaryDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.TemporaryDisconnected." +
                            "reconnect()");
            }

            context.clearState();
            try
            {
                ctxt.invalidateTemporaryDisconnectTimer();
                ctxt.setReconnectingState();
                ctxt.resetServerSuccessfulConnectionState();
                ctxt.resetMediaRetriesAdditionalInfo();
                ctxt.playTempDisconnectReconnectingMessage();
                ctxt.startServerConnectOperation();
                ctxt.notifyAboutMediaConnectingState();
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.TemporaryDisconnected." +
                                "reconnect()");
                }
                context.setState(SdkGroupMap.ServerSIPAddressReceiving);
                context.getState().entry(context);
            }

            return;
        }

        protected void sessionTemporaryDisconnected(SdkGroupFSMContext context, Group.ConnectionStateTransitionReason reason)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.TemporaryDisconnected");
            }

            SdkGroupFSMProxyState endState = context.getState();
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.TemporaryDisconnected." +
                            "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
            }

            context.clearState();
            try
            {
                ctxt.setTempDisconnectStateTransitionReason(reason);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.TemporaryDisconnected." +
                                "sessionTemporaryDisconnected(Group.ConnectionStateTransitionReason reason)");
                }
                context.setState(endState);
            }

            return;
        }

        protected void temporaryDisconnectTimedOut(SdkGroupFSMContext context)
        {
            SdkGroupFSMProxy ctxt = context.getOwner();

            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "LEAVING STATE   : SdkGroupMap.TemporaryDisconnected");
            }

            context.getState().exit(context);
            if (context.getDebugFlag() == true)
            {
                context.
                    getDebugStream().println(
                        "ENTER TRANSITION: SdkGroupMap.TemporaryDisconnected." +
                            "temporaryDisconnectTimedOut()");
            }

            context.clearState();
            try
            {
                ctxt.notifyAboutTemporaryDisconnectTimedOut();
                ctxt.playTempDisconnectTimeoutMessage();
                ctxt.updateDisconnectedGroup();
                ctxt.resetAllAdditionalInfoOnFullyDisconnected(true);
            }
            finally
            {
                if (context.getDebugFlag() == true)
                {
                    context.
                        getDebugStream().println(
                            "EXIT TRANSITION : SdkGroupMap.TemporaryDisconnected." +
                                "temporaryDisconnectTimedOut()");
                }
                context.setState(SdkGroupMap.Disconnected);
                context.getState().entry(context);
            }

            return;
        }

        //-----------------------------------------------------------
        // Member data.
        //

        private static final long serialVersionUID = 1L;
    }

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
                mStateStack.add(
                    i,
                    _States[istream.readInt()]);
            }
        }

        mState = _States[istream.readInt()];

        return;
    }
}
