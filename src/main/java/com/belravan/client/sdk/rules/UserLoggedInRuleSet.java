/*
 * Handles a successful login. The rule reads a response map and takes the User under
 * "userParameter". When that user is present, it is stored as the profile in the
 * "ConfigurationsProxy" and written to the "MainDatabaseProxy". In every case it then posts
 * "SdkUserLoggedIn" with the whole map and the type "SdkUserLoggedInTypeRegular", and it starts
 * the session last. startSession gives the "SessionProxy" a one-page groups-list load before
 * requesting the start. The Factory resolves "ApiProxy" up front, but the rule body works only
 * through the facade.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.ISessionProxy;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class UserLoggedInRuleSet extends RuleSet<UserLoggedInRuleSet> implements SdkInternalNotifications
{
    private static Logger logger = new Logger(Logger.getLogTag(UserLoggedInRuleSet.class));

    /**
     * Fires on a successful login with the stored credentials. The logged-in user is stored as the
     * profile and in the database, "SdkUserLoggedIn" goes out with the response map as a regular
     * login, and the session is started.
     */
    private static final RuleDef ON_USER_LOGGED_IN = RuleDef.builder().setName("ON_USER_LOGGED_IN")
            .addInput(API_USER_LOGGED_IN_PARAM_DEF)
            .build(new IRuleBodyExecutor<UserLoggedInRuleSet>() {
                @Override
                public void execute(final UserLoggedInRuleSet ruleSet, State inputs) {
                    Facade facade = ruleSet.getFacade();

                    ImmutableMap<String, Object> responseParameters = API_USER_LOGGED_IN_PARAM_DEF.from(inputs);
                    // ImmutableMap.get returns null for a missing key, which the check below
                    // handles. A value of another type under this key throws ClassCastException.
                    User loggedInUser = (User) responseParameters.get("userParameter");
                    logger.d("UserLoggedInRuleSet.ON_USER_LOGGED_IN " + loggedInUser);

                    // A null user skips only the profile and database writes; the notification and
                    // session start below still run.
                    if (loggedInUser != null) {
                        // Proxies are looked up by name on each run rather than held by the rule
                        // set.
                        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) facade.retrieveProxy("ConfigurationsProxy");
                        configurationsProxy.setUserProfile(loggedInUser);

                        MainDatabaseProxy databaseProxy = (MainDatabaseProxy) facade.retrieveProxy("MainDatabaseProxy");
                        databaseProxy.createOrUpdateCurrentUser(loggedInUser);
                    }

                    // Posted after the writes above, so the user is already stored when the
                    // notification goes out. The body is the full response map, not only the user.
                    facade.sendNotification("SdkUserLoggedIn", responseParameters, "SdkUserLoggedInTypeRegular");

                    // Runs after the notification, even when no user was found in the map.
                    startSession(ruleSet);
                }
            });

    private static final RuleSetDef USER_LOGGED_IN_RS = RuleSetDef.builder()
        .addRule(ON_USER_LOGGED_IN)
        .build();

    private final Facade facade;
    private final IApiProxy api;

    /**
     * Same start as after an activation: the first list load is system-triggered and shows a
     * progress indicator.
     */
    protected static void startSession(UserLoggedInRuleSet ruleSet) {
        // The rule set supplies only its facade; the api is not used here.
        ISessionProxy sessionProxy = (ISessionProxy) ruleSet.getFacade().retrieveProxy("SessionProxy");
        GroupsListLoadInfo info = new GroupsListLoadInfo();
        info.setTriggerType(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER);
        info.setShowsProgressIndicator(true);
        // Only the first page is loaded.
        info.setLoadPagesNumber(1);
        // The load info is set on the session before makeSessionStartOnAppStart is called, so it
        // is in place when the start is requested.
        sessionProxy.setListLoadInfo(info);

        sessionProxy.makeSessionStartOnAppStart();
    }

    /**
     * Both references are required; checkNotNull throws NullPointerException with the given
     * message.
     */
    UserLoggedInRuleSet(RuleSetFactory<UserLoggedInRuleSet> factory, Facade facade, IApiProxy api) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "UserLoggedInRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "UserLoggedInRuleSet.api");
    }

    public Facade getFacade() {
        return facade;
    }

    public IApiProxy getApi() {
        return api;
    }

    public static class Factory extends RuleSetFactory<UserLoggedInRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;

        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "UserLoggedInRuleSet.Factory.facade");
            // "ApiProxy" must already be registered: a null lookup makes checkNotNull throw when
            // the Factory is built.
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "UserLoggedInRuleSet.Factory.api");
        }

        @Override
        public RuleSetDef getDefinition() {
            return USER_LOGGED_IN_RS;
        }

        @Override
        public UserLoggedInRuleSet create() {
            // Every created rule set shares this Factory's facade and proxy.
            return new UserLoggedInRuleSet(this, facade, api);
        }

    }
}
