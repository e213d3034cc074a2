/*
 * Lists FileTO entries with a folder or paper icon and a checkbox, and tracks which files the user
 * has ticked. changChoice toggles an entry in the choiced list and redraws. getView reads that
 * list to set each checkbox, and setData replaces the rows and drops every selection.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.FileTO;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件选取ListView的Adapter
 * 
 */
public class FileAdapter extends ArrayAdapter<FileTO> {

	private int itemLayoutId;
	/**
	 * Membership is tested with contains and remove, so it depends on FileTO's equals.
	 */
	private ArrayList<FileTO> choiced;

	public FileAdapter(Context context, int resource,
			ArrayList<FileTO> objects) {
		super(context, resource, objects);
		choiced = new ArrayList<FileTO>();
		itemLayoutId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			holder = new Holder();
			convertView = inflater.inflate(itemLayoutId, null);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.choiceCheck = (CheckBox) convertView
					.findViewById(R.id.check_choosed);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		FileTO to = getItem(position);
		if (to.directory) {
			// INVISIBLE keeps the checkbox's space, so directory and file names stay aligned; a
			// recycled file row's box is hidden here and shown again in the else branch.
			if (holder.choiceCheck.getVisibility() == View.VISIBLE) {
				holder.choiceCheck.setVisibility(View.INVISIBLE);
			}
		} else {
			if (holder.choiceCheck.getVisibility() == View.INVISIBLE) {
				holder.choiceCheck.setVisibility(View.VISIBLE);
			}

			if (choiced.contains(to)) {
				holder.choiceCheck.setChecked(true);
			} else {
				holder.choiceCheck.setChecked(false);
			}
		}

		if (to.directory) {
			holder.nameTV.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.floder, 0, 0, 0);
		} else {
			holder.nameTV.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.paper, 0, 0, 0);
		}
		holder.nameTV.setText(to.name);
		return convertView;
	}

	/**
	 * Toggles membership: the first call on an item adds it, the next removes it, and the redraw
	 * updates the checkbox.
	 */
	public void changChoice(int position) {
		FileTO to = getItem(position);
		if (!choiced.contains(to)) {
			choiced.add(to);
		} else {
			choiced.remove(to);
		}
		notifyDataSetChanged();
	}

	public void setData(List<FileTO> objects) {
		clear();
		addAll(objects);
		notifyDataSetChanged();
		// Selections are cleared after the refill because the old chosen entries do not belong to
		// the new rows.
		clearChoiced();
	}

	/**
	 * Returns the live list, so later toggles or clears show up in the caller's reference.
	 */
	public ArrayList<FileTO> getChoicedFiles() {
		return choiced;
	}

	public void clearChoiced() {
		choiced.clear();
	}

	public int getChoicedCount() {
		return choiced.size();
	}

	private class Holder {
		private TextView nameTV;
		private CheckBox choiceCheck;
	}
}
