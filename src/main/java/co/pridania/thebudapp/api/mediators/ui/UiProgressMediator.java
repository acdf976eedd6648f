/*
 * Mirrors a long-running operation's lifecycle on screen through three kinds of feedback. It shows
 * a non-cancelable progress dialog only if the work outlasts a delay, shows error toasts or alert
 * dialogs, and shows a full-screen no-network overlay with rotating messages and a retry spinner.
 * The in-progress, done and error callbacks cancel and post one shared runnable on the main-thread
 * handler, so a quick success removes the pending show before the dialog ever appears. Network
 * failures funnel through onNetworkError, which hides progress and chooses between the overlay and
 * a message dialog. Subscribing to a core progress mediator replays its in-progress state, and
 * clean tears down pending callbacks, the overlay, the dialog and the EventBus registration.
 */
package co.pridania.thebudapp.api.mediators.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.INetworkingMediator;
import co.pridania.thebudapp.api.interfaces.OnNetworkAvailableListener;
import co.pridania.thebudapp.api.mediators.NotifyingMediator;
import co.pridania.thebudapp.api.mediators.core.CoreProgressMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.dialog.BudStringAlertDialog;
import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.mediators.IProgressMediator;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class UiProgressMediator extends UiMediator implements IProgressMediator, INetworkingMediator {
    /**
     * Milliseconds actionInProgress waits before showing the dialog. An actionDoneOk or
     * actionDoneWithError inside this window removes the pending runnable, so operations finishing
     * under 1.5 s never show the dialog.
     */
    public static final int PROGRESS_DIALOG_DELAY = 1500;

    /**
     * Receives alert dialogs and notifications and may be null, which the notification methods
     * check for. Subclasses can resolve it at call time by overriding getBaseMediatorSupport.
     */
    protected IBaseMediatorSupport mBaseMediatorSupport;
    protected final Context mContext;
    private final View mRootView;

    /**
     * Created once and reused: hide keeps it for the next show, and only clean dismisses it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created lazily by inflateOverlayAndFindViews the first time the overlay is needed; the view
     * fields below are filled at the same moment and stay null until then.
     */
    private PopupWindow mPopupWindow;
    private TextView mMessageText;
    private ImageButton mRetryButton;
    private ImageButton mCloseButton;
    /**
     * Notified with the simple class name when onNetworkAvailable runs, if non-null.
     */
    private OnNetworkAvailableListener mOnNetworkAvailableListener;
    private ProgressBar mSpinner;

    private ImageView mStaticBackground;

    private static final String MESSAGE = "MESSAGE";
    private static final String NETWORK_ERROR = "NETWORK_ERROR";

    /**
     * A single shared instance, so removeCallbacks can cancel whichever delayed or immediate show
     * is pending. The custom layout is set after show because the dialog builds its own content
     * when it is first shown, which would otherwise replace it.
     */
    private Runnable mShowProgressDialogRunnable = new Runnable() {
        // Resolved from the runtime class, so logs name the concrete subclass.
        private final String clazz = UiProgressMediator.this.getClass().getSimpleName();

        @Override
        public void run() {
            showProgressDialog();
            mProgressDialog.setContentView(R.layout.simple_progress_dialog);
            Utils.TRACE_LOGGER.d(String.format("%s.actionInProgress()", clazz));
        }
    };

    public UiProgressMediator(String mediatorName, Context context, View rootView, IBaseMediatorSupport baseMediatorSupport) {
        super(mediatorName, context);
        mContext = context;
        mRootView = rootView;
        mBaseMediatorSupport = baseMediatorSupport;
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialogStyle);
        // Back presses and outside touches can't dismiss it; only the done, error and network
        // paths hide it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Registration lets onEventMainThread receive alert-dismiss events; clean unregisters it.
        EventBus.getDefault().register(this);
    }

    public UiProgressMediator(String mediatorName, BaseActivity baseActivity) {
        this(mediatorName, baseActivity, baseActivity.getRootView(), baseActivity);
    }

    public IBaseMediatorSupport getBaseMediatorSupport() {
        return mBaseMediatorSupport;
    }

    protected void hideProgressDialogRemoveCallbacks() {
        // The pending show is cancelled immediately on the calling thread, while the hide is
        // posted because dialog calls must run on the main thread.
        removeProgressDialogCallbacks();
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    private void inflateOverlayAndFindViews() {
        View commonPopupContent = View.inflate(mContext, R.layout.error_popup_content, null);
        // Content passes through customizeErrorPopupContent before the popup wraps it, so the ids
        // looked up below must exist in whatever view that hook returns.
        View errorPopupContent = customizeErrorPopupContent(commonPopupContent);
        mPopupWindow = new NetworkErrorPopupWindow(errorPopupContent);
        mMessageText = (TextView)errorPopupContent.findViewById(R.id.error_popup_text);
        mSpinner = (ProgressBar)errorPopupContent.findViewById(R.id.progress_bar);
        mRetryButton = (ImageButton)errorPopupContent.findViewById(R.id.no_network_retry_button);
        mCloseButton = (ImageButton)errorPopupContent.findViewById(R.id.no_network_close_button);
        mStaticBackground = (ImageView)errorPopupContent.findViewById(R.id.static_animation_view);
    }

    @Override
    public void showMessage(final String message) {
        final String clazz = getClass().getSimpleName();
        // Posted because callers may be off the main thread; the dialog goes to whatever
        // getBaseMediatorSupport returns at run time, tagged MESSAGE.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                BudStringAlertDialog alertDialog = BudStringAlertDialog.newErrorInstance(message);
                getBaseMediatorSupport().showDialog(alertDialog, MESSAGE);
                Utils.TRACE_LOGGER.d(String.format("%s.showMessage(%s)",
                        clazz, message));
            }
        });
    }

    /**
     * Runs on the main thread for each alert-dismiss event posted to the default EventBus, and
     * hides the progress dialog.
     */
    public void onEventMainThread(BudStringAlertDialog.OnDismissEvent dismissEvent){
        BudNotificationData budNotificationData = new BudNotificationData();
        budNotificationData.setText("Waiting for connection...");
        budNotificationData.setIsProgress(true);
        hideProgressDialog();
    }

    @Override
    public void actionInProgress(final String clazz) {
        final String className = getClass().getSimpleName();
        Utils.TRACE_LOGGER.d(String.format("%s.actionInProgress(%s)",
                className, clazz));
        // Restarting the delay pushes the dialog to 1.5 s after the latest call: calls at 0 and
        // 1000 ms show it once, at 2500 ms.
        removeProgressDialogCallbacks();
        mMainThreadHandler.postDelayed(mShowProgressDialogRunnable, PROGRESS_DIALOG_DELAY);
    }

    @Override
    public void actionInProgressForceDisplay() {
        // Same runnable posted without delay, so it still cancels, and is cancelled by, the other
        // progress calls.
        removeProgressDialogCallbacks();
        mMainThreadHandler.post(mShowProgressDialogRunnable);
    }

    protected void showProgressDialog() {
        mProgressDialog.show();
    }

    protected void removeProgressDialogCallbacks() {
        mMainThreadHandler.removeCallbacks(mShowProgressDialogRunnable);
    }

    /**
     * Hook for subclasses to wrap or alter the inflated overlay content; the default returns it
     * unchanged.
     */
    protected View customizeErrorPopupContent(View commonPopupContent) {
        return commonPopupContent;
    }

    @Override
    public void actionDoneOk() {
        final String clazz = getClass().getSimpleName();
        removeProgressDialogCallbacks();
        // A success hides both the progress dialog and any no-network overlay.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                hideOverlayIfShown();
                Utils.TRACE_LOGGER.d(String.format("%s.actionDoneOk()",
                        clazz));
            }
        });
    }

    @Override
    public void actionDoneWithError(final String error) {
        final String clazz = getClass().getSimpleName();
        removeProgressDialogCallbacks();
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                // A toast appears only when a subclass maps the error to non-null text; with the
                // default null, the dialog just hides and the error is logged.
                String errorToastMessage = getErrorToastMessage(error);
                if (errorToastMessage != null) {
                    Toast.makeText(mContext, errorToastMessage, Toast.LENGTH_LONG).show();
                }
                Utils.TRACE_LOGGER.e(String.format("%s.actionDoneWithError(%s)",
                        clazz, error));
            }
        });
    }

    protected void hideProgressDialog() {
        // hide, not dismiss, keeps the dialog usable for the next show.
        mProgressDialog.hide();
    }

    protected void hideProgressDialogInUiThread() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    protected String getErrorToastMessage(String error) {
        return null;
    }

    @Override
    public void showNotification(BudNotificationData data) {
        // No-op when no support object was given.
        if (mBaseMediatorSupport != null) {
            mBaseMediatorSupport.showNotification(data);
        }
    }

    @Override
    public void hideNotification() {
        if (mBaseMediatorSupport != null) {
            mBaseMediatorSupport.hideNotification();
        }
    }

    @Override
    public void onNetworkAvailable() {
        final String clazz = getClass().getSimpleName();
        // Posted so the overlay is dismissed on the main thread; the listener then receives the
        // concrete class name.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideOverlayIfShown();
                if (mOnNetworkAvailableListener != null) {
                    mOnNetworkAvailableListener.onNetworkAvailable(clazz);
                }
                Utils.TRACE_LOGGER.i(String.format("%s.onNetworkAvailable()", clazz));
            }
        });
    }

    /**
     * True once PureMVC has assigned the multiton key, meaning the mediator is attached to a
     * facade.
     */
    public final boolean hasFacade() {
        return multitonKey != null;
    }

    private void hideOverlayIfShown() {
        // Clearing the background drops the frame animation started in showAtLocation; dismissing
        // fires the popup's dismiss listener, which stops the message-rotation executor.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mStaticBackground.setBackgroundResource(0);
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onNetworkError(String methodName, boolean showNoNetworkOverlay) {
        final String clazz = getClass().getSimpleName();
        Utils.TRACE_LOGGER.e(String.format("%s.%s()", clazz, methodName));
        hideProgressDialogRemoveCallbacks();
        // Only subclasses returning false from hasCorePart register a one-shot command for the
        // session notification; it removes itself and then reports the network as back, which
        // dismisses the overlay.
        if (!hasCorePart()) {
            getFacade().registerCommand("SdkUserSessionFullyEstablished", new SimpleCommand() {
                @Override
                public void execute(INotification iNotification) {
                    getFacade().removeCommand("SdkUserSessionFullyEstablished");
                    onNetworkAvailable();
                }
            });
        }
        if (showNoNetworkOverlay) {
            showNoNetworkOverlay();
        } else {
            // The method name is passed to CoreProgressMediator to pick the string resource shown
            // in the alert dialog.
            showMessage(mContext.getString(CoreProgressMediator.getErrorMessageResId(methodName)));
        }
    }

    private void showNoNetworkOverlay() {
        // Views are inflated on the calling thread on first use; later calls reuse the same popup.
        if (mPopupWindow == null) {
            inflateOverlayAndFindViews();
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                // A popup already on screen must not be shown again, so repeated errors leave the
                // current overlay and its message rotation untouched.
                if (!mPopupWindow.isShowing()) {
                    try {
                        mPopupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
                    } catch (WindowManager.BadTokenException e) {
                        mLogger.e("Can't show no network overlay", e);
                    }
                }
            }
        });
    }

    /**
     * Subclasses return false to get the reconnection command and the top notifications
     * subscription.
     */
    protected boolean hasCorePart() {
        return true;
    }

    /**
     * Overridable so the overlay can anchor to a view resolved at show time.
     */
    protected View getRootView() {
        return mRootView;
    }

    @Override
    public void showNetworkUnavailableMessage() {
        onNetworkError("showNetworkUnavailableMessage", false);
    }

    @Override
    public void showServiceUnavailableMessage() {
        onNetworkError("showServiceUnavailableMessage", false);
    }

    @Override
    public void showNetworkErrorMessageFromError(SdkErrorMessage errorMessage) {
        // WEAK_NETWORK goes to onNetworkError, which shows the overlay only for a SHOW_OVERLAY
        // transition. Other non-null failures, except GENERAL and a SPECIAL_ERROR with an
        // undefined type, get the network-unavailable message. A null message, GENERAL and an
        // undefined SPECIAL_ERROR get the service-unavailable message.
        if (errorMessage != null &&
                errorMessage.getFailureType() == ISdkProxy.SdkFailureType.WEAK_NETWORK) {
            onNetworkError("showNetworkErrorMessageFromError",
                    errorMessage.getOnFailureTransition() == ISdkProxy.OnFailureTransitionType.SHOW_OVERLAY);
        } else if (errorMessage != null &&
                errorMessage.getFailureType() != ISdkProxy.SdkFailureType.GENERAL &&
                (errorMessage.getFailureType() != ISdkProxy.SdkFailureType.SPECIAL_ERROR ||
                        !errorMessage.hasUndefinedErrorType())) {
            showNetworkUnavailableMessage();
        } else {
            showServiceUnavailableMessage();
        }
    }

    protected void clean() {
        // The pending show is removed first so it can't reopen the dialog after the dismiss below.
        removeProgressDialogCallbacks();
        hideOverlayIfShown();
        mProgressDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRemove() {
        clean();
        // Matches onRegister: only mediators without a core part subscribed to the top
        // notifications mediator, so only they unsubscribe.
        if (!hasCorePart()) {
            if (Utils.getTopNotificationsMediator() != null) {
                Utils.getTopNotificationsMediator().unsubscribeFromCallbacks(this);
            }
        }
        super.onRemove();
    }

    @Override
    protected void onUnsubscribed(NotifyingMediator notifyingMediator) {
        super.onUnsubscribed(notifyingMediator);
        clean();
    }

    @Override
    protected void onSubscribed(NotifyingMediator notifyingMediator) {
        super.onSubscribed(notifyingMediator);
        // The cast requires the notifier to be a CoreProgressMediator. If it is mid-operation, the
        // in-progress state is replayed so the dialog still appears after the usual delay.
        CoreProgressMediator coreProgressMediator = (CoreProgressMediator)notifyingMediator;
        if (coreProgressMediator.getMediatorState() == CoreProgressMediator.MediatorState.PROGRESS) {
            actionInProgress(null);
        }
    }

    @Override
    public void onRegister() {
        super.onRegister();
        if (!hasCorePart()) {
            if (Utils.getTopNotificationsMediator() != null) {
                Utils.getTopNotificationsMediator().subscribeToCallbacks(this);
            }
        }
    }

    /**
     * Full-screen popup which, while shown, runs a frame animation behind the text, cycles
     * network-unavailable strings every 10 s on a background executor, and shows a spinner for 4 s
     * after a retry tap.
     */
    private class NetworkErrorPopupWindow extends PopupWindow {
        private final View.OnClickListener retryAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the spinner is visible, so repeated taps don't stack
                // timers; the new handler binds to the click thread's looper, which is the main
                // thread.
                if (mSpinner.getVisibility() != View.VISIBLE) {
                    mSpinner.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSpinner.setVisibility(View.INVISIBLE);
                        }
                    }, 4000);
                }
            }
        };
        /**
         * Volatile because the executor thread advances the iterator while showAtLocation resets
         * it on the main thread.
         */
        private volatile List<String> mErrorMessages;
        private volatile ListIterator<String> mErrorMessagesListIterator;
        private ScheduledExecutorService mTextChangeExecutor;
        private static final long ERROR_MESSAGE_TEXT_CHANGE_INTERVAL = 10000;

        public NetworkErrorPopupWindow(View errorPopupContent) {
            super(errorPopupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            String[] errorMessagesArray = errorPopupContent.getContext().getResources().
                    getStringArray(R.array.network_unavailable_error_messages);
            // Fixed-size list backed by the resource array, read-only here.
            mErrorMessages = Arrays.asList(errorMessagesArray);
            this.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // stop rotating the error messages once the overlay is gone
                    if (mTextChangeExecutor != null) {
                        // shutdownNow cancels the scheduled rotation; the next show creates a
                        // fresh executor.
                        mTextChangeExecutor.shutdownNow();
                        mTextChangeExecutor = null;
                    }
                }
            });
        }

        private void moveIteratorToFirstElement() {
            // Rewinding to index 0 makes each show start with the first message.
            mErrorMessagesListIterator = mErrorMessages.listIterator(0);
        }

        @Override
        public void showAtLocation(@NonNull final View parent, int gravity, int x, int y) {
            super.showAtLocation(parent, gravity, x, y);
            moveIteratorToFirstElement();
            mStaticBackground.setBackgroundResource(R.drawable.static_fullscreen);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) mStaticBackground.getBackground();
            frameAnimation.start();
            mSpinner.setVisibility(View.INVISIBLE);
            mRetryButton.setOnClickListener(retryAction);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOverlayIfShown();
                }
            });
            // Shows the first message at once and leaves the iterator at index 1.
            mMessageText.setText(mErrorMessagesListIterator.next());
            ScheduledExecutorService threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            mTextChangeExecutor = threadPoolExecutor;
            final Runnable changeTextRunnable = new Runnable() {
                @Override
                public void run() {
                    // Takes the next message and rewinds after the last one. With messages A, B
                    // and C the overlay shows A, then B at 10 s, then C at 20 s with the iterator
                    // rewound, then A again at 30 s.
                    final String message = mErrorMessagesListIterator.next();
                    if (!mErrorMessagesListIterator.hasNext()) {
                        moveIteratorToFirstElement();
                    }
                    // Only the read runs on the executor thread; the text update is posted to the
                    // main thread.
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMessageText.setText(message);
                        }
                    });
                }
            };
            // Fixed delay means each change waits 10 s after the previous run finishes; the first
            // change comes 10 s after show.
            threadPoolExecutor.scheduleWithFixedDelay(changeTextRunnable, ERROR_MESSAGE_TEXT_CHANGE_INTERVAL,
                    ERROR_MESSAGE_TEXT_CHANGE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }
}
