/*
 * Bridges SDK group events to the groups-list UI and keeps the shared group state in
 * App.preferenceManager current. PureMVC delivers the notifications named in
 * listNotificationInterests to handleNotification, which reposts each one to the main-thread
 * handler. handleNotificationImpl then dispatches by notification name and, for some names, by
 * notification type. Most handlers first write the top group, stored group list, connection state
 * or keep-alive flag to the preference manager, and then pass the event to every registered
 * IGroupsListFullInterface listener through notifyListeners, so listeners can read the new values
 * back. This object is also passed as the listener to
 * CoreMediaShareMediator.detectChangesAndNotifyListener, and its media-share callbacks relay those
 * changes to the same listeners.
 */
package co.pridania.thebudapp.api.mediators.core;

import co.pridania.thebudapp.api.interfaces.IGroupsListCallback;
import co.pridania.thebudapp.api.mediators.NotifyingMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.interfaces.IGroupsListFullInterface;
import co.pridania.thebudapp.ui.interfaces.IGroupsListMediatorExtension;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SwitchGroupActionData;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * A CoreProgressMediator whose listeners are IGroupsListFullInterface views. It implements much of
 * the same callback set itself, and most of those methods forward the call to each listener
 * through notifyListeners.
 */
public class CoreGroupsMediator
        extends CoreProgressMediator<IGroupsListFullInterface>
        implements IGroupsListMediatorExtension, IGroupsListCallback, OnMediaShareStateChangedListener
{
    private static final Logger LOGGER = new Logger(Logger.getLogTag(CoreGroupsMediator.class));

    private boolean mIsFullRefreshNeeded;

    /**
     * The name is the key PureMVC uses to look a mediator up, in the same way stopPhotoSharing
     * fetches the media-share mediator by name.
     */
    public CoreGroupsMediator(String mediatorName)
    {
        super(mediatorName);
    }

    /**
     * PureMVC reads this list when the mediator is registered, and only these names reach
     * handleNotification. Each string must match a case label in handleNotificationImpl character
     * for character. A name listed here without a matching case is delivered and then ignored by
     * the switch.
     */
    @Override
    public String[] listNotificationInterests()
    {
        return new String[]
                {
                        "SdkGroupConnectionStateUpdated",
                        "SdkGroupsRealTimeUpdated",

                        "SdkRequestErrorNoNetwork",
                        "SdkRequestErrorServiceUnreachable",
                        "SdkGroupConnectError",
                        "SdkGroupDisconnectError",

                        "SdkMediaConnectionTimedOut",
                        "SdkMediaMicStateChanged",

                        "SdkGroupCurrentUserStateUpdated",
                        "SdkUserLeftAloneOnSomeoneGotPhoneCall",
                        "SdkSecondUserJoinedGroupCall",
                        "SdkUserSessionFullyEstablished",
                        "SdkGroupMissedMessagesMetadataUpdate",
                        "SdkGroupUpdated",
                        "SdkGroupListPaginationError"
                };
    }

    @Override
    public void handleNotification(final INotification notification)
    {
        Utils.MVC_TRACE_LOGGER.d("handleNotification " + notification.getName() + " " + notification.hashCode());
        // The work is posted to the inherited main-thread handler so that all state changes and
        // listener calls below run on that thread, whatever thread the facade sent the
        // notification from.
        mMainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleNotificationImpl(notification);
                    }
                }
        );
    }

    /**
     * Runs on the main thread through handleNotification. The unchecked cast applies to the
     * SdkGroupsRealTimeUpdated body, which is treated as a List of SdkGroup; a body that is not a
     * List fails with ClassCastException at the cast.
     */
    @SuppressWarnings("unchecked")
    public void handleNotificationImpl(final INotification notification)
    {
        String notificationName = notification.getName();
        String notificationType = notification.getType();
        Utils.MVC_TRACE_LOGGER.d("handleNotificationImpl " + notificationName + " " + notification.hashCode());
        switch(notificationName)
        {
            case "SdkGroupsRealTimeUpdated":
            {
                // The body is copied into a LinkedList so the handler works on its own list rather
                // than on the notification body. The ListIterator only reads from it and removes
                // nothing.
                List<SdkGroup> changedGroups = new LinkedList<>((List<SdkGroup>) notification.getBody());

                ListIterator<SdkGroup> changedGroupsIterator = changedGroups.listIterator();
                while(changedGroupsIterator.hasNext())
                {
                    SdkGroup changedGroup = changedGroupsIterator.next();

                    // The top group is read fresh on every pass, so if an earlier element replaced
                    // it, later comparisons use the stored new group. The previous value is kept
                    // in topGroup for the comparison below.
                    SdkGroup topGroup = App.preferenceManager.getTopGroup();
                    GroupId topGroupId = topGroup.getGroup().getGroupId();
                    if(changedGroup.getGroup().getGroupId().equals(topGroupId))
                    {
                        // top group was updated
                        Utils.TRACE_LOGGER.d("real-time update for top group");
                        // Order matters here: topGroup still holds the previous snapshot while the
                        // store is updated. That lets detectChangesAndNotifyListener receive old
                        // and new versions side by side, with this mediator passed as the listener
                        // for the outcome.
                        App.preferenceManager.setTopGroup(changedGroup);
                        onTopGroupUpdated(changedGroup);
                        CoreMediaShareMediator.detectChangesAndNotifyListener(topGroup, changedGroup, this);
                    }
                }

                // An empty body skips both the store update and the listener refresh.
                if(!changedGroups.isEmpty())
                {
                    // With the new-connections type, the changed groups are moved to the front and
                    // the whole stored list is then re-sorted by SdkGroup.sortedGroups, and
                    // listeners are told to resort. Any other type keeps the move-to-front order
                    // and asks for no resort.
                    if("SdkGroupsRealTimeNewConnectionsType".equals(notificationType))
                    // needed to check if the user connected/disconnected
                    {
                        Utils.TRACE_LOGGER.d("handleNotification for new online users");

                        applyChanges(changedGroups);

                        List<SdkGroup> sortedGroups = SdkGroup.sortedGroups(App.preferenceManager.getGroupsList());
                        App.preferenceManager.setGroupsList(sortedGroups);

                        refreshChangedGroups(changedGroups, true);
                    }
                    else
                    {
                        Utils.TRACE_LOGGER.d("handleNotification for users disconnected");
                        applyChanges(changedGroups);

                        refreshChangedGroups(changedGroups, false);
                    }

                }
                break;
            }
            case "SdkGroupConnectionStateUpdated":
            {
                SdkGroupUpdate sdkGroupUpdate = (SdkGroupUpdate)notification.getBody();
                Group.ConnectionState connectionState = sdkGroupUpdate.getConnectionState();
                mLogger.d("switching to connection state = " + connectionState);
                mLogger.d("group name is = " + sdkGroupUpdate.getSdkGroup().getGroup().getName());
                // Five states count as connected for listeners. DISCONNECTED and the two temporary
                // states have their own handlers. Any other state value matches no case and is
                // ignored, because this switch has no default.
                switch(connectionState)
                {
                    case CONNECTED:
                    case DELAYED_CONNECTION:
                    case SERVER_CONNECTING:
                    case SERVER_CONNECTED:
                    case MEDIA_CONNECTING:
                    {
                        onConnectedToGroup(sdkGroupUpdate);
                        break;
                    }
                    case DISCONNECTED:
                    {
                        onDisconnectedFromGroup(sdkGroupUpdate);
                        break;
                    }
                    case TEMPORARY_DISCONNECTED:
                    {
                        onTemporaryDisconnected(sdkGroupUpdate);
                        break;
                    }
                    case TEMPORARY_RECONNECTING:
                    {
                        onTemporaryReconnecting(sdkGroupUpdate);
                        break;
                    }
                }

                break;
            }
            case "SdkRequestErrorNoNetwork":
            case "SdkRequestErrorServiceUnreachable":
            {
                // Both network error names share one path: the SdkErrorMessage body is shown
                // through showNetworkErrorMessageFromError.
                showNetworkErrorMessageFromError((SdkErrorMessage)notification.getBody());
                break;
            }


            case "SdkGroupConnectError":
            {
                // The notification type chooses what is reported. Whichever branch runs, the
                // mediator then falls back to the silence group.
                switch(notificationType)
                {
                    case "SdkUserRemovedFromThisGroupErrorType":
                    {
                        onUserWasRemovedFromGroup();
                        break;
                    }
                    case "SdkGroupNotFoundErrorType":
                    {
                        onGroupNotFoundError();
                        break;
                    }
                    case "SdkOngoingPhoneCallErrorType":
                    {
                        showMessage("Can't make Bud calls when phone call is ongoing");
                        break;
                    }
                    default:
                    {
                        showNetworkErrorMessageFromError((SdkErrorMessage) notification.getBody());
                        // Tells listeners the network is off; the SdkUserSessionFullyEstablished
                        // case turns it back on.
                        isNetworkEnabled(false);
                        break;
                    }
                }

                // Runs after every branch above, so a failed connect always ends in
                // switchToSilence, which sends a disconnect request unless the top group is
                // already the silence group.
                switchToSilence();
                break;
            }

            case "SdkGroupDisconnectError":
            {
                // The failure is reported through actionDoneWithError only; the stored connection
                // state is left as it is.
                actionDoneWithError("Can't disconnect");
                break;
            }

            case "SdkMediaConnectionTimedOut":
            {
                showMessage("Audio connection seems to be blocked. Please retry using a different network");
                // As with a connect error, a media timeout shows its message first and then
                // switches to the silence group.
                switchToSilence();
                break;
            }

            case "SdkMediaMicStateChanged":
            {
                // The body is a Boolean that is unboxed to the mic flag, so a null body would
                // throw at unboxing.
                onMicStateChanged((Boolean) notification.getBody());
                break;
            }

            case "SdkGroupCurrentUserStateUpdated":
            {
                SdkGroup changedGroup = (SdkGroup) notification.getBody();

                // Applies the same top-group check as the real-time case, but to a single group
                // and without the media-share comparison.
                SdkGroup topGroup = App.preferenceManager.getTopGroup();
                GroupId topGroupId = topGroup.getGroup().getGroupId();
                if(changedGroup.getGroup().getGroupId().equals(topGroupId))
                {
                    // top group was updated
                    App.preferenceManager.setTopGroup(changedGroup);
                    onTopGroupUpdated(changedGroup);
                }

                break;
            }

            case "SdkUserLeftAloneOnSomeoneGotPhoneCall":
            {
                String name = (String)notification.getBody();
                // Only the first whitespace-separated word is passed on, so a body of " Ann Lee "
                // gives "Ann". The array is final so the anonymous sender can capture it.
                final String[] splited = name.trim().split("\\s+");
                notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
                {
                    @Override
                    public void sendCallback(IGroupsListFullInterface listener)
                    {
                        listener.onUserLeftAloneChanged(true, splited[0]);
                    }
                });
                break;
            }

            case "SdkSecondUserJoinedGroupCall":
            {
                notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
                {
                    @Override
                    public void sendCallback(IGroupsListFullInterface listener)
                    {
                        // Counterpart of the case above: false with a null name clears the alone
                        // state on listeners.
                        listener.onUserLeftAloneChanged(false, null);
                    }
                });
                break;
            }

            case "SdkUserSessionFullyEstablished":
            {
                // A fully established session clears any shown notification and re-enables the
                // network flag that the connect-error default set to false.
                hideNotification();
                isNetworkEnabled(true);
                break;
            }

            case "SdkGroupMissedMessagesMetadataUpdate":
            {
                // Missed-message metadata arrives as a plain Group, so the Group overload of
                // onGroupUpdated is chosen at compile time. The SdkGroupUpdated case below uses
                // the SdkGroup overload.
                Group group = (Group)notification.getBody();
                onGroupUpdated(group);
                break;
            }

            case "SdkGroupUpdated":
            {
                SdkGroup group = (SdkGroup)notification.getBody();
                onGroupUpdated(group);
                break;
            }
            
            case "SdkGroupListPaginationError":
            {
                // A failed page of the group list is reported to listeners only; the stored list
                // is not changed.
                onLoadGroupFail();
                break;
            }
        }
    }

    /**
     * Receives media-share changes for the top group once this mediator has been handed to
     * CoreMediaShareMediator.detectChangesAndNotifyListener. Both the previous and current flags
     * are passed on, so listeners can tell a start from a stop.
     */
    @Override
    public void onTopGroupPhotoShareStateChange(final boolean wasSharingPhoto, final boolean isSharingPhoto)
    {
        mLogger.d("onTopGroupPhotoShareStateChange, now " + (isSharingPhoto ? "" : "not ") + "sharing");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTopGroupPhotoShareStateChange(wasSharingPhoto, isSharingPhoto);
            }
        });
    }

    /**
     * Pause and resume are reported separately from video start and stop, with the previous and
     * current paused flags.
     */
    @Override
    public void onTopGroupVideoSharePauseResume(final boolean wasPaused, final boolean isPaused)
    {
        mLogger.d("onTopGroupVideoSharePauseResume, now " + (isPaused ? "" : "not ") + "sharing");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTopGroupVideoSharePauseResume(wasPaused, isPaused);
            }
        });
    }

    @Override
    public void onTopGroupVideoShareStateChange(final boolean wasSharingVideo, final boolean isSharingVideo)
    {
        mLogger.d("onTopGroupVideoShareStateChange, now " + (isSharingVideo ? "" : "not ") + "sharing");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTopGroupVideoShareStateChange(wasSharingVideo, isSharingVideo);
            }
        });
    }

    /**
     * Reached from the SdkMediaMicStateChanged case; listeners get only the new mic state.
     */
    @Override
    public void onMicStateChanged(final boolean isMicEnabled)
    {
        mLogger.d("onMicStateChanged");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onMicStateChanged(isMicEnabled);
            }
        });
    }

    /**
     * Does nothing; the left-alone notifications are sent to listeners directly from
     * handleNotificationImpl.
     */
    @Override
    public void onUserLeftAloneChanged(final boolean isAlone, final String name)
    {
    }

    /**
     * Triggered by a connect error of type SdkUserRemovedFromThisGroupErrorType, after which the
     * handler also switches to silence.
     */
    @Override
    public void onUserWasRemovedFromGroup()
    {
        mLogger.d("onUserWasRemovedFromGroup");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onUserWasRemovedFromGroup();
            }
        });
    }

    @Override
    public void onGroupNotFoundError()
    {
        mLogger.d("onGroupNotFoundError");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onGroupNotFoundError();
            }
        });
    }

    /**
     * Stores the group as the top group before notifying, so a listener that reads
     * App.preferenceManager.getTopGroup sees the same group it was handed.
     */
    @Override
    public void onTopGroupUpdated(final SdkGroup topGroup)
    {
        mLogger.d("onTopGroupUpdated-" + topGroup.getGroup().getName());
        App.preferenceManager.setTopGroup(topGroup);
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTopGroupUpdated(topGroup);
            }
        });
    }

    // moves every changed group that is already in the stored list to its front
    public static void applyChanges(List<SdkGroup> changedGroups)
    {
        new LinkedList<>(App.preferenceManager.getGroupsList());
        // The list from the preference manager is edited in place and written back at the end.
        // Each changed group that equals a stored entry is put at index 0 in its place, so later
        // changes end up ahead of earlier ones. For example, a stored list [X, A, B] with changes
        // [A, B] becomes [A, X, B] and then [B, A, X].
        List<SdkGroup> sdkGroups = App.preferenceManager.getGroupsList();

        for (SdkGroup group : changedGroups)
        {
            int index = sdkGroups.indexOf(group);
            // A changed group that is absent from the stored list is only logged. remove then
            // returns false and nothing is added, so this method never inserts new groups.
            if(index == -1)
            {
                Utils.TRACE_LOGGER.d("changed groups = ");
                Utils.TRACE_LOGGER.d(changedGroups.toString());
            }
            if (sdkGroups.remove(group))
            {
                sdkGroups.add(0, group);
            }
        }
        App.preferenceManager.setGroupsList(sdkGroups);
    }


    @Override
    public void cancelListingGroups()
    {
        Utils.TRACE_LOGGER.w("cancelListingGroups");
        // Relays the cancel to listeners; nothing is stored.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface groupsListMediator)
            {
                groupsListMediator.cancelListingGroups();
            }
        });
    }

    @Override
    public void setGroups(List<SdkGroup> sdkGroups)
    {
        Utils.MVC_TRACE_LOGGER.d("GroupsListMediator setGroups");
        // The list is stored before listeners hear of it, so getGroups already returns it while
        // onGroupsSet runs.
        App.preferenceManager.setGroupsList(sdkGroups);
        onGroupsSet(sdkGroups);
    }

    @Override
    public List<SdkGroup> getGroups()
    {
        Utils.MVC_TRACE_LOGGER.d("GroupsListMediator getGroups");
        // Reads straight from the preference manager, so it reflects whatever applyChanges,
        // setGroups or onFullDumpAcquired last wrote.
        return App.preferenceManager.getGroupsList();
    }

    @Override
    public void refreshGroupsList()
    {
        // Only logs, at error level; no refresh happens and no listener is notified.
        Utils.TRACE_LOGGER.e("refreshGroupsList");
    }

    @Override
    public void onGroupsSet(final List<SdkGroup> sdkGroups)
    {
        mLogger.d("onGroupsSet");
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onGroupsSet(sdkGroups);
            }
        });
    }

    @Override
    public void onFullDumpAcquired(final SdkGroupsUpdate sdkGroupsUpdate)
    {
        mLogger.d("onFullDumpAcquired");
        // A full dump replaces the stored connection state and group list outright, unlike the
        // reorder in applyChanges. Both are written before listeners run.
        App.preferenceManager.setConnectionState(sdkGroupsUpdate.getConnectionState());
        App.preferenceManager.setGroupsList(sdkGroupsUpdate.getGroups());

        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onFullDumpAcquired(sdkGroupsUpdate);
            }
        });
    }

    @Override
    public void refreshChangedGroups(final List<SdkGroup> changedGroups, final boolean isResortingNeeded)
    {
        mLogger.d("refreshChangedGroups");

        // Does not touch the store: the real-time case applies and sorts the changes first, and
        // isResortingNeeded tells listeners whether the order may have moved.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.refreshChangedGroups(changedGroups, isResortingNeeded);
            }
        });
    }

    @Override
    public void onConnectedToGroup(final SdkGroupUpdate sdkGroupUpdate)
    {
        final SdkGroup sdkGroup = sdkGroupUpdate.getSdkGroup();
        mLogger.d("onConnectedToGroup " + sdkGroup.getGroup().getName());
        // Every connected-like state, including the connecting ones, makes this group the top
        // group and turns keep-alive on. onDisconnectedFromGroup and switchToSilence turn
        // keep-alive off again.
        App.preferenceManager.setConnectionState(sdkGroupUpdate.getConnectionState());
        App.preferenceManager.setTopGroup(sdkGroup);
        App.preferenceManager.setKeepAlive(true);

        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onConnectedToGroup(sdkGroupUpdate);
            }
        });
    }

    @Override
    public void onDisconnectedFromGroup(final SdkGroupUpdate sdkGroupUpdate)
    {
        mLogger.d("onDisconnectedFromGroup " + sdkGroupUpdate.getSdkGroup().getGroup().getName());
        List<SdkGroup> sdkGroups = App.preferenceManager.getGroupsList();

        GroupId disconnectedGroupId = sdkGroupUpdate.getSdkGroup().getGroup().getGroupId();
        SdkGroup topGroup = App.preferenceManager.getTopGroup();
        // Only a disconnect from the current top group stops photo sharing, marks the state
        // DISCONNECTED, clears keep-alive and makes listeners show silence. The top group itself
        // stays stored.
        if(topGroup.getGroup().getGroupId().equals(disconnectedGroupId))
        {
            stopPhotoSharing();

            App.preferenceManager.setConnectionState(Group.ConnectionState.DISCONNECTED);
            App.preferenceManager.setKeepAlive(false);

            applyChanges(sdkGroups);

            notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
            {
                @Override
                public void sendCallback(IGroupsListFullInterface listener)
                {
                    // Listeners are told directly rather than through this.switchToSilence, so no
                    // further StartGroupDisconnect is sent for a group that is already
                    // disconnected.
                    listener.switchToSilence();
                }
            });
        }
        else
        {
            for(SdkGroup sdkGroup : sdkGroups)
            {
                GroupId groupId = sdkGroup.getGroup().getGroupId();
                if(groupId.equals(disconnectedGroupId))
                {
                    // disconnected from non top group. Need to remove current user from online list as server can`t help.
                    sdkGroup.getOnlineUserIds().remove(App.preferenceManager.getCurrentUser().getUserId());
                    // Only the first group with a matching id is edited. The change is made on the
                    // stored group object, and the list is not written back in this branch.
                    break;
                }
            }
        }

        // Sent for every disconnect, whether or not it was the top group, after the branch above
        // has updated the store.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onDisconnectedFromGroup(sdkGroupUpdate);
            }
        });
    }



    /**
     * Set and read only through this accessor pair; no handler in this class changes the flag.
     */
    public boolean isFullRefreshNeeded()
    {
        return mIsFullRefreshNeeded;
    }

    public void setFullRefreshNeeded(boolean isFullRefreshNeeded)
    {
        mIsFullRefreshNeeded = isFullRefreshNeeded;
    }

    private void stopPhotoSharing()
    {
        // Looks up the media-share mediator by its registered name and casts it, so that mediator
        // must be registered under exactly this name.
        CoreMediaShareMediator mediaShareMediator = (CoreMediaShareMediator) getFacade().retrieveMediator("MediaShareMediator");
        mediaShareMediator.stopSharing();
    }

    @Override
    public void switchToSilence()
    {
        final SdkGroup connectedGroup = App.preferenceManager.getTopGroup();
        mLogger.d("switchToSilence, top group is " + connectedGroup.getGroup().getName());

        // Nothing is sent when the top group is already the silence group.
        if(!connectedGroup.isSilenceGroup())
        {
            // The request names both the group to leave and GroupId.SILENCE as the group to join.
            final SwitchGroupActionData switchGroupActionData = new SwitchGroupActionData();
            switchGroupActionData.setDisconnectGroupId(connectedGroup.getGroup().getGroupId());
            switchGroupActionData.setConnectGroupId(GroupId.SILENCE);

            // Setting the state to DISCONNECTED, sending StartGroupDisconnect and clearing
            // keep-alive are done together in one task posted to the main-thread handler.
            mMainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    App.preferenceManager.setConnectionState(Group.ConnectionState.DISCONNECTED);
                    getFacade().sendNotification("StartGroupDisconnect", switchGroupActionData);
                    App.preferenceManager.setKeepAlive(false);
                }
            });


        }

        // Listeners are told in every case, including when no switch was requested.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.switchToSilence();
            }
        });
    }

    @Override
    public void onTemporaryDisconnected(final SdkGroupUpdate sdkGroupUpdate)
    {
        // The temporary state is stored before listeners are called, so anything reading the
        // connection state during the callbacks sees it.
        App.preferenceManager.setConnectionState(sdkGroupUpdate.getConnectionState());

        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTemporaryDisconnected(sdkGroupUpdate);
            }
        });
    }

    @Override
    public void onTemporaryReconnecting(final SdkGroupUpdate sdkGroupUpdate)
    {
        App.preferenceManager.setConnectionState(sdkGroupUpdate.getConnectionState());

        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTemporaryReconnecting(sdkGroupUpdate);
            }
        });
    }

    @Override
    public void onTempDisconnectTimerTick(final long millisUntilFinished)
    {
        // Timer ticks only pass their value through; nothing is stored.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onTempDisconnectTimerTick(millisUntilFinished);
            }
        });
    }

    @Override
    public void onConnectedTimeTimerTick(final long millisSinceConnected)
    {
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onConnectedTimeTimerTick(millisSinceConnected);
            }
        });
    }

    /**
     * Returns nothing and broadcasts the given flag to listeners: false on a default connect
     * error, and true once the session is fully established.
     */
    @Override
    public void isNetworkEnabled(final boolean isEnabled)
    {
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.isNetworkEnabled(isEnabled);
            }
        });
    }

    @Override
    public void onLocalDump(final SdkGroupsUpdate sdkGroupsUpdate)
    {
        // Unlike onFullDumpAcquired, a local dump is forwarded without storing its groups or
        // connection state.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onLocalDump(sdkGroupsUpdate);
            }
        });
    }

    @Override
    public void onGroupUpdated(final SdkGroup sdkGroup)
    {
        // Overload for SdkGroup bodies from the SdkGroupUpdated case.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onGroupUpdated(sdkGroup);
            }
        });
    }

    @Override
    public void onGroupUpdated(final Group group)
    {
        // Neither onGroupUpdated overload stores anything, so listeners must update their own copy
        // of the group.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onGroupUpdated(group);
            }
        });
    }

    @Override
    public void onLoadGroupFail()
    {
        // Reached from the SdkGroupListPaginationError case; the stored list is left as it is.
        notifyListeners(new NotifyingMediator.CallbackSender<IGroupsListFullInterface>()
        {
            @Override
            public void sendCallback(IGroupsListFullInterface listener)
            {
                listener.onLoadGroupFail();
            }
        });
    }
}
