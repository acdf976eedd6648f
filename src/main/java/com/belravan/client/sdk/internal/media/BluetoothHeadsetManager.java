package com.belravan.client.sdk.internal.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the Bluetooth headset profile proxy and moves call audio to and from the headset over
 * SCO.
 */
public class BluetoothHeadsetManager {

    public interface onBluetoothHeadSetListener {
        void connectedToProxy(BluetoothHeadset bluetoothHeadset);

        void disconnectedToProxy();
    }

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final AudioManager audioManager;
    private final List<onBluetoothHeadSetListener> listeners = new CopyOnWriteArrayList<onBluetoothHeadSetListener>();
    private volatile BluetoothHeadset bluetoothHeadset;

    public BluetoothHeadsetManager(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addListener(onBluetoothHeadSetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * True when the device has Bluetooth and it is switched on.
     */
    public boolean hasEnableBluetooth() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Asks for the headset profile proxy; listeners hear connectedToProxy once it is there.
     */
    public boolean connectionToProxy() {
        return bluetoothAdapter != null
                && bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
    }

    public void disconnectProxy() {
        BluetoothHeadset headset = bluetoothHeadset;
        bluetoothHeadset = null;
        if (bluetoothAdapter != null && headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
    }

    /**
     * Takes voice audio off the headset.
     */
    public void disableBluetoothSCO() {
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Sends voice audio to the headset over SCO, with the speakerphone off.
     */
    public void routeAudioToBluetooth() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    /**
     * True when Bluetooth is on and a headset is connected.
     */
    public boolean isBluetoothHeadsetAvailable() {
        BluetoothHeadset headset = bluetoothHeadset;
        return hasEnableBluetooth() && headset != null && !headset.getConnectedDevices().isEmpty();
    }

    /**
     * True while voice audio goes over SCO.
     */
    public boolean isUsingBluetoothAudioRoute() {
        return audioManager.isBluetoothScoOn();
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            bluetoothHeadset = (BluetoothHeadset) proxy;
            for (onBluetoothHeadSetListener listener : listeners) {
                listener.connectedToProxy(bluetoothHeadset);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            bluetoothHeadset = null;
            for (onBluetoothHeadSetListener listener : listeners) {
                listener.disconnectedToProxy();
            }
        }
    };
}
