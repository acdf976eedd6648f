/*
 * Declares the native entry points for the SIP stack and for the native object behind
 * PjsipCallback. It also holds static SwigDirector methods that native code calls to deliver
 * events to a Java PjsipCallback. Methods that take a long together with a PjsipCallback receive
 * the native pointer and its Java wrapper side by side.
 */
package org.pjsip;

public class PjsipBridgeJNI {
    public final static native int pjsipStart();
    public final static native void pjsipDestroy();
    public final static native int pjsipRestart();
    public final static native int pjsipConnect(String jarg1, String jarg2);
    public final static native void pjsipDisconnect();
    public final static native int pjsipRenegotiate(String jarg1);
    public final static native void setCallbackObject(long jarg1, PjsipCallback jarg1_);
    public final static native long new_PjsipCallback();
    public final static native void delete_PjsipCallback(long jarg1);
    /**
     * take_or_release true hands ownership of the native object to the Java wrapper, and false
     * gives it back to native code.
     */
    public final static native void PjsipCallback_change_ownership(PjsipCallback obj, long cptr, boolean take_or_release);
    /**
     * Links the native object to its Java wrapper so native event calls are routed to Java
     * overrides; PjsipCallback passes true for weak_global.
     */
    public final static native void PjsipCallback_director_connect(PjsipCallback obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PjsipCallback_onStarted(long jarg1, PjsipCallback jarg1_, String jarg2);
    /**
     * The SwigExplicit variants run the native base implementation directly instead of through
     * virtual dispatch, which would otherwise call back into the Java override and loop.
     */
    public final static native void PjsipCallback_onStartedSwigExplicitPjsipCallback(long jarg1, PjsipCallback jarg1_, String jarg2);
    public final static native void PjsipCallback_onStopped(long jarg1, PjsipCallback jarg1_, int jarg2);
    public final static native void PjsipCallback_onStoppedSwigExplicitPjsipCallback(long jarg1, PjsipCallback jarg1_, int jarg2);
    public final static native void PjsipCallback_onCallStateChanged(long jarg1, PjsipCallback jarg1_, int jarg2, int jarg3, String jarg4, int jarg5);
    public final static native void PjsipCallback_onCallStateChangedSwigExplicitPjsipCallback(long jarg1, PjsipCallback jarg1_, int jarg2, int jarg3, String jarg4, int jarg5);
    public final static native void PjsipCallback_onRemoteSdp(long jarg1, PjsipCallback jarg1_, String jarg2);
    public final static native void PjsipCallback_onRemoteSdpSwigExplicitPjsipCallback(long jarg1, PjsipCallback jarg1_, String jarg2);
    private final static native void swig_module_init();

    static {
      swig_module_init();
    }

    /**
     * Called from native code; self.onStarted dispatches to a subclass override when one exists.
     */
    public static void SwigDirector_PjsipCallback_onStarted(PjsipCallback self, String msg) {
      self.onStarted(msg);
    }

    public static void SwigDirector_PjsipCallback_onStopped(PjsipCallback self, int restart) {
      self.onStopped(restart);
    }

    public static void SwigDirector_PjsipCallback_onCallStateChanged(PjsipCallback self, int inv_state, int neg_state, String remote_sdp, int hangup_cause) {
      self.onCallStateChanged(inv_state, neg_state, remote_sdp, hangup_cause);
    }

    public static void SwigDirector_PjsipCallback_onRemoteSdp(PjsipCallback self, String remote_sdp) {
      self.onRemoteSdp(remote_sdp);
    }

}
