/*
 * Forwards a chat message to the SDK proxy: the notification body carries the text and the target
 * group, and both go to sendChatMessage.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class SendChatMessageCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("SendChatMessageCommand");

        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");

        Object body = notification.getBody();
        // The body must be a map with a String under "message" and a GroupId under "groupId"; a
        // missing key yields null, which is passed on unchanged.
        Map<String, Object> bodyMap = (Map<String, Object>) body;
        String message = (String) bodyMap.get("message");
        GroupId groupId = (GroupId) bodyMap.get("groupId");

        sdkProxy.sendChatMessage(groupId, message);
    }
}
