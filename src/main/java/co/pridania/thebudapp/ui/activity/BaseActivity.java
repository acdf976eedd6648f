/*
 * Base activity that logs each lifecycle step and keeps a per-instance NetworkMediator registered
 * with the shared PureMVC facade between onStart and onStop. It also turns the SDK service
 * connection state into UI changes and a top notification. A connection change reaches
 * onServiceConnectionChange, which calls checkConnectionAndSetUI. That method reads the state from
 * the "SdkProxy" proxy, then either calls setUIAccordingToNetworkState(false) and shows a progress
 * label, or hides the notification and passes true. Each start-for-result path with a non-negative
 * request code sets a waiting flag, which onActivityResult clears.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.ServiceConnectionListener;
import co.pridania.thebudapp.api.mediators.ui.NetworkMediator;
import co.pridania.thebudapp.ui.utils.ForegroundNotificationHelper;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.puremvc.java.multicore.patterns.facade.Facade;

public abstract class BaseActivity extends AppCompatActivity implements BaseActivityInterface, ServiceConnectionListener {
    /**
     * Request code passed to the Play services error dialog; onActivityResult matches on it to
     * decide whether the activity must finish.
     */
    private static final int FIX_GOOGLE_PLAY_SERVICES = 1991;

    protected final Logger mLogger = new Logger(this);

    private NetworkMediator mNetworkMediator;
    private ForegroundNotificationHelper mNotificationHelper;

    /**
     * Set by a start-for-result call with requestCode >= 0 and cleared by the next
     * onActivityResult; read through isWaitingForResult.
     */
    private boolean mIsWaitingForResult = false;

    //region Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onCreate");

        // The name embeds toString(), so each instance gets its own mediator name; onStop rebuilds
        // the same string to remove it, so both places must build it identically or the mediator
        // stays in the facade.
        mNetworkMediator = new NetworkMediator("INetworkMediator" + toString(), this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onStart");

        // Registered on every start and removed on every stop, so the mediator is only in the
        // facade while the activity is started.
        getFacade().registerMediator(mNetworkMediator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onPause");
    }

    @Override
    protected void onStop() {
        // Removal happens before super.onStop, mirroring registration after super.onStart.
        getFacade().removeMediator("INetworkMediator" + toString());

        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every request code, not only FIX_GOOGLE_PLAY_SERVICES.
        mIsWaitingForResult = false;

        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onActivityResult");

        if (requestCode == FIX_GOOGLE_PLAY_SERVICES) {
            // Only a non-OK result from the Play services dialog shows the toast and finishes;
            // RESULT_OK leaves the activity running.
            if (resultCode != RESULT_OK) {
                // Can't proceed without Google Play services - finish the activity
                Toast.makeText(this, R.string.cant_proceed_without_gplay_services, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void onStartedActivityForResult(int requestCode) {
        // A negative request code means no result is expected, so no wait is recorded; for example
        // -1 leaves the flag false.
        if (requestCode >= 0) {
            mIsWaitingForResult = true;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each of the four overloads calls super first and then records the wait, covering
        // launches from the activity and from fragments.
        super.startActivityForResult(intent, requestCode);

        onStartedActivityForResult(requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        onStartedActivityForResult(requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);

        onStartedActivityForResult(requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        super.startActivityFromFragment(fragment, intent, requestCode, options);

        onStartedActivityForResult(requestCode);
    }

    protected IConfigurationsProxy getConfigurationsProxy() {
        return (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
    }
    //endregion

    //region BaseActivityInterface
    @Override
    public void close() {
        finish();
    }

    @Override
    public void showDialog(DialogFragment dialogFragment, String dialogTag) {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(dialogFragment, dialogTag);
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, at the cost that the addition may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public void showNotification(BudNotificationData data) {
        instantiateNotificationHelperIfNeeded();

        // The helper is created on the calling thread, but showing is posted to the UI thread, so
        // this may be called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNotificationHelper.showNotification(data);
            }
        });
    }

    @Override
    public void hideNotification() {
        instantiateNotificationHelperIfNeeded();

        // Unlike showNotification, this is not posted to the UI thread and runs on the caller's
        // thread.
        mNotificationHelper.hideNotification();
    }

    public TextView getNotificationView() {
        return (TextView) getRootView().findViewById(R.id.notification_from_top_text);
    }

    @Override
    public boolean isWaitingForResult() {
        return mIsWaitingForResult;
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.container);
    }

    protected boolean checkGooglePlayServices() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(BaseActivity.this);
        // Any result other than SUCCESS shows the library's error dialog with
        // FIX_GOOGLE_PLAY_SERVICES, so its outcome returns to onActivityResult, and false tells
        // the caller not to proceed yet.
        if (errorCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(errorCode, BaseActivity.this, FIX_GOOGLE_PLAY_SERVICES);

            return false;
        }

        return true;
    }
    //endregion

    public void doPositiveClick() {
        Utils.TRACE_LOGGER.i("Positive button clicked");
    }

    private void instantiateNotificationHelperIfNeeded() {
        // Created on first show or hide rather than in onCreate, so getRootView runs once at that
        // time; a root view replaced later is not picked up.
        if (mNotificationHelper == null) {
            mNotificationHelper = new ForegroundNotificationHelper(this, getRootView());
        }
    }

    protected Facade getFacade() {
        return Utils.getFacade();
    }

    protected void checkConnectionAndSetUI() {
        ISdkProxy.ServiceConnectionState connectionState = getConnectionState();

        // Only these two states count as offline; any other state, including
        // CONNECTION_ESTABLISHED, hides the notification and passes true.
        if (connectionState == ISdkProxy.ServiceConnectionState.NO_CONNECTION || connectionState == ISdkProxy.ServiceConnectionState.RESTARTING_CONNECTION) {
            setUIAccordingToNetworkState(false);
            showWaitingConnectionLabel(connectionState);
        } else {
            hideNotification();
            setUIAccordingToNetworkState(true);
        }
    }

    public boolean isConnectionEstablished() {
        ISdkProxy.ServiceConnectionState connectionState = getConnectionState();
        // Stricter than checkConnectionAndSetUI: only CONNECTION_ESTABLISHED returns true, so a
        // state the UI treats as online can still return false here.
        return connectionState == ISdkProxy.ServiceConnectionState.CONNECTION_ESTABLISHED;
    }

    private ISdkProxy.ServiceConnectionState getConnectionState() {
        // The proxy is looked up by name in the facade on every call rather than cached.
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        return sdkProxy.sdkServiceConnectionState();
    }

    /**
     * Empty hook; subclasses override it to react to connectivity, receiving false for
     * NO_CONNECTION or RESTARTING_CONNECTION and true otherwise.
     */
    protected void setUIAccordingToNetworkState(boolean isNetworkAvailable) {}

    protected void showWaitingConnectionLabel(ISdkProxy.ServiceConnectionState connectionState) {
        BudNotificationData budNotificationData = new BudNotificationData();
        // Every waiting label is shown in progress style.
        budNotificationData.setIsProgress(true);

        switch (connectionState) {
            case NO_CONNECTION:
                budNotificationData.setText(getString(R.string.waiting_for_connection));
                break;
            case RESTARTING_CONNECTION:
                budNotificationData.setText(getString(R.string.connecting_dots));
                break;
            // Any other state leaves the text unset; checkConnectionAndSetUI only calls this for
            // the two states handled above.
            default:
                break;
        }

        showNotification(budNotificationData);
    }

    @Override
    public void onServiceConnectionChange(ISdkProxy.ServiceConnectionState state) {
        // The passed state is ignored; checkConnectionAndSetUI re-reads the current state from the
        // SDK proxy.
        checkConnectionAndSetUI();
    }

    protected void setUpBackArrow(ActionBar ab) {
        // Only replaces the up indicator drawable; showing the home-as-up button is left to the
        // caller's ActionBar setup.
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_red_400_24dp);
        ab.setHomeAsUpIndicator(backArrow);
    }
}
