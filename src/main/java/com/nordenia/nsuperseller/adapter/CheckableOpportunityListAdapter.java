/*
 * Lists opportunities with a checkbox each, lets the user toggle selections, and narrows the rows
 * by status and name keyword. srcRecords holds the full data and result holds the rows on screen.
 * InnerFilter builds a new list from srcRecords, and publishResults swaps it into result.
 * getCount, getItem and getView read result, so the filter decides what is shown. Selections live
 * in choosedMap keyed by remote id, so they persist through filtering and are applied to each
 * row's checkbox as it is bound.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.OpportunityTO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

//可选择的商机列表数据适配器
public final class CheckableOpportunityListAdapter extends ArrayAdapter<OpportunityTO>
{
    /**
     * result and srcRecords start as the same object as records and stay the same object until a
     * non-empty filter is published.
     */
    public CheckableOpportunityListAdapter(Context ctx, int viewResourceId,
                                  ArrayList<OpportunityTO> records)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        result = records;
        srcRecords = records;
        filter = new InnerFilter();
        moneyFormat = new DecimalFormat("#.##");
        choosedMap = new HashMap<>();
    }

    /**
     * When both fields are one list, the second clear empties what the first addAll put in before
     * refilling it, leaving one copy. choosedMap is not touched, so earlier selections remain even
     * if their records are gone.
     */
    public void setData(List<OpportunityTO> records)
    {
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            holder = new ViewHolder();
            convertView = inflater.inflate(viewResourceId, null);

            holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
            holder.statusTV = (TextView) convertView.findViewById(R.id.tv_status);
            holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_money);
            holder.companyTV = (TextView) convertView.findViewById(R.id.tv_company);
            holder.chooseCheck = (CheckBox) convertView.findViewById(R.id.check_choosed);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        OpportunityTO to = result.get(position);
        holder.nameTV.setText(to.getName());
        holder.statusTV.setText(to.getStatusName());
        // #.## prints at most two decimals and drops trailing zeros: 1200.50 shows as 1200.5 and
        // 3.456 as 3.46.
        holder.moneyTV.setText(moneyFormat.format(to.getMoney()));
        holder.companyTV.setText(to.getCompanyName());

        // The checked state is set in both branches so a recycled row never keeps the previous
        // row's tick.
        if (choosedMap.containsKey(to.getVoRemoteId()))
        {
            holder.chooseCheck.setChecked(true);
        }
        else
        {
            holder.chooseCheck.setChecked(false);
        }

        return convertView;
    }

    /**
     * position indexes the visible, possibly filtered rows. The toggle is keyed by remote id, so
     * rows sharing a remote id change together.
     */
    public void changChoose(int position)
    {
        OpportunityTO to = getItem(position);
        long remoteId = to.getVoRemoteId();
        if (choosedMap.containsKey(remoteId))
        {
            choosedMap.remove(remoteId);
        }
        else
        {
            choosedMap.put(remoteId, to);
        }

        notifyDataSetChanged();
    }

    /**
     * The order follows HashMap iteration, not the order items were ticked. A new list is
     * returned, so changing it does not alter the selection.
     */
    public ArrayList<OpportunityTO> getChoosed()
    {
        ArrayList<OpportunityTO> result = new ArrayList<>();
        Set<Long> keySet = choosedMap.keySet();
        Iterator<Long> iterator = keySet.iterator();
        while (iterator.hasNext())
        {
            result.add(choosedMap.get(iterator.next()));
        }

        return result;
    }

    @Override
    public Filter getFilter()
    {
        return this.filter;
    }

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

    private static final class ViewHolder
    {
        public TextView nameTV;
        public TextView statusTV;
        public TextView moneyTV;
        public TextView companyTV;
        public CheckBox chooseCheck;
    }

    final class InnerFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults result = new FilterResults();
            ArrayList<OpportunityTO> filteredArrList = new ArrayList<>();

            if (constraint == null || constraint.length() == 0)
            {
                // set the Original result to return
                result.count = srcRecords.size();
                // Returning srcRecords itself makes result and srcRecords the same list again
                // after publishing.
                result.values = srcRecords;
            }
            else
            {
                for (int i = 0; i < srcRecords.size(); i++)
                {
                    OpportunityTO to = srcRecords.get(i);
                    //格式为"状态ID,关键字"
                    String[] keyArr = constraint.toString().split(",", -1);
                    final Long statusRemoteId = Long.parseLong(keyArr[0]);
                    final String key = keyArr[1];
                    if (statusRemoteId.longValue() == 0L) //所有状态
                    {
                        if (key.length() > 0) //关键字不为空
                        {
                            if (to.getName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE)))
                            {
                                filteredArrList.add(to);
                            }
                        }
                        else //关键字为空
                        {
                            filteredArrList.add(to);
                        }
                    }
                    else //不是所有状态
                    {
                        if (key.length() > 0) //关键字不为空
                        {
                            if (to.getName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE)) &&
                                    statusRemoteId.longValue() == to.getStatusRemoteId())
                            {
                                filteredArrList.add(to);
                            }
                        }
                        else //关键字为空
                        {
                            if (statusRemoteId.longValue() == to.getStatusRemoteId())
                            {
                                filteredArrList.add(to);
                            }
                        }
                    }
                }

                // set the Filtered result to return
                result.count = filteredArrList.size();
                result.values = filteredArrList;
            }

            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Filter runs this on the UI thread after performFiltering, replacing the list getView
            // reads.
            result = (ArrayList<OpportunityTO>) results.values;
            notifyDataSetChanged();
        }
    }

    private Context ctx;
    private int viewResourceId;
    private ArrayList<OpportunityTO> result;
    private ArrayList<OpportunityTO> srcRecords;
    private InnerFilter filter;
    private HashMap<Long, OpportunityTO> choosedMap;
    private DecimalFormat moneyFormat;
}
