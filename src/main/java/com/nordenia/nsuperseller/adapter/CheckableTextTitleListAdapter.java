/*
 * Shows Titleable items with a checkbox each, supports filtering by title, and finds the first row
 * for a given letter. srcRecords holds the full data and result holds the visible rows;
 * InnerFilter replaces result. choosedMap holds selections by remote id, independent of filtering.
 * getIndexByFirstLetter scans the visible rows, so its answer depends on the current filter.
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
import com.nordenia.nsuperseller.to.Titleable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

//可选择的标题列表数据适配器
public final class CheckableTextTitleListAdapter<T extends Titleable> extends ArrayAdapter<T>
{
    /**
     * result and srcRecords start as the same object as records and stay the same object until a
     * non-empty filter is published.
     */
    public CheckableTextTitleListAdapter(Context ctx, int viewResourceId,
                                           ArrayList<T> records)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        result = records;
        srcRecords = records;
        filter = new InnerFilter();
        choosedMap = new HashMap<>();
    }

    /**
     * When both fields are one list, the second clear empties what the first addAll put in before
     * refilling it, leaving one copy. Selections in choosedMap are kept.
     */
    public void setData(List<T> records)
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

            holder.textTV = (TextView) convertView.findViewById(R.id.tv_text);
            holder.chooseCheck = (CheckBox) convertView.findViewById(R.id.check_choosed);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        T to = result.get(position);
        holder.textTV.setText(result.get(position).getTitleName());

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
     * position indexes the visible rows; the toggle is keyed by remote id, so the selection does
     * not depend on where the row currently sits.
     */
    public void changChoose(int position)
    {
        T to = getItem(position);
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
     * The order follows HashMap iteration, not the order items were ticked, and the list returned
     * is new.
     */
    public ArrayList<T> getChoosed()
    {
        ArrayList<T> result = new ArrayList<>();
        Set<Long> keySet = choosedMap.keySet();
        Iterator<Long> iterator = keySet.iterator();
        while (iterator.hasNext())
        {
            result.add(choosedMap.get(iterator.next()));
        }

        return result;
    }

    /**
     * Returns one more than the index of the first visible item whose getPY starts with letter,
     * ignoring case: if index 4 is the first starting with "b", "B" gives 5. "#" always gives 1,
     * and a letter with no match gives -1. Each scanned item's getPY must be non-empty.
     */
    public int getIndexByFirstLetter(String letter)
    {
        int position = -1;
        if (!letter.equalsIgnoreCase("#")) //不是'#'
        {
            int size = this.getCount();
            boolean has = false;
            for (int i = 0; i < size; ++i)
            {
                if (letter.equalsIgnoreCase(String.valueOf(this.getItem(i).getPY().charAt(0))))
                {
                    has = true;
                    position = i + 1; //返回的位置比数据下标大1
                    break;
                }
            }
            if (!has)
            {
                position = -1;
            }
        }
        else //是'#'
        {
            position = 1;
        }

        return position;
    }

    @Override
    public Filter getFilter()
    {
        return this.filter;
    }

    public long getItemRemoteId(int position)
    {
        T titleable = result.get(position);
        return titleable.getVoRemoteId();
    }

    @Override
    public T getItem(int position)
    {
        return result.get(position);
    }

    private static final class ViewHolder
    {
        public TextView textTV;
        public CheckBox chooseCheck;
    }

    final class InnerFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults result = new FilterResults();
            ArrayList<T> filteredArrList = new ArrayList<>();

            if (constraint == null || constraint.length() == 0)
            {
                // set the Original result to return
                result.count = srcRecords.size();
                result.values = srcRecords;
            }
            else
            {
                for (int i = 0; i < srcRecords.size(); i++)
                {
                    T to = srcRecords.get(i);
                    final String key = constraint.toString();
                    if (to.getTitleName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE)))
                    {
                        filteredArrList.add(to);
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
            // Filter runs this on the UI thread after performFiltering, replacing the list that
            // getView and getIndexByFirstLetter read.
            result = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }

    private Context ctx;
    private int viewResourceId;
    private ArrayList<T> result;
    private ArrayList<T> srcRecords;
    private InnerFilter filter;
    private HashMap<Long, T> choosedMap;
}
