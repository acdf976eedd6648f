/*
 * Defines the PureMVC chat mediator's registration name and the notification names it exchanges,
 * so senders and the mediator use the same strings.
 */
package co.pridania.thebudapp.api.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * Represents chat PureMVC mediator.
 */
public interface IChatMediator extends IMediator {
    /**
     * NAME comes from the simple class name, so renaming the interface changes the key under which
     * the mediator is registered and retrieved.
     */
    String NAME = IChatMediator.class.getSimpleName();
    String SDK_GROUP_CHAT_STATE_CHANGED = "SdkGroupChatStateChange";
    String SDK_GROUP_CHAT_SEND_MEDIA = "SdkGroupChatSendImage";
    String SDK_GROUP_CHAT_JOIN_ROOM  = "SdkGroupChatJoinRoom";
    String SDK_GROUP_CHAT_LEAVE  = "SdkGroupChatLeave";
    String SDK_GROUP_CHAT_SEND_MESSAGE        = "SdkGroupChatSendMessage";
    String SDK_GROUP_CHAT_LOAD_HISTORY        = "SdkGroupChatLoadHistoryMessage";
    /**
     * Notifications are matched by string value, not by constant name, so this value and the one
     * below must stay distinct from every other.
     */
    String SDK_GROUP_CHAT_RESEND_MESSAGE      = "SdkGroupChatLeaveResendMessage";
    String SDK_GROUP_CHAT_REDOWNLOAD_MESSAGE  = "SdkGroupChatLeaveReDownloadMessage";
    String SDK_GROUP_CHAT_LOAD_HISTORY_INITIAL = "SdkGroupChatLoadHistoryMessageInitial";
    String SDK_GROUP_CHAT_LOAD_HISTORY_MORE_PAGE = "SdkGroupChatLoadHistoryMessageMorePage";
    String SDK_GROUP_CHAT_LOAD_HISTORY_CACHED = "SdkGroupChatLoadHistoryMessageCashed";
    String SDK_GROUP_REPORT_USER = "SdkGroupChatReportUser";


}
