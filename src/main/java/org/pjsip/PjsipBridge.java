/*
 * Static facade over PjsipBridgeJNI that forwards each call unchanged and returns the native int
 * result as is.
 */
package org.pjsip;

public class PjsipBridge {
    public static int pjsipStart() {
      return PjsipBridgeJNI.pjsipStart();
    }

    public static void pjsipDestroy() {
      PjsipBridgeJNI.pjsipDestroy();
    }

    public static int pjsipRestart() {
      return PjsipBridgeJNI.pjsipRestart();
    }

    public static int pjsipConnect(String destination_sip_uri, String local_sdp) {
      return PjsipBridgeJNI.pjsipConnect(destination_sip_uri, local_sdp);
    }

    public static void pjsipDisconnect() {
      PjsipBridgeJNI.pjsipDisconnect();
    }

    public static int pjsipRenegotiate(String local_sdp) {
      return PjsipBridgeJNI.pjsipRenegotiate(local_sdp);
    }

    /**
     * Sends both the callback's native pointer (0 when callback is null) and the Java object, so
     * native code can reach the Java side.
     */
    public static void setCallbackObject(PjsipCallback callback) {
      PjsipBridgeJNI.setCallbackObject(PjsipCallback.getCPtr(callback), callback);
    }

}
