package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import co.pridania.thebudapp.manager.GcmIntentService;
import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.IncomingCallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

public class BackgroundTest extends AppTestBase {

    /** Robolectric creates no service on bind: the real media service is created and handed out. */
    private static void bindRealMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(app, MediaService.class)));
    }

    /** Hands an intent to the push service, as the system would. */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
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
     * Job 22: a chat push shows a notification; another member going live reaches the app as the
     * SDK's realtime incoming-call broadcast, whose receiver hands it to the push service.
     */
    @Test
    public void pushesAndRealtimeCall() {
        String me = "+362022001", other = "+362022002";
        backend.seedOrganization("Org 22", false, java.util.Collections.singletonMap(other, "Olga"));
        String group = backend.seedGroup("Evening 22", me, other);
        registerThroughScreen(me, "Mia");
        bindRealMediaService();
        waitForActivity(GroupsActivity_v3.class, 15000);

        handle(new Intent().putExtra("type", "push_message").putExtra("group_id", group).putExtra("message", "Olga: hello 22"));
        waitUntil("the message notification", 10000, () -> "Olga: hello 22".equals(lastNotificationText()));

        backend.connectAs(other, group);
        AtomicReference<Intent> pushed = new AtomicReference<>();
        waitUntil("the realtime call to reach the push service", 15000, () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
                pushed.set(started);
            }
            return pushed.get() != null;
        });
        assertEquals(group, pushed.get().getStringExtra("group_id"));
        handle(pushed.get());
        waitForActivity(IncomingCallActivity.class, 10000);
    }
}
