/*
 * Turns the server's user-activated event into the public "SdkUserActivated" notification. Its one
 * rule reads the activation data from the rule input and posts it unchanged through the facade.
 * The nested Factory resolves the "ApiProxy" from the facade when it is built and gives the same
 * facade and proxy to each rule set it creates. Both constructors throw if either reference is
 * missing.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class UserActivatedRuleSet extends RuleSet<UserActivatedRuleSet> implements SdkInternalNotifications
{
    /**
     * The class name has 20 characters, under the 23-character limit, so it is used whole as the
     * tag.
     */
    private static Logger logger = new Logger(Logger.getLogTag(UserActivatedRuleSet.class));

    /**
     * Fires when the server has accepted the activation code. The activation data, which now holds
     * the activated user and the extra parameters, goes out as the body of "SdkUserActivated".
     */
    private static final RuleDef ON_USER_ACTIVATED = RuleDef.builder().setName("ON_USER_ACTIVATED")
            .addInput(API_USER_ACTIVATED_PARAM_DEF)
            .build(new IRuleBodyExecutor<UserActivatedRuleSet>() {
                @Override
                public void execute(final UserActivatedRuleSet ruleSet, State inputs) {
                    // Logged and sent as read; a null value is not checked here.
                    ActivationData activationData = API_USER_ACTIVATED_PARAM_DEF.from(inputs);
                    logger.d("UserActivatedRuleSet.ON_USER_ACTIVATED " + activationData);

                    // Posted with the activation data as the body and without a notification type.
                    ruleSet.getFacade().sendNotification("SdkUserActivated", activationData);
                }
            });

    /**
     * Single-rule definition, shared as a static by all instances of this rule set.
     */
    private static final RuleSetDef USER_ACTIVATED_RS = RuleSetDef.builder()
        .addRule(ON_USER_ACTIVATED)
        .build();

    private final Facade facade;
    private final IApiProxy api;

    /**
     * Reached through the Factory; the checks below throw NullPointerException with the given
     * message text.
     */
    UserActivatedRuleSet(RuleSetFactory<UserActivatedRuleSet> factory, Facade facade, IApiProxy api) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "UserActivatedRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "UserActivatedRuleSet.api");
    }

    public Facade getFacade() {
        return facade;
    }

    public IApiProxy getApi() {
        return api;
    }

    public static class Factory extends RuleSetFactory<UserActivatedRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;

        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "UserActivatedRuleSet.Factory.facade");
            // The lookup is done once, here. If "ApiProxy" is not yet registered, PureMVC returns
            // null and checkNotNull throws, so build the Factory after that proxy exists.
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "UserActivatedRuleSet.Factory.api");
        }

        @Override
        public RuleSetDef getDefinition() {
            return USER_ACTIVATED_RS;
        }

        @Override
        public UserActivatedRuleSet create() {
            // A fresh rule set per call, all sharing one facade and proxy.
            return new UserActivatedRuleSet(this, facade, api);
        }

    }
}
