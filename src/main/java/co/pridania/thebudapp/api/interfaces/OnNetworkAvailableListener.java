/*
 * Callback receiving a mediator's name when the network becomes available.
 */
package co.pridania.thebudapp.api.interfaces;

public interface OnNetworkAvailableListener {
    void onNetworkAvailable(String mediatorName);
}
