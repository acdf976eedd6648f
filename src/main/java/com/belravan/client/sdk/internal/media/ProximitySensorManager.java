package com.belravan.client.sdk.internal.media;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor while enabled and tells the listener when something comes near
 * the screen (the phone at the ear) or goes away again.
 */
public class ProximitySensorManager {

    public enum State {
        NEAR,
        FAR
    }

    public interface Listener {
        void onNear();

        void onFar();
    }

    // Readings below this many centimetres count as near, when the sensor's range allows it.
    private static final float NEAR_THRESHOLD_CM = 5.0f;

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final Listener listener;

    private State state = State.FAR;
    private boolean listening;
    private boolean waitingForFarState;

    public ProximitySensorManager(Context context, Listener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.listener = listener;
    }

    public boolean hasProximitySensorAvailable() {
        return proximitySensor != null;
    }

    /**
     * Starts listening; calling it again while listening does nothing.
     */
    public synchronized void enable() {
        if (proximitySensor == null) {
            return;
        }
        waitingForFarState = false;
        if (!listening) {
            sensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            listening = true;
        }
    }

    /**
     * Stops listening. With waitForFarState and the state NEAR, listening goes on until the next
     * FAR reading. The state reads FAR once the sensor is off.
     */
    public synchronized void disable(boolean waitForFarState) {
        if (!listening) {
            return;
        }
        if (waitForFarState && state == State.NEAR) {
            waitingForFarState = true;
            return;
        }
        stopListening();
    }

    public synchronized State proximityState() {
        return state;
    }

    private void stopListening() {
        sensorManager.unregisterListener(sensorEventListener);
        listening = false;
        waitingForFarState = false;
        state = State.FAR;
    }

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float distance = event.values[0];
            float nearLimit = Math.min(NEAR_THRESHOLD_CM, proximitySensor.getMaximumRange());
            State newState = distance >= 0 && distance < nearLimit ? State.NEAR : State.FAR;

            synchronized (ProximitySensorManager.this) {
                if (!listening || newState == state) {
                    return;
                }
                state = newState;
                if (newState == State.FAR && waitingForFarState) {
                    stopListening();
                }
            }

            if (newState == State.NEAR) {
                listener.onNear();
            } else {
                listener.onFar();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
