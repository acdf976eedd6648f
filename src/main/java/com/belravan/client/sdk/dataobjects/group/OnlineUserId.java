/*
 * Extends a user id with the sessions in which that user is online in a group, each with its own
 * connect time. Instances are built from one session info, from a stored Realm object, or from a
 * parcel, and setupRealmObject writes them back to Realm. updateConnectedDate and
 * removeOnlineSessionBySessionId keep the session list current, matching entries by session
 * identifier, and the first entry in the list supplies the user's connect date.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserIdRealmObject;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserSessionInfoRealmObject;
import com.google.common.base.Strings;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds info about an user that is online in the group.
 *
 */
public class OnlineUserId extends UserId implements Parcelable {

    private List<OnlineUserSessionInfo> onlineSessionInfos;

    public OnlineUserId() {
        super();
    }

    public OnlineUserId(final String userIdentifier) {
        super(userIdentifier);
    }

    /**
     * The user id comes from the session info, which becomes the only entry in the list; an info
     * without a user identifier throws.
     */
    public OnlineUserId(final OnlineUserSessionInfo userSessionInfo) {
        super();
        if (userSessionInfo.getUserIdentifier() == null) {
            throw new RuntimeException(
                    "Can't create OnlineUserId from info that has no user id: info = "
                            + userSessionInfo);
        }
        setIdentifier(userSessionInfo.getUserIdentifier());
        onlineSessionInfos = new ArrayList<>();
        onlineSessionInfos.add(userSessionInfo);
    }

    /**
     * Converts each stored session object into an OnlineUserSessionInfo, keeping the Realm list's
     * order.
     */
    public OnlineUserId(final OnlineUserIdRealmObject onlineUserIdRealmObject) {
        setIdentifier(onlineUserIdRealmObject.getIdentifier());
        onlineSessionInfos = new ArrayList<>();
        for (final OnlineUserSessionInfoRealmObject onlineUserSessionRealmObject
                : onlineUserIdRealmObject.getOnlineSessionInfos()) {
            onlineSessionInfos.add(new OnlineUserSessionInfo(onlineUserSessionRealmObject));
        }
    }

    /**
     * Creates the list on first access, so callers never get null and their changes through the
     * returned list are kept.
     */
    public List<OnlineUserSessionInfo> getOnlineSessionInfos() {
        if (onlineSessionInfos == null) {
            onlineSessionInfos = new ArrayList<>();
        }
        return onlineSessionInfos;
    }

    public void setOnlineSessionInfos(final List<OnlineUserSessionInfo> onlineSessionInfos) {
        this.onlineSessionInfos = onlineSessionInfos;
    }

    /** @return the connect online date. */
    public DateTime getConnectOnlineDate() {
        // The first session's date stands for the user; with no sessions the result is null.
        return getOnlineSessionInfos().isEmpty() ? null
                : getOnlineSessionInfos().get(0).getConnectOnlineDate();
    }

    /**
     * Gives the Realm object a fresh list before adding the converted sessions, so sessions no
     * longer held here are not carried over from earlier contents.
     */
    public void setupRealmObject(final OnlineUserIdRealmObject onlineUserIdRealmObject) {
        onlineUserIdRealmObject.setIdentifier(getIdentifier());
        onlineUserIdRealmObject.setOnlineSessionInfos(new RealmList<>());

        final List<OnlineUserSessionInfo> onlineUserSessionInfos = getOnlineSessionInfos();
        for (final OnlineUserSessionInfo onlineUserSessionInfo : onlineUserSessionInfos) {
            final OnlineUserSessionInfoRealmObject onlineUserSessionInfoRealmObject =
                    new OnlineUserSessionInfoRealmObject();
            onlineUserSessionInfo.setupRealmObject(onlineUserSessionInfoRealmObject);

            onlineUserIdRealmObject.getOnlineSessionInfos().add(onlineUserSessionInfoRealmObject);
        }
    }

