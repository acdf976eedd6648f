/*
 * Shows a yes/no question whose text comes from a string resource given to newInstance. Either
 * button hands the answer to the host activity through
 * IGroupRemoveLeaveCallback.onGroupRemoveLeave, and the dialog then closes as any AlertDialog
 * button does.
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.interfaces.IGroupRemoveLeaveCallback;

/**
 * Asks to confirm deleting or leaving a group; the answer goes to the host activity, which must
 * implement IGroupRemoveLeaveCallback.
 */
public class GroupRemoveLeaveConfirmationDialog extends DialogFragment {
    private static final String MESSAGE_RES = "message_res";

    public static GroupRemoveLeaveConfirmationDialog newInstance(int messageRes) {
        GroupRemoveLeaveConfirmationDialog dialog = new GroupRemoveLeaveConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setMessage(getArguments().getInt(MESSAGE_RES))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .create();
    }

    /**
     * If the host does not implement the callback, the answer is dropped and nothing else happens.
     * Cancelling with back or an outside touch calls neither button, so the host gets no answer in
     * that case.
     */
    private void answer(boolean confirmed) {
        if (getActivity() instanceof IGroupRemoveLeaveCallback) {
            ((IGroupRemoveLeaveCallback) getActivity()).onGroupRemoveLeave(confirmed);
        }
    }
}
