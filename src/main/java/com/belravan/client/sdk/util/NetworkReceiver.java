package com.belravan.client.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity broadcasts and tells its listener when the device goes on or off line.
 * The sticky broadcast delivered on registration only records the current state.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface OnNetworkChangedListener {
        void onNetworkChanged(boolean networkConnected);
    }

    private final OnNetworkChangedListener listener;
    private Boolean lastConnected;

    public NetworkReceiver(OnNetworkChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        boolean connected = activeNetInfo != null && activeNetInfo.isConnected();

        boolean changed = lastConnected == null ? !isInitialStickyBroadcast() : lastConnected != connected;
        lastConnected = connected;
        if (changed && listener != null) {
            listener.onNetworkChanged(connected);
        }
    }
}
