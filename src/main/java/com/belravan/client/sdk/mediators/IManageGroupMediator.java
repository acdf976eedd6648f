package com.belravan.client.sdk.mediators;

import com.belravan.client.sdk.dataobjects.group.FailedToAddGroupInfo;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;

import java.util.List;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * Tells the user which users or groups could not be added to a created or updated group. The
 * runnable is run once the user has seen it.
 */
public interface IManageGroupMediator extends IMediator {
    void informOnGroupCreationAboutFailedUsers(List<FailedToAddUserInfo> failedToAddUserInfos, Runnable runnable);

    void informOnGroupUpdateAboutFailedUsers(List<FailedToAddUserInfo> failedToAddUserInfos, Runnable runnable);

    void informOnGroupUpdateAboutFailedUsersAndGroups(List<FailedToAddUserInfo> usersFailedToAdd,
            List<FailedToAddGroupInfo> groupsFailedToAdd, Runnable runnableToLaunchOnUserConfirmation);
}
