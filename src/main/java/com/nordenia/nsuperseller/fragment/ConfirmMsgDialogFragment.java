/*
 * Shows a confirm dialog with the message from the arguments and forwards the two buttons to a
 * listener set by setOnDialogBtnListener; both buttons also close the dialog, as AlertDialog does
 * on any button.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 弹出自定义消息的确认对话框
 * @className：ConfirmMsgDialogFragment
 */
public final class ConfirmMsgDialogFragment extends DialogFragment {

	/**
	 * Set by the caller and not saved with the fragment; when it is null both buttons only close
	 * the dialog.
	 */
	private OnDialogBtnListener onDialogBtnListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.tips);
		// The message comes from the "extra_msg" argument; without it the message is empty.
		Bundle bundle = getArguments();
		String message = null;
		if (bundle != null) {
			message = bundle.getString("extra_msg");
		}
		builder.setMessage(message == null ? "" : message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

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
		return builder.create();
	}

	public void setOnDialogBtnListener(OnDialogBtnListener onDialogBtnListener) {
		this.onDialogBtnListener = onDialogBtnListener;
	}

	/**
	 * doPositiveClick runs for Confirm and doNegativeClick for Cancel; closing the dialog any
	 * other way calls neither.
	 */
	public static interface OnDialogBtnListener {
		public void doPositiveClick();
		public void doNegativeClick();
	}
}
