/*
 * Backs a filterable list of Titleable items whose rows show a title and, optionally, a second
 * line with the sub name. result is the list that is shown and srcRecords holds the full set.
 * InnerFilter matches the title or the sub name and swaps its output into result, which getView,
 * getItem and the lookups read. setShowSub switches the second line on or off for the binds that
 * follow.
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
import com.nordenia.nsuperseller.to.Titleable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SimpleTextTwoAdapter<T extends Titleable> extends ArrayAdapter<T>
{
    private Context ctx;
    private int viewResourceId;
    private ArrayList<T> result;
    
    // 用于保存源集合数据
    private ArrayList<T> srcRecords;

    // 过滤器
    private InnerFilter filter;
    
    // 布局显示
    private boolean showSub;

    /**
     * showSub is never set here, so it starts false and the second line stays hidden until
     * setShowSub(true).
     */
    public SimpleTextTwoAdapter(Context ctx, int viewResourceId, ArrayList<T> records)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        this.result = records;
        // Both fields start as one list; filtering later points result at a separate filtered
        // list.
        this.srcRecords = records;
        this.filter = new InnerFilter();
    }
    
    public void setData(List<T> records)
    {
        result.clear();
        result.addAll(records);

        srcRecords.clear();
        srcRecords.addAll(records);

        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            holder = new ViewHolder();
            convertView = inflater.inflate(viewResourceId, null);
            holder.oneTextTV = (TextView) convertView.findViewById(com.nordenia.nsuperseller.R.id.tv_text_one);
            holder.twoTextTV = (TextView) convertView.findViewById(R.id.tv_text_two);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.oneTextTV.setText(result.get(position).getTitleName());
        // The second line's visibility is set on each bind because recycled views may keep the
        // previous state.
        if (showSub)
        {
            if (holder.twoTextTV.getVisibility() == View.GONE)
            {
                holder.twoTextTV.setVisibility(View.VISIBLE);
            }

            holder.twoTextTV.setText(result.get(position).getSubName());
        }
        else if (holder.twoTextTV.getVisibility() == View.VISIBLE)
        {
            holder.twoTextTV.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount()
    {
        return result.size();
    }
    
    public long getItemRemoteId(int position)
    {
        T t = result.get(position);
        return t.getVoRemoteId();
    }

    // 从过滤后的集合中取数据
    @Override
    public T getItem(int position)
    {
        return result.get(position);
    }

    /**
     * One-based position of the first row whose pinyin initial matches, ignoring case, or -1 if
     * none; "#" returns 1.
     */
    public int getIndexByFirstLetter(String firstLetter)
    {
        if (!firstLetter.equalsIgnoreCase("#"))
        {
            int count = this.getCount();
            boolean has = false;
            int res = 1;
            for (int i = 0; i < count; i++)
            {
                if (firstLetter.equalsIgnoreCase(String.valueOf(this.getItem(i).getPY().charAt(0))))
                {
                    res = i + 1;
                    has = true;
                    break;
                }
            }

            if (!has)
            {
                res = -1;
            }
            
            return res;
        }
        else
        {
            return 1;
        }
    }
    
    @Override
    public Filter getFilter()
    {
        return filter;
    }
    
    final class InnerFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults result = new FilterResults();
            ArrayList<T> filteredArrList = new ArrayList<T>();
            // A null or empty constraint restores the full source list as the shown list.
            if (constraint == null || constraint.length() == 0)
            {
                result.count = srcRecords.size();
                result.values = srcRecords;
            }
            else
            {
                for (int i = 0; i < srcRecords.size(); i++)
                {
                    T t = srcRecords.get(i);
                    String key = constraint.toString();
                    // Matches when the constraint appears, ignoring case, in either the title or
                    // the sub name; for example "li" matches a row titled "Ali" whatever its sub
                    // name.
                    if (t.getTitleName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE))
                            || t.getSubName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE)))
                    {
                        filteredArrList.add(t);
                    }
                }

                result.count = filteredArrList.size();
                result.values = filteredArrList;
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread; replaces the shown list reference and redraws.
            result = (ArrayList<T>) results.values;
            SimpleTextTwoAdapter.this.notifyDataSetChanged();
        }

    }

    /**
     * Does not notify; the change appears on the next redraw, such as after setData or a filter
     * run.
     */
    public void setShowSub(boolean showSub)
    {
        this.showSub = showSub;
    }

    private static final class ViewHolder
    {
        public TextView oneTextTV;
        public TextView twoTextTV;
    }
}
