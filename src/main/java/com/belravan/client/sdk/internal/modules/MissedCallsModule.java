package com.belravan.client.sdk.internal.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.puremvc.java.multicore.interfaces.IFacade;

/**
 * Tells which groups hold a call the user missed. For every group the date up to which the user
 * has seen its calls is kept in the preferences: a group that came online after that date, within
 * the configured time limit, while the user was not in it, is marked as a missed call.
 */
public class MissedCallsModule {

    private static final String PREFERENCES_NAME = "sdk_missed_calls";

    private final Logger logger = new Logger(this);
    private final SharedPreferences preferences;
    private final WeakReference<IFacade> facadeWeakReference;

    public MissedCallsModule(Context context, IFacade facade) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.facadeWeakReference = new WeakReference<>(facade);
    }

    private IConfigurationsProxy getConfigurationsProxy() {
        return (IConfigurationsProxy) facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
    }

    private SdkProxy getSdkProxy() {
        return (SdkProxy) facadeWeakReference.get().retrieveProxy("SdkProxy");
    }

    private synchronized DateTime lastSeenOnlineDate(GroupId groupId) {
        long millis = preferences.getLong(groupId.getIdentifier(), -1L);
        return millis < 0 ? null : new DateTime(millis);
    }

    private synchronized void setLastSeenOnlineDate(GroupId groupId, DateTime date) {
        DateTime lastSeen = lastSeenOnlineDate(groupId);
        if (date != null && (lastSeen == null || date.isAfter(lastSeen))) {
            preferences.edit().putLong(groupId.getIdentifier(), date.getMillis()).apply();
        }
    }

    /**
     * Sets each group's missed-call flag.
     */
    public void configureMissedCallStateInGroups(List<SdkGroup> sdkGroups) {
        int timeLimitSeconds = 0;
        try {
            timeLimitSeconds = getConfigurationsProxy().getShowUserMissedCallInGroupTimeLimit();
        } catch (Exception e) {
            logger.w("configureMissedCallStateInGroups: no missed call time limit, " + e);
        }
        User currentUser = getSdkProxy().loggedInUser();
        DateTime now = DateTime.now();
        for (SdkGroup sdkGroup : sdkGroups) {
            Group group = sdkGroup.getGroup();
            if (group == null || group.getGroupId() == null || group.getGroupId().isSilenceGroupId()) {
                continue;
            }
            DateTime lastOnlineAt = group.getLastOnlineAt();
            DateTime lastSeen = lastSeenOnlineDate(group.getGroupId());
            boolean isCurrentUserOnline = currentUser != null && sdkGroup.getOnlineUserIds() != null
                    && sdkGroup.getOnlineUserIds().contains(currentUser.getUserId());
            boolean missed = lastOnlineAt != null
                    && (lastSeen == null || lastOnlineAt.isAfter(lastSeen))
                    && (timeLimitSeconds <= 0 || lastOnlineAt.plusSeconds(timeLimitSeconds).isAfter(now))
                    && !isCurrentUserOnline;
            group.setCurrentUserMissedCall(missed);
        }
    }

    /**
     * The user has seen the group's calls up to now, as when connecting to it.
     */
    public void updateLastSeenOnlineDateForGroup(Group group) {
        if (group != null && group.getGroupId() != null) {
            DateTime seen = DateTime.now();
            if (group.getLastOnlineAt() != null && group.getLastOnlineAt().isAfter(seen)) {
                seen = group.getLastOnlineAt();
            }
            setLastSeenOnlineDate(group.getGroupId(), seen);
            group.setCurrentUserMissedCall(false);
        }
    }

    /**
     * The calls of these groups have been shown to the user up to the time each came online.
     */
    public void updateLastSeenGroupsCameOnlineDates(Map<GroupId, SdkGroup> sdkGroups) {
        for (Map.Entry<GroupId, SdkGroup> entry : sdkGroups.entrySet()) {
            Group group = entry.getValue().getGroup();
            if (group != null && group.getLastOnlineAt() != null) {
                setLastSeenOnlineDate(entry.getKey(), group.getLastOnlineAt());
            }
        }
    }

    public synchronized void resetLastSeenOnlineDates() {
        preferences.edit().clear().apply();
    }
}
