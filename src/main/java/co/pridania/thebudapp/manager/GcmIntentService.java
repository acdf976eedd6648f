/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, and hands the
 * extras to handlePush, which picks one of three paths by push type. Both SDK paths give the SDK a
 * listener and block the worker on a CountDownLatch for at most 30 seconds, because returning from
 * onHandleIntent releases the wake lock; the latch opens when the SDK reports the call handled or,
 * for chat, when it says the lock can go. NOTIFICATION_IDS is shared by all paths, so ids drawn
 * from it never repeat within a process.
 */
package co.pridania.thebudapp.manager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.IncomingCallActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.ChatNotificationsInfo;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.internal.IUserNotificationsProxy;
import com.belravan.client.sdk.util.Logger;

import org.joda.time.DateTime;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles a push or realtime notification that a wakeful receiver hands on. An incoming call from
 * the realtime updates opens the incoming-call screen at once; one from a push opens it when the
 * SDK, once it has the groups, answers that it is to be shown (it ignores pushes while it runs,
 * since the realtime updates bring the call then). A group chat push makes the SDK load that
 * group's new messages; its text is shown when the SDK says so (the group notifies, the app is in
 * the background). Anything else is shown in the status bar. The
 * receiver's wake lock is released when the handling ends.
 */
public class GcmIntentService extends IntentService {
    /**
     * Caps each wait; if the SDK has not answered by then the worker moves on and the wake lock is
     * released anyway.
     */
    private static final long PROCESSING_TIMEOUT_SECONDS = 30;
    /**
     * Static and atomic so ids stay unique across intents in the process; incrementAndGet makes
     * the first id 1001.
     */
    private static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger(1000);
    /**
     * Realtime incoming calls are told apart from pushes only by an action ending in this suffix.
     */
    private static final String REALTIME_INCOMING_CALL = ".REALTIME_INCOMING_CALL";

    private final Logger mLogger = new Logger(this);

    public GcmIntentService() {
        // Names the worker thread.
        super("GcmIntentService");
    }