    /**
     * Returns the first session with a matching identifier, or null. Each listed session needs a
     * non-null identifier for the equals call.
     */
    public OnlineUserSessionInfo userSessionInfoBySessionId(final String sessionId) {
        OnlineUserSessionInfo groupUserSessionInfo = null;
        final List<OnlineUserSessionInfo> onlineUserSessionInfos = getOnlineSessionInfos();
        for (final OnlineUserSessionInfo userSessionInfo : onlineUserSessionInfos) {
            if (userSessionInfo.getSessionIdentifier().equals(sessionId)) {
                groupUserSessionInfo = userSessionInfo;
                break;
            }
        }
        return groupUserSessionInfo;
    }

    /**
     * Update user connect date, create the user session when it doesn't exist.
     *
     * @param connectOnlineDate
     *         connect online date.
     * @param sessionIdentifier
     *         session id of the user.
     */
    public void updateConnectedDate(final DateTime connectOnlineDate,
            final String sessionIdentifier) {
        // A null session id makes this a no-op. For an unknown id, a new session carrying this
        // user's identifier is appended at the end, so getConnectOnlineDate still reads the first
        // session. For example, with sessions [s1] and id s2, the list becomes [s1, s2] and s2
        // gets the date.
        if (sessionIdentifier != null) {
            OnlineUserSessionInfo onlineUserSessionInfo =
                    userSessionInfoBySessionId(sessionIdentifier);
            if (onlineUserSessionInfo == null) {
                onlineUserSessionInfo = new OnlineUserSessionInfo();
                onlineUserSessionInfo.setUserIdentifier(getIdentifier());
                onlineUserSessionInfo.setSessionIdentifier(sessionIdentifier);
                getOnlineSessionInfos().add(onlineUserSessionInfo);
            }
            onlineUserSessionInfo.setConnectOnlineDate(connectOnlineDate);
        }
    }

    /**
     * Remove online session.
     *
     * @param sessionIdentifier
     *          session identifier.
     * @return true if a session with given session id was removed, false other way.
     */
    public boolean removeOnlineSessionBySessionId(final String sessionIdentifier) {
        // Removes only the first session with the id. The loop breaks after the removal because
        // the cached size is stale once the list has shrunk.
        boolean removed = false;
        if (!Strings.isNullOrEmpty(sessionIdentifier)) {
            final List<OnlineUserSessionInfo> onlineUserSessionInfos = getOnlineSessionInfos();
            for (int i = 0, onlineUserIdsSize = onlineUserSessionInfos.size();
                 i < onlineUserIdsSize; i++) {
                final OnlineUserSessionInfo sessionInfo = onlineUserSessionInfos.get(i);
                if (sessionInfo.getSessionIdentifier().equals(sessionIdentifier)) {
                    onlineUserSessionInfos.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        return removed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the parent's fields first and then the session list; CREATOR reads them in the
        // same order.
        super.writeToParcel(dest, flags);
        // Writes the field directly, not through the lazy getter, so the list may be null here;
        // reading back always produces a list.
        dest.writeTypedList(OnlineUserId.this.onlineSessionInfos);
    }

    public static final Parcelable.Creator<OnlineUserId> CREATOR =
            new Parcelable.Creator<OnlineUserId>() {
                @Override
                public OnlineUserId createFromParcel(final Parcel source) {
                    final OnlineUserId userId = new OnlineUserId();
                    UserId.fillFieldsFromParcel(userId, source);
                    final List<OnlineUserSessionInfo> onlineUserSessionInfos = new ArrayList<>();
                    source.readTypedList(onlineUserSessionInfos, OnlineUserSessionInfo.CREATOR);
                    userId.setOnlineSessionInfos(onlineUserSessionInfos);
                    return userId;
                }

                @Override
                public OnlineUserId[] newArray(final int size) {
                    return new OnlineUserId[size];
                }
            };
}
