/*
 * Reports whether an invitation was accepted, together with the group it concerns.
 */
package co.pridania.thebudapp.ui.interfaces;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public interface IInviteFriendsCallback {
    void onInviteFriends(boolean isInviteAccepted, SdkGroup sdkGroup);
}
