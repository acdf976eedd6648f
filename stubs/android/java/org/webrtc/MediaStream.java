// Stand-in for WebRTC: a labelled group of audio and video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Only appends to the Java list; unlike WebRTC, no native stream is told of the track.
     */
    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
