// Stand-in for WebRTC: the EGL rendering context holder (no GL work here).
package org.webrtc;

public abstract class EglBase {
    public interface Context {
    }
}
