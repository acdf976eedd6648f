// Stand-in for WebRTC: native trace settings, only logged (there is no native engine to trace).
package org.webrtc;

import android.util.Log;

import java.util.EnumSet;

public class Logging {
    private static final String TAG = "Logging";

    public enum TraceLevel {
        TRACE_STATEINFO,
        TRACE_WARNING,
        TRACE_ERROR,
        TRACE_CRITICAL,
        TRACE_APICALL,
        TRACE_DEFAULT,
        TRACE_INFO,
        TRACE_DEBUG
    }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
        Log.d(TAG, "Tracing to " + path + " at " + levels);
    }
}
