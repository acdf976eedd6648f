/*
 * Keeps the device awake and a foreground notification showing while the user is in a non-silence
 * top group. Group events from the core groups mediator reach the inner ServiceGroupsMediator,
 * which hands the top group to the binder. The binder's overridden setTopGroup then calls
 * goToForeground or goToBackground, which start or stop foreground mode and acquire or release the
 * wake and Wi-Fi locks. The mediator is subscribed on every bind or rebind, after the binder
 * exists, and unsubscribed in onDestroy. The binder is created once and reused, so the top group
 * it stores survives unbind and rebind.
 */
package co.pridania.thebudapp.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ProgressNetworkingMediatorStub;
import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.api.proxy.CachedStateProxy;
import co.pridania.thebudapp.ui.activity.GroupsActivity;
import co.pridania.thebudapp.ui.interfaces.IGroupsListFullInterface;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.util.Logger;

import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Bound service that, while a non-silence top group is set, holds a partial wake lock and a
 * high-performance Wi-Fi lock, and shows a foreground notification with the group's status text;
 * temporary disconnects and reconnects replace that text until the group is connected again.
 */
public class MediaService extends Service {

    private static final String TAG = MediaService.class.getSimpleName();

    private static final String WAKELOCK_TAG = TAG + " wakelock";
    private static final String WIFI_LOCK_TAG = TAG + " wifi";
    private ServiceGroupsMediator mGroupsMediator;
    /**
     * Logger bound to this service instance; every lifecycle and callback step below logs through
     * it.
     */
    private Logger mLogger = new Logger(this);
    /**
     * Null until the first bind, then kept for the service's life; onDestroy uses null to tell
     * whether the mediator was ever subscribed.
     */
    private volatile MediaServiceBinder mMediaBinder;
    /**
     * Created in onCreate and only acquired or released later, so it is non-null in every method
     * after onCreate.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Set by goToForeground and cleared by goToBackground; in this code it is only read in the
     * trace log of setAppInForeground.
     */
    private boolean mIsInForeground;
    /**
     * Every startForeground call shares this id, so the status, disconnect and reconnect
     * notifications replace each other instead of stacking.
     */
    private static final int MEDIA_SERVICE_FOREGROUND_NOTIFICATION_ID = 666;

