package com.belravan.client.sdk.rules.fulldump;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.SdkInternalNotifications;
import com.belravan.client.sdk.internal.SdkProxy;
import com.google.common.base.Preconditions;

import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetFactory;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * A rule set of a groups listing that a newer listing can replace. A replaced rule set is
 * cancelled: its result is no longer delivered as the current list.
 */
public abstract class CancellableListingGroupsRuleSet<T extends CancellableListingGroupsRuleSet<T>> extends RuleSet<T> implements SdkInternalNotifications
{
    private final Facade facade;
    private final IApiProxy api;
    private final SdkProxy sdk;
    private volatile GroupsListLoadInfo loadInfo;

    protected CancellableListingGroupsRuleSet(RuleSetFactory<T> factory, Facade facade, IApiProxy api, SdkProxy sdk) {
        super(factory);
        this.facade = Preconditions.checkNotNull(facade, "CancellableListingGroupsRuleSet.facade");
        this.api = Preconditions.checkNotNull(api, "CancellableListingGroupsRuleSet.api");
        this.sdk = Preconditions.checkNotNull(sdk, "CancellableListingGroupsRuleSet.sdk");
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

    public GroupsListLoadInfo getLoadInfo() {
        return loadInfo;
    }

    protected void setLoadInfo(GroupsListLoadInfo loadInfo) {
        this.loadInfo = loadInfo;
    }

    public abstract boolean isCancelled();

    /**
     * Ends a failed or cancelled listing. A manual user request gets "SdkGroupListError" (a next
     * page "SdkGroupListPaginationError"), so its progress indicator is closed. Other triggers
     * only report a failure, as a network or service error.
     */
    public void proceedManualUserTriggerErrorWithIsCancelled(boolean isCancelled, SdkErrorMessage errorMessage) {
        GroupsListLoadInfo info = getLoadInfo();
        if (info != null && info.getTriggerType() == ISdkProxy.OperationTriggerType.MANUAL_USER_TRIGGER) {
            if (info.isNextPageLoad()) {
                sdk.sendNotification("SdkGroupListPaginationError");
            } else {
                sdk.proceedManualUserTriggerOnGroupsListRelatedRequestFailWithIsCancelled(isCancelled, errorMessage);
            }
        } else if (!isCancelled && errorMessage != null) {
            sdk.informAboutFailedGroupsListRelatedRequest(errorMessage);
        }
    }
}
