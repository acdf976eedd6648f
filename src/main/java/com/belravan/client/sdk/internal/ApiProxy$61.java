/*
 * OkHttp callback for a send-email request. Network failures and successes post SdkSendEmailError
 * or SdkEmailSent to the main handler, while HTTP error responses go to sendError.
 */
package com.belravan.client.sdk.internal;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ApiProxy$61 implements Callback {
    final ApiProxy apiProxy;

    ApiProxy$61(ApiProxy apiProxy) {
        this.apiProxy = apiProxy;
    }

    public void onFailure(Call call, IOException e) {
        this.apiProxy.mainHandler.post(new ApiProxy$61$1(this));
    }

    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            // The successful body is never read, so the response is closed here to release it.
            response.close();
            this.apiProxy.mainHandler.post(new ApiProxy$61$2(this));
        } else {
            this.apiProxy.sendError("SdkSendEmailError", response);
        }
    }
}
