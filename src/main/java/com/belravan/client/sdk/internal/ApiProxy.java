/*
 * Acts as the SDK's REST gateway. Its request methods build an OkHttp request against the API,
 * real-time or balancer base URL, attach the stored x_token and, where needed, the current session
 * id, send it, and turn the JSON reply into facade notifications, proxy updates, listener calls or
 * error messages. Replies pass through jsonToMap, then updateServerTime or
 * updateServerTimeAndSession keep the shared server-clock delta and session in step before results
 * are parsed. Failed replies follow a ladder: specific meta codes, then mandatoryAppUpdate, then
 * unauthorizedAccess, which may log in again. Credentials, timeDelta and networkRetryModule are
 * shared by every call.
 */
package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.MandatoryUpdateData;
import com.belravan.client.sdk.dataobjects.SdkConfigurationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SdkNotificationBody;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.group.BalancerInfo;
import com.belravan.client.sdk.dataobjects.group.ChatMedia;
import com.belravan.client.sdk.dataobjects.group.EditGroup;
import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.FailedToAddGroupInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupPhotoToUpload;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.ListItemsPaginatedResult;
import com.belravan.client.sdk.dataobjects.group.ListItemsResult;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.OnlineUserSessionInfo;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.group.SharedPhoto;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneNo;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneResult;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.session.GroupsListLoadInfo;
import com.belravan.client.sdk.dataobjects.session.RealTimeChannel;
import com.belravan.client.sdk.dataobjects.session.RealTimeUpdate;
import com.belravan.client.sdk.dataobjects.session.Session;
import com.belravan.client.sdk.dataobjects.user.FailedToAddUserInfo;
import com.belravan.client.sdk.dataobjects.user.PendingUser;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.UpdateUserPicture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.modules.SearchModule;
import com.belravan.client.sdk.internal.modules.chat.ChatMediaProxy;
import com.belravan.client.sdk.internal.modules.chat.GroupMediaToUpload;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryCall;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.internal.session.SessionProxy;
import com.belravan.client.sdk.model.GeneralResponse;
import com.belravan.client.sdk.model.media.UploadMediaResponse;
import com.belravan.client.sdk.network.util.CountingFileRequestBody;
import com.belravan.client.sdk.network.util.DefaultHeaderInterceptor;
import com.belravan.client.sdk.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import info.quavinia.base.net.httpclient.HttpCall;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;
import se.akerfeldt.okhttp.signpost.SigningInterceptor;

import co.pridania.budrtcclient.BudRTCICEServer;

/**
 * Lives in the PureMVC facade. Every other proxy it talks to (SdkProxy, SessionProxy,
 * MainDatabaseProxy, ConfigurationsProxy, SharePhotosProxy, ChatMediaProxy, MediaProxy,
 * HandleConnectDisconnectProxy) is fetched by its registration name on each use and cast to its
 * type, so those names and types must match what the facade holds. OkHttp callbacks run on
 * background threads. Work meant for the main thread is posted through mainHandler or a fresh
 * main-looper Handler. Some state changes still happen directly on the callback thread, and the
 * comments on each method say which.
 */
public class ApiProxy extends Proxy implements IApiProxy, SdkInternalNotifications, SdkExternalNotifications {

    /**
     * Called by unauthorizedAccess, and in the code shown only ever with true. That happens either
     * because the reply was not a 401.0004, or because the re-login that followed one succeeded.
     * When the re-login fails, the listener is not called at all. Callbacks therefore treat true
     * as "carry on with the normal failure handling".
     */
    public interface AuthAccessCheckListener {
        void onAuthAccessCheckCompleted(boolean accessAuthorized);
    }

    /**
     * Receives the outcome of execWithLogin. On success the map holds "userParameter" and, after a
     * network login, "extraParameters". It can be null when a token was cached but no user was
     * stored. On failure it gets the parsed body (null if the body was not a JSON object), the raw
     * Response, and the request's RetryInterceptor, so error types can be derived from the retry
     * state.
     */
    public interface LoginCallback {
        void onSuccess(ImmutableMap<String, Object> responseParameters);

        void onFailure(Map<String, Object> responseParameters, final Response response, RetryInterceptor interceptor);
    }

    private Logger logger = new Logger(this);
    /**
     * One Jackson mapper shared by the whole class. It turns settings maps, the channel list for
     * real-time listening and the photo view arguments into JSON strings that are then sent as
     * single form fields.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Holds the device clock minus the server clock. It is refreshed from meta.server_time of each
     * parsed response and stays null until the first response that carries a server time.
     * serverTime() subtracts it from the device clock. Example: the device reads 12:00:05 while
     * the server reports 12:00:00, so the delta is +5 s; at device time 12:10:05, serverTime()
     * gives 12:10:00.
     */
    private final AtomicReference<Duration> timeDelta = new AtomicReference<Duration>();
    /**
     * Posts Runnables to the Android main thread. OkHttp delivers callbacks on its dispatcher
     * threads, so notifications and proxy calls meant for the main thread are wrapped in this
     * handler's post.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ApiConfiguration configuration;
    /**
     * Stores the phone number, password, x_token with its expiry, and the logged-in user. The
     * token and session helpers below read it on every call, so a token cleared by
     * unauthorizedAccess affects the very next request that is built.
     */
    private final CredentialsStore credentials;
    // ------- API Client -----------------
    Gson mGson;
    /**
     * Base client with the default-header, logging and OAuth-signing interceptors. Per-request
     * clients are derived from it with newBuilder(), which keeps those interceptors and shares the
     * connection pool and dispatcher. Only uploadMedia uses it directly.
     */
    private OkHttpClient httpClient;

    /**
     * Supplies retry policies by type and keeps the in-flight calls handed to it by buildNewCall
     * and connectOrDisconnect, so cancelRetriableCalls can reach them. The callbacks unregister
     * their call in both onFailure and onResponse.
     */
    NetworkRetryModule networkRetryModule;
    /**
     * Builds the connect and disconnect calls used by connectOrDisconnect. It is given the same
     * API base URL, executor and base client as this proxy.
     */
    private ApiUtil sessionUtil;
    /**
     * Fails with IllegalArgumentException when the API base URL, the application key or the secret
     * is empty. It then builds the shared client. Application interceptors run in the order they
     * are added: default headers first, then logging, then OAuth signing with the application key
     * and secret. The signer therefore sees the request after the default headers have been set.
     */
    public ApiProxy(ApiConfiguration apiConfiguration, Executor executor, CredentialsStore credentialsStore, SdkConfigurationData sdkConfigurationData) {
        super("ApiProxy");
        this.configuration = apiConfiguration;
        this.credentials = credentialsStore;
        networkRetryModule = new NetworkRetryModule();
        Preconditions.checkArgument(apiConfiguration.getApiBaseURLString().length() > 0);
        Preconditions.checkArgument(apiConfiguration.getApplicationKey().length() > 0);
        Preconditions.checkArgument(apiConfiguration.getApplicationSecret().length() > 0);
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(apiConfiguration.getApplicationKey(), apiConfiguration.getApplicationSecret());
        // Every log line passes through redactQueryTokens before the default OkHttp logger prints
        // it. At BASIC level the logged request line includes the full URL, and GET requests built
        // with addToken or addTokenAndSession carry x_token and session_id there.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                HttpLoggingInterceptor.Logger.DEFAULT.log(redactQueryTokens(message));
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // The 30 s connect timeout holds for calls made on this client or on builders from
        // baseBuilderClient(). baseBuilderClient(RetryInterceptor) overrides it with the policy's
        // total time.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new DefaultHeaderInterceptor(sdkConfigurationData))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new SigningInterceptor(consumer))
                .build();
        mGson = new Gson();
        sessionUtil = new ApiUtil(apiConfiguration.getApiBaseURLString(), executor, httpClient);
    }

    /**
     * Replaces the value of each x_token or session_id parameter, up to the next "&" or
     * whitespace, with "***". Example: "GET
     * /user/groups.json?limit=20&x_token=abc123&session_id=s9 h2" becomes "GET
     * /user/groups.json?limit=20&x_token=***&session_id=*** h2". A null message is returned
     * unchanged.
     */
    private static String redactQueryTokens(String message) {
        if (message == null) {
            return null;
        }
        return message.replaceAll("(x_token|session_id)=[^&\\s]*", "$1=***");
    }

    // - Base URL

    private OkHttpClient.Builder baseBuilderClient() {
        // Gives a fresh builder with the shared interceptors and no retry interceptor. The
        // fire-and-forget requests below use it: pushes, join, answer to a join request,
        // activation code, session end and the one-on-one lookup.
        return httpClient.newBuilder();
    }

    /**
     * Derives a per-request client with the RetryInterceptor added after the shared interceptors.
     * Read and write timeouts equal the policy's per-attempt timeout. The connect timeout is set
     * to the policy's total time until completion, both in milliseconds. Example: 10000 ms per
     * request and 30000 ms total give 10 s read and write timeouts and a 30 s connect timeout.
     */
    private OkHttpClient.Builder baseBuilderClient(RetryInterceptor interceptor) {
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.addInterceptor(interceptor);
        builder.readTimeout(interceptor.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
        builder.connectTimeout(interceptor.getTotalTimeUntilCompletion(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(interceptor.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
        return builder;
    }

    /**
     * Each request gets its own RetryInterceptor built from the named policy. The failure
     * transition and failure type later read in sendError therefore describe that request's last
     * error only.
     */
    private RetryInterceptor buildInterceptor(NetworkRetryPolicy.PolicyType policyType) {
        NetworkRetryPolicy retryPolicy = this.networkRetryModule.retryPolicyByType(policyType);
        return new RetryInterceptor(retryPolicy);
    }

    /**
     * Parses the configured API base URL again for each request. HttpUrl.parse returns null for a
     * string it cannot parse, and the constructor only checks that the string is non-empty.
     */
    private HttpUrl.Builder baseUrlBuilder() {
        HttpUrl url = HttpUrl.parse(this.configuration.getApiBaseURLString());
        return url.newBuilder();
    }

    /**
     * Same as baseUrlBuilder, but for the real-time updates host. It is used only by
     * listenToRealTimeUpdatesOnChannels.
     */
    private HttpUrl.Builder baseRtuUrlBuilder() {
        HttpUrl url = HttpUrl.parse(this.configuration.getRtuBaseURLString());
        return url.newBuilder();
    }

    /**
     * Same as baseUrlBuilder, but for the balancer host. It is used only by
     * sipAddressForGroupWithId.
     */
    private HttpUrl.Builder baseBalancerUrlBuilder() {
        HttpUrl url = HttpUrl.parse(this.configuration.getBalancerBaseURLString());
        return url.newBuilder();
    }

    /**
     * Creates the call and registers it with networkRetryModule before the caller enqueues or
     * executes it. Each caller's callbacks unregister it again in both onFailure and onResponse,
     * so the module holds only calls that are still running.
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
     * Shared re-login step for failed replies. When meta.code is 401.0004 it clears the stored
     * x_token and user, then runs execWithLoginIfNeeded. With the token gone, that logs in with
     * the stored or profile phone and password, or gives up when neither is available. The
     * listener gets true after a successful login. After a failed login an
     * SdkUserInternalLogInError is sent instead and the listener is skipped. For any other code,
     * or an empty body, the listener is called right away with true.
     */
    final void unauthorizedAccess(Map<String, Object> parameters, final AuthAccessCheckListener listener) {
        if (checkErrorForUnauthorizedAccessWithMessage(parameters)) {
            // Handling 401.0004 - invalid x_token
            retryAuthAccessInProcess.set(true);
            final String detailedMessage = "Unauthorized access - invalid x_token";
            // Clearing must come first. execWithLoginIfNeeded returns the cached user without a
            // request as long as an x_token is still stored.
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
                        // Reported as a regular-login internal error. The text is the HTTP reason
                        // phrase, and the transition and type come from the login request's retry
                        // interceptor.
                        sendError("SdkUserInternalLogInError", response, interceptor, null, "SdkUserLoggedInTypeRegular");
                    }
                }
            }, NetworkRetryPolicy.PolicyType.Default);
        } else if (listener != null) {
            listener.onAuthAccessCheckCompleted(true);
        }
    }

    /**
     * Returns true when meta.code is 412.0000. Callers use that result to skip their own error
     * notification and re-login check. SdkForceAvailableMandatoryUpdate is queued on the main
     * thread, while forceApplicationUpdate on the session proxy runs at once on the calling
     * thread.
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

    /**
     * Fetched on each use. SIP address and connect or disconnect results go to its
     * handleStateChange instead of being broadcast as facade notifications.
     */
    private HandleConnectDisconnectProxy getHandleConnectDisconnectProxy() {
        return (HandleConnectDisconnectProxy) this.getFacade().retrieveProxy("HandleConnectDisconnectProxy");
    }

    // ========== Proxies ==========

    /**
     * Declared here so the callback classes of this package can reach the facade.
     */
    @Override
    protected Facade getFacade() {
        return super.getFacade();
    }

    /**
     * Package-visible so the callback classes can reach SdkProxy. Every sendError variant ends in
     * its sendErrorMessage.
     */
    final SdkProxy getSdkProxy() {
        return (SdkProxy) this.getFacade().retrieveProxy("SdkProxy");
    }

    private SessionProxy getSessionProxy() {
        return (SessionProxy) this.getFacade().retrieveProxy("SessionProxy");
    }

    // ========== Session ==========

    private Session getCurrentSession() {
        // Can be null before a session has started. The token-and-session helpers then send only
        // the x_token.
        return getSessionProxy().getSession();
    }

    // ========== Authentication required ==========

    @Override
    public void clearCredentials() {
        credentials.clearAll();
    }

    /**
     * Short-term credentials means only a non-empty x_token. Unlike isLoggedIn, it needs neither
     * the stored user nor the password.
     */
    @Override
    public boolean hasShortTermCredentials() {
        boolean hasCredentials = false;
        String xToken = credentials.getXToken();
        if (!Strings.isNullOrEmpty(xToken)) {
            hasCredentials = true;
        }
        return hasCredentials;
    }

