package co.pridania.budrtcclient.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs the client's work in order on one looper thread of its own.
 */
public class LooperExecutor implements Executor {

    private static final String THREAD_NAME = "BudRTCClientThread";

    private HandlerThread thread;
    private volatile Handler handler;

    /**
     * Starts the looper thread; later calls do nothing.
     */
    public synchronized void requestStart() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread(THREAD_NAME);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Runs at once when called on the looper thread, else queues the runnable.
     */
    @Override
    public void execute(final Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Always queues, so a caller on the looper thread finishes its current work first.
     */
    public void executeDeferred(final Runnable runnable) {
        handler.post(runnable);
    }

    public void removeAllPendingRunnables() {
        handler.removeCallbacksAndMessages(null);
    }
}
