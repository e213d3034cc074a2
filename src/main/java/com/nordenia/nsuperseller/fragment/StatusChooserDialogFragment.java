/*
 * A single-choice dialog listing the status titles from the "extra_status_list" argument, with the
 * entry whose remote id matches "extra_current_status_remote_id" checked in advance. onCreate
 * builds the name array and the preselected index, and onCreateDialog uses both. Choosing an item
 * dismisses the dialog and passes its position and TitleTO to the listener, and Cancel just closes
 * the dialog.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.TitleTO;

import java.util.ArrayList;

public final class StatusChooserDialogFragment extends DialogFragment {

    // items
    private ArrayList<TitleTO> statusList;

    // remote id of the status to preselect
    private long currentStatusRemoteId;

    // index of the preselected item, -1 if none
    private int index;

    private String[] statusArr;

    private OnDialogItemClickListener onDialogItemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);

        // get arguments
        Bundle bundle = getArguments();
        statusList = (ArrayList<TitleTO>) bundle.getSerializable("extra_status_list");
        // getLong returns 0 when the key is absent.
        currentStatusRemoteId = bundle.getLong("extra_current_status_remote_id");

        TitleTO item;
        int size = statusList.size();
        statusArr = new String[size];

        // -1 leaves no item checked. Because the loop does not stop at a match, the last matching
        // item wins; remote ids 4, 7, 9 with current 7 give index 1.
        index = -1;
        for (int i = 0; i < size; ++i) {
            item = statusList.get(i);
            statusArr[i] = item.getTitleName();
            if (currentStatusRemoteId == item.getVoRemoteId()) {
                index = i;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.choose_opportunity_status);
        // which indexes statusArr, and statusList has the same order because both are filled in
        // one loop, so statusList.get(which) is the chosen entry.
        builder.setSingleChoiceItems(statusArr, index, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                if (null != onDialogItemClickListener) {
                    onDialogItemClickListener.onItemClick(dialog, which, statusList.get(which));
                }
            }
        });

        // The empty handler lets the button close the dialog without calling the listener.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }

    public void setOnDialogItemClickListener(
            OnDialogItemClickListener onDialogItemClickListener) {
        this.onDialogItemClickListener = onDialogItemClickListener;
    }

    public interface OnDialogItemClickListener {

        public void onItemClick(DialogInterface dialog, int which, TitleTO titleTO);
    }
}
