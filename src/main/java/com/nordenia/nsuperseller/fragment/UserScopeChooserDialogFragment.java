/*
 * Presents caller-supplied names as a one-tap member list and reports only the chosen position, so
 * the caller maps it back to the user it built the names from. onCreate must run first, since
 * onCreateDialog builds the list from the array it reads.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 用户选择范围对话框<br>
 * 用户名由参数"extra_user_name_arr"传入
 * @className：UserScopeChooserDialogFragment
 */
public final class UserScopeChooserDialogFragment extends DialogFragment {

	/**
	 * Read from the arguments, which the fragment keeps across recreation, so the names come back
	 * after a restart while the listener does not.
	 */
	private String[] userNameArr;

	/**
	 * Set after construction and not stored in the arguments, so it is lost when the system
	 * recreates the fragment; a tap then only closes the dialog.
	 */
	private OnDialogItemClickListener onDialogItemClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
		// getArguments() is null for a fragment shown without setArguments, and this line then
		// throws NullPointerException.
		userNameArr = getArguments().getStringArray("extra_user_name_arr");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_member);
		// A tap dismisses the dialog, then passes the index, which the caller reads in its own
		// parallel lists.
		builder.setSingleChoiceItems(userNameArr, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onDialogItemClickListener != null) {
					onDialogItemClickListener.onItemClick(dialog, which);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}

	public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
		this.onDialogItemClickListener = onDialogItemClickListener;
	}

	public static interface OnDialogItemClickListener {
		public void onItemClick(DialogInterface dialog, int which);
	}
}
