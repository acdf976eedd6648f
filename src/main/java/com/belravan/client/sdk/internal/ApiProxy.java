package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.MandatoryUpdateData;
import com.belravan.client.sdk.dataobjects.SdkConfigurationData;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.network.util.DefaultHeaderInterceptor;
import com.belravan.client.sdk.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;
import se.akerfeldt.okhttp.signpost.SigningInterceptor;

public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {

    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(boolean mandatoryUpdateInProgress);
    }

    public interface LoginCallback {
        void onSuccess(ImmutableMap<String, Object> responseParameters);

        void onFailure(Map<String, Object> responseParameters, final Response response, RetryInterceptor interceptor);
    }

    private Logger logger = new Logger(this);
    private static ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Written from OkHttp callback threads and read from any thread. It stays null until the first
     * server_time is parsed.
     */
    private final AtomicReference<Duration> timeDelta = new AtomicReference<Duration>();
    /**
     * Callbacks run on OkHttp threads; work that must happen on the main thread is posted here.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ApiConfiguration configuration;
    private final CredentialsStore credentials;
    // ------- API Client -----------------
    private Gson mGson;
    private OkHttpClient httpClient;

    NetworkRetryModule networkRetryModule;
    private ApiUtil sessionUtil;
    public ApiProxy(ApiConfiguration apiConfiguration, Executor executor, CredentialsStore credentialsStore, SdkConfigurationData sdkConfigurationData) {
        super("ApiProxy");
        this.configuration = apiConfiguration;
        this.credentials = credentialsStore;
        networkRetryModule = new NetworkRetryModule();
        // An empty URL, key or secret throws IllegalArgumentException. A null one throws
        // NullPointerException from length().
        Preconditions.checkArgument(apiConfiguration.getApiBaseURLString().length() > 0);
        Preconditions.checkArgument(apiConfiguration.getApplicationKey().length() > 0);
        Preconditions.checkArgument(apiConfiguration.getApplicationSecret().length() > 0);
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(apiConfiguration.getApplicationKey(), apiConfiguration.getApplicationSecret());
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                HttpLoggingInterceptor.Logger.DEFAULT.log(redactQueryTokens(message));
            }
        });
        // BASIC logs the request line including the query string, which is why the logger above
        // masks the tokens.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Application interceptors run in the order they are added. Headers are set first. Logging
        // then sees the request before it is signed. Signing runs last, so it covers the final URL
        // and form parameters.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new DefaultHeaderInterceptor(sdkConfigurationData))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new SigningInterceptor(consumer))
                .build();
        mGson = new Gson();
        sessionUtil = new ApiUtil(apiConfiguration.getApiBaseURLString(), executor, httpClient);
    }

    private static String redactQueryTokens(String message) {
        if (message == null) {
            return null;
        }
        // Only values of x_token and session_id are masked, up to the next '&' or whitespace. For
        // example, "?x_token=abc&a=1" becomes "?x_token=***&a=1".
        return message.replaceAll("(x_token|session_id)=[^&\\s]*", "$1=***");
    }

    // - Base URL

    private OkHttpClient.Builder baseBuilderClient() {
        return httpClient.newBuilder();
    }

    /**
     * The derived client shares the base client's pool and interceptors. The retry interceptor is
     * appended after them, so it receives a request that is already signed. Read and write
     * timeouts are per request, while the connect timeout spans the policy's whole retry time.
     */
    private OkHttpClient.Builder baseBuilderClient(RetryInterceptor interceptor) {
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.addInterceptor(interceptor);
        builder.readTimeout(interceptor.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
        builder.connectTimeout(interceptor.getTotalTimeUntilCompletion(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(interceptor.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
        return builder;
    }

    private RetryInterceptor buildInterceptor(NetworkRetryPolicy.PolicyType policyType) {
        NetworkRetryPolicy retryPolicy = this.networkRetryModule.retryPolicyByType(policyType);
        return new RetryInterceptor(retryPolicy);
    }

    private HttpUrl.Builder baseUrlBuilder() {
        // The configured URL strings must parse as http or https URLs. Otherwise HttpUrl.parse
        // returns null and newBuilder fails.
        HttpUrl url = HttpUrl.parse(this.configuration.getApiBaseURLString());
        return url.newBuilder();
    }

    private HttpUrl.Builder baseRtuUrlBuilder() {
        HttpUrl url = HttpUrl.parse(this.configuration.getRtuBaseURLString());
        return url.newBuilder();
    }

    private HttpUrl.Builder baseBalancerUrlBuilder() {
        HttpUrl url = HttpUrl.parse(this.configuration.getBalancerBaseURLString());
        return url.newBuilder();
    }

    /**
     * Every call made here is tracked, so cancelRetriableCalls can cancel it. Each callback must
     * unregister its call in both onFailure and onResponse.
     */
    private Call buildNewCall(OkHttpClient client, Request request) {
        Call call = client.newCall(request);
        this.networkRetryModule.registerRetryCall(call);
        return call;
    }

    // ------------------------ Basic overwriting ------------------------------

    @Override
    public void onRemove() {
        super.onRemove();
    }

    private final AtomicBoolean retryAuthAccessInProcess = new AtomicBoolean(false);

    /**
     * Only meta code 401.0004 triggers a relogin. The stored x_token and user are cleared before
     * logging in again. The listener is called with true on a successful relogin or when no
     * relogin is needed. It is never called when the relogin fails.
     */
    final void unauthorizedAccess(Map<String, Object> parameters, final AuthAccessCheckListener listener) {
        if (checkErrorForUnauthorizedAccessWithMessage(parameters)) {
            // Handling 401.0004 - invalid x_token
            retryAuthAccessInProcess.set(true);
            final String detailedMessage = "Unauthorized access - invalid x_token";
            credentials.clearXTokenAndUser();
            execWithLoginIfNeeded(new LoginCallback() {
                @Override
                public void onSuccess(ImmutableMap<String, Object> responseParameters) {
                    retryAuthAccessInProcess.set(false);
                    logger.d("-Relogin after Unauthorized access has been successful");
                    logger.e(detailedMessage, new Throwable("Unauthorized access"));
                    if (listener != null) {
                        listener.onAuthAccessCheckCompleted(true);
                    }
                }

                @Override
                public void onFailure(Map<String, Object> responseParameters, Response response, RetryInterceptor interceptor) {
                    {
                        retryAuthAccessInProcess.set(false);
                        logger.e("-Couldn't relogin after Unauthorized access - " + response.message() + " \n with response on retry : " + response.code());
                        logger.e(detailedMessage, new Throwable("Unauthorized access"));
                        sendError("SdkUserInternalLogInError", response, interceptor, null, "SdkUserLoggedInTypeRegular");
                    }
                }
            }, NetworkRetryPolicy.PolicyType.Default);
        } else if (listener != null) {
            listener.onAuthAccessCheckCompleted(true);
        }
    }

    /**
     * Returns true only for meta code 412.0000. The notification is posted to the main looper, so
     * forceApplicationUpdate runs on the calling thread before the notification is delivered.
     */
    final boolean mandatoryAppUpdate(Map<String, Object> params) {
        MandatoryUpdateData updateData = checkErrorForMandatoryAppUpdateWithMessage(params);
        boolean mandatoryUpdateInProgress = false;
        if (updateData != null) {
            mandatoryUpdateInProgress = true;
            final MandatoryUpdateData finalData = updateData;
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendNotification("SdkForceAvailableMandatoryUpdate", finalData);
                }
            });
            getSessionProxy().forceApplicationUpdate();
        }
        return mandatoryUpdateInProgress;
    }

    private HandleConnectDisconnectProxy getHandleConnectDisconnectProxy() {
        return (HandleConnectDisconnectProxy) this.getFacade().retrieveProxy("HandleConnectDisconnectProxy");
    }

    // ========== Proxies ==========

    final SdkProxy getSdkProxy() {
        return (SdkProxy) this.getFacade().retrieveProxy("SdkProxy");
    }

    private SessionProxy getSessionProxy() {
        return (SessionProxy) this.getFacade().retrieveProxy("SessionProxy");
    }

    // ========== Session ==========

    private Session getCurrentSession() {
        return getSessionProxy().getSession();
    }

    // ========== Authentication required ==========

    @Override
    public void clearCredentials() {
        credentials.clearAll();
    }

    @Override
    public boolean hasShortTermCredentials() {
        boolean hasCredentials = false;
        String xToken = credentials.getXToken();
        if (!Strings.isNullOrEmpty(xToken)) {
            hasCredentials = true;
        }
        return hasCredentials;
    }

    @Override
    public boolean isLoggedIn() {
        boolean loggedIn = false;
        User loggedUser = credentials.getUser();
        if (loggedUser != null && !Strings.isNullOrEmpty(credentials.getPassword())
                && !Strings.isNullOrEmpty(credentials.getXToken())) {
            loggedIn = true;
        }
        return loggedIn;
    }

    @Override
    public User getLoggedInUser() {
        return credentials.getUser();
    }

    @Override
    public String getLoggedInUsersToken() {
        String xToken = credentials.getXToken();
        return xToken;
    }

    /**
     * When there is no token, no parameter is added; the request goes out without x_token.
     */
    private void addToken(HttpUrl.Builder builder) {
        final String xToken = credentials.getXToken();
        if (!Strings.isNullOrEmpty(xToken)) {
            builder.addQueryParameter("x_token", xToken);
        }
    }

    private void addTokenAndSession(HttpUrl.Builder builder) {
        addToken(builder);
        final Session session = getCurrentSession();
        if (session != null && !Strings.isNullOrEmpty(session.getIdentifier())) {
            builder.addQueryParameter("session_id", session.getIdentifier());
        }
    }

    /**
     * Returns null when there is no x_token, so callers must handle a null builder.
     */
    private FormBody.Builder baseFormBodyWithToken() {
        FormBody.Builder builder;
        String xToken = credentials.getXToken();
        if (Strings.isNullOrEmpty(xToken)) {
            builder = null;
        } else {
            builder = new FormBody.Builder().add("x_token", xToken);
        }
        return builder;
    }

    private MultipartBody.Builder baseMultipartBodyWithToken() {
        MultipartBody.Builder builder;
        String xToken = credentials.getXToken();
        if (Strings.isNullOrEmpty(xToken)) {
            builder = null;
        } else {
            builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("x_token", xToken);
        }
        return builder;

    }

    /**
     * session_id is added only when a session with a non-empty identifier exists. Without a token
     * the result is still null.
     */
    private FormBody.Builder baseFormBodyWithTokenAndSessionId() {
        FormBody.Builder builder = this.baseFormBodyWithToken();
        if (builder == null) {
            builder = null;
        } else {
            final Session session = getCurrentSession();
            if (session != null && !Strings.isNullOrEmpty(session.getIdentifier())) {
                builder = builder.add("session_id", session.getIdentifier());
            }
        }
        return builder;
    }

    /**
     * Same rules as the form variant: null without a token, and session_id only when the session
     * has an identifier.
     */
    private MultipartBody.Builder baseMultipartBodyWithTokenAndSessionId() {
        MultipartBody.Builder builder = this.baseMultipartBodyWithToken();
        if (builder == null) {
            builder = null;
        } else {
            final Session session = getCurrentSession();
            if (session != null && !Strings.isNullOrEmpty(session.getIdentifier())) {
                builder = builder.addFormDataPart("session_id", session.getIdentifier());
            }
        }

        return builder;
    }


    public NetworkRetryModule getNetworkRetryModule() {
        return this.networkRetryModule;
    }

    @Override
    public void cancelRetriableCalls() {
        networkRetryModule.cancelRetryCalls();
    }

    // ========== Session Management ==========

    private void parseXTokenAndUser(Map<String, Object> responseObject) {
        // The delta must be set before secondsUntilExpirationForOnServerExpirationDate is called
        // below, because that goes through serverTime(), which throws while the delta is null.
        updateServerTime(responseObject, false);
        Map<String, Object> responseResult = StructContentUtil.getMap(responseObject, "response");
        final Map<String, Object> authToken = StructContentUtil.getMap(responseResult, "auth_token");
        final String xToken = StructContentUtil.getString(authToken, "token");
        final String expiresAt = StructContentUtil.getString(authToken, "expires_at");
        final DateTime expiresAtDate = ApiConfiguration.parseServerSpecifiedDateTimeIso(expiresAt);
        // A token that is already expired is only reported; it is still stored below.
        if (secondsUntilExpirationForOnServerExpirationDate(expiresAtDate) < 0) {
            System.err.println("Just received xToken shouldn't be already expired - date " + expiresAtDate);
        }
        User loggedInUser = User.from(StructContentUtil.getMap(responseResult, "user"));
        credentials.setXTokenAndUser(xToken, expiresAtDate, loggedInUser);
    }

    private boolean checkErrorForUnauthorizedAccessWithMessage(Map<String, Object> responseObject) {
        boolean unauthorizedAccess = false;
        // Handling any error - investigating unauthorized access when available
        if (responseObject != null && responseObject.size() > 0) {
            final Map<String, Object> metaData = StructContentUtil.getMap(responseObject,  "meta");
            final String errorType = StructContentUtil.getString(metaData,  "code");
            // Check for 401.0004 - invalid x_token
            unauthorizedAccess = errorType.equalsIgnoreCase("401.0004");
        }
        return unauthorizedAccess;
    }

    private MandatoryUpdateData checkErrorForMandatoryAppUpdateWithMessage(Map<String, Object> responseObject) {
        MandatoryUpdateData updateData = null;
        // Handling any error - investigating mandatory app update when available
        if (responseObject != null && responseObject.size() > 0) {
            final Map<String, Object> metaData = StructContentUtil.getMap(responseObject,  "meta");
            final String errorType = StructContentUtil.getString(metaData,  "code");
            // Check for 412.0000 - mandatory app update
            boolean isMandatoryUpdate = errorType.equalsIgnoreCase("412.0000");
            if (isMandatoryUpdate) {
                String message = null;
                MandatoryUpdateData.MandatoryUpdateType updateType = MandatoryUpdateData.MandatoryUpdateType.MANDATORY_UPDATE_NOT_DEFINED;
                String urlString = null;
                // "extra" is read from the top-level response, not from "meta". When it is absent,
                // the update type stays MANDATORY_UPDATE_NOT_DEFINED and the message and link are
                // null.
                final Map<String, Object> metaExtras = StructContentUtil.getMap(responseObject,  "extra");
                if (metaExtras != null && metaExtras.size() > 0) {
                    Map<String, Object> forcedUpdateExtras =  StructContentUtil.getMap(metaExtras,  "forced_update");
                    if (forcedUpdateExtras != null && forcedUpdateExtras.size() > 0) {
                        message =  StructContentUtil.getString(forcedUpdateExtras,  "message");
                        String typeString =  StructContentUtil.getString(forcedUpdateExtras,  "type");
                        if (!Strings.isNullOrEmpty(typeString)) {
                            updateType = MandatoryUpdateData.MandatoryUpdateType.getEnum(typeString);
                        }
                        urlString =  StructContentUtil.getString(forcedUpdateExtras,  "bud_download_link");
                    }
                }
                updateData = new MandatoryUpdateData(updateType, message, urlString);
            }
        }
        return updateData;
    }

    // ========== Server time ==========

    @Override
    public DateTime serverTime() {
        final Duration delta = this.timeDelta.get();
        if (delta != null) {
            // Subtracting the delta maps device time back to server time. For example, with a
            // delta of +5 s and a device clock at 12:10:05, this returns 12:10:00.
            return DateTime.now(DateTimeZone.UTC).minus(delta);
        }
        // timeDelta stays null until a response with meta.server_time has been parsed, so calling
        // this earlier throws.
        throw new RuntimeException("Method can be called only after login/user activation");
    }

    /**
     * Returns the previous delta when this response carries a parsable meta.server_time, and the
     * unchanged current delta otherwise. A missing or malformed server_time is swallowed and
     * leaves the delta as it was.
     */
    private Duration getAndUpdateTimeDelta(Map<String, Object> responseObject) {
        final Map<String, Object> metaObject = StructContentUtil.getMap(responseObject, "meta");
        if (metaObject != null && metaObject.size() > 0) {
            // Force use of UTC
            final DateTime deviceTime = DateTime.now(DateTimeZone.UTC);
            DateTime serverDateTime = null;
            try {
                final String serverTimeISOFormat = StructContentUtil.getString(metaObject,  "server_time");
                serverDateTime = ApiConfiguration.parseServerSpecifiedDateTimeIso(serverTimeISOFormat);
            } catch (Exception ex) {
            }
            if (serverDateTime != null) {
                // Keep track of the old value
                final Duration oldDelta = this.timeDelta.get();
                // Update & sync values
                this.timeDelta.set(new Duration(serverDateTime, deviceTime));
                return oldDelta;
            }
        }
        return this.timeDelta.get();
    }

    final void updateServerTime(Map<String, Object> responseObject, boolean checkForSessionExpirationFix) {
        // Update server time
        final Duration oldDeltaTime = getAndUpdateTimeDelta(responseObject);
        // The session expiration fix runs only when the caller asks for it, the delta changed, and
        // a user is fully logged in.
        if ((checkForSessionExpirationFix) &&
                ((oldDeltaTime == null && this.timeDelta.get() != null) || (oldDeltaTime != null && !oldDeltaTime.equals(this.timeDelta.get())))) {
            // Delta time changed
            if (isLoggedIn()) {
                // Fix session expiration time
                getSessionProxy().triggerSessionExpirationTimeFix();
            }
        }
    }

    private Session updateSession(Map<String, Object> responseObject) {
        Map<String, Object> currentSessionObject = StructContentUtil.getMap(responseObject, "session");
        if (currentSessionObject != null && currentSessionObject.size() > 0) {
            Session currentSession = Session.from(currentSessionObject);
            if (currentSession != null) {
                getSessionProxy().updateWithSession(currentSession);
                return currentSession;
            }
        }
        return null;
    }

    private Session updateServerTimeAndSession(Map<String, Object> responseObject) {
        // Update server time
        Duration oldDeltaTime = getAndUpdateTimeDelta(responseObject);
        // Check if time delta changed while the user is logged in
        boolean checkSessionExpiration = false;
        // The return value is the delta from before this response, so comparing it with the
        // current value detects a change. A first-ever delta (null to non-null) also counts as a
        // change.
        if ((oldDeltaTime == null && this.timeDelta.get() != null) || (oldDeltaTime != null && !oldDeltaTime.equals(this.timeDelta.get()))) {
            // Delta time changed
            if (isLoggedIn()) {
                checkSessionExpiration = true;
            }
        }

        Map<String, Object> responseResult = StructContentUtil.getMap(responseObject, "response");
        // The session is read from the "response" sub-map. The expiration fix is triggered only
        // when no session came back; otherwise updateWithSession receives the server's session
        // instead.
        Session currentSession = this.updateSession(responseResult);
        if (currentSession == null) {
            if (checkSessionExpiration) {
                getSessionProxy().triggerSessionExpirationTimeFix();
            }
        }
        return currentSession;
    }

    // Time related
    @Override
    public int intervalFixedForLocalTimeWithServerDate(DateTime serverDateTime) {
        final Duration delta = this.timeDelta.get();
        // Adding the delta turns a server timestamp into device time. The result is whole epoch
        // seconds, so a server time of 1000 s with a delta of +5 s gives 1005.
        final DateTime originalDate = serverDateTime.plus(delta);
        long seconds = (originalDate.getMillis()) / 1000;
        return Math.round(seconds);
    }

    @Override
    public int secondsUntilExpirationForOnServerExpirationDate(DateTime onServerExpirationDate) {
        // The result is negative once the date has passed. For example, an expiry of 12:30:00 with
        // a server time of 12:00:00 gives 1800.
        final long seconds = (onServerExpirationDate.getMillis() - serverTime().getMillis()) / 1000;
        return Math.round(seconds);
    }

    // ========== Configurations ==========

    @Override
    public void loadSettingsForAppVersion(String appVersion) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(appVersion), "loadSettingsForAppVersion - app version cannot be null or empty");

        // Settings loading uses the InitializationModule retry policy rather than Default.
        RetryInterceptor interceptor =  buildInterceptor(NetworkRetryPolicy.PolicyType.InitializationModule);
        OkHttpClient.Builder builder = baseBuilderClient(interceptor);
        final OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder();
        urlBuilder.addPathSegment("settings");
        urlBuilder.addPathSegment("get.json");
        urlBuilder.addQueryParameter("version", appVersion);
        urlBuilder.addQueryParameter("platform", User.PlatformType.android.toString());

        Request okRequest = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
                sendError("ApiServerConfigurationsLoadingError", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                // The body is read before the status check because error responses also carry the
                // meta code that mandatoryAppUpdate inspects.
                String jsonData = response.body().string();
                final Map<String, Object> responseObject = jsonToMap(jsonData);
                if (response.isSuccessful()) { //  response code in [200, 300)
                    // Update server time
                    updateServerTime(responseObject, false);
                    // Set result object processing
                    Map<String, Object> responseResult = StructContentUtil.getMap(responseObject, "response");
                    final Map<String, Object> settings = StructContentUtil.getMap(responseResult, "settings");
                    if (settings != null && !settings.isEmpty()) {
                        // The database update is posted to the main thread. It may therefore run
                        // after the retry policies below and after the loaded notification.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainDatabaseProxy mainDatabaseProxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                                mainDatabaseProxy.setupServerConfigurations(settings);
                            }
                        });
                        // setup retry policies
                        List<Map<String, Object>> apiRetryPolicies = StructContentUtil.getListOfMaps(settings, "api_retry_policies");
                        if (apiRetryPolicies != null && apiRetryPolicies.size() > 0) {
                            Map<String, NetworkRetryPolicy> resultPolicies = new HashMap<>();
                            // Entries without a policy_name, or that NetworkRetryPolicy.from
                            // rejects, are dropped. A repeated name keeps the last entry.
                            for (Map<String, Object> policyDict : apiRetryPolicies) {
                                final String policyName = StructContentUtil.getString(policyDict, "policy_name");
                                if (!Strings.isNullOrEmpty(policyName)) {
                                    final NetworkRetryPolicy networkRetryPolicy = NetworkRetryPolicy.from(policyDict);
                                    if (networkRetryPolicy != null) {
                                        resultPolicies.put(policyName, networkRetryPolicy);
                                    }
                                }
                            }
                            networkRetryModule.setupPoliciesFromSettings(resultPolicies);
                        }
                        Map<String, Object> apiTimeouts = StructContentUtil.getMap(settings, "media_retry_policy");
                        if (apiTimeouts != null && apiTimeouts.size() > 0) {
                            try {
                                // Update media connect timeouts
                                List<String> connectTimeouts = StructContentUtil.getListOfStrings(apiTimeouts, "connect_timeouts");
                                if (connectTimeouts != null && connectTimeouts.size() > 0) {
                                    List<Float> resultList = new ArrayList<>();
                                    // One unparsable entry throws out of this loop to the catch
                                    // below, so none of the connect timeouts are applied.
                                    for (Object timeoutObject : connectTimeouts) {
                                        String timeoutString = timeoutObject.toString();
                                        if (!Strings.isNullOrEmpty(timeoutString)) {
                                            resultList.add(Float.parseFloat(timeoutString));
                                        }
                                    }
                                    if (resultList.size() > 0) {
                                        getSdkProxy().getGroupsStateMachine().setMediaConnectTimeouts(resultList);
                                    }
                                }
                            } catch (NumberFormatException nfEx) {

                            }
                            // This uses a separate try, so a bad timeout list does not prevent the
                            // total time from being applied, and the reverse.
                            try {
                                Object totalTimeObject = StructContentUtil.getAbstractObject(apiTimeouts, "retries_total_time");
                                if (totalTimeObject != null) {
                                    getSdkProxy().getGroupsStateMachine().setMediaConnectRetriesTotalTime(Float.parseFloat(totalTimeObject.toString()));
                                }
                            } catch (NumberFormatException nfEx) {

                            }
                        }
                    }
                    // The notification is sent on every 2xx response, even when settings are
                    // missing or empty.
                    sendNotification("ApiServerConfigurationsLoaded");
                } else {
                    // A 412.0000 mandatory-update response replaces the loading error, so only one
                    // of the two is reported.
                    if (!mandatoryAppUpdate(responseObject)) {
                        sendError("ApiServerConfigurationsLoadingError", interceptor, response);
                    }
                }
            }
        });
    }
}
