package com.belravan.client.sdk.internal.modules.retriesmodule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

/**
 * Holds the retry policies (built-in defaults until the server settings replace them) and the calls
 * in flight that {@link #cancelRetryCalls()} cancels.
 */
public class NetworkRetryModule {

    private static final int DEFAULT_REQUEST_TIMEOUT_MS = 30000;
    private static final int DEFAULT_RETRIES_BEFORE_CLIENT_FAILURE = 3;
    private static final long DEFAULT_TOTAL_TIME_MS = 30000;

    private final Map<NetworkRetryPolicy.PolicyType, NetworkRetryPolicy> policies = new HashMap<>();
    private final NetworkRetryPolicy defaultPolicy;
    private final Set<Call> retryCalls = new HashSet<>();

    public NetworkRetryModule() {
        defaultPolicy = new NetworkRetryPolicy();
        defaultPolicy.setRequestTimeoutMs(DEFAULT_REQUEST_TIMEOUT_MS);
        defaultPolicy.setRetriesBeforeClientFailureAction(DEFAULT_RETRIES_BEFORE_CLIENT_FAILURE);
        defaultPolicy.setTotalTimeUntilCompletion(DEFAULT_TOTAL_TIME_MS);
        defaultPolicy.setActionOnError(NetworkRetryPolicy.ActionOnError.SHOW_DIALOG);
    }

    /**
     * The policy of this type from the server settings; else the settings' Default policy; else
     * the built-in default. Never null.
     */
    public synchronized NetworkRetryPolicy retryPolicyByType(NetworkRetryPolicy.PolicyType policyType) {
        NetworkRetryPolicy policy = policies.get(policyType);
        if (policy == null) {
            policy = policies.get(NetworkRetryPolicy.PolicyType.Default);
        }
        return policy != null ? policy : defaultPolicy;
    }

    /**
     * Replaces the policies with those of the settings, keyed by the policy texts (for example
     * "sessionStartRetryPolicy"). Unknown names are ignored.
     */
    public synchronized void setupPoliciesFromSettings(Map<String, NetworkRetryPolicy> settingsPolicies) {
        policies.clear();
        for (Map.Entry<String, NetworkRetryPolicy> entry : settingsPolicies.entrySet()) {
            for (NetworkRetryPolicy.PolicyType type : NetworkRetryPolicy.PolicyType.values()) {
                if (type.toString().equalsIgnoreCase(entry.getKey())) {
                    policies.put(type, entry.getValue());
                }
            }
        }
    }

    public void registerRetryCall(Call call) {
        synchronized (retryCalls) {
            retryCalls.add(call);
        }
    }

    public void unregisterRetryCall(Call call) {
        synchronized (retryCalls) {
            retryCalls.remove(call);
        }
    }

    public void cancelRetryCalls() {
        Set<Call> calls;
        synchronized (retryCalls) {
            calls = new HashSet<>(retryCalls);
            retryCalls.clear();
        }
        for (Call call : calls) {
            call.cancel();
        }
    }
}
