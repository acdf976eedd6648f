package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryCall;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.net.httpclient.HttpCall;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread whatever
     * thread posts it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private Logger logger = new Logger(this);

    private final CredentialsStore credentials;

    /**
     * Holds the client-to-server clock difference used for token expiry. It stays null until set,
     * and while null no token is ever treated as expired.
     */
    private final AtomicReference<Duration> timeDelta = new AtomicReference<Duration>();
    NetworkRetryModule networkRetryModule;

    public interface LoginCallback {
        void onSuccess(ImmutableMap<String, Object> extraParameters);

        void onFailure(Map<String, Object> json, Response response, RetryInterceptor retryInterceptor);
    }

    @Override
    public void login(PhoneNo phoneNumber, final String password) {
        credentials.setPhoneNumberAndPassword(phoneNumber.getNumber(), password);

        LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onSuccess(ImmutableMap<String, Object> extraParameters) {
                getFacade().sendNotification("ApiLoggedIn", extraParameters);
            }

            @Override
            public void onFailure(Map<String, Object> json, Response response, RetryInterceptor retryInterceptor) {
                if(null != json && json.size() > 0) {
                    Map<String, Object> metaMap = StructContentUtil.getMap(json, "meta");
                    String code = StructContentUtil.getString(metaMap, "code");
                    // These three meta codes report SdkUserInternalLogInError with the regular
                    // login type. Any other failure is first checked for a mandatory app update.
                    if(code != null && (code.equalsIgnoreCase("401.0003") || code.equalsIgnoreCase("401.0007") || code.equalsIgnoreCase("401.0009"))) {
                        sendError("SdkUserInternalLogInError", response, retryInterceptor, null, "SdkUserLoggedInTypeRegular");
                        return;
                    }
                }
                // When mandatoryAppUpdate returns true, no login error is sent.
                if(mandatoryAppUpdate(json)) return;
                sendError("ApiLogInError", retryInterceptor, response);
            }

        };

        // forceLogin is true, so a login request is always sent even when an xToken is already
        // stored.
        execWithLogin(loginCallback, true, NetworkRetryPolicy.PolicyType.InitializationModule);

    }

    @Override
    public void updateCredentialsFromLocalLoginInfo(User user, PhoneNo phoneNumber, String password) {
        credentials.setPhoneAndPasswordAndUser(phoneNumber, password, user);
    }

    /**
     * Reuses a stored, unexpired xToken instead of logging in again.
     */
    private void execWithLoginIfNeeded(LoginCallback loginCallback, NetworkRetryPolicy.PolicyType policyType) {
        execWithLogin(loginCallback, false, policyType);
    }

    private void execWithLogin(final LoginCallback loginCallback, final boolean forceLogin, final NetworkRetryPolicy.PolicyType policyType) {

        /*
         * Description of algorithm:
         *
         * a) if current expiration token is loaded and has expired, clear xToken and user.
         *
         * b) if xToken is available and no forceLogin is set, stop
         *
         *      i. return current user
         *
         * c) if phoneNumber and/or password is not available, search in
         *    config proxy for user profile information to login with.
         *
         * d) if phone number and password found, do login REST API
         *
         *      i.  on Success, parse xToken and user, send
         *          to callback and stop.
         *      ii. on failure, pass the response to the callback and stop
         */

        final DateTime xTokenExpiration = credentials.getXTokenExpiration();
        // The expiry check runs only when timeDelta is known, because the expiration date is in
        // server time. While timeDelta is null an expired token is kept, and step b reuses it.
        // Clearing the token here is what sends step b into the login branch.
        if (credentials.getXToken() != null
                && xTokenExpiration != null
                && timeDelta.get() != null
                && secondsUntilExpirationForOnServerExpirationDate(xTokenExpiration) < 0) {
            // a) ... the credentials xToken is expired ( expiration token time is computed in backend UTC time  -> on client compute time to server)
            System.err.println("xToken is expired on " + xTokenExpiration + ", clearing it....");
            credentials.clearXTokenAndUser();
        }

        // b)
        // send a login request if there is no usable login information
        if (!Strings.isNullOrEmpty(credentials.getXToken()) && !forceLogin) {
            // there is an xToken and we're not forcing re-login so just send loginCallback user information, and finish
            if (loginCallback != null) {

                // Guava's ImmutableMap.Builder rejects null values, so a missing user throws here.
                // The error is logged and onSuccess still runs from finally, with null parameters.
                // Callers must accept a null map.
                ImmutableMap<String, Object> responseParameters = null;
                try {
                    User userParameter = credentials.getUser();
                    responseParameters = new ImmutableMap.Builder<String, Object>()
                            .put("userParameter", userParameter)
                            .build();
                } catch (Exception e) {
                    String detailedMessage = "xToken exists but no current user in credentials data : " + credentials.toString();
                    logger.e(detailedMessage, new Throwable(e));
                } finally {
                    loginCallback.onSuccess(responseParameters);
                }
            }

        } else {

            // c)
            String phoneNumber = credentials.getPhoneNumber();
            String password = credentials.getPassword();

            // The configuration profile is consulted only when either value is missing. When a
            // profile is present, both values are taken from it together, replacing any partial
            // credentials.
            if(Strings.isNullOrEmpty(phoneNumber) || Strings.isNullOrEmpty(password)) {
                logger.d("no phoneNumber or password -> fallback to config proxy last user saved info");
                IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");

                Optional<User> user = configurationsProxy.getUserProfile();
                if(user != null && user.isPresent()) {
                    phoneNumber = user.get().getPhoneNumber() != null? user.get().getPhoneNumber().getNumber() : null;
                    password = user.get().getPassword();
                }

                // Nothing is sent and neither onSuccess nor onFailure is called when both sources
                // lack a phone number or password.
                if (Strings.isNullOrEmpty(phoneNumber) || Strings.isNullOrEmpty(password)) {
                    logger.e("no phone number and/or no password", new Throwable("Must have phone number and password in order to log in"));
                    return;
                }
            }

            // d)
            final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
            final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            HttpUrl.Builder build = baseUrlBuilder()
                    .addPathSegment("user")
                    .addPathSegment("login.json");
            RequestBody formBody = new FormBody.Builder()
                    .add("phone_number", phoneNumber)
                    .add("password", password)
                    .build();
            Request okRequest = new Request.Builder()
                    .url(build.build())
                    .post(formBody).build();
            // Both outcomes below unregister the call from networkRetryModule. On an IOException
            // nothing else is reported.
            final Call call = buildNewCall(okHttpClient, okRequest);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    networkRetryModule.unregisterRetryCall(call);

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    networkRetryModule.unregisterRetryCall(call);

                    ResponseBody responseBody = response.body();

                    // The body is read on the OkHttp callback thread before posting. A response
                    // body can be consumed only once, and reading it inside the posted Runnable
                    // would do network I/O on the main thread.
                    String jsonData = responseBody.string();

                    final Map<String, Object> json = jsonToMap(jsonData);

                    // Credential parsing and callbacks run on the main looper. Credentials and
                    // facade notifications are touched only there in this flow.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {

                                // parseXTokenAndUser must run before credentials.getUser(), which
                                // reads what it stored. The password is then copied onto the user
                                // from credentials.
                                parseXTokenAndUser(json);
                                User user = credentials.getUser();
                                user.setPassword(credentials.getPassword());
                                ImmutableMap<String, String> extraParameters = getExtraParametersMap(json);
                                ImmutableMap<String, Object> responseParameters = new ImmutableMap.Builder<String, Object>()
                                        .put("userParameter", user)
                                        .put("extraParameters", extraParameters)
                                        .build();
                                if(loginCallback != null) {
                                    loginCallback.onSuccess(responseParameters);
                                }
                            }
                            else {
                                if(loginCallback != null) {
                                    loginCallback.onFailure(json, response, retryInterceptor);
                                }

                            }
                        }
                    });

                }
            });

        }
    }

    /**
     * shouldForceGroupCreation defaults to false when "response.extra" is missing or empty. The
     * value is stored as text, e.g. extra {"should_force_group_creation": true} gives
     * {"shouldForceGroupCreation": "true"}.
     */
    private ImmutableMap<String, String> getExtraParametersMap(Map<String, Object> json) {
        Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");
        Map<String, Object> extraMap = StructContentUtil.getMap(responseMap, "extra");

        boolean shouldForceGroupCreation = false;
        if(extraMap != null && extraMap.size() > 0) {
            shouldForceGroupCreation = StructContentUtil.getBoolean(extraMap, "should_force_group_creation");
        }


        ImmutableMap<String, String> extraParameters = new ImmutableMap.Builder<String, String>()
                .put("shouldForceGroupCreation", shouldForceGroupCreation ? "true" : "false")
                .build();
        return extraParameters;
    }

    private SdkErrorMessage createErrorMessageWithCall(String message) {
        return getSdkProxy().createErrorMessageWithMessage(
                message,
                null,
                ISdkProxy.OnFailureTransitionType.NOT_DEFINED,
                ISdkProxy.SdkFailureType.GENERAL,
                "SdkGeneralErrorType");
    }

    private void sendError(final String errorNotification, final RetryInterceptor retryInterceptor, final Response response) {
        sendError(errorNotification, response, retryInterceptor, null, "SdkGeneralErrorType");
    }

    private void sendError(String errorNotification, String message) {
        sendError(errorNotification, message, null, "SdkGeneralErrorType");
    }

    private void sendError(String errorNotification, Response response) {
        sendError(errorNotification, response, null, "SdkGeneralErrorType");
    }

    /**
     * The Response parameter supplies only its HTTP status message, e.g. "Unauthorized" for a 401.
     */
    private void sendError(final String errorNotification, final Response call, Object body, String type) {
        final String message = call.message();
        sendError(errorNotification, message, body, type);
    }

    private void sendError(final String errorNotification, final Response call, final RetryInterceptor retryInterceptor, final Object body, final String type) {
        final String message = call.message();
        sendError(errorNotification, retryInterceptor, message, body, type);
    }

    /**
     * Posts to the main thread. With an interceptor, the failure transition and type come from its
     * last error message; otherwise the SdkProxy overload without them is used.
     */
    private void sendError(final String errorNotification, final RetryInterceptor retryInterceptor, final String message, final Object body, final String type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy sdkProxy = getSdkProxy();
                if(retryInterceptor != null) {

                    sdkProxy.sendErrorMessage(
                            errorNotification,
                            message,
                            body,
                            retryInterceptor.failureTransitionFromLastErrorMessage(),
                            retryInterceptor.failureTypeFromLastErrorMessage(),
                            type);

                }
                else {
                    sdkProxy.sendErrorMessage(
                            errorNotification,
                            message,
                            body,
                            type);
                }

            }
        });
    }

    private void sendError(final String errorNotification, final String message, final Object body, final String type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy sdkProxy = getSdkProxy();
                sdkProxy.sendErrorMessage(
                        errorNotification,
                        message,
                        body,
                        type);
            }
        });
    }

    /**
     * Unlike the posting overloads, this runs on the calling thread, so it must be called from the
     * main thread.
     */
    private void sendError(final String errorNotification, final String errorResponse, final String type) {
        SdkProxy sdkProxy = getSdkProxy();
        sdkProxy.sendErrorMessage(
                errorNotification,
                errorResponse,
                null,
                type);
    }


    /**
     * Runs on the calling thread. Transition and type come from the call only when it is a
     * NetworkRetryCall.
     */
    private void sendError(final String errorNotification, final HttpCall call, final String message, final Object body, final String type) {
        SdkProxy sdkProxy = getSdkProxy();
        if(call instanceof  NetworkRetryCall) {
            NetworkRetryCall retryCall = (NetworkRetryCall)call;
            sdkProxy.sendErrorMessage(
                    errorNotification,
                    message,
                    body,
                    retryCall.failureTransitionFromLastErrorMessage(),
                    retryCall.failureTypeFromLastErrorMessage(),
                    type);
        }
        else {
            sdkProxy.sendErrorMessage(
                    errorNotification,
                    message,
                    body,
                    type);
        }
    }

    @Override
    public void sendActivationCode(final PhoneNo activatePhoneNumber) {
        // A null phone number throws NullPointerException with message "phoneNumber" before any
        // request is built.
        Preconditions.checkNotNull(activatePhoneNumber, "phoneNumber");

        // No retry interceptor is used and the call is not built through buildNewCall, so these
        // callbacks do not unregister anything from networkRetryModule.
        final OkHttpClient.Builder builder = baseBuilderClient();
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder()
                .addPathSegment("user")
                .addPathSegment("send_activation_token.json");
        FormBody formBody = new FormBody.Builder()
                .add("phone_number", activatePhoneNumber.getNumber())
                .build();
        Request okRequest = new Request.Builder()
                .url(build.build())
                .post(formBody).build();
        final Call call = okHttpClient.newCall(okRequest);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException message is passed on; this overload posts the error to the main
                // thread.
                sendError("SdkSendActivationCodeInLoginFlowError", e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                ResponseBody responseBody = response.body();

                String jsonData = responseBody.string();

                final Map<String, Object> json = jsonToMap(jsonData);


                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            if (response.isSuccessful()) {
                                // Server time is updated only from a successful response.
                                updateServerTime(json, false);
                                getFacade().sendNotification("ApiActivationTokenSent", activatePhoneNumber);
                            }
                            else {
                                Map<String, Object> metaMap = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaMap, "code");
                                // Code 400.0012 is reported as an invalid phone number before the
                                // mandatory-update check. All other codes go through that check.
                                if(code != null && code.equalsIgnoreCase("400.0012")) {
                                    sendError(
                                            "SdkSendActivationCodeInLoginFlowError",
                                            response,
                                            null,
                                            "SdkSendActivationCodeInvalidPhoneNumberErrorType");
                                }
                                else {
                                    if(mandatoryAppUpdate(json)) return;
                                    sendError("SdkSendActivationCodeInLoginFlowError", response);
                                }

                            }
                    }
                });

            }
        });
    }

    @Override
    public void activateUser(final ActivationData activationData) {
        // getPhoneNumber() is dereferenced before the check, so a null PhoneNo throws
        // NullPointerException. An empty number or code throws IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(activationData.getPhoneNumber().getNumber()), "phoneNumber");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(activationData.getActivationCode()), "activationCode");

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Default);
        final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder()
                .addPathSegment("user")
                .addPathSegment("activate.json");
        FormBody formBody = new FormBody.Builder()
                .add("phone_number", activationData.getPhoneNumber().getNumber())
                .add("activation_token", activationData.getActivationCode())
                .build();
        Request okRequest = new Request.Builder()
                .url(build.build())
                .post(formBody).build();
        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);

                ResponseBody responseBody = response.body();

                String jsonData = responseBody.string();

                final Map<String, Object> json = jsonToMap(jsonData);


                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            if (response.isSuccessful()) {

                                // Token and user must be stored before credentials.getUser() is
                                // read and attached to activationData.
                                parseXTokenAndUser(json);
                                User user = credentials.getUser();

                                activationData.setUser(user);
                                ImmutableMap<String, String> extraParameters = getExtraParametersMap(json);
                                // Copies the flag as the string "true" or "false", not a Boolean.
                                activationData.setExtraParameter("shouldForceGroupCreation", extraParameters.get("shouldForceGroupCreation"));

                                getFacade().sendNotification("ApiUserActivateResult", activationData);
                            }
                            else {

                                // A null or empty body skips the meta code lookup and goes
                                // straight to the mandatory-update check.
                                if(null != json && json.size() > 0) {
                                    Map<String, Object> metaMap = StructContentUtil.getMap(json, "meta");
                                    String code = StructContentUtil.getString(metaMap, "code");
                                    // Bad token on activation process
                                    if(code != null && code.equalsIgnoreCase("401.0008")) {
                                        sendError("SdkActivateCodeInLoginFlowError", response, retryInterceptor, null, "SdkActivateCodeErrorType");
                                    }
                                    else {
                                        if(mandatoryAppUpdate(json)) return;
                                        sendError("SdkActivateCodeInLoginFlowError", retryInterceptor, response);
                                    }
                                }
                                else {
                                    if(mandatoryAppUpdate(json)) return;
                                    sendError("SdkActivateCodeInLoginFlowError", retryInterceptor, response);
                                }

                            }
                    }
                });

            }
        });
    }

    @Override
    public void updatePushesInfoForUser(User user) {
        // Without an xToken no request is sent and no failure is reported.
        if(!Strings.isNullOrEmpty(credentials.getXToken())) {

            final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateUserPushes);
            final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            HttpUrl.Builder build = baseUrlBuilder()
                    .addPathSegment("user")
                    .addPathSegment("update.json");

            FormBody.Builder formBody = baseFormBodyWithToken();
            user.addFormBody(formBody);

            Request okRequest = new Request.Builder()
                    .url(build.build())
                    .post(formBody.build()).build();
            final Call call = buildNewCall(okHttpClient, okRequest);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    networkRetryModule.unregisterRetryCall(call);

                    // Both a network failure and a non-successful response mark the session as
                    // having a failed related API call.
                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    networkRetryModule.unregisterRetryCall(call);

                    if (!response.isSuccessful()) {
                        getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                    }

                }
            });

        }
    }

    @Override
    public void updateUserFromActivationData(ActivationData activationData) {
        // Unlike updateUser(User), this passes the activation extra parameters and true as the
        // third argument.
        updateUser(new User(activationData), activationData.getExtraParameters(), true);
    }

    @Override
    public void updateUser(User user) {
        updateUser(user, null, false);
    }

}
