package co.pridania.thebudapp.api.mediators;

import co.pridania.thebudapp.ui.interfaces.IGroupsListFullInterface;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A mediator that keeps a list of listeners and sends each of them a callback. A listener that is
 * a mediator itself hears of its subscription through onSubscribed and onUnsubscribed. A groups
 * list listener that asks to be removed is dropped, and one that is muted is skipped.
 */
public class NotifyingMediator<T> extends Mediator {

    public interface CallbackSender<T> {
        void sendCallback(T listener);
    }

    private final List<T> mListeners = new CopyOnWriteArrayList<>();

    public NotifyingMediator(String mediatorName, Object viewComponent) {
        super(mediatorName, viewComponent);
    }

    public void subscribeToCallbacks(T listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        if (listener instanceof NotifyingMediator) {
            ((NotifyingMediator) listener).onSubscribed(this);
        }
    }

    public void unsubscribeFromCallbacks(T listener) {
        if (mListeners.remove(listener) && listener instanceof NotifyingMediator) {
            ((NotifyingMediator) listener).onUnsubscribed(this);
        }
    }

    protected void notifyListeners(CallbackSender<T> callbackSender) {
        for (T listener : mListeners) {
            if (listener instanceof IGroupsListFullInterface) {
                IGroupsListFullInterface groupsListener = (IGroupsListFullInterface) listener;
                if (groupsListener.isRemove()) {
                    unsubscribeFromCallbacks(listener);
                    continue;
                }
                if (groupsListener.isMuted()) {
                    continue;
                }
            }
            callbackSender.sendCallback(listener);
        }
    }

    protected boolean hasListeners() {
        return !mListeners.isEmpty();
    }

    protected void onSubscribed(NotifyingMediator notifyingMediator) {
    }

    protected void onUnsubscribed(NotifyingMediator notifyingMediator) {
    }
}
