/*
 * Wires up the MVC core at launch. It first maps notification names to the commands that handle
 * them. It then builds and starts the SDK proxy from the configuration AppResources supplies, and
 * sends "LoadAppSettings". Finally it registers the core mediators. Commands come first so that
 * notifications sent later in this method already have handlers, and a failure to obtain
 * AppResources ends the sequence once the commands are registered.
 */
package co.pridania.thebudapp.api.command;

import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.api.mediators.core.CoreIntroMediator;
import co.pridania.thebudapp.api.mediators.core.CoreMediaShareMediator;
import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.api.mediators.core.TopNotificationsMediator;
import co.pridania.thebudapp.manager.AppResources;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkConfigurationData;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class StartupCommand
        extends SimpleCommand {
    /**
     * Evaluates to "StartupCommand", the class's simple name.
     */
    public static final String NAME = StartupCommand.class.getSimpleName();

    private Logger mLogger = new Logger(this);

    @Override
    public void execute(INotification notification) {
        Facade facade = getFacade();

        Utils.MVC_TRACE_LOGGER.d("Registering Commands Started");
        // Each registration binds one notification name to a command; sending a notification with
        // that name later runs that command's execute.
        facade.registerCommand("LoginOrRedirect", new StartupRedirectCommand());

        facade.registerCommand("ToGroups", new TopLevelNavigateCommand());
        facade.registerCommand("ForceToGroups", new TopLevelForceNavigateCommand());

        facade.registerCommand("LoadAppSettings",
                               new StartLoadAppDataCommand());
        facade.registerCommand("LoginApp",
                               new StartLoginAppDataCommand());

        facade.registerCommand("SdkForceAvailableMandatoryUpdate",
                               new MandatoryUpdateCommand());

        // Activation pairs a request command with a command for the SDK's reply:
        // "ActivationFlowSendCodeRequest" with "SdkTokenSent", and
        // "ActivationFlowActivateCodeRequest" with "SdkUserActivated".
        facade.registerCommand("ActivationFlowSendCodeRequest",
                               new StartSendActivationCodeCommand());
        facade.registerCommand("SdkTokenSent",
                               new DoneSendActivationCodeCommand());

        facade.registerCommand("ActivationFlowActivateCodeRequest",
                               new StartActivatePhoneWithCodeCommand());
        facade.registerCommand("SdkUserActivated",
                               new DoneActivationCommand());
        facade.registerCommand("ContactsSync",
                               new SyncContactsCommand());
        facade.registerCommand("ActivationFlowUpdateUserRequest",
                               new StartUpdateUserInLoginFlowCommand());
        // StartUpdateUserCommand needs the settings mediator registered when it runs; the login
        // flow uses its own command under "ActivationFlowUpdateUserRequest".
        facade.registerCommand("SettingsUpdateUserRequest",
                               new StartUpdateUserCommand());
        facade.registerCommand("SdkUserInternalLogInError",
                               new LoginErrorCommand());
        // Login completion and profile-update completion share one command class, with a separate
        // instance for each name.
        facade.registerCommand("SdkUserLoggedIn",
                               new DoneLoginOrUpdateCommand());
        facade.registerCommand("SdkCurrentUserProfileUpdated",
                               new DoneLoginOrUpdateCommand());

        // Requests for the group list and the SDK's results, "SdkGroupListReceived" and
        // "SdkGroupListError", each get their own command, so starting a load and handling its
        // outcome stay apart.
        facade.registerCommand("GroupListRequest",
                               new StartGroupsListCommand());

        facade.registerCommand("GroupNextListRequest",
                               new StartNextGroupsListCommand());
        facade.registerCommand("SdkGroupListReceived",
                               new DoneGroupsListCommand());
        facade.registerCommand("SdkGroupListError",
                               new ErrorGroupsListCommand());

        // Sending "ActivationInitialize" runs LogoutCommand.
        facade.registerCommand("ActivationInitialize",
                               new LogoutCommand());

        facade.registerCommand("SearchMyGroupStartRequest",
                               new SearchMyGroupCommand());

        facade.registerCommand("SearchMyGroupNextRequest",
                               new PublicSearchNextGroupCommand());

        facade.registerCommand("SearchPublicGroupStartRequest",
                               new SearchPublicGroupCommand());

        facade.registerCommand("SearchPublicGroupNextRequest",
                               new SearchPublicGroupNextGroupCommand());


        facade.registerCommand("Search_EXPLORE_CANCEL",
                               new SearchCancelGroupCommand());
        facade.registerCommand("ExploreFixedRequest",
                               new ExploreFixedGroupCommand());

        facade.registerCommand("ExploreRequest",
                               new ExploreGroupCommand());

        facade.registerCommand("AskToJoin",
                               new AskToJoinGroupCommand());

        facade.registerCommand("PendingList",
                               new PendingUsersGroupCommand());

        facade.registerCommand("RequestAnwsear",
                               new PendingAnswerUserCommand());
        facade.registerCommand("OrganizationList",
                               new OrganizationListCommand());

        facade.registerCommand("SearchOrganizations",
                               new SearchOrganizationCommand());

        facade.registerCommand("SearchOrganizationsNextPage",
                               new SearchOrganizationNextPageCommand());

        facade.registerCommand("StopSearchOrganization",
                               new StopSearchOrganizationCommand());

        facade.registerCommand("OneToOneChat",
                               new OneToOneChatCommand());

        facade.registerCommand("SearchUser",
                               new SearchUserCommand());

        facade.registerCommand("SearchUserNextPage",
                               new SearchUserNextPageCommand());
        facade.registerCommand("StopSearchUser",
                               new StopSearchUserCommand());
        facade.registerCommand("SearchUserList",
                               new OrganizationUserListCommand());

        // Create and update share StartCreateOrManageGroupCommand, which tells them apart by
        // notification name, so these two names must stay in step with its check.
        facade.registerCommand("CreateGroupRequest",
                               new StartCreateOrManageGroupCommand());
        facade.registerCommand("UpdateGroupRequest",
                               new StartCreateOrManageGroupCommand());

        // Delete and leave both require "ManageGroupMediator" to be registered when they run,
        // since each marks it busy before calling the SDK.
        facade.registerCommand("DeleteGroupRequest",
                               new StartDeleteGroupCommand());
        facade.registerCommand("LeaveGroupRequest",
                               new StartLeaveGroupCommand());

        // "DetailRequest" and "GroupDetailRequest" both run DetailsGroupCommand.
        facade.registerCommand("DetailRequest",
                               new DetailsGroupCommand());

        facade.registerCommand("JoinRequest",
                               new JoinGroupCommand());

        facade.registerCommand("GroupDetailRequest",
                               new DetailsGroupCommand());
        facade.registerCommand("StartGroupConnect",
                               new GroupConnectStartCommand());
        facade.registerCommand("StartGroupDisconnect",
                               new GroupDisconnectStartCommand());

        facade.registerCommand("SdkGroupChatJoinRoom",
                               new JoinRoomCommand());
        // SendChatMessageCommand expects the notification body to be a map holding "message" and
        // "groupId".
        facade.registerCommand("SdkGroupChatSendMessage",
                               new SendChatMessageCommand());
        facade.registerCommand("SdkGroupChatLoadHistoryMessage",
                               new LoadChatMessageHistoryCommand());
        facade.registerCommand("SdkGroupChatLeave",
                               new ChatLeaveCommand());
        facade.registerCommand("SdkGroupChatStateChange",
                               new ChatStateChangedCommand());

        facade.registerCommand("SdkGroupChatLeaveResendMessage",
                               new ChatResendMessageCommand());

        facade.registerCommand("SdkGroupChatSendImage",
                               new ChatSendMediaCommand());

        facade.registerCommand("SdkGroupChatLeaveReDownloadMessage",
                               new ChatReSendMediaCommand());

        facade.registerCommand("SdkGroupChatReportUser",
                               new ChatReportUserCommand());

        facade.registerCommand("ListDetailRequest",
                               new PhoneStatusCommand());

        facade.registerCommand("InviteRequest",
                               new InviteUserCommand());

        Utils.MVC_TRACE_LOGGER.d("Registering Commands Done");

        // If AppResources.getInstance throws, the error is logged and execute returns. The
        // commands stay registered, but no SDK proxy is built, "LoadAppSettings" is never sent and
        // no core mediators are registered.
        AppResources appResources;
        try {
            appResources = AppResources.getInstance();
        } catch (Exception e) {
            mLogger.e("Can't acquire AppResources", e);
            return;
        }

        Utils.MVC_TRACE_LOGGER.d("SdkConfigurationData");
        SdkConfigurationData sdkData = appResources.createSdkConfigData();
        // The proxy is given the facade and the configuration just built. onApplicationStartup is
        // called before "LoadAppSettings" is sent.
        ISdkProxy sdkProxy = new SdkProxy(facade, sdkData);
        sdkProxy.onApplicationStartup();

        // This is sent only after every registration above, so the command registered for
        // "LoadAppSettings" handles it. PureMVC delivers notifications synchronously, so that
        // command's execute runs here, before the core mediators below exist.
        facade.sendNotification("LoadAppSettings");

        Utils.MVC_TRACE_LOGGER.d("Registering Core Mediators Started");

        // Core mediators are registered last, so they receive only notifications sent after this
        // point. Any later lookup must use the same names as these registrations.
        facade.registerMediator(new TopNotificationsMediator<>(TopNotificationsMediator.NAME));
        facade.registerMediator(new CoreIntroMediator(IIntroMediator.NAME));
        facade.registerMediator(new CoreTopLevelMediator("TopLevelMediator"));

        facade.registerMediator(new CoreGroupsMediator("GroupsListMediator"));

        facade.registerMediator(new CoreMediaShareMediator("MediaShareMediator"));

        Utils.MVC_TRACE_LOGGER.d("Registering Core Mediators Done");

        Utils.MVC_TRACE_LOGGER.i("MVC Core initialized");
    }
}
