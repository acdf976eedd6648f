/*
 * Runs one audio call with optional outgoing video over WebRTC, negotiated through a shared
 * signaling channel. Public methods check state on the caller's thread and post the real work to a
 * LooperExecutor. The peer connection, SDP and signaling observers post their follow-up work to
 * that same executor. A call runs in this order: an offer is created and set as the local
 * description, ICE gathering finishes, the full local SDP is sent through the signaling channel,
 * and the remote answer is applied; ICE COMPLETED then marks the call connected. Turning outgoing
 * video on or off repeats the offer/answer cycle through channelMgr.renegotiate, and a STABLE
 * signaling state returns the client to CONNECTED.
 */
package co.pridania.budrtcclient;

import android.content.Context;
import android.os.Build;

import co.pridania.budrtcclient.util.BudRTCNetworkTool;
import co.pridania.budrtcclient.util.BudRTCSDPUtils;
import co.pridania.budrtcclient.util.BudRTCTimeStats;
import co.pridania.budrtcclient.util.LooperExecutor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class BudRTCClientImpl implements BudRTCClient {

    private static final String TAG = "BudRTCClientImpl";
    /**
     * Built on the executor thread after initialize. It stays null if initializeAndroidGlobals
     * fails and becomes null again after close, so setNetworkUsage and connectInternal both guard
     * against null.
     */
    public PeerConnectionFactory factory;
    private BudRTCSignalingChannelManager channelMgr;
    private BudRTCClientCallback callback;
    /**
     * Runs the internal methods and the observer follow-ups, and removeAllPendingRunnables can
     * drop everything still queued on it.
     */
    private LooperExecutor executor;
    private BudRTCClientConfiguration configuration;
    private BudRTCLogger logger;
    private String sipUri;
    private PeerConnection peerConnection;

    /**
     * Written by setState on the caller's thread (connect, prepareToReceiveVideo, doDisconnect)
     * and on the executor thread, and read on both.
     */
    private BudRTCClientState state;
    private MediaStream mediaStream;
    private VideoCapturerAndroid videoCapturer;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoRenderer localVideoRenderer;
    private VideoRenderer remoteVideoRenderer;
    /**
     * Moves INACTIVE -> ACTIVATING -> ACTIVE when video is enabled and ACTIVE -> DEACTIVATING ->
     * INACTIVE when it is disabled. The transitional values settle on the next STABLE signaling
     * state or ICE COMPLETED.
     */
    private StreamState sendVideo;
    /**
     * Requested camera side, which can differ from actualUseBackCamera until a capturer exists and
     * a switch has been applied.
     */
    private boolean useBackCamera;
    /**
     * Side the open capturer is currently pointed at; addLocalVideoTrack compares it with
     * useBackCamera to decide whether to switch.
     */
    private boolean actualUseBackCamera;
    /**
     * Read once in initialize; a live camera switch needs more than one device.
     */
    private int numberOfCameras;
    /**
     * Captured when ICE gathering completes for the first offer. Together with lastRemoteSdp it is
     * reapplied by prepareToReceiveVideoInternal and cleared by disconnectInternal.
     */
    private SessionDescription lastLocalSdp;
    /**
     * Holds the remote answer after the ICE-lite and bandwidth edits, so any reapplication uses
     * the edited text.
     */
    private SessionDescription lastRemoteSdp;

    /**
     * One observer instance of each kind serves every peer connection this client creates, because
     * disconnectInternal nulls the connection but the observers live on.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private final SignalingChannelObserver signalingChannelObserver =
            new SignalingChannelObserver();
    /**
     * Total runs from connect to ICE COMPLETED. ToSignaling runs from peer connection creation to
     * gathering complete. Signaling runs from channelMgr.connect until the channel reports
     * CONNECTED. Connect runs from receiving the answer to ICE COMPLETED.
     */
    private final BudRTCTimeStats timeStats = new BudRTCTimeStats();
    /**
     * Identifies this client in every channelMgr call and is unregistered in close.
     */
    private String signalingChannelId;

    /**
     * Must run before every other method, because it resets all fields, starts the executor and
     * registers with the signaling channel manager.
     */
    @Override
    public void initialize(final Context context,
                           final BudRTCClientCallback callback,
                           BudRTCLogger logger) {
        // Make sure field values are initialized
        this.executor = new LooperExecutor();
        // The executor is started before the first execute below queues factory creation.
        this.executor.requestStart();
        this.factory = null;
        this.peerConnection = null;
        this.mediaStream = null;
        this.videoCapturer = null;
        this.videoSource = null;
        this.localVideoTrack = null;
        this.remoteVideoTrack = null;
        this.localVideoRenderer = null;
        this.remoteVideoRenderer = null;
        this.sendVideo = StreamState.INACTIVE;
        this.state = BudRTCClientState.DISCONNECTED;
        this.useBackCamera = false;
        this.actualUseBackCamera = false;
        this.lastLocalSdp = null;
        this.lastRemoteSdp = null;
        this.callback = callback;
        this.logger = logger;
        // The manager is shared through getInstance; this client addresses it only through the id
        // returned by registerChannel.
        this.channelMgr = BudRTCSignalingChannelManagerImpl.getInstance();
        this.channelMgr.initialize(logger);
        this.signalingChannelId = channelMgr.registerChannel(signalingChannelObserver);

        this.numberOfCameras = CameraEnumerationAndroid.getDeviceCount();

        // Create PeerConnectionFactory on BudRTC Client Thread (Looper Thread)
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactoryInternal(context);
            }
        });
    }

    /**
     * checkArgument throws IllegalArgumentException unless the state is DISCONNECTED. Because
     * CONNECTING is set here on the caller's thread, a second connect call fails fast instead of
     * queuing a second peer connection.
     */
    @Override
    public void connect(final String sipUri,
                        final BudRTCClientConfiguration configuration,
                        final EglBase.Context renderEGLContext) {
        Preconditions.checkArgument(state == BudRTCClientState.DISCONNECTED);

        setState(BudRTCClientState.CONNECTING);
        logger.debug(TAG, "Connecting to " + sipUri);
        this.sipUri = sipUri;
        this.configuration = configuration;

        timeStats.metricTimeStart(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricTotal);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectInternal(renderEGLContext);
            }
        });
    }

    /**
     * Reapplies the stored offer and answer to the existing connection. This is allowed only while
     * CONNECTED, with outgoing video off and both descriptions captured; onSignalingChange returns
     * the state to CONNECTED once signaling is STABLE again.
     */
    @Override
    public void prepareToReceiveVideo(final EglBase.Context renderEGLContext) {
        Preconditions.checkArgument(state == BudRTCClientState.CONNECTED);

        Preconditions.checkArgument(sendVideo == StreamState.INACTIVE);
        Preconditions.checkArgument(lastLocalSdp != null);
        Preconditions.checkArgument(lastRemoteSdp != null);
        setState(BudRTCClientState.PREPARING_TO_RECEIVE_VIDEO);

        logger.debug(TAG, "Preparing to receive video..");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                prepareToReceiveVideoInternal(renderEGLContext);
            }
        });
    }

    @Override
    public void disconnect() {
        doDisconnect(false);
    }

    /**
     * The deferred form is used by observer and error paths, and the immediate form by the public
     * disconnect. A request while DISCONNECTED only re-announces DISCONNECTED to the callback, and
     * a request while DISCONNECTING is ignored, so repeated triggers from ICE, signaling and
     * errors collapse into one teardown.
     */
    private void doDisconnect(boolean deferred) {
        if (state == BudRTCClientState.DISCONNECTED) {
            logger.debug(TAG, "Not connected");
            setState(BudRTCClientState.DISCONNECTED);
            return;
        } else if (state == BudRTCClientState.DISCONNECTING) {
            logger.debug(TAG, "Already disconnecting");
            return;
        }

        setState(BudRTCClientState.DISCONNECTING);

        logger.debug(TAG, "Disconnecting");
        // Clear out all existing runnables before disconnect
        executor.removeAllPendingRunnables();

        if (deferred) {
            executor.executeDeferred(new Runnable() {
                @Override
                public void run() {
                    disconnectInternal();
                }
            });
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    disconnectInternal();
                }
            });
        }
    }

    /**
     * Only allowed before connecting, once the factory exists. WIFI hides the rmnet interfaces and
     * CELLULAR hides the wlan interfaces; any other value passes an empty list to
     * setNetworkIgnoreList.
     */
    @Override
    public void setNetworkUsage(final BudRTCNetworkInterfaceUsage usage) {
        Preconditions.checkArgument(state == BudRTCClientState.DISCONNECTED);
        Preconditions.checkArgument(factory != null);

        List<String> ignoreList = new ArrayList<>();

        switch (usage) {
            case WIFI:
                ignoreList.add("rmnet0");
                ignoreList.add("v4-rmnet0");
                ignoreList.add("rmnet1");
                ignoreList.add("v4-rmnet1");
                break;
            case CELLULAR:
                ignoreList.add("wlan0");
                ignoreList.add("wlan1");
                break;
            default:
                break;
        }
        String[] ignoreArray = new String[ignoreList.size()];
        String[] ignoreNames = ignoreList.toArray(ignoreArray);
        factory.setNetworkIgnoreList(ignoreNames);
    }

    /**
     * The state is checked here and again in enableOutgoingVideoInternal, because it can change
     * before the queued task runs.
     */
    @Override
    public void enableOutgoingVideo() {
        Preconditions.checkArgument(state == BudRTCClientState.CONNECTED);
        logger.debug(TAG, "Enabling outgoing video");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enableOutgoingVideoInternal();
            }
        });
    }

    @Override
    public void disableOutgoingVideo() {
        Preconditions.checkArgument(state == BudRTCClientState.CONNECTED);
        logger.debug(TAG, "Disabling outgoing video");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disableOutgoingVideoInternal();
            }
        });
    }

    /**
     * Does nothing when there is no stream or audio track (before connect or after disconnect),
     * and it changes only the first audio track.
     */
    @Override
    public void setMicEnabled(final boolean micEnabled) {
        logger.debug(TAG, "Setting mute to " + micEnabled);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null != mediaStream && mediaStream.audioTracks.size() > 0) {
                    logger.debug(TAG, String.format("State %s setting micEnabled %s", state, micEnabled));
                    mediaStream.audioTracks.getFirst().setEnabled(micEnabled);
                }
            }
        });
    }

    /**
     * Reads mediaStream on the caller's thread. Any exception, such as a null stream before
     * connect or an empty track list, makes it report the mic as enabled.
     */
    @Override
    public boolean isMicEnabled() {
        logger.debug(TAG, "Getting mute state");
        try {
            return mediaStream.audioTracks.getFirst().enabled();
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public BudRTCClientState getState() {
        return state;
    }

    @Override
    public String getDestinationUri() {
        return sipUri;
    }

    /**
     * Tears down the call, disposes the factory and unregisters from the signaling manager, all in
     * one executor task queued after the pending work has been cleared.
     */
    @Override
    public void close() {
        logger.debug(TAG, "Closing");
        executor.removeAllPendingRunnables();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A teardown queued before close was dropped above, so it is run here instead.
                if (state == BudRTCClientState.DISCONNECTING) {
                    disconnectInternal();
                } else {
                    disconnect();
                }

                logger.debug(TAG, "Closing peer connection factory.");
                // Nulling the factory makes later setNetworkUsage calls fail their precondition
                // and makes connectInternal log and return.
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }

                channelMgr.unregisterChannel(signalingChannelId);

                executor.removeAllPendingRunnables();
            }
        });
    }

    /**
     * The task only attaches a renderer when a local video track exists, that is after
     * enableOutgoingVideo, and no renderer is attached yet; otherwise it logs an error.
     */
    @Override
    public void renderLocalVideo(final VideoRenderer.Callbacks localRender) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                renderLocalVideoInternal(localRender);
            }
        });
    }

    @Override
    public void unrenderLocalVideo() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                unrenderLocalVideoInternal();
            }
        });
    }

    /**
     * The task needs the remote track that onAddStream stores, and like the local version it
     * allows only one renderer at a time.
     */
    @Override
    public void renderRemoteVideo(final VideoRenderer.Callbacks remoteRender) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                renderRemoteVideoInternal(remoteRender);
            }
        });
    }

    @Override
    public void unrenderRemoteVideo() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                unrenderRemoteVideoInternal();
            }
        });
    }

    /**
     * getUseBackCamera reads the old value until this queued task has run.
     */
    @Override
    public void setUseBackCamera(final boolean backCamera) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setUseBackCameraInternal(backCamera);
            }
        });
    }

    @Override
    public boolean getUseBackCamera() {
        return useBackCamera;
    }

    /**
     * The integer from the peer connection is used directly as an index into the enum values, so
     * the two numberings must match. NONE is returned whenever there is no connection or the state
     * is not CONNECTED.
     */
    @Override
    public BudRTCNetworkInterfaceUsage getNetworkInterfaceUsage() {

        return
                (peerConnection != null && state == BudRTCClientState.CONNECTED)
                        ?
                        BudRTCNetworkInterfaceUsage.values()[peerConnection.getNetworkInterfaceUsage()]
                        :
                        BudRTCNetworkInterfaceUsage.NONE;
    }

    // ---------------------------------------------------------------
    // Internal helper methods. All are called from the client thread.
    // ---------------------------------------------------------------

    // Looper Thread-------------------------------------------------
    // Create Peer Connection Factory
    private void createPeerConnectionFactoryInternal(Context context) {
        // On failure the factory stays null and the error is only reported, so a later connect
        // logs and returns without changing state back from CONNECTING.
        if (!PeerConnectionFactory.initializeAndroidGlobals(
                context, true, true, true)) {

            callback.onError("Failed to initializeAndroidGlobals");
            return;
        }

        PeerConnectionFactory.Options opts = new PeerConnectionFactory.Options();
        // The factory's own network monitor is turned off here.
        opts.disableNetworkMonitor = true;

        factory = new PeerConnectionFactory(opts);

        logger.debug(TAG, "Peer connection factory created.");
    }

    /**
     * Builds the peer connection, adds a local stream that holds audio only, and starts the first
     * offer. The offer's success flows through SDPObserver to setLocalDescription, and the local
     * SDP is sent only when onIceGatheringChange sees gathering COMPLETE.
     */
    private void connectInternal(EglBase.Context renderEGLContext) {
        if (factory == null) {
            logger.error(TAG, "Peerconnection factory is not created");
            return;
        }

        logger.debug(TAG, "Create peer connection.");
        MediaConstraints pcConstraints = getPCMediaConstraints();

        // The first offer asks to receive video even though no local video track exists yet.
        MediaConstraints sdpMediaConstraints = getOfferMediaConstraints(true);

        List<PeerConnection.IceServer> iceServers = getIceServers();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are gathered in addition to UDP ones.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;

        this.peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);

        Logging.enableTracing(
                "logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));

        timeStats.metricTimeStart(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricToSignaling);

        mediaStream = factory.createLocalMediaStream("ARDAMS");
        addLocalAudioTrack();
        peerConnection.addStream(mediaStream);
        peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
    }

    /**
     * Sets the stored offer and then the stored answer. Each success reaches
     * startRenegotiationIfNeeded, which does nothing here because the state is
     * PREPARING_TO_RECEIVE_VIDEO.
     */
    private void prepareToReceiveVideoInternal(EglBase.Context renderEGLContext) {

        peerConnection.setLocalDescription(sdpObserver, lastLocalSdp);
        peerConnection.setRemoteDescription(sdpObserver, lastRemoteSdp);
    }

    /**
     * The signaling channel is closed first, then the peer connection is disposed and the video
     * source stopped. The capturer and source objects are kept, so a later addLocalVideoTrack
     * restarts them instead of reopening the camera.
     */
    private void disconnectInternal() {
        logger.debug(TAG, "Disconnecting from signaling channel.");
        if (channelMgr.getState(signalingChannelId) != BudRTCSignalingChannelManager.ChannelState.DISCONNECTED) {
            channelMgr.disconnect(signalingChannelId);
        }

        logger.debug(TAG, "Closing peer connection.");
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        logger.debug(TAG, "Closing video source.");
        if (videoSource != null) {
            videoSource.stop();
        }
        mediaStream = null;
        localVideoTrack = null;
        remoteVideoTrack = null;
        localVideoRenderer = null;
        remoteVideoRenderer = null;
        sendVideo = StreamState.INACTIVE;
        lastLocalSdp = null;
        lastRemoteSdp = null;
        logger.debug(TAG, "Closing peer connection done.");
        // Drops any observer follow-ups queued during dispose, so they cannot act on the cleared
        // fields before DISCONNECTED is announced.
        executor.removeAllPendingRunnables();
        setState(BudRTCClientState.DISCONNECTED);
    }

    /**
     * The local video track is added before the new offer, so the offer includes it. The
     * renegotiation itself is sent from startRenegotiationIfNeeded once the local description is
     * set. If video is not INACTIVE, the callback sees RENEGOTIATION_STARTED followed at once by
     * CONNECTED.
     */
    private void enableOutgoingVideoInternal() {
        Preconditions.checkArgument(state == BudRTCClientState.CONNECTED);
        setState(BudRTCClientState.RENEGOTIATION_STARTED);

        if (sendVideo == StreamState.INACTIVE) {
            addLocalVideoTrack();
            sendVideo = StreamState.ACTIVATING;
            // The renegotiation offer is built with OfferToReceiveVideo set to false.
            peerConnection.createOffer(sdpObserver, getOfferMediaConstraints(false));
        } else {
            setState(BudRTCClientState.CONNECTED);
        }
    }

    /**
     * Works like enableOutgoingVideoInternal but acts only while video is ACTIVE. It removes the
     * track before offering and sets OfferToReceiveVideo to true.
     */
    private void disableOutgoingVideoInternal() {
        Preconditions.checkArgument(state == BudRTCClientState.CONNECTED);
        setState(BudRTCClientState.RENEGOTIATION_STARTED);

        if (sendVideo == StreamState.ACTIVE) {
            removeLocalVideoTrack();
            sendVideo = StreamState.DEACTIVATING;
            peerConnection.createOffer(sdpObserver, getOfferMediaConstraints(true));
        } else {
            setState(BudRTCClientState.CONNECTED);
        }
    }

    /**
     * A live switch happens only with an active local track and at least two cameras. Otherwise
     * only the preference is recorded, and addLocalVideoTrack applies it when the camera is next
     * opened or reused.
     */
    private void setUseBackCameraInternal(boolean backCamera) {
        if (useBackCamera == backCamera) {
            logger.debug(TAG, "useBackCamera already set to " + useBackCamera);
            return;
        }
        if (localVideoTrack != null && numberOfCameras > 1) {
            logger.debug(TAG, "Setting back camera for video capturer as " + backCamera);
            videoCapturer.switchCamera(null);
            actualUseBackCamera = backCamera;
        }
        useBackCamera = backCamera;
    }

    /**
     * A second call while a renderer is attached logs an error and does not replace the first
     * renderer.
     */
    private void renderLocalVideoInternal(final VideoRenderer.Callbacks localRender) {
        if (localVideoTrack != null && localVideoRenderer == null) {
            logger.debug(TAG, "Rendering local video.");
            localVideoRenderer = new VideoRenderer(localRender);
            logger.debug(TAG, "local video renderer created");
            localVideoTrack.addRenderer(localVideoRenderer);
        } else {
            logger.error(TAG, "Failed to render local video. " +
                    "localVideoTrack is " + localVideoTrack + ". " +
                    "localVideoRenderer is " + localVideoRenderer + ".");
        }

    }

    /**
     * Detaches the single local renderer so that renderLocalVideo can attach a new one.
     */
    private void unrenderLocalVideoInternal() {
        if (localVideoTrack != null && localVideoRenderer != null) {
            logger.debug(TAG, "Unrendering local video.");
            localVideoTrack.removeRenderer(localVideoRenderer);
            localVideoRenderer = null;
            logger.debug(TAG, "local video renderer nullified");
        } else {
            logger.error(TAG, "Failed to unrender local video. " +
                    "localVideoTrack is " + localVideoTrack + ". " +
                    "localVideoRenderer is " + localVideoRenderer + ".");
        }

    }

    /**
     * remoteVideoTrack is set in onAddStream and cleared in onRemoveStream or disconnectInternal,
     * so this fails before the remote stream arrives.
     */
    private void renderRemoteVideoInternal(final VideoRenderer.Callbacks remoteRender) {
        if (remoteVideoTrack != null && remoteVideoRenderer == null) {
            logger.debug(TAG, "Rendering remote video.");
            remoteVideoRenderer = new VideoRenderer(remoteRender);
            remoteVideoTrack.addRenderer(remoteVideoRenderer);
        } else {
            logger.error(TAG, "Failed to render remote video. " +
                    "remoteVideoTrack is " + remoteVideoTrack + ". " +
                    "remoteVideoRenderer is " + remoteVideoRenderer + ".");
        }

    }

    /**
     * Detaches the single remote renderer so that renderRemoteVideo can attach a new one.
     */
    private void unrenderRemoteVideoInternal() {
        if (remoteVideoTrack != null && remoteVideoRenderer != null) {
            logger.debug(TAG, "Unrendering remote video.");
            remoteVideoTrack.removeRenderer(remoteVideoRenderer);
            remoteVideoRenderer = null;
        } else {
            logger.error(TAG, "Failed to unrender remote video. " +
                    "remoteVideoTrack is " + remoteVideoTrack + ". " +
                    "remoteVideoRenderer is " + remoteVideoRenderer + ".");
        }

    }

    /**
     * Runs after every successful set of a description, but it sends SDP only in
     * RENEGOTIATION_STARTED. Moving to IN_PROGRESS stops the set of the remote answer from sending
     * again. The direction passed is true for ACTIVATING or ACTIVE, so enabling video advertises
     * sending and disabling it does not.
     */
    private boolean startRenegotiationIfNeeded() {
        boolean started = true;
        if (state == BudRTCClientState.RENEGOTIATION_STARTED) {
            setState(BudRTCClientState.RENEGOTIATION_IN_PROGRESS);
            logger.debug(TAG, "Renegotiating the new local sdp");
            SessionDescription sdp = BudRTCSDPUtils.disableAudioCodec(peerConnection.getLocalDescription(), "ILBC/8000");
            sdp = BudRTCSDPUtils.ensureCorrectMediaDirection(
                    sdp, sendVideo == StreamState.ACTIVATING || sendVideo == StreamState.ACTIVE);
            logger.debug(TAG, "Renegotiate local SDP: " + sdp.description);
            channelMgr.renegotiate(signalingChannelId, sdp.description);
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Only DISCONNECTED, CONNECTED, RENEGOTIATION_STARTED and PREPARING_TO_RECEIVE_VIDEO reach the
     * callback; the other states stay internal. The callback runs on whichever thread called
     * setState.
     */
    private void setState(BudRTCClientState state) {
        logger.debug(TAG, "set BudRTCClientState: " + state);
        this.state = state;
        if (state == BudRTCClientState.DISCONNECTED
                || state == BudRTCClientState.CONNECTED
                || state == BudRTCClientState.RENEGOTIATION_STARTED
                || state == BudRTCClientState.PREPARING_TO_RECEIVE_VIDEO) {

            callback.onMediaStateChange(this, state);
        }
    }

    // Implementation detail: observe ICE & stream changes and react accordingly.
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Candidates are only logged here because they travel inside the complete local SDP
            // sent after gathering finishes.
            logger.debug(TAG, "onIceCandidate: " + candidate);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        }

        @Override
        public void onSignalingChange(
                final PeerConnection.SignalingState newState) {
            logger.debug(TAG, "SignalingState: " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // STABLE follows the applied answer. It ends a video renegotiation or a
                    // prepareToReceiveVideo, and in both cases the state returns to CONNECTED.
                    if (newState == PeerConnection.SignalingState.STABLE) {
                        if (state == BudRTCClientState.RENEGOTIATION_IN_PROGRESS) {
                            if (sendVideo == StreamState.ACTIVATING) {
                                sendVideo = StreamState.ACTIVE;
                            } else if (sendVideo == StreamState.DEACTIVATING) {
                                sendVideo = StreamState.INACTIVE;
                            }
                            logger.debug(TAG, "Added outgoing video!");
                            setState(BudRTCClientState.CONNECTED);
                        } else if (state == BudRTCClientState.PREPARING_TO_RECEIVE_VIDEO) {
                            logger.debug(TAG, "Ready to receive video!");
                            setState(BudRTCClientState.CONNECTED);
                        }
                    }
                }
            });
        }

        @Override
        public void onIceConnectionChange(
                final PeerConnection.IceConnectionState newState) {
            logger.debug(TAG, "IceConnectionState: " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The first COMPLETED after connecting ends the Connect and Total metrics and
                    // reports the timings. Later COMPLETED events while CONNECTED are ignored
                    // because of the state test.
                    if (newState == PeerConnection.IceConnectionState.COMPLETED
                            && state != BudRTCClientState.CONNECTED) {
                        if (sendVideo == StreamState.ACTIVATING) {
                            sendVideo = StreamState.ACTIVE;
                        } else if (sendVideo == StreamState.DEACTIVATING) {
                            sendVideo = StreamState.INACTIVE;
                        }
                        timeStats.metricTimeEnd(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricConnect);
                        timeStats.metricTimeEnd(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricTotal);
                        setState(BudRTCClientState.CONNECTED);
                        callback.onConnectStatsReady(timeStats.getTimeStats());
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                            || newState == PeerConnection.IceConnectionState.FAILED
                            || newState == PeerConnection.IceConnectionState.CLOSED) {
                        // Any lost, failed or closed ICE connection tears the whole call down.
                        doDisconnect(true);
                    }
                }
            });
        }

        @Override
        public void onIceGatheringChange(
                final PeerConnection.IceGatheringState newState) {
            logger.debug(TAG, "IceGatheringState: " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                        // Gathering completes again during later negotiations. Checking that ICE
                        // is still NEW limits the connect request to the first offer, before any
                        // connectivity checks have started.
                        if (peerConnection.iceConnectionState() !=
                                PeerConnection.IceConnectionState.NEW) {
                            logger.error(TAG,
                                    "Race condition?! got new candidates while trying already found ones?!");

                            return;
                        }
                        // At this point the local description contains every gathered candidate,
                        // which is why the SDP is sent only now.
                        String sdp = peerConnection.getLocalDescription().description;
                        lastLocalSdp = peerConnection.getLocalDescription();
                        logger.debug(TAG, "Local SDP:\n" + sdp);
                        timeStats.metricTimeEnd(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricToSignaling);
                        timeStats.metricTimeStart(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricSignaling);
                        channelMgr.connect(signalingChannelId, sipUri, sdp);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            logger.debug(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // A stream with more than one audio or video track is treated as an error and
                    // ends the call. An audio-only stream leaves remoteVideoTrack unset.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        reportError("Weird-looking stream: " + stream);
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        logger.error(TAG, "Added remote video track");
                        callback.onRemoteVideoReady();
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Clears the remote track whichever stream was removed, without detaching its
                    // renderer.
                    remoteVideoTrack = null;
                }
            });
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            // reportError also disconnects, so an unexpected data channel ends the call.
            reportError("BudRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    // Implementation detail: handle offer creation and setting of the local description,
    // then start renegotiation when needed.
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // The ILBC codec is stripped before the offer becomes the local description, so every
            // SDP sent out excludes it.
            final SessionDescription sdp = BudRTCSDPUtils.disableAudioCodec(origSdp, "ILBC/8000");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        logger.debug(TAG, "Setting local SDP");
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            logger.debug(TAG, "Successfully set session description.");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        startRenegotiationIfNeeded();
                    }
                }
            });
        }

        /**
         * A failed offer or description set ends the call through reportError.
         */
        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }

    private class SignalingChannelObserver implements
            BudRTCSignalingChannelManager.Callback {
        /**
         * Runs on the signaling manager's thread without reposting. A channel that is closing or
         * closed triggers a deferred teardown, and disconnectInternal skips channelMgr.disconnect
         * when the channel is already DISCONNECTED.
         */
        @Override
        public void onStateChange(BudRTCSignalingChannelManager.ChannelState newState) {
            switch (newState) {
                case CONNECTED:
                    timeStats.metricTimeEnd(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricSignaling);
                    break;
                case DISCONNECTING:
                case DISCONNECTED:
                    doDisconnect(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRemoteDescription(final String sdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null &&
                            peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        SessionDescription sessionDescription =
                                new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                        sessionDescription = BudRTCSDPUtils.enableIceLite(sessionDescription);
                        sessionDescription = BudRTCSDPUtils.limitOutgoingVideoBandwidth(sessionDescription);
                        lastRemoteSdp = sessionDescription;
                        logger.debug(TAG, "Remote SDP:\n" + sessionDescription.description);
                        // Restarted for every answer, including renegotiations, but ended only
                        // when the first ICE COMPLETED is reached outside CONNECTED.
                        timeStats.metricTimeStart(BudRTCTimeStats.Metric.BudRTCTimeStatsMetricConnect);
                        peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
                    } else {
                        logger.warn(TAG, "Not setting remote description. peerConnection is null or SignalingState is not HAVE_LOCAL_OFFER");
                    }
                }
            });
        }

        @Override
        public void onError(String errorMessage) {
            // Signaling errors are only logged and do not tear the call down.
            logger.error(TAG, "Signaling channel manager error: " + errorMessage);
        }
    }

    // -----------------------------------------------------------
    // Helper methods for setting up peer connection,
    // media constraints, and cameras.
    // -----------------------------------------------------------

    private MediaConstraints getDefaultAudioMediaConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        return audioConstraints;
    }

    /**
     * Capture is pinned to 15 fps. The XT1095 model is also pinned to 320x240; other devices get
     * no resolution limit.
     */
    private MediaConstraints getDefaultVideoMediaConstraints() {
        MediaConstraints videoConstraints = new MediaConstraints();
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseReduction", "true"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "15"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "15"));

        if (Build.MODEL.equals("XT1095")) {
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "320"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "240"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));

            logger.debug(TAG, "This is Moto X (XT1095), settings video resolution to 320x240.");
        }

        return videoConstraints;
    }

    // Create SDP constraints.
    private MediaConstraints getOfferMediaConstraints(boolean offerToReceiveVideo) {
        MediaConstraints offerMediaConstraints = new MediaConstraints();
        offerMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", offerToReceiveVideo ? "true" : "false"));
        return offerMediaConstraints;
    }

    /**
     * DTLS-SRTP key agreement is requested as an optional constraint.
     */
    private MediaConstraints getPCMediaConstraints() {
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return pcConstraints;
    }

    // Add a local audio track to |mediaStream|.
    private void addLocalAudioTrack() {
        MediaConstraints audioConstraints = getDefaultAudioMediaConstraints();
        mediaStream.addTrack(factory.createAudioTrack("ARDAMSa0",
                factory.createAudioSource(audioConstraints)));
    }

    /**
     * The capturer and source are created once and reused across enable and disable cycles. The
     * camera name defaults to the front device and becomes the back device only when one is
     * requested and present; a failed capturer creation reports an error and leaves no video
     * track.
     */
    private void addLocalVideoTrack() {
        if (videoCapturer == null) {
            String backCameraDeviceName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
            String frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();

            String cameraDeviceNameToUse = frontCameraDeviceName;
            if (useBackCamera && backCameraDeviceName != null) {
                cameraDeviceNameToUse = backCameraDeviceName;
            } else if (!useBackCamera && frontCameraDeviceName != null) {
                cameraDeviceNameToUse = frontCameraDeviceName;
            }

            logger.debug(TAG, "Opening camera: " + cameraDeviceNameToUse);
            videoCapturer = VideoCapturerAndroid.create(cameraDeviceNameToUse, null);
            if (videoCapturer == null) {
                reportError("Failed to open camera");
                return;
            }
            // Records the side the new capturer was opened on, so the check below skips a switch
            // for a freshly opened camera.
            actualUseBackCamera = useBackCamera;
        }

        if (videoSource == null) {
            MediaConstraints videoConstraints = getDefaultVideoMediaConstraints();
            videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
        } else {
            // A reused source was stopped by removeLocalVideoTrack or disconnectInternal and must
            // be restarted before the new track uses it.
            videoSource.restart();
        }

        // Applies a camera preference that changed while no track existed. For example, if the
        // front camera was open and the back was requested later, one switchCamera call turns it
        // to the back camera.
        if (actualUseBackCamera != useBackCamera) {
            videoCapturer.switchCamera(null);
            actualUseBackCamera = useBackCamera;
        }


        // A new track object is made for each enable, sharing the one video source.
        localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        localVideoTrack.setEnabled(true);
        mediaStream.addTrack(localVideoTrack);
        logger.error(TAG, "Added local video track");
        callback.onLocalVideoReady();
    }

    /**
     * Stops the source but keeps the capturer and source objects, so addLocalVideoTrack can
     * restart them later.
     */
    private void removeLocalVideoTrack() {
        if (localVideoTrack != null) {
            localVideoTrack.removeRenderer(localVideoRenderer);
            mediaStream.removeTrack(localVideoTrack);
            unrenderLocalVideo();
            logger.error(TAG, "Removed local video renderer");
            localVideoTrack = null;
            if (videoSource != null) {
                videoSource.stop();
            }
        }
    }

    /**
     * Probes outbound UDP against the configured STUN server. When UDP works, the list is returned
     * empty; when there is no STUN server or the probe fails, every configured ICE server is used.
     */
    private List<PeerConnection.IceServer> getIceServers() {
        BudRTCICEServer stunServer = configuration.getSTUNServer();

        boolean canDoUdp = stunServer != null && BudRTCNetworkTool.canDoOutboundUdp(stunServer.getServerAddress(), stunServer.getServerPort());
        logger.debug(TAG, "Checking STUN with " + (stunServer == null ? "no server" : stunServer.getServerAddress() + ":" + stunServer.getServerPort()));

        List<PeerConnection.IceServer> iceServers = Lists.newArrayList();

        if (!canDoUdp) {
            for (BudRTCICEServer iceServer : configuration.getIceServers()) {
                iceServers.add(new PeerConnection.IceServer(
                        iceServer.getUri(),
                        iceServer.getUsername(),
                        iceServer.getPassword()));
            }
        }

        logger.debug(TAG, "Ice servers len=" + iceServers.size());
        return iceServers;
    }

    /**
     * Logs at once on the calling thread, then delivers onError and a deferred disconnect from the
     * executor.
     */
    private void reportError(final String errorMessage) {
        logger.error(TAG, "Error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorMessage);
                doDisconnect(true);
            }
        });
    }

    /**
     * ACTIVATING and DEACTIVATING mark a renegotiation whose result has not yet been confirmed.
     */
    private enum StreamState {ACTIVE, INACTIVE, ACTIVATING, DEACTIVATING}
}
