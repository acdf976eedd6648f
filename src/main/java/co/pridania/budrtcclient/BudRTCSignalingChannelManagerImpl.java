/*
 * Signaling manager shared by the whole process, backed by the native pjsip library through
 * PjsipBridge. initialize loads the library, installs a PjsipCallbackImpl, starts pjsip and
 * creates the channel map, so it must run before any channel method. Every registration is stored
 * under one fixed id, so only one channel exists at a time. Native events arrive in
 * PjsipCallbackImpl, which records the hangup cause, moves that channel to CONNECTED or
 * disconnects it, and forwards remote SDP to the channel's callback. All state changes go through
 * setState.
 */
package co.pridania.budrtcclient;

import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pjsip.PjsipBridge;
import org.pjsip.PjsipCallback;
import org.webrtc.Logging;

public class BudRTCSignalingChannelManagerImpl implements BudRTCSignalingChannelManager {

    private static final String TAG = "BudRTCSCMI";
    private static final String DummyChannelId = "Dummy";

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one manager and one
     * channel map.
     */
    private static volatile BudRTCSignalingChannelManagerImpl ourInstance;

    public static synchronized BudRTCSignalingChannelManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new BudRTCSignalingChannelManagerImpl();
        }

        return ourInstance;
    }

    private BudRTCLogger logger;
    /**
     * Static flags recording whether the native library is loaded and pjsip is started;
     * compareAndSet on them keeps each step to one successful run per process.
     */
    private static final AtomicBoolean SO_LOADED = new AtomicBoolean(false);
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    private PjsipCallback pjsipCallback;
    /**
     * Null until initialize runs, so initialize must be called before any channel method.
     */
    private HashMap<String, ChannelData> channels;

    private BudRTCSignalingChannelManagerImpl() {
    }

    @Override
    public void initialize(final BudRTCLogger logger)
    {
        this.logger = logger;

        // Zero means success; -1 means the library failed to load, and any other value is
        // pjsipStart's own status. A nonzero status is only logged, and initialization carries on.
        int status = initPjsip();
        logger.info(TAG, "Pjsip init-ed with code " + status);
        if (status != 0)
        {
            logger.error(TAG, "PJSIP initialization error!!!");
        }

        // Turns on WebRTC native tracing for the listed levels, passing "logcat:" as the output
        // target.
        Logging.enableTracing(
                "logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_ERROR,
                        Logging.TraceLevel.TRACE_WARNING,
                        Logging.TraceLevel.TRACE_STATEINFO,
                        Logging.TraceLevel.TRACE_CRITICAL,
                        Logging.TraceLevel.TRACE_APICALL,
                        Logging.TraceLevel.TRACE_INFO,
                        Logging.TraceLevel.TRACE_DEBUG));

        // After a successful first pass, this call skips loading and starting, because both flags
        // are already set. It still installs a fresh PjsipCallbackImpl in place of the earlier
        // one, and its status is discarded.
        initPjsip();
        channels = new HashMap<String, ChannelData>();
    }

    private static boolean loadSoIfNeeded ()
            throws java.lang.UnsatisfiedLinkError
    {
        // compareAndSet lets only the first caller load the library and return true; a failed
        // load clears the flag so a later call can try again.
        if (SO_LOADED.compareAndSet(false, true)) {
            try {
                System.loadLibrary("pjsip");
            } catch (java.lang.UnsatisfiedLinkError e) {
                SO_LOADED.set(false);
                throw e;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns 0 when pjsip is running, whether it started in this call or earlier, otherwise the
     * nonzero status from pjsipStart.
     */
    private int startIfNeeded ()
            throws java.lang.UnsatisfiedLinkError
    {
        int status = -1;

        // The flag is set before pjsipStart runs and cleared if the start fails, so only one call
        // at a time attempts the start and every call after a successful start returns 0.
        if (STARTED.compareAndSet(false, true))
        {
            logger.debug(TAG, "Starting Pjsip module..");
            status = PjsipBridge.pjsipStart();
            if (status != 0) {
                STARTED.set(false);
                return status;
            }
            logger.debug(TAG, "Pjsip module started successfully");
        }
        else
        {
            logger.debug(TAG, "Pjsip module already started");
        }

        return 0;
    }

    /**
     * Returns -1 without touching the callback if the library can't be loaded. Otherwise it
     * installs a new callback object before pjsipStart runs and returns startIfNeeded's status.
     */
    private int initPjsip ()
    {
        try
        {
            if (loadSoIfNeeded()) {
                logger.debug(TAG, "Pjsip SO loaded successfully");
            } else {
                logger.debug(TAG, "Pjsip SO already loaded");
            }
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            logger.debug(TAG, "Error loading Pjsip SO: " + e.getMessage());
            return -1;
        }

        pjsipCallback = new PjsipCallbackImpl();
        PjsipBridge.setCallbackObject(pjsipCallback);
        logger.debug(TAG, "initPjsip set new pjsipCallback " + pjsipCallback);

        return startIfNeeded();
    }

    @Override
    public String registerChannel(final Callback callback) {

        // A new channel starts DISCONNECTED with hangup cause 0, so connect's precondition holds
        // right after registration.
        ChannelData channelData = new ChannelData();
        channelData.callback = callback;
        channelData.lastHangupCause = 0;
        channelData.state = ChannelState.DISCONNECTED;

        // Every registration uses the same id, so a second registerChannel replaces the first
        // channel's data and callback. PjsipCallbackImpl also looks up this id.
        String channelId = DummyChannelId;
        channels.put(channelId, channelData);
        return channelId;
    }

    @Override
    public void unregisterChannel(final String channelId) {

        // An active call is hung up, and the callback is told, before the channel data is dropped.
        // An unknown id fails in disconnect's precondition.
        disconnect(channelId);
        channels.remove(channelId);
    }

    @Override
    public void connect(final String channelId,
                        final String conferenceUri,
                        final String sdp) {

        // Throws IllegalArgumentException if the id is unknown or the channel is not DISCONNECTED,
        // so calling connect twice fails.
        ChannelData channelData = channels.get(channelId);
        Preconditions.checkArgument(channelData != null, "connect: channelData is null");
        Preconditions.checkArgument(channelData.state == ChannelState.DISCONNECTED, "connect: channel is not disconnected");
        // The state is set before the native call, so that a confirmed-call event (state 5) finds
        // CONNECTING and moves the channel to CONNECTED.
        setState(channelId, ChannelState.CONNECTING);
        // The URI is bracketed; the caller has already forced TCP, e.g. sip:room@host;transport=tcp
        // becomes <sip:room@host;transport=tcp>.
        int returnStatus = PjsipBridge.pjsipConnect("<" + conferenceUri + ">", sdp);
        logger.debug(TAG,"PJSIP connect returned status: " + returnStatus);

        // A nonzero status rolls back through disconnect. The state goes CONNECTING to
        // DISCONNECTING to DISCONNECTED, and the callback sees both changes.
        if (returnStatus != 0) {
            disconnect(channelId);
        }
    }

    @Override
    public void disconnect(final String channelId) {
        ChannelData channelData = channels.get(channelId);
        Preconditions.checkArgument(channelData != null, "disconnect: channelData is null");

        // setState with the current state is a no-op, so this branch only logs and fires no
        // callback.
        if (channelData.state == ChannelState.DISCONNECTED) {
            logger.debug(TAG, "Not connected");
            setState(channelId, ChannelState.DISCONNECTED);
        } else if (channelData.state == ChannelState.DISCONNECTING) {
            logger.debug(TAG, "Already disconnecting");
        } else {
            // From CONNECTING or CONNECTED the channel goes through DISCONNECTING to DISCONNECTED
            // around pjsipDisconnect. It does not check that call's result or wait for a native
            // event.
            setState(channelId, ChannelState.DISCONNECTING);
            PjsipBridge.pjsipDisconnect();
            setState(channelId, ChannelState.DISCONNECTED);
        }
    }

    @Override
    public void renegotiate(final String channelId, final String sdp) {
        ChannelData channelData = channels.get(channelId);
        Preconditions.checkArgument(channelData != null, "renegotiate: channelData is null");

        // The status is only logged; the channel state is left as it was.
        int returnStatus = PjsipBridge.pjsipRenegotiate(sdp);
        logger.debug(TAG,"renegotiate returned status: " + returnStatus);
    }

    @Override
    public ChannelState getState(final String channelId) {
        // The id must be a registered channel.
        ChannelData channelData = channels.get(channelId);
        return channelData.state;
    }

    @Override
    public int getLastHangupCause(final String channelId) {
        ChannelData channelData = channels.get(channelId);
        return channelData.lastHangupCause;
    }

    /**
     * The callback is notified only on a real change, so repeated requests for the same state stay
     * silent.
     */
    private void setState(final String channelId, final ChannelState state) {

        ChannelData channelData = channels.get(channelId);
        Preconditions.checkArgument(channelData != null, "setState: channelData is null");

        if (channelData.state != state) {
            logger.debug(TAG, "set Signaling ChannelState: " + state);
            channelData.state = state;
            channelData.callback.onStateChange(state);
        }
    }

    /**
     * An inner class, so it reads the outer channel map and logger. Every event acts on the
     * channel under the fixed id.
     */
    private class PjsipCallbackImpl extends PjsipCallback {

        @Override
        public void onStarted(String msg) {
            logger.debug(TAG, "PjsipStarted " + msg);
        }


        @Override
        public void onStopped(int handle) {
            logger.debug(TAG, "PjsipStopped");
        }

        @Override
        public void onCallStateChanged(int state, int neg_state, String remote_sdp, int hangup_cause) {

            ChannelData channelData = channels.get(DummyChannelId);
            logger.debug(TAG, String.format("PJSIP state: %d", state));

            // No registered channel: ignore the callback
            if (channelData == null) {
                logger.debug(TAG, "channelData is null, quiting.");
                return;
            }
            // The hangup cause is stored on every state event, including ignored ones, so
            // getLastHangupCause returns the latest value pjsip passed.
            channelData.lastHangupCause = hangup_cause;

            switch (state) {
                // Unused
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                // Call confirmed
                case 5:
                    // A confirmed call counts only while CONNECTING; in any other state it is
                    // logged and ignored.
                    if (channelData.state == ChannelState.CONNECTING) {
                        setState(DummyChannelId, ChannelState.CONNECTED);
                    } else {
                        logger.warn(TAG, "PJSIP state is CONFIRMED but channel is not CONNECTING. Ignoring.");
                    }
                    break;
                // Any state code outside 0 to 5, for example 6, tears the channel down through
                // disconnect.
                default:
                    disconnect(DummyChannelId);
            }
        }

        @Override
        public void onRemoteSdp(String msg) {
            System.out.println("onRemoteSdp");

            // Throws IllegalArgumentException when no channel is registered, unlike
            // onCallStateChanged, which returns quietly.
            ChannelData channelData = channels.get(DummyChannelId);
            Preconditions.checkArgument(channelData != null, "connect: channelData is null");

            logger.error(TAG, "Got remote SDP!");
            // The SDP string is passed unchanged to the registered channel's callback.
            channelData.callback.onRemoteDescription(msg);
        }
    }


    /**
     * Per-channel record, changed in place by setState and by the pjsip callback.
     */
    private class ChannelData {
        public Callback callback;
        public int lastHangupCause;
        public ChannelState state;
    }
}
