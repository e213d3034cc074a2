/*
 * Lists the numbers passed as arguments and opens a text message to the one tapped; onCreate turns
 * the list into numArr so item positions map straight to numbers.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;

import java.util.ArrayList;

/**
 * 选择号码发送短信对话框<br>
 * 号码由参数"extra_num_list"(ArrayList&lt;String&gt;)传入
 * @className：SmsDialogFragment
 */
public final class SmsDialogFragment extends DialogFragment {

	private String[] numArr;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
		// The extra_num_list argument is required; an empty list leaves only the title and Cancel.
		ArrayList<String> numList = (ArrayList<String>) getArguments().getSerializable("extra_num_list");
		numArr = numList.toArray(new String[numList.size()]);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_sms_num);
		// Nothing starts checked; the tap dismisses the dialog before the messaging app is
		// started.
		builder.setSingleChoiceItems(numArr, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_SENDTO opens the messaging app addressed to the number.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:" + numArr[which]));
				getActivity().startActivity(intent);
			}
		});
		// Cancel has no action of its own; the dialog closes by itself.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
}
