/*
 * Bundles the settings the app hands the SDK when it creates it: the Android context, version name
 * and sender id, the server configuration, the credential and configuration stores, a sound
 * resource per media sound type, a key store and three tick listeners. It is a plain mutable
 * holder of paired getters and setters; it checks nothing, and every field stays null until it is
 * set.
 */
package com.belravan.client.sdk.dataobjects;

import android.content.Context;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.internal.CredentialsStore;

import java.security.KeyStore;
import java.util.Map;

/**
 * Everything the app hands the SDK when it creates it.
 */
public class SdkConfigurationData {

    /**
     * Hears a countdown or count-up, once a tick, with the time in milliseconds.
     */
    public interface RemainingTimeListener {
        void onTick(long milliseconds);
    }

    /**
     * The setter stores the given Context as it is.
     */
    private Context context;
    private String versionName;
    private String senderId;
    private ApiConfiguration apiConfiguration;
    private CredentialsStore credentialsStore;
    private IConfigurationsProxy configurationsProxy;
    /**
     * Maps each media sound type to an Integer value.
     */
    private Map<ISdkProxy.MediaSoundType, Integer> mediaSounds;
    /**
     * Kept exactly as given; nothing in this class loads or opens the key store.
     */
    private KeyStore keyStore;
    /**
     * The three listeners are independent slots, and any of them may stay null.
     */
    private RemainingTimeListener temporaryDisconnectRemainingTimeListener;
    private RemainingTimeListener connectionDelayRemainingTimeListener;
    private RemainingTimeListener connectedTimeCounterListener;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public void setApiConfiguration(ApiConfiguration apiConfiguration) {
        this.apiConfiguration = apiConfiguration;
    }

    public CredentialsStore getCredentialsStore() {
        return credentialsStore;
    }

    public void setCredentialsStore(CredentialsStore credentialsStore) {
        this.credentialsStore = credentialsStore;
    }

    public IConfigurationsProxy getConfigurationsProxy() {
        return configurationsProxy;
    }

    public void setConfigurationsProxy(IConfigurationsProxy configurationsProxy) {
        this.configurationsProxy = configurationsProxy;
    }

    public Map<ISdkProxy.MediaSoundType, Integer> getMediaSounds() {
        return mediaSounds;
    }

    public void setMediaSounds(Map<ISdkProxy.MediaSoundType, Integer> mediaSounds) {
        // Keeps the caller's map itself rather than a copy, so later changes to that map show
        // through getMediaSounds().
        this.mediaSounds = mediaSounds;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public RemainingTimeListener getTemporaryDisconnectRemainingTimeListener() {
        return temporaryDisconnectRemainingTimeListener;
    }

    /**
     * Only stores the reference; passing null clears the slot.
     */
    public void setTemporaryDisconnectRemainingTimeListener(RemainingTimeListener listener) {
        this.temporaryDisconnectRemainingTimeListener = listener;
    }

    public RemainingTimeListener getConnectionDelayRemainingTimeListener() {
        return connectionDelayRemainingTimeListener;
    }

    public void setConnectionDelayRemainingTimeListener(RemainingTimeListener listener) {
        this.connectionDelayRemainingTimeListener = listener;
    }

    public RemainingTimeListener getConnectedTimeCounterListener() {
        return connectedTimeCounterListener;
    }

    public void setConnectedTimeCounterListener(RemainingTimeListener listener) {
        this.connectedTimeCounterListener = listener;
    }
}
