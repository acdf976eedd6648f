/*
 * Counts outstanding restrictions and runs a stored Runnable when the count falls back to zero.
 * increase adds a restriction, and decrease removes one and may trigger the Runnable. For example,
 * increase twice, then decrease once leaves 1 with nothing run, and a second decrease reaches 0
 * and runs it on the calling thread.
 */
package co.pridania.thebudapp.util;

import java.util.concurrent.atomic.AtomicInteger;

public class Rundown {
    private volatile AtomicInteger mCounter = new AtomicInteger(INITIAL_VALUE);
    private Runnable mRunnableToLaunchOnNoRestrictions;

    public static final int INITIAL_VALUE = 0;

    // -------------------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------------------

    public Rundown() {
    }

    public Rundown(Runnable runnableToLaunchOnNoRestrictions) {
        mRunnableToLaunchOnNoRestrictions = runnableToLaunchOnNoRestrictions;
    }

    public void setRunnableToLaunchOnNoRestrictions(Runnable runnableToLaunchOnNoRestrictions) {
        mRunnableToLaunchOnNoRestrictions = runnableToLaunchOnNoRestrictions;
    }

    public void increase() {
        mCounter.incrementAndGet();
    }

    /**
     * Calling this at zero throws instead of letting the count go negative.
     */
    public void decrease() {
        if (mCounter.get() == 0) {
            throw new IllegalStateException("Rundown already has 0 restrictions");
        }
        int counted = mCounter.decrementAndGet();
        if (counted == 0 && mRunnableToLaunchOnNoRestrictions != null) {
            mRunnableToLaunchOnNoRestrictions.run();
        }
    }

    /**
     * Resets the count without running the Runnable.
     */
    public void clear() {
        mCounter.set(INITIAL_VALUE);
    }

    public void clearRunnable() {
        mRunnableToLaunchOnNoRestrictions = null;
    }
}
