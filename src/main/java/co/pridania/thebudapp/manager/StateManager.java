package co.pridania.thebudapp.manager;

import co.pridania.thebudapp.util.Utils;

/**
 * The call controls' current state, as the SDK keeps it.
 */
public class StateManager {

    public boolean isMicEnabled() {
        return Utils.getSdkProxy().isMicEnabled();
    }

    public boolean isSpeakerEnabled() {
        return Utils.getSdkProxy().getIsSpeakerModeEnabled();
    }
}
