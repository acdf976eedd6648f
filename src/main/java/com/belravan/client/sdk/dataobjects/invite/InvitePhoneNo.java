/*
 * Pairs a phone number, extending PhoneNo, with the invitation status the server reports for it.
 * from() reads a server map, and InvitePhoneStatus turns the status text into a constant. Because
 * that lookup falls back to NOT_DEFINED, from() never yields a null status.
 */
package com.belravan.client.sdk.dataobjects.invite;

import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A contact's phone number with its invitation status on the server.
 */
public class InvitePhoneNo extends PhoneNo {

    public enum InvitePhoneStatus {
        NOT_DEFINED("not_defined"),
        NOT_INVITED("not_invited"),
        INVITED("invited"),
        REGISTERED("registered");

        private final String text;

        /**
         * Maps each server text to its constant once, when the enum loads, for example "invited"
         * to INVITED. Lookups are case-sensitive.
         */
        private static final Map<String, InvitePhoneStatus> STATUSES = new HashMap<String, InvitePhoneStatus>() {{
            for (InvitePhoneStatus status : InvitePhoneStatus.values()) {
                put(status.text, status);
            }
        }};

        InvitePhoneStatus(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Null, empty or unknown text gives NOT_DEFINED.
         */
        public static InvitePhoneStatus getEnum(String text) {
            // An empty or null text skips the map lookup. A text that is not in the map, such as
            // "Invited" with a capital letter, also gives NOT_DEFINED.
            InvitePhoneStatus status = Strings.isNullOrEmpty(text) ? null : STATUSES.get(text);
            return status == null ? NOT_DEFINED : status;
        }
    }

    /**
     * Starts as NOT_DEFINED, so a number built with the constructor alone reports that status
     * instead of null.
     */
    private InvitePhoneStatus inviteStatus = InvitePhoneStatus.NOT_DEFINED;

    public InvitePhoneNo(String number) {
        super(number);
    }

    /**
     * Reads "phone_number" and "status"; returns null without a number.
     */
    public static InvitePhoneNo from(Map<String, Object> map) {
        String number = StructContentUtil.getString(map, "phone_number");
        if (Strings.isNullOrEmpty(number)) {
            return null;
        }
        InvitePhoneNo phoneNo = new InvitePhoneNo(number);
        phoneNo.setInviteStatus(InvitePhoneStatus.getEnum(StructContentUtil.getString(map, "status")));
        return phoneNo;
    }

    public InvitePhoneStatus getInviteStatus() {
        return inviteStatus;
    }

    public void setInviteStatus(InvitePhoneStatus inviteStatus) {
        this.inviteStatus = inviteStatus;
    }
}