    /**
     * The vibration of a push: an incoming call rings in long repeated pulses, anything else
     * pulses once.
     */
    public static long[] vibratePeriods(IUserNotificationsProxy.PushNotificationType pushType) {
        // The array is an Android vibration pattern, a delay and then alternating vibrate and
        // silence times: calls vibrate three times with two pauses, anything else once after the
        // delay.
        if (pushType == IUserNotificationsProxy.PushNotificationType.INCOMING_CALL
                || pushType == IUserNotificationsProxy.PushNotificationType.PLUS_BUD_INCOMING_CALL) {
            return new long[]{ISdkProxy.VIBRATION_PATTERN_DELAY_BEFORE_START,
                    ISdkProxy.VIBRATION_PATTERN_VIBRATE_TIME, ISdkProxy.VIBRATION_PATTERN_SILENCE_TIME,
                    ISdkProxy.VIBRATION_PATTERN_VIBRATE_TIME, ISdkProxy.VIBRATION_PATTERN_SILENCE_TIME,
                    ISdkProxy.VIBRATION_PATTERN_VIBRATE_TIME};
        }
        return new long[]{ISdkProxy.VIBRATION_PATTERN_DELAY_BEFORE_START, ISdkProxy.VIBRATION_PATTERN_VIBRATE_TIME};
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Null extras skip all handling, yet the wake lock is still released in finally,
                // as it is when handling throws.
                handlePush(extras, intent.getAction() != null && intent.getAction().endsWith(REALTIME_INCOMING_CALL));
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handlePush(Bundle extras, boolean fromRealtime) {
        final String typeText = extras.getString(ISdkProxy.PushKeys.TYPE);
        final IUserNotificationsProxy.PushNotificationType pushType = IUserNotificationsProxy.PushNotificationType.getTypeByKey(typeText);
        final String groupIdentifier = extras.getString(ISdkProxy.PushKeys.GROUP_ID);
        final String message = extras.getString(ISdkProxy.PushKeys.MESSAGE);
        mLogger.d("push " + typeText + " for group " + groupIdentifier);

        // A call push without a group id falls through to the plain notification path below.
        if ((pushType == IUserNotificationsProxy.PushNotificationType.INCOMING_CALL
                || pushType == IUserNotificationsProxy.PushNotificationType.PLUS_BUD_INCOMING_CALL)
                && groupIdentifier != null) {
            // Drawn before branching; the realtime path uses it at once and the push path captures
            // it for the listener.
            final int notificationId = NOTIFICATION_IDS.incrementAndGet();
            if (fromRealtime) {
                showIncomingCall(typeText, groupIdentifier, notificationId);
                return;
            }
            // Holds the worker until the SDK's callback runs; without the wait onHandleIntent
            // would return and release the wake lock while the SDK may still be working.
            final CountDownLatch processed = new CountDownLatch(1);
            Utils.getSdkProxy().processRemoteIncomingCallNotification(new GroupId(groupIdentifier),
                    new IUserNotificationsProxy.OnRemoteNotificationProcessedListener() {
                        @Override
                        public void onNotificationProcessed(boolean wasIgnored) {
                            if (!wasIgnored) {
                                showIncomingCall(typeText, groupIdentifier, notificationId);
                            }
                            // Counted down whether or not the call was ignored, so the worker is
                            // freed in both cases.
                            processed.countDown();
                        }
                    });
            awaitQuietly(processed);
            return;
        }
        if (pushType == IUserNotificationsProxy.PushNotificationType.GROUP_CHAT_MESSAGE && groupIdentifier != null) {
            String sortOrder = extras.getString(ISdkProxy.PushKeys.GROUP_SORT_ORDER);
            String lastMessageAt = extras.getString(ISdkProxy.PushKeys.GROUP_LAST_MESSAGE_AT);
            final CountDownLatch released = new CountDownLatch(1);
            // Sort order and last-message time are optional: a missing extra is passed as null, a
            // present one is parsed as a long or a Joda DateTime; the foreground flag comes from
            // App's started-activity count.
            Utils.getSdkProxy().processRemoteChatMessageNotification(new GroupId(groupIdentifier),
                    sortOrder == null ? null : Long.valueOf(sortOrder),
                    lastMessageAt == null ? null : new DateTime(lastMessageAt),
                    NOTIFICATION_IDS.incrementAndGet(), ((App) getApplication()).isInForeground(),
                    new IUserNotificationsProxy.OnRemoteChatMessageNotificationProcessedListener() {
                        @Override
                        public void onNotificationProcessed(boolean wasIgnored, SdkGroup targetGroup, ChatNotificationsInfo info) {
                            if (!wasIgnored && message != null) {
                                // Uses the notification id from the SDK's chat info when it is
                                // given, else draws a new one.
                                showNotification(message, info == null ? NOTIFICATION_IDS.incrementAndGet() : info.getNotificationId());
                            }
                        }

                        @Override
                        public void onLockCanBeReleased() {
                            // The latch waits on this call, not on onNotificationProcessed, so the
                            // worker stays until the SDK says it is done with the lock.
                            released.countDown();
                        }
                    });
            awaitQuietly(released);
            return;
        }
        // Any other type, and a call or chat push without a group id, is shown as a plain
        // notification only when it carries a message.
        if (message != null) {
            showNotification(message, NOTIFICATION_IDS.incrementAndGet());
        }
    }

    private void showIncomingCall(String typeText, String groupIdentifier, int notificationId) {
        // NEW_TASK is required to start an activity from a service context; the extras carry the
        // push type, group and notification id to the call screen.
        startActivity(new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ISdkProxy.PushKeys.TYPE, typeText)
                .putExtra(ISdkProxy.PushKeys.GROUP_ID, groupIdentifier)
                .putExtra(ISdkProxy.PushKeys.NOTIFICATION_ID, notificationId));
    }

    private void showNotification(String message, int notificationId) {
        // Request code 0 with the same intent gives every notification the same PendingIntent,
        // opening the groups list; they still show separately because each notify uses its own id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GroupsActivity_v3.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = Utils.buildNotificationCheckingVersion(new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.art_logo_24)
                .setAutoCancel(true)
                .setContentIntent(contentIntent));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    private void awaitQuietly(CountDownLatch latch) {
        try {
            // The boolean result is ignored, so a timeout looks like a finished wait to the
            // caller.
            latch.await(PROCESSING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
