// Stand-in for WebRTC: an audio track; a disabled local track sends silence.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    String kind() {
        return "audio";
    }
}
