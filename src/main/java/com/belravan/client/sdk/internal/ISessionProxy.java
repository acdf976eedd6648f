/*
 * Declares the session lifecycle contract as a PureMVC proxy. It covers starting, stopping and
 * expiry of the session, tracking the service connection state, and managing subscriptions to
 * real-time update channels.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.RealTimeChannel;
import com.belravan.client.sdk.dataobjects.session.Session;

import org.puremvc.java.multicore.interfaces.IProxy;

public interface ISessionProxy extends IProxy {

	public final String NAME = "SessionProxy";

	/**
	 * Why a session ended; IApiProxy.endSession takes these same values.
	 */
	enum SessionEndTransitionReason {
		UNKNOWN, GENERAL, PHONE_CALL_INTERRUPTION, APP_WENT_BACKGROUND
	}

	void makeSessionStartOnAppStart();

	void updateWithSession(Session session);

	/**
	 * Overloaded by stop(SessionEndTransitionReason), which records why the session stopped.
	 */
	void stop();

	ISdkProxy.ServiceConnectionState serviceConnectionStateInSyncForClient();

	/**
	 * Counts failed attempts to start the service connection.
	 */
	int getNumberOfServiceConnectionFailedStartAttempts();

	void triggerSessionExpirationTimeFix();

	boolean isSessionExpired();

	void retryEstablishingRealtimeConnection();

	void startListenRealTimeUpdates();

	void setListLoadInfo(GroupsListLoadInfo info);

	void stopListenRealTimeUpdates();

	void registerRealTimeUpdateChannel(RealTimeChannel feed);

	Session getSession();

	boolean isInFullyEstablishedState();

	void removeOldSessionIdentifier();

	String getLastActiveSessionIdentifier();

	boolean systemIsRunning();

	void stop(SessionEndTransitionReason sessionEndTransitionReason);
}
