/*
 * Reacts to a server confirmation that the current user left a group, using the same cleanup path
 * as a deletion but with its own notification. The one rule takes a GroupId from the rule engine's
 * State. It drops the group from SdkProxy's current groups, leaves its chat, removes it from
 * MainDatabaseProxy and sends "SdkUserLeftGroup". It then clears the groups-list loaders and
 * reloads the list. The nested Factory resolves the proxies from the facade once and shares them
 * across created rule sets.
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

public class LeaveGroupRuleSet extends RuleSet<LeaveGroupRuleSet> implements SdkInternalNotifications
{
    /**
     * The input is API_GROUP_LEFT_PARAM_DEF, and the body extracts the GroupId through that same
     * definition.
     */
    private static final RuleDef ON_GROUP_LEFT = RuleDef.builder().setName("ON_GROUP_LEFT")
        .addInput(API_GROUP_LEFT_PARAM_DEF)        
        .build(new IRuleBodyExecutor<LeaveGroupRuleSet>() {
            @Override
            public void execute(final LeaveGroupRuleSet ruleSet, State inputs) {
                Facade facade = ruleSet.getFacade();
                
                GroupId groupId = API_GROUP_LEFT_PARAM_DEF.from(inputs);
                
                // Local state is cleared in memory and then in the database before
                // "SdkUserLeftGroup" is sent. Because PureMVC notifications are delivered
                // synchronously, handlers already observe the group as removed.
                ruleSet.getSdk().updateCurrentGroupsByRemovingGroup(groupId);
                ruleSet.getSdk().leaveGroupChat(groupId);

                MainDatabaseProxy databaseProxy = (MainDatabaseProxy) facade.retrieveProxy("MainDatabaseProxy");
                databaseProxy.updateDatabaseByRemovingGroup(groupId);
                
                facade.sendNotification("SdkUserLeftGroup", groupId);
                
                // The cast requires the mediator registered as "GroupsListMediator" to implement
                // IProgressMediator.
                IProgressMediator groupsListMediator = (IProgressMediator) facade.retrieveMediator("GroupsListMediator");
                groupsListMediator.actionInProgress(null); // hide the loaders
                
                // The reload runs last, after the notification, and is marked as a manual user
                // trigger.
                ruleSet.getSdk().listGroups(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER, true);
            }
        });
    
    /**
     * A static one-rule definition that every LeaveGroupRuleSet instance shares.
     */
    private static final RuleSetDef GROUP_LEFT_RS_DEF = RuleSetDef.builder()
        .addRule(ON_GROUP_LEFT)
        .build();

    private final Facade facade;
    private final IApiProxy api;
    private final SdkProxy sdk;

    /**
     * Package-private constructor reached through Factory.create. A null collaborator fails fast
     * here, with a message naming the field.
     */
    LeaveGroupRuleSet(RuleSetFactory<LeaveGroupRuleSet> factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "LeaveGroupRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "LeaveGroupRuleSet.api");        
        this.sdk = Preconditions.checkNotNull(sdk, "LeaveGroupRuleSet.sdk");        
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
    
    public static class Factory extends RuleSetFactory<LeaveGroupRuleSet>
    {        
        private final Facade facade;
        private final IApiProxy api;
        private final SdkProxy sdk;

        /**
         * "ApiProxy" and "SdkProxy" must already be registered on the facade when the Factory is
         * constructed. A missing one makes checkNotNull throw at once instead of failing later
         * inside the rule body.
         */
        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "LeaveGroupRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "LeaveGroupRuleSet.Factory.api");
            this.sdk = Preconditions.checkNotNull((SdkProxy) facade.retrieveProxy("SdkProxy"), "LeaveGroupRuleSet.Factory.sdk");
        }

        @Override
        public RuleSetDef getDefinition() {
            return GROUP_LEFT_RS_DEF;
        }

        @Override
        public LeaveGroupRuleSet create() {
            // Every created rule set receives the same proxy instances resolved above.
            return new LeaveGroupRuleSet(this, facade, api, sdk);
        }

    }
}
