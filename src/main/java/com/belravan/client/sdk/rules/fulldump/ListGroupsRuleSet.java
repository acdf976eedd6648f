/*
 * A caller stores a load info on the rule set and either hands the listing to the "SessionProxy"
 * or asks the API directly. Two rules then read the response under the same parameter name, one as
 * a group map and one as an SdkErrorMessage. A map goes, with the stored load info and the rule
 * set, to a new ListingGroupsModule. An error is reported to the session first and then to the
 * shared error path of the base class. Whether this listing still counts is decided each time by
 * comparing it with the SdkProxy's current listing rule set.
 */
package com.belravan.client.sdk.rules.fulldump;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.modules.ListingGroupsModule;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;

import info.quavinia.base.rules.IRuleBodyExecutor;
import info.quavinia.base.rules.ParameterDef;
import info.quavinia.base.rules.RuleDef;
import info.quavinia.base.rules.RuleSetDef;
import info.quavinia.base.rules.RuleSetFactory;
import info.quavinia.base.rules.State;

import java.util.HashMap;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Lists the user's groups (full dump). The list either goes through the session, which sends the
 * request once it is established, or is requested at once. The result is merged and sent as
 * "SdkGroupListReceived" by a ListingGroupsModule.
 */
public class ListGroupsRuleSet extends CancellableListingGroupsRuleSet<ListGroupsRuleSet>
{
    private static Logger logger = new Logger(Logger.getLogTag(ListGroupsRuleSet.class));

    /**
     * An error response arrives under the same name as the list, with an SdkErrorMessage body.
     */
    private static final ParameterDef<SdkErrorMessage> GET_LIST_GROUPS_ERROR_PARAM_DEF = ParameterDef.of(GET_LIST_GROUPS_PARAM, SdkErrorMessage.class);

    /**
     * Runs on a successful response and performs no cancellation check of its own; the rule set is
     * passed on to the module.
     */
    private static final RuleDef ON_GROUPS_LISTED = RuleDef.builder().setName("ON_GROUPS_LISTED")
            .addInput(GET_LIST_GROUPS_PARAM_DEF)
            .build(new IRuleBodyExecutor<ListGroupsRuleSet>() {

                @SuppressWarnings("unchecked")
                @Override
                public void execute(final ListGroupsRuleSet ruleSet, State inputs) {
                    // A null map becomes an empty one, so the module always gets a map. The log
                    // then reads "with 0 groups".
                    HashMap<GroupId, SdkGroup> groups = GET_LIST_GROUPS_PARAM_DEF.from(inputs);
                    if (groups == null) {
                        groups = new HashMap<>();
                    }
                    logger.d("ListGroupsRuleSet.ON_GROUPS_LISTED with " + groups.size() + " groups");

                    // Null when neither request method stored a load info, or one was given null;
                    // a default GroupsListLoadInfo is used instead.
                    GroupsListLoadInfo loadInfo = ruleSet.getLoadInfo();
                    if (loadInfo == null) {
                        loadInfo = new GroupsListLoadInfo();
                    }
                    // A new module is built for each response from that response's map and the
                    // facade.
                    ListingGroupsModule listingGroupsModule = new ListingGroupsModule(groups, ruleSet.getFacade());
                    listingGroupsModule.groupsHaveBeenUpdatedOnListingStep(ListingGroupsModule.ListingGroupsStepOption.LISTED_GROUPS, loadInfo, ruleSet);
                }
            });

    /**
     * Both rules read the same parameter name with different value classes.
     */
    private static final RuleDef ON_GROUPS_LIST_ERROR = RuleDef.builder().setName("ON_GROUPS_LIST_ERROR")
            .addInput(GET_LIST_GROUPS_ERROR_PARAM_DEF)
            .build(new IRuleBodyExecutor<ListGroupsRuleSet>() {
                @Override
                public void execute(final ListGroupsRuleSet ruleSet, State inputs) {
                    SdkErrorMessage errorMessage = GET_LIST_GROUPS_ERROR_PARAM_DEF.from(inputs);
                    logger.d("ListGroupsRuleSet.ON_GROUPS_LIST_ERROR " + errorMessage);

                    SessionProxy sessionProxy = (SessionProxy) ruleSet.getFacade().retrieveProxy("SessionProxy");
                    // The session hears of the failure before the base class decides what to
                    // report.
                    sessionProxy.listGroupsFailed(errorMessage);
                    // Cancellation is checked at this moment. For example, a cancelled
                    // system-triggered listing reports nothing, while a manual first-page request
                    // gets "SdkGroupListError" handling either way.
                    ruleSet.proceedManualUserTriggerErrorWithIsCancelled(ruleSet.isCancelled(), errorMessage);
                }
            });

    /**
     * One definition holds both rules, so each instance can take either outcome.
     */
    private static final RuleSetDef LIST_GROUPS_RS_DEF = RuleSetDef.builder()
        .addRule(ON_GROUPS_LISTED)
        .addRule(ON_GROUPS_LIST_ERROR)
        .build();

    ListGroupsRuleSet(RuleSetFactory<ListGroupsRuleSet> factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory, facade, api, sdk);
    }

    /**
     * Cancelled once a newer listing has replaced this one, or the listing has been cleared.
     */
    @Override
    public boolean isCancelled() {
        // This is an identity check made on every call. A rule set can become cancelled between
        // its request and its response, and it also counts as cancelled when the SdkProxy holds no
        // current listing.
        return getSdk().currentListGroupsRuleSet() != this;
    }

    /**
     * Lets the session list the groups: it sends the request when it is established, or starts
     * itself first.
     */
    public void retrieveListOfGroupsWithLoadInfo(GroupsListLoadInfo loadInfo) {
        // Stored before the session starts the listing, so the rules find it when the response or
        // error arrives.
        setLoadInfo(loadInfo);
        SessionProxy sessionProxy = (SessionProxy) getFacade().retrieveProxy("SessionProxy");
        sessionProxy.startListingGroups(loadInfo);
    }

    /**
     * This path bypasses the session and sends the request at once.
     */
    public void sendRequestForListWithLoadInfo(GroupsListLoadInfo loadInfo) {
        // Set before the request for the same reason as in the session path.
        setLoadInfo(loadInfo);
        getApi().listGroups(loadInfo);
    }

    public static class Factory extends RuleSetFactory<ListGroupsRuleSet>
    {
        private final Facade facade;
        private final IApiProxy api;
        private final SdkProxy sdk;

        public Factory(final Facade facade) {
            this.facade = Preconditions.checkNotNull(facade, "ListGroupsRuleSet.Factory.facade");
            this.api = Preconditions.checkNotNull((IApiProxy) facade.retrieveProxy("ApiProxy"), "ListGroupsRuleSet.Factory.api");
            // Both "ApiProxy" and "SdkProxy" must be registered before this point; a missing one
            // makes checkNotNull throw, and a proxy of the wrong type fails the cast.
            this.sdk = Preconditions.checkNotNull((SdkProxy) facade.retrieveProxy("SdkProxy"), "ListGroupsRuleSet.Factory.sdk");
        }

        @Override
        public RuleSetDef getDefinition() {
            return LIST_GROUPS_RS_DEF;
        }

        @Override
        public ListGroupsRuleSet create() {
            // All created rule sets share one facade, api and SdkProxy.
            return new ListGroupsRuleSet(this, facade, api, sdk);
        }

    }
}
