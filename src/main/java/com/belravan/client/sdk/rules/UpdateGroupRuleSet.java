/*
 * Applies a server-reported group update to local state and informs the UI, showing any members or
 * subgroups that could not be added. The rule unpacks a parameter map into the updated SdkGroup
 * and two optional failure lists. It writes the group to SdkProxy's current groups and to
 * MainDatabaseProxy. Then it either sends "SdkGroupUpdated" directly or hands that send to
 * ManageGroupMediator as a callback alongside the failures. Finally it clears the groups-list
 * loaders and reloads the list. The nested Factory resolves the proxies once and passes them to
 * each rule set.
 */
package com.belravan.client.sdk.rules;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.FailedToAddGroupInfo;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.mediators.IManageGroupMediator;
import com.belravan.client.sdk.mediators.IProgressMediator;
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

public class UpdateGroupRuleSet extends RuleSet<UpdateGroupRuleSet> implements SdkInternalNotifications
{
    private static final RuleDef ON_GROUP_UPDATED = RuleDef.builder().setName("ON_GROUP_UPDATED")
            .addInput(API_GROUP_UPDATED_PARAM_DEF)
            .build(new IRuleBodyExecutor<UpdateGroupRuleSet>() {

                @SuppressWarnings("unchecked")
                @Override
                public void execute(final UpdateGroupRuleSet ruleSet, State inputs) {
                    final Facade facade = ruleSet.getFacade();

                    // The map is keyed by "groupInfo", "failedToAddUsers" and "failedToAddGroups".
                    // A missing key gives null, and the unchecked casts accept null without error.
                    ImmutableMap<String, Object> params = API_GROUP_UPDATED_PARAM_DEF.from(inputs);
                    final SdkGroup sdkGroup = (SdkGroup) params.get("groupInfo");
                    List<FailedToAddUserInfo> failedUsers = (List<FailedToAddUserInfo>) params.get("failedToAddUsers");
                    List<FailedToAddGroupInfo> failedGroups = (List<FailedToAddGroupInfo>) params.get("failedToAddGroups");

                    // The group is stored in memory and in the database before any notification is
                    // sent or scheduled, so listeners read the updated group.
                    ruleSet.getSdk().updateCurrentGroupsWithGroup(sdkGroup);

                    MainDatabaseProxy databaseProxy = (MainDatabaseProxy) facade.retrieveProxy("MainDatabaseProxy");
                    databaseProxy.updateDatabaseWithGroup(sdkGroup);

                    // if there is any info about failed users or groups, let the ManageGroup mediator
                    // display it to the user
                    if ((failedUsers != null && !failedUsers.isEmpty()) || (failedGroups != null && !failedGroups.isEmpty())) {
                        IManageGroupMediator manageGroupMediator = (IManageGroupMediator) facade.retrieveMediator("ManageGroupMediator");
                        // Wrapping the send in a Runnable lets the mediator decide when
                        // "SdkGroupUpdated" goes out after showing the failures. The code here
                        // does not wait for it.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                facade.sendNotification("SdkGroupUpdated", sdkGroup);
                            }
                        };
                        // Only a null failedGroups selects the users-only method. An empty but
                        // non-null list still goes to the combined method. In the example
                        // failedUsers=null, failedGroups=[g1], the combined method receives a null
                        // users list.
                        if (failedGroups == null)
                            manageGroupMediator.informOnGroupUpdateAboutFailedUsers(failedUsers, runnable);
                        else
                            manageGroupMediator.informOnGroupUpdateAboutFailedUsersAndGroups(failedUsers, failedGroups, runnable);
                    } else {
                        facade.sendNotification("SdkGroupUpdated", sdkGroup);
                    }

                    // Loaders are hidden on both branches, without waiting for the mediator's
                    // callback to run.
                    IProgressMediator groupsListMediator = (IProgressMediator) facade.retrieveMediator("GroupsListMediator");
                    groupsListMediator.actionInProgress(null); // hide the loaders

                    // The reload is the last step on both branches and is marked as a manual user
                    // trigger.
                    ruleSet.getSdk().listGroups(ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER, true);
                }
            });

    /**
     * A static one-rule definition that all UpdateGroupRuleSet instances share.
     */
    private static final RuleSetDef GROUP_UPDATED_RS_DEF = RuleSetDef.builder()
        .addRule(ON_GROUP_UPDATED)
        .build();

    private final Facade facade;
    private final IApiProxy api;
    private final SdkProxy sdk;

    /**
     * Package-private constructor used by Factory.create. Each collaborator is checked for null,
     * with a message naming the field.
     */
    UpdateGroupRuleSet(RuleSetFactory<UpdateGroupRuleSet> factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "UpdateGroupRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "UpdateGroupRuleSet.api");        
        this.sdk = Preconditions.checkNotNull(sdk, "UpdateGroupRuleSet.sdk");        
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

    public static class Factory extends RuleSetFactory<UpdateGroupRuleSet>
    {        
        private final Facade facade;
        private final IApiProxy api;
        private final SdkProxy sdk;

        /**
         * The facade must already hold "ApiProxy" and "SdkProxy". Otherwise checkNotNull throws
         * here, during Factory construction.
         */
        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "UpdateGroupRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "UpdateGroupRuleSet.Factory.api");
            this.sdk = Preconditions.checkNotNull((SdkProxy) facade.retrieveProxy("SdkProxy"), "UpdateGroupRuleSet.Factory.sdk");
        }

        @Override
        public RuleSetDef getDefinition() {
            return GROUP_UPDATED_RS_DEF;
        }

        @Override
        public UpdateGroupRuleSet create() {
            // Each rule set gets a new instance but the same shared collaborators.
            return new UpdateGroupRuleSet(this, facade, api, sdk);
        }

    }
}
