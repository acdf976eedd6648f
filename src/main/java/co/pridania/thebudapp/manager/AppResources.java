/*
 * Holds process-wide objects for the client SDK: a credentials store, an API configuration built
 * once from the application's URLs and keys, and a lazily created ConfigurationsProxy.
 * initSingleton must run before getInstance, which otherwise returns null. createSdkConfigData
 * bundles these with timer listeners, sound resources and the keystore. squeeze drops the cached
 * proxy so the next request builds a fresh one.
 */
package co.pridania.thebudapp.manager;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.IGroupsListCallback;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.SdkConfigurationData;
import com.belravan.client.sdk.internal.CredentialsStore;
import com.belravan.client.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppResources {

    private static AppResources singleton;

    /**
     * Weak so this singleton does not by itself keep the application reachable; app.get() returns
     * null once the application has been collected.
     */
    private final WeakReference<BaseApp> app;
    private final CredentialsStore credentialsStore;
    private ConfigurationsProxy configurationsProxy;
    private ApiConfiguration apiConfiguration;

    private Logger logger = new Logger(this);

    private AppResources(BaseApp app) {
        this.app = new WeakReference<BaseApp>(app);
        credentialsStore = new CredentialsStore(app.getApplicationContext());

        // The app parameter stays strongly reachable while the constructor runs, so these
        // app.get() calls cannot return null.
        apiConfiguration = new ApiConfiguration()
                .setBundleId("co.pridania.thebudapp")
                .setApiBaseURLString(this.app.get().getBaseUrlString())
                .setRtuBaseURLString(this.app.get().getRtuBaseUrlString())
                .setBalancerBaseURLString(this.app.get().getBalancerBaseUrlString())
                .setXmppStreamHostName(this.app.get().getXmppStreamHostName())
                .setApplicationKey(this.app.get().getApplicationKey())
                .setApplicationSecret(this.app.get().getApplicationSecret());
    }

    public static void initSingleton(BaseApp app) {
        singleton = new AppResources(app);
    }

    /**
     * Declares Exception but throws nothing itself.
     */
    public static AppResources getInstance() throws Exception {
        return singleton;
    }

    public void squeeze() {
        logger.d("AppResources - squeeze");
        // Objects already given the old proxy, such as an earlier SdkConfigurationData, keep it;
        // only later calls to getOrCreateConfigurationsProxy see a new one.
        configurationsProxy = null;
    }

    // -------------------------- public method --------------------------
    public synchronized ConfigurationsProxy getOrCreateConfigurationsProxy() {
        // Runs under synchronized, so two threads cannot each build a proxy and hand out different
        // instances.
        if (configurationsProxy == null) {
            configurationsProxy = new ConfigurationsProxy(app.get());
        }

        return configurationsProxy;
    }

    /**
     * Each call builds a new data object, but the API configuration, credentials store and proxy
     * inside it are the shared instances held here.
     */
    public SdkConfigurationData createSdkConfigData() {
        SdkConfigurationData data = new SdkConfigurationData();
        data.setVersionName("1.3.26");
        data.setSenderId("YOUR_GCM_SENDER_ID");
        data.setApiConfiguration(apiConfiguration);
        data.setCredentialsStore(credentialsStore);
        data.setTemporaryDisconnectRemainingTimeListener(new RemainingTimeListenerNotifyingGroupsMediator());
        data.setConnectedTimeCounterListener(new ConnectedTimeListenerNotifyingGroupsMediator());
        data.setConfigurationsProxy(getOrCreateConfigurationsProxy());
        data.setContext(app.get().getApplicationContext());
        try {
            // A keystore failure is only logged; the data is still returned with every other field
            // set.
            data.setKeyStore(app.get().getKeystore());
        } catch (Exception e) {
            logger.e("Can't get keystore", e);
        }
        data.setMediaSounds(sounds());

        return data;
    }

    // -------------------------- private method --------------------------

    private Map<ISdkProxy.MediaSoundType,Integer> sounds() {
        Map<ISdkProxy.MediaSoundType,Integer> resultMap = new HashMap<>();
        resultMap.put(ISdkProxy.MediaSoundType.DOORBELL, R.raw.sonnette);
        resultMap.put(ISdkProxy.MediaSoundType.PHONE_DIAL, R.raw.ringing);
        resultMap.put(ISdkProxy.MediaSoundType.WAITING_CALL, R.raw.waiting_call_tone);

        return resultMap;
    }

    // ---------------------------- inner class ----------------------------
    /**
     * Forwards the remaining temporary-disconnect time to the groups list mediator.
     */
    private static class RemainingTimeListenerNotifyingGroupsMediator implements SdkConfigurationData.RemainingTimeListener {

        @Override
        public void onTick(long millisUntilFinished) {
            IGroupsListCallback groupMediator =
                    (IGroupsListCallback) Utils.getFacade().retrieveMediator(
                            "GroupsListMediator");
            groupMediator.onTempDisconnectTimerTick(millisUntilFinished);
        }
    }

    /**
     * Reuses the RemainingTimeListener interface, but here the tick value is the time since
     * connecting. Because the class is not static, each instance also keeps a reference to its
     * AppResources.
     */
    private class ConnectedTimeListenerNotifyingGroupsMediator implements SdkConfigurationData.RemainingTimeListener {

        @Override
        public void onTick(long millisSinceConnected) {
            IGroupsListCallback groupMediator =
                    (IGroupsListCallback) Utils.getFacade().retrieveMediator(
                            "GroupsListMediator");
            groupMediator.onConnectedTimeTimerTick(millisSinceConnected);
        }
    }
}
