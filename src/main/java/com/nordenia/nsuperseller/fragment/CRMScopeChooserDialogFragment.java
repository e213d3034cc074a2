/*
 * Shows a single-choice list of scope names, taken from one of three string-array resources chosen
 * by the scope type given through setScopeType before the dialog is shown. onCreate loads all
 * three arrays and restores the scope type that onSaveInstanceState saved, so the choice survives
 * the fragment being recreated. onCreateDialog then picks the matching array. Tapping an item
 * dismisses the dialog and passes the index and its string to the listener, while cancel just
 * closes it.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

/**
 * 客户关系管理选择范围对话框<br>
 * 作用域分为：企业、员工、商机
 * @className：CRMScopeChooserDialogFragment
 */
public final class CRMScopeChooserDialogFragment extends DialogFragment {
	/**
	 * 企业作用域
	 */
	public static final int SCOPE_COMPANY = 1;
	/**
	 * 员工作用域
	 */
	public static final int SCOPE_EMPLOYE = 2;
	/**
	 * 商机作用域
	 */
	public static final int SCOPE_OPPORTUNITY = 3;
	
	private String[] companyScopeArr;
	private String[] employeScopeArr;
	private String[] opportunityScopeArr;
	/**
	 * Holds the array shown by the current dialog, so the item click maps an index back to the
	 * same strings that are displayed.
	 */
	private String[] scopeArr;
	
	private int scopeType;
	
	private OnDialogItemClickListener onDialogItemClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
		Resources res = getResources();
		companyScopeArr = res.getStringArray(R.array.company_scope_arr);
		employeScopeArr = res.getStringArray(R.array.employe_scope_arr);
		opportunityScopeArr = res.getStringArray(R.array.opportunity_scope_arr);
		if (savedInstanceState != null) {
			// The second argument keeps the value already set when the key is absent.
			scopeType = savedInstanceState.getInt("scopeType", scopeType);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scopeType", scopeType);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_scope);
		// A scope type other than the three constants leaves scopeArr as it was, which is null on
		// a fresh instance.
		switch (scopeType) {
		case SCOPE_COMPANY:
			scopeArr = companyScopeArr;
			break;
		case SCOPE_EMPLOYE:
			scopeArr = employeScopeArr;
			break;
		case SCOPE_OPPORTUNITY:
			scopeArr = opportunityScopeArr;
		}
		// A checked index of -1 means no item starts selected.
		builder.setSingleChoiceItems(scopeArr, -1, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is closed before the listener runs, so the listener sees it already
				// dismissed.
				dialog.dismiss();
				if (onDialogItemClickListener != null) {
					onDialogItemClickListener.onItemClick(dialog, which, scopeArr[which]);
				}
			}
		});
		// The empty handler still gives a cancel button, and AlertDialog closes the dialog after
		// any button click.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
	
	public void setScopeType(int scopeType) {
		this.scopeType = scopeType;
	}

	public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
		this.onDialogItemClickListener = onDialogItemClickListener;
	}

	public static interface OnDialogItemClickListener {
		public void onItemClick(DialogInterface dialog, int which, String scope);
	}
}
