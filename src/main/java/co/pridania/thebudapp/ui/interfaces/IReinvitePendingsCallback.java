/*
 * Reports whether a re-invitation was accepted, together with the group it concerns.
 */
package co.pridania.thebudapp.ui.interfaces;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public interface IReinvitePendingsCallback {
    void onUsersReInvite(boolean isReInviteAccepted, SdkGroup sdkGroup);
}
