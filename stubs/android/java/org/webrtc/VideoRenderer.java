// Stand-in for WebRTC: a sink that a video track renders into (no frames are drawn).
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
