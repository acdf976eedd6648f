package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import co.pridania.thebudapp.model.ResendMessage;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the ResendMessage of a message that failed to send; it is sent again.
 */
public class ChatResendMessageCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("ChatResendMessageCommand");
        ResendMessage resendMessage = (ResendMessage) notification.getBody();
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.resendChatMessage(resendMessage.getGroupId(), resendMessage.getChatMessage());
    }
}
