/*
 * Counts the application's activities between their start and stop callbacks. The first start
 * after a count of zero notifies listeners of the foreground; the stop that brings the count back
 * to zero notifies them of the background. init must run once with the Application to register the
 * tracker; get throws until then. The counter is changed under the instance lock, but listeners
 * are called after the lock is released.
 */
package com.belravan.client.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any activity of the application is started. The application is in the foreground
 * while at least one is, and in the background otherwise; listeners hear each change.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Guarded by the class lock taken in init and get.
     */
    private static Foreground instance;

    /**
     * Copy-on-write lets the callbacks iterate without a lock while listeners are added on other
     * threads.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this instance's lock.
     */
    private int startedActivities;

    /**
     * Registers the tracker on the application once; later calls return the same tracker.
     */
    public static synchronized Foreground init(Application application) {
        // Later calls, even with another Application, return the first tracker and register
        // nothing more.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static synchronized Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised, call init(Application) first");
        }
        return instance;
    }

    public synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean becameForeground;
        // Example: the count goes from 0 to 1 and fires onBecameForeground; a second activity
        // takes it from 1 to 2 and fires nothing.
        synchronized (this) {
            startedActivities++;
            becameForeground = startedActivities == 1;
        }
        // Listeners run outside the synchronized block, so a slow listener does not hold the lock.
        if (becameForeground) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean becameBackground;
        synchronized (this) {
            // A stop with no counted start is ignored, which keeps the count from going negative
            // and avoids a false background event.
            if (startedActivities == 0) {
                return;
            }
            startedActivities--;
            becameBackground = startedActivities == 0;
        }
        if (becameBackground) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    /**
     * Only start and stop change the count; the remaining callbacks do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
