/*
 * Delete confirmation dialog titled with the delete string. Its message comes from the "extra_msg"
 * argument, or falls back to msg_del_confirm when there are no arguments or no message. Delete
 * calls the listener's doPositiveClick and cancel calls doNegativeClick, each only when a listener
 * has been set.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 删除对话框
 * @className：DeleteConfirmDialogFragment
 */
public final class DeleteConfirmDialogFragment extends DialogFragment {
	
	private OnDialogBtnListener onDialogBtnListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.del);
		Bundle bundle = getArguments();
		// Both a missing bundle and a missing key lead to the same default message.
		if (bundle != null) {
			String message = bundle.getString("extra_msg");
			if (message == null) {
				builder.setMessage(R.string.msg_del_confirm);
			} else {
				builder.setMessage(message);
			}
		} else {
			builder.setMessage(R.string.msg_del_confirm);
		}
		// The listener field is read at click time, so a listener set after showing still takes
		// effect.
		builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (onDialogBtnListener != null) {
					onDialogBtnListener.doPositiveClick();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (onDialogBtnListener != null) {
					onDialogBtnListener.doNegativeClick();
				}
			}
		});
		AlertDialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * The listener is held only by this instance; a fragment recreated by the system starts with
	 * it null, so clicks do nothing until it is set again.
	 */
	public void setOnDialogBtnListener(OnDialogBtnListener onDialogBtnListener) {
		this.onDialogBtnListener = onDialogBtnListener;
	}

	public static interface OnDialogBtnListener {
		public void doPositiveClick();
		public void doNegativeClick();
	}
}
