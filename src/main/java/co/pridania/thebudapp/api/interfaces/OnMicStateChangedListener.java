/*
 * Callback interface reporting whether the microphone became enabled or disabled.
 */
package co.pridania.thebudapp.api.interfaces;

public interface OnMicStateChangedListener {
    void onMicStateChanged(boolean isMicEnabled);
}
