// Stand-in for WebRTC: the microphone source of an audio track (no capture here).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
