/*
 * Brings the soft keyboard up for a given field, or hides it.
 */
package co.pridania.thebudapp.ui.interfaces;

import android.widget.EditText;

public interface IKeyboardManager {
    void showKeyboard(EditText editText);

    void hideKeyboard();
}
