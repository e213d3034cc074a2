/*
 * Presents the fixed scope names from the travel_scope_arr resource as a one-tap list and reports
 * the choice to whichever listener the caller set. onCreate loads the names before onCreateDialog
 * builds the list, and the click handler reads the same array, so the index and the text it passes
 * always belong together.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 出差选择范围对话框<br>
 * 下标0为我的出差，1为下属的出差
 * @className：TravelScopeChooserDialogFragment
 */
public final class TravelScopeChooserDialogFragment extends DialogFragment {

	/**
	 * Loaded from resources in onCreate on every creation, so after a restart it is filled again
	 * from the same array.
	 */
	private String[] scopeArr;

	/**
	 * Not kept in the arguments or saved state, so after the system recreates the fragment this is
	 * null until set again, and a tap then only closes the dialog.
	 */
	private OnDialogItemClickListener onDialogItemClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
		scopeArr = getResources().getStringArray(R.array.travel_scope_arr);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_scope);
		// No item starts checked. A tap dismisses the dialog, then passes the index and its text.
		builder.setSingleChoiceItems(scopeArr, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onDialogItemClickListener != null) {
					onDialogItemClickListener.onItemClick(dialog, which, scopeArr[which]);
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

	public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
		this.onDialogItemClickListener = onDialogItemClickListener;
	}

	public static interface OnDialogItemClickListener {
		public void onItemClick(DialogInterface dialog, int which, String content);
	}
}
