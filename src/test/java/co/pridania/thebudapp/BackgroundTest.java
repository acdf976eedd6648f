package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.GcmIntentService;
import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.manager.MediaServiceBinder;
import co.pridania.thebudapp.ui.activity.GroupsActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.IncomingCallActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.SwitchGroupActionData;
import com.belravan.client.sdk.dataobjects.group.GroupId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class BackgroundTest extends AppTestBase {

    private static final String PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static MediaServiceBinder binder;

    /** Robolectric creates no service on bind: the real media service is created and handed out. */
    private static MediaService bindRealMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        binder = (MediaServiceBinder) service.onBind(new Intent(app, MediaService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), binder);
        return service;
    }

    /**
     * Delivers a push as the push service does: a broadcast to the app (Robolectric registers the
     * manifest's receivers without the permission they ask of the sender). The app's wakeful
     * receiver starts the push service, which Robolectric does not run: it is created here and
     * handles the intent on a worker thread.
     */
    private static void push(Map<String, ?> data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(PUSH_RECEIVE).setPackage(app.getPackageName());
        data.forEach((key, value) -> push.putExtra(key, String.valueOf(value)));
        app.sendBroadcast(push);
        AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil("the push to reach the push service", 10000, () -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && GcmIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        assertEquals(PUSH_RECEIVE, started.get().getAction());
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started.get()).create().get();
        new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, started.get()))).start();
    }

    private static String lastNotificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            last = n;
        }
        return last == null ? null : String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * A chat push shows a notification; in the background, where the app only
     * keeps its session alive, another member's call reaches it as a push and opens the
     * incoming-call screen.
     */
    @Test
    public void pushesAndBackgroundCall() {
        String me = "+362022001", other = "+362022002";
        backend.seedOrganization("Org 22", false, java.util.Collections.singletonMap(other, "Olga"));
        String group = backend.seedGroup("Evening 22", me, other);
        registerThroughScreen(me, "Mia");
        bindRealMediaService();
        waitForActivity(GroupsActivity_v3.class, 15000);

        push(Map.of("type", "push_message", "group_id", group, "message", "Olga: hello 22"));
        waitUntil("the message notification", 10000, () -> "Olga: hello 22".equals(lastNotificationText()));

        toBackground();
        pause(2000); // the listen in flight ends; from then on only keep-alives go out
        backend.connectAs(other, group);
        push(backend.lastPush(me));
        IncomingCallActivity call = waitForActivity(IncomingCallActivity.class, 15000).get();
        assertEquals("Evening 22", ((TextView) call.findViewById(R.id.tv_incoming_call_title)).getText().toString());
        assertEquals("Olga", ((TextView) call.findViewById(R.id.tv_incoming_call_from)).getText().toString());
    }

    /**
     * A group chat push makes the app load the new message, which the groups list
     * shows at once; in the background the push's text is shown as a notification too.
     */
    @Test
    public void chatPush() throws Exception {
        String me = "+362022021", other = "+362022022";
        backend.seedOrganization("Org 22", false, java.util.Collections.singletonMap(other, "Olga"));
        String group = backend.seedGroup("Chat 22", me, other);
        registerThroughScreen(me, "Mia");
        ActivityController<GroupsActivity_v3> screen = waitForActivity(GroupsActivity_v3.class, 15000);
        RecyclerView list = screen.get().findViewById(R.id.lv_group_list);
        waitUntil("the group's row", 15000, () -> GroupsListTest.rowText(list, "Chat 22", R.id.title_group) != null);
        pause(1000);
        ChatPeer olga = new ChatPeer(backend, other, "Olga", group);
        olga.send("Dinner at 8");
        push(Map.of("type", "group_chat_message", "group_id", group, "message", "Olga: Dinner at 8"));
        waitUntil("the message in the row", 15000, () -> "Dinner at 8".equals(GroupsListTest.rowText(list, "Chat 22", R.id.tv_description_message)));
        assertTrue(shadowOf((NotificationManager) screen.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        toBackground();
        olga.send("Bring bread");
        push(Map.of("type", "group_chat_message", "group_id", group, "message", "Olga: Bring bread"));
        waitUntil("the message notification", 15000, () -> "Olga: Bring bread".equals(lastNotificationText()));
        olga.close();
    }

    private static String foregroundText(MediaService service) {
        Notification shown = shadowOf(service).getLastForegroundNotification();
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * In a call the media service keeps the device awake and shows the call's status; its
     * notification opens the older groups screen, which shows the live call in its header; a lost
     * network replaces the status until the call is connected again.
     */
    @Test
    public void mediaServiceNotification() throws Exception {
        String me = "+362022011", other = "+362022012";
        backend.seedOrganization("Org 22", false, java.util.Collections.singletonMap(other, "Otto"));
        String group = backend.seedGroup("Night 22", me, other);
        registerThroughScreen(me, "Max");
        MediaService service = bindRealMediaService();
        waitForActivity(GroupsActivity_v3.class, 15000);

        waitUntil("the groups list", 15000, () -> !App.preferenceManager.getGroupsList().isEmpty());
        SwitchGroupActionData connect = new SwitchGroupActionData();
        connect.setConnectGroupId(new GroupId(group));
        connect.setDisconnectGroupId(GroupId.SILENCE);
        Utils.getFacade().sendNotification("StartGroupConnect", connect);
        waitUntil("the call to connect", 15000, () -> backend.isConnected(me, group));
        assertEquals(group, binder.getTopGroup().getGroup().getGroupId().getIdentifier());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Application app = RuntimeEnvironment.getApplication();
        backend.connectAs(other, group);
        String status = app.getString(R.string.online_with, "Otto");
        waitUntil("the call's status in the notification", 15000, () -> status.equals(foregroundText(service)));
        pause(3000); // the call settles: no further update tells a screen opened now about it
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        GroupsActivity older = waitForActivity(GroupsActivity.class, 10000).get();
        waitUntil("the call in the older screen's header", 10000,
                () -> "Night 22".equals(((TextView) older.findViewById(R.id.top_group_name)).getText().toString()));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String lost = app.getString(R.string.temporary_disconnect_text);
        waitUntil("the media service's notification", 15000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return lost.equals(foregroundText(service));
        });
        // From Android 12 on, a pending intent without FLAG_IMMUTABLE or FLAG_MUTABLE is refused.
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).isImmutable());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the call's status again after the reconnect", 30000, () -> status.equals(foregroundText(service)));
    }
}
