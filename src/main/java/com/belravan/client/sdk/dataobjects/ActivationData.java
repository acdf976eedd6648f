package com.belravan.client.sdk.dataobjects;

import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One activation: the phone number and the code the user typed, then the user the server
 * activated and the extra parameters of its answer.
 */
public class ActivationData {

    private final PhoneNo phoneNumber;
    private final String activationCode;
    private User user;
    private final Map<String, String> extraParameters = new LinkedHashMap<>();

    public ActivationData(PhoneNo phoneNumber, String activationCode) {
        this.phoneNumber = phoneNumber;
        this.activationCode = activationCode;
    }

    public PhoneNo getPhoneNumber() {
        return phoneNumber;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public synchronized ImmutableMap<String, String> getExtraParameters() {
        return ImmutableMap.copyOf(extraParameters);
    }
}
