/*
 * Declares the callbacks a group-list view receives: the full SdkGroup list, changed groups,
 * connection lifecycle updates, timer ticks, network state, local and full dumps, and
 * alone-in-group changes. Through its two parent interfaces it also receives mic and media-share
 * state changes.
 */
package co.pridania.thebudapp.api.interfaces;

import co.pridania.thebudapp.api.mediators.core.OnMediaShareStateChangedListener;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;

import java.util.List;

public interface IGroupsListCallback extends OnMicStateChangedListener, OnMediaShareStateChangedListener {
    void onGroupsSet(List<SdkGroup> groupsList);
    void refreshChangedGroups(List<SdkGroup> groupsList, boolean selectedGroupUpdated);
    void onConnectedToGroup(SdkGroupUpdate update);
    void onTemporaryDisconnected(SdkGroupUpdate update);
    void onTemporaryReconnecting(SdkGroupUpdate update);
    void onDisconnectedFromGroup(SdkGroupUpdate update);
    /**
     * onGroupUpdated is overloaded for SdkGroup and Group, so an implementer must handle each type
     * separately.
     */
    void onGroupUpdated(SdkGroup group);
    void onLoadGroupFail();
    void onGroupUpdated(Group group);
    void onConnectedTimeTimerTick(long forwardProgress);
    void onTempDisconnectTimerTick(long backwardProgress);
    void isNetworkEnabled(boolean isNetworkEnabled);
    void onLocalDump(SdkGroupsUpdate update);
    void onFullDumpAcquired(SdkGroupsUpdate update);
    void switchToSilence();
    void onTopGroupUpdated(SdkGroup selectedGroup);
    void onUserLeftAloneChanged(boolean aloneInGroup, String alonedGroupId);
}
