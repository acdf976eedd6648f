/*
 * Adds to IKeyboardManager two view getters and a focus-clearing call.
 */
package co.pridania.thebudapp.ui.interfaces;

import android.view.View;

public interface IKeyboardManagerExtended extends IKeyboardManager {

    View getRootContainerForClickListening();

    View getStubViewForFocusClear();

    void clearFocus();

}
