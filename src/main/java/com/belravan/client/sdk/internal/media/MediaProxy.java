/*
 * Owns one BudRTC media client and runs group media sessions over it. Connect requests become
 * ConnectAsyncTask runs on a single-thread executor, client state callbacks funnel into
 * onMediaStateUpdated, and results go out as state-change notifications through
 * HandleConnectDisconnectProxy on the main thread. Connect and disconnect requests are serialized
 * by mediaEventsLock, the mediaBlockedWaitingForDisconnect flag and a one-entry queue that is
 * replayed when DISCONNECTED arrives. Around each call it handles audio routing (user-selected or
 * automatic channel, speaker mode, proximity sensor, audio mode and focus), watches the phone call
 * state, defers video rendering until the client can take it, and plays recorded media and sound
 * effects. onRegister must run first, because it creates the audio receiver and proximity manager
 * that the routing code relies on.
 */
package com.belravan.client.sdk.internal.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.pridania.budrtcclient.BudRTCClient;
import co.pridania.budrtcclient.BudRTCClient.BudRTCClientCallback;
import co.pridania.budrtcclient.BudRTCClient.BudRTCClientState;
import co.pridania.budrtcclient.BudRTCClientConfiguration;
import co.pridania.budrtcclient.BudRTCClientFactory;
import co.pridania.budrtcclient.BudRTCICEServer;
import co.pridania.budrtcclient.BudRTCLogger;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.ISdkProxy.MediaChannelType;
import com.belravan.client.sdk.ISdkProxy.MediaSoundType;
import com.belravan.client.sdk.dataobjects.SdkNotificationBody;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.HandleConnectDisconnectProxy;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.IMediaProxy;
import com.belravan.client.sdk.internal.IMediaProxy.MediaSessionConfigurationType;
import com.belravan.client.sdk.internal.ISessionProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.media.AudioInOutChangeReceiver.onChangeAudioRouteListener;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

/**
 * PureMVC proxy that is also the callback target for the media client, the playback MediaPlayer,
 * audio focus and audio route changes, so all of those events arrive at the same instance and
 * share its fields.
 */
@SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter", "CaughtExceptionImmediatelyRethrown", "UnusedDeclaration"})
public class MediaProxy extends Proxy implements IMediaProxy, BudRTCClientCallback,
        MediaPlayer.OnCompletionListener, OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener, onChangeAudioRouteListener {
    // Background task executor
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(32);
    // One worker thread with a bounded queue of 32, so connect tasks run strictly one after
    // another in submission order. Because the executor is static, it is shared by every instance,
    // and a 33rd waiting task is rejected by the executor's default policy.
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, sWorkQueue);
    
    // Used to make up a DISCONNECTED event when no real client event will come, for example when
    // there is no client or no network.
    private static final BudRTCClientState MEDIA_DISCONNECTED_STATE = BudRTCClientState.DISCONNECTED;
    // Total number of times the dial tone plays. The completion listener in playMediaSound
    // decrements the counter and restarts while it stays above zero, so with 12 the tone plays 12
    // times and then stops.
    private static final int DIAL_SOUND_LOOPS_NUMBER = 12;

    // SharedPreferences key for the persisted speaker mode. It is written by setSpeakerModeEnabled
    // and read back once in configureAudioSessionOnStartup.
    private static final String LAST_USER_SELECTED_SPEAKER_MODE_STATE = "lastUserSelectedSpeakerModeState";

    // The single current media client. It is created lazily on the main thread by the connect task
    // and then reused, and it is cleared only in onRemove. onMediaStateChange compares the caller
    // against it by identity to drop events from any other client.
    private final AtomicReference<BudRTCClient> mediaClient = new AtomicReference<BudRTCClient>();
    // Posts work to the main thread. Client calls, mic changes and notifications go through it,
    // and several of them assert they run on the main looper.
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    // Bound to the looper of the thread that constructs the proxy. Here it only runs the delayed
    // second Bluetooth routing attempt after CONNECTED.
    private final Handler mHandler = new Handler();
    private Context context;

    private final MediaLogger mediaLogger = new MediaLogger();

    // Gate for switchMediaChannel: routing and proximity handling happen only while this is true,
    // which is between startManagingChannels and stopManagingChannels.
    private final AtomicBoolean managesAudioChannels = new AtomicBoolean(false);
    // Channel the user asked for. AUTO lets refreshActiveChannel choose by availability. A
    // Bluetooth or headset choice falls back to AUTO when the device goes away.
    private final AtomicReference<MediaChannelType> userSelectedChannel 
            = new AtomicReference<MediaChannelType>();
    // Channel that audio was last routed to by activateChannelWithType, or SPEAKER after startup.
    private final AtomicReference<MediaChannelType> activeChannel 
            = new AtomicReference<MediaChannelType>();
    // User preference for the loudspeaker in AUTO mode, persisted under
    // LAST_USER_SELECTED_SPEAKER_MODE_STATE.
    private boolean speakerModeEnabled;
    
	private MediaPhoneStateListener mPhoneStateListener;
    
    // Created in configureAudioSessionOnStartup, so it stays null until onRegister.
    // setProximitySensorActive checks for null, but isProximityOn does not.
    private ProximitySensorManager mProximityManager;

    // Guards mediaBlockedWaitingForDisconnect and connectOrDisconnectEventsQueue together, so
    // checking the flag and queueing a request happen as one step.
    private final ReentrantLock mediaEventsLock = new ReentrantLock();
    // True while a disconnect is in flight, or while a connect arrived that could not start yet.
    // Cleared only when DISCONNECTED is handled; until then new connect and drop requests are
    // queued, and CONNECTED events are ignored.
    private final AtomicBoolean mediaBlockedWaitingForDisconnect = new AtomicBoolean(false);
    // Holds at most one deferred connect or drop. Every put is preceded by clear(), so the latest
    // request replaces any earlier one. For example, a connect to A and then a drop for B, both
    // made while blocked, leave only the drop for B.
    private final Map<GroupId,Runnable> connectOrDisconnectEventsQueue
            = new HashMap<GroupId, Runnable>(1);

    // Guards micUnmuteUpdateDelayed, which is written from setMicEnabled and read in the posted
    // DISCONNECTED handler.
    private final ReentrantLock micUpdateLock = new ReentrantLock();
    // The requested mic state. getIsMicEnabled returns this rather than the client's value and
    // pushes it back to the client when the two differ.
    private boolean micEnabled = true;
    // Set when an unmute was requested while the client was DISCONNECTING. The DISCONNECTED
    // handler then applies setMicEnabled(true).
    private boolean micUnmuteUpdateDelayed = false;
    
    // Sound-effect players keyed by sound type, filled by registerMediaSound and released in
    // onRemove.
    private Map<MediaSoundType, MediaPlayer> mediaSoundsTable;

    // Connect task per group, used to cancel a connect still in progress. Entries are removed on
    // DISCONNECTED or by cancelConnectOperationForGroup.
    private Map<GroupId, ConnectAsyncTask> connectOperationsTable;
    // Address per group as the caller passed it, without the transport suffix added for the
    // client. It is only read for log messages.
    private Map<GroupId, String> callAddresses;
    
    // Marks that the dial tone is expected. activateChannelWithType uses it to start a tone that
    // playMediaSound held back while output was on the loudspeaker.
    private final AtomicBoolean isDialSoundQueued = new AtomicBoolean(false);
    // Plays of the dial tone still remaining. It is set to DIAL_SOUND_LOOPS_NUMBER on play,
    // decremented on each completion, and zeroed on cancel.
    private int dialSoundNumberOfPlays;
    
    private Vibrator vibrator;
    
    // A play request with its delay, recorded while mediaPlayer is still preparing. onPrepared
    // takes it with getAndSet(null), so it is honoured at most once.
    private final AtomicReference<MediaPlayerQueueInfo> mediaPlayerAddedToQueueInfo 
            = new AtomicReference<MediaPlayerQueueInfo>();
    // False from each new setupMediaPlayer until onPrepared reports that player. Play requests
    // before that are queued instead of started.
    private final AtomicBoolean mediaPlayerIsPrepared = new AtomicBoolean(false);
    // When true, the end of mediaPlayer playback resets the channel choice to AUTO and stops
    // channel management. Set by playMediaForGroupWithId for the silence group, and cleared by
    // start and stop of channel management.
    private final AtomicBoolean willStopManagingChannelsOnSoundCompleted = new AtomicBoolean(false);
    // URI of the current mediaPlayer. setupMediaPlayer skips rebuilding the player when asked for
    // the same URI.
    private Uri mediaPlayerUri;
    private MediaPlayer mediaPlayer;
    
    // Makes start and stop of the phone listener idempotent through getAndSet.
    private AtomicBoolean phoneStateListenerRunning = new AtomicBoolean(false);

    // One background thread for the connect timeout and delayed playback, so those tasks run off
    // the main thread. It is cancelled in onRemove.
    private final Timer timer;
    private TimerTask mediaConnectTimeoutTask;
    private TimerTask playMediaTimerTask;

    // Remote-video preparation deferred until the media state becomes CONNECTED. It is read and
    // swapped under remoteRenderingAccessLock.
    private Runnable onConnectedStatePrepareRenderer;
    // Remote-video render call deferred to a later CONNECTED event. The CONNECTED handler runs it
    // only when no prepare runnable is pending.
    private Runnable onConnectedStateRenderRemoteVideo;

    // Group the media belongs to, with SILENCE meaning none. It is also the fallback group for
    // client events whose address has no group_id.
    private final AtomicReference<GroupId> currentlyConnectedGroupId
            = new AtomicReference<GroupId>();

    private AudioInOutChangeReceiver audioInOutChangeReceiver;

    // Tracks whether focus is currently held, so focus is requested and abandoned only once per
    // session.
    private boolean mAudioFocused;

    private VideoRenderer.Callbacks localVideoRenderer;
    private VideoRenderer.Callbacks remoteVideoRenderer;
    private EglBase.Context remoteVideoRenderEGLContext;
    // Guards the two deferred rendering runnables, which are set from the main thread and consumed
    // from client callbacks.
    private final ReentrantLock remoteRenderingAccessLock = new ReentrantLock();
    
    /* Constructors */

    public MediaProxy(Context c) {
        // The name passed here is the key other code uses to look this proxy up in the facade.
        super("MediaProxy");

        this.context = c;

        timer = new Timer("MediaProxyTimer");

        // Starts in the "no group" state. SILENCE is also what DISCONNECTED resets it to.
        setCurrentlyConnectedGroupId(GroupId.SILENCE);

        mediaSoundsTable = new HashMap<MediaSoundType, MediaPlayer>();
        connectOperationsTable = new HashMap<GroupId, ConnectAsyncTask>();
        callAddresses = new HashMap<GroupId, String>();

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        mediaLogger.d("MediaProxy.init finished ");
    }

    // Takes the text between "group_id=" and the next ';', non-greedily. For example,
    // "x;group_id=42;transport=tcp" gives 42. If no ';' follows the value, or the value is empty
    // as in "group_id=;", the result is null and callers fall back to currentlyConnectedGroupId.
    private GroupId getGroupIdFromAddress(final String address) {
        GroupId groupId = null;

        if (!Strings.isNullOrEmpty(address)) {
            String groupIdString = null;

            Pattern pattern = Pattern.compile("group_id=(.*?);");
            Matcher matcher = pattern.matcher(address);
            if (matcher.find()) {
                groupIdString = matcher.group(1);
            }

            if (!Strings.isNullOrEmpty(groupIdString)) {
                groupId = new GroupId();
                groupId.setIdentifier(groupIdString);
            }
        }

        return groupId;
    }

    // Returns the proxy itself. It is used inside anonymous Runnables, where "this" would refer to
    // the Runnable instead.
    private BudRTCClientCallback getMediaCallback() {
        return this;
    }

    public Context getContext() {
        return context;
    }

    // Clears per-group state left from an earlier registration, then builds the audio session:
    // proximity manager, route receiver, phone listener and playback mode.
    @Override
    public void onRegister() {
        super.onRegister();

        connectOperationsTable.clear();
        callAddresses.clear();

        configureAudioSessionOnStartup();
    }

    // Tears down in order: sensor and phone listener first, then route receiver, pending connects,
    // client, timer, the playback player and the effect players, so none of them can call back
    // into a half-removed proxy.
    @Override
    public void onRemove() {
        super.onRemove();

        setProximitySensorActive(false);
        stopPhoneStateListener();
        audioInOutChangeReceiver.removeInstance();

        //close all connect operations
        for (Map.Entry<GroupId, ConnectAsyncTask> taskEntry: connectOperationsTable.entrySet()) {
            // Interrupting cancel. For unfinished tasks, AsyncTask then calls onCancelled, which
            // issues a drop for the task's group.
            taskEntry.getValue().cancel(true);
        }

        if (mediaClient.get() != null) {
            mediaClient.get().close();
            mediaClient.set(null);
        }

        timer.cancel();
        // Passing null stops and releases the playback player and clears its URI and prepared
        // flag.
        setupMediaPlayer(null);
        for (MediaPlayer soundPlayer : mediaSoundsTable.values()) {
            soundPlayer.release();
        }
        mediaSoundsTable.clear();
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

	/* Bud RTC Client Callback */

    @Override
    public void onMediaStateChange(BudRTCClient budRTCClient, BudRTCClientState budRTCClientState) {
        // Ignores events from any client other than the current one.
        if (budRTCClient != mediaClient.get()) {
            return;
        }

        // The group comes from the group_id in the destination URI, falling back to the current
        // group. A connect built by connectToGroupOnAddress ends the URI with ";transport=tcp", so
        // a trailing group_id value is still followed by ';'.
        final String address = budRTCClient.getDestinationUri();
        GroupId theGroupId = getGroupIdFromAddress(address);

        if (theGroupId == null) {
            theGroupId = currentlyConnectedGroupId.get();
        }

        onMediaStateUpdated(theGroupId, address, budRTCClientState);
    }

    // Central state handler. It is called from client events, from the no-network and no-client
    // paths, and through queued operations. Only CONNECTED and DISCONNECTED change state; other
    // states only cancel the connect timeout.
    private void onMediaStateUpdated(final GroupId groupId,
                                     final String address,
                                     final BudRTCClientState newState) {
        mediaLogger.i("onMediaState " + newState + " groupId = " + groupId);

        // Any state report from the client cancels the connect timeout, which is only meant to
        // fire while no state change has arrived.
        invalidateMediaConnectTimeoutTask();

        // While a disconnect is pending, a late CONNECTED is dropped completely: no group update,
        // no notification and no rendering. The queued operation runs once DISCONNECTED arrives.
        if (newState == BudRTCClientState.CONNECTED) {
            mediaEventsLock.lock();
            try {
                if (mediaBlockedWaitingForDisconnect.get()) {
                    mediaLogger.i("mediaBlockedWaitingForDisconnect -- ignore and return");
                    return;
                }
            } finally {
                mediaEventsLock.unlock();
            }

            // Posted because the correction can end in setMicEnabled, which asserts the main
            // thread.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    correctMicEnabledState();
                }
            });
        }

        // Recording the group here lets later events without a group_id in the address resolve to
        // it.
        if (newState == BudRTCClientState.CONNECTED) {
            if (groupId != null) {
                callAddresses.put(groupId, address);
                setCurrentlyConnectedGroupId(groupId);
            }
            startPhoneStateListener();

            // Each deferred runnable is taken and nulled under the lock, so it runs once. The lock
            // is released in every branch before posting, and only one runnable is used per
            // CONNECTED event, the prepare one first.
            remoteRenderingAccessLock.lock();
            if (onConnectedStatePrepareRenderer != null) {
                mediaLogger.d("-render_remote onconnected run preparerenderer-");
                Runnable prepareToRunOnConnect = onConnectedStatePrepareRenderer;
                onConnectedStatePrepareRenderer = null;
                remoteRenderingAccessLock.unlock();

                mMainThreadHandler.post(prepareToRunOnConnect);
            } else if (onConnectedStateRenderRemoteVideo != null) {
                mediaLogger.d("-render_remote onconnected run RenderRemoteVideo-");
                Runnable renderRemoteVideoOnConnect = onConnectedStateRenderRemoteVideo;
                onConnectedStateRenderRemoteVideo = null;
                remoteRenderingAccessLock.unlock();
                
                mMainThreadHandler.post(renderRemoteVideoOnConnect);
            } else {
                remoteRenderingAccessLock.unlock();
            }
            
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendStateChangeNotification("MediaGroupConnectDone", groupId);
                }
            });
            
            //route audio to bluetooth now and once more shortly afterwards
            if (activeChannel.get() == MediaChannelType.MEDIA_CHANNEL_BLUETOOTH) {
                audioInOutChangeReceiver.routeAudioToBluetooth();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activeChannel.get() == MediaChannelType.MEDIA_CHANNEL_BLUETOOTH) {
                            audioInOutChangeReceiver.routeAudioToBluetooth();
                        }
                    }
                }, 500);
            }
            
        } else if (newState == BudRTCClientState.DISCONNECTED) {
            // DISCONNECTED clears the current group and the group's bookkeeping before any queued
            // operation runs, so a queued connect starts from a clean state.
            setCurrentlyConnectedGroupId(GroupId.SILENCE);
            if (groupId != null) {
                callAddresses.remove(groupId);
                connectOperationsTable.remove(groupId);
            }

            releaseVideoOnDisconnect();

            // The blocked flag is cleared before the queued runnable runs, so the replayed
            // connectToGroupOnAddress or dropChannelForGroup passes its own check. ReentrantLock
            // lets it take mediaEventsLock again on this thread. The break runs only the first
            // entry, and the clear afterwards discards the queue.
            boolean connectionStartedFromQueue = false;
            mediaEventsLock.lock();
            try {
                mediaBlockedWaitingForDisconnect.set(false);
                for (Map.Entry<GroupId, Runnable> entry: connectOrDisconnectEventsQueue.entrySet()) {
                    connectionStartedFromQueue = true;
                    entry.getValue().run();
                    break;
                }
                connectOrDisconnectEventsQueue.clear();
            } finally {
                mediaEventsLock.unlock();
            }

            // Remembered so the disconnect notification is suppressed when a queued operation has
            // just reconnected media.
            final boolean fConnectionStartedFromQueue = connectionStartedFromQueue;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Applies an unmute that setMicEnabled deferred because the client was
                    // disconnecting at that time.
                    micUpdateLock.lock();
                    if (micUnmuteUpdateDelayed) {
                        mediaLogger.i("micUnmuteUpdateDelayed = true -> setMicEnabled to true");
                        setMicEnabled(true);
                    }
                    micUpdateLock.unlock();
                    
                    //do not send notification if media will reconnect just now from queue
                    if (!fConnectionStartedFromQueue) {
                        sendStateChangeNotification("MediaGroupDisconnectDone", groupId);
                    }
                }
            });
        }
    }

    // Detaches both renderers from the client and forgets every renderer, EGL context and deferred
    // runnable. The work runs inline on the main thread or is posted there, so it never overlaps
    // the setup methods that assert the main thread.
    private void releaseVideoOnDisconnect() {
        Runnable releaseVideoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BudRTCClient client = mediaClient.get();
                    if (client != null) {
                        client.unrenderLocalVideo();
                        client.unrenderRemoteVideo();
                    }
                    localVideoRenderer = null;
                    remoteVideoRenderer = null;
                    remoteVideoRenderEGLContext = null;

                    remoteRenderingAccessLock.lock();
                    onConnectedStatePrepareRenderer = null;
                    onConnectedStateRenderRemoteVideo = null;
                    remoteRenderingAccessLock.unlock();
                } catch (Exception ex) {
                    mediaLogger.e("Exception while releasing video on disconnect " + ex);
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseVideoRunnable.run();
        } else {
            mMainThreadHandler.post(releaseVideoRunnable);
        }
    }

    // Called by the client when local video can be shown. It renders into the stored local
    // renderer on the main thread. The renderer is checked again inside the runnable because it
    // may be cleared between posting and running.
    @Override
    public void onLocalVideoReady() {
        final BudRTCClient client = mediaClient.get();
        if (client == null || localVideoRenderer == null) {
            return;
        }

        final Runnable startRenderLocal = new Runnable() {
            @Override
            public void run() {
                if (localVideoRenderer != null) {
                    client.renderLocalVideo(localVideoRenderer);
                }
            }
        };
        
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startRenderLocal.run();
        } else {
            mMainThreadHandler.post(startRenderLocal);
        }
    }

    @Override
    public void onRemoteVideoReady() {
        mediaLogger.d("-render_remote onRemoteVideoReady-");
        prepareRunnablesToRenderRemoteVideoOnMediaRenderingStateChange();
    }

    // Builds a runnable that installs the deferred render call and asks the client to prepare for
    // incoming video with the stored EGL context. It runs now, on the main thread, if media is
    // connected, or is stored for the CONNECTED handler otherwise. With no client or no remote
    // renderer it does nothing.
    private void prepareRunnablesToRenderRemoteVideoOnMediaRenderingStateChange() {
        mediaLogger.d("-render_remote prepareRunnablesToRenderRemoteVideoOnMediaRenderingStateChange");
        final BudRTCClient client = mediaClient.get();
        if (client == null || remoteVideoRenderer == null) {
            return;
        }

        final Runnable prepareToRunOnConnect = new Runnable() {
            @Override
            public void run() {
                // The lock is released in both branches before calling the client, so
                // prepareToReceiveVideo never runs while holding remoteRenderingAccessLock.
                remoteRenderingAccessLock.lock();
                onConnectedStateRenderRemoteVideo = null;
                if (remoteVideoRenderer != null) {
                    onConnectedStateRenderRemoteVideo = new Runnable() {
                        @Override
                        public void run() {
                            BudRTCClient mediaclient = mediaClient.get();
                            if (mediaclient != null && remoteVideoRenderer != null) {
                                mediaLogger.d("-render_remote mediaclient.renderremotevideo()");
                                mediaclient.renderRemoteVideo(remoteVideoRenderer);
                            }
                        }
                    };
                    remoteRenderingAccessLock.unlock();
                    mediaLogger.d("-render_remote mediaclient.prepareToReceiveVideo()");
                    client.prepareToReceiveVideo(remoteVideoRenderEGLContext);
                } else {
                    remoteRenderingAccessLock.unlock();
                }
            }
        };

        // Drops any earlier pending prepare first, so only the newest renderer setup waits for
        // CONNECTED.
        remoteRenderingAccessLock.lock();
        onConnectedStatePrepareRenderer = null;
        if (isMediaConnected()) {
            mediaLogger.d("-render_remote media is connected so run PrepareRenderer immediately-");
            remoteRenderingAccessLock.unlock();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                prepareToRunOnConnect.run();
            } else {
                mMainThreadHandler.post(prepareToRunOnConnect);
            }
        } else {
            onConnectedStatePrepareRenderer = prepareToRunOnConnect;
            remoteRenderingAccessLock.unlock();
        }
    }

    // Swaps the local preview target. The old renderer is unrendered first, then the new one is
    // rendered if a client exists, and null only detaches. Passing the current renderer returns
    // before the main-thread assertion.
    @Override
    public void setupCurrentLocalVideoInRender(VideoRenderer.Callbacks localRender) {
        if (localVideoRenderer == localRender) {
            return;
        }

        Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");

        BudRTCClient client = mediaClient.get();

        if (localVideoRenderer != null) {
            if (client != null) {
                client.unrenderLocalVideo();
            }
            localVideoRenderer = null;
        }
        
        if (localRender != null) {
            localVideoRenderer = localRender;
            if (client != null) {
                client.renderLocalVideo(localVideoRenderer);
            }
        }
    }

    // Swaps the remote video target. Clearing the old one also drops the deferred prepare and
    // render runnables. A new renderer, with its EGL context, goes through the same
    // prepare-now-or-on-CONNECTED path as onRemoteVideoReady.
    @Override
    public void setupCurrentRemoteVideoInRender(VideoRenderer.Callbacks remoteRender,
                                                EglBase.Context eglContext) {
        mediaLogger.d("-render_remote setupCurrentRemoteVideoInRender " + remoteRender);
        if (remoteVideoRenderer == remoteRender) {
            return;
        }

        Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");

        BudRTCClient client = mediaClient.get();

        if (remoteVideoRenderer != null) {
            remoteVideoRenderer = null;
            remoteVideoRenderEGLContext = null;

            remoteRenderingAccessLock.lock();
            onConnectedStatePrepareRenderer = null;
            onConnectedStateRenderRemoteVideo = null;
            remoteRenderingAccessLock.unlock();

            if (client != null) {
                client.unrenderRemoteVideo();
            }
        }
        
        if (remoteRender != null) {
            remoteVideoRenderer = remoteRender;
            remoteVideoRenderEGLContext = eglContext;
            prepareRunnablesToRenderRemoteVideoOnMediaRenderingStateChange();
        }
    }

    // Does nothing unless the client is CONNECTED, and that check comes before the main-thread
    // assertion, so calls from other threads while disconnected pass silently.
    @Override
    public void startPlayingLocalVideo() {
        if (!isMediaConnected()) {
            return;
        }

        Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");

        mediaClient.get().enableOutgoingVideo();
    }

    // Detaches the local renderer before turning off outgoing video, so the preview stops as well.
    @Override
    public void cancelLocalVideo() {
        if (!isMediaConnected()) {
            return;
        }

        Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");

        setupCurrentLocalVideoInRender(null);
        mediaClient.get().disableOutgoingVideo();
    }

    /**
     * Set a 'true' to switch to rear camera, otherwise - 'false'
     */
    @Override
    public void setUseBackCamera(boolean value) {
        // Any exception from the client call, including when no client has been created yet, is
        // logged as a warning and not rethrown.
        Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");
        try {
            mediaClient.get().setUseBackCamera(value);
        } catch (Exception ex) {
            mediaLogger.w("Exception on setUseBackCamera call" + ex);
        }
    }

    @Override
    public void switchBackFrontCameras() {
        Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");

        // Flips the client's current camera choice, with the same catch-all as setUseBackCamera.
        try {
            BudRTCClient client = mediaClient.get();
            client.setUseBackCamera(!client.getUseBackCamera());
        } catch (Exception ex) {
            mediaLogger.w("Exception on switchCamera call" + ex);
        }
    }
    
    @Override
    public void onError(String message) {
        mediaLogger.e("Error from media client - " + message);
    }

    @Override
    public void onConnectStatsReady(List<String> statsCollection) {
        mediaLogger.i("Connection Stats:");
        // Logs each stats line as a separate info entry.
        for (String s : statsCollection) {
            mediaLogger.i(s);
        }
    }

