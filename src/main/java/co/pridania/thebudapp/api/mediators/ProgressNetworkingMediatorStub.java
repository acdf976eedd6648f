/*
 * Implements every progress and networking callback with an empty body, so code that needs an
 * IProgressMediator or INetworkingMediator can be given this object and each call returns at once
 * with no effect and no state kept.
 */
package co.pridania.thebudapp.api.mediators;

import co.pridania.thebudapp.api.interfaces.INetworkingMediator;

import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.mediators.IProgressMediator;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * A mediator with no screen: progress, messages and network events reach it and are dropped.
 */
public class ProgressNetworkingMediatorStub extends Mediator implements IProgressMediator, INetworkingMediator {

    /**
     * The name and view component go unchanged to Mediator; nothing in this class reads the view
     * component.
     */
    public ProgressNetworkingMediatorStub(String mediatorName, Object viewComponent) {
        super(mediatorName, viewComponent);
    }

    @Override
    public void actionInProgress(String clazz) {
    }

    @Override
    public void actionInProgressForceDisplay() {
    }

    @Override
    public void actionDoneOk() {
    }

    @Override
    public void actionDoneWithError(String error) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showNotification(BudNotificationData data) {
    }

    @Override
    public void hideNotification() {
    }

    @Override
    public void onNetworkAvailable() {
    }

    /**
     * Both the method name and the overlay flag are ignored, like every other argument taken here.
     */
    @Override
    public void onNetworkError(String methodName, boolean showNoNetworkOverlay) {
    }

    @Override
    public void showNetworkUnavailableMessage() {
    }

    @Override
    public void showServiceUnavailableMessage() {
    }

    @Override
    public void showNetworkErrorMessageFromError(SdkErrorMessage errorMessage) {
    }
}
