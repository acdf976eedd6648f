/*
 * Requests the first page of public groups with a fixed load info and delivers the outcome. On
 * success the rule posts "SdkExploreSectionGroupListReceived" with the result; on failure it sends
 * "SdkExploreSectionGroupListError" through the SdkProxy. Either outcome is dropped silently when
 * the rule set is cancelled. Cancellation is tracked by the Factory rather than the SdkProxy:
 * every create() records the new instance as the latest, so only the most recent listing delivers.
 */
package com.belravan.client.sdk.rules.fulldump;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.ParameterDef;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Lists the public groups of the explore section (first page with the fixed-size lists) and
 * sends them as "SdkExploreSectionGroupListReceived".
 */
public class ListPublicGroupsInExploreSectionRuleSet extends CancellableListingGroupsRuleSet<ListPublicGroupsInExploreSectionRuleSet>
{
    /**
     * The class name is longer than 23 characters, so the tag is cut to "ListPublicGroupsInExplo".
     */
    private static Logger logger = new Logger(Logger.getLogTag(ListPublicGroupsInExploreSectionRuleSet.class));

    /**
     * An error response arrives under the same name as the list, with an SdkErrorMessage body.
     */
    private static final ParameterDef<SdkErrorMessage> GET_EXPLORE_SECTION_GROUPS_LIST_ERROR_PARAM_DEF =
            ParameterDef.of(GET_EXPLORE_SECTION_GROUPS_LIST_PARAM, SdkErrorMessage.class);

    private static final RuleDef ON_EXPLORE_SECTION_GROUPS_LISTED = RuleDef.builder().setName("ON_EXPLORE_SECTION_GROUPS_LISTED")
            .addInput(GET_EXPLORE_SECTION_GROUPS_LIST_PARAM_DEF)
            .build(new IRuleBodyExecutor<ListPublicGroupsInExploreSectionRuleSet>() {
                @Override
                public void execute(final ListPublicGroupsInExploreSectionRuleSet ruleSet, State inputs) {
                    // The result is read before the cancellation check, but it is used only when
                    // the check passes.
                    ExploreGroupsResult result = GET_EXPLORE_SECTION_GROUPS_LIST_PARAM_DEF.from(inputs);
                    logger.d("ListPublicGroupsInExploreSectionRuleSet.ON_EXPLORE_SECTION_GROUPS_LISTED cancelled=" + ruleSet.isCancelled());
                    // A stale result is discarded without any notification.
                    if (!ruleSet.isCancelled()) {
                        ruleSet.getFacade().sendNotification("SdkExploreSectionGroupListReceived", result);
                    }
                }
            });

    private static final RuleDef ON_EXPLORE_SECTION_GROUPS_LIST_ERROR = RuleDef.builder().setName("ON_EXPLORE_SECTION_GROUPS_LIST_ERROR")
            .addInput(GET_EXPLORE_SECTION_GROUPS_LIST_ERROR_PARAM_DEF)
            .build(new IRuleBodyExecutor<ListPublicGroupsInExploreSectionRuleSet>() {
                @Override
                public void execute(final ListPublicGroupsInExploreSectionRuleSet ruleSet, State inputs) {
                    SdkErrorMessage errorMessage = GET_EXPLORE_SECTION_GROUPS_LIST_ERROR_PARAM_DEF.from(inputs);
                    logger.d("ListPublicGroupsInExploreSectionRuleSet.ON_EXPLORE_SECTION_GROUPS_LIST_ERROR " + errorMessage);
                    // A cancelled listing reports nothing. Unlike ListGroupsRuleSet, this error
                    // path does not go through proceedManualUserTriggerErrorWithIsCancelled.
                    if (!ruleSet.isCancelled()) {
                        ruleSet.getSdk().sendErrorMessage("SdkExploreSectionGroupListError", false, errorMessage);
                    }
                }
            });

    /**
     * Both rules share one static definition that every Factory instance returns.
     */
    private static final RuleSetDef EXPLORE_SECTION_RS_DEF = RuleSetDef.builder()
        .addRule(ON_EXPLORE_SECTION_GROUPS_LISTED)
        .addRule(ON_EXPLORE_SECTION_GROUPS_LIST_ERROR)
        .build();

    /**
     * Typed as the nested Factory, not RuleSetFactory, so isCancelled can read its latestRuleSet
     * field.
     */
    private final Factory factory;

    ListPublicGroupsInExploreSectionRuleSet(Factory factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory, facade, api, sdk);
        this.factory = factory;
    }

    /**
     * Cancelled once a newer explore section listing has been created.
     */
    @Override
    public boolean isCancelled() {
        // For example, if the Factory creates A and then B, A.isCancelled() returns true and
        // B.isCancelled() returns false; any later create cancels B as well.
        return factory.latestRuleSet != this;
    }

    public void retrievePublicGroupsForExploreSection() {
        // A new load info is made on each call: system trigger, no progress indicator, one page,
        // no skipped groups.
        GroupsListLoadInfo loadInfo = new GroupsListLoadInfo();
        loadInfo.setTriggerType(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER);
        loadInfo.setShowsProgressIndicator(false);
        loadInfo.setLoadPagesNumber(1);
        loadInfo.setSkipGroupsNumber(0);
        // Stored on the rule set before the request goes out.
        setLoadInfo(loadInfo);
        getApi().listPublicGroups(true, true, loadInfo);
    }

    public static class Factory extends RuleSetFactory<ListPublicGroupsInExploreSectionRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;
        private final SdkProxy sdk;
        /**
         * Written by create and read by isCancelled; volatile makes the newest write visible to
         * whichever thread handles the response.
         */
        private volatile ListPublicGroupsInExploreSectionRuleSet latestRuleSet;

        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "ListPublicGroupsInExploreSectionRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "ListPublicGroupsInExploreSectionRuleSet.Factory.api");
            this.sdk = Preconditions.checkNotNull((SdkProxy) facade.retrieveProxy("SdkProxy"), "ListPublicGroupsInExploreSectionRuleSet.Factory.sdk");
        }

        @Override
        public RuleSetDef getDefinition() {
            return EXPLORE_SECTION_RS_DEF;
        }

        @Override
        public ListPublicGroupsInExploreSectionRuleSet create() {
            // Assigned before returning, so a new rule set is current from the moment it exists
            // and the previous one is cancelled.
            latestRuleSet = new ListPublicGroupsInExploreSectionRuleSet(this, facade, api, sdk);
            return latestRuleSet;
        }

    }
}
