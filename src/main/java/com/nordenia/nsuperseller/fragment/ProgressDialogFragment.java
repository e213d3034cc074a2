/*
 * Shows a spinner progress dialog with the message from the "extra_progress_msg" argument; tapping
 * outside the dialog does not dismiss it. onCreate builds the dialog and onCreateDialog returns
 * that same instance, so the arguments must be set before the fragment is created.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A customized DialogFragment, <br />
 * showing a spinner progress dialog <br />
 * with a simple message.
 *
 */
public final class ProgressDialogFragment extends DialogFragment {

    private ProgressDialog dialog;
    private String msg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. If the key is absent, getString returns null and the
        // dialog shows no message.
        msg = getArguments().getString("extra_progress_msg");
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
