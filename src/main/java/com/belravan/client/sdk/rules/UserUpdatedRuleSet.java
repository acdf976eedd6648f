/*
 * Applies a server response carrying the current user's updated profile and decides whether it
 * completes an activation or is a plain profile change. The rule stores the user in
 * ConfigurationsProxy and MainDatabaseProxy first. It then checks the SDK action type in the rule
 * inputs. For activation it registers for push notifications, broadcasts "SdkUserLoggedIn" and
 * starts a session through startSession. For any other type it broadcasts
 * "SdkCurrentUserProfileUpdated". The Factory resolves only the API proxy; all other proxies are
 * looked up on the facade when needed.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.ISessionProxy;
import com.belravan.client.sdk.internal.IUserNotificationsProxy;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleInternalParams;
import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class UserUpdatedRuleSet extends RuleSet<UserUpdatedRuleSet> implements SdkInternalNotifications
{
    /**
     * A single class-wide logger that the rule body uses to record each user it receives.
     */
    private static Logger logger = new Logger(Logger.getLogTag(UserUpdatedRuleSet.class));

    private static final RuleDef ON_USER_UPDATED = RuleDef.builder().setName("ON_USER_UPDATED")
            .addInput(API_USER_UPDATED_PARAM_DEF)
            .build(new IRuleBodyExecutor<UserUpdatedRuleSet>() {
                @Override
                public void execute(final UserUpdatedRuleSet ruleSet, State inputs) {
                    Facade facade = ruleSet.getFacade();

                    // The response map carries the User under "userParameter". The whole map, not
                    // just the user, becomes the body of whichever notification is sent below.
                    ImmutableMap<String, Object> responseParameters = API_USER_UPDATED_PARAM_DEF.from(inputs);
                    User updatedUser = (User) responseParameters.get("userParameter");
                    logger.d("UserUpdatedRuleSet.ON_USER_UPDATED " + updatedUser);

                    IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) facade.retrieveProxy("ConfigurationsProxy");
                    // The profile is saved in configuration and in the database before either
                    // notification, so handlers read the new profile.
                    configurationsProxy.setUserProfile(updatedUser);

                    MainDatabaseProxy databaseProxy = (MainDatabaseProxy) facade.retrieveProxy("MainDatabaseProxy");
                    databaseProxy.createOrUpdateCurrentUser(updatedUser);

                    String type = RuleInternalParams.SDK_ACTION_TYPE_PARAM_DEF.from(inputs);
                    // The type comes from the rule engine's internal params, not from the response
                    // map. A null or empty type, or any value other than
                    // "SdkUserLoggedInTypeActivation", takes the profile-updated branch.
                    if (!Strings.isNullOrEmpty(type) && type.equals("SdkUserLoggedInTypeActivation")){

                        IUserNotificationsProxy pushNotificationsProxy = (IUserNotificationsProxy) facade.retrieveProxy("UserNotificationsProxy");
                        pushNotificationsProxy.registerForPushNotifications();

                        // The third argument repeats the activation type as the notification's
                        // type, so observers can tell an activation login apart from other logins.
                        facade.sendNotification("SdkUserLoggedIn", responseParameters, "SdkUserLoggedInTypeActivation");

                        // start a new session right away
                        startSession(ruleSet);

                    } else {

                        facade.sendNotification("SdkCurrentUserProfileUpdated", responseParameters);
                    }
                }
            });

    private static final RuleSetDef USER_UPDATED_RS = RuleSetDef.builder()
        .addRule(ON_USER_UPDATED)
        .build();

    private final Facade facade;
    private final IApiProxy api;

    /**
     * Shared by the activation branch. It configures the first groups-list load as a
     * system-triggered, one-page load with a progress indicator.
     */
    protected static void startSession(UserUpdatedRuleSet ruleSet) {
        ISessionProxy sessionProxy = (ISessionProxy) ruleSet.getFacade().retrieveProxy("SessionProxy");
        GroupsListLoadInfo info = new GroupsListLoadInfo();
        info.setTriggerType(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER);
        info.setShowsProgressIndicator(true);
        info.setLoadPagesNumber(1);
        // The load info is stored on the session proxy before the start is requested, so the start
        // can use it.
        sessionProxy.setListLoadInfo(info);

        sessionProxy.makeSessionStartOnAppStart();
    }

    /**
     * Package-private constructor reached through Factory.create. A null facade or api fails
     * immediately, with a message naming the field.
     */
    UserUpdatedRuleSet(RuleSetFactory<UserUpdatedRuleSet> factory, Facade facade, IApiProxy api) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "UserUpdatedRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "UserUpdatedRuleSet.api");
    }

    public Facade getFacade() {
        return facade;
    }

    public IApiProxy getApi() {
        return api;
    }

    public static class Factory extends RuleSetFactory<UserUpdatedRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;

        /**
         * Only "ApiProxy" must be registered when the Factory is built. A missing one makes
         * checkNotNull throw here.
         */
        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "UserUpdatedRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "UserUpdatedRuleSet.Factory.api");
        }

        @Override
        public RuleSetDef getDefinition() {
            return USER_UPDATED_RS;
        }

        @Override
        public UserUpdatedRuleSet create() {
            // Every created rule set shares this Factory's facade and API proxy.
            return new UserUpdatedRuleSet(this, facade, api);
        }

    }
}
