package co.pridania.thebudapp.ui.interfaces;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import java.util.List;

/**
 * The groups-list operations beside the SDK callbacks of IGroupsListCallback.
 */
public interface IGroupsListMediatorExtension {
    void setGroups(List<SdkGroup> groups);

    List<SdkGroup> getGroups();

    void refreshGroupsList();

    void cancelListingGroups();

    void onUserWasRemovedFromGroup();

    void onGroupNotFoundError();
}
