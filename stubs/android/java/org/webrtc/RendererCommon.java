// Stand-in for WebRTC: renderer layout options.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
