/*
 * Holds the signed-in user's credentials. The phone number, password and user live only in memory,
 * while the token and its expiration are also written to the default SharedPreferences so they
 * outlast the process. The token and expiration getters read memory first, fall back to
 * preferences and cache what they load. The mutators are synchronized, so each call changes memory
 * and stored values together. The plain getters for phone, password and user are not synchronized.
 */
package com.belravan.client.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import org.joda.time.DateTime;

public class CredentialsStore {

    /**
     * Preference keys; renaming them orphans values already stored on devices.
     */
    private static final String USER_TOKEN_KEY = "user_profile_t_value";
    private static final String USER_TOKEN_EXPIRATION_DATE_KEY = "user_profile_t_exp_value";

    private final Context context;
    private String xToken;
    private DateTime xTokenExpiration;

    private String phoneNumber;
    private String password;
    private User user;


    public CredentialsStore(Context context) {
        this.context = context;
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Touches memory only; the user and the token stay as they were.
     */
    public synchronized void setPhoneNumberAndPassword(String phoneNumber, String password) {
        this.phoneNumber = phoneNumber;
        this.password = password;
    }

    /**
     * A null PhoneNo stores a null number.
     */
    public synchronized void setPhoneAndPasswordAndUser(PhoneNo phoneNumber, String password, User user) {
        this.phoneNumber = phoneNumber != null ? phoneNumber.getNumber() : null;
        this.password = password;
        this.user = user;
    }


    /**
     * Each setter commits to preferences on this thread before the user is set.
     */
    public synchronized void setXTokenAndUser(String xToken, DateTime xTokenExpiration, User user) {
        setxToken(xToken);
        setxTokenExpiration(xTokenExpiration);
        this.user = user;
    }

    public synchronized void clearXTokenAndUser() {
        setxToken(null);
        setxTokenExpiration(null);
        this.user = null;
    }

    /**
     * Unlike clearXTokenAndUser, this also drops the in-memory phone number and password.
     */
    public synchronized void clearAll() {
        phoneNumber = null;
        password = null;
        user = null;
        setxToken(null);
        setxTokenExpiration(null);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("User", user)
                .add("PhoneNumberGlobal", phoneNumber)
                .add("PasswordGlobal", password)
                .add("Token", xToken)
                .add("TokenExpiration", xTokenExpiration)
                .toString();
    }

    /**
     * After a restart xToken is null, so the stored string is read. A missing or empty entry
     * returns null; otherwise the value is cached and later calls skip preferences.
     */
    public synchronized String getXToken() {

        if (xToken != null) {
            return xToken;
        }

        String tokenString = getSharedPreferences().getString(CredentialsStore.USER_TOKEN_KEY, "");
        if (Strings.isNullOrEmpty(tokenString)) {
            return null;
        }

        xToken = tokenString;
        return xToken;
    }

    private void setxToken(String xToken) {

        this.xToken = xToken;

        SharedPreferences preferences = getSharedPreferences();
        // commit writes synchronously and blocks the caller; a null value removes the key, which
        // is how the clear methods erase the stored token.
        preferences.edit().putString(CredentialsStore.USER_TOKEN_KEY, xToken).commit();
    }

    public synchronized DateTime getXTokenExpiration() {

        if (xTokenExpiration != null) {
            return xTokenExpiration;
        }

        final String tokenDateString = getSharedPreferences().getString(CredentialsStore.USER_TOKEN_EXPIRATION_DATE_KEY, "");
        // Only a non-null parse result is cached; on null, null is returned and the next call
        // reads preferences again.
        final DateTime tokenDate = ApiConfiguration.parseServerSpecifiedDateTimeIso(tokenDateString);
        if (tokenDate == null) {
            return null;
        }

        xTokenExpiration = tokenDate;
        return xTokenExpiration;
    }

    private void setxTokenExpiration(DateTime xTokenExpiration) {

        this.xTokenExpiration = xTokenExpiration;

        // Stored in ApiConfiguration's server date format, the same format the parser in
        // getXTokenExpiration reads.
        final String xTokenExpirationString = ApiConfiguration.stringFromServerSpecifiedDateTime(xTokenExpiration);
        final SharedPreferences preferences = getSharedPreferences();
        preferences.edit().putString(CredentialsStore.USER_TOKEN_EXPIRATION_DATE_KEY, xTokenExpirationString).commit();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public User getUser() {
        return user;
    }

}
