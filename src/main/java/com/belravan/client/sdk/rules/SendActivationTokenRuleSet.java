/*
 * Turns the server's token-sent event into the public "SdkTokenSent" notification. A one-rule
 * definition reads the phone number from the rule input and posts it through the rule set's
 * facade. The nested Factory looks up the "ApiProxy" once from the facade and passes the same
 * facade and proxy to every rule set it creates. The rule body uses only the facade; the api
 * reference is just stored and exposed.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.dataobjects.user.PhoneNo;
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

public class SendActivationTokenRuleSet extends RuleSet<SendActivationTokenRuleSet> implements SdkInternalNotifications
{
    /**
     * getLogTag keeps the first 23 characters, so the 26-character class name logs under the tag
     * "SendActivationTokenRule".
     */
    private static Logger logger = new Logger(Logger.getLogTag(SendActivationTokenRuleSet.class));

    /**
     * Fires when the server has sent the activation code by SMS. The phone number it was sent to
     * goes out as the body of "SdkTokenSent".
     */
    private static final RuleDef ON_TOKEN_SENT = RuleDef.builder().setName("ON_TOKEN_SENT")
            .addInput(API_TOKEN_SENT_PARAM_DEF)
            .build(new IRuleBodyExecutor<SendActivationTokenRuleSet>() {
                @Override
                public void execute(final SendActivationTokenRuleSet ruleSet, State inputs) {
                    // The phone number is logged and forwarded as read, with no null check.
                    PhoneNo phoneNo = API_TOKEN_SENT_PARAM_DEF.from(inputs);
                    logger.d("SendActivationTokenRuleSet.ON_TOKEN_SENT " + phoneNo);

                    // Sent with the phone number as the body and no notification type.
                    ruleSet.getFacade().sendNotification("SdkTokenSent", phoneNo);
                }
            });

    /**
     * One shared definition holding only ON_TOKEN_SENT; every instance from the Factory returns
     * it.
     */
    private static final RuleSetDef TOKEN_SENT_RS = RuleSetDef.builder()
        .addRule(ON_TOKEN_SENT)
        .build();

    private final Facade facade;
    private final IApiProxy api;

    /**
     * Package-private, so instances come from the Factory or from code in this package.
     */
    SendActivationTokenRuleSet(RuleSetFactory<SendActivationTokenRuleSet> factory, Facade facade, IApiProxy api) {
        super(factory);
        // Guava's checkNotNull throws NullPointerException with this text as the message, so a
        // rule set never holds a null facade or api.
        this.facade = Preconditions.checkNotNull(facade, "SendActivationTokenRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "SendActivationTokenRuleSet.api");
    }

    public Facade getFacade() {
        return facade;
    }

    public IApiProxy getApi() {
        return api;
    }

    public static class Factory extends RuleSetFactory<SendActivationTokenRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;

        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "SendActivationTokenRuleSet.Factory.facade");
            // PureMVC's retrieveProxy gives null when nothing is registered under "ApiProxy", and
            // the check then throws. The proxy must therefore be registered before this Factory is
            // built. A proxy of another type fails the cast.
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "SendActivationTokenRuleSet.Factory.api");
        }

        @Override
        public RuleSetDef getDefinition() {
            return TOKEN_SENT_RS;
        }

        @Override
        public SendActivationTokenRuleSet create() {
            // Each call builds a new rule set that shares the Factory's facade and proxy.
            return new SendActivationTokenRuleSet(this, facade, api);
        }

    }
}
