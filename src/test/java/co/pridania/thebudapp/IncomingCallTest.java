package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.GcmIntentService;
import co.pridania.thebudapp.manager.IncomingCallRealtimeNotificationsReceiver;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.IncomingCallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IncomingCallTest extends AppTestBase {

    /**
     * Bela calls into a group of a user who is on the groups screen: the realtime update is
     * broadcast, the wakeful receiver starts the push service, and the incoming-call screen opens.
     */
    static IncomingCallActivity ring(Peer bela, String groupId, String phone) {
        GroupCallTest.showGroups(phone);
        bela.call("session/connect.json", "group_id", groupId);
        final Intent[] service = new Intent[1];
        waitUntil("the push service to be started", 10000,
                () -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                        && service[0].getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // From Android 8 on, a receiver declared in the manifest gets only broadcasts sent to its package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), service[0].getPackage());
        // As the manifest is written, the receiver asks of that broadcast no permission that the app
        // lacks (Robolectric delivers it all the same, a phone would drop it).
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(
                new Intent(service[0].getAction()).setPackage(app.getPackageName()), 0).get(0).activityInfo;
        assertEquals(IncomingCallRealtimeNotificationsReceiver.class.getName(), receiver.name);
        assertTrue(receiver.permission == null || app.checkSelfPermission(receiver.permission) == PackageManager.PERMISSION_GRANTED);
        Robolectric.buildIntentService(GcmIntentService.class, service[0]).create().startCommand(0, 1);
        IncomingCallActivity ringing = waitForActivity(IncomingCallActivity.class, 10000).get();
        assertEquals("Call 14", ((TextView) ringing.findViewById(R.id.tv_incoming_call_title)).getText().toString());
        return ringing;
    }

    /** The call arrives through realtime updates; sliding the answer button joins the call. */
    @Test
    public void answerJoinsTheCall() {
        Peer bela = Peer.register(backend, "+3620014001", "Bela");
        String groupId = bela.createGroup("Call 14", "+3620014002");
        IncomingCallActivity ringing = ring(bela, groupId, "+3620014002");
        assertEquals("Bela", ((TextView) ringing.findViewById(R.id.tv_incoming_call_from)).getText().toString());

        View thumb = ((ViewGroup) ringing.findViewById(R.id.btn_sliding_call)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, 0, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5000, 0, 0));
        assertTrue(ringing.isFinishing());

        waitForActivity(GroupCallActivity.class, 5000);
        String me = App.preferenceManager.getCurrentUser().getUserId().getIdentifier();
        waitUntil("the call to be joined", 15000, () -> GroupCallTest.online(bela, groupId, me));
    }

    /** Declining ends the ringing with a missed-call notification and tells the server the user took action. */
    @Test
    public void declineLeavesAMissedCall() {
        Peer bela = Peer.register(backend, "+3620014003", "Bela");
        String groupId = bela.createGroup("Call 14", "+3620014004");
        IncomingCallActivity ringing = ring(bela, groupId, "+3620014004");

        ringing.findViewById(R.id.decline_layout).performClick();
        assertTrue(ringing.isFinishing());
        NotificationManager nm = (NotificationManager) ringing.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(ringing.getString(R.string.missed_bud),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        waitUntil("the server to see the action", 10000,
                () -> bela.call("group/get.json", "group_id", groupId).toString().contains("connect_call_state=acted"));
    }
}
