/*
 * Shows an alert built from string resources and posts a BudStringAlertDialog.OnDismissEvent on
 * the default EventBus when it is closed by OK or by cancelling. The factory stores both resource
 * ids in the arguments. onCreateDialog and onCancel each read the ids back and build the same
 * title:body text for the event, so listeners get one key whichever way the alert went away.
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import co.pridania.thebudapp.R;

import de.greenrobot.event.EventBus;

/**
 * BudStringAlertDialog with string resources for title and body. OK posts the same
 * BudStringAlertDialog.OnDismissEvent, so the progress and pending actions waiting for an alert
 * to be dismissed go on in the same way.
 */
public class BudAlertDialog extends DialogFragment {
    private static final String TITLE_RES = "title_res";
    private static final String BODY_RES = "body_res";

    public static BudAlertDialog newInstance(int titleRes, int bodyRes) {
        BudAlertDialog dialog = new BudAlertDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, titleRes);
        args.putInt(BODY_RES, bodyRes);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Error dialogs carry no title.
     */
    public static BudAlertDialog newErrorInstance(int bodyRes) {
        // A title id of 0 is read by onCreateDialog and onCancel as no title, so getString is
        // never called with it.
        return newInstance(0, bodyRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleRes = getArguments().getInt(TITLE_RES);
        int bodyRes = getArguments().getInt(BODY_RES);
        final String title = titleRes != 0 ? getString(titleRes) : null;
        final String body = getString(bodyRes);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setMessage(body)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no title, string concatenation writes null before the colon, as in
                        // null:<body text>. onCancel builds the identical string, so both paths
                        // match.
                        EventBus.getDefault().post(new BudStringAlertDialog.OnDismissEvent(title + ":" + body));
                    }
                });
        Dialog dialog;
        if (title != null) {
            builder.setTitle(title);
            dialog = builder.create();
        } else {
            dialog = builder.create();
            // The no-title feature is requested on the window of the created dialog, before
            // DialogFragment shows it, so no empty title area is drawn.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch ends the dialog here rather than in the OK listener, so the
        // event must be posted for this path as well.
        super.onCancel(dialog);
        int titleRes = getArguments().getInt(TITLE_RES);
        String title = titleRes != 0 ? getString(titleRes) : null;
        String body = getString(getArguments().getInt(BODY_RES));
        EventBus.getDefault().post(new BudStringAlertDialog.OnDismissEvent(title + ":" + body));
    }
}
