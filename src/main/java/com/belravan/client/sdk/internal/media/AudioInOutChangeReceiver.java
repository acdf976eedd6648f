/*
 * Tracks wired and Bluetooth headset changes and switches call audio between speaker, earpiece,
 * wired headset and Bluetooth. One shared instance registers itself for wired-plug, Bluetooth ACL
 * connect/disconnect and adapter-state broadcasts, and builds a BluetoothHeadsetManager whose
 * proxy events arrive through mHeadsetCallback. Wired plug events are mapped to an AudioInOutState
 * at once in onReceive. Bluetooth events and proxy changes go through verifyHeadSetState, which
 * starts a background task that waits half a second, reads the headset or SCO state and reports
 * the result. removeInstance disconnects the proxy when Bluetooth is enabled, unregisters the
 * receiver and clears the shared instance, so the next getInstance builds a fresh one.
 */
package com.belravan.client.sdk.internal.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belravan.client.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AudioInOutChangeReceiver extends BroadcastReceiver {

    private Logger logger = new Logger(this);

    private Context mContext;
    private AudioManager mAudioManager;
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Held weakly so the receiver does not keep the listener alive; every notification checks
     * get() for null first.
     */
    private WeakReference<onChangeAudioRouteListener> listenerWeakReference;

    /**
     * Returned by getInstance until voidInstance or removeInstance sets it back to null.
     */
    private static AudioInOutChangeReceiver mInstance;
    private BluetoothHeadsetManager mBTHeadSetManager;
    /**
     * At most one verification task is kept; verifyHeadSetState cancels this one before it starts
     * the next.
     */
    private VerifyStateAsyncTask currentBTHeadsetTask;

    /**
     * Possible audio state of the device
     */
    public enum AudioInOutState {
        /**
         * Should not be use, state not defined
         */
        NOT_DEFINED,
        /**
         * If the headset is plugged.
         */
        HEADSET_PLUGGED,
        /**
         * If the headset is unplugged.
         */
        HEADSET_UNPLUGGED,
        /**
         * If the headset is active
         */
        BLUETOOTH_HEADSET_ON,
        /**
         * If the headset is inactive
         */
        BLUETOOTH_HEADSET_OFF
    }

    /**
     * Singleton implementation of AudioInOutChangeReceiver
     */
    public static AudioInOutChangeReceiver getInstance(Context aContext, onChangeAudioRouteListener listener) {
        // Later calls return the existing instance and ignore their context and listener
        // arguments.
        if (mInstance == null) {
            mInstance = new AudioInOutChangeReceiver(aContext, listener);
        }

        return mInstance;
    }

    public static void voidInstance() {
        mInstance = null;
    }

    private AudioInOutChangeReceiver(Context aContext, onChangeAudioRouteListener listener) {

        // In a new instance mContext is still null, so the given context is always stored here.
        if (mContext == null) {
            mContext = aContext;
        }

        listenerWeakReference = new WeakReference<onChangeAudioRouteListener>(listener);

        // With a null context no broadcast is registered, so only the Bluetooth proxy callbacks
        // can trigger reports.
        if (mContext != null) {
            // Register headset state receiver to verify headset plug status
            mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

            // Register headset state receiver to verify bluetooth headset state
            mContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            mContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            mContext.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        // Initialize bluetooth headset manager
        initBTHeadSetConfiguration();
    }

    /**
     * Remove instance of AudioInOutChangeReceiver and its components
     */
    public void removeInstance() {
        logger.d(" ----- remove audioinoutchange receiver ");
        resetBTHeadSetConfiguration();
        if (mContext != null) {
            // One unregisterReceiver call removes every filter registered for this receiver in the
            // constructor.
            mContext.unregisterReceiver(this);
        }
        // Clearing the reference makes a task still running see null and report nothing.
        listenerWeakReference.clear();
        voidInstance();
    }

    private void initBTHeadSetConfiguration() {
        if (mBTHeadSetManager == null) {
            mBTHeadSetManager = new BluetoothHeadsetManager(mContext);
        }

        // The callback is registered before the proxy connection is requested, so the resulting
        // connectedToProxy call has a listener to reach.
        mBTHeadSetManager.addListener(mHeadsetCallback);
        if (mBTHeadSetManager.hasEnableBluetooth()) {
            mBTHeadSetManager.connectionToProxy();
        } else {
            logger.w("Bluetooth interface disabled on device");
        }
    }

    private void resetBTHeadSetConfiguration() {
        // Only disconnects when Bluetooth is enabled, matching initBTHeadSetConfiguration, which
        // only connected in that case.
        if (mBTHeadSetManager.hasEnableBluetooth()) {
            mBTHeadSetManager.disconnectProxy();
        }
    }

    public BluetoothHeadsetManager.onBluetoothHeadSetListener mHeadsetCallback = new BluetoothHeadsetManager.onBluetoothHeadSetListener() {
        @Override
        public void disconnectedToProxy() {
            // Passing false makes the task decide from the SCO state instead of the lost proxy.
            verifyHeadSetState(false, null);
        }

        @Override
        public void connectedToProxy(BluetoothHeadset aBluetoothHeadset) {
            // The stored proxy is needed by updateBTHeadSetDeviceInfo and by the task's per-device
            // query.
            mBluetoothHeadset = aBluetoothHeadset;
            if (mBluetoothHeadset != null) {
                verifyHeadSetState(false, null);
            }
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {

        // Init AudioManager for further usage.
        initAudioManager(context);

        String action = intent.getAction();

        // A null or empty action is ignored.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                updateHeadSetDeviceInfo(context, intent);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                    BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                updateBTHeadSetDeviceInfo(context, intent);
            }
        }
    }

    public void updateHeadSetDeviceInfo(final Context context, Intent intent) {

        // 0 means unplugged and 1 plugged; any other value, including the -1 used when the extra
        // is missing, is still sent to the listener as NOT_DEFINED.
        int state = intent.getIntExtra("state", -1);
        AudioInOutState stateChange = AudioInOutState.NOT_DEFINED;

        switch (state) {
            case 0:
                StringBuilder stateName = new StringBuilder("Headset is unplugged");
                stateChange = AudioInOutState.HEADSET_UNPLUGGED;
                logger.d(stateName.toString());
                break;
            case 1:
                stateName = new StringBuilder("Headset is plugged");
                stateChange = AudioInOutState.HEADSET_PLUGGED;
                logger.d(stateName.toString());
                break;
            default:
                logger.d("I have no idea what the headset state is");
                break;
        }

        if (listenerWeakReference.get() != null) {
            listenerWeakReference.get().onChanged(stateChange);
        }
    }

    public void updateBTHeadSetDeviceInfo(final Context context, Intent intent) {

        if (intent != null) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only audio/video class devices are checked, and only after the proxy is connected;
            // adapter-state broadcasts carry no EXTRA_DEVICE, so they stop here.
            if (device != null && mBluetoothHeadset != null && device.getBluetoothClass() != null
                    && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                // True here means "query this device's state", and it is passed for disconnect
                // broadcasts as well.
                verifyHeadSetState(true, device);
            }
        }
    }

    private void verifyHeadSetState(boolean isConnected, BluetoothDevice device) {

        // The flag sits at index 0 and the device at index 1 because AsyncTask takes a single
        // parameter type; doInBackground reads them by position.
        List<Object> params = new ArrayList<Object>();
        params.add(isConnected);
        params.add(device);

        // Kill current task
        if (currentBTHeadsetTask != null) {
            // cancel(true) interrupts the worker, so a task asleep in its delay wakes and returns
            // at the second isCancelled check.
            currentBTHeadsetTask.cancel(true);
            currentBTHeadsetTask = null;
        }

        currentBTHeadsetTask = new VerifyStateAsyncTask();
        currentBTHeadsetTask.execute(params);
    }


    private class VerifyStateAsyncTask extends AsyncTask<List<Object>, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(List<Object>... params) {

            // Stays CONNECTING when the proxy path finds SCO on, which is then reported as
            // BLUETOOTH_HEADSET_ON.
            int state = BluetoothHeadset.STATE_CONNECTING;

            if (isCancelled()) {
                return BluetoothHeadset.STATE_DISCONNECTED;
            }

            logger.i("-verifyState bt headset task has started-");

            // Short delay before reading the headset state
            try {
                // Half a second lets a burst of broadcasts cancel earlier tasks before any state
                // is read.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isCancelled()) {
                logger.i("-verifyState bt headset task has cancelled after 0.5s delay-");
                return BluetoothHeadset.STATE_DISCONNECTED;
            }

            List<Object> inputData = null;
            // The loop keeps the last list; verifyHeadSetState always passes exactly one.
            for (List<Object> paramList : params) {
                inputData = paramList;
            }

            boolean isConnected = (Boolean)inputData.get(0);

            if (isConnected) {
                BluetoothDevice device = (BluetoothDevice) inputData.get(1);
                // Asks the proxy for this device's state; a result other than connecting,
                // connected or disconnected leads to NOT_DEFINED below.
                state = mBluetoothHeadset.getConnectionState(device);

                logger.d("BluetoothHeadset State :" + state);
            } else {
                AudioManager am = getAudioManager();
                // For example, SCO off gives STATE_DISCONNECTED and BLUETOOTH_HEADSET_OFF, while
                // SCO on keeps CONNECTING and gives BLUETOOTH_HEADSET_ON.
                if (!am.isBluetoothScoOn()) {
                    state = BluetoothHeadset.STATE_DISCONNECTED;
                }
            }

            AudioInOutState stateChange = AudioInOutState.NOT_DEFINED;

            switch (state) {
                case BluetoothHeadset.STATE_CONNECTING:
                case BluetoothHeadset.STATE_CONNECTED:
                    logger.d("-Bluetooth Headset is On-");
                    stateChange = AudioInOutState.BLUETOOTH_HEADSET_ON;
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    logger.d("-Bluetooth Headset is Off-");
                    stateChange = AudioInOutState.BLUETOOTH_HEADSET_OFF;
                    break;
                default:
                    break;
            }

            // The listener runs on the background thread here, unlike wired events, and a
            // cancelled task reports nothing.
            if (listenerWeakReference.get() != null && !isCancelled()) {
                listenerWeakReference.get().onChanged(stateChange);
            }

            // No onPostExecute is defined, so this value only reaches onCancelled when the task
            // was cancelled.
            return state;
        }

        @Override
        protected void onCancelled(Integer aInteger) {
            super.onCancelled(aInteger);
            logger.i("-connect task onCancelled called-");
        }
    }


    //-------------------------------------------------------------
    // AUDIO ROUTING
    //-------------------------------------------------------------

    private AudioManager initAudioManager(Context aContext) {
        // The first AudioManager obtained is kept for the life of the instance.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        }

        return mAudioManager;
    }

    public AudioManager getAudioManager() {
        // Falls back to the stored context when no broadcast has arrived yet.
        return mAudioManager != null ? mAudioManager : initAudioManager(mContext);
    }

    /**
     * Route audio to speaker or receiver
     */
    private void routeAudioToSpeaker(boolean isSpeakerRouted) {
        // SCO is switched off first so audio leaves the Bluetooth link; false then sends it to the
        // earpiece rather than the speaker.
        mBTHeadSetManager.disableBluetoothSCO();
        getAudioManager().setSpeakerphoneOn(isSpeakerRouted);
    }

    /**
     * Route audio to speaker
     */
    public void routeAudioToSpeaker() {
        routeAudioToSpeaker(true);
    }

    /**
     * Route audio to receiver
     */
    public void routeAudioToReceiver() {
        routeAudioToSpeaker(false);
    }

    /**
     * Route audio to connected bluetooth Headset
     */
    public void routeAudioToBluetooth() {
        // Does nothing when the manager reports no Bluetooth headset.
        if (isBluetoothAvailable()) {
            mBTHeadSetManager.routeAudioToBluetooth();
        }
    }

    /**
     * Route audio to connected headset
     */
    public void routeAudioToHeadset() {
        // routeAudioToReceiver disables SCO again and turns the speakerphone off.
        mBTHeadSetManager.disableBluetoothSCO();
        routeAudioToReceiver();
    }

    public boolean isBluetoothAvailable() {
        return mBTHeadSetManager.isBluetoothHeadsetAvailable();
    }

    public boolean isBluetoothConnected() {
        return mBTHeadSetManager.isUsingBluetoothAudioRoute();
    }

    /**
     * Same check as isHeadsetConnected, so the two always return the same value.
     */
    public boolean isHeadsetAvailable() {
        return getAudioManager().isWiredHeadsetOn();
    }

    public boolean isHeadsetConnected() {
        return getAudioManager().isWiredHeadsetOn();
    }

    public boolean isReceiverConnected() {
        // True whenever the speakerphone is off, even while a headset carries the audio.
        return !getAudioManager().isSpeakerphoneOn();
    }

    public interface onChangeAudioRouteListener {
        /**
         * Called on the broadcast thread for wired events and on a background thread for Bluetooth
         * results.
         */
        void onChanged(AudioInOutState newState);
    }
}
