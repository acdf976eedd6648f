/*
 * Declares the names of internal notification parameters, some map key strings, and typed
 * ParameterDef values. Each ParameterDef pairs one of those names with the Java class its value is
 * declared to have. As an interface, it extends RuleInternalParams, and all its fields are
 * implicitly public static final constants.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.rules.ParameterDef;
import info.quavinia.base.rules.RuleInternalParams;

import java.util.HashMap;

public interface SdkInternalNotifications extends RuleInternalParams {
    /**
     * These parameter-name strings are reused as the first argument of ParameterDef.of below, so
     * each name is written only once.
     */
    String API_TOKEN_SENT_PARAM = "ApiActivationTokenSent";
    String API_USER_ACTIVATED_PARAM = "ApiUserActivateResult";
    String API_USER_UPDATED_PARAM = "ApiUserUpdateResult";
    String API_USER_LOGGED_IN_PARAM = "ApiLoggedIn";
    String API_GROUP_CREATED_PARAM = "ApiGroupCreateResult";
    String API_GROUP_ADDED_USERS_PARAM = "ApiGroupAddUserResult";
    String API_GROUP_UPDATED_PARAM = "ApiGroupUpdateResult";
    String API_GROUP_DELETED_PARAM = "ApiGroupDeleteResult";
    String API_GROUP_LEFT_PARAM = "ApiGroupLeaveResult";
    /**
     * These four list-result names, like the session, balancer-info and online-users names below,
     * are plain strings with no ParameterDef in this interface.
     */
    String API_LIST_GROUPS_TYPE_REGULAR_SUCCESS = "ApiGroupsListResultTypeRegularSuccess";
    String API_LIST_GROUPS_TYPE_REGULAR_ERROR = "ApiGroupsListResultRegularErrorInBodyType";
    String API_EXPLORE_SECTION_GROUPS_LIST_TYPE_REGULAR_SUCCESS = "ApiExploreSectionGroupsListResultTypeRegularSuccess";
    String API_EXPLORE_SECTION_GROUPS_LIST_TYPE_REGULAR_ERROR = "ApiExploreSectionGroupsListResultRegularErrorInBodyType";
    String GET_LIST_GROUPS_PARAM = "ApiGroupsListResult";
    String GET_EXPLORE_SECTION_GROUPS_LIST_PARAM = "ApiExploreSectionGroupsListResult";
    String GET_GROUP_PARAM = "ApiGroupGetResult";
    String SDK_INTERNAL_SESSION_FULLY_RELOADED = "SdkInternalSessionFullyReloaded";
    String GROUP_BALANCER_INFO_PARAMETER = "groupBalancerInfo";
    String GROUP_ONLINE_USERIDS_PARAMETER = "groupOnlineUserIds";

    /**
     * Key strings, separate from the parameter names above; none of them is bound by a
     * ParameterDef here.
     */
    String USER_IN_GROUP_LAST_CONNECTED_AT_KEY = "userLastConnectedAt";
    String GROUP_INFO_KEY = "groupInfo";
    String GROUP_LAST_ONLINE_AT_KEY = "groupLastOnlineAt";
    String GROUP_SORT_ORDER_KEY = "groupSortOrder";
    String FAILED_TO_ADD_USERS_KEY = "failedToAddUsers";
    String FAILED_TO_ADD_GROUPS_KEY = "failedToAddGroups";

    /**
     * Each definition pairs a name constant with its value class; for example,
     * API_TOKEN_SENT_PARAM_DEF binds "ApiActivationTokenSent" to PhoneNo.
     */
    ParameterDef<PhoneNo> API_TOKEN_SENT_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_TOKEN_SENT_PARAM, PhoneNo.class);
    ParameterDef<ActivationData> API_USER_ACTIVATED_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_USER_ACTIVATED_PARAM, ActivationData.class);
    /**
     * Raw ImmutableMap: the definition fixes only the map class, not its key or value types.
     */
    ParameterDef<ImmutableMap> API_USER_UPDATED_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_USER_UPDATED_PARAM, ImmutableMap.class);
    ParameterDef<ImmutableMap> API_USER_LOGGED_IN_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_USER_LOGGED_IN_PARAM, ImmutableMap.class);

    /**
     * The groups-list result is typed as a raw HashMap, while the explore-section result has its
     * own ExploreGroupsResult class.
     */
    ParameterDef<HashMap> GET_LIST_GROUPS_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.GET_LIST_GROUPS_PARAM, HashMap.class);
    ParameterDef<ExploreGroupsResult> GET_EXPLORE_SECTION_GROUPS_LIST_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.GET_EXPLORE_SECTION_GROUPS_LIST_PARAM, ExploreGroupsResult.class);
    ParameterDef<ImmutableMap> API_GROUP_CREATED_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_GROUP_CREATED_PARAM, ImmutableMap.class);
    ParameterDef<ImmutableMap> API_GROUP_UPDATED_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_GROUP_UPDATED_PARAM, ImmutableMap.class);
    ParameterDef<Group> API_GROUP_ADDED_USERS_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_GROUP_ADDED_USERS_PARAM, Group.class);
    /**
     * Delete and leave results each carry only the affected GroupId.
     */
    ParameterDef<GroupId> API_GROUP_DELETED_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_GROUP_DELETED_PARAM, GroupId.class);
    ParameterDef<GroupId> API_GROUP_LEFT_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.API_GROUP_LEFT_PARAM, GroupId.class);

    /**
     * The single-group fetch result is typed as Group, the same class as the added-users result.
     */
    ParameterDef<Group> GET_GROUP_PARAM_DEF = ParameterDef.of(SdkInternalNotifications.GET_GROUP_PARAM, Group.class);

}
