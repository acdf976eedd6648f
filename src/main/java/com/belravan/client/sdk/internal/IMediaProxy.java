/*
 * Declares the media layer contract as a PureMVC proxy. It tracks the currently connected group
 * and connects to a group's audio or video channel from a SIP address and ICE server map. It also
 * controls microphone, speaker, camera and channel selection, plays registered sounds, and hooks
 * local and remote WebRTC video into renderers.
 */
package com.belravan.client.sdk.internal;

import android.net.Uri;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

public interface IMediaProxy extends IProxy {

	public final String NAME = "MediaProxy";

	/**
	 * String constants shared by producer and consumer, so both sides must use these constants
	 * rather than literal strings.
	 */
	public static final String SIP_ADDRESS_KEY = "sipAddress";
	public static final String ICE_SERVERS_KEY = "iceServers";
	public static final String GROUP_ID_KEY = "groupId";
	public static final String GROUP_CONNECT_DONE_NOTIFICATION = "MediaGroupConnectDone";
	public static final String GROUP_DISCONNECT_DONE_NOTIFICATION = "MediaGroupDisconnectDone";
	public static final String ERROR_NOTIFICATION = "MediaError";

	/**
	 * Distinguishes a session that only plays audio from one that also records, such as the
	 * microphone being in use.
	 */
	public enum MediaSessionConfigurationType {
		PLAYBACK_ONLY, PLAY_AND_RECORD
	}

	void setCurrentlyConnectedGroupId(GroupId groupId);

	void registerMediaSound(int soundId, ISdkProxy.MediaSoundType type);

	void playMediaSound(ISdkProxy.MediaSoundType type, boolean intercomButtonForRelease);

	void cancelPlayMediaSound(ISdkProxy.MediaSoundType type);

	void prepareForPlayingDialSound();

	/**
	 * Overloaded by dropChannelForGroup(GroupId, boolean), which adds a stopNow flag.
	 */
	void dropChannelForGroup(GroupId groupId);

	boolean isMediaConnected();

	void startManagingChannels();

	void stopManagingChannels();

	boolean playMediaForGroupWithId(GroupId groupId, long id);

	void stopCurrentPlayingMedia();

	/**
	 * iceServers is an untyped String-to-Object map. forLiveSharing and channelGain are
	 * per-connection settings passed along with the SIP address.
	 */
	public void connectToGroupOnAddress(final GroupId groupId, final String sip, final Map<String, Object> iceServers, boolean forLiveSharing,
																			float channelGain);

	public void cancelConnectOperationForGroup(final GroupId groupId);

	public void dropChannelForGroup(final GroupId groupId, boolean stopNow);

	public boolean switchMicEnabledState();

	public boolean getIsMicEnabled();

	public void setMicEnabled(boolean isMicOn);

	public void unmuteMicOnDisconnectAndNotify();

	public void setChannelMuted(boolean gainPlusMute);

	public void setupCurrentLocalVideoInRender(VideoRenderer.Callbacks remoteRenderer);

	public void setUseBackCamera(boolean backCamera);

	public void switchBackFrontCameras();

	/**
	 * Unlike the local video hookup, the remote one also takes an EglBase.Context, so rendering
	 * can use an EGL context the caller supplies.
	 */
	public void setupCurrentRemoteVideoInRender(VideoRenderer.Callbacks remoteRenderer, EglBase.Context renderEGLContext);

	public void startPlayingLocalVideo();

	public boolean getIsSpeakerModeEnabled();

	public void setSpeakerModeEnabled(boolean speakerModeEnabled);

	public void cancelLocalVideo();

	public void selectMediaChannelWithType(ISdkProxy.MediaChannelType type);

	ISdkProxy.MediaChannelType activeMediaChannelType();

	/**
	 * Two getters, because the channel the user asked for and the channel currently active can
	 * differ.
	 */
	ISdkProxy.MediaChannelType userSelectedMediaChannelType();

	/**
	 * Returned as a Guava ImmutableSet, so callers cannot change the set of available channels
	 * through it.
	 */
	ImmutableSet<ISdkProxy.MediaChannelType> availableChannels();

	void setupMediaPlayer(Uri defaultUri);

	boolean isPhoneCallOnGoing();
}
