package co.pridania.thebudapp.manager;

import android.app.Application;

import co.pridania.thebudapp.R;

import java.security.KeyStore;

/**
 * The app's settings, read from its resources (res/values/settings.xml): the server addresses and
 * the application's key and secret.
 */
public class BaseApp extends Application {

    public String getBaseUrlString() {
        return getString(R.string.api_base_url);
    }

    public String getRtuBaseUrlString() {
        return getString(R.string.rtu_base_url);
    }

    public String getBalancerBaseUrlString() {
        return getString(R.string.balancer_base_url);
    }

    public String getXmppStreamHostName() {
        return getString(R.string.xmpp_host);
    }

    public String getApplicationKey() {
        return getString(R.string.application_key);
    }

    public String getApplicationSecret() {
        return getString(R.string.application_secret);
    }

    /**
     * The key store that the SDK's secure connections trust: the system's own.
     */
    public KeyStore getKeystore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        return keyStore;
    }
}
