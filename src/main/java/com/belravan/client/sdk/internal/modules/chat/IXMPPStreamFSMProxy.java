/*
 * Declares the actions for one XMPP stream: connecting, authenticating, going online,
 * reconnecting, resetting and disconnecting, plus a reset for connect retries and a
 * shouldReconnect flag. It also covers a queue of GroupChatRoom joins that can be added to,
 * processed, removed from or reset. Cached room history can be loaded before a join or cancelled
 * before a leave, and several calls pass isLeaveProcessRunning to say whether a leave is in
 * progress.
 */
package com.belravan.client.sdk.internal.modules.chat;

import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;

public interface IXMPPStreamFSMProxy {

    public void resetConnectRetries();

    public void connectToStream();

    public void authenticateOnStream();

    public void goOnline();

    public void notifyClientAboutConnectFailure(final Exception e);

    public void reinitializeStreamConnection(boolean isError);

    public void disconnectFromStream();

    public void manuallyAutoReconnectStream();

    public void leaveAllRooms();

    public void leaveAllRoomsAndMoveToJoinQueue();

    public void removeJoinFromQueue(final GroupChatRoom groupChatRoom, final boolean isLeaveProcessRunning);

    public void resetStream();

    public boolean shouldReconnect();

    public void setShouldReconnect(boolean shouldReconnect);

    public void processJoinQueue();

    public void queueJoinRoom(final GroupChatRoom groupChatRoom, final boolean isLeaveProcessRunning);

    public void resetJoinQueue();

    public void loadCachedRoomHistoryAndJoin(final GroupChatRoom groupChatRoom, final boolean isLeaveProcessRunning);

    public void cancelLoadingCachedRoomHistoryAndLeave(final GroupChatRoom groupChatRoom);

    public void processOOBHistoryQueue(boolean isLeaveProcessRunning);
}
