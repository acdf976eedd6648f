/*
 * Immutable value: the reported user's id, the group's id and a free-text reason are fixed by the
 * constructor with no checks, so null values pass through to whoever reads them.
 */
package co.pridania.thebudapp.model;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.user.UserId;

/**
 * Body of "SdkGroupChatReportUser": who is reported, in which group, and why.
 */
public class ReportUser {
    private final UserId mUserId;
    private final GroupId mGroupId;
    private final String mReason;

    public ReportUser(UserId userId, GroupId groupId, String reason) {
        mUserId = userId;
        mGroupId = groupId;
        mReason = reason;
    }

    public UserId getUserId() {
        return mUserId;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }

    public String getReason() {
        return mReason;
    }
}