    /**
     * Needs all three: a stored user, a non-empty password and a non-empty x_token. Example: right
     * after unauthorizedAccess clears the token and user, this returns false until the re-login
     * stores them again.
     */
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
        return credentials.getXToken();
    }

    /**
     * Adds x_token as a query parameter, used for GET requests. With no token the parameter is
     * left out and the request goes out without it rather than failing here.
     */
    private void addToken(HttpUrl.Builder builder) {
        final String xToken = credentials.getXToken();
        if (!Strings.isNullOrEmpty(xToken)) {
            builder.addQueryParameter("x_token", xToken);
        }
    }

    /**
     * session_id is added only when a current session with a non-empty identifier exists.
     * Otherwise the URL carries just the token, or nothing at all.
     */
    private void addTokenAndSession(HttpUrl.Builder builder) {
        addToken(builder);
        final Session session = getCurrentSession();
        if (session != null && !Strings.isNullOrEmpty(session.getIdentifier())) {
            builder.addQueryParameter("session_id", session.getIdentifier());
        }
    }

    /**
     * Returns null when no x_token is stored. Callers that chain .add(...) on the result therefore
     * need a token, or the chain throws NullPointerException. keepAliveSessionCallWithPolicy
     * checks for null explicitly, and joinGroup checks the token before calling.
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

    /**
     * Multipart version of baseFormBodyWithToken, also null without a token. The FORM type makes
     * the body multipart/form-data, so picture and file parts can be added next to the token
     * field.
     */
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
     * Null when there is no token. Otherwise session_id is added only when a current session with
     * an identifier exists, so requests can still be sent before a session is started.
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
     * Multipart version of baseFormBodyWithTokenAndSessionId, with the same null and session
     * rules. createPhoto builds on it.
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


    /**
     * Exposes the same module that tracks this proxy's registered calls and holds its retry
     * policies.
     */
    public NetworkRetryModule getNetworkRetryModule() {
        return this.networkRetryModule;
    }

    /**
     * Delegates to networkRetryModule. Only calls handed over by buildNewCall or
     * connectOrDisconnect were ever registered there.
     */
    @Override
    public void cancelRetriableCalls() {
        networkRetryModule.cancelRetryCalls();
    }

    // ========== Session Management ==========

    private void parseXTokenAndUser(Map<String, Object> responseObject) {
        // Reads response.auth_token.token, response.auth_token.expires_at and response.user, and
        // stores them together in the credentials. The server time is updated first because the
        // expiry check below calls serverTime(), which throws until a delta exists. On a first
        // login that delta comes from this very response.
        updateServerTime(responseObject, false);
        Map<String, Object> responseResult = StructContentUtil.getMap(responseObject, "response");
        final Map<String, Object> authToken = StructContentUtil.getMap(responseResult, "auth_token");
        final String xToken = StructContentUtil.getString(authToken, "token");
        final String expiresAt = StructContentUtil.getString(authToken, "expires_at");
        final DateTime expiresAtDate = ApiConfiguration.parseServerSpecifiedDateTimeIso(expiresAt);
        // A negative value means the token would already have expired by server time. It is only
        // printed; the token is still stored.
        if (secondsUntilExpirationForOnServerExpirationDate(expiresAtDate) < 0) {
            System.err.println("Just received xToken shouldn't be already expired - date " + expiresAtDate);
        }
        User loggedInUser = User.from(StructContentUtil.getMap(responseResult, "user"));
        credentials.setXTokenAndUser(xToken, expiresAtDate, loggedInUser);
    }

    /**
     * True only for a non-empty body whose meta.code equals 401.0004, ignoring case. Null or empty
     * bodies count as not unauthorized.
     */
    private boolean checkErrorForUnauthorizedAccessWithMessage(Map<String, Object> responseObject) {
        boolean unauthorizedAccess = false;
        // Handling any error - investigating unauthorized access when available
        if (responseObject != null && responseObject.size() > 0) {
            final Map<String, Object> metaData = StructContentUtil.getMap(responseObject,  "meta");
            final String errorType = StructContentUtil.getString(metaData,  "code");
            // Check for 401.0004 - invalid x_token
            unauthorizedAccess = "401.0004".equalsIgnoreCase(errorType);
        }
        return unauthorizedAccess;
    }

    /**
     * Builds MandatoryUpdateData only for meta.code 412.0000. Message, type and download link are
     * read from extra.forced_update at the top level of the body, not from inside meta. When that
     * section is missing, the type stays MANDATORY_UPDATE_NOT_DEFINED and the message and link
     * stay null.
     */
    private MandatoryUpdateData checkErrorForMandatoryAppUpdateWithMessage(Map<String, Object> responseObject) {
        MandatoryUpdateData updateData = null;
        // Handling any error - investigating mandatory app update when available
        if (responseObject != null && responseObject.size() > 0) {
            final Map<String, Object> metaData = StructContentUtil.getMap(responseObject,  "meta");
            final String errorType = StructContentUtil.getString(metaData,  "code");
            // Check for 412.0000 - mandatory app update
            boolean isMandatoryUpdate = "412.0000".equalsIgnoreCase(errorType);
            if (isMandatoryUpdate) {
                String message = null;
                MandatoryUpdateData.MandatoryUpdateType updateType = MandatoryUpdateData.MandatoryUpdateType.MANDATORY_UPDATE_NOT_DEFINED;
                String urlString = null;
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
        // Gives the server's current time as device UTC now minus the stored delta. It throws
        // RuntimeException until some response has set the delta, which is why execWithLogin
        // checks timeDelta for null before checking expiry.
        final Duration delta = this.timeDelta.get();
        if (delta != null) {
            return DateTime.now(DateTimeZone.UTC).minus(delta);
        }
        throw new RuntimeException("Method can be called only after login/user activation");
    }

    /**
     * Takes a new sample of device now minus meta.server_time and returns the previous delta, so
     * callers can detect a change. When meta or a parsable server time is missing, it returns the
     * current delta untouched. Parse exceptions are swallowed. Example: previous +5 s, new sample
     * +7 s; +7 s is stored and +5 s is returned.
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

    /**
     * Always refreshes the delta. Only when checkForSessionExpirationFix is set, the delta
     * changed, and the user is logged in does it ask the session proxy to recompute expiry times.
     * A change is the first sample, or any value differing from the old one; Durations compare to
     * the millisecond.
     */
    final void updateServerTime(Map<String, Object> responseObject, boolean checkForSessionExpirationFix) {
        // Update server time
        final Duration oldDeltaTime = getAndUpdateTimeDelta(responseObject);
        if ((checkForSessionExpirationFix) &&
                ((oldDeltaTime == null && this.timeDelta.get() != null) || (oldDeltaTime != null && !oldDeltaTime.equals(this.timeDelta.get())))) {
            // Delta time changed
            if (isLoggedIn()) {
                // Fix session expiration time
                getSessionProxy().triggerSessionExpirationTimeFix();
            }
        }
    }

    /**
     * Expects the inner "response" map, not the whole body. It parses that map's session object,
     * hands it to the session proxy and returns it, or returns null when it is missing or cannot
     * be parsed.
     */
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

    /**
     * Used by endpoints whose reply may carry a session. When response.session is present it is
     * applied and no expiry fix is triggered here. When it is absent, a changed delta while logged
     * in triggers triggerSessionExpirationTimeFix. Returns the applied session or null.
     */
    private Session updateServerTimeAndSession(Map<String, Object> responseObject) {
        // Update server time
        Duration oldDeltaTime = getAndUpdateTimeDelta(responseObject);
        // Check if time delta changed while the user is logged in
        boolean checkSessionExpiration = false;
        if ((oldDeltaTime == null && this.timeDelta.get() != null) || (oldDeltaTime != null && !oldDeltaTime.equals(this.timeDelta.get()))) {
            // Delta time changed
            if (isLoggedIn()) {
                checkSessionExpiration = true;
            }
        }

        Map<String, Object> responseResult = StructContentUtil.getMap(responseObject, "response");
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
        // Moves a server timestamp onto the device clock by adding the delta, then returns Unix
        // epoch seconds as an int. Example: server time 1,000,000,000,000 ms with a delta of +5 s
        // gives 1,000,000,005.
        final Duration delta = this.timeDelta.get();
        final DateTime originalDate = serverDateTime.plus(delta);
        long seconds = (originalDate.getMillis()) / 1000;
        return (int) seconds;
    }

    @Override
    public int secondsUntilExpirationForOnServerExpirationDate(DateTime onServerExpirationDate) {
        // Whole seconds from serverTime() to the given server-side expiry. Integer division
        // truncates toward zero, so 1.9 s left gives 1 and 1.9 s past gives -1. Negative means
        // expired. Throws like serverTime() when no delta exists yet.
        final long seconds = (onServerExpirationDate.getMillis() - serverTime().getMillis()) / 1000;
        return Math.round(seconds);
    }

    // ========== Configurations ==========

    @Override
    public void loadSettingsForAppVersion(String appVersion) {
        // Requests GET settings/get.json?version=<appVersion>&platform=android with the
        // InitializationModule retry policy. No token is added. An empty or null version fails at
        // once with IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(appVersion), "loadSettingsForAppVersion - app version cannot be null or empty");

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
                // A transport failure is reported with the exception message only. No retry
                // transition is attached, because this variant takes no interceptor.
                sendError("ApiServerConfigurationsLoadingError", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                // string() reads the whole body and closes it. jsonToMap gives null when the text
                // is not a JSON object.
                String jsonData = response.body().string();
                final Map<String, Object> responseObject = jsonToMap(jsonData);
                if (response.isSuccessful()) { //  response code in [200, 300)
                    // Update server time
                    updateServerTime(responseObject, false);
                    // Set result object processing
                    Map<String, Object> responseResult = StructContentUtil.getMap(responseObject, "response");
                    // The settings object sits at response.settings. A missing or empty object
                    // skips all setup below, but ApiServerConfigurationsLoaded is still sent.
                    final Map<String, Object> settings = StructContentUtil.getMap(responseResult, "settings");
                    if (settings != null && !settings.isEmpty()) {
                        // The raw settings map is stored through MainDatabaseProxy on the main
                        // thread. Retry policies and media timeouts below are applied right away
                        // on this callback thread, so they may take effect before the database has
                        // the settings.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainDatabaseProxy mainDatabaseProxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                                mainDatabaseProxy.setupServerConfigurations(settings);
                            }
                        });
                        // setup retry policies
                        List<Map<String, Object>> apiRetryPolicies = StructContentUtil.getListOfMaps(settings, "api_retry_policies");
                        // Each entry needs a non-empty policy_name and a policy that
                        // NetworkRetryPolicy.from can build. The survivors are passed to
                        // setupPoliciesFromSettings keyed by name. A missing or empty list leaves
                        // the module untouched.
                        if (apiRetryPolicies != null && apiRetryPolicies.size() > 0) {
                            Map<String, NetworkRetryPolicy> resultPolicies = new HashMap<>();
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
                                // Each entry is parsed as a float, e.g. ["1.5","3","6"] gives
                                // [1.5, 3.0, 6.0]. A single unparsable value throws
                                // NumberFormatException, which skips the whole list, so no connect
                                // timeouts are set from this reply.
                                if (connectTimeouts != null && connectTimeouts.size() > 0) {
                                    List<Float> resultList = new ArrayList<>();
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
                            try {
                                // Has its own try block, so a bad timeout list does not block the
                                // total time. The value can be a number or a string, since its
                                // toString() is what gets parsed.
                                Object totalTimeObject = StructContentUtil.getAbstractObject(apiTimeouts, "retries_total_time");
                                if (totalTimeObject != null) {
                                    getSdkProxy().getGroupsStateMachine().setMediaConnectRetriesTotalTime(Float.parseFloat(totalTimeObject.toString()));
                                }
                            } catch (NumberFormatException nfEx) {

                            }
                        }
                    }
                    // Sent from this background callback thread after every successful reply,
                    // including one whose settings map is empty.
                    sendNotification("ApiServerConfigurationsLoaded");
                } else {
                    // A 412 mandatory update replaces the loading error. Any other failure reports
                    // ApiServerConfigurationsLoadingError with the interceptor's retry state.
                    if (!mandatoryAppUpdate(responseObject)) {
                        sendError("ApiServerConfigurationsLoadingError", interceptor, response);
                    }
                }
            }
        });
    }

    @Override
    public void login(PhoneNo phoneNumber, final String password) {
        // Stored before the request because execWithLogin reads phone and password from the
        // credentials. A failed login leaves them stored.
        credentials.setPhoneNumberAndPassword(phoneNumber.getNumber(), password);

        LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onSuccess(ImmutableMap<String, Object> extraParameters) {
                getFacade().sendNotification("ApiLoggedIn", extraParameters);
            }

            @Override
            public void onFailure(Map<String, Object> json, Response response, RetryInterceptor retryInterceptor) {
                // Codes 401.0003, 401.0007 and 401.0009 are reported as an internal regular-login
                // error instead of ApiLogInError. Other failures go through the mandatory update
                // check first.
                if(null != json && json.size() > 0) {
                    Map<String, Object> metaMap = StructContentUtil.getMap(json, "meta");
                    String code = StructContentUtil.getString(metaMap, "code");
                    if(code != null && (code.equalsIgnoreCase("401.0003") || code.equalsIgnoreCase("401.0007") || code.equalsIgnoreCase("401.0009"))) {
                        sendError("SdkUserInternalLogInError", response, retryInterceptor, null, "SdkUserLoggedInTypeRegular");
                        return;
                    }
                }
                if(mandatoryAppUpdate(json)) return;
                sendError("ApiLogInError", retryInterceptor, response);
            }

        };

        // forceLogin=true sends the login request even when a valid x_token is already stored. The
        // InitializationModule policy governs its retries.
        execWithLogin(loginCallback, true, NetworkRetryPolicy.PolicyType.InitializationModule);

    }

    @Override
    public void updateCredentialsFromLocalLoginInfo(User user, PhoneNo phoneNumber, String password) {
        // Restores credentials from locally saved login data without any network call.
        credentials.setPhoneAndPasswordAndUser(phoneNumber, password, user);
    }

    /**
     * forceLogin=false: while a stored token is not known to be expired, the callback gets the
     * cached user and no request is made.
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
        // Expiry is checked only once a time delta exists, because
        // secondsUntilExpirationForOnServerExpirationDate calls serverTime(), which throws without
        // one. Until the first reply sets the delta, a stored token counts as usable whatever its
        // expiry.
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

                // ImmutableMap rejects null values, so a stored token without a stored user throws
                // here. The catch logs it, and finally still calls onSuccess, now with null
                // parameters.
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

            if(Strings.isNullOrEmpty(phoneNumber) || Strings.isNullOrEmpty(password)) {
                logger.d("no phoneNumber or password -> fallback to config proxy last user saved info");
                // Falls back to the saved user profile. Its phone number may be absent; the phone
                // then stays null and the check below stops the login.
                IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");

                Optional<User> user = configurationsProxy.getUserProfile();
                if(user != null && user.isPresent()) {
                    phoneNumber = user.get().getPhoneNumber() != null? user.get().getPhoneNumber().getNumber() : null;
                    password = user.get().getPassword();
                }

                if (Strings.isNullOrEmpty(phoneNumber) || Strings.isNullOrEmpty(password)) {
                    logger.e("no phone number and/or no password", new Throwable("Must have phone number and password in order to log in"));
                    // Returns without calling loginCallback, so a caller waiting for onSuccess or
                    // onFailure gets neither. unauthorizedAccess's listener is not called either
                    // in this case.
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
            // Phone number and password go in a POST form body, so they never appear in the
            // request URL that the logging interceptor prints.
            RequestBody formBody = new FormBody.Builder()
                    .add("phone_number", phoneNumber)
                    .add("password", password)
                    .build();
            Request okRequest = new Request.Builder()
                    .url(build.build())
                    .post(formBody).build();
            final Call call = buildNewCall(okHttpClient, okRequest);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure only unregisters the call. loginCallback is not invoked.
                    networkRetryModule.unregisterRetryCall(call);

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    networkRetryModule.unregisterRetryCall(call);

                    ResponseBody responseBody = response.body();

                    String jsonData = responseBody.string();

                    final Map<String, Object> json = jsonToMap(jsonData);

                    // The whole result is handled on the main thread, so the credentials are
                    // written and the callbacks run there.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {

                                // Stores the token, expiry and user from the reply. The stored
                                // password is then copied onto that user before it goes into
                                // responseParameters.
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
                                    // Gets the parsed body, which is null when the body was not a
                                    // JSON object, plus the response and the interceptor for the
                                    // error type.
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
     * Turns response.extra.should_force_group_creation into the string "true" or "false" under the
     * key shouldForceGroupCreation. A missing or empty extra section gives "false".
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

    /**
     * Builds a general-type error message with no body and an undefined failure transition. It is
     * used where the error goes to a listener rather than being broadcast.
     */
    private SdkErrorMessage createErrorMessageWithCall(String message) {
        return getSdkProxy().createErrorMessageWithMessage(
                message,
                null,
                ISdkProxy.OnFailureTransitionType.NOT_DEFINED,
                ISdkProxy.SdkFailureType.GENERAL,
                "SdkGeneralErrorType");
    }

    /**
     * Overload ladder. Every variant ends in SdkProxy.sendErrorMessage. Variants taking a Response
     * use response.message(), the HTTP reason phrase, as the text. Variants taking a
     * RetryInterceptor add its failure transition and failure type from the last error. All of
     * them post to the main thread except the three-string variant, which runs on the caller's
     * thread.
     */
    private void sendError(final String errorNotification, final RetryInterceptor retryInterceptor, final Response response) {
        sendError(errorNotification, response, retryInterceptor, null, "SdkGeneralErrorType");
    }

    /**
     * A plain message with the general error type and no retry information. Used for transport
     * failures.
     */
    private void sendError(String errorNotification, String message) {
        sendError(errorNotification, message, null, "SdkGeneralErrorType");
    }

    /**
     * Package-visible shortcut: reason phrase, no body, general type.
     */
    void sendError(String errorNotification, Response response) {
        sendError(errorNotification, response, null, "SdkGeneralErrorType");
    }

    /**
     * Turns the response into its reason phrase and delegates to the posted four-argument variant.
     * The retry state is not used.
     */
    void sendError(final String errorNotification, final Response call, Object body, String type) {
        final String message = call.message();
        sendError(errorNotification, message, body, type);
    }

    /**
     * Turns the response into its reason phrase and keeps the interceptor, so the error carries
     * the request's retry-derived transition and failure type.
     */
    void sendError(final String errorNotification, final Response call, final RetryInterceptor retryInterceptor, final Object body, final String type) {
        final String message = call.message();
        sendError(errorNotification, retryInterceptor, message, body, type);
    }

    /**
     * Posts to the main thread. The interceptor's transition and failure type are read inside
     * run(). With a null interceptor, the error has neither.
     */
    void sendError(final String errorNotification, final RetryInterceptor retryInterceptor, final String message, final Object body, final String type) {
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

    /**
     * Posted variant without retry information. The body passes through as given, for example a
     * GroupId, a UserId or an argument_errors map.
     */
    void sendError(final String errorNotification, final String message, final Object body, final String type) {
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
     * Runs on the calling thread without posting. Its callers in this class call it from Runnables
     * already running on mainHandler.
     */
    private void sendError(final String errorNotification, final String errorResponse, final String type) {
        SdkProxy sdkProxy = getSdkProxy();
        sdkProxy.sendErrorMessage(
                errorNotification,
                errorResponse,
                null,
                type);
    }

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
        // A null phone number fails at once. The request uses no retry policy and is not
        // registered with networkRetryModule.
        Preconditions.checkNotNull(activatePhoneNumber, "phoneNumber");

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
                            // Success updates the clock and announces ApiActivationTokenSent with
                            // the phone number. Failure code 400.0012 is reported with the
                            // invalid-phone type. Any other failure goes through the mandatory
                            // update check and then a general error.
                            if (response.isSuccessful()) {
                                updateServerTime(json, false);
                                getFacade().sendNotification("ApiActivationTokenSent", activatePhoneNumber);
                            }
                            else {
                                Map<String, Object> metaMap = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaMap, "code");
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
        // The preconditions throw IllegalArgumentException for an empty phone number or activation
        // code. A missing phone number object throws NullPointerException here instead.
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
                            // Success stores the new token and user exactly as a login does. It
                            // then copies the user and the shouldForceGroupCreation flag into the
                            // same ActivationData that is announced.
                            if (response.isSuccessful()) {

                                parseXTokenAndUser(json);
                                User user = credentials.getUser();

                                activationData.setUser(user);
                                ImmutableMap<String, String> extraParameters = getExtraParametersMap(json);
                                activationData.setExtraParameter("shouldForceGroupCreation", extraParameters.get("shouldForceGroupCreation"));

                                getFacade().sendNotification("ApiUserActivateResult", activationData);
                            }
                            else {

                                // A null or empty body is handled like any non-401.0008 code:
                                // mandatory update check, then a general activation error with the
                                // retry state.
                                if(null != json && json.size() > 0) {
                                    Map<String, Object> metaMap = StructContentUtil.getMap(json, "meta");
                                    String code = StructContentUtil.getString(metaMap, "code");
                                    // Bad token on activation process
                                    if(code != null && code.equalsIgnoreCase("401.0008")) {
                                        // A bad activation token gets its own error type while
                                        // still carrying the request's retry-derived transition.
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
        // Does nothing at all without an x_token. Only failure matters here: any IO error or
        // non-2xx status tells the session proxy to notify, and the reply body is never read.
        if(!Strings.isNullOrEmpty(credentials.getXToken())) {

            final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateUserPushes);
            final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            HttpUrl.Builder build = baseUrlBuilder()
                    .addPathSegment("user")
                    .addPathSegment("update.json");

            FormBody.Builder formBody = baseFormBodyWithToken();
            // Needs a stored token, since the form builder is null without one. The user writes
            // its own fields into the form body.
            user.addFormBody(formBody);

            Request okRequest = new Request.Builder()
                    .url(build.build())
                    .post(formBody.build()).build();
            final Call call = buildNewCall(okHttpClient, okRequest);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    networkRetryModule.unregisterRetryCall(call);

                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    networkRetryModule.unregisterRetryCall(call);
                    // Closed right away because the body is not read. Closing gives the connection
                    // back, and the status code stays available for the check below.
                    response.close();

                    if (!response.isSuccessful()) {
                        getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                    }

                }
            });

        }
    }

    @Override
    public void updateUserFromActivationData(ActivationData activationData) {
        // Login-flow update. It builds the user from the activation data and keeps that data's
        // extra parameters, so they reach the ApiUserUpdateResult notification.
        updateUser(new User(activationData), activationData.getExtraParameters(), true);
    }

    @Override
    public void updateUser(User user) {
        updateUser(user, null, false);
    }

    /**
     * Sends user/update.json. It uses multipart with a PNG picture part when the picture is an
     * UpdateUserPicture with a non-empty path, and a plain form otherwise. isLoginFlow picks the
     * notification names and logged-in type and turns off the re-login check on failure. Settings
     * are turned into JSON with Gson under user_settings.
     */
    public void updateUser(final User user,
                           final ImmutableMap<String, String> extraParameters,
                           final boolean isLoginFlow)
    {
        // The display name must be non-empty, otherwise IllegalArgumentException. A null user
        // throws NullPointerException here.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(user.getDisplayName()), "user.displayName");

        HttpUrl.Builder build = baseUrlBuilder()
            .addPathSegment("user")
            .addPathSegment("update.json");

        final RetryInterceptor interceptor;
        Call call;

        //Use multipart body to update the picture.
        if (   user.getPicture() != null
            && user.getPicture() instanceof UpdateUserPicture
            && !Strings.isNullOrEmpty(user.getPicture().getUrlString()))
        {

            // Needs a stored token, since the multipart builder is null without one and the writes
            // below would throw.
            MultipartBody.Builder multiPartBuilder = baseMultipartBodyWithToken();

            user.to(multiPartBuilder);
            if (user.getSettings() != null)
            {
                final String settingsParameterString = mGson.toJson(user.getSettings().to(new ImmutableMap.Builder<String, Object>()).build());
                multiPartBuilder.addFormDataPart("user_settings", settingsParameterString);
            }

            final UpdateUserPicture picture = (UpdateUserPicture)user.getPicture();
            // -1 marks an unset crop edge length, and the field is then left out.
            if (picture.getPictureCropEdgeLength() != -1)
            {
                multiPartBuilder.addFormDataPart("picture_crop_edge_len", String.format(Locale.US, "%d", picture.getPictureCropEdgeLength()));
            }
            if (picture.getPictureCropTopLeftPoint() != null)
            {
                // %.0f rounds each coordinate to a whole number, and Locale.US keeps ASCII digits.
                // Example: top-left (12.6, 3.2) is sent as "[13,3]".
                multiPartBuilder.addFormDataPart("picture_crop_top_left", String.format(Locale.US, "[%.0f,%.0f]", picture.getPictureCropTopLeftPoint().x, picture.getPictureCropTopLeftPoint().y));
            }
            final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            final File file = new File(picture.getUrlString());
            // The file is read while the request body is written, not at this point. The part is
            // labelled image/png whatever the file holds.
            multiPartBuilder.addFormDataPart("picture", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));

            // Updates with a photo and without one use separate retry policies, so uploads can get
            // longer timeouts.
            interceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateUserWithPhoto);

            OkHttpClient.Builder builderClient = baseBuilderClient(interceptor);

            final OkHttpClient okHttpClient = builderClient.build();

            RequestBody formBody = multiPartBuilder.build();
            Request okRequest = new Request.Builder()
                .url(build.build())
                .post(formBody)
                .build();

            call = buildNewCall(okHttpClient, okRequest);
        } else
        {
            // Plain form path: the same user fields and settings without any picture part. It also
            // needs a stored token.
            FormBody.Builder bodyBuilder = baseFormBodyWithToken();

            user.to(bodyBuilder);
            if (user.getSettings() != null)
            {
                final String settingsParameterString = mGson.toJson(user.getSettings().to(new ImmutableMap.Builder<String, Object>()).build());
                bodyBuilder.add("user_settings", settingsParameterString);
            }

            interceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateUserNoPhoto);

            OkHttpClient.Builder builderClient = baseBuilderClient(interceptor);

            final OkHttpClient okHttpClient = builderClient.build();

            RequestBody formBody = bodyBuilder.build();
            Request okRequest = new Request.Builder()
                .url(build.build())
                .post(formBody)
                .build();

            call = buildNewCall(okHttpClient, okRequest);
        }

        call.enqueue(new Callback()
        {
            @Override
            public void onFailure (Call call,
                                   final IOException e)
            {
                networkRetryModule.unregisterRetryCall(call);

                // Transport failures report only the exception message, under the login-flow or
                // the profile notification name.
                sendError(isLoginFlow ? "SdkUpdateActivatedUserInLoginFlowError" : "SdkCurrentUserProfileUpdateError",
                          e.getMessage());
            }

            @Override
            public void onResponse(Call call,
                                   final Response response)
                                          throws IOException
            {
                networkRetryModule.unregisterRetryCall(call);

                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (response.isSuccessful())
                        {

                            // Applies any session and clock change from the reply before the user
                            // is stored.
                            updateServerTimeAndSession(json);

                            Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");

                            // Read before the next line declares a local user that shadows the
                            // method parameter. Here the name still refers to the parameter, so
                            // the caller's password is carried over onto the parsed user.
                            final String password = user.getPassword();

                            final User user = User.from(StructContentUtil.getMap(responseObject, "user"));

                            user.setPassword(password);

                            // The credentials take the phone number from the server's user,
                            // together with the carried-over password.
                            credentials.setPhoneAndPasswordAndUser(user.getPhoneNumber(), password, user);

                            final ImmutableMap.Builder<String, Object> body = new ImmutableMap.Builder<>();
                            body.put("userParameter", user);

                            // extraParameters are attached only in the login flow, and only when
                            // non-empty.
                            if (isLoginFlow && extraParameters != null && extraParameters.size() > 0)
                            {
                                body.put("extraParameters", extraParameters);
                            }

                            getFacade().sendNotification("ApiUserUpdateResult", body.build(), isLoginFlow ? "SdkUserLoggedInTypeActivation" : "SdkUserLoggedInTypeRegular");

                        } else
                        {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0)
                            {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");

                                String notificationName = isLoginFlow ? "SdkUpdateActivatedUserInLoginFlowError" : "SdkCurrentUserProfileUpdateError";

                                // 400.0001 carries per-field messages under extra.argument_errors
                                // at the top level of the body. The first non-empty of
                                // display_name, picture and platform picks the error type and
                                // becomes the error body. When none is set, the general error
                                // follows.
                                if (code != null && code.equalsIgnoreCase("400.0001"))
                                {
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0)
                                    {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        String name = StructContentUtil.getString(arguments, "display_name");
                                        String picture = StructContentUtil.getString(arguments, "picture");
                                        String platform = StructContentUtil.getString(arguments, "platform");

                                        if (name != null && name.length() > 0)
                                        {
                                            sendError(notificationName, interceptor, (String)null, name, "SdkUserNameIsNotValidErrorType");
                                            specialErrorSent = true;
                                        }
                                        else if (picture != null && picture.length() > 0)
                                        {
                                            sendError(notificationName, interceptor, (String)null, picture, "SdkUserPictureIsTooLargeErrorType");
                                            specialErrorSent = true;
                                        }
                                        else if (platform != null && platform.length() > 0)
                                        {
                                            sendError(notificationName, interceptor, (String)null, platform, "SdkUserPlatfromIsUnsupportedErrorType");
                                            specialErrorSent = true;
                                        }
                                    }
                                }
                                else if (code != null && code.equalsIgnoreCase("401.0013")) //invalid theme
                                {
                                    // For an unknown theme, the meta status text becomes the
                                    // message.
                                    String message = StructContentUtil.getString(metaObject, "status");

                                    sendError(notificationName, interceptor, message, (String)null, "SdkUserThemeIsNotFoundType");
                                    specialErrorSent = true;
                                }
                            }

                            if (!specialErrorSent)
                            {
                                // A mandatory update ends handling here, skipping both the general
                                // error and the re-login check.
                                if (mandatoryAppUpdate(json))
                                {
                                    return;
                                }
                                sendError(isLoginFlow ? "SdkUpdateActivatedUserInLoginFlowError" : "SdkCurrentUserProfileUpdateError",
                                          interceptor,
                                          response);
                            }

                            // Runs only after a general error outside the login flow. A 401.0004
                            // triggers a re-login. Once the check completes with access, the
                            // session proxy is told to notify.
                            if (!isLoginFlow && !specialErrorSent)
                            {
                                unauthorizedAccess(json, new AuthAccessCheckListener()
                                {
                                    @Override
                                    public void onAuthAccessCheckCompleted(boolean accessAuthorized)
                                    {
                                        if (accessAuthorized)
                                        {
                                            getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads response.group and leaves what a missing map produces to Group.from. Online users and
     * states are not parsed here.
     */
    private Group parseGroup(Map<String, Object> response)
    {
        Map<String, Object> responseHolder = StructContentUtil.getMap(response, "response");
        Map<String, Object> groupMap = StructContentUtil.getMap(responseHolder, "group");

        Group group = Group.from(groupMap);

        return group;
    }

    /**
     * Wraps response.group into an SdkGroup with online users, balancer info, shared media and
     * per-user states taken from sibling sections of response. Returns null when the group cannot
     * be parsed.
     */
    final SdkGroup parseSdkGroup(Map<String, Object> response)
    {
        Map<String, Object> responseHolder = StructContentUtil.getMap(response, "response");
        Map<String, Object> groupMap = StructContentUtil.getMap(responseHolder, "group");

        Group group = Group.from(groupMap);

        final SdkGroup sdkGroup;
        if (group != null)
        {
            sdkGroup = new SdkGroup();
            sdkGroup.setGroup(group);

            // Starts with an empty online list, so groups without online_users_info still get a
            // non-null list.
            sdkGroup.setOnlineUserIds(ImmutableList.<OnlineUserId>of());

            Map<String, Object> onlineUsersInfoMap = StructContentUtil.getMap(responseHolder, "online_users_info");
            if (onlineUsersInfoMap != null && onlineUsersInfoMap.size() > 0)
            {
                Map<String, Object> balancerInfoMap = StructContentUtil.getMap(onlineUsersInfoMap, "group_balancer_info");
                if (balancerInfoMap != null && balancerInfoMap.size() > 0)
                {
                    BalancerInfo balancerInfo = BalancerInfo.from(balancerInfoMap);
                    if (balancerInfo != null)
                    {
                        sdkGroup.setBalancerInfo(balancerInfo);
                    }
                }

                List<Map<String, Object>> onlineUsers = StructContentUtil.getListOfMaps(onlineUsersInfoMap, "online_users");

                List<OnlineUserId> onlineUserIds = parseOnlineUserIds(onlineUsers);
                sdkGroup.setOnlineUserIds(onlineUserIds);
            }

            Map<String, Object> sharedMediaInfoMap = StructContentUtil.getMap(responseHolder, "shared_media_info");
            if (sharedMediaInfoMap != null && sharedMediaInfoMap.size() > 0)
            {
                SharedMediaInfo sharedMediaInfo = SharedMediaInfo.from(sharedMediaInfoMap);
                if (sharedMediaInfo != null)
                {
                    sdkGroup.setSharedMediaInfo(sharedMediaInfo);
                }
            }

            final Map<UserId, GroupUserState> finalUserStates = new HashMap<>();
            // Attached before it is filled. The puts below go into this same map object, so they
            // show through the group.
            sdkGroup.setUsersStates(finalUserStates);

            Map<String, Object> userStatesInfo = StructContentUtil.getMap(responseHolder, "group_users_states_info");
            if (userStatesInfo != null && userStatesInfo.size() > 0)
            {
                List<Map<String, Object>> userStates = StructContentUtil.getListOfMaps(userStatesInfo, "group_users_states");
                if (userStates != null)
                {
                    for (Map<String, Object> userMap : userStates)
                    {
                        GroupUserState userState = GroupUserState.from(userMap);
                        if (userState != null && userState.getUserId() != null)
                        {
                            finalUserStates.put(userState.getUserId(), userState);
                        }
                    }
                }
            }

            // Server states are stored first and defaults only fill the gaps, so a reported state
            // is never overwritten. Example: members A, B and C with server states for A and C
            // keep those two and get GroupUserState.defaultUserState for B.
            List<User> users = sdkGroup.getGroup().getUsers();
            for (User user : users)
            {
                final UserId userId = user.getUserId();
                if (userId != null && !finalUserStates.containsKey(userId))
                {
                    finalUserStates.put(userId, GroupUserState.defaultUserState(userId));
                }
            }
        }
        else
        {
            sdkGroup = null;
        }

        return sdkGroup;
    }

    /**
     * Merges session entries into one OnlineUserId per user identifier, keeping the order in which
     * users first appear. Example: sessions for A, B, then A again give [A with two sessions, B
     * with one]. Entries that OnlineUserSessionInfo.from cannot parse are skipped.
     */
    private List<OnlineUserId> parseOnlineUserIds(List<Map<String, Object>> onlineUsers)
    {
        List<OnlineUserId> finalUserIds = new ArrayList<>();

        Map<String, OnlineUserId> finalUserIdMap = new HashMap<>();

        for (Map<String, Object> userMap : onlineUsers)
        {
            OnlineUserSessionInfo sessionInfo = OnlineUserSessionInfo.from(userMap);

            if (sessionInfo != null)
            {
                OnlineUserId userId = finalUserIdMap.get(sessionInfo.getUserIdentifier());
                if (userId == null)
                {
                    userId = new OnlineUserId(sessionInfo);

                    finalUserIds.add(userId);
                    finalUserIdMap.put(sessionInfo.getUserIdentifier(), userId);
                }
                else
                {
                    // A repeated user's later session is appended to the list held by the
                    // OnlineUserId created for its first session.
                    userId.getOnlineSessionInfos().add(sessionInfo);
                }
            }
        }

        return finalUserIds;
    }

    @Override
    public Call listGroups(GroupsListLoadInfo loadInfo)
    {
        // Loads the full group list and returns the call so the caller can cancel it. Token and
        // session go in the query string. The FullDump policy governs retries and timeouts.
        final IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)getFacade().retrieveProxy("ConfigurationsProxy");

        // limit is pages times the configured page size, e.g. 3 pages of 20 gives limit=60. A
        // negative skip is sent as 0.
        int limit = loadInfo.getLoadPagesNumber() * configurationsProxy.getGroupListPageSize();
        int skipGroupsCount = loadInfo.getSkipGroupsNumber();

        final RetryInterceptor interceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        OkHttpClient.Builder builderClient = baseBuilderClient(interceptor);
        final OkHttpClient okHttpClient = builderClient.build();

        final HttpUrl.Builder build = baseUrlBuilder()
            .addPathSegment("user")
            .addPathSegment("groups.json")
            .addQueryParameter("limit", String.format(Locale.US, "%d", limit))
            .addQueryParameter("include_states", "1")
            .addQueryParameter("skip", String.format(Locale.US, "%d", skipGroupsCount >= 0 ? skipGroupsCount : 0));

        addTokenAndSession(build);

        Request okRequest = new Request.Builder().url(build.build()).build();

        logger.d("listGroups started");

        final Call call = buildNewCall(okHttpClient, okRequest);

        call.enqueue(new Callback()
        {
            @Override
            public void onFailure (Call call,
                                   final IOException e)
            {
                logger.d("listGroups onFailure");

                networkRetryModule.unregisterRetryCall(call);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        sendError("ApiGroupsListResult",
                                  e.getMessage(),
                                  "ApiGroupsListResultRegularErrorInBodyType");
                    }
                });
            }

            @Override
            public void onResponse(Call call,
                                   final Response response)
                                          throws IOException
            {
                logger.d("listGroups onResponse");

                networkRetryModule.unregisterRetryCall(call);

                String jsonData;

                // A body read error is reported under ApiGroupsListResult, the same name success
                // uses, and is told apart only by the error type.
                try
                {
                    jsonData = response.body().string();
                } catch(IOException ex)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            sendError("ApiGroupsListResult",
                                      ex.getMessage(),
                                      "ApiGroupsListResultRegularErrorInBodyType");
                        }
                    });

                    return;
                }

                logger.d("listGroups onResponse 1");

                final Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful())
                {
                    // All parsing below runs on the OkHttp callback thread. Only the final
                    // notification is posted to the main thread.
                    updateServerTimeAndSession(json);

                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");

                    // The top-level rt_info channel, and each sub-section's rt_info below, are
                    // registered with the session proxy for real-time listening.
                    final Map<String, Object> channelInfo = StructContentUtil.getMap(responseObject, "rt_info");
                    final RealTimeChannel gmChannel = RealTimeChannel.from(channelInfo);

                    final SessionProxy sessionProxy = getSessionProxy();
                    sessionProxy.registerRealTimeUpdateChannel(gmChannel);

                    final List<Map<String, Object>> groups = StructContentUtil.getListOfMaps(responseObject, "groups");

                    final Map<GroupId, SdkGroup> sdkGroupMap = new HashMap<>();

                    for (final Map<String, Object> group : groups)
                    {
                        final SdkGroup sdkGroup = new SdkGroup();
                        sdkGroup.setGroup(Group.from(group));
                        sdkGroup.setOnlineUserIds(new ArrayList<OnlineUserId>());

                        // Every member starts with a default state. The group_users_states_info
                        // section below overwrites the states the server reports.
                        final Map<UserId, GroupUserState> userStates = new HashMap<>();

                        List<User> users = sdkGroup.getGroup().getUsers();
                        for (User user : users)
                        {
                            userStates.put(user.getUserId(), GroupUserState.defaultUserState(user.getUserId()));
                        }

                        sdkGroup.setUsersStates(userStates);

                        // Keyed by GroupId so the online users, shared media and user states
                        // sections can be matched to their group. Section entries whose group is
                        // not in this page are ignored.
                        sdkGroupMap.put(sdkGroup.getGroup().getGroupId(), sdkGroup);
                    }

                    final Map<String, Object> onlineUsersInfo = StructContentUtil.getMap(responseObject, "online_users_info");
                    if (onlineUsersInfo.size() > 0)
                    {
                        final RealTimeChannel gpChannel = RealTimeChannel.from(StructContentUtil.getMap(onlineUsersInfo, "rt_info"));
                        sessionProxy.registerRealTimeUpdateChannel(gpChannel);

                        final List<Map<String, Object>> groupsOnlineUsers = StructContentUtil.getListOfMaps(onlineUsersInfo, "groups");
                        for (final Map<String, Object> groupAsMap : groupsOnlineUsers)
                        {
                            GroupId groupId = new GroupId(StructContentUtil.getString(groupAsMap, "group_id"));
                            // Entries without a group_id are skipped. This check repeats for the
                            // shared media and user states sections.
                            if (!Strings.isNullOrEmpty(groupId.getIdentifier()))
                            {
                                SdkGroup sdkGroup = sdkGroupMap.get(groupId);
                                if (sdkGroup != null)
                                {
                                    final List<Map<String, Object>> onlineUsers = StructContentUtil.getListOfMaps(groupAsMap, "online_users");
                                    List<OnlineUserId> onlineUserIds = parseOnlineUserIds(onlineUsers);
                                    sdkGroup.setOnlineUserIds(onlineUserIds);

                                    Map<String, Object> balancerInfoMap = StructContentUtil.getMap(groupAsMap, "group_balancer_info");
                                    if (balancerInfoMap != null && balancerInfoMap.size() > 0)
                                    {
                                        BalancerInfo balancerInfo = BalancerInfo.from(balancerInfoMap);
                                        if (balancerInfo != null)
                                        {
                                            sdkGroup.setBalancerInfo(balancerInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    final Map<String, Object> sharedMediaInfoMap = StructContentUtil.getMap(responseObject, "shared_media_info");
                    if (sharedMediaInfoMap.size() > 0)
                    {
                        final RealTimeChannel channel = RealTimeChannel.from(StructContentUtil.getMap(sharedMediaInfoMap, "rt_info"));
                        sessionProxy.registerRealTimeUpdateChannel(channel);

                        final List<Map<String, Object>> groupsSharedMediaInfos = StructContentUtil.getListOfMaps(sharedMediaInfoMap, "groups");
                        for (final Map<String, Object> groupAsMap : groupsSharedMediaInfos)
                        {
                            GroupId groupId = new GroupId(StructContentUtil.getString(groupAsMap, "group_id"));
                            if (!Strings.isNullOrEmpty(groupId.getIdentifier()))
                            {
                                SdkGroup sdkGroup = sdkGroupMap.get(groupId);
                                if (sdkGroup != null)
                                {
                                    final SharedMediaInfo sharedMediaInfo = SharedMediaInfo.from(groupAsMap);
                                    if (sharedMediaInfo != null)
                                    {
                                        sdkGroup.setSharedMediaInfo(sharedMediaInfo);
                                    }
                                }
                            }
                        }
                    }

                    final Map<String, Object> userStatesInfo = StructContentUtil.getMap(responseObject, "group_users_states_info");
                    if (userStatesInfo.size() > 0)
                    {
                        final RealTimeChannel channel = RealTimeChannel.from(StructContentUtil.getMap(userStatesInfo, "rt_info"));
                        sessionProxy.registerRealTimeUpdateChannel(channel);

                        final List<Map<String, Object>> groupsUserStates = StructContentUtil.getListOfMaps(userStatesInfo, "groups");
                        for (final Map<String, Object> groupAsMap : groupsUserStates)
                        {
                            GroupId groupId = new GroupId(StructContentUtil.getString(groupAsMap, "group_id"));
                            if (!Strings.isNullOrEmpty(groupId.getIdentifier()))
                            {
                                SdkGroup sdkGroup = sdkGroupMap.get(groupId);
                                if (sdkGroup != null)
                                {
                                    final List<Map<String, Object>> usersStates = StructContentUtil.getListOfMaps(groupAsMap, "group_users_states");
                                    for (final Map<String, Object> map : usersStates)
                                    {
                                        final GroupUserState userState = GroupUserState.from(map);
                                        if (userState != null && userState.getUserId() != null)
                                        {
                                            sdkGroup.getUsersStates().put(userState.getUserId(), userState);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    logger.d("listGroups onResponse onParced response");

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The map is keyed by GroupId. A HashMap keeps no order of the groups.
                            getFacade().sendNotification("ApiGroupsListResult", sdkGroupMap, "ApiGroupsListResultTypeRegularSuccess");
                        }
                    });
                }
                else
                {
                    // A mandatory update stops here. Otherwise the error is reported only after
                    // the re-login check completes, with false as its body.
                    if (mandatoryAppUpdate(json))
                    {
                        return;
                    }
                    else
                    {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    sendError("ApiGroupsListResult",
                                              response,
                                              interceptor, false,
                                              "ApiGroupsListResultRegularErrorInBodyType");
                                }
                            }
                        });

                    }
                }
            }
        });

        return call;
    }

    /**
     * Reads response.extra.other_errors.add_users_errors, a map from phone number to
     * {user_details, error}. Each entry becomes a dictionary of phone_number, the user_details
     * fields and error, then FailedToAddUserInfo.from. Example: {"<phone>": {"user_details":
     * {"name": "N"}, "error": "E"}} gives {phone_number: "<phone>", name: "N", error: "E"}. A
     * missing section gives an empty list.
     */
    private List<FailedToAddUserInfo> parseFailedToAddUsersInGroupResponse(Map<String, Object> response) {
        Map<String, Object> dataResponse = StructContentUtil.getMap(response, "response");
        Map<String, Object> extra = StructContentUtil.getMap(dataResponse, "extra");
        List<FailedToAddUserInfo> failedUsers = new ArrayList<FailedToAddUserInfo>();

        if (extra != null && extra.size() > 0 && extra.containsKey("other_errors")) {
            extra = StructContentUtil.getMap(extra, "other_errors");
            if (extra != null && extra.size() > 0 && extra.containsKey("add_users_errors")) {
                Map<String, Object> failedUsersMap = StructContentUtil.getMap(extra, "add_users_errors");
                for (Map.Entry<String, Object> entry : failedUsersMap.entrySet()) {
                    String phone = entry.getKey();

                    Map<String, Object> userDict = new HashMap<String, Object>();
                    userDict.put("phone_number", phone);

                    if (entry.getValue() instanceof Map) {
                        Map<String, Object> value = (Map<String, Object>) entry.getValue();
                        // user_details is merged after phone_number, so a phone_number key inside
                        // user_details would replace the map key's value.
                        userDict.putAll(StructContentUtil.getMap(value, "user_details"));
                        String error = StructContentUtil.getString(value, "error");
                        if (error != null) {
                            userDict.put("error", error);
                        }
                    }
                    if (userDict.size() > 0) {
                        FailedToAddUserInfo info = FailedToAddUserInfo.from(userDict);
                        if (info != null) {
                            failedUsers.add(info);
                        }
                    }
                }
            }
        }
        return failedUsers;
    }

    /**
     * Same shape as the user variant, read from add_groups_errors. Each key is a group identifier,
     * stored as _id, with group_details merged in and the error added.
     */
    private List<FailedToAddGroupInfo> parseFailedToAddGroupsInGroupResponse(Map<String, Object> response) {
        Map<String, Object> dataResponse = StructContentUtil.getMap(response, "response");
        Map<String, Object> extra = StructContentUtil.getMap(dataResponse, "extra");
        List<FailedToAddGroupInfo> failedGroups = new ArrayList<FailedToAddGroupInfo>();

        if (extra != null && extra.size() > 0 && extra.containsKey("other_errors")) {
            extra = StructContentUtil.getMap(extra, "other_errors");
            if (extra != null && extra.size() > 0 && extra.containsKey("add_groups_errors")) {
                Map<String, Object> failedToAddGroupsMap = StructContentUtil.getMap(extra, "add_groups_errors");
                for (Map.Entry<String, Object> entry : failedToAddGroupsMap.entrySet()) {
                    String groupIdentifier = entry.getKey();

                    Map<String, Object> groupDict = new HashMap<String, Object>();
                    groupDict.put("_id", groupIdentifier);

                    if (entry.getValue() instanceof Map) {
                        Map<String, Object> value = (Map<String, Object>) entry.getValue();
                        groupDict.putAll(StructContentUtil.getMap(value, "group_details"));
                        String error = StructContentUtil.getString(value, "error");
                        if (error != null) {
                            groupDict.put("error", error);
                        }
                    }
                    if (groupDict.size() > 0) {
                        FailedToAddGroupInfo info = FailedToAddGroupInfo.from(groupDict);
                        if (info != null) {
                            failedGroups.add(info);
                        }
                    }
                }
            }
        }
        return failedGroups;
    }

    @Override
    public void createGroup(final Group group, final List<PhoneNo> phoneNumbers) {
        // The name must be non-empty. Picks multipart with a PNG part when the picture is an
        // UpdateUserPicture with a path, and a plain form otherwise. Both carry the same fields
        // and use the CreateGroupWithPhoto or CreateGroup retry policy.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(group.getName()), "group.name");

        final HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group")
                .addPathSegment("create.json");

        final Call call;
        RetryInterceptor retryInterceptor;

        if (group.getPicture() != null && group.getPicture() instanceof UpdateUserPicture &&
                !Strings.isNullOrEmpty(group.getPicture().getUrlString())) {
            MultipartBody.Builder multiPartBuilder = baseMultipartBodyWithToken();
            group.to(multiPartBuilder);
            //phone numbers
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                // Phone numbers go in one field as an array literal: each mapped string joined by
                // commas and wrapped in brackets. Example: mapped values a and b give "[a,b]". An
                // empty or null list leaves the field out.
                String doubleQuotedPhoneNumbers = com.google.common.base.Joiner.on(',').join(Iterables.
                        transform(phoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS));
                multiPartBuilder.addFormDataPart("add_phone_numbers", String.format(Locale.US, "[%s]",
                        doubleQuotedPhoneNumbers));
            }

            // Settings present but empty are still sent, as "{}". A Jackson serialization failure
            // also falls back to "{}".
            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for widesettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                // The settings type's toString() is used as the form field name.
                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(),
                        settingsParameterString);
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for usersettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_USER_SETTINGS.toString(),
                        settingsParameterString);
            }

            UpdateUserPicture picture = (UpdateUserPicture) group.getPicture();

            if (picture.getPictureCropEdgeLength() != -1) {
                multiPartBuilder.addFormDataPart("picture_crop_edge_len",
                        String.format(Locale.US, "%d", picture.getPictureCropEdgeLength()));
            }
            if (picture.getPictureCropTopLeftPoint() != null) {
                multiPartBuilder.addFormDataPart("picture_crop_top_left",
                        String.format(Locale.US, "[%.0f,%.0f]", picture.getPictureCropTopLeftPoint().x,
                                picture.getPictureCropTopLeftPoint().y));
            }

            final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

            File file = new File(picture.getUrlString());

            multiPartBuilder.addFormDataPart("picture", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));

            retryInterceptor = this.buildInterceptor(NetworkRetryPolicy.PolicyType.CreateGroupWithPhoto);
            OkHttpClient.Builder builder = this.baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            final Request okRequest = new Request.Builder().url(build.build()).
                    post(multiPartBuilder.build()).build();
            call = this.buildNewCall(okHttpClient, okRequest);
        } else {
            // Same fields as the multipart branch without the picture. It also needs a stored
            // token, since the form builder is null without one.
            FormBody.Builder formBody = baseFormBodyWithToken();
            group.to(formBody);
            //phone numbers
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                String doubleQuotedPhoneNumbers = com.google.common.base.Joiner.on(',').join(Iterables.
                        transform(phoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS));
                formBody.add("add_phone_numbers", String.format(Locale.US, "[%s]", doubleQuotedPhoneNumbers));
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for widesettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                formBody.add(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(),
                        settingsParameterString);
            }

            if (group.getSettings() != null && group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try {
                        settingsParameterString = MAPPER.writeValueAsString(settingsMap);
                    } catch (Exception e) {
                        System.err.println("can't create string for usersettings Map on create group request");
                        e.printStackTrace();
                    }
                }

                formBody.add(Group.SettingsType.GROUP_USER_SETTINGS.toString(),
                        settingsParameterString);
            }

            retryInterceptor = this.buildInterceptor(NetworkRetryPolicy.PolicyType.CreateGroup);
            OkHttpClient.Builder builder = this.baseBuilderClient(retryInterceptor);
            final OkHttpClient okHttpClient = builder.build();

            final Request okRequest = new Request.Builder().url(build.build())
                    .post(formBody.build()).build();

            call = this.buildNewCall(okHttpClient, okRequest);
        }

        // Copied into a final local because retryInterceptor is assigned in two branches, and the
        // anonymous callback can only capture an effectively final variable.
        final RetryInterceptor interceptor = retryInterceptor;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Transport failures only unregister the call, and no error reaches the caller.
                ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
                final String jsonData = response.body().string();

                final Map<String, Object> json = ApiProxy.jsonToMap(jsonData);

                if (response.isSuccessful()) {
                    // Applies session and clock, then builds a new SdkGroup from just the parsed
                    // group. Online users and states are not parsed for a created group.
                    updateServerTimeAndSession(json);
                    Group group = parseGroup(json);
                    final SdkGroup sdkGroup = new SdkGroup(group);

                    List<FailedToAddUserInfo> failedUsers = parseFailedToAddUsersInGroupResponse(json);
                    // failedToAddUsers is present even when empty, so receivers can report the
                    // phone numbers the server rejected.
                    final ImmutableMap<String, Object> body = new ImmutableMap.Builder<String, Object>()
                            .put("failedToAddUsers", failedUsers)
                            .put("groupInfo", sdkGroup)
                            .build();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFacade().sendNotification("ApiGroupCreateResult", body);
                        }
                    });
                } else {
                    boolean specialErrorSent = false;
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            // 400.0005 means too many groups, 400.0003 too many users, 400.0001 an
                            // invalid name or picture, and 400.0013 invalid phone numbers (its
                            // body is the argument_errors map). A 400.0001 or 400.0013 without a
                            // usable extra section falls through to the general error, like any
                            // unknown code.
                            switch (code) {
                                case "400.0005": {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkCreateGroupError", interceptor, message, null,
                                            "SdkUserHasTooManyGroupsErrorType");
                                    specialErrorSent = true;
                                    break;
                                }
                                case "400.0003": {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkCreateGroupError", interceptor, message, null,
                                            "SdkUpdateGroupTooManyUsersErrorType");
                                    specialErrorSent = true;
                                    break;
                                }
                                case "400.0001": {
                                    //Invalid name or picture size too large
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        String name = StructContentUtil.getString(arguments, "name");
                                        String picture = StructContentUtil.getString(arguments, "picture");
                                        if (name != null && name.length() > 0) {
                                            //group has invalid name
                                            sendError("SdkCreateGroupError", interceptor, null, name,
                                                    "SdkGroupNameIsNotValidErrorType");
                                            specialErrorSent = true;
                                        } else if (picture != null && picture.length() > 0) {
                                            //picture is too large
                                            sendError("SdkCreateGroupError", interceptor, null, picture,
                                                    "SdkGroupPictureIsTooLargeErrorType");
                                            specialErrorSent = true;
                                        }
                                    }
                                    break;
                                }
                                case "400.0013": {
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        sendError("SdkCreateGroupError", interceptor, null, arguments,
                                                "SdkCreateGroupInvalidPhoneNumbersErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // General path: a mandatory update wins. Otherwise the generic error is sent,
                    // then the re-login check runs, and the session proxy is notified once access
                    // is confirmed.
                    if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                        sendError("SdkCreateGroupError", interceptor, response);
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(final boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void getGroupByGroupId(final GroupId groupId, final ISdkProxy.onGroupDetailsReceivedListener listener) {
        // Delivers the result to the listener instead of broadcasting it. When no x_token is
        // stored, nothing is sent and the listener is never called.
        Preconditions.checkNotNull(groupId);

        RetryInterceptor retryInterceptor = this.buildInterceptor(NetworkRetryPolicy.PolicyType.InitializationModule);
        OkHttpClient.Builder builder = this.baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group")
                .addPathSegment("get.json")
                .addQueryParameter("group_id", groupId.getIdentifier());

        addToken(build);

        final Request okRequest = new Request.Builder().url(build.build()).build();

        String token = credentials.getXToken();
        if (!Strings.isNullOrEmpty(token)) {
            Call call = this.buildNewCall(okHttpClient, okRequest);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    ApiProxy.this.networkRetryModule.unregisterRetryCall(call);
                    final String jsonData = response.body().string();

                    final Map<String, Object> json = jsonToMap(jsonData);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Success parses the full SdkGroup, with online users, balancer info
                            // and user states, on the main thread. The listener gets null when the
                            // group cannot be parsed.
                            if (response.isSuccessful()) {
                                updateServerTime(json, false);
                                if (listener != null) {
                                    SdkGroup sdkGroup = parseSdkGroup(json);
                                    listener.onGroupDetailsReceived(sdkGroup, null);
                                }
                            } else {
                                final SdkErrorMessage errorMessage = ApiProxy.this.createErrorMessageWithCall(response.message());
                                errorMessage.setBody(groupId);
                                // An invalid token triggers a re-login, then repeats this same
                                // request with the same listener. When the re-login fails, the
                                // listener is not called.
                                if (ApiProxy.this.checkErrorForUnauthorizedAccessWithMessage(json)) {
                                    ApiProxy.this.unauthorizedAccess(json, new AuthAccessCheckListener() {
                                        @Override
                                        public void onAuthAccessCheckCompleted(final boolean accessAuthorized) {
                                            if (accessAuthorized) {
                                                ApiProxy.this.getGroupByGroupId(groupId, listener);
                                            } else if (listener != null) {
                                                listener.onGroupDetailsReceived(null, errorMessage);
                                            }
                                        }
                                    });
                                } else {
                                    if (listener != null) {
                                        // 400.0029 marks the group as private. Other codes keep
                                        // the general error type built above.
                                        if (json != null && json.size() > 0) {
                                            String code = StructContentUtil.getString(StructContentUtil.getMap(json, "meta"), "code");
                                            if (code != null) {
                                                switch (code) {
                                                    case "400.0029":
                                                        errorMessage.setErrorType("SdkGroupIsPrivateErrorType");
                                                        break;
                                                }
                                            }
                                        }
                                        listener.onGroupDetailsReceived(null, errorMessage);
                                    }
                                    // Runs after the listener has received its error, so a
                                    // mandatory update is still raised.
                                    ApiProxy.this.mandatoryAppUpdate(json);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void joinGroup(final GroupId groupId) {
        // Fire-and-forget join: no retry policy, not registered with the retry module, and
        // transport failures are ignored.
        Preconditions.checkNotNull(groupId);

        OkHttpClient.Builder builder = this.baseBuilderClient();
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group")
                .addPathSegment("join.json");
        // Checked before the body is built because baseFormBodyWithTokenAndSessionId returns null
        // without a token, and the chained add would throw.
        if (Strings.isNullOrEmpty(credentials.getXToken())) {
            return;
        }
        RequestBody formBody = baseFormBodyWithTokenAndSessionId().
                add("group_id", groupId.getIdentifier())
                .build();

        final Request okRequest = new Request.Builder().url(build.build()).post(formBody).build();

        String token = credentials.getXToken();
        if (!Strings.isNullOrEmpty(token)) {
            okHttpClient.newCall(okRequest).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    final String jsonData = response.body().string();
                    final Map<String, Object> json = jsonToMap(jsonData);

                    if (response.isSuccessful()) {
                        // The group cache and database are updated on the callback thread. Only
                        // the notification is posted. It is sent even when the reply has no
                        // parsable group, with a null body.
                        updateServerTimeAndSession(json);
                        final SdkGroup group = parseSdkGroup(json);

                        if (group != null) {
                            getSdkProxy().updateCurrentGroupsWithGroup(group);
                            MainDatabaseProxy mainDatabase = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                            mainDatabase.updateDatabaseWithGroup(group);
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendNotification("SdkUserJoinedGroupNotification", group);
                            }
                        });
                    } else {
                        boolean specialErrorSent = false;
                        if (json != null && json.size() > 0) {
                            Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                            String code = StructContentUtil.getString(metaObject, "code");
                            if (code != null) {
                                String message = StructContentUtil.getString(metaObject, "status");
                                // 400.0029 (private group) and 400.0036 (banned user) get their
                                // own types, with the GroupId as body. Other codes fall through to
                                // the general error.
                                switch (code) {
                                    case "400.0029": {
                                        sendError("SdkJoinGroupErrorNotification", message, groupId,
                                                "SdkJoinPrivateGroupIsNotAllowedErrorType");
                                        specialErrorSent = true;
                                        break;
                                    }
                                    case "400.0036": {
                                        sendError("SdkJoinGroupErrorNotification", message, groupId,
                                                "SdkJoinForBannedUserIsNotAllowedErrorType");
                                        specialErrorSent = true;
                                    }
                                }
                            }
                        }

                        if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                            sendError("SdkJoinGroupErrorNotification", response, groupId,
                                    "SdkGeneralErrorType");
                            unauthorizedAccess(json, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(final boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void askToJoinGroup(final GroupId groupId) {

        // build
        RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        // Uses the Reinvite policy. The interceptor is read inside the callbacks without being
        // declared final; that is allowed because it is never reassigned.
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("ask_to_join.json");

        // Needs a stored token: the builder is null without one and add would throw.
        RequestBody formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        Call call = buildNewCall(okHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {

                            // true: a changed clock delta while logged in also triggers the
                            // session expiry fix.
                            updateServerTime(json, true);

                            sendNotification("SdkAskToJoinGroupSucceededNotification", groupId);
                        } else {

                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    // Each known code maps to one error type, with the GroupId as
                                    // body. 400.0015 is group not found, 400.0034 already a
                                    // member, 400.0036 banned, 400.0029 private, and 400.0033 a
                                    // group type that does not take join requests.
                                    switch (code) {
                                        case "400.0015": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0034": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkUserIsAlreadyMemberErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0036": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkJoinForBannedUserIsNotAllowedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0029": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkJoinPrivateGroupIsNotAllowedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0033": {
                                            sendError("SdkAskToJoinGroupErrorNotification", retryInterceptor, message, groupId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Unknown codes get a general error. The re-login check then runs with
                            // no listener, so nothing else follows it.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError("SdkAskToJoinGroupErrorNotification", response, retryInterceptor, groupId, "SdkGeneralErrorType");

                                // check for reauth
                                unauthorizedAccess(json, null);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void answerJoinGroupRequest(final GroupId groupId, final UserId userId, boolean approveRequest) {

        // Approves or rejects a pending join request; answer is sent as "approve" or "reject".
        // Both ids must be non-null. No retry policy, and not registered with the retry module.
        Preconditions.checkNotNull(groupId);
        Preconditions.checkNotNull(userId);

        // build
        OkHttpClient.Builder builder = baseBuilderClient();
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("answer_join_request.json");

        RequestBody formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .add("user_id", userId.getIdentifier())
                .add("answer", approveRequest ? "approve" : "reject")
                .build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {

                    updateServerTime(json, true);

                    // On success, the updated group refreshes the group cache and database on the
                    // callback thread before the notification, which carries groupParameter and
                    // userId.
                    final SdkGroup group = parseSdkGroup(json);
                    if (group != null) {
                        getSdkProxy().updateCurrentGroupsWithGroup(group);

                        // save to database
                        MainDatabaseProxy proxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                        proxy.updateDatabaseWithGroup(group);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendNotification("SdkAnswerToJoinGroupRequestSucceededNotification",
                                    ImmutableMap.builder().put("groupParameter", group).put("userId", userId).build());
                        }
                    });

                } else {
                    // Error handling runs on the main thread. Each specific error carries the
                    // requester's UserId as its body.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    switch (code) {
                                        case "400.0003": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkUpdateGroupTooManyUsersErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0015": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0034": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkUserIsAlreadyMemberErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0037": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkJoinRequestIsNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0029": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkJoinPrivateGroupIsNotAllowedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0033": {
                                            sendError("SdkAnswerToJoinGroupRequestErrorNotification", message, userId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                }
                            }

                            // After the general error, confirmed access makes the session proxy
                            // notify.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError("SdkAnswerToJoinGroupRequestErrorNotification", response, userId, "SdkGeneralErrorType");

                                // check for reauth
                                unauthorizedAccess(json, new AuthAccessCheckListener() {
                                    @Override
                                    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                        if (accessAuthorized) {
                                            getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * POSTs the group id and returns the call so the caller can cancel it. A missing users list
     * becomes empty, and each entry is converted with PendingUser.FULL_FROM.
     */
    @Override
    public Call listPendingUsers(final GroupId groupId) {
        // build
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("get_pending_group_users.json");

        RequestBody formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        Call call = buildNewCall(okHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);

                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {

                    updateServerTime(json, true);

                    Map<String, Object> jsonResponse = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> users = StructContentUtil.getListOfMaps(jsonResponse, "users");
                    if (users == null) {
                        users = ImmutableList.of();
                    }
                    // Lists.transform returns a lazy view. Copying it into an ArrayList converts
                    // each entry once, here on the callback thread.
                    List<PendingUser> usersList = new ArrayList<>(Lists.transform(users, PendingUser.FULL_FROM));
                    final ListItemsResult result = new ListItemsResult();
                    result.setItems(usersList);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFacade().sendNotification("SdkPendingUsersListReceived", result);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    switch (code) {
                                        case "400.0015": {
                                            sendError("SdkPendingUsersListError", retryInterceptor, message, groupId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0033": {
                                            sendError("SdkPendingUsersListError", retryInterceptor, message, groupId, "SdkGroupPublicTypeIsNotAskToJoinErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0029": {
                                            sendError("SdkPendingUsersListError", retryInterceptor, message, groupId, "SdkGroupIsPrivateErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                            // The general error is sent only after the re-login check confirms
                            // access. askToJoinGroup, by contrast, sends it before the check.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // check for reauth
                                unauthorizedAccess(json, new AuthAccessCheckListener() {
                                    @Override
                                    public void onAuthAccessCheckCompleted(boolean accessAuthorized) {

                                        // notify error
                                        if (accessAuthorized) {
                                            sendError("SdkPendingUsersListError", response, retryInterceptor, groupId, "SdkGeneralErrorType");
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        return call;
    }

    @Override
    public void reportUser(final UserId userId, final GroupId groupId, String reportText) {
        // build
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("groups").addPathSegment("report_group_user.json");

        // Needs a stored token. report_text is sent only when non-empty; the group and user ids
        // always are.
        FormBody.Builder formBody = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier())
                .add("user_id", userId.getIdentifier());

        if (!Strings.isNullOrEmpty(reportText)) {
            formBody.add("report_text", reportText);
        }

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody.build())
                .build();

        // call
        Call call = buildNewCall(okHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {

                            updateServerTime(json, true);

                            sendNotification("SdkReportUserSent", userId);
                        } else {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    // 400.0015 is group not found, 400.0009 user not found, and
                                    // 400.0058 already reported. Each carries the reported UserId
                                    // as its body.
                                    switch (code) {
                                        case "400.0015": {
                                            sendError("SdkReportUserError", retryInterceptor, message, userId, "SdkGroupNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0009": {
                                            sendError("SdkReportUserError", retryInterceptor, message, userId, "SdkUserNotFoundErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0058": {
                                            sendError("SdkReportUserError", retryInterceptor, message, userId, "SdkAlreadyReportedUserErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Unknown codes: a general error with the UserId as body, then a
                            // re-login check without a listener.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError("SdkReportUserError", response, retryInterceptor, userId, "SdkGeneralErrorType");

                                // check for reauth
                                unauthorizedAccess(json, null);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void getOrCreateOneOnOneGroup(final UserId userId, final boolean shouldCreate) {

        // Finds the one-on-one group with another user, creating it unless shouldCreate is false.
        // No retry policy, not registered, and transport failures are ignored.
        Preconditions.checkNotNull(userId);

        // build
        OkHttpClient.Builder builder = baseBuilderClient();
        final OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder httpBuilder = baseUrlBuilder().addPathSegment("group").addPathSegment("get_or_create_1on1_group.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithToken()
                .add("other_user_id", userId.getIdentifier());

        // create_group=0 is sent only when creation is not wanted. With shouldCreate true the
        // field is left out.
        if (!shouldCreate) {
            formBodyBuilder.add("create_group", "0");
        }

        RequestBody formBody = formBodyBuilder.build();

        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        // call
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {

                    updateServerTime(json, true);

                    final SdkGroup group = parseSdkGroup(json);
                    // When the reply has no parsable group, nothing is stored and no notification
                    // is sent.
                    if (group != null) {

                        getSdkProxy().updateCurrentGroupsWithGroup(group);

                        // save to database
                        MainDatabaseProxy proxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                        proxy.updateDatabaseWithGroup(group);

                        // notify success
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getFacade().sendNotification("SdkOneOnOneGroupInfoReceivedNotification", group);
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean specialErrorSent = false;
                            if (json != null && json.size() > 0) {
                                Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                                String code = StructContentUtil.getString(metaObject, "code");
                                if (code != null) {
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    // The specific codes use the synchronous three-string
                                    // sendError, since this Runnable already runs on the main
                                    // thread. 400.0009 is user not found, 400.0014 user blocked,
                                    // and 400.0015 group not found.
                                    switch (code) {

                                        case "400.0009": {
                                            sendError("SdkOneOnOneGroupInfoErrorNotification", message, "SdkGetOrCreateOneOnOneGroupUserNotFound");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0014": {
                                            sendError("SdkOneOnOneGroupInfoErrorNotification", message, "SdkGetOrCreateOneOnOneGroupUserBlockedErrorType");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        case "400.0015": {
                                            sendError("SdkOneOnOneGroupInfoErrorNotification", message, "SdkGetOrCreateOneOnOneGroupNotFound");
                                            specialErrorSent = true;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Other failures get the one-on-one general error type with a null
                            // body, then a re-login check without a listener.
                            if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                                // notify error
                                sendError("SdkOneOnOneGroupInfoErrorNotification", response, null, "SdkGetOrCreateOneOnOneGroupGeneralErrorType");

                                // check for reauth
                                unauthorizedAccess(json, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Forwards an API request.
     * @param group The edited group; must be an EditGroup with a name, a group id and a creator id.
     *              A picture, settings and users of the group are sent along when present.
     */
    @Override
    public void updateGroup(Group group) {
        // The preconditions throw IllegalArgumentException for an empty name, a group that is not
        // an EditGroup, or a missing group id or creator id.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(group.getName()), "wrong group.name");

        Preconditions.checkArgument(group instanceof EditGroup, "wrong class for group - should be EditGroup");

        Preconditions.checkArgument(group.getGroupId() != null, "wrong group.id");

        Preconditions.checkArgument(group.getCreatorId() != null, "wrong creator.id of group --- on update group it should be there");

        HttpUrl.Builder build = baseUrlBuilder()
                .addPathSegment("group")
                .addPathSegment("update.json");

        RetryInterceptor retryInterceptor;
        Call call;
        if (group.getPicture() != null && group.getPicture() instanceof UpdateUserPicture
                && !Strings.isNullOrEmpty(group.getPicture().getUrlString())) {
            // The token is added straight from the credentials instead of through
            // baseMultipartBodyWithToken. The owner checks below call
            // getLoggedInUser().getUserId(), so a logged-in user is needed.
            MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("x_token", this.credentials.getXToken());

            // Whether the logged-in user owns the group is passed to toParametersWithUsers,
            // together with Gson for encoding.
            group.toParametersWithUsers(group.userIsOwner(getLoggedInUser().getUserId()), multiPartBuilder, mGson);

            // Group-wide settings are sent only when the logged-in user owns the group. Per-user
            // settings are sent for anyone.
            if (group.userIsOwner(getLoggedInUser().getUserId()) &&
                    group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for widesettings map on update group request"); e.printStackTrace(); }
                }
                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(), settingsParameterString);
            }
            if (group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for usersettings map on update group request"); e.printStackTrace(); }
                }
                multiPartBuilder.addFormDataPart(Group.SettingsType.GROUP_USER_SETTINGS.toString(), settingsParameterString);
            }

            UpdateUserPicture picture = (UpdateUserPicture) group.getPicture();
            if (picture.getPictureCropEdgeLength() != -1) {
                multiPartBuilder.addFormDataPart("picture_crop_edge_len",
                        String.format(Locale.US, "%d", picture.getPictureCropEdgeLength()));
            }
            if (picture.getPictureCropTopLeftPoint() != null) {
                multiPartBuilder.addFormDataPart("picture_crop_top_left",
                        String.format(Locale.US, "[%.0f,%.0f]", picture.getPictureCropTopLeftPoint().x, picture.getPictureCropTopLeftPoint().y));
            }

            MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            File file = new File(picture.getUrlString());
            multiPartBuilder.addFormDataPart("picture", file.getName(),
                    RequestBody.create(MEDIA_TYPE_PNG, file));

            retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroupWithPhoto);
            OkHttpClient.Builder okHttpClientBuilder = baseBuilderClient(retryInterceptor);
            OkHttpClient okHttpClient = okHttpClientBuilder.build();
            Request okRequest = new Request.Builder().url(build.build()).post(multiPartBuilder.build()).build();
            call = buildNewCall(okHttpClient, okRequest);
        } else {
            FormBody.Builder formBody = baseFormBodyWithToken();

            group.toParametersWithUsers(group.userIsOwner(getLoggedInUser().getUserId()), formBody, mGson);

            if (group.userIsOwner(getLoggedInUser().getUserId()) &&
                    group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_WIDE_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_WIDE_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for widesettings map on update group request"); e.printStackTrace(); }
                }
                formBody.add(Group.SettingsType.GROUP_WIDE_SETTINGS.toString(), settingsParameterString);
            }
            if (group.getSettings() != null &&
                    group.getSettings().containsKey(Group.SettingsType.GROUP_USER_SETTINGS)) {
                String settingsParameterString = "{}";
                Map<String, Object> settingsMap = group.getSettings().get(Group.SettingsType.GROUP_USER_SETTINGS);
                if (settingsMap.size() > 0) {
                    try { settingsParameterString = MAPPER.writeValueAsString(settingsMap); } catch (Exception e) { System.err.println("can't create string for user settings map on update group request"); e.printStackTrace(); }
                }
                formBody.add(Group.SettingsType.GROUP_USER_SETTINGS.toString(), settingsParameterString);
            }

            retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroup);
            OkHttpClient okHttpClient = baseBuilderClient(retryInterceptor).build();
            Request okRequest = new Request.Builder().url(build.build()).post(formBody.build()).build();
            call = buildNewCall(okHttpClient, okRequest);
        }
        final RetryInterceptor interceptor = retryInterceptor;

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful()) {
                    // group request successfully made
                    updateServerTimeAndSession(json);

                    final Group group = parseGroup(json);
                    if (group != null) {
                        // The cached SdkGroup is updated with the new group info. When none is
                        // cached, the notification goes out without groupInfo.
                        final SdkGroup sdkGroup = getSdkProxy().updateExistingSdkGroupWithUpdatedGroupInfo(group);
                        final List<FailedToAddUserInfo> failedToAddUsersInfo = parseFailedToAddUsersInGroupResponse(json);
                        // notify listeners
                        final ImmutableMap.Builder<String, Object> body =
                                new ImmutableMap.Builder<String, Object>()
                                        .put("failedToAddUsers", failedToAddUsersInfo);
                        if (sdkGroup != null) {
                            body.put("groupInfo", sdkGroup);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getFacade().sendNotification("ApiGroupUpdateResult", body.build());
                            }
                        });
                    } else {
                        // no group in the response
                        sendError("SdkUpdateGroupError", "group not found", null, "SdkGroupNotFoundErrorType");
                    }

                } else {
                    // group request failed
                    boolean specialErrorSent = false;
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");

                        if (code != null) {
                            // 401.0011 means not allowed to update, 400.0016 user removed,
                            // 400.0015 not found, 400.0014 live removal forbidden, and 400.0003
                            // too many users. 400.0013 and 400.0001 are special only when the
                            // top-level extra section is present. 400.0001 also needs a non-empty
                            // name or picture message.
                            switch (code) {
                                case "401.0011":
                                    String message1 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message1, null, "SdkUpdateGroupIsUnauthorizedErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0016":
                                    String message2 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message2, null, "SdkUserRemovedFromThisGroupErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0015":
                                    String message3 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message3, null, "SdkGroupNotFoundErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0014":
                                    String message4 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message4, null, "SdkUpdateGroupLiveRemoveUsersIsForbiddenErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0003":
                                    String message5 = StructContentUtil.getString(metaObject, "status");
                                    sendError("SdkUpdateGroupError", interceptor, message5, null, "SdkUpdateGroupTooManyUsersErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0013":
                                    Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
                                    if (extra != null && extra.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra, "argument_errors");
                                        sendError("SdkUpdateGroupError", interceptor, (String)null, arguments, "SdkUpdateGroupInvalidPhoneNumbersErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;

                                case "400.0001":
                                    Map<String, Object> extra2 = StructContentUtil.getMap(json, "extra");
                                    if (extra2 != null && extra2.size() > 0) {
                                        Map<String, Object> arguments = StructContentUtil.getMap(extra2, "argument_errors");

                                        String nameValue = StructContentUtil.getString(arguments, "name");
                                        String pictureValue = StructContentUtil.getString(arguments, "picture");
                                        if (nameValue != null && nameValue.length() > 0) {
                                            sendError("SdkUpdateGroupError", interceptor, (String)null, nameValue, "SdkGroupNameIsNotValidErrorType");
                                            specialErrorSent = true;
                                        } else if (pictureValue != null && pictureValue.length() > 0) {
                                            sendError("SdkUpdateGroupError", interceptor, (String)null, pictureValue, "SdkGroupPictureIsTooLargeErrorType");
                                            specialErrorSent = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // General path, used only when no specific error was sent: mandatory update,
                    // or else the generic error plus the re-login check.
                    if (! specialErrorSent) {
                        if (!mandatoryAppUpdate(json)) {
                            sendError("SdkUpdateGroupError", interceptor, response);
                            unauthorizedAccess(json, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Forwards an API request.
     * @param groupId The group id for the group that should be left.
     */
    @Override
    public void leaveGroup(GroupId groupId) {
        // Needs a non-empty identifier. The request itself is shared with deleteGroup.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId.getIdentifier()), "group.id");

        leaveOrDeleteGroup(groupId, true);
    }

    /**
     * Forwards an API request.
     * @param groupId The group id for the group that should be deleted.
     */
    @Override
    public void deleteGroup(GroupId groupId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId.getIdentifier()), "group.id");

        leaveOrDeleteGroup(groupId, false);
    }

    /**
     * leave picks the endpoint (leave_group.json or delete.json) and the notification names.
     * Success announces ApiGroupLeaveResult or ApiGroupDeleteResult with the GroupId. Nothing else
     * in the reply is read and no local group state is changed here. It needs a stored token.
     */
    private void leaveOrDeleteGroup(final GroupId groupId, final boolean leave) {

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroup);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder()
                .addPathSegment("group")
                .addPathSegment(leave ? "leave_group.json" : "delete.json");

        RequestBody formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .build();

        Request okRequest = new Request.Builder().url(build.build()).post(formBody).build();
        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful()) {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFacade().sendNotification(leave ? "ApiGroupLeaveResult" : "ApiGroupDeleteResult", groupId);
                        }
                    });

                } else {
                    boolean specialErrorSent = false;
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");

                        if (code != null) {
                            // Some codes are special for one operation only. 400.0011 counts only
                            // when leaving; 401.0011 and 400.0014 only when deleting. In the other
                            // operation they fall through to the general error. 400.0015 is
                            // special for both.
                            switch (code) {
                                case "400.0011":
                                    if (leave) {
                                        String message = StructContentUtil.getString(metaObject, "status");
                                        sendError("SdkLeaveGroupError", retryInterceptor, message, null, "SdkOwnerCantLeaveGroupErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;

                                case "401.0011":
                                    if (!leave) {
                                        String message = StructContentUtil.getString(metaObject, "status");
                                        sendError("SdkDeleteGroupError", retryInterceptor, message, null, "SdkUpdateGroupIsUnauthorizedErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;

                                case "400.0015":
                                    String message = StructContentUtil.getString(metaObject, "status");
                                    sendError(leave ? "SdkLeaveGroupError" : "SdkDeleteGroupError", retryInterceptor, message, null, "SdkGroupNotFoundErrorType");
                                    specialErrorSent = true;
                                    break;

                                case "400.0014":
                                    if (!leave) {
                                        String message2 = StructContentUtil.getString(metaObject, "status");
                                        sendError("SdkDeleteGroupError", retryInterceptor, message2, null, "SdkUpdateGroupLiveRemoveUsersIsForbiddenErrorType");
                                        specialErrorSent = true;
                                    }
                                    break;
                            }
                        }
                    }
                    if (! specialErrorSent) {
                        if (!mandatoryAppUpdate(json)) {
                            sendError(leave ? "SdkLeaveGroupError" : "SdkDeleteGroupError", retryInterceptor, response);
                            unauthorizedAccess(json, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

	@Override
	public void updateGroupWithTransientUsersAndGroups(GroupId groupId, List<PhoneNo> phoneNumbers, List<GroupId> groupIds) {
		// Adds phone numbers and whole groups to a group as transient members, using the
		// UpdateGroup policy. Needs a stored token, since the form builder is null without one.
		final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UpdateGroup);
		final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		final OkHttpClient okHttpClient = builder.build();
		final HttpUrl.Builder build = baseUrlBuilder()
				.addPathSegment("group")
				.addPathSegment("add_transient_users_and_groups.json");

		final FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId();
		formBody.add("group_id", groupId.getIdentifier());

		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			// comma separated list of double-quoted phone numbers
			String phoneNoListStringValue = Joiner.on(',').join(Iterables.transform(phoneNumbers, PhoneNo.TO_DOUBLE_QUOTED_PHONE_NUMBERS));

			// the same list surrounded by square brackets
			formBody.add("phone_numbers_to_add", String.format(Locale.US, "[%s]", phoneNoListStringValue));
		}
		String listString;
		// Group ids are mapped, joined by commas and bracketed the same way as phone numbers, e.g.
		// mapped ids x and y give "[x,y]". The field is left out when the list is empty or null.
		if (groupIds != null && groupIds.size() > 0) {
            java.util.List<String> groupIdsAsStrings = Lists.transform(groupIds, GroupId.TO_DOUBLE_QUOTES_IDENTIFIER);
            String str = Joiner.on(',').join(groupIdsAsStrings);
            listString = String.format(Locale.US, "[%s]", str);

            formBody.add("group_ids_to_add", listString);
		}

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.post(formBody.build())
				.build();
		okHttpClient.newCall(okRequest).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				if (response.isSuccessful()) {
					updateServerTimeAndSession(json);

					final Group group = parseGroup(json);

					if (group != null) {
						// After the cached group is updated, the user-state machines are updated
						// for transient users. The notification then lists both the users and the
						// groups that could not be added.
						SdkGroup updateSdkGroup = getSdkProxy().updateExistingSdkGroupWithUpdatedGroupInfo(group);
						getSdkProxy().updateUserStatesFSMsWithTransientUsersInfoInGroup(group);

						List<FailedToAddUserInfo> usersFailedToAdd = parseFailedToAddUsersInGroupResponse(json);
						List<FailedToAddGroupInfo> groupsFailedToAdd = parseFailedToAddGroupsInGroupResponse(json);

						final ImmutableMap.Builder<String, Object> body = new ImmutableMap.Builder<String, Object>()
								.put("failedToAddUsers", usersFailedToAdd)
								.put("failedToAddGroups", groupsFailedToAdd)
								;
						if (updateSdkGroup != null) {
							body.put("groupInfo", updateSdkGroup);
						}

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								getFacade().sendNotification("ApiGroupUpdateResult", body.build());
							}
						});
					} else {
						sendError("SdkUpdateGroupError", "group not found", null, "SdkGroupNotFoundErrorType");
					}
				} else {
					boolean specialErrorSent = false;
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String code = StructContentUtil.getString(meta, "code");
						if (code != null) {
							String status = StructContentUtil.getString(meta, "status");
							// 400.0015 is not found, 400.0016 user removed, 401.0011 not allowed,
							// 400.0017 not connected to the group, and 400.0028 not allowed to add
							// here. 400.0013 is special only when extra is present.
							switch (code) {
								case "400.0015":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkGroupNotFoundErrorType");
									specialErrorSent = true;
									break;

								case "400.0016":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUserRemovedFromThisGroupErrorType");
									specialErrorSent = true;
									break;

								case "401.0011":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUpdateGroupIsUnauthorizedErrorType");
									specialErrorSent = true;
									break;

								case "400.0017":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUserIsNotConnectedToGroupErrorType");
									specialErrorSent = true;
									break;

								case "400.0028":
									sendError("SdkUpdateGroupError", retryInterceptor, status, null, "SdkUserIsNotAllowedToPlusBudInThisGroupErrorType");
									specialErrorSent = true;
									break;

								case "400.0013": {
									Map<String, Object> extra = StructContentUtil.getMap(json, "extra");
									if (extra != null && extra.size() > 0) {
										Map<String, Object> argumentErrors = StructContentUtil.getMap(extra, "argument_errors");
										sendError("SdkUpdateGroupError", retryInterceptor, null, argumentErrors, "SdkUpdateGroupInvalidPhoneNumbersErrorType");

										specialErrorSent = true;
									}
								}
								break;

								default:
									break;
							}
						}
					}

					if (!specialErrorSent && !mandatoryAppUpdate(json)) {
						sendError("SdkUpdateGroupError", retryInterceptor, response);

						unauthorizedAccess(json, new AuthAccessCheckListener() {

							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});

	}

	@Override
	public Call sipAddressForGroupWithId(final GroupId groupId) {
		// Asks the balancer for the group's SIP address: GET groups/<group id>?user_id=<current
		// user>&x_token=... . A stored user is needed. The result goes to
		// HandleConnectDisconnectProxy.handleStateChange as ApiGroupGetAddress or
		// ApiGroupGetAddressError, not as a broadcast.
		final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.GetSipAddress);
		final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		final OkHttpClient okHttpClient = builder.build();
		final HttpUrl.Builder build = baseBalancerUrlBuilder()
				.addPathSegment("groups")
				.addPathSegment(String.format(Locale.US, "%s", groupId.getIdentifier()))
				.addQueryParameter("user_id", credentials.getUser().getUserId().getIdentifier());
		addToken(build);

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.build();

		final Call getAddressCall = buildNewCall(okHttpClient, okRequest);
		getAddressCall.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				if (response.isSuccessful()) {
					// The balancer reply is flat, without the response or meta wrapping, so the
					// clock and session are not updated from it.
					String _group = StructContentUtil.getString(json, "groupId");
					final String sipAddress = StructContentUtil.getString(json, "sipAddress");

					// Accepted only when the echoed groupId matches ignoring case and the SIP
					// address is non-empty. Otherwise a general error is routed.
					if (_group.equalsIgnoreCase(groupId.getIdentifier()) && !Strings.isNullOrEmpty(sipAddress)) {
						final SdkNotificationBody body = new SdkNotificationBody();
						// serverTime() throws when no delta has been set yet.
						body.setDate(serverTime());

						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("groupId", groupId);
						dataMap.put("sipAddress", sipAddress);

						// ICE servers are converted with BalancerInfo.serverFromMap and attached
						// under iceServers only when present.
						java.util.List<Map<String, Object>> iceServers = StructContentUtil.getListOfMaps(json, "iceServers");
						if (iceServers != null && iceServers.size() > 0) {
							java.util.List<Object> serverObjects = new ArrayList<>();
							for (Map<String, Object> server : iceServers) {
								BudRTCICEServer iceServer = BalancerInfo.serverFromMap(server);
								serverObjects.add(iceServer);
							}

							dataMap.put("iceServers", serverObjects);
						}

						body.setData(dataMap);

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								getHandleConnectDisconnectProxy().handleStateChange("ApiGroupGetAddress", body, null);
							}
						});

					} else {
						final SdkNotificationBody body = new SdkNotificationBody();
						body.setData(groupId);
						body.setErrorMessage("wrong group id or empty sip address");

						final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage(body.getErrorMessage(),
								body,
								ISdkProxy.OnFailureTransitionType.NOT_DEFINED,
								ISdkProxy.SdkFailureType.GENERAL,
								"SdkGeneralErrorType");

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								getHandleConnectDisconnectProxy().handleStateChange("ApiGroupGetAddressError", errorMessage, "SdkGeneralErrorType");
							}
						});
					}
				} else {
					// HTTP failures carry the response's toString() as text plus the retry
					// interceptor's transition and type. The session proxy is then told about the
					// failure with notify set to false.
					final SdkNotificationBody body = new SdkNotificationBody();
					body.setErrorMessage(response.toString());
					body.setData(groupId);

					final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage(body.getErrorMessage(),
							body,
							retryInterceptor.failureTransitionFromLastErrorMessage(),
							retryInterceptor.failureTypeFromLastErrorMessage(),
							"SdkGeneralErrorType");

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							getHandleConnectDisconnectProxy().handleStateChange("ApiGroupGetAddressError", errorMessage, "SdkGeneralErrorType");
						}
					});

					getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(false);
				}
			}
		});

		return getAddressCall;
	}

	@Override
	public Session startSession(String oldSessionIdentifier) throws IOException {
		// Synchronous: execute() blocks the calling thread, so this must not run on the Android
		// main thread. An IOException from the network goes to the caller. Needs a logged-in user,
		// otherwise IllegalArgumentException.
		Preconditions.checkArgument(isLoggedIn(), "startSession can be called only when loggedIn");

		Session result = null;

		final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.SessionStart);
		final OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		final OkHttpClient okHttpClient = builder.build();

		final HttpUrl.Builder build = baseUrlBuilder()
				.addPathSegment("session")
				.addPathSegment("start.json");

		final FormBody.Builder formBody = baseFormBodyWithToken();
		// old_session_id is sent only when a previous identifier is given.
		if (!Strings.isNullOrEmpty(oldSessionIdentifier)) {
			formBody.add("old_session_id", oldSessionIdentifier);
		}

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.post(formBody.build())
				.build();

		final Call newCall = this.buildNewCall(okHttpClient, okRequest);
		Response response = newCall.execute();
		String jsonData = response.body().string();
		// Unregistered after the body has been read. When execute() throws, this line is never
		// reached.
		networkRetryModule.unregisterRetryCall(newCall);

		final Map<String, Object> json = jsonToMap(jsonData);
		if (response.isSuccessful()) {
			// Returns the session parsed from response.session, or null when that is missing or
			// the status was not 2xx.
			result = updateServerTimeAndSession(json);
		} else {
			logger.d("throw exception on start session error");
			// A failure only triggers the re-login check; the caller just sees a null result.
			unauthorizedAccess(json, null);
		}

		return result;
	}

	@Override
	public void endSession(final ISessionProxy.SessionEndTransitionReason sessionEndReason) {
		// Fire-and-forget end of the current session. in_phone_call is "1" only for
		// PHONE_CALL_INTERRUPTION and "0" otherwise. Needs a logged-in user and a stored token for
		// the form builder.
		Preconditions.checkArgument(isLoggedIn(), "endSession can be called only when loggedIn");

		final OkHttpClient.Builder builder = baseBuilderClient();
		final OkHttpClient okHttpClient = builder.build();
		final HttpUrl.Builder build = baseUrlBuilder()
				.addPathSegment("session")
				.addPathSegment("end.json");

		final FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId();
		final String sessionDisconnectedBecauseUserInPhoneCallPrettyPrint =
				ISessionProxy.SessionEndTransitionReason.PHONE_CALL_INTERRUPTION == sessionEndReason ? "1" : "0";

		formBody.add("in_phone_call", sessionDisconnectedBecauseUserInPhoneCallPrettyPrint);

		final Request okRequest = new Request.Builder()
				.url(build.build())
				.post(formBody.build())
				.build();

		okHttpClient.newCall(okRequest).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				if (response.isSuccessful()) {
					updateServerTime(json, false);

					// Only a successful end clears the stored old session identifier. Failures are
					// ignored.
					getSessionProxy().removeOldSessionIdentifier();
				}
			}
		});
	}

	@Override
	public void loadImageWithPicture(Picture picture) {

	}

	@Override
	public Call connectToGroupWithId(final GroupId groupId) {
		return connectOrDisconnect(true, groupId);
	}

	@Override
	public Call disconnectFromGroupWithId(final GroupId groupId) {
		return connectOrDisconnect(false, groupId);
	}

	/**
	 * Connects to or disconnects from a group through calls built by ApiUtil with the
	 * ConnectToGroup or DisconnectFromGroup policy. Returns the call, or null when the token or
	 * session is missing. Results and errors go to HandleConnectDisconnectProxy.handleStateChange
	 * under ApiGroupConnect, ApiGroupDisconnect or their Error names.
	 */
	private Call connectOrDisconnect(final boolean isConnect, final GroupId groupId) {
		String operation = isConnect ? "connect" : "disconnect";

		// IllegalArgumentException for an empty group identifier. The message names the operation.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId.getIdentifier()), operation + " - " + "groupId is wrong");

		final Call[] newCall = { null };

		final Session session = getCurrentSession();
		if (credentials != null
				&& credentials.getXToken() != null
				&& session != null) {

			// muted is true only when a media proxy exists and its microphone is disabled. Only
			// the connect call sends it.
			Boolean muted = false;
			if (isConnect) {
				IMediaProxy mediaProxy = (IMediaProxy) getFacade().retrieveProxy("MediaProxy");
				muted = mediaProxy != null && !mediaProxy.getIsMicEnabled();
			}

			//network retry interceptor
			final NetworkRetryPolicy.PolicyType policyType = isConnect ? NetworkRetryPolicy.PolicyType.ConnectToGroup : NetworkRetryPolicy.PolicyType.DisconnectFromGroup;
			final RetryInterceptor retryInterceptor = buildInterceptor(policyType);

			if (isConnect) {
				newCall[0] = sessionUtil.connectToSessionOkCall(credentials.getXToken(), session.getIdentifier(), groupId.getIdentifier(), muted, retryInterceptor);
			} else {
				newCall[0] = sessionUtil.disconnectFromSessionOkCall(credentials.getXToken(), session.getIdentifier(), groupId.getIdentifier(), retryInterceptor);
			}

			// Registered by hand because these calls do not come from buildNewCall.
			networkRetryModule.registerRetryCall(newCall[0]);

			newCall[0].enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					networkRetryModule.unregisterRetryCall(call);
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					networkRetryModule.unregisterRetryCall(call);

					String jsonData = response.body().string();
					final Map<String, Object> json = jsonToMap(jsonData);
					if (response.isSuccessful()) {
						updateServerTimeAndSession(json);
						final SdkNotificationBody body = new SdkNotificationBody();
						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("groupId", groupId);

						if (isConnect) {
							// On connect, response.group_connection_times supplies the group's
							// last online time, the user's last connect time and the sort order.
							// Each is added to the data map only when present and parsable.
							Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");
							Map<String, Object> groupConnectionTimes = StructContentUtil.getMap(responseMap, "group_connection_times");

							String groupLastOnlineAtIso = StructContentUtil.getString(groupConnectionTimes, "group_last_online_at");
							DateTime groupLastOnlineAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(groupLastOnlineAtIso);
							if (groupLastOnlineAt != null) {
								dataMap.put("groupLastOnlineAt", groupLastOnlineAt);
							}

							String userLastConnectedAtIso = StructContentUtil.getString(groupConnectionTimes, "user_last_connected_at");
							DateTime userLastConnectedAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(userLastConnectedAtIso);
							if (userLastConnectedAt != null) {
								dataMap.put("userLastConnectedAt", userLastConnectedAt);
							}

							Long groupSortOrder = StructContentUtil.getLong(groupConnectionTimes, "group_user_group_sort_order");
							if (groupSortOrder != null) {
								dataMap.put("groupSortOrder", groupSortOrder);
							}
						}

						body.setData(dataMap);

						mainHandler.post(new Runnable() {
									@Override
									public void run() {
										String notificationName = isConnect ? "ApiGroupConnect" : "ApiGroupDisconnect";
										getHandleConnectDisconnectProxy().handleStateChange(notificationName, body, null);
									}
								}
						);
					} else {
						final SdkNotificationBody body = new SdkNotificationBody();
						body.setErrorMessage(response.toString());
						body.setData(ImmutableMap.builder().put("groupId", groupId).build());

						String errorType = "SdkGeneralErrorType";
						// Only connect failures get specific types: 400.0015 is group not found,
						// 400.0016 user removed. Disconnect failures stay general.
						if (isConnect && json != null && json.size() > 0) {
							Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
							String code = StructContentUtil.getString(meta, "code");
							if (code != null && code.equalsIgnoreCase("400.0015")) {
								errorType = "SdkGroupNotFoundErrorType";
							} else if (code != null && code.equalsIgnoreCase("400.0016")) {
								errorType = "SdkUserRemovedFromThisGroupErrorType";
							}
						}

						final String finalErrorType = errorType;

						final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage(body.getErrorMessage(),
								body,
								retryInterceptor.failureTransitionFromLastErrorMessage(),
								retryInterceptor.failureTypeFromLastErrorMessage(),
								finalErrorType);

						mainHandler.post(new Runnable() {
									@Override
									public void run() {
										String notificationName = isConnect ? "ApiGroupConnectError" : "ApiGroupDisconnectError";
										getHandleConnectDisconnectProxy().handleStateChange(notificationName, errorMessage, finalErrorType);
									}
								}
						);

						if (!mandatoryAppUpdate(json)) {
							unauthorizedAccess(json, new AuthAccessCheckListener() {

								@Override
								public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
									// The session proxy is told only about connect failures, with
									// notify set to false.
									if (accessAuthorized && isConnect) {
										getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(false);
									}
								}
							});
						}
					}
				}
			});
		} else {
			// No token or no session: an error with the SHOW_DIALOG transition is built and
			// delivered 200 ms later on the main thread. The method itself returns null.
			final SdkNotificationBody body  = new SdkNotificationBody();
			body.setData(ImmutableMap.builder().put("groupId", groupId).build());

			final SdkErrorMessage errorMessage = getSdkProxy().createErrorMessageWithMessage("no credentials", body,
					ISdkProxy.OnFailureTransitionType.SHOW_DIALOG,
					ISdkProxy.SdkFailureType.GENERAL,
					"SdkGeneralErrorType");

			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(new Runnable() {
									 @Override
									 public void run() {
										 // Connect gets ApiGroupConnectError with the error
										 // message. Disconnect gets the regular ApiGroupDisconnect
										 // name with the plain body, plus the error type.
										 String notificationName = isConnect ? "ApiGroupConnectError" : "ApiGroupDisconnect";
										 Object data = isConnect ? errorMessage : body;

										 getHandleConnectDisconnectProxy().handleStateChange(notificationName, data, errorMessage.getErrorType());
									 }
								 }
					 , 200L);
		}

		return newCall[0];
	}

    @Override
    public Call listenToRealTimeUpdatesOnChannels(Set<RealTimeChannel> channels) {
        // Long-lived listen on the real-time host. Needs a logged-in user. It posts the channel
        // set as a JSON array with token and session id, and returns the call so it can be
        // cancelled. Each reply decides how listening goes on: start again, continue, retry, stop
        // for a group reload, or fail.
        Preconditions.checkArgument(isLoggedIn(), "listenToRealTimeUpdatesOnChannels can be called only when loggedIn");

        RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Realtime);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseRtuUrlBuilder().addPathSegment("realtime_updates").addPathSegment("listen.json");

        //channels are sent as a JSON list with one map per channel
        List<ImmutableMap<String, Object>> channelsList = new ArrayList<>(channels.size());
        // Each channel writes itself into one map. If Jackson fails, channels is sent as an empty
        // string.
        for (RealTimeChannel currChannel : channels) {
            ImmutableMap.Builder<String, Object> channelsBuilder = new ImmutableMap.Builder<>();
            channelsList.add(currChannel.to(channelsBuilder).build());
        }
        String channelsJson = "";
        try {
            channelsJson = MAPPER.writeValueAsString(channelsList);
        } catch (Exception e) {
            System.err.println("can't create request string for channel types on listen request");
            e.printStackTrace();
        }

        // Needs a stored token; the builder is null without one.
        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("channels", channelsJson);

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();
        Call call = buildNewCall(okHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);

                if (response.isSuccessful()) {
                    logger.d("---------Listen updates success response ----- ");
                    final SessionProxy sessionProxy = getSessionProxy();
                    // Success is reported to the session proxy before the body is processed.
                    sessionProxy.listeningUpdatesSucceeded();
                    updateServerTimeAndSession(jsonMap);

                    Map<String, Object> responseMap = StructContentUtil.getMap(jsonMap, "response");
                    List<Map<String, Object>> data = StructContentUtil.getListOfMaps(responseMap, "data");
                    // extra_data only carries further rt_info channels to register. Its entries
                    // hold no updates.
                    List<Map<String, Object>> extraData = StructContentUtil.getListOfMaps(responseMap, "extra_data");
                    if (extraData != null && extraData.size() > 0) {
                        for (Map<String, Object> currMap : extraData) {
                            Map<String, Object> rtInfo = StructContentUtil.getMap(currMap, "rt_info");
                            if (rtInfo != null) {
                                sessionProxy.registerRealTimeUpdateChannel(RealTimeChannel.from(rtInfo));
                            }
                        }
                    }
                    // An empty or missing data list means the listen returned with nothing new, so
                    // continueListenRealTimeUpdates is used instead of startListenRealTimeUpdates.
                    if (data != null && data.size() != 0) {
                        for (Map<String, Object> currMap : data) {
                            Map<String, Object> rtInfo = StructContentUtil.getMap(currMap, "rt_info");
                            RealTimeChannel channel = RealTimeChannel.from(rtInfo);
                            // Each channel's rt_info is registered again, and the users-groups
                            // channel is then checked for membership messages.
                            sessionProxy.registerRealTimeUpdateChannel(channel);

                            //if data is update - try to find what type of updates is so we can apply it
                            if (channel != null && channel.getType() == RealTimeUpdate.ChannelType.CHANNEL_USERS_GROUPS) {
                                //get content
                                List<Map<String, Object>> contentMap = StructContentUtil.getListOfMaps(currMap, "messages");
                                //now parse the message - iterate each message, check for it's type - if one of relevant types is found
                                //mark to refresh the groups list
                                Set<String> stringsToTriggerRefresh = new HashSet<String>();
                                // Invited, removed, invited as transient and removed as transient
                                // all mark the group list for a reload.
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_INVITED_TO_GROUP.toString());
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_REMOVED_FROM_GROUP.toString());
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_INVITED_TO_GROUP_AS_TRANSIENT.toString());
                                stringsToTriggerRefresh.add(RealTimeUpdate.ActionType.ACTION_REMOVED_FROM_GROUP_AS_TRANSIENT.toString());
                                boolean groupsListUpdated = false;
                                final List<GroupId> wentOfflineGroupsIds = new ArrayList<>();
                                for (Map<String, Object> currContentUpdate : contentMap) {
                                    String type = StructContentUtil.getString(currContentUpdate, "type");
                                    if (type != null) {
                                        if (stringsToTriggerRefresh.contains(type)) {
                                            RealTimeUpdate realTimeUpdate = RealTimeUpdate.from(currContentUpdate);
                                            //If invited AS TRANSIENT - and has incoming call text - we also ask sdkProxy to emit the notification that incoming call received
                                            if (realTimeUpdate != null) {
                                                // Only transient invites and transient removals get
                                                // extra handling. Plain invites and removals just
                                                // trigger the reload.
                                                if (realTimeUpdate.getType() == RealTimeUpdate.ActionType.ACTION_INVITED_TO_GROUP_AS_TRANSIENT) {
                                                    String incomingCallText = realTimeUpdate.getIncomingCallNotificationText();
                                                    // A transient invite that has incoming-call text and
                                                    // an embedded group updates the group cache at once.
                                                    // The incoming-call handling is posted to the main
                                                    // thread.
                                                    if (!Strings.isNullOrEmpty(incomingCallText) && realTimeUpdate.getSdkGroup() != null) {
                                                        SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                                        sdkProxy.updateCurrentGroupsWithGroup(realTimeUpdate.getSdkGroup());

                                                        final SdkProxy finalSdkProxy = sdkProxy;
                                                        final Group foundGroup = realTimeUpdate.getSdkGroup().getGroup();
                                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                finalSdkProxy.appReceivedBudPlusIncomingCallFromRealtimeForGroup(foundGroup, incomingCallText);
                                                            }
                                                        });
                                                    }
                                                } else if (realTimeUpdate.getType() ==
                                                        RealTimeUpdate.ActionType.ACTION_REMOVED_FROM_GROUP_AS_TRANSIENT) {
                                                    // Groups left as a transient member are collected
                                                    // and announced together as
                                                    // SdkGroupsRealTimeWentOffline.
                                                    wentOfflineGroupsIds.add(realTimeUpdate.getGroupId());
                                                }
                                            }
                                            groupsListUpdated = true;
                                        }
                                    }
                                }

                                //notify the listeners about the groups that went offline
                                if (!wentOfflineGroupsIds.isEmpty()) {
                                    SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                    final SdkProxy finalSdkProxy = sdkProxy;
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalSdkProxy.sendNotification("SdkGroupsRealTimeWentOffline", wentOfflineGroupsIds);
                                        }
                                    });
                                }

                                if (groupsListUpdated) {
                                    SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                    // Reloads the groups and returns before the incremental path,
                                    // without restarting the listen. Later channels in data are
                                    // not processed for this reply.
                                    sdkProxy.listGroups(ISdkProxy.OperationTriggerType.SYSTEM_TRIGGER, false);
                                    return; //do not continue real time updates connection here
                                }
                            }
                        }

                        //process the updates in background
                        Executor mExecutor = Executors.newSingleThreadExecutor();
                        // A new single-thread executor groups and sorts the updates away from the
                        // callback thread. Listening restarts right after the work is submitted,
                        // without waiting for it to finish.
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                //group the updates by group id
                                Map<GroupId, List<RealTimeUpdate>> changes = new HashMap<>();

                                for (Map currContentUpdateMap : data) {
                                    List<Map<String, Object>> messagesForChannelList = StructContentUtil.getListOfMaps(currContentUpdateMap, "messages");
                                    for (Map<String, Object> currUpdateMap : messagesForChannelList) {
                                        RealTimeUpdate update = RealTimeUpdate.from(currUpdateMap);
                                        // Updates of undefined type, and those without a group id,
                                        // are dropped.
                                        if (update.getType() != RealTimeUpdate.ActionType.ACTION_NOT_DEFINED) {
                                            GroupId groupIdentifier = update.getGroupId();
                                            if (groupIdentifier != null) {
                                                List<RealTimeUpdate> listUpdates = changes.get(groupIdentifier);
                                                if (listUpdates == null) {
                                                    listUpdates = new ArrayList<>();
                                                    changes.put(groupIdentifier, listUpdates);
                                                }
                                                listUpdates.add(update);
                                            }
                                        }
                                    }
                                }
                                //for each group we make sure updates are ordered chronologically
                                for (List<RealTimeUpdate> realTimeUpdates : changes.values()) {
                                    if (realTimeUpdates.size() > 0) {
                                        // Orders each group's updates by update time, earliest
                                        // first, with updates that have no time moved to the end.
                                        // Example: times [t2, none, t1] become [t1, t2, none].
                                        Collections.sort(realTimeUpdates, new Comparator<RealTimeUpdate>() {
                                            @Override
                                            public int compare(RealTimeUpdate left, RealTimeUpdate right) {
                                                return left.getUpdateTime() == null ? 1 :
                                                        (right.getUpdateTime() == null ?
                                                                -1 :
                                                                (left.getUpdateTime().compareTo(right.getUpdateTime())));
                                            }
                                        });
                                    }
                                }

                                //hand the changes to sdkProxy for processing
                                SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
                                // Hands the map of group id to ordered updates to SdkProxy, on the
                                // executor's thread.
                                sdkProxy.handleRealTimeUpdateChanges(changes);
                            }
                        });

                        //continue real time updates
                        sessionProxy.startListenRealTimeUpdates();
                    } else {
                        // Empty data means nothing new arrived, so the session proxy continues the
                        // listen rather than restarting it.
                        sessionProxy.continueListenRealTimeUpdates();
                    }
                } else if (call.isCanceled()) {
                    logger.d("---------Listen cancelled--------");
                } else {
                    //handle failure
                    boolean isClientFailure = RetryInterceptor.clientLevelFailureOnErrorMessage(jsonMap);
                    // Failures that RetryInterceptor does not class as client-level retry the
                    // connection. Client-level ones go through the mandatory update and re-login
                    // checks before listeningUpdatesFailed.
                    if (!isClientFailure) {
                        getSessionProxy().retryEstablishingRealtimeConnection();
                    } else {
                        logger.d("---------Listen updates error ----- " + response);
                        if (!mandatoryAppUpdate(jsonMap)) {
                            unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().listeningUpdatesFailed();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        return call;
    }

    @Override
    public Call keepAliveSessionCallWithPolicy(NetworkRetryPolicy.PolicyType policyType) {
        // Keeps the session alive with the caller's policy. With no token it returns null and
        // reports keepAliveFailed on the main thread. Otherwise it returns the call it enqueued.
        RetryInterceptor retryInterceptor = buildInterceptor(policyType);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("session").addPathSegment("keep_alive.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        Call call = null;
        if (formBodyBuilder == null) {
            getSdkProxy().processAsyncInMainThread(new Runnable() {
                @Override
                public void run() {
                    getSessionProxy().keepAliveFailed();
                }
            });
        } else {

            Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();
            call = buildNewCall(okHttpClient, request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    networkRetryModule.unregisterRetryCall(call);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    networkRetryModule.unregisterRetryCall(call);
                    String jsonString = response.body().string();
                    Map<String, Object> jsonMap = jsonToMap(jsonString);

                    if (response.isSuccessful()) {
                        // Success also applies any session and clock change from the reply before
                        // keepAliveSucceeded.
                        updateServerTimeAndSession(jsonMap);
                        getSessionProxy().keepAliveSucceeded();
                    } else {
                        // A cancelled keep-alive, or a mandatory update, suppresses
                        // keepAliveFailed. Transport failures only unregister the call.
                        if (!call.isCanceled() && !mandatoryAppUpdate(jsonMap)) {
                            unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                                @Override
                                public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                    if (accessAuthorized) {
                                        getSessionProxy().keepAliveFailed();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        return call;
    }

    @Override
    public void sendDoorbellNotificationToUserId(UserId userId, GroupId inGroupId) {
        // Both identifiers must be non-empty, otherwise IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userId.getIdentifier()), "userId - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        // Fire-and-forget push. No retry policy, not registered, IO failures ignored, and success
        // only refreshes session and clock. Failures go through the mandatory update and re-login
        // checks, then the session proxy is notified. Needs a stored token for the form builder.
        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("doorbell.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("user_id", userId.getIdentifier());
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void sendIncomingCallNotificationToUserId(UserId userId, GroupId inGroupId) {
        // Same pattern as the doorbell push, but the identifiers are not checked first.
        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("incoming_call.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("user_id", userId.getIdentifier());
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void sendGroupWideDoorbellNotificationToGroup(GroupId inGroupId) {
        // The group identifier must be non-empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        // Group-wide doorbell: sends only group_id, with no user_id.
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("groupwide_doorbell.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void sendMessageNotificationWithText(String messageText, UserId userId, GroupId inGroupId) {
        // The text and both identifiers must be non-empty, otherwise IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(messageText), "message - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(userId.getIdentifier()), "userId - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        // Message push to one user in a group, with the same response handling as the doorbell.
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("message.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("user_id", userId.getIdentifier());
        formBodyBuilder.add("message", messageText);
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void sendGroupWideMessageNotificationWithText(String messageText, GroupId inGroupId) {
        // The text and the group identifier must be non-empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(messageText), "message - cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inGroupId.getIdentifier()), "inGroupId - cannot be null or empty");

        OkHttpClient.Builder builder = baseBuilderClient();
        OkHttpClient okHttpClient = builder.build();
        // Group-wide message push: group_id and message only.
        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("push").addPathSegment("groupwide_message.json");

        FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId();
        formBodyBuilder.add("group_id", inGroupId.getIdentifier());
        formBodyBuilder.add("message", messageText);

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBodyBuilder.build()).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                Map<String, Object> jsonMap = jsonToMap(jsonString);
                if (response.isSuccessful()) {
                    updateServerTimeAndSession(jsonMap);
                } else if (!mandatoryAppUpdate(jsonMap)) {
                    unauthorizedAccess(jsonMap, new AuthAccessCheckListener() {
                        @Override
                        public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                            if (accessAuthorized) {
                                getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                            }
                        }
                    });
                }
            }
        });
    }

	@Override
	public Call startMediaSharingOnGroup(final GroupId groupId) {

		// Starts media sharing in a group with the MediaSharingManagement policy and returns the
		// call. The sharing state machine gets started on the main thread, or startFailed with an
		// error type on the callback thread.
		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("start_media_sharing.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier());
		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();

				final Map<String, Object> json = jsonToMap(jsonData);
				boolean success = response.isSuccessful();
				if (success) {

					updateServerTimeAndSession(json);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
							sdkProxy.getSharingSessionStateMachine().started(groupId);
						}
					});

				} else {
					boolean shouldPassFailingDownSystem = false;
					String errorType = "SdkGeneralErrorType";

					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");

						if (errorCode != null) {
							// 400.0018 (another user is sharing) and 400.0028 (not allowed to
							// share) get their own types and skip the re-login check. 400.0017,
							// 400.0015 and unknown codes stay general and go on to it.
							switch (errorCode) {
								case "400.0017":
									errorType = "SdkGeneralErrorType";
									break;
								case "400.0015":
									errorType = "SdkGeneralErrorType";
									break;
								case "400.0018":
									// another user is sharing on this group
									errorType = "SdkAnotherUserIsSharingInThisGroupErrorType";
									shouldPassFailingDownSystem = true;
									break;
								case "400.0028":
									// user is not authorised to share on this group
									errorType = "SdkUserIsNotAuthorizedToShareInThisGroupErrorType";
									shouldPassFailingDownSystem = true;
									break;
							}
						}
					}

					SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
					// startFailed runs for every failure, before the mandatory update check.
					sdkProxy.getSharingSessionStateMachine().startFailed(errorType);
					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	@Override
		public Call endMediaSharingOnGroup(final GroupId groupId) {
			Call call = null;
			// Null groups and silence groups are skipped, and the method returns null for them.
			if (groupId != null && !groupId.isSilenceGroupId()) {

				RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
				OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
				OkHttpClient client = builder.build();

				HttpUrl.Builder urlBuilder = baseUrlBuilder()
						.addPathSegment("media_sharing")
						.addPathSegment("end_media_sharing.json");

				FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
						.add("group_id", groupId.getIdentifier());
				Request request = new Request.Builder()
						.url(urlBuilder.build())
						.post(formBodyBuilder.build())
						.build();

				call = buildNewCall(client, request);
				call.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						networkRetryModule.unregisterRetryCall(call);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						networkRetryModule.unregisterRetryCall(call);
						String jsonData = response.body().string();
						Map<String, Object> json = jsonToMap(jsonData);

						boolean success = response.isSuccessful();
						if (success) {

							updateServerTimeAndSession(json);

							SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
							// On success, the cached group's shared media is cleared only when it
							// has no owner or the logged-in user owns it.
							// SdkGroupSharingSessionEnded is then posted with the group.
							final SdkGroup sdkGroup = sdkProxy.currentGroupInfoById(groupId);

							UserId userId = null;
							if (getLoggedInUser() != null) {
								userId = getLoggedInUser().getUserId();
							}
							if (userId != null) {
								SharedMediaInfo sharedMediaInfo = sdkGroup.getSharedMediaInfo();
								if (sharedMediaInfo != null) {
									if (sharedMediaInfo.getUserId() == null || sharedMediaInfo.getUserId().equals(getLoggedInUser().getUserId())) {

										sdkGroup.setSharedMediaInfo(null);

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												sendNotification("SdkGroupSharingSessionEnded", sdkGroup);
											}
										});
									}
								}
							}
						} else {
							boolean shouldPassFailingDownSystem = false;

							if (json != null && json.size() > 0) {
								Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
								String errorCode = StructContentUtil.getString(meta, "code");

								// 400.0019 skips the re-login check. Every other code goes on to
								// it.
								if (errorCode != null) {
									switch (errorCode) {
										case "400.0019":
											shouldPassFailingDownSystem = true;
											break;
										case "400.0015":
											break;
									}
								}
							}
							if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
								unauthorizedAccess(json, new AuthAccessCheckListener() {
									@Override
									public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
										if (accessAuthorized) {
											getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
										}
									}
								});
							}
						}
					}
				});
			}
			return call;
		}

	@Override
	public Call pauseMediaSharingOnGroup(GroupId groupId) {
		// Pauses media sharing. Success only refreshes session and clock; the state machine is not
		// called.
		Preconditions.checkNotNull(groupId);

		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("pause_media_sharing.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier());
		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();
				Map<String, Object> json = jsonToMap(jsonData);

				boolean success = response.isSuccessful();
				if (success) {
					updateServerTimeAndSession(json);
				} else {
					boolean shouldPassFailingDownSystem = false;
					
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");		
						
						if (errorCode != null) {
							switch (errorCode) {
								case "400.0019":
									shouldPassFailingDownSystem = false;
									break;
								case "400.0015":
									break;
							}
						}
						
					}
					
					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	@Override
	public Call resumeMediaSharingOnGroup(GroupId groupId) {
		Preconditions.checkNotNull(groupId);

		// Resumes media sharing with the same policy and failure handling as pause.
		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("resume_media_sharing.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier());
		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();
				Map<String, Object> json = jsonToMap(jsonData);

				boolean success = response.isSuccessful();
				if (success) {
					updateServerTimeAndSession(json);

					SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
					// Success tells the sharing state machine on the callback thread.
					sdkProxy.getSharingSessionStateMachine().mediaSharingResumed();
				} else {
					boolean shouldPassFailingDownSystem = false;

					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");

						if (errorCode != null) {
							switch (errorCode) {
								case "400.0019":
									shouldPassFailingDownSystem = false;
									break;
								case "400.0015":
									break;
							}
						}
					}

					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	// photo stuff

	@Override
	public void createPhoto(final GroupPhotoToUpload photo, final GroupId groupId, final WeakReference<IApiProxy.UploadTaskCompletionListener> weakListener) {

		// Uploads the photo bytes as a PNG multipart part named by photoNameByType, with file name
		// image.png, to media_sharing/create_photo.json. The call is created without buildNewCall
		// and handed to the listener before it is enqueued, so the listener can keep it. The
		// outcome goes to SharePhotosProxy and the listener's onUploadTaskCompleted.
		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.CreatePhoto);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("create_photo.json");

		final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
		RequestBody requestBody = RequestBody.create(MEDIA_TYPE_PNG, photo.getPhotoBytes());
		// Needs a stored token; the multipart builder is null without one.
		MultipartBody.Builder multipartBodyBuilder = baseMultipartBodyWithTokenAndSessionId()
				.addFormDataPart("group_id", groupId.getIdentifier())
				.addFormDataPart(photo.photoNameByType(), "image.png", requestBody);

		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(multipartBodyBuilder.build())
				.build();

		final Call call = client.newCall(request);

		// The listener is held weakly, so each use checks that it still exists.
		if (weakListener.get() != null) {
			weakListener.get().onUploadCallCreated(call);
		}

		// Read once here, so the success and failure paths report against the same photo info.
		final IPhotoInfo photoInfo = photo.getPhotoInfo();
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				boolean success = response.isSuccessful();
				if (success) {
					Map<String, Object> dataResponse = StructContentUtil.getMap(json, "response");

					// Completion true is reported whenever the response map exists, even when it
					// holds no photo.
					if (dataResponse != null) {
						Map<String, Object> photoInformation = StructContentUtil.getMap(dataResponse, "photo");
						if (photoInformation != null && photoInformation.size() > 0) {

							SharedPhoto sharedPhoto = SharedPhoto.from(photoInformation);

							ISharePhotosProxy photosProxy = ((ISharePhotosProxy) getFacade().retrieveProxy("SharePhotosProxy"));
							photosProxy.photoCreated(sharedPhoto, photoInfo);
						}

						if (weakListener.get() != null) {
							weakListener.get().onUploadTaskCompleted(call, true);
						}
					}

				} else {

					ISharePhotosProxy photosProxy = ((ISharePhotosProxy) getFacade().retrieveProxy("SharePhotosProxy"));
					// The photos proxy decides whether the session should be notified. When it
					// should not, the re-login check runs without a listener.
					final boolean shouldNotifySession = photosProxy.photoCreationFailedForAssetWithInfo(photoInfo);

					if (!mandatoryAppUpdate(json)) {
						Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								unauthorizedAccess(json, !shouldNotifySession ? null : new AuthAccessCheckListener() {
									@Override
									public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
										if (accessAuthorized) {
											getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
										}
									}
								});
							}
						});

						// Completion false is skipped when a mandatory update was triggered.
						// Transport failures report nothing.
						if (weakListener.get() != null) {
							weakListener.get().onUploadTaskCompleted(call, false);
						}
					}
				}
			}
		});
	}

	@Override
	public Call shareGroupPhotoWithInfo(SharedMediaInfo sharedMediaInfo, final int photoIndex, final GroupId groupId) {

		// Shares one uploaded photo with its pan and zoom, using the ShareMedia policy. Needs a
		// stored token.
		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.ShareMedia);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("share_photo.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier())
				.add("photo_id", sharedMediaInfo.getSharedPhoto().getPhotoId().getIdentifier());

		// view_args is a JSON object of strings. zoom_scale is added only when nonzero; x_center
		// and y_center only when the center is not POINT_ZERO. Example: zoom 1.5 and center (0.25,
		// 0.75) give zoom_scale "1.500000", x_center "0.250000" and y_center "0.750000". With
		// neither set it is "{}". Key order follows the HashMap.
		Map<String, Object> viewArgs = new HashMap<>();
		if (sharedMediaInfo.getPicturePanZoomScale() != 0) {
			viewArgs.put("zoom_scale", String.format(Locale.US, "%f", sharedMediaInfo.getPicturePanZoomScale()));
		}
		if (!sharedMediaInfo.getPicturePanZoomCenter().equals(SharedMediaInfo.POINT_ZERO)) {
			viewArgs.put("x_center", String.format(Locale.US, "%f", sharedMediaInfo.getPicturePanZoomCenter().x));
			viewArgs.put("y_center", String.format(Locale.US, "%f", sharedMediaInfo.getPicturePanZoomCenter().y));
		}
		String viewArgsStr = "{}";
		if (viewArgs.size() > 0) {
			try {
				viewArgsStr = MAPPER.writeValueAsString(viewArgs);
			} catch (Exception e) {
				System.err.println("can't create request string for view_args on share photo request");
				e.printStackTrace();
			}
		}
		logger.d("-sharing photo request with photo coords: " + viewArgsStr + " for photoId=" + sharedMediaInfo.getSharedPhoto().getPhotoId().getIdentifier());
		formBodyBuilder.add("view_args", viewArgsStr);

		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();
				Map<String, Object> json = jsonToMap(jsonData);

				boolean success = response.isSuccessful();
				if (success) {
					updateServerTime(json, true);
				} else {
					ISharePhotosProxy photosProxy;
					photosProxy = ((ISharePhotosProxy) getFacade().retrieveProxy("SharePhotosProxy"));
					// A failure is first reported to the photos proxy for this photo index. That
					// proxy also decides whether the session should be notified.
					final boolean shouldNotifySession = photosProxy.photoSharingFailedForPhotoAtIndex(photoIndex);
					boolean shouldPassFailingDownSystem = false;
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");

						if (errorCode != null) {
							// Only 400.0020 skips the re-login check. 400.0015, 400.0019 and
							// others go on to it.
							switch (errorCode) {
								case "400.0015":
									shouldPassFailingDownSystem = false;
									break;
								case "400.0020":
									shouldPassFailingDownSystem = true;
									break;
								case "400.0019":
									shouldPassFailingDownSystem = false;
									break;
							}
						}

					}
					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, !shouldNotifySession ? null : new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

    @Override
    public Call shareGroupLiveVideoWithInfo(final SharedMediaInfo mediaInfo, GroupId groupId) {
        // Announces a live video share for the group. Success only refreshes the clock. On
        // failure, the mandatory update and re-login checks run and the session proxy is notified.
        Preconditions.checkNotNull(groupId);

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.ShareMedia);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("media_sharing").addPathSegment("share_live_video.json");

        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier());
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();
        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    boolean shouldNotifySession = true;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            switch (code) {
                                case "400.0015":
                                    failingDownSystem = false;
                                    break;
                                case "400.0019":
                                    failingDownSystem = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, !shouldNotifySession ? null : new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                }
                            }
                        });
                    }
                }
            }
        });
        return call;
    }

    @Override
    public void reinvitePendingUserInGroup(final UserId userId, final GroupId groupId) {
        // Resends an invitation to a pending user with the Reinvite policy. Success posts
        // SdkPendingUserReinvitedNotification with no body.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("group").addPathSegment("reinvite_user.json");

        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("photo_id", userId.getIdentifier());
        Request okRequest = new Request.Builder().
                url(urlBuilder.build()).
                post(formBody.build()).
                build();

        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            sendNotification("SdkPendingUserReinvitedNotification");
                        }
                    });
                } else {
                    boolean sentSpecialErrorNotification = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            String message = StructContentUtil.getString(metaObject, "status");
                            String errorCode = null;
                            // 401.0010 means already active, 400.0004 user not found, 400.0015
                            // group not found, 400.0016 removed, 400.0022 limit exceeded, and
                            // 401.0011 not allowed. The meta status becomes the message.
                            switch (code) {
                                case "401.0010":
                                    errorCode = "SdkReinvitedUserIsAlreadyActiveErrorType";
                                    break;
                                case "400.0004":
                                    errorCode = "SdkUserNotFoundErrorType";
                                    break;
                                case "400.0015":
                                    errorCode = "SdkGroupNotFoundErrorType";
                                    break;
                                case "400.0016":
                                    errorCode = "SdkUserRemovedFromThisGroupErrorType";
                                    break;
                                case "400.0022":
                                    errorCode = "SdkReinvitationLimitExceededErrorType";
                                    break;
                                case "401.0011":
                                    errorCode = "SdkReinviteUserIsUnauthorizedErrorType";
                                    break;
                                default:
                                    break;
                            }

                            if (errorCode != null) {
                                sendError("SdkPendingUserReinvitationError", retryInterceptor, message,
                                        null, errorCode);
                                sentSpecialErrorNotification = true;
                            }
                        }
                    }

                    if (sentSpecialErrorNotification) {
                        return;
                    }
                    // Other codes get a general error plus a re-login check without a listener,
                    // unless a mandatory update was triggered.
                    if (!mandatoryAppUpdate(json)) {
                        sendError("SdkPendingUserReinvitationError", retryInterceptor, response);
                        unauthorizedAccess(json, null);
                    }
                }
            }
        });
    }

    @Override
    public Call setUserConnectCallState(final GroupUserState.ConnectCallState callState, GroupId groupId) {
        // Publishes the user's connect-call state for the group with the UserStates policy.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UserStates);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group_user_state").addPathSegment("set_connect_call_state.json");
        String callStateString = callState.toString();
        // Returns null without sending when the state's string form is empty or no token is
        // stored.
        if (Strings.isNullOrEmpty(callStateString) || Strings.isNullOrEmpty(credentials.getXToken())) {
            return null;
        }
        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("connect_call_state", callStateString);
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            // 400.0027 and 400.0015 end handling silently. 400.0004, 400.0016 and
                            // any other code go on to the mandatory update and re-login checks.
                            switch (code) {
                                case "400.0027":
                                case "400.0015":
                                    failingDownSystem = true;
                                    break;
                                case "400.0004":
                                case "400.0016":
                                    failingDownSystem = false;
                                    break;
                            }
                        }
                    }
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                }
                            }
                        });
                    }
                }
            }
        });
        return call;
    }

    @Override
    public Call setUserMuteState(final boolean isMuted, GroupId groupId) {
        // Null or silence group ids are not sent, and the method returns null.
        if ((groupId == null) || groupId.isSilenceGroupId()) {
            return null;
        }

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MuteState);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group_user_state").addPathSegment("set_mute_state.json");

        // is_muted is sent as "1" or "0". Needs a stored token.
        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("is_muted", isMuted ? "1" : "0");
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            // 400.0017 and 400.0015 are dropped silently. Others go on to the
                            // mandatory update and re-login checks.
                            switch (code) {
                                case "400.0017":
                                case "400.0015":
                                    failingDownSystem = true;
                                    break;
                                case "400.0004":
                                    failingDownSystem = false;
                                    break;
                            }
                        }
                    }
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                }
                            }
                        });
                    }
                }
            }
        });

        return call;
    }

    @Override
    public Call setUserInPhoneCallState(final boolean isInPhoneCall, GroupId groupId) {
        // Null or silence group ids are not sent, and the method returns null.
        if ((groupId == null) || groupId.isSilenceGroupId()) {
            return null;
        }

        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.UserStates);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder build = baseUrlBuilder().addPathSegment("group_user_state").addPathSegment("set_phone_call_state.json");

        // in_phone_call is sent as "1" or "0" with the UserStates policy.
        FormBody.Builder formBody = baseFormBodyWithTokenAndSessionId()
                .add("group_id", groupId.getIdentifier())
                .add("in_phone_call", isInPhoneCall ? "1" : "0");
        Request okRequest = new Request.Builder().
                url(build.build()).
                post(formBody.build()).
                build();

        final Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                } else {
                    boolean failingDownSystem = false;
                    if ((json != null) && (json.size() > 0)) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            // Same silent codes as the mute state: 400.0017 and 400.0015.
                            switch (code) {
                                case "400.0017":
                                case "400.0015":
                                    failingDownSystem = true;
                                    break;
                                case "400.0004":
                                    failingDownSystem = false;
                                    break;
                            }
                        }
                    }
                    if (failingDownSystem) {
                        return;
                    }
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
                                }
                            }
                        });
                    }
                }
            }
        });

        return call;
    }

    @Override
    public Call searchMyGroups(final String queryString, final String cursor) {
        // Searches the user's own groups with the FullDump policy. Page size comes from the
        // configurations proxy. The cursor continues an earlier page and is left out when empty.
        // Results, both cursors and the hit count go to the SEARCH_IN_MY_GROUPS search module.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("my_groups.json");
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)getFacade().retrieveProxy("ConfigurationsProxy");
        FormBody.Builder formBody = baseFormBodyWithToken()
                .add("size", String.format(Locale.US, "%d",
                        configurationsProxy.getGroupSearchPageSize()))
                .add("query", queryString);
        if (!Strings.isNullOrEmpty(cursor)) {
            formBody.add("cursor", cursor);
        }
        Request okRequest = new Request.Builder().
                url(urlBuilder.build()).
                post(formBody.build()).
                build();

        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> groups = StructContentUtil.getListOfMaps(responseObject, "results");
                    // Lists.transform with Group.FROM is lazy. Copying into an ArrayList converts
                    // each result once.
                    List<Group> groupList = new ArrayList<>(Lists.transform(groups, Group.FROM));
                    String newCursor = null;
                    Integer hits = null;
                    Map<String, Object> extra = StructContentUtil.getMap(responseObject, "extra");
                    // newCursor and hits stay null when the reply has no extra section.
                    if ((extra != null) && (extra.size() > 0)) {
                        newCursor = StructContentUtil.getString(extra, "cursor");
                        hits = StructContentUtil.getInteger(extra, "hits");
                    }
                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).
                            receivedSearchResults(groupList, queryString, cursor, newCursor, hits);
                } else {
                    if (!mandatoryAppUpdate(json)) {
                        // The search module hears of a failure only after the re-login check
                        // confirms access.
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_MY_GROUPS).
                                            searchFailedForQuery(queryString, cursor);
                                }
                            }
                        });
                    }
                }
            }
        });
        return call;
    }

    @Override
    public Call searchPublicGroups(final String queryString, final String cursor, String inOrganizationWithId) {
        // Same as searchMyGroups, but against search/groups.json, optionally limited to one
        // organization, and reporting to SEARCH_IN_PUBLIC_GROUPS.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.FullDump);
        OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
        OkHttpClient okHttpClient = builder.build();

        HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("groups.json");
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)getFacade().retrieveProxy("ConfigurationsProxy");
        FormBody.Builder formBody = baseFormBodyWithToken()
                .add("size", String.format(Locale.US, "%d",
                        configurationsProxy.getGroupSearchPageSize()))
                .add("query", queryString);
        if (!Strings.isNullOrEmpty(cursor)) {
            formBody.add("cursor", cursor);
        }
        // organization_id is sent only when non-empty.
        if (!Strings.isNullOrEmpty(inOrganizationWithId)) {
            formBody.add("organization_id", inOrganizationWithId);
        }
        Request okRequest = new Request.Builder().
                url(urlBuilder.build()).
                post(formBody.build()).
                build();

        Call call = buildNewCall(okHttpClient, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                String jsonData = response.body().string();
                Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> groups = StructContentUtil.getListOfMaps(responseObject, "results");
                    List<Group> groupList = new ArrayList<>(Lists.transform(groups, Group.FROM));
                    String newCursor = null;
                    Integer hits = null;
                    Map<String, Object> extra = StructContentUtil.getMap(responseObject, "extra");
                    if ((extra != null) && (extra.size() > 0)) {
                        newCursor = StructContentUtil.getString(extra, "cursor");
                        hits = StructContentUtil.getInteger(extra, "hits");
                    }
                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).
                            receivedSearchResults(groupList, queryString, cursor, newCursor, hits);
                } else {
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_IN_PUBLIC_GROUPS).
                                            searchFailedForQuery(queryString, cursor);
                                }
                            }
                        });
                    }
                }
            }
        });
        return call;
    }

	@Override
	public Call listOrganizations(GroupsListLoadInfo loadInfo) {
		// Lists organizations as a POST with limit and skip in the form body. Needs a stored
		// token.
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder();
		HttpUrl.Builder urlBuilder2 = urlBuilder.addPathSegment("organizations").addPathSegment("list");
		FormBody.Builder formbodyBuilder;

		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		// limit is pages times the explore page size, e.g. 2 pages of 25 give 50. A negative skip
		// is sent as 0.
		int limit = loadInfo.getLoadPagesNumber() * configurations.getExploreGroupsPageSize();
		int skip = loadInfo.getSkipGroupsNumber();
		formbodyBuilder = baseFormBodyWithToken();

		formbodyBuilder.add("limit", String.format(Locale.US, "%d", limit));
		formbodyBuilder.add("skip", String.format(Locale.US, "%d", (skip < 0) ? 0 : skip));

		final Request okRequest = new Request.Builder()
				.url(urlBuilder2.build())
				.post(formbodyBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();
				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);
					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");

					if (resultsList == null)
						resultsList = ImmutableList.of();

					final List<Organization> listOfOrganizations = new ArrayList<>(Lists.transform(resultsList, Organization.FROM));
					final ListItemsPaginatedResult result = new ListItemsPaginatedResult();

					result.setItems(listOfOrganizations);
					// The result is marked paginated only when skip is positive, meaning it
					// continues an earlier page.
					result.setPaginated(loadInfo.getSkipGroupsNumber() <= 0 ? false : true);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							getFacade().sendNotification("SdkOrganizationsListReceived", result);
						}
					});
				} else {
					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									sendError("SdkOrganizationsListError", response, retryInterceptor, null, "SdkGeneralErrorType");
								}
							}
						});
					}
				}
			}
		});

		return call;
	}

	@Override
	public Call listOrganizationUsers(final String orgId, GroupsListLoadInfo loadInfo) {
		// GET variant: limit, skip and platform=android go in the query string, and the token is
		// added as a query parameter. limit uses the user directory page size.
		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		int limit = loadInfo.getLoadPagesNumber() * configurations.getUserDirectoryPageSize();
		int skip = loadInfo.getSkipGroupsNumber();

		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder();
		HttpUrl.Builder urlBuilder2 = urlBuilder.addPathSegment("users").addPathSegment("org_users_list.json");

		urlBuilder2.addQueryParameter("limit", String.format(Locale.US, "%d", limit));
		urlBuilder2.addQueryParameter("skip", String.format(Locale.US, "%d", (skip < 0) ? 0 : skip));
		urlBuilder2.addQueryParameter("platform", User.PlatformType.android.toString());

		addToken(urlBuilder2);

		final Request okRequest = new Request.Builder()
				.url(urlBuilder2.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();
				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);
					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");

					if (resultsList == null)
						resultsList = ImmutableList.of();

					final List<User> listOfUsers = new ArrayList<>(Lists.transform(resultsList, User.FROM));
					final ListItemsPaginatedResult result = new ListItemsPaginatedResult();

					result.setItems(listOfUsers);
					// Paginated follows the same rule: skip greater than zero.
					result.setPaginated(loadInfo.getSkipGroupsNumber() <= 0 ? false : true);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							getFacade().sendNotification("SdkOrganizationUsersListReceived", result);
						}
					});
				} else {
					if (mandatoryAppUpdate(json) == false) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									sendError("SdkOrganizationUsersListError", response, retryInterceptor, null, "SdkGeneralErrorType");
								}
							}
						});
					}
				}
			}
		});

		return call;
	}

	@Override
	public Call listPublicGroups(boolean loadFixedSizeLists, final boolean loadingGroupsForMainExploreSection, GroupsListLoadInfo loadInfo) {
		// limit is the number of pages times either the main explore section limit or the group
		// list page size, depending on loadingGroupsForMainExploreSection.
		IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		int limit = loadInfo.getLoadPagesNumber() * (loadingGroupsForMainExploreSection ? configurationsProxy.getMainExploreSectionGroupsLimit() : configurationsProxy.getGroupListPageSize());
		int skip = loadInfo.getSkipGroupsNumber();
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder();

		HttpUrl.Builder urlBuilder2 = urlBuilder.addPathSegment("groups").addPathSegment("public_lists.json");
		HttpUrl.Builder queryBuilder;

		queryBuilder = urlBuilder2.addQueryParameter("limit", String.format(Locale.US, "%d", limit));
		// fetch_fixed_size_lists is "1" or "0". Only with "1" are the promoted, recently created
		// and full lists read from the reply.
		queryBuilder = queryBuilder.addQueryParameter("fetch_fixed_size_lists", (loadFixedSizeLists == true) ? "1" : "0");
		queryBuilder = queryBuilder.addQueryParameter("skip", String.format(Locale.US, "%d", (skip < 0) ? 0 : skip));

		addToken(queryBuilder);

		final Request okRequest = new Request.Builder()
				.url(queryBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);

		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();
				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);

					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> generalGroups = StructContentUtil.getListOfMaps(responseMap, "general");
					if (generalGroups == null)
						generalGroups = ImmutableList.of();
					final List<Group> generalGroupsParsedAsList = new ArrayList<>(Lists.transform(generalGroups, Group.FROM));

					final ExploreGroupsResult result = new ExploreGroupsResult();
					result.setItems(generalGroupsParsedAsList);
					result.setPaginated(loadInfo.getSkipGroupsNumber() <= 0 ? false : true);

					// Each missing fixed-size list becomes empty. They are stored under
					// promotedGroups, recentlyCreatedGroups and fullGroups.
					if (loadFixedSizeLists == true) {
						Map<String, List<Group>> elementsMap = new HashMap<String, List<Group>>();

						List<Map<String, Object>> promoted = StructContentUtil.getListOfMaps(responseMap, "promoted");
						if (promoted == null)
							promoted = ImmutableList.of();
						final List<Group> promotedGroups = new ArrayList<>(Lists.transform(promoted, Group.FROM));
						elementsMap.put("promotedGroups", promotedGroups);

						List<Map<String, Object>> recentlyCreated = StructContentUtil.getListOfMaps(responseMap, "recently_created");
						if (recentlyCreated == null)
							recentlyCreated = ImmutableList.of();
						final List<Group> recentlyCreatedGroups = new ArrayList<>(Lists.transform(recentlyCreated, Group.FROM));
						elementsMap.put("recentlyCreatedGroups", recentlyCreatedGroups);

						List<Map<String, Object>> full = StructContentUtil.getListOfMaps(responseMap, "full");
						if (full == null)
							full = ImmutableList.of();
						final List<Group> fullGroups = new ArrayList<>(Lists.transform(full, Group.FROM));
						elementsMap.put("fullGroups", fullGroups);

						result.setFixedSizeLists(elementsMap);
					}

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Explore-section loads and explore-page loads use different
							// notification names. Both carry the regular success type.
							getFacade().sendNotification(loadingGroupsForMainExploreSection ? "ApiExploreSectionGroupsListResult" : "SdkExplorePageGroupListReceived", result, "ApiGroupsListResultTypeRegularSuccess");
						}
					});

				} else {

					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {

						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// The explore-section error reuses the success
											// notification name with false as its body, as
											// listGroups does.
											if (loadingGroupsForMainExploreSection)
												sendError("ApiExploreSectionGroupsListResult", response, retryInterceptor, false, "ApiExploreSectionGroupsListResultRegularErrorInBodyType");
											else
												sendError("SdkExplorePageGroupListError", response, retryInterceptor, null, "SdkGeneralErrorType");
										}
									});
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	@Override
	public Call searchOrganizations(final String searchPattern, final String cursor) {

		// Searches organizations with the group search page size and an optional cursor, reporting
		// to SEARCH_ORGANIZATIONS. Needs a stored token.
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("organizations.json");
		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		FormBody.Builder formbodyBuilder;

		formbodyBuilder = baseFormBodyWithToken()
				.add("size", String.format(Locale.US, "%d", configurations.getGroupSearchPageSize()))
				.add("query", searchPattern);

		if (Strings.isNullOrEmpty(cursor) == false)
			formbodyBuilder.add("cursor", cursor);
		
		final Request okRequest = new Request.Builder()
				.url(urlBuilder.build())
				.post(formbodyBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();

				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);

					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");
					// The lazy transform is copied once, as in the other searches.
					final List<Organization> resultsParsedAsList = new ArrayList<>(Lists.transform(resultsList, Organization.FROM));

					String newCursor = null;
					Integer totalHits = null;

					Map<String, Object> extra = StructContentUtil.getMap(responseMap, "extra");

					if (extra != null && extra.size() > 0) {
						newCursor = StructContentUtil.getString(extra, "cursor");
						totalHits = StructContentUtil.getInteger(extra, "hits");
					}

					getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).receivedSearchResults(resultsParsedAsList, searchPattern, cursor, newCursor, totalHits);

				} else {

					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {

						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATIONS).searchFailedForQuery(searchPattern, cursor);
								}
							}
						});
					}
				}
			}
		});

		return call;

	}

	@Override
	public Call searchOrganizationUsers(final String searchPattern, final String cursor, final String organizationId) {
		// Searches users, optionally within one organization. Results go to
		// SEARCH_ORGANIZATION_USERS.
		NetworkRetryPolicy.PolicyType policyType = NetworkRetryPolicy.PolicyType.FullDump;
		final RetryInterceptor retryInterceptor = buildInterceptor(policyType);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);

		final OkHttpClient okHttpClient = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder().addPathSegment("search").addPathSegment("users.json");
		IConfigurationsProxy configurations = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
		FormBody.Builder formbodyBuilder;

		formbodyBuilder = baseFormBodyWithToken()
				.add("size", String.format(Locale.US, "%d", configurations.getGroupSearchPageSize()))
				.add("query", searchPattern);

		if (Strings.isNullOrEmpty(cursor) == false)
			formbodyBuilder.add("cursor", cursor);

		// organization_id is sent only when non-empty.
		if (Strings.isNullOrEmpty(organizationId) == false)
			formbodyBuilder.add("organization_id", organizationId);

		final Request okRequest = new Request.Builder()
				.url(urlBuilder.build())
				.post(formbodyBuilder.build())
				.build();

		final Call call = buildNewCall(okHttpClient, okRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);

				final String bodyText = response.body().string();

				final Map<String, Object> json = jsonToMap(bodyText);

				if (response.isSuccessful()) {
					updateServerTime(json, true);

					Map<String, Object> responseMap = StructContentUtil.getMap(json, "response");

					List<Map<String, Object>> resultsList = StructContentUtil.getListOfMaps(responseMap, "results");
					final List<User> resultsParsedAsList = new ArrayList<>(Lists.transform(resultsList, User.FROM));

					String newCursor = null;
					Integer totalHits = null;

					Map<String, Object> extra = StructContentUtil.getMap(responseMap, "extra");

					if (extra != null && extra.size() > 0) {
						newCursor = StructContentUtil.getString(extra, "cursor");
						totalHits = StructContentUtil.getInteger(extra, "hits");
					}

					getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).receivedSearchResults(resultsParsedAsList, searchPattern, cursor, newCursor, totalHits);

				} else {

					// Check for request denied
					if (mandatoryAppUpdate(json) == false) {

						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSdkProxy().searchModuleByType(SearchModule.SearchType.SEARCH_ORGANIZATION_USERS).searchFailedForQuery(searchPattern, cursor);
								}
							}
						});
					}
				}
			}
		});

		return call;
	}

    @Override
    public Call checkInviteStatusOfPhoneNumbers(final List<String> phoneNumbers) {
        // Asks for the invite status of each phone number, sent as one bracketed, comma-joined
        // list. The result is a map from number to InvitePhoneNo, posted as
        // SdkInvitePhoneStatusesListReceived.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.CheckPhonesInviteStatus);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder builder = baseUrlBuilder()
                .addPathSegment("invited_contact")
                .addPathSegment("check_status.json");

        final FormBody.Builder bodyBuilder = baseFormBodyWithToken();
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            // Each number is mapped by SdkUtils.TO_DOUBLE_QUOTES before joining. An empty or null
            // list leaves the field out.
            final String phonesParam = Joiner.on(',').join(Iterables.transform(phoneNumbers, SdkUtils.TO_DOUBLE_QUOTES));
            bodyBuilder.add("phone_numbers", String.format(Locale.US, "[%s]", phonesParam));
        }
        final Request okRequest = new Request.Builder()
                .url(builder.build())
                .post(bodyBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    List<Map<String, Object>> results = StructContentUtil.getListOfMaps(responseObject, "statuses");
                    if (results == null) {
                        results = ImmutableList.of();
                    }
                    // Keyed by each status entry's number. A later entry for the same number
                    // replaces an earlier one.
                    final Map<String, InvitePhoneNo> statuses = new HashMap<>();
                    for (Map<String, Object> result : results) {
                        InvitePhoneNo phoneNo = InvitePhoneNo.from(result);
                        if (phoneNo != null) {
                            statuses.put(phoneNo.getNumber(), phoneNo);
                        }
                    }
                    //Check extra
                    Map<String, Object> extra = StructContentUtil.getMap(responseObject, "extra");
                    if (extra != null && extra.size() > 0) {
                        // Add invalid phones with undefined status
                        List<String> invalidPhones = StructContentUtil.getListOfStrings(extra, "invalid_phone_numbers");
                        if (invalidPhones != null && invalidPhones.size() > 0) {
                            // Numbers the server reports as invalid are added with NOT_DEFINED
                            // status, replacing any entry already stored for the same number.
                            for (String phoneNumber : invalidPhones) {
                                InvitePhoneNo phoneNo = new InvitePhoneNo(phoneNumber);
                                phoneNo.setInviteStatus(InvitePhoneNo.InvitePhoneStatus.NOT_DEFINED);
                                statuses.put(phoneNumber, phoneNo);
                            }
                        }
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Sends a map of phone number to InvitePhoneNo
                            getFacade().sendNotification("SdkInvitePhoneStatusesListReceived", statuses);
                        }
                    });
                } else {
                    if (!mandatoryAppUpdate(json)) {
                        unauthorizedAccess(json, new AuthAccessCheckListener() {
                            @Override
                            public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
                                if (accessAuthorized) {
                                    sendError("SdkInvitePhoneStatusesError", retryInterceptor, response);
                                }
                            }
                        });
                    }
                }
            }
        });

        return call;
    }

    @Override
    public Call inviteContact(final PhoneNo phoneNo, String organizationId) {
        // Invites one phone number with the Reinvite policy. organizationId is sent only when
        // non-null.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.Reinvite);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder builder = baseUrlBuilder()
                .addPathSegment("invited_contact")
                .addPathSegment("invite.json");
        FormBody.Builder bodyBuilder = baseFormBodyWithToken()
                .add("phone_number", phoneNo.getNumber());
        if (organizationId != null) {
            bodyBuilder.add("query", organizationId);
        }

        final Request okRequest = new Request.Builder()
                .url(builder.build())
                .post(bodyBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    Map<String, Object> responseObject = StructContentUtil.getMap(json, "response");
                    final InvitePhoneNo invitePhoneNo = new InvitePhoneNo(phoneNo.getNumber());
                    // The status string from response.status is mapped to the enum.
                    invitePhoneNo.setInviteStatus(InvitePhoneNo.InvitePhoneStatus.getEnum(StructContentUtil.getString(responseObject, "status")));
                    final InvitePhoneResult result = new InvitePhoneResult();
                    result.setPhoneNo(invitePhoneNo);
                    Map<String, Object> userObject = StructContentUtil.getMap(responseObject, "user");
                    // contact_invite_points is read from response.user.
                    final Integer invPonts = StructContentUtil.getInteger(userObject, "contact_invite_points");
                    // missing points count as 0
                    result.setUpdatedInvitePoints((invPonts != null) ? invPonts : 0);

                    final String SDK_PHONE_CONTACT_INVITED = "SdkPhoneContactInvited";

                    // Positive points update the logged-in user and the database on the callback
                    // thread before the notification is posted. This needs a logged-in user.
                    if (result.getUpdatedInvitePoints() > 0) {
                        // update current user with new points
                        final User user = getLoggedInUser();
                        user.setInvitePoints(result.getUpdatedInvitePoints());
                        final MainDatabaseProxy proxy = (MainDatabaseProxy) getFacade().retrieveProxy("MainDatabaseProxy");
                        proxy.createOrUpdateCurrentUser(user);
                    }

                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Sends an InvitePhoneResult
                            sendNotification(SDK_PHONE_CONTACT_INVITED, result);
                        }
                    };

                    mainHandler.post(r);

                } else {

                    boolean specialErrorSent = false;
                    // a. Special handling if we know what meta code it is
                    if (json != null && json.size() > 0) {
                        Map<String, Object> metaObject = StructContentUtil.getMap(json, "meta");
                        final String code = StructContentUtil.getString(metaObject, "code");
                        if (code != null) {
                            final String message = StructContentUtil.getString(metaObject, "status");
                            // 400.0022 (invitation limit) and 400.0015 (not found) carry the
                            // PhoneNo as body.
                            switch (code) {
                                case "400.0022":
                                    specialErrorSent = true;
                                    sendError("SdkPhoneContactInvitationError", retryInterceptor, message, phoneNo, "SdkReinvitationLimitExceededErrorType");
                                    break;

                                case "400.0015":
                                    specialErrorSent = true;
                                    sendError("SdkPhoneContactInvitationError", retryInterceptor, message, phoneNo, "SdkGroupNotFoundErrorType");
                                    break;

                            }
                        }
                    }
                    // b. Other errors
                    if (!specialErrorSent && !mandatoryAppUpdate(json)) {
                        // Other failures get a general error with the PhoneNo, then a re-login
                        // check without a listener.
                        sendError("SdkPhoneContactInvitationError", response, phoneNo, "SdkGeneralErrorType");
                        unauthorizedAccess(json, null);
                    }
                }
            }
        });
        return call;
    }

    @Override
    public Call saveUserContacts(List<String> phoneNumbers) {
        // Uploads contact phone numbers with the SaveContacts policy. Success only refreshes the
        // clock, without the session fix. Failure only checks for a mandatory update.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.SaveContacts);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder builder = baseUrlBuilder()
                .addPathSegment("user")
                .addPathSegment("save_users_contacts.json");

        final FormBody.Builder bodyBuilder = baseFormBodyWithToken();

        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            final List<String> phonesList = new ArrayList<>();
            for (String phoneNo : phoneNumbers) {
                if (!Strings.isNullOrEmpty(phoneNo)) {
                    // Each non-empty number becomes a JSON object whose value is escaped by
                    // JSONObject.quote, e.g. 12345 gives {"phone_number":"12345"}. The objects are
                    // joined into one bracketed array. Empty or null numbers are skipped.
                    final String phoneStr = String.format(Locale.US, "{\"phone_number\":%s}", JSONObject.quote(phoneNo));
                    phonesList.add(phoneStr);
                }
            }
            final String phonesParam = Joiner.on(',').join(phonesList);
            bodyBuilder.add("contacts", String.format(Locale.US,"[%s]", phonesParam));
        }

        final Request okRequest = new Request.Builder()
                .url(builder.build())
                .post(bodyBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String jsonData = response.body().string();
                final Map<String, Object> json = jsonToMap(jsonData);

                if (response.isSuccessful()) {

                    updateServerTime(json, false);

                } else {
                    // Only check for a mandatory app update
                    mandatoryAppUpdate(json);
                }
            }
        });

        return call;
    }

    @Override
    public Call registerToMessagingInGroup(final GroupId groupId, final RegisterToMessagingListener listener) {
        // Registers for chat messaging in a group. The listener, when given, hears of success and
        // of every failure, including transport errors.
        final RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MuteState);
        final OkHttpClient.Builder clientBuilder = baseBuilderClient(retryInterceptor);
        final OkHttpClient client = clientBuilder.build();
        final HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegment("groups")
                .addPathSegment("register_to_messaging.json");
        final FormBody.Builder formBuilder = baseFormBodyWithToken()
                .add("group_id", groupId.getIdentifier());

        final Request okRequest = new Request.Builder()
                .url(urlBuilder.build())
                .post(formBuilder.build())
                .build();

        Call call = buildNewCall(client, okRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkRetryModule.unregisterRetryCall(call);
                if (listener != null) {
                    listener.registrationToMessagingFailed(groupId, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                networkRetryModule.unregisterRetryCall(call);
                final String bodyStr = response.body().string();
                final Map<String, Object> json = jsonToMap(bodyStr);

                // Update server time
                if (response.isSuccessful()) {
                    updateServerTime(json, true);
                    if (listener != null) {
                        listener.registeredToMessaging(groupId);
                    }

                } else {
                    if (listener != null) {
                        // The failure passed on to the listener carries the HTTP reason phrase as
                        // its message.
                        listener.registrationToMessagingFailed(groupId, new Exception(response.message()));
                    }
                    if (!mandatoryAppUpdate(json)) {
                        // Check user access and send notifications accordingly
                        unauthorizedAccess(json, null);
                    }
                }
            }
        });

        return call;
    }

    @Override
    public void uploadMedia(final ChatMessage chatMessage, final GroupMediaToUpload mediaToUpload, final GroupId groupId) {
        // Uploads a chat media file as multipart part file1, with the group id and token, and
        // reports progress, success and failure to ChatMediaProxy. Uses the base client directly:
        // no retry interceptor and no registration. The URL is built by appending the path to the
        // base string.
        ChatMediaProxy photosProxy = (ChatMediaProxy) getFacade().retrieveProxy("ChatMediaProxy");
        File file = new File(mediaToUpload.getUri());
        final long totalSize = file.length();

        // Progress callbacks come from the thread writing the body, so they are posted to the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        RequestBody requestBody = this.baseMultipartBodyWithToken()
                .addFormDataPart("group_id", groupId.getIdentifier())
                .addFormDataPart("file1", file.getName(), new CountingFileRequestBody(file, mediaToUpload.getMimeType(), new CountingFileRequestBody.ProgressListener() {
                    // The last whole percent that was posted, so at most one post goes out per
                    // whole-percent step.
                    int current = 0;

                    @Override
                    public void transferred(long num) {
                        float progress = (num / (float) totalSize) * 100;
                        if(mediaToUpload.getMimeType().equals("video/*")){
                            progress = 50f + (progress / 2);
                        }
                        final float currentProgress = progress;
                        if (current != (int) progress) {
                            current = (int) progress;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    photosProxy.onProgressChange(chatMessage.getId(),currentProgress);
                                }
                            });

                        }
                    }
                })).build();

        final Request okRequest = new Request.Builder()
                .url(configuration.getApiBaseURLString()+"/groups/upload_file_for_messaging.json")
                .post(requestBody)
                .build();

        httpClient.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                photosProxy.uploadFailed(groupId, chatMessage);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Parsed with Gson into GeneralResponse<UploadMediaResponse>; the Guava
                    // TypeToken supplies the generic type. The chat media takes file1's mime, file
                    // name and server URL, and is tied to the message.
                    GeneralResponse<UploadMediaResponse> uploadMedia = mGson.fromJson(response.body().string(), new TypeToken<GeneralResponse<UploadMediaResponse>>(){}.getType());

                    ChatMedia chatMedia = new ChatMedia();
                    chatMedia.setMime(uploadMedia.getResponse().getFiles().getFile1().getMime());
                    chatMedia.setFilename(uploadMedia.getResponse().getFiles().getFile1().getFilename());
                    chatMedia.setServerUrl(uploadMedia.getResponse().getFiles().getFile1().getUrl());
                    chatMedia.setChatMessage(chatMessage);
                    photosProxy.mediaUploaded(groupId, chatMedia);

                }else{
                    // Non-2xx: the body is closed unread and the upload is reported as failed.
                    response.close();
                    photosProxy.uploadFailed(groupId, chatMessage);
                }
            }
        });
    }

    /**
     * Parses a JSON object string into nested Java maps and lists. Returns null when parsing
     * fails, after printing the stack trace. Callers check for null and empty before reading meta.
     */
    public static Map<String, Object> jsonToMap(String json) {
        Map<String, Object> retMap = null;
        if (json != JSONObject.NULL) {
            try {
                retMap = toMap(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retMap;
    }

    /**
     * Recursively converts a JSONObject. Nested objects become HashMaps, arrays become ArrayLists,
     * and JSONObject.NULL values become Java null.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Recursive array conversion. Unlike toMap, it keeps JSONObject.NULL elements as they are.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private class ApiLogger implements HttpLoggingInterceptor.Logger {

        private Logger logger = new Logger(OkHttpClient.class.getSimpleName());

        @Override
        public void log(String s) {
            logger.i(s);
        }
    }
}
