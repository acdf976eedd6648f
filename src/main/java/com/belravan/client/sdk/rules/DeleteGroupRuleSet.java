/*
 * Reacts to a server confirmation that a group was deleted by pruning it from every local store
 * and refreshing the UI. The single rule reads a GroupId from the rule engine's State. It removes
 * the group from SdkProxy's current groups, leaves its chat and removes it from MainDatabaseProxy.
 * It then broadcasts "SdkUserDeletedGroup", clears the groups-list loaders and asks the SDK to
 * reload the list. The nested Factory resolves the proxies once from the facade and hands them to
 * each rule set it creates.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.mediators.IProgressMediator;
import com.google.common.base.Preconditions;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class DeleteGroupRuleSet extends RuleSet<DeleteGroupRuleSet> implements SdkInternalNotifications
{
    /**
     * The rule declares API_GROUP_DELETED_PARAM_DEF as its input, and the body reads the same
     * definition back from the State to obtain the deleted group's id.
     */
    private static final RuleDef ON_GROUP_DELETED = RuleDef.builder().setName("ON_GROUP_DELETED")
        .addInput(API_GROUP_DELETED_PARAM_DEF)        
        .build(new IRuleBodyExecutor<DeleteGroupRuleSet>() {
            @Override
            public void execute(final DeleteGroupRuleSet ruleSet, State inputs) {
                Facade facade = ruleSet.getFacade();
                
                GroupId groupId = API_GROUP_DELETED_PARAM_DEF.from(inputs);
                
                // The in-memory removal and the database removal both finish before the
                // notification is sent. PureMVC delivers notifications synchronously, so observers
                // already see the group gone.
                ruleSet.getSdk().updateCurrentGroupsByRemovingGroup(groupId);
                ruleSet.getSdk().leaveGroupChat(groupId);
                
                // The proxy is looked up by its registration name on each run, and the cast
                // requires that name to be bound to a MainDatabaseProxy.
                MainDatabaseProxy databaseProxy = (MainDatabaseProxy) facade.retrieveProxy("MainDatabaseProxy");
                databaseProxy.updateDatabaseByRemovingGroup(groupId);
                
                facade.sendNotification("SdkUserDeletedGroup", groupId);
                
                IProgressMediator groupsListMediator = (IProgressMediator) facade.retrieveMediator("GroupsListMediator");
                groupsListMediator.actionInProgress(null); // hide the loaders
                
                // The list is reloaded only after local state has been pruned, and the reload is
                // tagged as a manual user trigger.
                ruleSet.getSdk().listGroups(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER, true);
            }
        });
    
    /**
     * The definition holds only the one rule and is static, so every instance built by the Factory
     * shares it.
     */
    private static final RuleSetDef GROUP_DELETED_RS_DEF = RuleSetDef.builder()
        .addRule(ON_GROUP_DELETED)
        .build();

    /**
     * These collaborators come from the Factory and are checked for null in the constructor, so
     * the rule body can dereference them without further checks.
     */
    private final Facade facade;
    private final IApiProxy api;
    private final SdkProxy sdk;

    /**
     * Package-private, so instances are expected to come from Factory.create, which supplies the
     * already-resolved proxies.
     */
    DeleteGroupRuleSet(RuleSetFactory<DeleteGroupRuleSet> factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "DeleteGroupRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "DeleteGroupRuleSet.api");        
        this.sdk = Preconditions.checkNotNull(sdk, "DeleteGroupRuleSet.sdk");        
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
    
    /**
     * The constructor looks up "ApiProxy" and "SdkProxy" on the facade immediately. Both must be
     * registered before the Factory is built, otherwise checkNotNull throws a NullPointerException
     * naming the missing field.
     */
    public static class Factory extends RuleSetFactory<DeleteGroupRuleSet>
    {        
        private final Facade facade;
        private final IApiProxy api;
        private final SdkProxy sdk;

        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "DeleteGroupRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "DeleteGroupRuleSet.Factory.api");
            this.sdk = Preconditions.checkNotNull((SdkProxy) facade.retrieveProxy("SdkProxy"), "DeleteGroupRuleSet.Factory.sdk");
        }

        @Override
        public RuleSetDef getDefinition() {
            return GROUP_DELETED_RS_DEF;
        }

        @Override
        public DeleteGroupRuleSet create() {
            // Each call yields a fresh rule set that shares the same facade and proxy instances
            // held by this Factory.
            return new DeleteGroupRuleSet(this, facade, api, sdk);
        }

    }
}
