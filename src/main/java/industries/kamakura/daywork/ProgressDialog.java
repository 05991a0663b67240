/*
 * Wraps the platform's indeterminate progress dialog in a fragment. newInstance stores the message
 * in the arguments bundle, and onCreateDialog reads it back, so the text survives the fragment
 * being recreated.
 */
package industries.kamakura.daywork;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * An indeterminate progress dialog with a message, shown while a file downloads.
 */
public class ProgressDialog extends DialogFragment {

    /**
     * Create through this factory: onCreateDialog reads the arguments, which a bare constructor
     * leaves null.
     */
    public static ProgressDialog newInstance(String message) {
        ProgressDialog fragment = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString("message"));
        return dialog;
    }
}
