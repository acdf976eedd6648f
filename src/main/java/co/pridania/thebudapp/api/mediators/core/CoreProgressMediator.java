/*
 * Keeps a two-valued progress state and passes each progress, message and network callback to
 * those subscribed listeners that implement the matching interface. Starting an action sets
 * PROGRESS; ending one, with or without an error, and each network error call set IDLE; messages,
 * notifications and network availability leave the state as it is. When registered with the facade
 * it subscribes itself to the TopNotificationsMediator, if one is found, so callbacks sent there
 * reach its own listeners as well; removal undoes that. A one-shot OnNetworkAvailableListener can
 * be set to hear the next network-available call.
 */
package co.pridania.thebudapp.api.mediators.core;

import android.os.Handler;
import android.os.Looper;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.INetworkingMediator;
import co.pridania.thebudapp.api.interfaces.OnNetworkAvailableListener;
import co.pridania.thebudapp.api.mediators.NotifyingMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.mediators.IProgressMediator;
import com.belravan.client.sdk.util.Logger;

/**
 * The core half of a screen's mediator: it lives as long as the app, keeps the progress state,
 * and passes progress, messages and network events on to the screens subscribed to it. A screen
 * that subscribes while an action is in progress is told so (see UiProgressMediator).
 */
public class CoreProgressMediator<T> extends NotifyingMediator<T> implements IProgressMediator, INetworkingMediator {

    /**
     * IDLE after construction and after any end of an action or network error; PROGRESS only
     * between an actionInProgress call and the next such end.
     */
    public enum MediatorState {
        IDLE,
        PROGRESS
    }

    protected final Logger mLogger = new Logger(this);
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread sent the callback.
     */
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile so that a state written by the thread delivering a callback is seen by any thread
     * that calls getMediatorState.
     */
    private volatile MediatorState mMediatorState = MediatorState.IDLE;
    /**
     * Holds at most one listener; it is cleared the first time onNetworkAvailable runs.
     */
    private OnNetworkAvailableListener mOnNetworkAvailableListener;

    public CoreProgressMediator(String mediatorName) {
        // A core mediator has no view component, so null is passed.
        super(mediatorName, null);
    }

    /**
     * The text of the alert that a network error shown by the named method gives.
     */
    public static int getErrorMessageResId(String methodName) {
        if ("showNetworkUnavailableMessage".equals(methodName)) {
            return R.string.network_unavailable_message;
        }
        if ("showServiceUnavailableMessage".equals(methodName)) {
            return R.string.service_unavailable_message;
        }
        return R.string.network_error_message;
    }

    public MediatorState getMediatorState() {
        return mMediatorState;
    }

    public void setOnNetworkAvailableListener(OnNetworkAvailableListener onNetworkAvailableListener) {
        mOnNetworkAvailableListener = onNetworkAvailableListener;
    }

    /**
     * Subclasses return false to stay out of the top mediator; TopNotificationsMediator does so,
     * which keeps it from subscribing to itself.
     */
    protected boolean shouldRegisterForTopNotifications() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRegister() {
        super.onRegister();
        TopNotificationsMediator topNotificationsMediator = Utils.getTopNotificationsMediator();
        // When no top mediator is found yet, this mediator is never subscribed, and registering it
        // again is the only way it joins later.
        if (shouldRegisterForTopNotifications() && topNotificationsMediator != null) {
            topNotificationsMediator.subscribeToCallbacks(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRemove() {
        TopNotificationsMediator topNotificationsMediator = Utils.getTopNotificationsMediator();
        if (shouldRegisterForTopNotifications() && topNotificationsMediator != null) {
            // Unsubscribing before super.onRemove mirrors onRegister; unsubscribing a mediator
            // that was never added has no effect.
            topNotificationsMediator.unsubscribeFromCallbacks(this);
        }
        super.onRemove();
    }

    @Override
    public void actionInProgress(final String clazz) {
        // The state is set before notifying, so a listener that reads getMediatorState during its
        // callback sees PROGRESS.
        mMediatorState = MediatorState.PROGRESS;
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.actionInProgress(clazz);
            }
        });
    }

