/*
 * A DialogFragment that shows a text alert with an optional title, built from fragment arguments
 * so it can be recreated. When the user presses OK, or cancels with back or outside touch, it
 * posts an OnDismissEvent on the default EventBus. The event's data joins the title and the body
 * as "title:body".
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.event.DataEvent;

import de.greenrobot.event.EventBus;

public class BudStringAlertDialog extends DialogFragment{
    /**
     * Argument keys; a key is stored only when its value is non-null.
     */
    private static final String TITLE = "title";
    private static final String BODY = "body";

    public static BudStringAlertDialog newInstance(String title, String body) {
        BudStringAlertDialog budStringAlertDialog = new BudStringAlertDialog();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString(TITLE, title);
        }
        if (body != null) {
            args.putString(BODY, body);
        }
        budStringAlertDialog.setArguments(args);
        return budStringAlertDialog;
    }

    /**
     * No title is stored, so onCreateDialog builds the dialog without a title bar.
     */
    public static BudStringAlertDialog newErrorInstance(String body) {
        return newInstance(null, body);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        if(getArguments().containsKey(TITLE))
            title = getArguments().getString(TITLE);
        final String body = getArguments().getString(BODY);
        // The click listener is an anonymous class, which can capture only effectively final
        // locals; title is reassigned above, so a final copy is needed.
        final String finalTitle = title;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setMessage(body)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // String concatenation turns a null title into the text "null", so
                        // newErrorInstance("Failed") gives "null:Failed".
                        String info = finalTitle + ":" + body;
                        // Closing the dialog with back or outside it posts the same event from
                        // onCancel.
                        EventBus.getDefault().post(new OnDismissEvent(info));
                    }
                });
        Dialog d;
        // With no title, the no-title window feature is requested on the created dialog before it
        // is shown, so no empty title area appears.
        if(title != null ) {
            dialog.setTitle(title);
            d = dialog.create();
        } else {
            d = dialog.create();
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Uses the same "title:body" format as the OK button, read straight from the arguments, so
        // a missing title again gives "null".
        EventBus.getDefault().post(new OnDismissEvent(getArguments().getString(TITLE) + ":" + getArguments().getString(BODY)));
    }

    /**
     * Carries the "title:body" string of the dialog that closed.
     */
    public static class OnDismissEvent extends DataEvent<String> {

        public OnDismissEvent(String data) {
            super(data);
        }
    }
}
