/*
 * Holds per-request retry settings and builds them from a parsed key/value map. from reads three
 * integer keys through intValueFrom, which turns a missing value into 0. It maps the
 * failure_action text to FailureTransition by a case-insensitive match on each constant's text.
 * from never assigns actionOnError, so a parsed policy carries null there until setActionOnError
 * is called. PolicyType pairs each constant with a key string and resolves text back to a
 * constant, using Default for anything unmatched.
 */
package com.belravan.client.sdk.internal.modules.retriesmodule;

import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

public class NetworkRetryPolicy {


    /**
     * Set from the request_timeout key; 0 when the key is absent.
     */
    private int requestTimeoutMs;

    /**
     * Set from the retries_before_client_failure key; 0 when the key is absent.
     */
    private int retriesBeforeClientFailureAction;

    /**
     * Read from total_time as an int and widened to long. RetryInterceptor treats it as the
     * milliseconds allowed since the first attempt, and a value of 0 turns retries off.
     */
    private long totalTimeUntilCompletion;

    /**
     * Left null when failure_action is missing or empty; non-empty text that matches no constant
     * gives NOT_DEFINED instead.
     */
    private FailureTransition failureTransition;

    private ActionOnError actionOnError;

    public int getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    public void setRequestTimeoutMs(int requestTimeoutMs) {
        this.requestTimeoutMs = requestTimeoutMs;
    }

    public int getRetriesBeforeClientFailureAction() {
        return retriesBeforeClientFailureAction;
    }

    public void setRetriesBeforeClientFailureAction(int retriesBeforeClientFailureAction) {
        this.retriesBeforeClientFailureAction = retriesBeforeClientFailureAction;
    }

    public long getTotalTimeUntilCompletion() {
        return totalTimeUntilCompletion;
    }

    public void setTotalTimeUntilCompletion(long totalTimeUntilCompletion) {
        this.totalTimeUntilCompletion = totalTimeUntilCompletion;
    }

    public FailureTransition getFailureTransition() {
        return failureTransition;
    }

    public void setFailureTransition(FailureTransition failureTransition) {
        this.failureTransition = failureTransition;
    }

    public ActionOnError getActionOnError() {
        return actionOnError;
    }

    public void setActionOnError(ActionOnError actionOnError) {
        this.actionOnError = actionOnError;
    }

    /**
     * Parsing Network Policy from Map.
     *
     * @param objectMap ObjectMap.
     * @return NetworkRetryPolicy.
     */
    public static NetworkRetryPolicy from(Map<String, Object> objectMap) {
        // Returns null for an empty map, so callers must check the result; a null map throws
        // NullPointerException at size().
        NetworkRetryPolicy networkRetryPolicy = null;
        if (objectMap.size() > 0) {
            networkRetryPolicy = new NetworkRetryPolicy();
            networkRetryPolicy.setRequestTimeoutMs(intValueFrom(objectMap, "request_timeout"));

            networkRetryPolicy.setRetriesBeforeClientFailureAction(
                    intValueFrom(objectMap, "retries_before_client_failure"));

            networkRetryPolicy.setTotalTimeUntilCompletion(intValueFrom(objectMap, "total_time"));

            String actionString = StructContentUtil.getString(objectMap, "failure_action");
            if (!Strings.isNullOrEmpty(actionString)) {
                FailureTransition failureTransition = FailureTransition.getEnum(actionString);
                networkRetryPolicy.setFailureTransition(failureTransition);
            }
        }
        return networkRetryPolicy;
    }


    /**
     * Returns 0 whenever StructContentUtil yields null. For example, a map holding only total_time
     * 5000 gives 5000 for total_time and 0 for request_timeout.
     */
    private static int intValueFrom(Map<String, Object> objectMap, String key) {
        Integer tempValue = StructContentUtil.getInteger(objectMap, key);

        return (tempValue != null) ? tempValue : 0;
    }

    /**
     * Each constant carries a lower-case text that getEnum matches against, and toString returns
     * that text rather than the constant name.
     */
    enum FailureTransition {

        NOT_DEFINED("not_defined"),
        SHOW_OVERLAY("show_overlay"),
        SHOW_DIALOG("show_dialog");

        private final String text;

        FailureTransition(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        public static FailureTransition getEnum(String text) {
            // Starts at NOT_DEFINED so null, empty or unmatched text all fall through to it; for
            // example "Show_Dialog" gives SHOW_DIALOG while "overlay" gives NOT_DEFINED.
            FailureTransition value = NOT_DEFINED;
            if (!Strings.isNullOrEmpty(text)) {
                for (FailureTransition transition : FailureTransition.values()) {
                    if (transition.toString().equalsIgnoreCase(text)) {
                        return transition;
                    }
                }
            }
            return value;
        }
    }

    /**
     * Has no text form and no parser here; in RetryInterceptor only SHOW_DIALOG maps to a dialog
     * transition.
     */
    enum ActionOnError {

        NOT_DEFINED,
        SHOW_DIALOG;
    }

    /**
     * toString returns the key string, not the constant name, so Realtime.toString() is
     * "realtimeRetryPolicy".
     */
    public enum PolicyType {

        Default("defaultRetryPolicy"),
        InitializationModule("initializationModulePolicy"),
        SessionStart("sessionStartRetryPolicy"),
        SessionSubscribe("subscribeSessionRetryPolicy"),
        FullDump("fullDumpRetryPolicy"),
        Realtime("realtimeRetryPolicy"),
        RegularKeepAlive("regularKeepAliveRetryPolicy"),
        RTFailureKeepAlive("keepAliveOnListenFailureRetryPolicy"),
        CreateGroup("createGroupRetryPolicy"),
        UpdateGroup("updateGroupRetryPolicy"),
        Reinvite("reinviteRetryPolicy"),
        UpdateUserWithPhoto("updateUserWithPhotoRetryPolicy"),
        UpdateUserNoPhoto("updateUserNoPhotoRetryPolicy"),
        UpdateUserPushes("updateUserPushesRetryPolicy"),
        GetSipAddress("getSipAddressRetryPolicy"),
        ConnectToGroup("connectToGroupRetryPolicy"),
        DisconnectFromGroup("disconnectToGroupRetryPolicy"),
        MuteState("muteStateRetryPolicy"),
        UserStates("userStatesRetryPolicy"),
        MediaSharingManagement("mediaSharingManagementRetryPolicy"),
        ShareMedia("shareMediaRetryPolicy"),
        CreatePhoto("createPhotoRetryPolicy"),
        CreateGroupWithPhoto("createGroupWithPhotoRetryPolicy"),
        UpdateGroupWithPhoto("updateGroupWithPhotoRetryPolicy"),
        UploadPhoto("uploadPhotoRetryPolicy"),
        RegisterToMessaging("registerToMessagingRetryPolicy"),
        SaveContacts("saveContactsRetryPolicy"),
        CheckPhonesInviteStatus("checkPhonesInviteStatusRetryPolicy");

        private final String text;

        private PolicyType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        public static PolicyType getEnum(String text) {
            // Matches text against each key ignoring case and falls back to Default for null,
            // empty or unknown text. For example "SESSIONSTARTRETRYPOLICY" gives SessionStart, but
            // the constant name "SessionStart" gives Default because constant names are not
            // compared.
            if (!Strings.isNullOrEmpty(text)) {
                for (PolicyType type : PolicyType.values()) {
                    if (type.toString().equalsIgnoreCase(text)) {
                        return type;
                    }
                }
            }
            return Default;
        }
    }
}
