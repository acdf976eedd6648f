package com.belravan.client.sdk.dataobjects.session;

import com.belravan.client.sdk.dataobjects.group.GroupId;

/**
 * What to do once a session has started: the group to connect to.
 */
public class SessionStartData {

    private GroupId connectToGroupId;

    public GroupId getConnectToGroupId() {
        return connectToGroupId;
    }

    public void setConnectToGroupId(GroupId connectToGroupId) {
        this.connectToGroupId = connectToGroupId;
    }
}
