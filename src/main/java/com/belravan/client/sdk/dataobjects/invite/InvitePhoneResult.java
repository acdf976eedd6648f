package com.belravan.client.sdk.dataobjects.invite;

/**
 * The outcome of inviting one contact: the number with its new status, and the user's invite
 * points after the invitation (0 when the server sent none).
 */
public class InvitePhoneResult {

    private InvitePhoneNo phoneNo;
    private int updatedInvitePoints;

    public InvitePhoneNo getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(InvitePhoneNo phoneNo) {
        this.phoneNo = phoneNo;
    }

    public int getUpdatedInvitePoints() {
        return updatedInvitePoints;
    }

    public void setUpdatedInvitePoints(int updatedInvitePoints) {
        this.updatedInvitePoints = updatedInvitePoints;
    }
}
