package co.pridania.thebudapp.manager;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The real App, with Robolectric's media player told that every sound the app registers is a
 * playable one-second clip (the host plays no sound files). Robolectric keeps the app's classes,
 * and so their static fields, from test to test, and AppTestBase.restartApp runs onCreate again on
 * the same Application: each start here gets the new managers and one activity tracker of each kind, that
 * a new process would have.
 */
public class TestApp extends App {
    private final java.util.Map<Class<?>, ActivityLifecycleCallbacks> mCallbacks = new java.util.HashMap<>();

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        preferenceManager = new PreferenceManager();
        stateManager = new StateManager();
        contactManager = new ContactManager();
        try { // the SDK's foreground tracker is made once per process and registered on its Application
            java.lang.reflect.Field tracker = com.belravan.client.sdk.util.Foreground.class.getDeclaredField("instance");
            tracker.setAccessible(true);
            tracker.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        ActivityLifecycleCallbacks earlier = mCallbacks.put(callback.getClass(), callback);
        if (earlier != null) {
            unregisterActivityLifecycleCallbacks(earlier);
        }
        super.registerActivityLifecycleCallbacks(callback);
    }
}
