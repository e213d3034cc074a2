/*
 * Shows a list of DataTO records as folder or file rows and narrows them by name. The constructor
 * makes srcRecords and result point at the same list. InnerFilter builds a new list of matches
 * from srcRecords and swaps it into result. getItem, getCount and getView all read result, so the
 * rows follow the last filter. setData refills both lists in place, and one shared calendar and
 * formatter turn each file's add time into the shown timestamp.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.DataTO;
import com.nordenia.nsuperseller.utils.Arith;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * 资料列表ListView的自定义Adapter
 * 
 */
public final class DataAdapter extends ArrayAdapter<DataTO> {

	private Context ctx;
	private int viewResourceId;
	/**
	 * Full record set that the filter searches; result is the subset on screen, and it is this
	 * same list until a non-empty filter publishes.
	 */
	private ArrayList<DataTO> srcRecords;
	private ArrayList<DataTO> result;

	private InnerFilter filter;

	/**
	 * Reused by every getView call instead of being created per row; Android calls getView on the
	 * UI thread.
	 */
	private GregorianCalendar calendar;
	private SimpleDateFormat timeFormater;

	public DataAdapter(Context ctx, int viewResourceId,
			ArrayList<DataTO> records) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;
		this.srcRecords = records;

		this.filter = new InnerFilter();

		this.calendar = new GregorianCalendar();
		this.timeFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.CHINESE);
	}

	public void setData(List<DataTO> records) {
		// After a filter, result is a separate list, so both lists are cleared and refilled; while
		// they are the same list, the second clear wipes the first fill and the list ends up
		// holding the records once.
		result.clear();
		result.addAll(records);
		srcRecords.clear();
		srcRecords.addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(viewResourceId, null);
			holder.typeIV = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.infoTV = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DataTO to = getItem(position);
		if (to.isFolder) {
			// Rows are recycled, so a folder row may reuse a view that a file row made visible;
			// hiding the info here and showing it in the file branch keeps each row right.
			if (holder.infoTV.getVisibility() == View.VISIBLE) {
				holder.infoTV.setVisibility(View.GONE);
			}
			holder.typeIV.setImageResource(R.drawable.data_folder);
			holder.nameTV.setText(to.name);
		} else {
			if (holder.infoTV.getVisibility() == View.GONE) {
				holder.infoTV.setVisibility(View.VISIBLE);
			}

			// addTime is read as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms; the L
			// suffix keeps the product in long arithmetic.
			calendar.setTimeInMillis(to.addTime * 1000L);

			String sizeContent;
			double size = to.size;
			// A size under 1024 always shows as "1kb". Larger sizes go through Arith.divide with
			// 1024 and 2; because size is a double, a result of 2 prints as "2.0kb".
			if (size < 1024) {
				sizeContent = "1kb";
			} else {
				size = Arith.divide(size, 1024, 2);
				sizeContent = size + "kb";
			}

			holder.nameTV.setText(to.name);
			holder.infoTV.setText(timeFormater.format(calendar.getTime()) + " "
					+ sizeContent);

			// endsWith is case-sensitive, so "DOC" falls through to the unknown icon; "docx" needs
			// its own check because it does not end with "doc".
			if (to.suffix.endsWith("doc") || to.suffix.endsWith("docx")) {
				holder.typeIV.setImageResource(R.drawable.data_doc_item);
			} else if (to.suffix.endsWith("xls") || to.suffix.endsWith("xlsx")) {
				holder.typeIV.setImageResource(R.drawable.data_xls_item);
			} else if (to.suffix.endsWith("ppt") || to.suffix.endsWith("pptx")) {
				holder.typeIV.setImageResource(R.drawable.data_ppt_item);
			} else if (to.suffix.endsWith("txt")) {
				holder.typeIV.setImageResource(R.drawable.data_txt_item);
			} else if (to.suffix.endsWith("pdf")) {
				holder.typeIV.setImageResource(R.drawable.data_pdf_item);
			} else {
				holder.typeIV.setImageResource(R.drawable.data_unkown_item);
			}
		}
		return convertView;
	}

	/**
	 * Reads from result, so the position refers to the filtered rows on screen, not to srcRecords.
	 */
	public long getItemRemoteId(int position) {
		DataTO to = result.get(position);
		return to.remoteId;
	}

	@Override
	public DataTO getItem(int position) {
		return result.get(position);
	}

	@Override
	public int getCount() {
		return result.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	final class InnerFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			ArrayList<DataTO> filteredArrList = new ArrayList<DataTO>();

			if (constraint == null || constraint.length() == 0) {
				result.count = srcRecords.size();
				result.values = srcRecords;
			} else {
				DataTO to;
				for (int i = 0; i < srcRecords.size(); i++) {
					to = srcRecords.get(i);
					String key = constraint.toString();
					// Both sides are lowercased with the same locale, so "Rep" matches "Annual
					// report".
					if (to.name.toLowerCase(Locale.CHINESE).contains(
							key.toLowerCase(Locale.CHINESE))) {
						filteredArrList.add(to);
					}
				}
				result.count = filteredArrList.size();
				result.values = filteredArrList;
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Swaps the list reference instead of copying into it, so srcRecords stays whole for
			// the next search.
			result = (ArrayList<DataTO>) results.values;
			notifyDataSetChanged();
		}
	}

	private static final class ViewHolder {
		public ImageView typeIV;
		public TextView nameTV;
		public TextView infoTV;
	}
}
