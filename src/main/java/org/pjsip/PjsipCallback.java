/*
 * Java wrapper around a native callback object whose address is kept in swigCPtr. Subclasses
 * override the on* methods to receive native events through the SwigDirector methods in
 * PjsipBridgeJNI. swigCMemOwn records whether this wrapper must free the native object.
 */
package org.pjsip;

@SuppressWarnings({"unchecked", "overloads"})
public class PjsipCallback {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected PjsipCallback(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    // A null callback maps to pointer 0.
    protected static long getCPtr(PjsipCallback obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    // Frees the native object only when owned, then zeroes the pointer so repeated calls and
    // finalize do nothing.
    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          PjsipBridgeJNI.delete_PjsipCallback(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    // Clearing ownership first makes delete only zero the pointer without freeing the native
    // object.
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }

    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      PjsipBridgeJNI.PjsipCallback_change_ownership(this, swigCPtr, false);
    }

    public void swigTakeOwnership() {
      swigCMemOwn = true;
      PjsipBridgeJNI.PjsipCallback_change_ownership(this, swigCPtr, true);
    }

    // An exact PjsipCallback calls the plain native method, while any subclass calls the explicit
    // base version to avoid re-entering itself.
    public void onStarted(String msg) {
      if (getClass() == PjsipCallback.class) PjsipBridgeJNI.PjsipCallback_onStarted(swigCPtr, this, msg); else PjsipBridgeJNI.PjsipCallback_onStartedSwigExplicitPjsipCallback(swigCPtr, this, msg);
    }

    public void onStopped(int restart) {
      if (getClass() == PjsipCallback.class) PjsipBridgeJNI.PjsipCallback_onStopped(swigCPtr, this, restart); else PjsipBridgeJNI.PjsipCallback_onStoppedSwigExplicitPjsipCallback(swigCPtr, this, restart);
    }

    public void onCallStateChanged(int inv_state, int neg_state, String remote_sdp, int hangup_cause) {
      if (getClass() == PjsipCallback.class) PjsipBridgeJNI.PjsipCallback_onCallStateChanged(swigCPtr, this, inv_state, neg_state, remote_sdp, hangup_cause); else PjsipBridgeJNI.PjsipCallback_onCallStateChangedSwigExplicitPjsipCallback(swigCPtr, this, inv_state, neg_state, remote_sdp, hangup_cause);
    }

    public void onRemoteSdp(String remote_sdp) {
      if (getClass() == PjsipCallback.class) PjsipBridgeJNI.PjsipCallback_onRemoteSdp(swigCPtr, this, remote_sdp); else PjsipBridgeJNI.PjsipCallback_onRemoteSdpSwigExplicitPjsipCallback(swigCPtr, this, remote_sdp);
    }

    // Allocates a new native object owned by this wrapper, then connects the director so overrides
    // receive events.
    public PjsipCallback() {
      this(PjsipBridgeJNI.new_PjsipCallback(), true);
      PjsipBridgeJNI.PjsipCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

}
