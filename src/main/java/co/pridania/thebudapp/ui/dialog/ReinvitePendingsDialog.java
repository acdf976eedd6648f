/*
 * Offers to invite a group's pending users again and reports the choice to the host activity
 * through IReinvitePendingsCallback.onUsersReInvite. The group is kept as a Parcelable in the
 * arguments and returned with either answer, so the host knows which group the choice is about.
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.interfaces.IReinvitePendingsCallback;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

/**
 * Shown when nobody but pending users is in a group: offers to invite them again. The answer goes
 * to the host activity, which must implement IReinvitePendingsCallback.
 */
public class ReinvitePendingsDialog extends DialogFragment {
    private static final String SDK_GROUP = "SDK_GROUP";

    public static ReinvitePendingsDialog newInstance(SdkGroup sdkGroup) {
        ReinvitePendingsDialog dialog = new ReinvitePendingsDialog();
        Bundle args = new Bundle();
        args.putParcelable(SDK_GROUP, sdkGroup);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured by both button listeners, so "reinvite" and "not now" report the same group.
        final SdkGroup sdkGroup = getArguments().getParcelable(SDK_GROUP);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.reinvite_pendings_title)
                .setMessage(R.string.reinvite_pendings_text)
                .setPositiveButton(R.string.reinvite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true, sdkGroup);
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false, sdkGroup);
                    }
                })
                .create();
    }

    /**
     * A host that lacks the interface gets nothing. Cancelling without a button also sends no
     * answer, so the host cannot tell that case from the dialog never having been answered.
     */
    private void answer(boolean accepted, SdkGroup sdkGroup) {
        if (getActivity() instanceof IReinvitePendingsCallback) {
            ((IReinvitePendingsCallback) getActivity()).onUsersReInvite(accepted, sdkGroup);
        }
    }
}
