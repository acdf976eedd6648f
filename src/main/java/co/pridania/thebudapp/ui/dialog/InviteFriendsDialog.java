/*
 * Offers to add people to a group and reports the choice to the host activity through
 * IInviteFriendsCallback.onInviteFriends. The group travels as a Parcelable in the fragment
 * arguments, so it is still there when the framework recreates the dialog, and both buttons pass
 * it back with the answer.
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.interfaces.IInviteFriendsCallback;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

/**
 * Shown when the user is alone in a group: offers to add people to it. The answer goes to the
 * host activity, which must implement IInviteFriendsCallback.
 */
public class InviteFriendsDialog extends DialogFragment {
    private static final String SDK_GROUP = "SDK_GROUP";

    public static InviteFriendsDialog newInstance(SdkGroup sdkGroup) {
        InviteFriendsDialog dialog = new InviteFriendsDialog();
        Bundle args = new Bundle();
        args.putParcelable(SDK_GROUP, sdkGroup);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once here and captured by both listeners, so each answer names the group the dialog
        // was built for.
        final SdkGroup sdkGroup = getArguments().getParcelable(SDK_GROUP);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.invite_friends_title)
                .setMessage(R.string.invite_friends_text)
                .setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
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
     * Without the callback interface on the host the answer is lost. Cancelling by back or an
     * outside touch reaches no button, so no answer is sent then either.
     */
    private void answer(boolean accepted, SdkGroup sdkGroup) {
        if (getActivity() instanceof IInviteFriendsCallback) {
            ((IInviteFriendsCallback) getActivity()).onInviteFriends(accepted, sdkGroup);
        }
    }
}
