/*
 * Shows a horizontal progress dialog whose message is a template with "{0}" replaced by the
 * current progress. onCreate reads max and the template from the arguments and builds the dialog
 * at progress 1. setProgress then moves the bar and rewrites the message together, and dissmiss
 * closes the dialog.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class ProgressMsgTemplateDialogFragment extends DialogFragment {

    private ProgressDialog dialog;

    // message with "{0}" replaced by the current progress
    private String msgTemplate;

    private int max;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        max = bundle.getInt("extra_progress_max");
        msgTemplate = bundle.getString("extra_progress_msg_template");

        dialog = new ProgressDialog(getActivity());
        // Example: max 5 and template "Uploading {0}" start as "Uploading 1" with the bar at 1 of
        // 5.
        dialog.setMax(max);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(msgTemplate.replace("{0}", String.valueOf(1)));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgress(1);
    }

    /**
     * Takes effect only on later setProgress calls, and onCreate overwrites it with the argument
     * value.
     */
    public void setMsgTemplate(String msgTemplate) {
        this.msgTemplate = msgTemplate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    /**
     * Needs onCreate to have built the dialog first. With template "Item {0}", setProgress(3)
     * shows "Item 3".
     */
    public void setProgress(int progress) {
        dialog.setProgress(progress);
        dialog.setMessage(msgTemplate.replace("{0}", String.valueOf(progress)));
    }

    public void dissmiss() {
        dialog.dismiss();
    }
}
