/*
 * Callback that receives an ISdkProxy.ServiceConnectionState when the connection changes.
 */
package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.ISdkProxy;

public interface ServiceConnectionListener {
    void onServiceConnectionChange(ISdkProxy.ServiceConnectionState state);
}
