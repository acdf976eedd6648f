/*
 * Runs a task at once when the SDK proxy reports the network as reachable. Otherwise it can leave
 * the task with the mediator's network-available listener to run later. In both offline cases the
 * mediator shows its network-unavailable message.
 */
package co.pridania.thebudapp.util;

import co.pridania.thebudapp.api.interfaces.OnNetworkAvailableListener;
import co.pridania.thebudapp.api.mediators.core.CoreProgressMediator;

import com.belravan.client.sdk.ISdkProxy;

public class NetworkOperationsHelper {
    public static void executeCheckingNetwork(final Runnable runnableToExecute,
                                              final CoreProgressMediator listeningMediator, boolean executeLaterIfNoNetwork) {
        // The proxy is looked up by the name "SdkProxy" and cast, so the facade must have it
        // registered under that name.
        ISdkProxy sdkProxy = (ISdkProxy)Utils.getFacade().retrieveProxy("SdkProxy");
        if (sdkProxy.isNetworkReachable()) {
            runnableToExecute.run();
        } else {
            if (executeLaterIfNoNetwork) {
                // The deferred task runs inside the listener callback, on whatever thread the
                // mediator uses to deliver it.
                listeningMediator.setOnNetworkAvailableListener(new OnNetworkAvailableListener() {
                    @Override
                    public void onNetworkAvailable(String mediatorName) {
                        Utils.TRACE_LOGGER.d(String.format("executing something for %s after network-related sleep", mediatorName));
                        runnableToExecute.run();
                    }
                });
            }
            // Shown whether or not the task was deferred.
            listeningMediator.showNetworkUnavailableMessage();
        }
    }
}
