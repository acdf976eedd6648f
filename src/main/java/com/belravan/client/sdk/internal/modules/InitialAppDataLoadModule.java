/*
 * Runs app start-up as a PureMVC mediator: it loads server settings, then either restores a stored
 * user and logs in, or sends the app to activation when no credentials exist. Progress is kept in
 * stepInProcess, doneSteps and retriesCounter, all changed under one reentrant lock. Server
 * results arrive as notifications, and handleNotification routes them to the success or failure
 * handler, which accept a result only for the step currently in process. Accepted failures are
 * retried after 300 ms on the main thread, and once the retry count passes the policy limit an
 * initialization error is also sent.
 */
package com.belravan.client.sdk.internal.modules;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SettingsData;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.ApiProxy;
import com.belravan.client.sdk.internal.MainDatabaseProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.puremvc.java.multicore.interfaces.IFacade;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class InitialAppDataLoadModule extends Mediator {
    public static final String NAME = "InitialAppDataLoadModule";
    protected final Handler mMainThreadHandler;
    /**
     * Only a weak reference to the facade is held, and each proxy getter below dereferences it and
     * looks the proxy up by name on every call.
     */
    private WeakReference<IFacade> facadeWeakReference;
    private Logger logger = new Logger(this);
    /**
     * Reentrant, so logout can call reset while already holding it on the same thread.
     */
    private final Lock appDataStateLock = new ReentrantLock();
    /**
     * Steps finished since the last reset; reset keeps LOAD_SETTINGS so settings are not reloaded
     * after a logout.
     */
    private final EnumSet<AppInitializationStep> doneSteps;
    /**
     * Step whose result is awaited, or null when none is; LOGOUT marks the signed-out state, in
     * which a late settings success is still acted on.
     */
    private AppInitializationStep stepInProcess;
    /**
     * Counts consecutive accepted failures; cleared by every success call and by reset.
     */
    private int retriesCounter;

    public InitialAppDataLoadModule(IFacade facade) {
        super(NAME, null);
        // Bound to the main looper, so every posted runnable runs on the UI thread whichever
        // thread posts it.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        this.doneSteps = EnumSet.noneOf(AppInitializationStep.class);
        this.facadeWeakReference = new WeakReference(facade);
    }

    private SdkProxy getSdkProxy()
    {
        return (SdkProxy)this.facadeWeakReference.get().retrieveProxy("SdkProxy");
    }

    private ApiProxy getApiProxy()
    {
        return (ApiProxy)this.facadeWeakReference.get().retrieveProxy("ApiProxy");
    }

    private MainDatabaseProxy getDBProxy()
    {
        return (MainDatabaseProxy)this.facadeWeakReference.get().retrieveProxy("MainDatabaseProxy");
    }

    /**
     * Read from the InitializationModule retry policy on each accepted failure and compared with a
     * strict greater-than.
     */
    private int defaultRetryMaxCount() {
        return getApiProxy().getNetworkRetryModule().retryPolicyByType(NetworkRetryPolicy.PolicyType.InitializationModule).getRetriesBeforeClientFailureAction();
    }

    private void markTaskAsStartedIfNot()
    {
    }
    private void resetRetriesCounter()
    {
        retriesCounter = 0;
    }

    enum AppInitializationStep {
        LOAD_SETTINGS,
        LOGIN,
        LOGOUT;

        public static final EnumSet<InitialAppDataLoadModule.AppInitializationStep> ALL_STEP_OPTS = EnumSet.allOf(InitialAppDataLoadModule.AppInitializationStep.class);

        private AppInitializationStep() {
        }
    }

    // region ============================= Notifications =======================================

    public String[] listNotificationInterests() {
        // These four names are the only ones handleNotification acts on.
        return new String[]{"ApiServerConfigurationsLoaded", "ApiServerConfigurationsLoadingError", "SdkUserLoggedIn", "ApiLogInError"};
    }

    public void startLoading() {
        this.loadSettings();
    }

    /**
     * Treats settings as already loaded; the success handler acts on it only when stepInProcess is
     * LOAD_SETTINGS or LOGOUT, as right after logout(), and otherwise logs it and ignores it.
     */
    public void startLogin() {
        this.proceedLoadingWithSuccessAtStep(InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS);
    }

    private void loadSettings() {
        this.appDataStateLock.lock();

        try {
            this.markTaskAsStartedIfNot();
            // Skips when settings are already loading or done; a pending LOGIN or LOGOUT does not
            // block and is overwritten.
            if((this.stepInProcess == null || this.stepInProcess != InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS) && !this.doneSteps.contains(InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS)) {
                // Cleared first so that, with no cached settings and no ApiProxy, nothing is left
                // pending and later results are ignored.
                this.stepInProcess = null;
                logger.d("-loadSettings-");
                MainDatabaseProxy databaseProxy = this.getDBProxy();
                SettingsData settingsData = databaseProxy.getSettings();
                final ApiProxy apiProxy;
                if(settingsData != null) {
                    // With cached settings the configuration is set up from them at once and the
                    // server refresh is posted 300 ms later; the step is marked before posting so
                    // the server's answer is accepted.
                    this.stepInProcess = InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS;
                    IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)this.facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
                    configurationsProxy.setupSettingsData(settingsData);
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiProxy apiProxy = getApiProxy();
                            if (apiProxy != null) {
                                IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
                                apiProxy.loadSettingsForAppVersion(configurationsProxy.getAppVersion());
                            }
                        }
                    }, 300l);
                    return;
                }

                // Without cached settings the request is made immediately on the calling thread.
                apiProxy = this.getApiProxy();
                if(apiProxy != null) {
                    this.stepInProcess = InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS;
                    IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)this.facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
                    apiProxy.loadSettingsForAppVersion(configurationsProxy.getAppVersion());
                    return;
                }
                return;
            }

            logger.d("-loadSettings has already succeeded or in process-");
        } finally {
            this.appDataStateLock.unlock();
        }

    }

    private void login() {

        this.appDataStateLock.lock();

        try {
            this.markTaskAsStartedIfNot();
            // Same guard as in loadSettings: skipped while a login is pending or already done.
            if((this.stepInProcess == null || this.stepInProcess != InitialAppDataLoadModule.AppInitializationStep.LOGIN) && !this.doneSteps.contains(InitialAppDataLoadModule.AppInitializationStep.LOGIN)) {
                logger.d("-login-");
                this.stepInProcess = InitialAppDataLoadModule.AppInitializationStep.LOGIN;
                // The lock is released before this runs; the outcome comes back as SdkUserLoggedIn
                // or ApiLogInError.
                this.mMainThreadHandler.post(new Runnable() {
                    public void run() {
                        getSdkProxy().login();
                    }
                });
                return;
            }

            logger.d("-login has already succeeded or in process-");
        } finally {
            this.appDataStateLock.unlock();
        }

    }

    /**
     * Keeps a completed settings load so the next start can go straight to login; the pending
     * step, other done steps and the retry count are cleared.
     */
    public void reset() {
        this.appDataStateLock.lock();
        this.resetRetriesCounter();
        this.stepInProcess = null;
        if(this.doneSteps.contains(InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS)) {
            this.doneSteps.clear();
            this.doneSteps.add(InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS);
        } else {
            this.doneSteps.clear();
        }

        this.appDataStateLock.unlock();
    }

    public void logout() {
        this.appDataStateLock.lock();
        this.reset();
        // Set after reset so that reset's clearing of the step does not leave it null.
        this.stepInProcess = AppInitializationStep.LOGOUT;
        this.appDataStateLock.unlock();
    }

    public void handleNotification(INotification note) {
        String noteName = note.getName();
        logger.d("handleNotification with name = " + noteName);
        // Error bodies are cast to SdkErrorMessage and may be null; the failure handler copes with
        // null.
        switch(noteName) {
            case "ApiServerConfigurationsLoaded":
                this.proceedLoadingWithSuccessAtStep(InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS);
                break;
            case "ApiServerConfigurationsLoadingError":
                this.proceedLoadingWithFailureAtStep(InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS, (SdkErrorMessage)note.getBody());
                break;
            case "SdkUserLoggedIn":
                this.proceedLoadingWithSuccessAtStep(InitialAppDataLoadModule.AppInitializationStep.LOGIN);
                break;
            case "ApiLogInError":
                this.proceedLoadingWithFailureAtStep(InitialAppDataLoadModule.AppInitializationStep.LOGIN, (SdkErrorMessage)note.getBody());
                break;
            default:
                break;
        }

    }

    private void proceedLoadingWithSuccessAtStep(final AppInitializationStep step) {
        this.appDataStateLock.lock();

        try {
            // Retries are cleared before the check, so even an ignored success resets the count;
            // otherwise a result is accepted only when step equals stepInProcess.
            this.resetRetriesCounter();
            // A settings load that finishes while logged out is still accepted
            if(this.stepInProcess == null || step != this.stepInProcess && (step != InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS || this.stepInProcess != AppInitializationStep.LOGOUT)) {
                logger.d("initial loading app data succeeded but has been ignored: " + step);
                return;
            }

            logger.d("initial loading app data has succeeded at step " + step);
            // E.g. LOAD_SETTINGS pending plus ApiServerConfigurationsLoaded adds LOAD_SETTINGS
            // here and leaves no step pending.
            this.doneSteps.add(step);
            this.stepInProcess = null;
        } finally {
            this.appDataStateLock.unlock();
        }

        // Everything below runs outside the lock.
        if(step == InitialAppDataLoadModule.AppInitializationStep.LOAD_SETTINGS) {
            if(this.getSdkProxy().hasCredentials()) {
                IConfigurationsProxy configurationsProxy = (IConfigurationsProxy)this.facadeWeakReference.get().retrieveProxy("ConfigurationsProxy");
                // The profile must be present, since Guava's Optional.get throws
                // IllegalStateException when absent; its user id selects the stored user.
                final Optional currentUserOptional = configurationsProxy.getUserProfile();
                final MainDatabaseProxy optionalDBUser = this.getDBProxy();
                final User user = optionalDBUser.getCurrentUser(((User)currentUserOptional.get()).getUserId());
                if(user != null) {
                    this.appDataStateLock.lock();
                    // Marked LOGIN so the posted success call below is accepted and records LOGIN
                    // as done.
                    this.stepInProcess = InitialAppDataLoadModule.AppInitializationStep.LOGIN;
                    this.appDataStateLock.unlock();
                    ApiProxy sdkProxy = this.getApiProxy();
                    sdkProxy.updateCredentialsFromLocalLoginInfo(user, ((User)currentUserOptional.get()).getPhoneNumber(), ((User)currentUserOptional.get()).getPassword());
                    configurationsProxy.setUserProfile(user);
                    this.mMainThreadHandler.post(new Runnable() {
                        public void run() {
                            // Marks LOGIN done before sending SdkUserLoggedIn; when that
                            // notification comes back through handleNotification no step is
                            // pending, so the second success call is ignored.
                            InitialAppDataLoadModule.this.proceedLoadingWithSuccessAtStep(InitialAppDataLoadModule.AppInitializationStep.LOGIN);
                            ImmutableMap logInParametersNoGroup = (new ImmutableMap.Builder()).put("userParameter", user).put("extraParameters", (new ImmutableMap.Builder()).put("shouldForceGroupCreation", "false").build()).build();
                            InitialAppDataLoadModule.this.facadeWeakReference.get().sendNotification("SdkUserLoggedIn", logInParametersNoGroup, "SdkUserLoggedInTypeRegular");
                        }
                    });
                    // The real server login runs 300 ms later with no step pending, so its success
                    // is ignored and a failure goes to the already-logged-in check in the failure
                    // handler.
                    this.mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSdkProxy().sdkGroupsDatabaseDump();
                            getSdkProxy().login();
                        }
                    }, 300l);
                    return;
                }

                // Credentials exist but the database has no matching user, so a normal server
                // login is started.
                this.login();
                return;
            }

            this.appDataStateLock.lock();
            // LOGOUT lets a later settings success still be handled, e.g. through startLogin.
            this.stepInProcess = AppInitializationStep.LOGOUT;
            this.appDataStateLock.unlock();
            logger.d("go to sign up flow from SDK_PROCEED_APP_START_WITH_ACTIVATION_NOTIFICATION");
            this.getApiProxy().clearCredentials();
            this.mMainThreadHandler.post(new Runnable() {
                public void run() {
                    InitialAppDataLoadModule.this.sendNotification("SdkProceedAppStartWithActivation");
                }
            });
            return;
        }

        if(step == InitialAppDataLoadModule.AppInitializationStep.LOGIN) {
            return;
        }
    }

    private void proceedLoadingWithFailureAtStep(final AppInitializationStep step, SdkErrorMessage error) {
        this.appDataStateLock.lock();

        try {
            // Results for a step that is not pending are never retried.
            if(this.stepInProcess == null || step != this.stepInProcess) {
                // A login error arriving with no step pending while the SDK already reports a
                // logged-in user is answered with ApiLoggedIn for that user.
                if(this.stepInProcess == null && step == InitialAppDataLoadModule.AppInitializationStep.LOGIN && this.getSdkProxy().isLoggedIn()) {
                    ImmutableMap responseParameters = (new ImmutableMap.Builder()).put("userParameter", this.getApiProxy().getLoggedInUser()).put("extraParameters", (new ImmutableMap.Builder()).put("shouldForceGroupCreation", "false").build()).build();
                    this.getFacade().sendNotification("ApiLoggedIn", responseParameters, "SdkUserLoggedInTypeRegular");
                }

                logger.d("initial loading app data failed but has been ignored: " + step);
                return;
            }

            ++this.retriesCounter;
            // Freed so the retry posted below passes the guard in loadSettings or login.
            this.stepInProcess = null;
            logger.d("initial loading app data at step " + step + " has failed and retry= " + this.retriesCounter);
            // E.g. with a limit of 2, the first two failures retry silently and the third (counter
            // 3 > 2) also sends the error.
            if(this.retriesCounter > this.defaultRetryMaxCount()) {
                String type = null;
                // handleNotification only passes LOAD_SETTINGS or LOGIN, so type is set for every
                // call it makes.
                switch (step) {
                    case LOAD_SETTINGS:
                        type = "SdkAppDataInitializationErrorTypeConfigurations";
                        break;
                    case LOGIN:
                        type = "SdkAppDataInitializationErrorTypeFirstLogin";
                }

                if(error != null) {
                    error.setErrorType(type);
                    // SPECIAL_ERROR is downgraded to GENERAL before the error is sent.
                    if(error.getFailureType() == ISdkProxy.SdkFailureType.SPECIAL_ERROR) {
                        error.setFailureType(ISdkProxy.SdkFailureType.GENERAL);
                    }
                }

                this.getSdkProxy().sendErrorMessage("SdkAppDataInitializationError", error != null?error.getBody():null, error);
            }
        } finally {
            this.appDataStateLock.unlock();
        }

        // Posted even after the limit is passed, so every further failure sends the error again
        // until a success or reset clears the count.
        this.retryStep(step);
    }

    // endregion

    private void retryStep(final AppInitializationStep step) {
        // After 300 ms the step is rerun through its guard, so it does nothing if that step is
        // already pending or done; LOGOUT has no case and does nothing.
        this.mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                switch (step) {
                    case LOAD_SETTINGS:
                        InitialAppDataLoadModule.this.loadSettings();
                        break;
                    case LOGIN:
                        InitialAppDataLoadModule.this.login();
                }

            }
        }, 300l);
    }
}
