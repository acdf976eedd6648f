/*
 * Static helpers shared across the app: the PureMVC facade under FACADE_KEY, the SDK proxy and
 * top-notifications mediator registered in it, trace loggers by tag, and rules over SDK users and
 * groups for names, pending members, avatar states and avatar order. It also starts share and
 * email chooser intents and converts dp to pixels. The getters return whatever the facade holds
 * under each NAME, cast to the expected type, so those objects have to be registered before the
 * getters are used.
 */
package co.pridania.thebudapp.util;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.core.TopNotificationsMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.component.AvatarsAndUserMenu;
import co.pridania.thebudapp.ui.utils.DoubleClickBlockingClickListenerDecorator;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import org.puremvc.java.multicore.patterns.facade.Facade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * App-wide helpers: the one facade, the loggers, and small rules about users and groups.
 */
public class Utils {
    /**
     * Multicore key: every getFacade() call asks Facade.getInstance for this same key and so gets
     * the same instance.
     */
    public static final String FACADE_KEY = "BudAppFacade";

    public static final TraceLogger TRACE_LOGGER = new TraceLogger("BudTrace");
    public static final TraceLogger MVC_TRACE_LOGGER = new TraceLogger("BudMvc");
    public static final TraceLogger UI_TRACE_LOGGER = new TraceLogger("BudUi");

    /**
     * The states between a server connection and the audio flowing.
     */
    public static final Collection<Group.ConnectionState> ESTABLISHING_MEDIA_CONNECTION_STATES = ImmutableSet.of(
            Group.ConnectionState.SERVER_CONNECTED,
            Group.ConnectionState.MEDIA_CONNECTING);

    /**
     * The recipient of the mailto URI built in sendEmailIssueReport.
     */
    private static final String ISSUE_REPORT_ADDRESS = "support@bud.example";

    private Utils() {
    }

    public static Facade getFacade() {
        return Facade.getInstance(FACADE_KEY);
    }

    public static ISdkProxy getSdkProxy() {
        // The cast assumes that the object registered under ISdkProxy.NAME implements ISdkProxy.
        return (ISdkProxy) getFacade().retrieveProxy(ISdkProxy.NAME);
    }

    public static TopNotificationsMediator getTopNotificationsMediator() {
        return (TopNotificationsMediator) getFacade().retrieveMediator(TopNotificationsMediator.NAME);
    }

    /**
     * The user's name, or the phone number when the user has no name.
     */
    public static String getDisplayableName(User user) {
        // An empty display name counts as missing. Such a user falls back to the phone number, or
        // to "" when there is no phone number either.
        if (!Strings.isNullOrEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        return user.getPhoneNumber() != null ? user.getPhoneNumber().getNumber() : "";
    }

    public static Notification buildNotificationCheckingVersion(Notification.Builder builder) {
        return builder.build();
    }

    /**
     * A user who was added to a group but has not activated the app yet.
     */
    public static boolean isUserPending(User user) {
        return !user.getActive();
    }

    /**
     * True when the group has other members and all of them are pending.
     */
    public static boolean onlyPendingUsersInGroup(SdkGroup sdkGroup) {
        // A missing group or user list counts as not only pending.
        List<User> users = sdkGroup.getGroup() != null ? sdkGroup.getGroup().getUsers() : null;
        if (users == null) {
            return false;
        }
        // Needs a current user in preferences; the loop skips that user by id.
        UserId currentUserId = App.preferenceManager.getCurrentUser().getUserId();
        boolean hasOtherUsers = false;
        for (User user : users) {
            // Users without an id never match the current user, so they count as other members.
            if (user.getUserId() != null && user.getUserId().equals(currentUserId)) {
                continue;
            }
            hasOtherUsers = true;
            if (!isUserPending(user)) {
                return false;
            }
        }
        // With the current user plus two inactive users this gives true. The current user alone
        // gives false, because hasOtherUsers stays false. Any active other member has already
        // returned false.
        return hasOtherUsers;
    }

    public static void showCustomizedShareDialog(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text and the chooser title both come from string resources; the chooser offers
        // every app that accepts plain text.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_share_text));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.invite_contacts)));
    }

    public static float getDisplayDensity(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the given display, so the density belongs to that display.
        display.getMetrics(metrics);
        return metrics.density;
    }

    public static View.OnClickListener getDefaultClickListenerDecorator(View.OnClickListener clickListener) {
        // The default wrapping for click listeners is the double-click blocker with its 1000 ms
        // gap.
        return new DoubleClickBlockingClickListenerDecorator(clickListener);
    }

    public static void sendEmailIssueReport(Activity activity) {
        // ACTION_SENDTO with a mailto URI is aimed at email apps; the subject resource also serves
        // as the chooser title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ISSUE_REPORT_ADDRESS, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.issue_report_subject));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.issue_report_subject)));
    }

    /**
     * What a member's avatar shows in a group: ringing, missed call, in another call, muted,
     * online or offline.
     */
    public static AvatarsAndUserMenu.CallState getUserStatus(User user, SdkGroup sdkGroup) {
        // The avatar-state map decides first. Online membership decides only when the map or the
        // user's entry in it is missing.
        GroupUserState.UserAvatarState avatarState = sdkGroup.getAvatarStates() != null
                ? sdkGroup.getAvatarStates().get(user.getUserId()) : null;
        if (avatarState == null) {
            boolean online = sdkGroup.getOnlineUserIds() != null && sdkGroup.getOnlineUserIds().contains(user.getUserId());
            return online ? AvatarsAndUserMenu.CallState.ONLINE : AvatarsAndUserMenu.CallState.OFFLINE;
        }
        // Any avatar state not listed here falls through to OFFLINE.
        switch (avatarState) {
            case RINGING:
                return AvatarsAndUserMenu.CallState.CALLING;
            case MISSED_CALL:
                return AvatarsAndUserMenu.CallState.MISSED;
            case IN_PHONE_CALL:
                return AvatarsAndUserMenu.CallState.OTHER_CALL;
            case MUTED:
                return AvatarsAndUserMenu.CallState.MUTED;
            case ONLINE:
                return AvatarsAndUserMenu.CallState.ONLINE;
            default:
                return AvatarsAndUserMenu.CallState.OFFLINE;
        }
    }

    /**
     * The group's members for the avatars row: the online ones first, in their online order, then
     * the others.
     */
    public static List<User> getUserListForAvatarsContainer(SdkGroup sdkGroup) {
        // Copies onlineUsers() so that adding to the result leaves the group's list untouched.
        // contains relies on User equality, so a user in both lists appears once, in its online
        // position: online [B] and members [A, B, C] give [B, A, C].
        List<User> result = new ArrayList<>(sdkGroup.onlineUsers());
        List<User> users = sdkGroup.getGroup().getUsers();
        if (users != null) {
            for (User user : users) {
                if (!result.contains(user)) {
                    result.add(user);
                }
            }
        }
        return result;
    }

    public static int dpToPx(int dp) {
        // Uses the system resources' density, independent of any Activity: 10 dp at density 2.5
        // gives 25 px, and 3 dp gives 7.5, which Math.round makes 8.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
