/*
 * OkHttp callback for a request that registers one group to messaging. Both outcomes first
 * unregister the call from the retry module and then report to the listener with the group id. A
 * success also updates the server time from the parsed body. An HTTP error goes on to the
 * mandatory-update check and, failing that, to unauthorized-access handling.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.group.GroupId;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ApiProxy$60 implements Callback {
    final ApiProxy apiProxy;
    final GroupId groupId;
    /**
     * May be null; every use below is guarded, so without a listener only the retry, server-time
     * and error handling run.
     */
    final IApiProxy.RegisterToMessagingListener listener;

    ApiProxy$60(ApiProxy apiProxy, IApiProxy.RegisterToMessagingListener registerToMessagingListener, GroupId groupId) {
        this.apiProxy = apiProxy;
        this.listener = registerToMessagingListener;
        this.groupId = groupId;
    }

    /**
     * A network failure unregisters the retry call and tells the listener.
     */
    public void onFailure(Call call, IOException e) {
        this.apiProxy.networkRetryModule.unregisterRetryCall(call);
        if (this.listener != null) {
            this.listener.registrationToMessagingFailed(this.groupId, e);
        }
    }

    public void onResponse(Call call, Response response) throws IOException {
        this.apiProxy.networkRetryModule.unregisterRetryCall(call);
        // OkHttp lets a response body be read once. It is parsed into a map before the status
        // check so that both the success and error paths can use it.
        String bodyStr = response.body().string();
        Map<String, Object> map = ApiProxy.jsonToMap(bodyStr);
        if (response.isSuccessful()) {
            // The true argument is passed on to updateServerTime with the parsed map before the
            // listener learns of the success.
            this.apiProxy.updateServerTime(map, true);
            if (this.listener != null) {
                this.listener.registeredToMessaging(this.groupId);
                return;
            }
            return;
        }
        // The listener is told of the failure, with the HTTP message wrapped in an Exception,
        // before the app-update and unauthorized checks run.
        if (this.listener != null) {
            this.listener.registrationToMessagingFailed(this.groupId, new Exception(response.message()));
        }
        // A mandatory app update takes precedence, so unauthorizedAccess is skipped whenever
        // mandatoryAppUpdate returns true.
        if (!this.apiProxy.mandatoryAppUpdate(map)) {
            this.apiProxy.unauthorizedAccess(map, null);
        }
    }
}
