package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;

/**
 * A mediator that reacts to the network coming and going and shows network errors.
 */
public interface INetworkingMediator {
    void onNetworkAvailable();

    void onNetworkError(String methodName, boolean showNoNetworkOverlay);

    void showNetworkUnavailableMessage();

    void showServiceUnavailableMessage();

    void showNetworkErrorMessageFromError(SdkErrorMessage errorMessage);
}
