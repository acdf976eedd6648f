package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.user.UserId;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is a map with the "groupId" of an owned group, the "userId" who asked to join it, and whether the request is
 * "accepted".
 */
public class PendingAnswerUserCommand
        extends SimpleCommand {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("PendingAnswerUserCommand");
        Map<String, Object> answer = (Map<String, Object>) notification.getBody();
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.answerJoinGroupRequest((GroupId) answer.get("groupId"), (UserId) answer.get("userId"),
                Boolean.TRUE.equals(answer.get("accepted")));
    }
}
