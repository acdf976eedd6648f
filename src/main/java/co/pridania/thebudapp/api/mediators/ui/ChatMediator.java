/*
 * Turns chat notifications from the PureMVC core into calls on a single ChatGroupListener.
 * handleNotification switches on the notification name and casts the body to the SDK type that
 * event carries. In most cases it posts a Runnable, so the cast and the listener call run later on
 * the thread that owns mHandler. History pages are first sorted by the notification type rather
 * than by its name. Media progress is the one forwarded case that is delivered directly on the
 * notifying thread.
 */
package co.pridania.thebudapp.api.mediators.ui;

import android.os.Handler;

import co.pridania.thebudapp.api.interfaces.ChatGroupListener;
import co.pridania.thebudapp.api.mediators.IJoinMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.chat.ChatHistory;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.MediaProgress;
import com.belravan.client.sdk.dataobjects.chat.ResendMessageInfo;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import org.puremvc.java.multicore.interfaces.INotification;

public class ChatMediator extends UiProgressMediator implements IJoinMediator {
    /**
     * new Handler() binds to the Looper of the thread that builds the mediator. Construction must
     * therefore happen on a thread that has a Looper, or Android throws, and every posted Runnable
     * then runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Every forwarded chat callback goes to this listener. It is set once in the constructor and
     * must be non-null, because each branch dereferences it without a check.
     */
    private ChatGroupListener mChatGroupListener;


    /**
     * The activity goes to UiProgressMediator as the progress listener, and the ChatGroupListener
     * is stored for all later notification callbacks.
     */
    public ChatMediator(String mediatorName, BaseActivity progressListener, ChatGroupListener chatGroupListener) {
        super(mediatorName, progressListener);
        mChatGroupListener = chatGroupListener;
    }

