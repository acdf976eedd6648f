/*
 * Forwards the group id and chat state of a ChatStateInfo body to the SDK proxy's sendUserState,
 * so the user's typing state reaches that group's chat.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import co.pridania.thebudapp.model.ChatStateInfo;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the ChatStateInfo: the user's typing state in a group's chat.
 */
public class ChatStateChangedCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("ChatStateChangedCommand");
        // Because the cast comes first, a body that is not a ChatStateInfo throws before the proxy
        // is fetched.
        ChatStateInfo chatStateInfo = (ChatStateInfo) notification.getBody();
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.sendUserState(chatStateInfo.getGroupId(), chatStateInfo.getChatState());
    }
}
