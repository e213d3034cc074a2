/*
 * Lists OpportunityTO records with a name, a date, a formatted amount and a status name, and
 * narrows them by status and name through an inner Filter. srcRecords holds every record and
 * result holds the rows shown; both start as the list passed in. setData refills both lists
 * without taking a lock. performFiltering reads srcRecords directly, builds a matched list, and
 * publishResults points result at it. getCount, getItem, getView and getItemRemoteId all index
 * that filtered list.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public final class OpportunityTwoListAdapter extends ArrayAdapter<OpportunityTO>
{

	private Context ctx;
	private ArrayList<OpportunityTO> result;
	/**
	 * Complete record set that the filter reads; result may point to it or to a filtered subset.
	 */
	private ArrayList<OpportunityTO> srcRecords;
	private int viewResourceId;
	private InnerFilter filter;
	private DecimalFormat moneyFormat;
	/**
	 * The formatter and the calendar are created once and reused for every row bound in getView.
	 */
	private SimpleDateFormat dateFormat;
	private GregorianCalendar calendar;

	public OpportunityTwoListAdapter(Context ctx, int viewResourceId,
			ArrayList<OpportunityTO> records)
	{
		super(ctx, viewResourceId, records);

		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;
		this.srcRecords = records;

		filter = new InnerFilter();
		// "#.##" keeps up to two decimals and drops trailing zeros: 1234.567 becomes "1234.57" and
		// 1234.0 becomes "1234".
		moneyFormat = new DecimalFormat("#.##");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		calendar = new GregorianCalendar();
	}

	public void setData(List<OpportunityTO> records)
	{
		// While result and srcRecords are the same list, the second clear and addAll rebuild it
		// with the same records; after filtering, each list gets the new records separately.
		result.clear();
		result.addAll(records);
		srcRecords.clear();
		srcRecords.addAll(records);
		notifyDataSetChanged();
	}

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
			holder.dateTV = (TextView) convertView.findViewById(R.id.tv_date);
			holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_money);
			holder.statusTV = (TextView) convertView
					.findViewById(R.id.tv_status);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		OpportunityTO to = result.get(position);

		holder.nameTV.setText(to.getName());
		// date is stored in seconds
		calendar.setTimeInMillis(to.getDate() * 1000l);
		// Multiplying by 1000 turns seconds into the milliseconds the calendar expects, so 86400
		// becomes 86400000. The shared calendar is reset on every bind before it is formatted as
		// year-month-day.
		holder.dateTV.setText(dateFormat.format(calendar.getTime()));
		holder.moneyTV.setText(moneyFormat.format(to.getMoney()));
		holder.statusTV.setText(to.getStatusName());

		return convertView;
	}

	@Override
	public Filter getFilter()
	{
		return filter;
	}

	/**
	 * The position indexes the filtered list, so the id matches the row on screen.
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
				// The loop reads srcRecords itself rather than a copy, and it runs on the filter
				// thread.
				for (int i = 0; i < srcRecords.size(); i++)
				{
					OpportunityTO to = srcRecords.get(i);
					// Text before the first comma must parse as a long, or NumberFormatException
					// is thrown. "4," splits to one part because split drops trailing empty
					// strings, so it filters by status alone. For example, "4,ab" keeps status-4
					// records whose names contain "ab", ignoring case.
					String[] keyArr = constraint.toString().split(",");
					Long statusRemoteId = Long.parseLong(keyArr[0]);
					if (keyArr.length == 1)
					{
						// Status 0 alone copies every record on each pass, so all of them are
						// kept.
						if (statusRemoteId.longValue() == 0)
						{
							filteredArrList.clear();
							filteredArrList.addAll(srcRecords);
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
								filteredArrList.addAll(srcRecords);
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
				// A null or empty constraint returns srcRecords itself, so result shares the full
				// list again.
				result.count = srcRecords.size();
				result.values = srcRecords;
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results)
		{
			// Runs on the main thread after filtering; the swap takes effect on the redraw that
			// follows.
			result = (ArrayList<OpportunityTO>) results.values;
			notifyDataSetChanged();
		}

	}

	private static final class ViewHolder
	{
		public TextView nameTV;
		public TextView dateTV;
		public TextView moneyTV;
		public TextView statusTV;
	}

}
