/*
 * Operations of the per-user group state proxy: a mute query, an online-flag setter, start and
 * cancel pairs for ringing and missed-call timers, and four state-change notifications.
 */
package com.belravan.client.sdk.internal.groupUserStateFSM;

public interface IGroupUserStateFSMProxy {

	public boolean isMuted();
	
	public void setUserIsOnline(boolean online);
	
	public void startRingingCallTimer();
	public void invalidateRingingCallTimer();
	
	public void startMissedCallTimer();
	public void invalidateMissedCallTimer();
	
	public void notifyAboutInPhoneCallState();
	
	public void notifyAboutUserWentOfflineFromPhoneCallState();
	
	public void notifyAboutMissedCallState();
	
	public void notifyAboutMissedCallEnded();
	
}
