// Stand-in for WebRTC: a data channel, known only by its label (the engine here opens none).
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