    /**
     * Set by goToBackground when neither keep-alive nor the app's foreground state applies, and
     * cleared whenever a non-silence group becomes the top group.
     */
    private boolean mIsRemove = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mLogger.d("onCreate");
        // System services are looked up on the application context, not the service context.
        PowerManager powerMgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is created here but
        // acquired only in acquireLocksIfNotHeld.
        mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // High-performance mode asks the Wi-Fi radio to stay fully active while the lock is held,
        // for media traffic.
        mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG);

        // This mediator is not registered with the facade here; it is passed straight to the core
        // mediator's subscribeToCallbacks on each bind.
        mGroupsMediator = new ServiceGroupsMediator("GroupsListMediator", null);
    }

    @Override
    public void onDestroy() {
        mLogger.d("onDestroy");
        // Releases the locks even if goToBackground never ran, so a destroyed service can't leave
        // them held.
        releaseLocksIfHeld();
        // A non-null binder means onBindOrRebind ran, and with it the subscription that must be
        // undone.
        if (mMediaBinder != null) {
            unregisterNeededPureMvcComponents();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mLogger.w("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public synchronized IBinder onBind(final Intent intent) {
        mLogger.i("Service onBind");
        onBindOrRebind();
        // Every client gets the same binder object, so any client sees the top group and flags
        // that another client stored.
        return mMediaBinder;
    }

    private void onBindOrRebind() {
        if (mMediaBinder == null) {
            mLogger.i("creating new binder");
            mMediaBinder = new BudServiceBinder();
        }

        // Subscription happens after the binder is assigned, because the mediator callbacks call
        // mMediaBinder.setTopGroup directly.
        registerNeededPureMvcComponents();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for later clients, and
        // onRebind runs the same registration path.
        mLogger.d("onUnbind");
        // user might rebind
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        mLogger.d("Service onRebind");
        onBindOrRebind();
        super.onRebind(intent);
    }

    protected void onAppAndServiceInBackground() {
        stopSessionProxy(true);
    }

    private void goToForeground() {
        // Reads the group that BudServiceBinder.setTopGroup stored just before calling this
        // method.
        SdkGroup connectedSdkGroup = mMediaBinder.getTopGroup();

        final String contentText = calculateText(connectedSdkGroup);
        // Reusing the shared id replaces any disconnect or reconnect notification already shown
        // with the status text; BigTextStyle lets long status text show fully when expanded.
        startForeground(MEDIA_SERVICE_FOREGROUND_NOTIFICATION_ID, Utils.buildNotificationCheckingVersion(getDefaultNotificationBuilder()
                .setContentText(contentText)
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(getNotificationTitle()).bigText(contentText))));

        mIsInForeground = true;
        // Locks are taken only once foreground has started; a repeated call skips locks already
        // held.
        acquireLocksIfNotHeld();
    }

    private String calculateText(SdkGroup sdkGroup) {
        // Silence groups have no status, so the notification text is empty.
        if (sdkGroup.isSilenceGroup()) {
            return "";
        }

        List<OnlineUserId> onlineUserIds = sdkGroup.getOnlineUserIds();
        // The current user is identified by the identifier in preferences; online ids are compared
        // to it as strings.
        final String currentUserIdentifier = App.preferenceManager.getCurrentUser().getUserId().getIdentifier();
        boolean isUserOnline = false;
        for (OnlineUserId onlineUserId : onlineUserIds) {
            if (onlineUserId.getIdentifier().equals(currentUserIdentifier)) {
                isUserOnline = true;
                break;
            }
        }

        // Other users online: for example, three online ids including the current user give 2, and
        // one id that is not the current user gives 1.
        int onlineCount = onlineUserIds.size();
        if (isUserOnline) {
            onlineCount--;
        }

        // A count of 0 leads to a "waiting for" text, and a count of exactly 1 lets the text name
        // that one person; larger counts use the generic "others" string.
        final boolean isNoOneElseIsOnline = (onlineCount == 0);
        final boolean isSomeoneIsOnline = (onlineCount == 1);

        final String waitingPersonName = getResources().getString(R.string.others);

        String statusText = "";

        if (isNoOneElseIsOnline) {
            final List<User> users = sdkGroup.getGroup().getUsers();
            // Only in a two-member group is the other member surely the one being waited for, so
            // only then is a name used; for example, with members A and current user B the text is
            // "waiting for A".
            final boolean has2Users = (users.size() == 2);
            if (has2Users) {
                for (User user : users) {
                    if (user.getUserId().getIdentifier().equals(currentUserIdentifier)) {
                        continue;
                    }
                    return getResources().getString(R.string.waiting_for, Utils.getDisplayableName(user));
                }
            }
            // Reached for groups of other sizes, or if every member matched the current user.
            statusText = getResources().getString(R.string.waiting_for, waitingPersonName);
            return statusText;
        }

        // Checked only after the waiting case, so "establishing audio" appears only when someone
        // else is online.
        if (Utils.ESTABLISHING_MEDIA_CONNECTION_STATES.contains(App.preferenceManager.getConnectionState())) {
            statusText = getResources().getString(R.string.establishing_audio);
            return statusText;
        }

        // at this point I know that at least ONE user present and it is not ME
        statusText = getResources().getString(R.string.online_with, waitingPersonName);

        // With exactly one other user online, the outer loop skips the current user's id and the
        // inner loop finds that id among the group's members to get a display name.
        if (isSomeoneIsOnline) {
            onlineUserIds:
            for (OnlineUserId onlineUserId : onlineUserIds) {
                final String onlineUserIdIdentifier = onlineUserId.getIdentifier();

                if (onlineUserIdIdentifier.equals(currentUserIdentifier)) {
                    continue onlineUserIds;
                }

                for (User user : sdkGroup.getGroup().getUsers()) {
                    if (user.getUserId().getIdentifier().equals(onlineUserIdIdentifier)) {
                        statusText = getResources().getString(R.string.online_with, Utils.getDisplayableName(user));
                        // Breaking out of the labelled outer loop stops at the first match; if no
                        // member matches, the generic "online with others" text stays.
                        break onlineUserIds;
                    }
                }
            }
        }

        return statusText;
    }

    private void goToBackground() {
        mIsInForeground = false;
        // Passing true also removes the notification.
        stopForeground(true);
        if (!App.preferenceManager.shouldKeepAlive() && !((App) getApplication()).isInForeground()) {
            mIsRemove = true;
        }
        // Locks are released last, after leaving foreground.
        releaseLocksIfHeld();
    }

    private void acquireLocksIfNotHeld() {
        // Any exception from acquiring is logged and dropped, so a failed wake lock also skips the
        // Wi-Fi lock and the service stays in foreground without locks.
        try {
            if (!mWakeLock.isHeld()) {
                mLogger.d("acquiring Wake lock");
                mWakeLock.acquire();
            } else {
                mLogger.d("Wake lock is already acquired");
            }
            if (!mWifiLock.isHeld()) {
                mLogger.d("acquiring WiFi lock");
                mWifiLock.acquire();
            } else {
                mLogger.d("WiFi lock is already acquired");
            }
        } catch (Exception e) {
            mLogger.e(e.getMessage());
        }
    }

    private void releaseLocksIfHeld() {
        if (mWakeLock.isHeld()) {
            mLogger.d("releasing Wake lock");
            mWakeLock.release();
        } else {
            mLogger.d("Wake lock is already released");
        }
        if (mWifiLock.isHeld()) {
            mLogger.d("releasing WiFi lock");
            mWifiLock.release();
        } else {
            mLogger.d("WiFi lock is already released");
        }
    }

    private PendingIntent getDefaultLaunchActivityIntent() {
        // Tapping the notification opens GroupsActivity; FLAG_IMMUTABLE stops other apps from
        // changing the intent.
        return PendingIntent.getActivity(this, 0, new Intent(this, GroupsActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder getDefaultNotificationBuilder() {
        final Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(getNotificationTitle())
                .setAutoCancel(false)
                .setContentIntent(getDefaultLaunchActivityIntent());

        // Lollipop and later draw a dedicated 24dp logo; earlier versions fall back to the app
        // icon.
        if (lollipopAndUp()) {
            builder.setSmallIcon(R.drawable.art_logo_24);
        } else {
            builder.setSmallIcon(R.drawable.app_icon);
        }

        return builder;
    }

    private boolean lollipopAndUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private String getNotificationTitle() {
        return getApplicationContext().getResources().getString(R.string.app_name);
    }

    private CoreGroupsMediator getCoreGroupsMediator() {
        // Looks up the core groups mediator by name in the shared facade; the cast assumes the
        // mediator registered under that name is a CoreGroupsMediator.
        return (CoreGroupsMediator) getFacade().retrieveMediator("GroupsListMediator");
    }

    private void registerNeededPureMvcComponents() {
        getCoreGroupsMediator().subscribeToCallbacks(mGroupsMediator);
    }

    private void unregisterNeededPureMvcComponents() {
        getCoreGroupsMediator().unsubscribeFromCallbacks(mGroupsMediator);
    }

    private void stopSessionProxy(boolean onAppWentToBackground) {
    }

    /**
     * Reuses the foreground id so this text replaces the status; locks and mIsInForeground are
     * left alone, and the next setTopGroup restores the status text.
     */
    private void onTemporaryDisconnect() {
        final String contentText = getApplicationContext().getResources().getString(R.string.temporary_disconnect_text);
        startForeground(MEDIA_SERVICE_FOREGROUND_NOTIFICATION_ID, Utils.buildNotificationCheckingVersion(getDefaultNotificationBuilder()
                .setContentText(contentText)
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(getNotificationTitle()).bigText(contentText))));
    }

    /**
     * Same as onTemporaryDisconnect, with the reconnecting text; it stays until a later
     * setTopGroup rebuilds the status notification.
     */
    private void onTemporaryReConnect() {
        final String contentText = getApplicationContext().getResources().getString(R.string.temporary_reconnect_text);
        startForeground(MEDIA_SERVICE_FOREGROUND_NOTIFICATION_ID, Utils.buildNotificationCheckingVersion(getDefaultNotificationBuilder()
                .setContentText(contentText)
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(getNotificationTitle()).bigText(contentText))));
    }

    private Facade getFacade() {
        return Utils.getFacade();
    }

    private CachedStateProxy getCachedStateProxy() {
        return (CachedStateProxy) getFacade().retrieveProxy(CachedStateProxy.NAME);
    }

    /**
     * Adds side effects to the plain setters: leaving foreground can stop the session, and setting
     * the top group moves the service in or out of foreground.
     */
    private class BudServiceBinder extends MediaServiceBinder {
        @Override
        public void setAppInForeground(final boolean isAppInForeground) {
            super.setAppInForeground(isAppInForeground);
            mLogger.i("mediaServiceBinder = " + toString());
            Utils.TRACE_LOGGER.i("setAppInForeground = " + isAppInForeground + "; service mIsInForeground = " + mIsInForeground);
            // Background handling runs only when the keep-alive preference is off; with keep-alive
            // on, the service keeps its current state.
            if (!isAppInForeground && !App.preferenceManager.shouldKeepAlive()) {
                mLogger.d("setAppInForeground: app in background and keepAlive equals false -> starts onAppAndServiceInBackground -> session proxy stop");
                onAppAndServiceInBackground();
            }
        }

        @Override
        public void setTopGroup(SdkGroup topGroup) {
            // Stores the group first, because goToForeground reads it back through getTopGroup.
            super.setTopGroup(topGroup);
            if (topGroup.isSilenceGroup()) {
                mLogger.d("setTopGroup: topGroup isSilence -> call goToBackground");
                goToBackground();
            } else {
                mIsRemove = false;
                goToForeground();
            }
        }
    }


    /**
     * Callback receiver for the core groups mediator. Only six callbacks act: four pass a top
     * group to the binder, and two post the temporary disconnect or reconnect notification. The
     * rest log, do nothing or return fixed values.
     */
    private class ServiceGroupsMediator extends ProgressNetworkingMediatorStub implements IGroupsListFullInterface {
        public static final String NAME = "ServiceGroupsMediator";

        public ServiceGroupsMediator(String mediatorName, Object viewComponent) {
            super(mediatorName, viewComponent);
        }

        @Override
        public void onTopGroupUpdated(final SdkGroup topGroup) {
            mMediaBinder.setTopGroup(topGroup);
        }

        @Override
        public void setGroups(List<SdkGroup> groups) {
            mLogger.e("setGroups called");
        }

        @Override
        public void onGroupsSet(List<SdkGroup> groups) {
            mLogger.d("onGroupsSet");
        }

        @Override
        public void onFullDumpAcquired(SdkGroupsUpdate sdkGroupsUpdate) {
            Log.d("NotifyingMediator", "MediaService");

            // A full dump carries the current top group, so the notification is rebuilt from it.
            mMediaBinder.setTopGroup(sdkGroupsUpdate.getTopGroup());
        }

        @Override
        public List<SdkGroup> getGroups() {
            mLogger.e("getGroups called");
            // Answers from the group list stored in preferences; this mediator keeps no group list
            // of its own.
            return App.preferenceManager.getGroupsList();
        }

        @Override
        public void refreshGroupsList() {
            mLogger.e("refreshGroupsList called");
        }

        @Override
        public void refreshChangedGroups(List<SdkGroup> refreshedGroups, boolean isFullUpdate) {
            mLogger.d("refreshChangedGroups");
        }

        @Override
        public void onLoadGroupFail() {

        }

        @Override
        public void onUserLeftAloneChanged(boolean isUserAlone, String name) {

        }

        @Override
        public void onConnectedToGroup(SdkGroupUpdate sdkGroupUpdate) {
            mLogger.d("onConnectedToGroup");

            // A new connection goes through the same setTopGroup path, refreshing the status text
            // and locks.
            mMediaBinder.setTopGroup(sdkGroupUpdate.getSdkGroup());
        }

        @Override
        public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {
            mLogger.d("onDisconnectedFromGroup");
        }

        @Override
        public void switchToSilence() {
            mLogger.d("switchToSilence");
            // The silence constant is sent through setTopGroup, so its silence check sends the
            // service to background.
            mMediaBinder.setTopGroup(SdkGroup.SILENCE);
        }

        @Override
        public void onTemporaryDisconnected(SdkGroupUpdate sdkGroupUpdate) {
            onTemporaryDisconnect();
        }


        @Override
        public void onTemporaryReconnecting(SdkGroupUpdate sdkGroupUpdate) {
            onTemporaryReConnect();
        }

        @Override
        public void onGroupUpdated(SdkGroup updatedContent) {

        }

        @Override
        public void onGroupUpdated(Group updatedContent) {

        }

        @Override
        public void onTempDisconnectTimerTick(long millisUntilFinished) {
            mLogger.d("onTempDisconnectTimerTick " + millisUntilFinished);
        }

        @Override
        public void onConnectedTimeTimerTick(long onlineSecs) {

        }

        @Override
        public void cancelListingGroups() {
            mLogger.d("cancelListingGroups");
        }

        @Override
        public void onUserWasRemovedFromGroup() {
            mLogger.d("onUserWasRemovedFromGroup");
        }

        @Override
        public void onGroupNotFoundError() {
            mLogger.d("onGroupNotFoundError");
        }

        @Override
        public void onTopGroupPhotoShareStateChange(boolean photoShareWasStarted, boolean photoShareIsStarted) {
            mLogger.d("onTopGroupPhotoShareStateChange");
        }

        @Override
        public void onTopGroupVideoShareStateChange(boolean videoShareWasStarted, boolean videoShareIsStarted) {
            mLogger.d("onTopGroupVideoShareStateChange")
            ;
        }

        @Override
        public void onTopGroupVideoSharePauseResume(boolean sharePauseWasStarted, boolean sharePauseIsStarted) {
            mLogger.d("onTopGroupVideoSharePauseResume");
        }

        @Override
        public boolean isRemove() {
            return false;
        }

        @Override
        public void onMicStateChanged(boolean isMicEnabled) {
            mLogger.d("onMicStateChanged");
        }

        @Override
        public boolean isMuted() {
            return false;
        }

        @Override
        public void isNetworkEnabled(boolean isNetworkEnabled) {

        }

        @Override
        public void onLocalDump(SdkGroupsUpdate sdkGroupsUpdate) {

        }
    }

}
