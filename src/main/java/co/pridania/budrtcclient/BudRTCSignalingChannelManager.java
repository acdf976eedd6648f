/*
 * Declares a signaling service that keys channels by string id. registerChannel returns the id for
 * a callback, and connect, renegotiate, disconnect, getState and getLastHangupCause take that id.
 * The callback receives remote SDP, channel state changes and errors.
 */
package co.pridania.budrtcclient;

public interface BudRTCSignalingChannelManager {

    enum ChannelState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    interface Callback {
        void onRemoteDescription(final String sdp);
        void onStateChange(ChannelState state);
        void onError(final String msg);
    }

    void initialize(final BudRTCLogger logger);
    String registerChannel(final Callback callback);
    void unregisterChannel(final String channelId);
    void connect(final String channelId,
                 final String conferenceUri,
                 final String sdp);
    void disconnect(final String channelId);
    void renegotiate(final String channelId, final String sdp);
    ChannelState getState(final String channelId);
    int getLastHangupCause(final String channelId);
}
