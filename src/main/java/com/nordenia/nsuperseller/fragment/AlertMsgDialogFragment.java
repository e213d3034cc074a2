/*
 * Builds a one-button alert dialog from the fragment arguments "extra_title" and "extra_msg". A
 * missing title falls back to the tips string resource, and a missing message becomes an empty
 * string. The close button calls the listener's negative callback when a listener has been set.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 弹出自定义消息对话框
 * @className：AlertMsgDialogFragment
 */
public final class AlertMsgDialogFragment extends DialogFragment {

	private String msg;
	private String title;
	
	private OnDialogBtnListener onDialogBtnListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are only overwritten when arguments exist, so without arguments both stay
		// null and the fallbacks below apply.
		Bundle bundle = getArguments();
		if (bundle != null) {
			msg = bundle.getString("extra_msg");
			title = bundle.getString("extra_title");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title == null) {
			builder.setTitle(R.string.tips);
		} else {
			builder.setTitle(title);
		}
		if (msg == null) {
			builder.setMessage("");
		} else {
			builder.setMessage(msg);
		}
		// The listener field is read at click time, not here, so a listener set after the dialog
		// is shown still receives the click.
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (onDialogBtnListener != null) {
					onDialogBtnListener.doNegativeClick();
				}
			}
		});
		return builder.create();
	}
	
	public void setOnDialogBtnListener(OnDialogBtnListener onDialogBtnListener) {
		this.onDialogBtnListener = onDialogBtnListener;
	}

	public static interface OnDialogBtnListener {
		public void doPositiveClick();
		public void doNegativeClick();
	}
}
