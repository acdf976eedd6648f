/*
 * Declares the per-room actions an implementer must supply: loading or cancelling cached history,
 * joining, leaving, cleanup and deactivation, and reporting join failures, double joins or a
 * user's removal. A join retry count is read through canRetryJoin and raised by
 * incrementNumberOfJoinRetries. shouldJoinToRoom and shouldReloadRoom are flags, each with a
 * getter and a setter.
 */
package com.belravan.client.sdk.internal.modules.chat;

public interface IXMPPRoomFSMProxy {

    public void loadCachedHistoryFromRoom();

    public void cancelLoadingCachedRoomHistory();

    public void joinToRoom();

    public void onJoinedRoom();

    public void cancelLoadingCachedRoomHistoryAndJoin();

    public void unsubcribeRoom();

    public void leaveRoom();

    public void onLeftRoom();

    public void doCleanupOnLeaving();

    public void deactivateRoom();

    public void reportToSystemAboutDoubleJoin();

    public void notifyClientAboutJoinFailure(final Exception e);

    public void notifySystemAboutJoinFailure(final Exception e);

    public boolean canRetryJoin();

    public void incrementNumberOfJoinRetries();

    public void notifyClientAboutUserRemovedFromChat(final Exception e);

    public boolean shouldJoinToRoom();

    public void setShouldJoinToRoom(boolean shouldJoinToRoom);

    public boolean shouldReloadRoom();

    public void setShouldReloadRoom(boolean shouldReloadRoom);

    public void notifyClientAboutJoinedState();
}