    @Override
    public void actionInProgressForceDisplay() {
        mMediatorState = MediatorState.PROGRESS;
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.actionInProgressForceDisplay();
            }
        });
    }

    @Override
    public void actionDoneOk() {
        mMediatorState = MediatorState.IDLE;
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.actionDoneOk();
            }
        });
    }

    @Override
    public void actionDoneWithError(final String error) {
        mMediatorState = MediatorState.IDLE;
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.actionDoneWithError(error);
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        // Messages, notifications and hiding them do not touch the progress state.
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.showMessage(message);
            }
        });
    }

    @Override
    public void showNotification(final BudNotificationData data) {
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.showNotification(data);
            }
        });
    }

    @Override
    public void hideNotification() {
        notifyProgressListeners(new CallbackSender<IProgressMediator>() {
            @Override
            public void sendCallback(IProgressMediator listener) {
                listener.hideNotification();
            }
        });
    }

    @Override
    public void onNetworkAvailable() {
        // The listener is read into a local and the field cleared before the call, so it fires
        // once per setting, and a listener set again from inside the callback is kept for the next
        // call.
        OnNetworkAvailableListener onNetworkAvailableListener = mOnNetworkAvailableListener;
        mOnNetworkAvailableListener = null;
        if (onNetworkAvailableListener != null) {
            onNetworkAvailableListener.onNetworkAvailable(getMediatorName());
        }
        notifyNetworkingListeners(new CallbackSender<INetworkingMediator>() {
            @Override
            public void sendCallback(INetworkingMediator listener) {
                listener.onNetworkAvailable();
            }
        });
    }

    @Override
    public void onNetworkError(final String methodName, final boolean showNoNetworkOverlay) {
        // A network failure ends any action in progress, so each network error call resets the
        // state to IDLE before telling listeners.
        mMediatorState = MediatorState.IDLE;
        notifyNetworkingListeners(new CallbackSender<INetworkingMediator>() {
            @Override
            public void sendCallback(INetworkingMediator listener) {
                listener.onNetworkError(methodName, showNoNetworkOverlay);
            }
        });
    }

    @Override
    public void showNetworkUnavailableMessage() {
        mMediatorState = MediatorState.IDLE;
        notifyNetworkingListeners(new CallbackSender<INetworkingMediator>() {
            @Override
            public void sendCallback(INetworkingMediator listener) {
                listener.showNetworkUnavailableMessage();
            }
        });
    }

    @Override
    public void showServiceUnavailableMessage() {
        mMediatorState = MediatorState.IDLE;
        notifyNetworkingListeners(new CallbackSender<INetworkingMediator>() {
            @Override
            public void sendCallback(INetworkingMediator listener) {
                listener.showServiceUnavailableMessage();
            }
        });
    }

    @Override
    public void showNetworkErrorMessageFromError(final SdkErrorMessage errorMessage) {
        mMediatorState = MediatorState.IDLE;
        notifyNetworkingListeners(new CallbackSender<INetworkingMediator>() {
            @Override
            public void sendCallback(INetworkingMediator listener) {
                listener.showNetworkErrorMessageFromError(errorMessage);
            }
        });
    }

    private void notifyProgressListeners(final CallbackSender<IProgressMediator> callbackSender) {
        // Goes through notifyListeners, so muted or removed groups-list listeners are skipped too;
        // a listener that is not an IProgressMediator gets nothing.
        notifyListeners(new CallbackSender<T>() {
            @Override
            public void sendCallback(T listener) {
                if (listener instanceof IProgressMediator) {
                    callbackSender.sendCallback((IProgressMediator) listener);
                }
            }
        });
    }

    private void notifyNetworkingListeners(final CallbackSender<INetworkingMediator> callbackSender) {
        // Same filter for INetworkingMediator: a listener that implements only IProgressMediator
        // does not hear network events.
        notifyListeners(new CallbackSender<T>() {
            @Override
            public void sendCallback(T listener) {
                if (listener instanceof INetworkingMediator) {
                    callbackSender.sendCallback((INetworkingMediator) listener);
                }
            }
        });
    }
}
