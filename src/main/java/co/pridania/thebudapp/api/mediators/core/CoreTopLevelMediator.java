/*
 * Relays top-level navigation requests to the UI-side listeners and remembers which main screen
 * was last requested. Each show method logs the call, records a ViewType in some cases, and gives
 * notifyListeners a CallbackSender that repeats the same call on a UiTopLevelMediator listener.
 * Proximity sensor notifications from the PureMVC core follow the same route to the listeners. A
 * recorded ViewType can later be passed back through its moveTo to repeat the last navigation on
 * any ITopLevelNavigateMediator.
 */
package co.pridania.thebudapp.api.mediators.core;

import co.pridania.thebudapp.api.interfaces.ITopLevelMediatorExtended;
import co.pridania.thebudapp.api.mediators.NotifyingMediator;
import co.pridania.thebudapp.api.mediators.ui.UiTopLevelMediator;

import com.belravan.client.sdk.dataobjects.MandatoryUpdateData;
import com.belravan.client.sdk.mediators.ITopLevelNavigateMediator;

import org.puremvc.java.multicore.interfaces.INotification;

public class CoreTopLevelMediator extends CoreProgressMediator<UiTopLevelMediator> implements ITopLevelMediatorExtended {

    /**
     * Names the screens whose navigation is recorded. Each constant's moveTo replays that
     * navigation on the given mediator, so a caller can pass in getLastViewType() and repeat it
     * without writing a switch.
     */
    public enum ViewType {

        /**
         * This is the starting value before any navigation. Its moveTo does nothing, so replaying
         * it leaves the current screen as it is.
         */
        NONE {
            @Override
            public void moveTo(ITopLevelNavigateMediator mediator) {
            }
        },
        ACTIVATION {
            @Override
            public void moveTo(ITopLevelNavigateMediator mediator) {
                mediator.showActivation();
            }
        },
        GROUPS {
            @Override
            public void moveTo(ITopLevelNavigateMediator mediator) {
                mediator.showGroupsList();
            }
        };

        public abstract void moveTo(ITopLevelNavigateMediator mediator);
    }

    /**
     * Only showActivation, showGroupsList and forceShowGroupsList write this field. The mandatory
     * update and forced group creation paths leave it unchanged.
     */
    private ViewType mLastViewType = ViewType.NONE;

    public CoreTopLevelMediator(String mediatorName) {
        super(mediatorName);
    }

    @Override
    public void showMandatoryUpdate(final MandatoryUpdateData updateData) {
        notifyListeners(new NotifyingMediator.CallbackSender<UiTopLevelMediator>() {
            @Override
            public void sendCallback(UiTopLevelMediator listener) {
                listener.showMandatoryUpdate(updateData);
            }
        });
    }

    public ViewType getLastViewType() {
        return mLastViewType;
    }

    @Override
    public void showActivation() {
        mLogger.d("showActivation");
        mLastViewType = ViewType.ACTIVATION;
        notifyListeners(new NotifyingMediator.CallbackSender<UiTopLevelMediator>() {
            @Override
            public void sendCallback(UiTopLevelMediator uiTopLevelMediator) {
                uiTopLevelMediator.showActivation();
            }
        });
    }

    @Override
    public void showGroupsList() {
        mLogger.d("showGroupsList");
        mLastViewType = ViewType.GROUPS;
        notifyListeners(new NotifyingMediator.CallbackSender<UiTopLevelMediator>() {
            @Override
            public void sendCallback(UiTopLevelMediator uiTopLevelMediator) {
                uiTopLevelMediator.showGroupsList();
            }
        });
    }

    @Override
    public void forceShowGroupsList() {
        mLogger.d("forceShowGroupsList");
        // This records GROUPS just as showGroupsList does, so a later replay through
        // ViewType.moveTo calls the plain showGroupsList, not the forced one.
        mLastViewType = ViewType.GROUPS;
        notifyListeners(new NotifyingMediator.CallbackSender<UiTopLevelMediator>() {
            @Override
            public void sendCallback(UiTopLevelMediator uiTopLevelMediator) {
                uiTopLevelMediator.forceShowGroupsList();
            }
        });
    }

    @Override
    public void showForcedCreateGroup() {
        // mLastViewType is not touched here, so a replay still shows the screen that was recorded
        // before this call.
        mLogger.d("showForcedCreateGroup");
        notifyListeners(new NotifyingMediator.CallbackSender<UiTopLevelMediator>() {
            @Override
            public void sendCallback(UiTopLevelMediator uiTopLevelMediator) {
                uiTopLevelMediator.showForcedCreateGroup();
            }
        });
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "SdkProximitySensorStateChanged"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        final String notificationName = notification.getName();
        switch (notificationName) {
            case "SdkProximitySensorStateChanged":
                // The body is cast to Boolean and unboxed, so a null or non-Boolean body throws
                // here instead of reaching the listeners.
                final boolean isProximityNear = (Boolean) notification.getBody();
                onProximitySensorStateChanged(isProximityNear);
                break;
            default:
                // not interesting for us
                break;
        }
    }

    /**
     * This overrides the base class hook with false; what that registration covers is decided in
     * CoreProgressMediator.
     */
    @Override
    protected boolean shouldRegisterForTopNotifications() {
        return false;
    }


    private void onProximitySensorStateChanged(final boolean isProximityNear) {
        notifyListeners(new NotifyingMediator.CallbackSender<UiTopLevelMediator>() {
            @Override
            public void sendCallback(UiTopLevelMediator uiTopLevelMediator) {
                uiTopLevelMediator.onProximitySensorStateChanged(isProximityNear);
            }
        });
    }
}
