/*
 * Shows OpportunityTO records as rows with a name, a formatted amount and a company name, and
 * narrows them by status and name through an inner Filter. srcRecords holds the full set and
 * result holds the rows now shown; both start as the list passed to the constructor. setData
 * refills both under a lock on srcRecords. performFiltering copies srcRecords under the same lock,
 * builds a new list and returns it. publishResults then points result at that list, so getCount,
 * getItem, getView and getItemRemoteId all read the filtered rows.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class OpportunityListAdapter extends ArrayAdapter<OpportunityTO>
{

	private Context ctx;
	/**
	 * Rows currently displayed; each filter pass replaces this reference, while srcRecords keeps
	 * every record.
	 */
	private ArrayList<OpportunityTO> result;
	private ArrayList<OpportunityTO> srcRecords;
	private int viewResourceId;
	private InnerFilter filter;
	private DecimalFormat moneyFormat;

	public OpportunityListAdapter(Context ctx, int viewResourceId,
			ArrayList<OpportunityTO> records)
	{
		super(ctx, viewResourceId, records);

		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;
		this.srcRecords = records;

		filter = new InnerFilter();
		// "#.##" prints at most two decimals and drops trailing zeros: 1234.567 becomes "1234.57"
		// and 1234.0 becomes "1234".
		moneyFormat = new DecimalFormat("#.##");

	}

	public void setData(List<OpportunityTO> records)
	{
		// While result and srcRecords are still one list, the second clear and addAll rebuild that
		// list with the same records; after a filter pass they are separate lists and each gets
		// the new records.
		synchronized (srcRecords)
		{
			result.clear();
			result.addAll(records);
			srcRecords.clear();
			srcRecords.addAll(records);
		}
		notifyDataSetChanged();
	}

	/**
	 * Overridden so the count follows the filtered list rather than the superclass's list.
	 */
	@Override
	public int getCount()
	{
		return result.size();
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
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.statusTV = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_money);
			holder.companyTV = (TextView) convertView
					.findViewById(R.id.tv_company);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		OpportunityTO to = result.get(position);

		holder.nameTV.setText(to.getName());
		holder.moneyTV.setText(moneyFormat.format(to.getMoney()));
		holder.companyTV.setText(to.getCompanyName());

		return convertView;
	}

	@Override
	public Filter getFilter()
	{
		return filter;
	}

	/**
	 * The position indexes the filtered list, so this returns the remote id of the row the user
	 * sees.
	 */
	public long getItemRemoteId(int position)
	{
		OpportunityTO opportunity = result.get(position);
		return opportunity.getVoRemoteId();
	}

	@Override
	public OpportunityTO getItem(int position)
	{
		return result.get(position);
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
				ArrayList<OpportunityTO> snapshot;
				// The copy is taken under the lock, so setData on the main thread cannot change
				// the records while this loop runs on the filter thread.
				synchronized (srcRecords)
				{
					snapshot = new ArrayList<OpportunityTO>(srcRecords);
				}
				for (int i = 0; i < snapshot.size(); i++)
				{
					OpportunityTO to = snapshot.get(i);
					// The part before the first comma must parse as a long, or
					// NumberFormatException is thrown. split drops trailing empty strings, so "5,"
					// acts like "5". For example, "3,ab" keeps records with status 3 whose name
					// contains "ab", ignoring case.
					String[] keyArr = constraint.toString().split(",");
					Long statusRemoteId = Long.parseLong(keyArr[0]);
					if (keyArr.length == 1)
					{
						// Status 0 with no key replaces the list with the whole snapshot on every
						// pass, so every record is kept.
						if (statusRemoteId.longValue() == 0)
						{
							filteredArrList.clear();
							filteredArrList.addAll(snapshot);
						} else if (statusRemoteId.longValue() == to
								.getStatusRemoteId())
						{
							filteredArrList.add(to);
						}
					} else
					{
						String key = keyArr[1];
						// Status 0 with a key ignores status and matches by name only.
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
								filteredArrList.addAll(snapshot);
							}
						} else
						{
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
				// A null or empty constraint hands back srcRecords itself, so result becomes the
				// full list object again.
				result.count = srcRecords.size();
				result.values = srcRecords;
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results)
		{
			// Runs on the main thread; the new list shows after the redraw this triggers.
			result = (ArrayList<OpportunityTO>) results.values;
			notifyDataSetChanged();
		}

	}

	private static final class ViewHolder
	{
		public TextView nameTV;
		public TextView statusTV;
		public TextView moneyTV;
		public TextView companyTV;
	}

}
