/*
 * Shows a message given as plain strings, with an optional title and an OK button that only closes
 * the dialog. Unlike BudAlertDialog it posts no event, so nothing waits for it to be dismissed.
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import co.pridania.thebudapp.R;

/**
 * A plain message with an OK button that only closes it.
 */
public class SimpleBudStringAlertDialog extends DialogFragment {
    private static final String TITLE = "title";
    private static final String BODY = "body";

    public static SimpleBudStringAlertDialog newInstance(String title, String body) {
        SimpleBudStringAlertDialog dialog = new SimpleBudStringAlertDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(BODY, body);
        dialog.setArguments(args);
        return dialog;
    }

    public static SimpleBudStringAlertDialog newErrorInstance(String body) {
        return newInstance(null, body);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setMessage(getArguments().getString(BODY))
                .setPositiveButton(R.string.alert_dialog_ok, null);
        String title = getArguments().getString(TITLE);
        // A null title, as from newErrorInstance, leaves the title unset. No FEATURE_NO_TITLE is
        // requested here.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
