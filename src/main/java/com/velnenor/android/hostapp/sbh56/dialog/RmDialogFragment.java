/*
 * Shows a one-button alert whose title and message come from the fragment's arguments.
 */
package com.velnenor.android.hostapp.sbh56.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * An alert with the "title" and "msg" arguments and an OK button.
 */
public class RmDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown; with none, getArguments returns null
        // and this method throws.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("msg"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
