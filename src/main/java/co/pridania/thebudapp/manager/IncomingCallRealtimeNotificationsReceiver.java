package co.pridania.thebudapp.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.belravan.client.sdk.util.Logger;

/**
 * <p/>
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a partial wake lock
 * for your app.
 */
public class IncomingCallRealtimeNotificationsReceiver extends WakefulBroadcastReceiver {

    private Logger logger = new Logger(this);

    /**
     * The wake lock taken by startWakefulService is held until the service calls
     * completeWakefulIntent with this intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("onReceive");
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName componentName = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Reusing the received intent passes its extras to the service.
        intent.setComponent(componentName);
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent);
    }

    /**
     * The same receiver for the push service's broadcast. The manifest declares it apart, so that
     * the push service's SEND permission is asked of that sender alone and not of the app's own
     * realtime broadcast.
     */
    public static class Push extends IncomingCallRealtimeNotificationsReceiver {
    }
}
