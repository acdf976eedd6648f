/*
 * Application-wide progress mediator that routes navigation requests to the app callback. It
 * resolves its root view and mediator support from whichever screen is currently on top. It also
 * dims or blanks the screen as the proximity sensor reports near or far, with changes debounced by
 * 350 ms, and shows a non-cancelable mandatory-update dialog. Unsubscription releases the wake
 * lock, restores normal display state and runs the inherited removal.
 */
package co.pridania.thebudapp.api.mediators.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.ITopLevelMediatorExtended;
import co.pridania.thebudapp.api.mediators.NotifyingMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.IAppCallback;
import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;

import com.belravan.client.sdk.dataobjects.MandatoryUpdateData;
import com.google.common.base.Strings;

public class UiTopLevelMediator extends UiProgressMediator implements ITopLevelMediatorExtended {
    public static final String REDIRECT_NOTIFICATION = "LoginOrRedirect";
    /**
     * Milliseconds a proximity reading must persist before the window is updated.
     */
    private static final int SCREEN_DIM_STABLE_STATE_DELAY = 350;

    /**
     * The App itself, which supplies navigation, the current window, the top-most root view and
     * the mediator support.
     */
    private IAppCallback mAppCallback;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;
    private NotifyStateRunnable mNotifyStateRunnable = new NotifyStateRunnable();
    private Handler mHandler = new Handler();

    public UiTopLevelMediator(String mediatorName, App app) {
        // Root view and support are passed as null because getRootView and getBaseMediatorSupport
        // are overridden to ask the app for the current ones.
        super(mediatorName, app, null, null);

        mAppCallback = app;

        mPowerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        // The proximity wake lock is used only on API 21+ where the level is supported;
        // otherwise the screen is dimmed manually through the window attributes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                mPowerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
        }

    }

    @Override
    public void showActivation() {
        mAppCallback.moveToIntroduction();
    }

    @Override
    public void showGroupsList() {
        mAppCallback.moveMainScreen();
    }

    @Override
    public void forceShowGroupsList() {
        mAppCallback.forceMoveMainScreen();
    }

    @Override
    public void showForcedCreateGroup() {
        mAppCallback.moveForcedCreateGroup();
    }

    @Override
    protected View getRootView() {
        return mAppCallback.getCurrentTopMostRootView();
    }

    @Override
    public IBaseMediatorSupport getBaseMediatorSupport() {
        return mAppCallback.getCurrentBaseMediatorSupport();
    }


    public void onProximitySensorStateChanged(boolean isNear) {
        // Each call cancels the pending update and reposts the shared runnable with the new
        // reading, so only a reading held for 350 ms is applied. For example, near at 0 ms then
        // far at 200 ms applies only far, at 550 ms.
        removeScreenStateChangeCallbacks();
        mNotifyStateRunnable.mIsProximityNear = isNear;
        mHandler.postDelayed(mNotifyStateRunnable, SCREEN_DIM_STABLE_STATE_DELAY);
    }

    protected void removeScreenStateChangeCallbacks() {
        mHandler.removeCallbacks(mNotifyStateRunnable);
    }

    protected void refreshDimmingState(boolean isNearSensorArmed) {
        Window window = mAppCallback.getWindow();
        // Does nothing when the app has no current window.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            ViewGroup fullView = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content));
            View rootContent = fullView.getChildAt(0);
            // A black container background makes hidden content leave the screen black.
            fullView.setBackgroundColor(rootContent.getResources().getColor(android.R.color.black));

            if (isNearSensorArmed) {
                // While the top group is a silence group, a near reading leaves the screen as it
                // is.
                if (!App.preferenceManager.getTopGroup().isSilenceGroup()) {
                    initScreenDimmingAttributes(window, layoutParams, rootContent);
                }
            } else {
                initScreenUndimmingAttributes(window, layoutParams, rootContent);
            }

            // The edited attributes take effect only when written back to the window.
            window.setAttributes(layoutParams);
        }
    }

    protected void initScreenDimmingAttributes(Window window, WindowManager.LayoutParams layoutParams, View rootContent) {
        // The proximity wake lock lets the system turn the screen off. The isHeld checks pair one
        // acquire with one release, since wake locks are reference counted by default.
        if (mWakeLock != null) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } else {
            // Without the wake lock the window goes full-screen at brightness 0.1 with content and
            // navigation hidden. On API 19+, immersive sticky keeps the bars from staying visible
            // after a touch.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.screenBrightness = 0.1F;
            rootContent.setVisibility(View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    protected void initScreenUndimmingAttributes(Window window, WindowManager.LayoutParams layoutParams, View rootContent) {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } else {
            // Reverses each manual dimming change; BRIGHTNESS_OVERRIDE_NONE hands brightness back
            // to the system setting.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            rootContent.setVisibility(View.VISIBLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Empty, so the inherited replay of a core mediator's progress state does not run here.
     */
    @Override
    protected void onSubscribed(NotifyingMediator activeMediator) {
    }

    @Override
    public void onUnsubscribed(NotifyingMediator notifyingMediator) {
        // The lock is released and any pending update cancelled before the undimmed state is
        // forced, so a delayed near reading can't dim the screen afterwards.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        removeScreenStateChangeCallbacks();
        refreshDimmingState(false);

        super.onRemove();
    }

    @Override
    public void showMandatoryUpdate(MandatoryUpdateData updateData) {
        // Uses the download link from the update data when it is non-empty, otherwise a fixed
        // store link for the app's package.
        final String updateLink = !Strings.isNullOrEmpty(updateData.getDownloadLink()) ? updateData.getDownloadLink() : "market://details?id=co.pridania.thebudapp";
        // Built on the top-most root view's context because a dialog needs an activity window.
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppCallback.getCurrentTopMostRootView().getContext(), R.style.AlertDialogCustom);
        builder.setMessage(R.string.mandatory_update_text)
                .setTitle(R.string.bud_got_better)
                .setCancelable(false)
                .setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink));
                                // Needed because mContext here is the App, not an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds the latest proximity reading for the shared runnable; each sensor change writes it
     * before reposting.
     */
    private class NotifyStateRunnable implements Runnable {
        private boolean mIsProximityNear;

        @Override
        public void run() {
            refreshDimmingState(mIsProximityNear);
        }
    }
}
