/*
 * Declares callbacks for joining a group, updating one by GroupId or by SdkGroup, and rendering
 * it.
 */
package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public interface  JoinGroupListener {
    void updateGroup(GroupId mGroupId);
    void joinGroup(SdkGroup group);
    void updateGroupForse(SdkGroup group);
    void renderGroup(SdkGroup mGroup);
}
