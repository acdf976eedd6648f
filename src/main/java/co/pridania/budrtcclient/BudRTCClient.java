/*
 * Declares the contract of a WebRTC conference client. Callers initialize it with an Android
 * context, a callback and a logger, then connect to a conference URI with a configuration and an
 * EGL context. While connected they attach or detach renderers for local and remote video, toggle
 * the microphone, outgoing video and the back camera, choose network interfaces, and disconnect or
 * close. Progress and failures come back through BudRTCClientCallback.
 */
package co.pridania.budrtcclient;

import android.content.Context;

import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

public interface BudRTCClient {

    /**
     * States reported through onMediaStateChange and returned by getState; besides connect and
     * disconnect phases they cover renegotiation and preparing to receive video.
     */
    enum BudRTCClientState {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        CONNECTED,
        RENEGOTIATION_STARTED,
        RENEGOTIATION_IN_PROGRESS,
        PREPARING_TO_RECEIVE_VIDEO
    }

    /**
     * Network interfaces the client may use, set with setNetworkUsage and read back with
     * getNetworkInterfaceUsage.
     */
    enum BudRTCNetworkInterfaceUsage {
        WIFI,
        CELLULAR,
        WIFI_AND_CELLULAR,
        NONE
    }

    interface BudRTCClientCallback {
        void onError(final String msg);
        void onLocalVideoReady();
        void onRemoteVideoReady();
        void onMediaStateChange(final BudRTCClient client, final BudRTCClientState state);
        void onConnectStatsReady(final List<String> stats);
    }


    //region Interface

    void initialize(final Context appContext,
                    final BudRTCClientCallback clientCallback,
                    final BudRTCLogger logger);

    void setMicEnabled(final boolean enabled);

    void connect(final String conferenceUri,
                 final BudRTCClientConfiguration clientConfiguration,
                 final EglBase.Context eglBaseContext);

    void disconnect();

    void prepareToReceiveVideo(final EglBase.Context eglBaseContext);
    void renderRemoteVideo(final VideoRenderer.Callbacks videoCallbacks);
    void renderLocalVideo(final VideoRenderer.Callbacks videoCallbacks);
    void unrenderRemoteVideo();
    void unrenderLocalVideo();

    void enableOutgoingVideo();
    void disableOutgoingVideo();

    void setUseBackCamera(final boolean useBackCamera);

    void setNetworkUsage(final BudRTCNetworkInterfaceUsage networkInterfaceUsage);

    void close();

    //endregion

    BudRTCClientState getState();

    boolean isMicEnabled();

    String getDestinationUri();

    boolean getUseBackCamera();

    BudRTCNetworkInterfaceUsage getNetworkInterfaceUsage();
}
