/*
 * Builds and runs OkHttp POST calls that connect a token holder to a session group or disconnect
 * it from one, with helpers to run calls synchronously and to cancel a call held in an
 * AtomicReference. Every public connect or disconnect method ends in connectOrDisconnectOk. That
 * method derives a per-call client from the shared httpClient, adds the caller's retry interceptor
 * and its timeouts, and posts a form to urlBase plus "session/connect.json" or
 * "session/disconnect.json". The ...Call variants return the call unexecuted, so the caller can
 * keep it for cancellation. The ...Ok variants execute it at once and block the calling thread.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.HttpCall;
import info.quavinia.base.net.httpclient.HttpCallback;
import info.quavinia.base.net.httpclient.HttpErrorException;
import info.quavinia.base.net.httpclient.HttpResponseMessage;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiUtil {

    private final String urlBase;
    private final Executor executor;
    private final OkHttpClient httpClient;

    public ApiUtil(String urlBase, Executor executor, OkHttpClient httpClient) {

        // Only emptiness is checked here; urlBase is parsed only when a request URL is built in
        // baseUrlBuilder, so this check says nothing about its format.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(urlBase), "ApiUtil.init urlBase");
        this.urlBase = urlBase;

        this.executor = Preconditions.checkNotNull(executor, "ApiUtil.init executor");
        this.httpClient = Preconditions.checkNotNull(httpClient, "ApiUtil.init httpClient");
    }

    /**
     * Cancels the stored call, then clears the reference only if it still holds that same call.
     * compareAndSet keeps a newer call, stored by another thread after the get, from being wiped.
     * An empty reference does nothing, and a null log only skips logging.
     */
    public static void cancelOperation(AtomicReference<Call> atomicCall, String operationName, Logger log) {
        Call httpCall = atomicCall.get();
        if (httpCall != null) {
            if (log != null) {
                // The value logged as isFinished comes from isExecuted, which in OkHttp is true
                // once execute or enqueue was called, whether or not the call has completed.
                log.d("------cancel " + operationName + " operation will be called and now isCancelled=" + httpCall.isCanceled()
                        + " and isFinished=" + httpCall.isExecuted());
            }

            httpCall.cancel();
            atomicCall.compareAndSet(httpCall, null);
        }
    }

    /**
     * Connects unmuted, so is_muted is sent as "0".
     */
    public okhttp3.Call connectToSessionOkCall(String xToken, String sessionId, String groupId, RetryInterceptor retryInterceptor) {
        return connectToSessionOkCall(xToken,sessionId,groupId,false,retryInterceptor);
    }

    public okhttp3.Call connectToSessionOkCall(String xToken, String sessionId, String groupId, boolean isMuted, RetryInterceptor retryInterceptor) {
        return connectOrDisconnectOk(true, xToken, sessionId, groupId, isMuted, retryInterceptor);
    }

    /**
     * isMuted is passed as false but has no effect, because connectOrDisconnectOk adds is_muted
     * only for connect.
     */
    public okhttp3.Call disconnectFromSessionOkCall(String xToken, String sessionId, String groupId, RetryInterceptor retryInterceptor) {
        return connectOrDisconnectOk(false, xToken, sessionId, groupId, false, retryInterceptor);
    }

    /**
     * newBuilder gives a client that shares the base client's connection pool and dispatcher but
     * carries this call's interceptor. Read and write timeouts use the single-request timeout,
     * while the connect timeout uses the interceptor's total time until completion.
     * retryInterceptor must be non-null, since its getters are called here.
     */
    private OkHttpClient.Builder baseBuilderClient(RetryInterceptor retryInterceptor) {
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.addInterceptor(retryInterceptor);
        builder.readTimeout(retryInterceptor.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
        builder.connectTimeout(retryInterceptor.getTotalTimeUntilCompletion(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(retryInterceptor.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
        return builder;
    }

    private OkHttpClient.Builder baseBuilderClient() {
        return httpClient.newBuilder();
    }

    /**
     * urlBase is parsed again on each call, so path segments are appended to a fresh builder and
     * never to shared state.
     */
    private HttpUrl.Builder baseUrlBuilder() {
        HttpUrl httpUrl = HttpUrl.parse(urlBase);
        return httpUrl.newBuilder();
    }

    /**
     * opName both picks the endpoint file and prefixes the precondition messages. For example,
     * connectOp true posts x_token, session_id, group_id and is_muted to
     * ".../session/connect.json". xToken and groupId must be non-empty; sessionId is not checked
     * here.
     */
    private okhttp3.Call connectOrDisconnectOk(boolean connectOp, String xToken, String sessionId, String groupId, boolean isMuted, RetryInterceptor retryInterceptor) {

        String opName = connectOp ? "connect" : "disconnect";

        Preconditions.checkArgument(!Strings.isNullOrEmpty(xToken), "ApiUtil." + opName + " xToken");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId), "ApiUtil." + opName + " groupId");

        String segment = String.format("%s.json", opName);

        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();
        // Segments are appended after urlBase's own path; a base path of "/api/" yields
        // "/api/session/connect.json".
        HttpUrl.Builder o = baseUrlBuilder().addPathSegment("session").addPathSegment(segment);
        HttpUrl okUrl = o.build();
        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("x_token", xToken)
                .add("session_id", sessionId)
                .add("group_id", groupId);
        // is_muted is sent only on connect, as "1" or "0".
        if(connectOp){
            formBodyBuilder.add("is_muted", isMuted ? "1": "0");
        }
        RequestBody formBody = formBodyBuilder
                .build();

        Request okRequest = new Request.Builder().url(okUrl).post(formBody).build();
        // The call is returned unexecuted; the caller must execute or enqueue it and may cancel it
        // through cancelOperation.
        return okHttpClient.newCall(okRequest);
    }

    /**
     * Turns the callback-style HttpCall into a return value. The single-element arrays let the
     * anonymous callback store results that are read after executeSync returns. This relies on
     * executeSync invoking the callback before it returns.
     */
    public HttpResponseMessage executeSyncCall(HttpCall call) throws HttpErrorException {
        final HttpResponseMessage[] responseMessage = new HttpResponseMessage[1];
        final HttpErrorException[] responseException = new HttpErrorException[1];
        call.executeSync(new HttpCallback() {
            @Override
            public void onSuccess(HttpCall call, HttpResponseMessage response) {
                responseMessage[0] = response;
            }

            @Override
            public void onFailure(HttpCall call, HttpErrorException response) {
                responseException[0] = response;
            }
        });

        // A response wins if both were set; if neither callback fired, null is returned.
        if (responseMessage[0] == null && responseException[0] != null) {
            throw responseException[0];
        }
        return responseMessage[0];
    }

    /**
     * Blocks the calling thread; the caller owns the returned Response and must close it.
     */
    public Response executeSyncCallOk(okhttp3.Call call) throws IOException {
        return call.execute();
    }

    /**
     * Builds and executes in one step, so no Call handle is exposed for cancelling.
     */
    public Response connectToSessionOk(String xToken, String sessionId, String groupId, RetryInterceptor retryInterceptor) throws IOException {

        okhttp3.Call call = connectToSessionOkCall(xToken, sessionId, groupId, retryInterceptor);

        return executeSyncCallOk(call);
    }

    public Response disconnectFromSessionOk(String xToken, String sessionId, String groupId, RetryInterceptor retryInterceptor) throws IOException {

        okhttp3.Call call = disconnectFromSessionOkCall(xToken, sessionId, groupId, retryInterceptor);

        return executeSyncCallOk(call);
    }
}
