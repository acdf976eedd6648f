/*
 * Defines a rule set with one rule that handles the API result for a created group. The rule puts
 * the new group into the in-memory group list and the database, sends "SdkGroupCreated", and then
 * asks for a fresh group list. The notification is deferred when some users could not be added.
 * The Factory resolves the api and sdk proxies from the facade once, and gives them to every rule
 * set it creates.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.mediators.IManageGroupMediator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class CreateGroupRuleSet extends RuleSet<CreateGroupRuleSet> implements SdkInternalNotifications
{
    /**
     * Fires on a created-group API result. The new group is put into the in-memory list and the
     * database before "SdkGroupCreated" goes out. When some users could not be added, the
     * notification waits until the ManageGroup mediator has shown them.
     */
    private static final RuleDef ON_GROUP_CREATED = RuleDef.builder().setName("ON_GROUP_CREATED")
            .addInput(API_GROUP_CREATED_PARAM_DEF)
            .build(new IRuleBodyExecutor<CreateGroupRuleSet>() {

                // The failed-users entry comes out of an untyped parameter map, so its cast to a
                // list is unchecked.
                @SuppressWarnings("unchecked")
                @Override
                public void execute(final CreateGroupRuleSet ruleSet, State inputs) {
                    final Facade facade = ruleSet.getFacade();

                    // Reads the group and the failed users from the rule inputs through the
                    // parameter definition.
                    ImmutableMap<String, Object> params = API_GROUP_CREATED_PARAM_DEF.from(inputs);
                    final SdkGroup sdkGroup = (SdkGroup) params.get(GROUP_INFO_KEY);
                    List<FailedToAddUserInfo> failedUsers = (List<FailedToAddUserInfo>) params.get(FAILED_TO_ADD_USERS_KEY);

                    // The in-memory list and the database are updated before any notification, so
                    // listeners find the group in both.
                    ruleSet.getSdk().updateCurrentGroupsWithGroup(sdkGroup);

                    MainDatabaseProxy databaseProxy = (MainDatabaseProxy) facade.retrieveProxy("MainDatabaseProxy");
                    databaseProxy.updateDatabaseWithGroup(sdkGroup);

                    IManageGroupMediator manageGroupMediator = (IManageGroupMediator) facade.retrieveMediator("ManageGroupMediator");
                    // The notification is deferred only when there are failed users and the
                    // mediator is registered. With two failed users and a mediator, it goes out
                    // when the runnable runs. With an empty list, a null list or no mediator, it
                    // goes out at once.
                    if (failedUsers != null && !failedUsers.isEmpty() && manageGroupMediator != null) {
                        manageGroupMediator.informOnGroupCreationAboutFailedUsers(failedUsers, new Runnable() {
                            @Override
                            public void run() {
                                facade.sendNotification("SdkGroupCreated", sdkGroup);
                            }
                        });
                    } else {
                        // The list refresh below is not deferred. It runs right after the mediator
                        // is handed the runnable, so it can start before the user confirms.
                        facade.sendNotification("SdkGroupCreated", sdkGroup);
                    }

                    // The list is refreshed from the API, so the new group takes its place in it.
                    ruleSet.getSdk().listGroups(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER, true);
                }
            });

    /**
     * The definition holds the single rule, and the Factory returns it as its definition.
     */
    private static final RuleSetDef GROUP_CREATED_RS_DEF = RuleSetDef.builder()
        .addRule(ON_GROUP_CREATED)
        .build();

    private final Facade facade;
    private final IApiProxy api;
    private final SdkProxy sdk;

    /**
     * Package-private, so instances come from Factory.create. Each null argument makes
     * checkNotNull throw a NullPointerException that carries the given message.
     */
    CreateGroupRuleSet(RuleSetFactory<CreateGroupRuleSet> factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "CreateGroupRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "CreateGroupRuleSet.api");
        this.sdk = Preconditions.checkNotNull(sdk, "CreateGroupRuleSet.sdk");
    }

    public Facade getFacade() {
        return facade;
    }

    public IApiProxy getApi() {
        return api;
    }

    public SdkProxy getSdk() {
        return sdk;
    }

    public static class Factory extends RuleSetFactory<CreateGroupRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;
        private final SdkProxy sdk;

        /**
         * The two lookups run when the factory is built, so both proxies must be registered by
         * then. Otherwise checkNotNull throws here.
         */
        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "CreateGroupRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "CreateGroupRuleSet.Factory.api");
            this.sdk = Preconditions.checkNotNull((SdkProxy) facade.retrieveProxy("SdkProxy"), "CreateGroupRuleSet.Factory.sdk");
        }

        @Override
        public RuleSetDef getDefinition() {
            return GROUP_CREATED_RS_DEF;
        }

        @Override
        public CreateGroupRuleSet create() {
            return new CreateGroupRuleSet(this, facade, api, sdk);
        }

    }
}
