/*
 * Lists Eye records, showing each record's name field in the tv_text view of the row layout;
 * setData swaps the whole list and refreshes the rows.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.EyeTO;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频设备(Eye)列表的Adapter，每行显示设备名称
 * 
 */
public final class EyeAdapter extends ArrayAdapter<EyeTO> {

	/**
	 * Row layout passed to the constructor, inflated in getView for each new row.
	 */
	private int itemLayoutId;

	public EyeAdapter(Context context, int resource, ArrayList<EyeTO> objects) {
		super(context, resource, objects);
		itemLayoutId = resource;
	}

	/**
	 * clear and addAll act on the list given to the constructor, so it is replaced in place.
	 */
	public void setData(List<EyeTO> objects) {
		clear();
		addAll(objects);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A row is inflated only when no recycled view is offered; otherwise the holder stored as
		// the tag is reused, so findViewById runs once per row view.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			holder = new Holder();
			convertView = inflater.inflate(itemLayoutId, null);
			holder.textTV = (TextView) convertView.findViewById(R.id.tv_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.textTV.setText(getItem(position).name);
		return convertView;
	}

	private class Holder {
		private TextView textTV;
	}
}
