/*
 * Writes a debug message listing stack frames of the current thread, starting at the first frame
 * past the tracing code.
 */
package co.pridania.thebudapp.util;

import com.belravan.client.sdk.util.Logger;

public class TraceLogger extends Logger {

    public TraceLogger(Object obj) {
        super(obj);
    }

    public TraceLogger(String tag) {
        super(tag);
    }

    public void logTrace(int deepness) {
        StackTraceElement[] stackTraceElements = Thread.getAllStackTraces().get(Thread.currentThread());
        // the first four frames belong to the tracing itself and are skipped
        final StringBuilder resultBuilder = new StringBuilder(stackTraceElements[4].toString());
        // With deepness 5, frame 4 is followed by frames 5 to 9, six in all, fewer if the stack is
        // shorter. A stack with fewer than five frames throws on the index 4 access above.
        for (int i = 5; i < Math.min(deepness + 5, stackTraceElements.length); ++i) {
            resultBuilder.append("\n").append(stackTraceElements[i]);
        }
        d(resultBuilder.toString());
    }

    public void logTrace() {
        logTrace(5);
    }
}
