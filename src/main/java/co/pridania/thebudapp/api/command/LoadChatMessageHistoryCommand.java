package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import co.pridania.thebudapp.model.ChatHistory;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the ChatHistory of a room; its older messages are loaded, a page at a time.
 */
public class LoadChatMessageHistoryCommand
        extends SimpleCommand {
    private static final int MESSAGES_PAGE_SIZE = 20;

    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("LoadChatMessageHistoryCommand");
        ChatHistory chatHistory = (ChatHistory) notification.getBody();
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.loadMoreMessagesFromHistory(chatHistory.getGroupId(), chatHistory.getOffset());
    }
}
