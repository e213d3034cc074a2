/*
 * Lists OpportunityTO records by name, with the creator's name as an optional second line, and
 * narrows them by status and name through an inner Filter. srcRecords keeps the full set and
 * result holds the rows shown; both begin as the constructor's list. setData refills them under a
 * lock on srcRecords, and the filter copies srcRecords under that lock before it matches records.
 * publishResults swaps result for the matched list, so the count, item and remote-id lookups
 * follow the filter. setShowSub switches the second line on or off for rows bound afterwards.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.OpportunityTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class OpportunityTitleAdapter extends
		ArrayAdapter<OpportunityTO>
{

	private Context ctx;
	/**
	 * Displayed rows; each filter pass replaces this reference while srcRecords keeps the complete
	 * set.
	 */
	private ArrayList<OpportunityTO> result;
	private ArrayList<OpportunityTO> srcRecords;
	private int viewResourceId;
	private InnerFilter filter;
	/**
	 * Off by default; when true, each row also shows the creator name.
	 */
	private boolean showSub;

	public OpportunityTitleAdapter(Context ctx, int viewResourceId,
			ArrayList<OpportunityTO> records)
	{
		super(ctx, viewResourceId, records);

		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;
		this.srcRecords = records;

		filter = new InnerFilter();
	}

	public void setData(List<OpportunityTO> records)
	{
		// Both lists are refilled under the lock the filter takes to copy srcRecords, so a running
		// filter sees either the old records or the new ones, not a mix.
		synchronized (srcRecords)
		{
			result.clear();
			result.addAll(records);
			srcRecords.clear();
			srcRecords.addAll(records);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();

			convertView = inflater.inflate(viewResourceId, null);
			holder.oneTextTV = (TextView) convertView
					.findViewById(R.id.tv_text_one);
			holder.twoTextTV = (TextView) convertView
					.findViewById(R.id.tv_text_two);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.oneTextTV.setText(result.get(position).getName());

		// A recycled row may still hold the other state, so the second line's visibility is set on
		// every bind.
		if (showSub)
		{
			if (holder.twoTextTV.getVisibility() == View.GONE)
			{
				holder.twoTextTV.setVisibility(View.VISIBLE);
			}
			holder.twoTextTV.setText(result.get(position).getCreatorName());
		} else
		{
			if (holder.twoTextTV.getVisibility() == View.VISIBLE)
			{
				holder.twoTextTV.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Follows the filtered list, so the ListView shows only matching rows.
	 */
	@Override
	public int getCount()
	{
		return result.size();
	}

	/**
	 * The position indexes the filtered list, so this returns the id of the record shown in that
	 * row.
	 */
	public long getItemRemoteId(int position)
	{
		OpportunityTO titleable = result.get(position);
		return titleable.getVoRemoteId();
	}

	@Override
	public OpportunityTO getItem(int position)
	{
		return result.get(position);
	}

	@Override
	public Filter getFilter()
	{
		return filter;
	}
	
	/**
	 * Only stores the flag; rows change when they are next bound, for example after
	 * notifyDataSetChanged.
	 */
	public void setShowSub(boolean showSub)
	{
		this.showSub = showSub;
	}

	// constraint format: "statusRemoteId[,key]"; status 0 matches all
	final class InnerFilter extends Filter
	{

		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults result = new FilterResults();

			ArrayList<OpportunityTO> filteredArrList = new ArrayList<OpportunityTO>();
			if (constraint != null && constraint.length() != 0)
			{
				ArrayList<OpportunityTO> source;
				// The snapshot keeps the loop on the filter thread independent of setData calls
				// made while it runs.
				synchronized (srcRecords)
				{
					source = new ArrayList<OpportunityTO>(srcRecords);
				}
				for (int i = 0; i < source.size(); i++)
				{
					OpportunityTO to = source.get(i);
					// The constraint is split on commas and the status part is parsed on each
					// pass. A non-numeric status throws NumberFormatException, and "7," splits to
					// one part, so it filters by status only.
					String[] keyArr = constraint.toString().split(",");
					Long statusRemoteId = Long.parseLong(keyArr[0]);
					if (keyArr.length == 1)
					{
						// With status 0 and no key, every pass copies the whole snapshot, so every
						// record is kept.
						if (statusRemoteId.longValue() == 0)
						{
							filteredArrList.clear();
							filteredArrList.addAll(source);
						} else if (statusRemoteId.longValue() == to
								.getStatusRemoteId())
						{
							filteredArrList.add(to);
						}
					} else
					{
						String key = keyArr[1];
						if (statusRemoteId.longValue() == 0)
						{
							if (key.length() > 0)
							{
								if (to.getName()
										.toLowerCase(Locale.CHINESE)
										.contains(
												key.toLowerCase(Locale.CHINESE)))
								{
									filteredArrList.add(to);
								}
							} else
							{
								filteredArrList.clear();
								filteredArrList.addAll(source);
							}
						} else
						{
							// A nonzero status with a key needs both a case-insensitive name match
							// and an equal status; "2,x" keeps only status-2 records whose names
							// contain "x".
							if (key.length() > 0)
							{
								if (to.getName()
										.toLowerCase(Locale.CHINESE)
										.contains(
												key.toLowerCase(Locale.CHINESE))
										&& statusRemoteId.longValue() == to
												.getStatusRemoteId())
								{
									filteredArrList.add(to);
								}
							} else
							{
								if (statusRemoteId.longValue() == to
										.getStatusRemoteId())
								{
									filteredArrList.add(to);
								}
							}
						}
					}
				}
				result.count = filteredArrList.size();
				result.values = filteredArrList;
			} else
			{
				// An empty or null constraint returns srcRecords itself, so result and srcRecords
				// become one list again.
				result.count = srcRecords.size();
				result.values = srcRecords;
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results)
		{
			// The cast holds because both branches of performFiltering store an ArrayList of
			// OpportunityTO.
			result = (ArrayList<OpportunityTO>) results.values;
			notifyDataSetChanged();
		}
	}

	private static final class ViewHolder
	{
		public TextView oneTextTV;
		public TextView twoTextTV;
	}

}
