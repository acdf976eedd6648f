/*
 * Models one online session of a group member: user id, session id and the moment the user
 * connected. It is built from a server map by from(), from a stored Realm object, or from a
 * parcel. setupRealmObject converts the date to text for storage and the Realm constructor parses
 * it back, but only the session id and date are stored, so a session loaded from Realm has no user
 * identifier.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserSessionInfoRealmObject;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Holds info about an user session that is online in the group.
 *
 */
public class OnlineUserSessionInfo implements Parcelable {

    private String userIdentifier;
    private String sessionIdentifier;
    private DateTime connectOnlineDate;

    /** @return the user identifier. */
    public String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * @param userIdentifier
     *            the user identifier to set.
     */
    public void setUserIdentifier(final String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /** @return the session identifier. */
    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    /**
     * @param sessionIdentifier
     *            the sessionIdentifier to set.
     */
    public void setSessionIdentifier(final String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    /** @return the connect online date. */
    public DateTime getConnectOnlineDate() {
        return connectOnlineDate;
    }

    /**
     * @param onlineDate
     *            the connect online date to set.
     */
    public void setConnectOnlineDate(final DateTime onlineDate) {
        this.connectOnlineDate = onlineDate;
    }

    public OnlineUserSessionInfo() {
    }

    /**
     * Parses the stored date text with the same ApiConfiguration format that setupRealmObject
     * writes.
     */
    public OnlineUserSessionInfo(final OnlineUserSessionInfoRealmObject
                                         onlineUserSessionInfoRealmObject) {
        setSessionIdentifier(onlineUserSessionInfoRealmObject.getSessionIdentifier());
        connectOnlineDate = ApiConfiguration.parseServerSpecifiedDateTimeIso(
                onlineUserSessionInfoRealmObject.getConnectOnlineDate());
    }

    public void setupRealmObject(final OnlineUserSessionInfoRealmObject realmObject) {
        realmObject.setSessionIdentifier(getSessionIdentifier());
        realmObject.setConnectOnlineDate(ApiConfiguration.stringFromServerSpecifiedDateTime(
                connectOnlineDate));
    }

    /**
     * Creating the user online info from a map object.
     *
     * @param userMap
     *            the information about an user session.
     * @return the OnlineUserSessionInfo object, or null if the user or session id is missing.
     */
    public static OnlineUserSessionInfo from(final Map<String, Object> userMap) {
        // Returns null unless both user_id and session_id are non-empty; the timestamp field is
        // parsed only when both are present.
        OnlineUserSessionInfo onlineUserSessionInfo = null;
        final String userIdentifier = StructContentUtil.getString(userMap, "user_id");
        if (!Strings.isNullOrEmpty(userIdentifier)) {
            onlineUserSessionInfo = new OnlineUserSessionInfo();
            onlineUserSessionInfo.setUserIdentifier(userIdentifier);
            final String sessionIdentifier = StructContentUtil.getString(userMap,
                    "session_id");
            if (!Strings.isNullOrEmpty(sessionIdentifier)) {
                onlineUserSessionInfo.setSessionIdentifier(sessionIdentifier);
                onlineUserSessionInfo.setConnectOnlineDate(
                        ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil
                                .getString(userMap, "timestamp")));
            } else {
                onlineUserSessionInfo = null;
            }
        }
        return onlineUserSessionInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes user id, session id, then the date as a Serializable; fillFieldsFromParcel must read
     * these in exactly this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(OnlineUserSessionInfo.this.userIdentifier);
        dest.writeString(OnlineUserSessionInfo.this.sessionIdentifier);
        dest.writeSerializable(connectOnlineDate);
    }

    /**
     * Static and separate from CREATOR, so any code holding a parcel can fill an existing instance
     * from it, in the order writeToParcel used.
     */
    public static void fillFieldsFromParcel(final OnlineUserSessionInfo target,
                                            final Parcel source) {
        target.setUserIdentifier(source.readString());
        target.setSessionIdentifier(source.readString());
        target.setConnectOnlineDate((DateTime) source.readSerializable());
    }

    public static final Parcelable.Creator<OnlineUserSessionInfo> CREATOR =
            new Parcelable.Creator<OnlineUserSessionInfo>() {
                @Override
                public OnlineUserSessionInfo createFromParcel(final Parcel source) {
                    final OnlineUserSessionInfo userId = new OnlineUserSessionInfo();
                    fillFieldsFromParcel(userId, source);
                    return userId;
                }

                @Override
                public OnlineUserSessionInfo[] newArray(final int size) {
                    return new OnlineUserSessionInfo[size];
                }
            };
}
