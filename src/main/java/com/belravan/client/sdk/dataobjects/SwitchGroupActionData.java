/*
 * Mutable holder pairing the GroupId to disconnect from with the GroupId to connect to. Both stay
 * null until their setters run, and nothing here checks or links the two values.
 */
package com.belravan.client.sdk.dataobjects;

import com.belravan.client.sdk.dataobjects.group.GroupId;

public class SwitchGroupActionData {
    private GroupId disconnectGroupId;

    private GroupId connectGroupId;

    public GroupId getDisconnectGroupId() {
        return disconnectGroupId;
    }

    public void setDisconnectGroupId(GroupId disconnectGroupId) {
        this.disconnectGroupId = disconnectGroupId;
    }

    public GroupId getConnectGroupId() {
        return connectGroupId;
    }

    public void setConnectGroupId(GroupId connectGroupId) {
        this.connectGroupId = connectGroupId;
    }
}
