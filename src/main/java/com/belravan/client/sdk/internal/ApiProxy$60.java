package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.GroupId;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for registering a group to messaging; the listener may be null and is then skipped.
 */
class ApiProxy$60 implements Callback {
    final ApiProxy this$0;
    final GroupId val$groupId;
    final IApiProxy.RegisterToMessagingListener val$listener;

    ApiProxy$60(ApiProxy this$0, IApiProxy.RegisterToMessagingListener registerToMessagingListener, GroupId groupId) {
        this.this$0 = this$0;
        this.val$listener = registerToMessagingListener;
        this.val$groupId = groupId;
    }

    /**
     * A network failure unregisters the retry call and tells the listener.
     */
    public void onFailure(Call call, IOException e) {
        this.this$0.networkRetryModule.unregisterRetryCall(call);
        if (this.val$listener != null) {
            this.val$listener.registrationToMessagingFailed(this.val$groupId, e);
        }
    }

    public void onResponse(Call call, Response response) throws IOException {
        // The retry registration is cleared before the body is read, so it is dropped even if
        // reading throws.
        this.this$0.networkRetryModule.unregisterRetryCall(call);
        String bodyStr = response.body().string();
        Map<String, Object> map = ApiProxy.jsonToMap(bodyStr);
        if (response.isSuccessful()) {
            this.this$0.updateServerTime(map, true);
            if (this.val$listener != null) {
                this.val$listener.registeredToMessaging(this.val$groupId);
                return;
            }
            return;
        }
        // The listener hears of the failure before the general error handling runs.
        if (this.val$listener != null) {
            this.val$listener.registrationToMessagingFailed(this.val$groupId, new Exception(response.message()));
        }
        // Skips the general error handling when the response demands a mandatory app update.
        if (!this.this$0.mandatoryAppUpdate(map)) {
            ApiProxy.access$2500(this.this$0, map, null);
        }
    }
}
