/*
 * A DialogFragment that offers retry or cancel for a failed item whose position it keeps in its
 * arguments. onCreate restores the position and sets a no-title style. Retry passes that position
 * to the host activity through OnSendMessage and then dismisses. Cancel only dismisses.
 */
package co.pridania.thebudapp.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.pridania.thebudapp.R;

public class ErrorMessageDialog extends DialogFragment {
    public static final String EXTRA_ITEM_POSITION = "extra_position";
    /**
     * Restored from the arguments in onCreate, so it survives recreation of the fragment.
     */
    private int mPosition;

    /**
     * The host activity must implement this, or the cast in the retry handler throws
     * ClassCastException.
     */
    public interface OnSendMessage {
        void messagePosition(int position);
    }

    public static ErrorMessageDialog newInstance(int position) {
        ErrorMessageDialog errorMessageDialog = new ErrorMessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ITEM_POSITION, position);
        errorMessageDialog.setArguments(bundle);
        return errorMessageDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, or it has no effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Reads 0 if the key is missing, but newInstance always stores it.
        mPosition = getArguments().getInt(EXTRA_ITEM_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view to its dialog
        // itself.
        View v = inflater.inflate(R.layout.error_message_dialog, container, false);
        v.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnSendMessage)getActivity()).messagePosition(mPosition);
                // The position is reported before dismissing, while getActivity still returns the
                // host.
                dismiss();
            }
        });
        v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
