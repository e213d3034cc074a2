/*
 * Offers the log types from log_type_code_arr as a single-choice list and reports the tapped
 * position, which is the type code, with its text to a listener.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 日志类型选择对话框<br>
 * 下标即日志类型代码(typeCode)，下标7为带当前位置的签到日志
 * @className：LogTypeChooserDialogFragment
 */
public final class LogTypeChooserDialogFragment extends DialogFragment {

	/**
	 * Loaded in onCreate, so onCreateDialog relies on onCreate having run first, as the fragment
	 * lifecycle ensures.
	 */
	private String[] logTypeArr;

	/**
	 * Optional; without it a tap only closes the dialog.
	 */
	private OnDialogItemClickListener onDialogItemClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
		logTypeArr = getResources().getStringArray(R.array.log_type_code_arr);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_log_type);
		// No item starts checked. A tap dismisses the dialog, then passes the index and its text.
		builder.setSingleChoiceItems(logTypeArr, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onDialogItemClickListener != null) {
					onDialogItemClickListener.onItemClick(dialog, which, logTypeArr[which]);
				}
			}
		});
		// Cancel only closes the dialog.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}

	/**
	 * The click handler reads the field at tap time, so a listener set after the dialog is shown
	 * still takes effect.
	 */
	public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
		this.onDialogItemClickListener = onDialogItemClickListener;
	}

	/**
	 * The dialog passed to onItemClick has already been dismissed.
	 */
	public static interface OnDialogItemClickListener {
		public void onItemClick(DialogInterface dialog, int which, String content);
	}
}
