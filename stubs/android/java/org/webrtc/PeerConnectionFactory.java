// Stand-in for WebRTC: creates peer connections, streams, sources and tracks; there is no native
// media engine behind it.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    /**
     * Returns false without a context.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
                                                   boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        return context != null;
    }

    private final ExecutorService signalingThread;
    private volatile String[] networkIgnoreList = new String[0];

    public PeerConnectionFactory(Options options) {
        this.signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "signaling_thread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Interfaces with these names get no ICE candidates.
     */
    public void setNetworkIgnoreList(String[] networkIgnoreList) {
        this.networkIgnoreList = networkIgnoreList.clone();
    }

    String[] getNetworkIgnoreList() {
        return networkIgnoreList;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        // Ignores the constraints, unlike WebRTC, which builds the native audio source with them.
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // Ignores the source, unlike WebRTC, which binds the new track to it.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        // Ignores the capturer and the constraints; in WebRTC the source captures frames from that
        // capturer.
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        // Ignores the source, unlike WebRTC, which binds the new track to it.
        return new VideoTrack(id);
    }

    /**
     * Runs the task on the signaling thread; after dispose tasks are dropped.
     */
    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // disposed
        }
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
