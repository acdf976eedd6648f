// Stand-in for WebRTC: a camera source (no capture here, so stop and restart have nothing to do).
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public void stop() {
    }

    public void restart() {
    }
}