    /**
     * The three history page strings appear in this list, but handleNotification reads them from a
     * history notification's type, not from its name.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "SdkGroupChatJoinFailed",
                "SdkGroupChatReceivedHistoryMessages",
                "SdkGroupChatHistoryRoomPageType",
                "SdkGroupChatHistoryMorePageType",
                "SdkGroupChatMessageReceived",
                "SdkGroupChatMessageSent",
                "SdkGroupChatHistoryCachedPageType",
                "SdkGroupChatUserState",
                "SdkUserSessionFullyEstablished",
                "SdkGroupChatMessageFailedToSend",
                "SdkGroupChatMessageStateUpdated",
                "SdkGroupChatJoined",
                "SdkGroupChatMessageResendSucceeded",
                "SdkGroupChatMessageDelivered",
                "SdkGroupChatMediaMessageDownloading",
                "SdkProximitySensorStateChanged",
                "SdkGroupChatMediaProgress",
                "SdkGroupInfoReceivedNotification",
                "SdkOneOnOneGroupInfoReceivedNotification",
                "SdkGroupChatHistoryLoadingFailed"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        final String notificationName = notification.getName();
        Utils.MVC_TRACE_LOGGER.d("handleNotification " + notificationName);
        switch (notificationName) {
            case "SdkGroupChatReceivedHistoryMessages":
                // For history results the page kind arrives in the notification type. Any type
                // other than the three known ones maps to -1 and is dropped by the default case
                // below.
                final String notificationType = notification.getType();
                Utils.MVC_TRACE_LOGGER.d("handleChatHistoryNotification " + notificationType);
                int type;
                switch (notificationType) {
                    case "SdkGroupChatHistoryRoomPageType":
                        type = 2;
                        break;
                    case "SdkGroupChatHistoryMorePageType":
                        type = 0;
                        break;
                    case "SdkGroupChatHistoryCachedPageType":
                        type = 1;
                        break;
                    default:
                        type = -1;
                }
                // Each page kind goes to its own listener method: 0 (more page) goes to
                // historyMore, 1 (cached page) to history, and 2 (room page) to messageMore. Each
                // call receives the page's messages together with its group id.
                switch (type) {
                    case 0:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The body is read inside the Runnable, so the cast to ChatHistory
                                // happens on the handler thread. A wrong body type therefore
                                // throws there, not in handleNotification.
                                ChatHistory chatHistory = (ChatHistory) notification.getBody();
                                mChatGroupListener.historyMore(chatHistory.getMessages(), chatHistory.getGroupId());
                            }
                        });
                        break;
                    case 1:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ChatHistory chatHistory = (ChatHistory) notification.getBody();
                                mChatGroupListener.history(chatHistory.getMessages(), chatHistory.getGroupId());
                            }
                        });
                        break;
                    case 2:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ChatHistory chatHistory = (ChatHistory) notification.getBody();
                                mChatGroupListener.messageMore(chatHistory.getMessages(), chatHistory.getGroupId());
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            case "SdkGroupChatMessageReceived":
            // Received and sent messages share one path, so messageReceived is also called for
            // messages the user sent.
            case "SdkGroupChatMessageSent":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage message = (ChatMessage) notification.getBody();
                        mChatGroupListener.messageReceived(message);

                    }
                });
                break;
            case "SdkGroupChatUserState":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage message = (ChatMessage) notification.getBody();
                        mChatGroupListener.userStateUpdate(message);
                    }
                });
                break;
            case "SdkUserSessionFullyEstablished":
                // An established session is reported as connectFailed(false) followed by
                // hideNotification(), in that order, both on the handler thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatGroupListener.connectFailed(false);
                        hideNotification();
                    }
                });
                break;
            case "SdkGroupChatMessageFailedToSend":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage message = (ChatMessage) notification.getBody();
                        mChatGroupListener.failedToSend(message);
                    }
                });
                break;
            case "SdkGroupChatMessageStateUpdated":
            // State updates and delivery receipts both go to messageDelivered. The
            // media-downloading case below reports through it too, so that method receives three
            // kinds of events.
            case "SdkGroupChatMessageDelivered":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage message = (ChatMessage) notification.getBody();
                        mChatGroupListener.messageDelivered(message);
                    }
                });
                break;
            case "SdkGroupChatMediaMessageDownloading":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage message = (ChatMessage) notification.getBody();
                        mChatGroupListener.messageDelivered(message);
                    }
                });
                break;
            // Joining reports connectionSate(true), and SdkGroupChatJoinFailed further down calls
            // the same method with false.
            case "SdkGroupChatJoined":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatGroupListener.connectionSate(true);
                    }
                });
                break;
            case "SdkGroupChatMessageResendSucceeded":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A successful resend carries a ResendMessageInfo body rather than a
                        // ChatMessage.
                        ResendMessageInfo chatMessage = (ResendMessageInfo) notification.getBody();
                        mChatGroupListener.resendSucceed(chatMessage);
                    }
                });
                break;
            case "SdkProximitySensorStateChanged":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Boolean isNear = (Boolean) notification.getBody();
                        mChatGroupListener.proximitySensor(isNear);
                    }
                });
                break;
            // Unlike the other forwarded cases this one is not posted. The cast and the
            // mediaProgress call run on whichever thread sent the notification, so the listener
            // has to cope with that thread.
            case "SdkGroupChatMediaProgress":
                final MediaProgress mediaProgress = (MediaProgress) notification.getBody();
                mChatGroupListener.mediaProgress(mediaProgress);
                break;
            case "SdkGroupChatHistoryLoadingFailed":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatGroupListener.chatHistoryLoadFailed();
                    }
                });
                break;
            case "SdkGroupInfoReceivedNotification":
                final SdkGroup body = (SdkGroup) notification.getBody();
                break;
            case "SdkOneOnOneGroupInfoReceivedNotification":
                // One-to-one group info is passed as an SdkGroup to joinOneToOneGroup on the
                // handler thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SdkGroup sdkGroup = (SdkGroup) notification.getBody();
                        mChatGroupListener.joinOneToOneGroup(sdkGroup);
                    }
                });

                break;
            case "SdkGroupChatJoinFailed":
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatGroupListener.connectionSate(false);
                    }
                });
                break;
            // A name with no matching case is only logged at wtf level with the runtime class name
            // and is otherwise ignored.
            default:
                Utils.MVC_TRACE_LOGGER.wtf("handleNotification FAILED in " + getClass().getSimpleName());
                break;
        }
    }
}
