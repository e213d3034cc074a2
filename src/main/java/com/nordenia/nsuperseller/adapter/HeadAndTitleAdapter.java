/*
 * Shows any HeadAndTitleable item as a head image loaded over the network, plus a title, and
 * narrows the rows by title. srcRecords and result start as the same list. InnerFilter builds a
 * list of matches from srcRecords and swaps it into result, which getItem, getCount and getView
 * read. Each head image URL is the cloud picture folder URL joined with the item's head name, and
 * a Volley ImageLoader fetches it.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.HeadAndTitleable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 头像和标题ListView的自定义Adapter
 * 
 */
public final class HeadAndTitleAdapter<T extends HeadAndTitleable> extends
		ArrayAdapter<T> {

	private Context ctx;
	private int viewResourceId;
	private ArrayList<T> srcRecords;
	/**
	 * Rows on screen; this is the same object as srcRecords until a non-empty filter publishes a
	 * new list.
	 */
	private ArrayList<T> result;


	private InnerFilter filter;

	private ImageLoader imageLoader;
	private String yunPicFolderUrl;
	private int headWidth;
	private int headHeight;

	public HeadAndTitleAdapter(Context ctx, int viewResourceId,
			ArrayList<T> records, int displayWidth) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;
		this.srcRecords = records;
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		filter = new InnerFilter();
		// Picks the head size from the display width: a width of 720 gives 76 by 76, and 480 or
		// less gives 48 by 48.
		if (displayWidth > 480) {
			headWidth = 76;
			headHeight = 76;
		} else {
			headWidth = 48;
			headHeight = 48;
		}
		// All adapter instances share one Volley request queue for head images.
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}

	public void setData(List<T> records) {
		// While a filter is active, result is its own list, so both lists are refilled; when they
		// are the same list, the second clear removes the first fill and the records end up in it
		// once.
		result.clear();
		result.addAll(records);
		srcRecords.clear();
		srcRecords.addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item comes from result, the filtered list, not from the list held by the
		// ArrayAdapter superclass.
		T to = result.get(position);
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_head);
			// Default and error images are set once per inflated view, so recycled views keep them
			// and show the placeholder while a new head loads or when it fails.
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(Color.WHITE);
			holder.headNIV.setSideWidth(4);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String headName = to.getHeadName();
		// Each bind sets this row's URL on the recycled NetworkImageView, so it loads this item's
		// head rather than keeping the previous row's picture.
		holder.headNIV.setImageUrl(yunPicFolderUrl + headName, imageLoader);
		holder.nameTV.setText(to.getTitleName());
		return convertView;
	}

	/**
	 * The position indexes the filtered list, so it matches the row the user sees.
	 */
	public long getItemRemoteId(int position) {
		T record = result.get(position);
		return record.getVoRemoteId();
	}

	@Override
	public T getItem(int position) {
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
			ArrayList<T> filteredArrList = new ArrayList<T>();

			if (constraint == null || constraint.length() == 0) {
				result.count = srcRecords.size();
				result.values = srcRecords;
			} else {
				T to;
				for (int i = 0; i < srcRecords.size(); i++) {
					to = srcRecords.get(i);
					String key = constraint.toString();
					// A case-insensitive substring match on the title: "shop" matches "Flower
					// Shop".
					if (to.getTitleName().toLowerCase(Locale.CHINESE)
							.contains(key.toLowerCase(Locale.CHINESE))) {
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
			// Swaps only the reference and leaves srcRecords intact for the next query.
			result = (ArrayList<T>) results.values;
			notifyDataSetChanged();
		}
	}

	private static final class ViewHolder {
		public NetworkImageView headNIV;
		public TextView nameTV;
	}
}
