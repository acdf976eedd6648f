// Stand-in for WebRTC: a media track that can be enabled and disabled.
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Returns true when the state changed.
     */
    public boolean setEnabled(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }

    abstract String kind();

    @Override
    public String toString() {
        return "[" + kind() + " " + id + (enabled ? " enabled" : " disabled") + "]";
    }
}