/*
    Audio Session Management
*/

    private void configureAudioSessionOnStartup() {
        // Creates the proximity manager with callbacks that forward to
        // proximitySensorStateChanged. A device without the sensor only gets logged.
        mProximityManager = new ProximitySensorManager(context, new ProximitySensorManager.Listener() {
            @Override
            public void onNear() {
                proximitySensorStateChanged(true);
            }

            @Override
            public void onFar() {
                proximitySensorStateChanged(false);
            }
        });
        if (!mProximityManager.hasProximitySensorAvailable()) {
            mediaLogger.e("---proximity sensor not found---");
        }

		// Channel management is switched off before speaker mode is restored, so
		// setSpeakerModeEnabled only saves the value and does not try to route through the
		// receiver, which is not created yet.
		managesAudioChannels.set(false);
        userSelectedChannel.set(MediaChannelType.MEDIA_CHANNEL_AUTO);
        
        // Restores the last user choice, defaulting to off. setSpeakerModeEnabled writes it
        // straight back to the same key.
        boolean lastSpeakerState = getSharedPreferences().getBoolean(LAST_USER_SELECTED_SPEAKER_MODE_STATE, false);

        setSpeakerModeEnabled(lastSpeakerState);
        activeChannel.set(MediaChannelType.MEDIA_CHANNEL_SPEAKER);
                
        createAudioInOutChangeReceiver();
        startPhoneStateListener();

        // Puts the device in MODE_NORMAL and gives up audio focus. Routing is skipped because
        // channels are not managed yet.
        setupAudioSessionConfigurationWithType(MediaSessionConfigurationType.PLAYBACK_ONLY);
         
        sendNotification("SdkSpeakerModeStateStateChanged", speakerModeEnabled);
        sendNotification("SdkMediaActiveChannelChanged", realConnectedOutputChannel());
    }

    // Obtains the shared receiver once and registers this proxy as its route-change listener.
    private void createAudioInOutChangeReceiver() {
        if (audioInOutChangeReceiver == null) {
            audioInOutChangeReceiver = AudioInOutChangeReceiver.getInstance(context, this);
            mediaLogger.i("Initial audio mode is = " + audioInOutChangeReceiver.getAudioManager().getMode());
        }
    }

    private boolean isMainAudioSessionConfigurationInstalled() {
        return currentSessionConfigurationType() == MediaSessionConfigurationType.PLAY_AND_RECORD;
    }


    // Derives the configuration from the system audio mode. Both MODE_IN_COMMUNICATION, set by the
    // connect task, and MODE_IN_CALL, set by switchToMainAudioSessionConfiguration, count as
    // PLAY_AND_RECORD, and every other mode counts as PLAYBACK_ONLY.
    private MediaSessionConfigurationType currentSessionConfigurationType() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        return  audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                || audioManager.getMode() == AudioManager.MODE_IN_CALL 
                ? MediaSessionConfigurationType.PLAY_AND_RECORD : MediaSessionConfigurationType.PLAYBACK_ONLY;
    }

    // PLAYBACK_ONLY switches the proximity sensor off before leaving call mode. PLAY_AND_RECORD
    // leaves the sensor choice to switchMediaChannel through sessionModeChanged.
    public void setupAudioSessionConfigurationWithType(final MediaSessionConfigurationType value) {
        switch (value) {
            case PLAYBACK_ONLY:
                setProximitySensorActive(false);

                //move to playback session configuration
                switchToPlaybackAudioSession();
                break;
            case PLAY_AND_RECORD:
                //set full duplex session configuration
                switchToMainAudioSessionConfiguration();
                break;
            default:
                break;
        }
    }

    // Uses the receiver without a null check, so it relies on onRegister having created it.
    private void switchToMainAudioSessionConfiguration() {
        AudioManager audioManager = audioInOutChangeReceiver.getAudioManager();
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        
        sessionModeChanged();
    }

    // Without a receiver the mode is left unchanged and only audio focus is dropped.
    private void switchToPlaybackAudioSession() {
        if (audioInOutChangeReceiver != null) {
            AudioManager audioManager = audioInOutChangeReceiver.getAudioManager();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            abandonAudioFocus();
            
            sessionModeChanged();
        } else {
            abandonAudioFocus();
        }
    }

    // Asks for transient, duckable focus on the voice-call stream. The flag is set only when focus
    // is granted, so a denied request is tried again on the next call.
    private void requestAudioFocus() {
        if(!mAudioFocused) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            mediaLogger.d("Audio focus requested: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocused = true;
            }
        }
    }

    // The flag is cleared whatever the abandon result is, so a later requestAudioFocus asks again.
    private void abandonAudioFocus() {
        if(mAudioFocused) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int res = audioManager.abandonAudioFocus(this);
            mediaLogger.i("Audio focus released a bit later: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
            mAudioFocused = false;
        }
    }

    @Override
	public void startManagingChannels() {
        // A session starting now must not be torn down when an earlier recording finishes playing,
        // so the pending stop-on-completion is cancelled.
        stopToListenSoundCompletedToStopManageChannels();
        
		// The flag is set before the session switch, so the switchMediaChannel reached through
		// sessionModeChanged actually routes audio.
		managesAudioChannels.set(true);

        setupAudioSessionConfigurationWithType(MediaSessionConfigurationType.PLAY_AND_RECORD);
	}

    @Override
	public void stopManagingChannels() {
        // The flag is cleared before switching, so the switchMediaChannel reached through
        // sessionModeChanged does nothing and the current route is left as it is.
        stopToListenSoundCompletedToStopManageChannels();

		managesAudioChannels.set(false);
		
        setupAudioSessionConfigurationWithType(
                MediaSessionConfigurationType.PLAYBACK_ONLY);
	}

    private void startToListenSoundCompletedToStopManageChannels() {
        willStopManagingChannelsOnSoundCompleted.set(true);    
    }
    
    private void stopToListenSoundCompletedToStopManageChannels() {
        willStopManagingChannelsOnSoundCompleted.set(false);
    }
    
    private void sessionModeChanged() {
        switchMediaChannel();
    }
    
    private void userSelectionChanged(MediaChannelType selectedChannelType) {
        // The choice is stored even while channels are not managed, and is applied by the next
        // switchMediaChannel.
        userSelectedChannel.set(selectedChannelType);
            if(managesAudioChannels.get()) {
                mediaLogger.i("switchMediaChannel will be called on userSelectionChanged --- selectedUserChannel is " + selectedChannelType.toString());
                switchMediaChannel();
            }
    }

    @Override
    public void onChanged(AudioInOutChangeReceiver.AudioInOutState state) {
        mediaLogger.i("AudioInOutChangeReceiver.onChanged : state is " + state);
        
        // Any plug, unplug or Bluetooth change re-runs channel selection, which does nothing
        // unless channels are managed.
        switchMediaChannel();
    }

    private boolean applicationInBackground() {
        return false;
    }
    
	// Near or far can change the AUTO choice between loudspeaker and earpiece, so channels are
	// re-evaluated while managed. Otherwise the sensor is switched off. The notification is sent
	// in both cases.
	private void proximitySensorStateChanged(boolean on) {
        mediaLogger.i("-proximitystatechanged to " + (on ? "\"You are Near to" : "\"You are Far from")+ " device\"-");
	    if(managesAudioChannels.get()) {
	        switchMediaChannel();
        } else {
            // channels are not managed, so keep the proximity sensor off
	        setProximitySensorActive(false);
        }	        
        sendNotification("SdkProximitySensorStateChanged", on);
	}

    @Override
    public ImmutableSet<MediaChannelType> availableChannels() {
        Set<MediaChannelType> resultSet = new HashSet<MediaChannelType>();

        resultSet.add(MediaChannelType.MEDIA_CHANNEL_AUTO);
        resultSet.add(MediaChannelType.MEDIA_CHANNEL_SPEAKER);
        resultSet.add(MediaChannelType.MEDIA_CHANNEL_INTERNAL);

        if (isMainAudioSessionConfigurationInstalled()) {
            if (isBluetoothDeviceAvailable()) {
                resultSet.add(MediaChannelType.MEDIA_CHANNEL_BLUETOOTH);
            }
            if (isHeadsetAvailable()) {
                resultSet.add(MediaChannelType.MEDIA_CHANNEL_HEADSET);
            }
        } else {
            //when the main audio session is not installed, present all channels
            resultSet.add(MediaChannelType.MEDIA_CHANNEL_BLUETOOTH);
            resultSet.add(MediaChannelType.MEDIA_CHANNEL_HEADSET);
        }

        return ImmutableSet.copyOf(resultSet);
    }

    @Override
    public MediaChannelType activeMediaChannelType() {
        return activeChannel.get();
    }

    @Override
    public MediaChannelType userSelectedMediaChannelType() {
        return userSelectedChannel.get();
    }

    @Override
    public void selectMediaChannelWithType(final MediaChannelType mediaChannelType) {
        userSelectionChanged(mediaChannelType);
    }

    @Override
    public boolean getIsSpeakerModeEnabled() {
        return speakerModeEnabled;
    }
    
    @Override
    public void setSpeakerModeEnabled(boolean enabled) {
        // Saved with commit(), which writes synchronously, so the value survives a restart that
        // happens right after this call.
        speakerModeEnabled = enabled;

        SharedPreferences sharedPref = getSharedPreferences();
        sharedPref.edit().putBoolean(LAST_USER_SELECTED_SPEAKER_MODE_STATE, speakerModeEnabled).commit();
        
		if(managesAudioChannels.get()) {
       	    mediaLogger.i("switchMediaChannel will be called on setSpeakerModeEnabled - speakerModeEnabled is " + speakerModeEnabled);
        	switchMediaChannel();
		}
    }

    // Reports the route the hardware is actually on, by priority: headset, then Bluetooth, then
    // earpiece, then loudspeaker. For example, with a wired headset and a Bluetooth device both
    // connected, it returns HEADSET.
    private MediaChannelType realConnectedOutputChannel() {
        return isHeadsetConnected()?MediaChannelType.MEDIA_CHANNEL_HEADSET:
                isBluetoothDeviceConnected()?MediaChannelType.MEDIA_CHANNEL_BLUETOOTH:
                        isReceiverConnected ()?MediaChannelType.MEDIA_CHANNEL_INTERNAL:MediaChannelType.MEDIA_CHANNEL_SPEAKER;
    }

    // The order matters: a manual choice is validated first, then audio is routed, and the sensor
    // is updated last because it depends on the new activeChannel.
    private void switchMediaChannel() {
		if (managesAudioChannels.get()) {
	        resetManualChannelSelectionIfInvalid();
	        refreshActiveChannel();
	        refreshProximityActiveState();
		}
    }

    // Only Bluetooth and headset choices can become invalid. A manual SPEAKER or INTERNAL choice
    // is always kept.
    private void resetManualChannelSelectionIfInvalid() {
	    if (userSelectedChannel.get() != MediaChannelType.MEDIA_CHANNEL_AUTO) {
            if (userSelectedChannel.get() == MediaChannelType.MEDIA_CHANNEL_BLUETOOTH && !isBluetoothDeviceAvailable()) {
                userSelectedChannel.set(MediaChannelType.MEDIA_CHANNEL_AUTO);
	                
                mediaLogger.i("resetChannelIfInvalid: userSelectedChannel value switched from " + MediaChannelType.MEDIA_CHANNEL_BLUETOOTH + " to " + MediaChannelType.MEDIA_CHANNEL_AUTO + "- bluetooth is not available");
            } else if (userSelectedChannel.get() == MediaChannelType.MEDIA_CHANNEL_HEADSET && !isHeadsetAvailable()) {
                userSelectedChannel.set(MediaChannelType.MEDIA_CHANNEL_AUTO);
                
                mediaLogger.i("resetChannelIfInvalid: userSelectedChannel value switched from " + MediaChannelType.MEDIA_CHANNEL_HEADSET + " to " + MediaChannelType.MEDIA_CHANNEL_AUTO + "- headset is not available");
            }        
        }
	}
	
    // In AUTO the order is headset, then Bluetooth, then loudspeaker when speaker mode is on and
    // nothing is near the sensor, then earpiece. For example, with no accessories, speaker mode on
    // and the phone held to the ear, the sensor reads NEAR and INTERNAL is chosen.
    private void refreshActiveChannel() {
		MediaChannelType selectedChannel = userSelectedChannel.get();
        if (selectedChannel != MediaChannelType.MEDIA_CHANNEL_AUTO) {
            activateChannelWithType(selectedChannel);
        } else {
		    if (isHeadsetAvailable()) {
                activateChannelWithType(MediaChannelType.MEDIA_CHANNEL_HEADSET);
	        } else if (isBluetoothDeviceAvailable()) {
                activateChannelWithType(MediaChannelType.MEDIA_CHANNEL_BLUETOOTH);
	        } else if (!isProximityOn() && speakerModeEnabled) {
                mediaLogger.i("-preactivate channel to loud speaker since prox is off-");
		        activateChannelWithType(MediaChannelType.MEDIA_CHANNEL_SPEAKER);
	        } else {
                mediaLogger.i("-preactivate internal channel since prox is on or speaker mode disabled = " + speakerModeEnabled);
                activateChannelWithType(MediaChannelType.MEDIA_CHANNEL_INTERNAL);
        	}
        }
	}
	
    // Skips work only when the channel is already active and the hardware really is on it.
    // Otherwise it re-routes, which repairs cases where the system moved the audio by itself.
    private void activateChannelWithType(MediaChannelType channelType) {
        MediaChannelType realChannelType = null;
        
        if (activeChannel.get() == channelType) {
            realChannelType = realConnectedOutputChannel();
            if (channelType == realChannelType) {
                return;
            }
        }

        mediaLogger.i("- new active channel type will be " + channelType + " -");
        		          
        // playMediaSound does not start the dial tone while output is on the loudspeaker and
        // speaker mode is off. Moving off the loudspeaker here starts it, from the beginning if it
        // is idle, as long as plays remain.
        if (managesAudioChannels.get() && isDialSoundQueued.get()) {
            if (realChannelType == null) {
                realChannelType = realConnectedOutputChannel();
            }
            
            if (!speakerModeEnabled && realChannelType == MediaChannelType.MEDIA_CHANNEL_SPEAKER && channelType != MediaChannelType.MEDIA_CHANNEL_SPEAKER) {
                MediaPlayer dialPlayer = mediaSoundsTable.get(MediaSoundType.PHONE_DIAL);
                if (dialPlayer != null && !dialPlayer.isPlaying()) {
                    dialPlayer.seekTo(0);
                }
                if (dialPlayer != null && isDialSoundQueued.get() && dialSoundNumberOfPlays > 0 && !dialPlayer.isPlaying()) {
                    dialPlayer.start();
                }
            }
	    }
        
        // activeChannel is updated before the route call, so refreshProximityActiveState sees the
        // new channel.
        activeChannel.set(channelType);
        switch (channelType) {
            case MEDIA_CHANNEL_INTERNAL:
                audioInOutChangeReceiver.getInstance(context, this).routeAudioToReceiver();
                break;
            case MEDIA_CHANNEL_SPEAKER:
                audioInOutChangeReceiver.getInstance(context, this).routeAudioToSpeaker();
                break;
            case MEDIA_CHANNEL_BLUETOOTH:
                audioInOutChangeReceiver.routeAudioToBluetooth();
                break;
            case MEDIA_CHANNEL_HEADSET:
                audioInOutChangeReceiver.routeAudioToHeadset();
                break;
            default:
                break;
        }
    }
	    
    // The sensor runs when AUTO has picked earpiece or loudspeaker, so bringing the phone to the
    // ear can switch to the earpiece, or when the user chose the earpiece by hand. A manual
    // loudspeaker, headset or Bluetooth choice turns it off.
    private void refreshProximityActiveState() {
        if (!applicationInBackground()) {
	        if (userSelectedChannel.get() == MediaChannelType.MEDIA_CHANNEL_AUTO && (activeChannel.get() == MediaChannelType.MEDIA_CHANNEL_INTERNAL || activeChannel.get() == MediaChannelType.MEDIA_CHANNEL_SPEAKER)) {
	            setProximitySensorActive(true);
	        } else if (userSelectedChannel.get() == MediaChannelType.MEDIA_CHANNEL_INTERNAL) {
	            setProximitySensorActive(true);
	        } else {
	            setProximitySensorActive(false);
	        }
	    } else {
	        setProximitySensorActive(false);
	    }
	}
    
    // No-op until configureAudioSessionOnStartup has created the manager.
    private void setProximitySensorActive(boolean active) {
        if(mProximityManager != null) {
	        if(active) {
	            mProximityManager.enable();
	        } else {
	            mProximityManager.disable(false);
	        }
	    }
    }
    
    // Assumes the manager exists. It is only reached from refreshActiveChannel while channels are
    // managed.
    private boolean isProximityOn() {
        return mProximityManager.proximityState() == ProximitySensorManager.State.NEAR;
    }
    
    // On any call-state change while logged in, it checks the current call state rather than the
    // reported one. An off-hook call during a connecting or connected group stops the session with
    // PHONE_CALL_INTERRUPTION. Otherwise, if the session is not fully established, it requests the
    // group list. Both actions are posted to the main thread.
    private class MediaPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            mediaLogger.d("onCallStateChanged state = " + state + ", incomingNumber = " + incomingNumber);

            final ISessionProxy sessionProxy = (ISessionProxy)(getFacade().retrieveProxy("SessionProxy"));
            SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
            if (sdkProxy != null && sdkProxy.isLoggedIn()) {
                Handler mHandler = new Handler(Looper.getMainLooper());

                if (isPhoneCallOnGoing() && sdkProxy.getGroupsStateMachine().isInConnectingOrConnectedState()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mediaLogger.d("onCallStateChanged started- sessionProxy.stop() -because of ongoing phone call and group is connected");
                            sessionProxy.stop(ISessionProxy.SessionEndTransitionReason.PHONE_CALL_INTERRUPTION);
                        }
                    });
                } else if (!sessionProxy.isInFullyEstablishedState()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mediaLogger.d("onCallStateChanged has triggered session starting/listing groups");
                            sendNotification("GroupListRequest", Boolean.FALSE, "GroupListRequestTypeSystem");
                        }
                    });
                }
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private void startPhoneStateListener() {
        // getAndSet lets only the first caller register. The listener is created and registered on
        // the main thread through a post.
        if (!phoneStateListenerRunning.getAndSet(true)) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPhoneStateListener = new MediaPhoneStateListener();
                    TelephonyManager telephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            });
        }
    }

    private void stopPhoneStateListener() {
        // Unregisters only if a start was recorded, and resets the flag so the listener can be
        // started again.
        if (phoneStateListenerRunning.getAndSet(false)) {
            TelephonyManager telephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    @Override
    public boolean isPhoneCallOnGoing() {
        // Only OFFHOOK counts, so a phone that is ringing but not answered is not treated as an
        // ongoing call.
        TelephonyManager manager
                = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
        return manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

/*
    Audio Session Management - END
*/

    private HandleConnectDisconnectProxy getHandleConnectDisconnectProxy() {
        return (HandleConnectDisconnectProxy)getFacade().retrieveProxy("HandleConnectDisconnectProxy");
    }

    private void sendStateChangeNotification(final String notificationName, final Object body) {
        sendStateChangeNotification(notificationName, body, null);
    }

    // Wraps the body with the server time when ApiProxy is registered, then hands it to
    // HandleConnectDisconnectProxy on the main thread, so handlers always run there whichever
    // thread raised the change.
    private void sendStateChangeNotification(final String notificationName,
                                             final Object body,
                                             final String type) {
        final SdkNotificationBody notificationBody = new SdkNotificationBody();
        notificationBody.setData(body);

        final IApiProxy apiProxy = (IApiProxy)getFacade().retrieveProxy("ApiProxy");
        if (apiProxy != null) {
            notificationBody.setDate(apiProxy.serverTime());
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getHandleConnectDisconnectProxy().handleStateChange(notificationName, notificationBody, type);
            }
        });
    }

    @Override
    public void setCurrentlyConnectedGroupId(GroupId groupId) {
        currentlyConnectedGroupId.set(groupId);
    }

    @Override
    public boolean getIsMicEnabled() {
        // With no client the reference is true. A mismatch makes the client follow micEnabled
        // again, and the requested state, not the client's, is returned.
        boolean fMicEnabled = true;
        if (mediaClient.get() != null) {
            fMicEnabled = mediaClient.get().isMicEnabled();
            mediaLogger.d("---medialayer mic enabled--- " + fMicEnabled);
        }
        if (micEnabled != fMicEnabled) {
            mediaLogger.d("---mediaproxy mic enabled = " + micEnabled + " -doesn't equal to medialayer internal mic state = " + fMicEnabled + " ---correction--- ");
            setMicEnabled(micEnabled);
        }
        return micEnabled;
    }

    @Override
    public void setMicEnabled(boolean value) {
        // The requested state is stored first, so a deferred unmute still reports as enabled to
        // getIsMicEnabled and switchMicEnabledState.
        this.micEnabled = value;
        //disabling the mic is applied at once, enabling is delayed while media is disconnecting

        if (!value || isMediaDisconnectedNorDisconnecting()) {
            micUpdateLock.lock();
            micUnmuteUpdateDelayed = false;
            micUpdateLock.unlock();

            Preconditions.checkArgument(Looper.myLooper() == Looper.getMainLooper(), "media check for main thread failed");

            mediaLogger.i("Toggle mic button: mic enabled = " + value);

            try {
                if (mediaClient.get() != null) {
                    mediaClient.get().setMicEnabled(value);
                }
            } catch (Exception ex) {}
        } else {
            mediaLogger.i("Toggle mic button delayed for mic enabled = " + (value ? "1" : "0"));
            micUpdateLock.lock();
            micUnmuteUpdateDelayed = true;
            micUpdateLock.unlock();
        }
    }

    @Override
    public boolean switchMicEnabledState() {
        // Returns the new requested state, even when applying it is deferred.
        boolean newState = !micEnabled;
        setMicEnabled(newState);

        return newState;
    }

    @Override
    public void unmuteMicOnDisconnectAndNotify() {
        // Posted because setMicEnabled asserts the main thread. The notification carries
        // micEnabled, which is true here even if the unmute itself was deferred.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                setMicEnabled(true);
                sendNotification("SdkMediaMicStateChanged", micEnabled);
            }
        });
    }

    private void correctMicEnabledState() {
        getIsMicEnabled();
    }

    @Override
    public void setChannelMuted(boolean value) {
    }

    // These device checks all return false until the route receiver exists, so availability checks
    // made before onRegister report no accessories.
    private boolean isBluetoothDeviceAvailable() {
        return audioInOutChangeReceiver != null && audioInOutChangeReceiver.isBluetoothAvailable();
    }

    private boolean isBluetoothDeviceConnected() {
        return audioInOutChangeReceiver != null && audioInOutChangeReceiver.isBluetoothConnected();
    }

    private boolean isHeadsetAvailable() {
        return audioInOutChangeReceiver != null && audioInOutChangeReceiver.isHeadsetAvailable();
    }

    private boolean isHeadsetConnected() {
        return audioInOutChangeReceiver != null && audioInOutChangeReceiver.isHeadsetConnected();
    }

    private boolean isReceiverConnected() {
        return audioInOutChangeReceiver != null && audioInOutChangeReceiver.isReceiverConnected();
    }

    @Override
    public boolean isMediaConnected() {
        return mediaClient.get() != null
                && mediaClient.get().getState() == BudRTCClientState.CONNECTED;
    }

    // Returns false only while the client is DISCONNECTING. Having no client counts as true.
    private boolean isMediaDisconnectedNorDisconnecting() {
        boolean result = true;
        if (mediaClient.get() != null) {
            BudRTCClientState state = mediaClient.get().getState();
            result = (state == BudRTCClientState.DISCONNECTED
                    || state != BudRTCClientState.DISCONNECTING);
        }

        return result;
    }

    private boolean isMediaDisconnected() {
        // Having no client counts as disconnected, which lets the very first connect go ahead.
        return mediaClient.get() == null
                || mediaClient.get().getState() == BudRTCClientState.DISCONNECTED;
    }
    
    @Override
    public void connectToGroupOnAddress(final GroupId groupId,
                                        final String address,
                                        final Map<String, Object> iceServers,
                                        final boolean mutedState,
                                        final float timeoutInterval) {
        // The silence group needs no media: it is recorded as current, a queued operation keyed by
        // it is dropped, and connect-done is reported straight away.
        if (groupId.isSilenceGroupId()) {
            setCurrentlyConnectedGroupId(groupId);
            mediaEventsLock.lock();
            connectOrDisconnectEventsQueue.remove(groupId);
            mediaEventsLock.unlock();
            sendStateChangeNotification("MediaGroupConnectDone", groupId);
            return;
        }
        
        mediaEventsLock.lock();
        try {
            // A connect cannot start while a disconnect is pending or the client is not
            // DISCONNECTED. It replaces whatever was queued, marks media as blocked and waits to
            // be replayed from the DISCONNECTED handler.
            if (mediaBlockedWaitingForDisconnect.get() || !isMediaDisconnected()) {
                mediaLogger.i("connectToGroup.mediaBlockedWaitingForDisconnect=yes -adding to queue connect operation-");
                mediaBlockedWaitingForDisconnect.set(true);
                connectOrDisconnectEventsQueue.clear();
                connectOrDisconnectEventsQueue.put(groupId, new Runnable() {
                    @Override
                    public void run() {
                        mediaLogger.i("-start connect media from queue-");
                        connectToGroupOnAddress(groupId, address, iceServers, mutedState,
                                timeoutInterval);
                    }
                });

                return;
            }
        } finally {
            mediaEventsLock.unlock();
        }

        mediaLogger.i("connectToGroupOnAddress -log before creating and starting connect task-");

        // ICE servers are read from the "iceServers" entry of the map as a list. A null map or a
        // missing entry leaves the configuration without servers.
        final BudRTCClientConfiguration configuration = new BudRTCClientConfiguration();
        if (iceServers != null) {
            //noinspection unchecked
            List<BudRTCICEServer> iceServerList = (List<BudRTCICEServer>)iceServers.get("iceServers");
            if (iceServerList != null) {
                configuration.addIceServers(iceServerList);
            }
        }

        // The order must match the indices read in doInBackground: group, address, configuration,
        // timeout. The address gets a transport parameter, so "sip:a@b" becomes
        // "sip:a@b;transport=tcp". The timeout is boxed as a Float.
        final List<Object> params = new ArrayList<Object>();
        params.add(groupId);
        params.add(String.format(Locale.US, "%s;transport=tcp", address));
        params.add(configuration);
        params.add(timeoutInterval);

        //remember the address for this group
        callAddresses.put(groupId, address);
        setCurrentlyConnectedGroupId(groupId);

        ConnectAsyncTask connectAsyncTask = new ConnectAsyncTask();
        connectOperationsTable.put(groupId, connectAsyncTask);
        // Registered before execution, so cancelConnectOperationForGroup and onRemove can find the
        // task even while it is still queued on the single-thread executor.
        connectAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    @Override
	public void dropChannelForGroup(GroupId groupId) {
		// Ordinary, non-temporary drop.
		dropChannelForGroup(groupId, false);
	}

    @Override
    public void dropChannelForGroup(final GroupId groupId,
                                    final boolean onTemporaryDisconnect) {
        // While a disconnect is pending, this drop replaces any queued operation and is replayed
        // from the DISCONNECTED handler with the same arguments.
        mediaEventsLock.lock();
        try {
            if (mediaBlockedWaitingForDisconnect.get()) {
                mediaLogger.i("dropChannelForGroupWithId.mediaBlockedWaitingForDisconnect=yes -adding to queue disconnect operation-");
                connectOrDisconnectEventsQueue.clear();
                connectOrDisconnectEventsQueue.put(groupId, new Runnable() {
                    @Override
                    public void run() {
                        mediaLogger.i("-start disconnect media task from queue-");
                        dropChannelForGroup(groupId, onTemporaryDisconnect);
                    }
                });

                return;
            }
        } finally {
            mediaEventsLock.unlock();
        }

        mediaLogger.i("dropChannelForGroup -log before creating and starting disconnect executor-");

        //invalidate media connect task timer for case when disconnect is called before timeout raise
        invalidateMediaConnectTimeoutTask();

        // The blocked flag is set on the main thread just before the disconnect is issued, so a
        // CONNECTED arriving after this point is ignored. With no client, a DISCONNECTED event is
        // made up, which also clears the flag and runs the queue.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaBlockedWaitingForDisconnect.set(true);
                mediaLogger.i("mediaBlockedWaitingForDisconnect is set to true -disconnect task going to be called-");
                if (mediaClient.get() == null) {
                    onMediaStateUpdated(groupId, null, MEDIA_DISCONNECTED_STATE);
                } else {
                    mediaClient.get().disconnect();
                }
            }
        });
    }

    @Override
    public void cancelConnectOperationForGroup(GroupId groupId) {
        //cancelling connect async task
        ConnectAsyncTask task = connectOperationsTable.get(groupId);
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            mediaLogger.d("cancel connect -dropChannelForGroupWithId- to group with address " + callAddresses.get(groupId) + " " + groupId);

            dropChannelForGroup(groupId);
        } else {
            mediaLogger.d("cancel connect -task.cancel- to group has been called ");
            task.cancel(true);
        }
        connectOperationsTable.remove(groupId);
    }

    private void invalidateMediaConnectTimeoutTask() {
        // The task is cancelled on the timer and the reference cleared. It is called on every
        // state change, before each connect and at each drop.
        if (mediaConnectTimeoutTask != null) {
            mediaConnectTimeoutTask.cancel();
            mediaConnectTimeoutTask = null;
        }
    }

    private TimerTask newMediaConnectTimeoutTask(final GroupId groupId) {
        // Runs on the timer thread when no state change arrived within the connect timeout. It
        // flags the timeout in the groups state machine, then drops the group's media.
        return new TimerTask() {
            @Override
            public void run() {
                mediaLogger.i("mediaConnectTimeoutTask.run started --- media connect has reached timeout -> go to Disconnected state");
                SdkProxy sdkProxy = (SdkProxy)getFacade().retrieveProxy("SdkProxy");

                //set connection timed out flag
                sdkProxy.getGroupsStateMachine().setMediaConnectionTimedOut();

                //send disconnect to media client
                dropChannelForGroup(groupId);
            }
        };

    }

    @Override
    public void setupMediaPlayer(final Uri audioURI) {
        // The same URI with an existing player is kept as it is, with its prepared state and
        // queued request. Any other call tears the old player down first.
        if (audioURI != null && mediaPlayer != null && mediaPlayerUri != null && mediaPlayerUri.equals(audioURI)) {
            return;
        }

        invalidatePlayMediaTimerTask();

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaLogger.i("setupMediaPlayer has been called for message with uri " + audioURI);

        // A null URI only tears down. Otherwise a fresh player prepares asynchronously on the
        // music stream, and playing waits for onPrepared.
        if (audioURI == null) {
            mediaPlayerUri = null;
            mediaPlayerIsPrepared.set(false);
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayerIsPrepared.set(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayerUri = audioURI;

            try {
                mediaPlayer.setDataSource(context, audioURI);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                mediaLogger.e("onSetupAudioUri error - cannot resolve audiouri");
                ex.printStackTrace();

                mediaPlayerAddedToQueueInfo.set(null);
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPlayerUri = null;
            }
        }

    }

    @Override
    public boolean playMediaForGroupWithId(final GroupId groupId, long afterDelayInSeconds) {
        invalidatePlayMediaTimerTask();
        // A null groupId is treated as a real group, not as silence.
        boolean groupIsSilence = groupId != null && groupId.isSilenceGroupId();

        // For the silence group, a recording that starts or is queued keeps channel management
        // alive until playback completes, but only in call mode. Otherwise the channel choice
        // resets to AUTO and management stops at once.
        if (groupIsSilence) {
            mediaLogger.d("-mediaproxy.playMediaForGroup on switch to silence-");
            boolean started = false;
            if (mediaPlayerIsPrepared.get()) {
                started = startPlayingMediaPlayer(afterDelayInSeconds);
            } else if (mediaPlayer != null) {
                started = true;
                mediaPlayerAddedToQueueInfo.set(new MediaPlayerQueueInfo(afterDelayInSeconds));
            }

            if (isMainAudioSessionConfigurationInstalled() && started) {
                startToListenSoundCompletedToStopManageChannels();
            } else {
                userSelectedChannel.set(MediaChannelType.MEDIA_CHANNEL_AUTO);

                // no sound is going to be played, so stop managing channels now
                stopManagingChannels();
            }
        } else {
            // For a real group, channel management is switched on before playback so the recording
            // uses the call route.
            mediaLogger.d("-mediaproxy.playMediaForGroup on connect to group- " + groupId);
            if (!managesAudioChannels.get()) {
                startManagingChannels();
            }
            if (mediaPlayerIsPrepared.get()) {
                startPlayingMediaPlayer(afterDelayInSeconds);
            } else if (mediaPlayer != null) {
                mediaPlayerAddedToQueueInfo.set(new MediaPlayerQueueInfo(afterDelayInSeconds));
            }
        }

        // Always returns true, whether playback started, was queued or was skipped.
        return true;
    }

    @Override
    public void stopCurrentPlayingMedia() {
        // The queued request and timer are cleared first, so neither can restart playback after
        // this stop.
        mediaPlayerAddedToQueueInfo.set(null);
        invalidatePlayMediaTimerTask();

        mediaLogger.d("-stop media sounds and invalidate mediaplayer-");
        // Only a prepared player is paused and rewound, because MediaPlayer rejects these calls
        // while still preparing.
        if (mediaPlayer != null && mediaPlayerIsPrepared.get()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaLogger.d("-on 'stop media sounds' mediaplayer was playing-");
            }
            mediaPlayer.seekTo(0);
        }

        stopMediaSounds();
    }

    // Starts at once, clearing any queued or timed request. Returns false when there is no player
    // or start throws IllegalStateException.
    private boolean startPlayingMediaPlayer() {
        mediaPlayerAddedToQueueInfo.set(null);
        invalidatePlayMediaTimerTask();

        boolean success = true;

        if (mediaPlayer != null) {
            mediaLogger.i("-mediaplayer is starting to play audio message-");
            try {
                mediaPlayer.start();
            } catch (IllegalStateException ex) {
                mediaLogger.e("-mediaplayer start has failed-" + ex);
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    // The delay is a whole number of seconds, so only values of 0 or less pass the 0.3 check and
    // play at once. For example, 2 schedules a start on the timer thread after 2000 ms and returns
    // true before the start is attempted.
    private boolean startPlayingMediaPlayer(long afterDelayInSeconds) {
        mediaPlayerAddedToQueueInfo.set(null);
        invalidatePlayMediaTimerTask();

        boolean success = false;

        if (mediaPlayer != null) {
            if (afterDelayInSeconds <= 0.3) {
                success = startPlayingMediaPlayer();
            } else {
                playMediaTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mediaLogger.i("-playMediaTimerTask.run started-");
                        startPlayingMediaPlayer();
                    }
                };
                timer.schedule(playMediaTimerTask, 1000 * afterDelayInSeconds);

                success = true;
            }
        }

        return success;
    }

    private void invalidatePlayMediaTimerTask() {
        if (playMediaTimerTask != null) {
            playMediaTimerTask.cancel();
        }
        playMediaTimerTask = null;
    }

    // Listener on media player preparing
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores players that setupMediaPlayer has already replaced. getAndSet takes the queued
        // request exactly once and starts it with its delay.
        if (mediaPlayer == mp) {
            mediaLogger.i("-mediaplayer play audiomessage prepared-");

            mediaPlayerIsPrepared.set(true);
            MediaPlayerQueueInfo playerInfo
                    = mediaPlayerAddedToQueueInfo.getAndSet(null);

            if (playerInfo != null) {
                startPlayingMediaPlayer(playerInfo.getInterval());
            }
        }
    }

    // Listener on media player completion
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds so the same recording can be played again. If a silence-group playback asked for
        // it, the end of playback also resets the channel choice and stops channel management.
        if (mediaPlayer == mp) {
            mediaLogger.i("-mediaplayer play audiomessage completed-");
            mediaPlayer.seekTo(0);

            if (willStopManagingChannelsOnSoundCompleted.get()) {
                userSelectedChannel.set(MediaChannelType.MEDIA_CHANNEL_AUTO);
                stopManagingChannels();
            }
        }
    }


   @Override
   public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; playback and routing do not react to them.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mediaLogger.i("Audio gained audio focus - AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mediaLogger.i("Audio Lost focus for an unbounded amount of time - AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mediaLogger.i("Audio Lost focus for a short time - AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mediaLogger.i("Audio Lost focus for a short time, but it's ok to keep playing - AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
       }
   }

    /*
        Sound effects management
    */

    @Override
    public void registerMediaSound(int fileResId, MediaSoundType soundType) {
        // Vibration needs no player, so it is not registered. Dial and waiting tones are built
        // from the raw resource on the voice-call stream at 0.2 volume, with only the waiting tone
        // looping, and prepared asynchronously. Other sounds use MediaPlayer.create at 0.8 volume.
        // A player that fails to build is not stored.
        if (soundType == MediaSoundType.NOT_DEFINED || soundType == MediaSoundType.VIBRATION) {
            return;
        }
        MediaPlayer theSoundPlayer = null;
        if (soundType == MediaSoundType.PHONE_DIAL || soundType == MediaSoundType.WAITING_CALL) {
            try {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(fileResId);
                if (afd == null) {
                    return;
                }

                theSoundPlayer = new MediaPlayer();
                theSoundPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed as soon as setDataSource returns, because the
                // player keeps its own reference.
                afd.close();
                theSoundPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

                if (soundType == MediaSoundType.WAITING_CALL) {
                    theSoundPlayer.setVolume(0.2f, 0.2f);
                } else if (soundType == MediaSoundType.PHONE_DIAL) {
                    theSoundPlayer.setVolume(0.2f, 0.2f);
                }

                theSoundPlayer.setLooping(soundType == MediaSoundType.WAITING_CALL);
                theSoundPlayer.prepareAsync();
            } catch (Exception ex) {
                mediaLogger.e("register/create media player for " + soundType + " sound has failed ");
                ex.printStackTrace();
                theSoundPlayer = null;
            }
        } else {
            theSoundPlayer = MediaPlayer.create(context, fileResId);
            if (theSoundPlayer != null) {
                theSoundPlayer.setVolume(0.8f, 0.8f);
            }
        }

        if (theSoundPlayer != null) {
            mediaSoundsTable.put(soundType, theSoundPlayer);
        }
    }

    @Override
    public void playMediaSound(final MediaSoundType soundType, final boolean isLooping) {
        // isLooping is used only by WAITING_CALL. Sounds with no registered player are skipped
        // silently.
        switch (soundType) {
            case VIBRATION: {
                vibrator.vibrate(450);
                break;
            }
            case DOUBLE_VIBRATION: {
                // Builds an off/on pattern for one run: index 1 and 3 get 450 ms on, index 2 and 4
                // get 1200 ms off. That gives {50, 450, 1200, 450, 1200}: wait 50 ms, buzz, pause,
                // buzz, pause. A repeat of -1 plays it once.
                long[] vibratePattern = new long[5];
                vibratePattern[0] = 50;
                int index = 1;
                while (index <= 4) {
                    vibratePattern[index] = 450;
                    vibratePattern[index + 1] = 1200;
                    index += 2;
                }
                vibrator.vibrate(vibratePattern, -1);
                break;
            }
            case PUSH_MESSAGE: {
                try {
                    Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, notificationSoundUri);
                    ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    ringtone.play();
                } catch (NullPointerException ex) {
                    mediaLogger.e("push message sound: no default uri/sound for notifications on device or ringtone cannot be opened for any reason");
                }
                break;
            }
            case WAITING_CALL: {
                MediaPlayer mSound = mediaSoundsTable.get(soundType);
                if (mSound != null) {
                    // A looping request for an already looping player only restarts it if it has
                    // stopped, so an ongoing loop is not interrupted. Any other request restarts
                    // from the beginning with the requested looping mode.
                    if (isLooping && mSound.isLooping()) {
                        if (!mSound.isPlaying()) {
                            mSound.seekTo(0);
                            mSound.start();
                        }
                    } else {
                        if (mSound.isPlaying()) {
                            mSound.pause();
                        }
                        mSound.setLooping(isLooping);
                        mSound.seekTo(0);
                        mSound.start();
                    }
                }
                break;
            }
            case DOORBELL: {
                MediaPlayer mSound = mediaSoundsTable.get(soundType);
                if (mSound != null) {
                    if (mSound.isPlaying()) {
                        mSound.pause();
                    }
                    mSound.seekTo(0);
                    mSound.start();
                }
                break;
            }
            case PHONE_DIAL:
                final MediaPlayer mSound = mediaSoundsTable.get(soundType);
                if (mSound != null) {
                    if (mSound.isPlaying()) {
                        mSound.pause();
                    }
                    mSound.seekTo(0);
                    
                    // Each play request resets the count and marks the tone as queued, so
                    // activateChannelWithType can start it later if this call holds it back.
                    dialSoundNumberOfPlays = DIAL_SOUND_LOOPS_NUMBER;
                    
                    isDialSoundQueued.set(true);

                    // Replaces the player's completion listener each time. Every completion uses
                    // up one play and restarts while plays remain, which gives
                    // DIAL_SOUND_LOOPS_NUMBER plays in total.
                    mSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            dialSoundNumberOfPlays--;

                            if (dialSoundNumberOfPlays > 0) {
                                mSound.seekTo(0);
                                mSound.start();
                            }
                        }
                    });

                    MediaChannelType mediaChannelType = realConnectedOutputChannel();
                    mediaLogger.d("play phone dial call - media channel type is " + mediaChannelType);
                    // On the loudspeaker with speaker mode off, the tone is prepared but not
                    // started. activateChannelWithType starts it once audio moves to another
                    // output.
                    if (mediaChannelType == MediaChannelType.MEDIA_CHANNEL_SPEAKER) {
                        if (!speakerModeEnabled) {
                            break;
                        }
                    }

                    mSound.start();
                }
                break;
        }
    }

    @Override
    public void prepareForPlayingDialSound() {
        // Only marks the tone as expected. activateChannelWithType also needs
        // dialSoundNumberOfPlays above zero, which only playMediaSound sets, before it starts the
        // player.
        isDialSoundQueued.set(true);
    }

    @Override
    public void cancelPlayMediaSound(MediaSoundType soundType) {
        // These types have no player to stop.
        if (soundType == MediaSoundType.NOT_DEFINED) {
            return;
        } if (soundType == MediaSoundType.VIBRATION || soundType == MediaSoundType.PUSH_MESSAGE) {
            return;
        }

        // Zeroing the count makes a completion already on its way decrement to -1 and not restart,
        // and clearing the flag stops route changes from starting the tone.
        if (soundType == MediaSoundType.PHONE_DIAL) {
            isDialSoundQueued.set(false);
            dialSoundNumberOfPlays = 0;
        }

        pausePlayMediaSoundWithType(soundType);
    }


    // Pauses, turns looping off and rewinds the registered player. An IllegalStateException, such
    // as from a player still preparing asynchronously, is only logged.
    private void pausePlayMediaSoundWithType(MediaSoundType soundType) {
        if (soundType == MediaSoundType.NOT_DEFINED || soundType == MediaSoundType.VIBRATION
                || soundType == MediaSoundType.PUSH_MESSAGE) {
            return;
        }

        MediaPlayer mSound = mediaSoundsTable.get(soundType);
        if (mSound == null) {
            return;
        }

        try {
            if (mSound.isPlaying()) {
                mSound.pause();
                mSound.setLooping(false);
            }
            mSound.seekTo(0);
        } catch (IllegalStateException ise) {
            mediaLogger.d("pausePlayMediaSoundWithType : " + ise);
        }
    }

    private void stopMediaSounds() {
        // Cancels every registered sound type, including the dial tone's counters, then stops any
        // vibration.
        for (MediaSoundType type : mediaSoundsTable.keySet()) {
            cancelPlayMediaSound(type);
        }

        vibrator.cancel();        
    }
    
    /* Internal classes */

    private class MediaPlayerQueueInfo {
        /**
         * Delay in whole seconds, later passed to startPlayingMediaPlayer.
         */
        long interval;

        public MediaPlayerQueueInfo(long interval) {
            this.interval = interval;
        }

        public long getInterval() {
            return interval;
        }
    }

    // Bridges the media client's logger interface to the SDK logger by prefixing each message with
    // the client's tag, and gives this proxy short level methods under one log tag.
    private class MediaLogger implements BudRTCLogger {
        private final Logger logger = new Logger(Logger.getLogTag(MediaProxy.class));

        @Override
        public void debug(String tag, String message) {
            d(tag + ": " + message);
        }

        @Override
        public void info(String tag, String message) {
            i(tag + ": " + message);
        }

        @Override
        public void error(String tag, String message) {
            e(tag + ": " + message);
        }

        @Override
        public void warn(String tag, String message) {
            w(tag + ": " + message);
        }

        public void d(String message) {
            logger.d(message);
        }

        public void i(String message) {
            logger.i(message);
        }

        public void e(String message) {
            logger.e(message);
        }

        public void w(String message) {
            logger.w(message);
        }
    }

	// Connect pipeline for one group. onPreExecute prepares the audio session before the task is
	// queued, doInBackground checks for cancellation and network and arms the timeout, and the
	// actual client connect is posted to the main thread. The task's cancellation path drops the
	// group's media.
	private class ConnectAsyncTask extends AsyncTask<List<Object>, Void, GroupId> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			// startManagingChannels sets MODE_IN_CALL first, and the MODE_IN_COMMUNICATION set
			// right after replaces it. Both count as PLAY_AND_RECORD. Focus is requested before
			// routing so the call audio owns the voice stream.
			if (!isCancelled()) {
				boolean wasManagingChannels = managesAudioChannels.get();
                if (!wasManagingChannels) {
                    stopToListenSoundCompletedToStopManageChannels();
                    startManagingChannels();
                }
				mediaLogger.d("---AudioManager: set mode to MODE_IN_COMMUNICATION");
                audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
				requestAudioFocus();
				
    			switchMediaChannel();
			}
		}
		
		@Override
		protected GroupId doInBackground(List<Object>... params) {	    
            // Indices match the list built in connectToGroupOnAddress: 0 group, 1 address, 2
            // configuration, 3 timeout.
            final List<Object> inputParams = params[0];
		    final GroupId groupId = (GroupId)inputParams.get(0);

            // A task cancelled while waiting in the queue returns without connecting. Its
            // onCancelled still drops the group.
            if (isCancelled()) {
                mediaLogger.i("connect task not started: isCancelled on start of doInBackground");
						
                return groupId; //operation has been canceled before being ever called
            }

            mediaLogger.i("-connect task from doInBackground has started-");
            final String address = (String)inputParams.get(1);
            final BudRTCClientConfiguration configuration
                    = (BudRTCClientConfiguration) inputParams.get(2);

            if (!isCancelled()) {
                mediaLogger.i("connect task was not cancelled -> going to connect");

                //invalidate timeout task if it holds something
                invalidateMediaConnectTimeoutTask();

                //check network reachable
                ISdkProxy sdkProxy = (ISdkProxy)getFacade().retrieveProxy("SdkProxy");
                // Without network, a DISCONNECTED is reported 300 ms later on the main thread, so
                // listeners see an ordinary failed connect, and the blocked state and queue go
                // through the usual DISCONNECTED handling.
                if (sdkProxy != null && !sdkProxy.isNetworkReachable()) {
                    mediaLogger.i("connect task: no network -media won't start connect operation-");
                    final GroupId groupIdToSend = groupId;
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onMediaStateUpdated(groupIdToSend, address, MEDIA_DISCONNECTED_STATE);
                        }
                    }, 300);

                    return groupId;
                }

                //update currently connected group id
                setCurrentlyConnectedGroupId(groupId);

                //timeout value extraction
                float timeoutInterval = (Float)inputParams.get(3);

                //set new media connect timer task which will disconnect media if it will not get out of Disconnect state
                mediaConnectTimeoutTask = newMediaConnectTimeoutTask(groupId);
                timer.schedule(mediaConnectTimeoutTask, (long) (1000 * timeoutInterval));

                //media begins to connect...
                Preconditions.checkArgument(isMediaDisconnected(), "MediaProxy.connect: media is not in disconnected state...");

                // Client creation and connect run on the main thread. The client is created only
                // once and reused for later connects.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaClient.get() == null) {
                            BudRTCClientFactory factory = BudRTCClientFactory.getInstance();
                            BudRTCClient client = factory.createBudRTCClient(
                                    getContext(), getMediaCallback(), mediaLogger);
                            mediaClient.set(client);
                        }

                        mediaLogger.i("connect task: before actual media connect call-");
                        mediaClient.get().connect(address, configuration, null);
                    }
                });
					
                return groupId;
            }
						
            mediaLogger.i("connect task was cancelled right before media.connect -> connect hasn't been started -");
						
            return groupId;
		}

        @Override
        protected void onPostExecute(GroupId groupId) {
            mediaLogger.i("-connect task at onPostExecute-");
            super.onPostExecute(groupId);
        }

        @Override
        protected void onCancelled(GroupId groupId) {
            mediaLogger.i("-connect task onCancelled called-");
            //disconnect from associated group
            if (groupId == null) {
                for (Map.Entry<GroupId, ConnectAsyncTask> entry: connectOperationsTable.entrySet()) {
                    if (this == entry.getValue()) {
                        groupId = entry.getKey();
                        break;
                    }
                }
            }
            if (groupId == null) {
                mediaLogger.e("not found groupid for this task!!!");
                groupId = currentlyConnectedGroupId.get();
            }

            mediaLogger.d("onCancelled.cancel connect to group with address " + callAddresses.get(groupId));
            dropChannelForGroup(groupId);
        }
	}
}
