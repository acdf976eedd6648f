/*
 * Reads the user id, group id and reason from a ReportUser body and forwards them, in that order,
 * to the SDK proxy's reportUser.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import co.pridania.thebudapp.model.ReportUser;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * The body is the ReportUser: who is reported, in which group, and why.
 */
public class ChatReportUserCommand
        extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        Utils.MVC_TRACE_LOGGER.d("ChatReportUserCommand");
        ReportUser reportUser = (ReportUser) notification.getBody();
        // The proxy is looked up by the name "SdkProxy" on each run; nothing is kept between
        // notifications.
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.reportUser(reportUser.getUserId(), reportUser.getGroupId(), reportUser.getReason());
    }
}
