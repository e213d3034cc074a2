/*
 * Backs a filterable single-line list of Titleable items with one highlighted row. result is the
 * list that is shown and srcRecords holds the full set. InnerFilter builds a filtered list from
 * srcRecords and swaps it into result, and getView, getItem, getCount and the lookups all read
 * result. setSelected marks a position in the shown list to be drawn in highlight colors.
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

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.Titleable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 使用具有基本方法实现的Titleable接口的子类作为泛型参数类型
 */
public final class SimpleTextTitleAdapter<T extends Titleable> extends ArrayAdapter<T>
{
    private Context ctx;
    private int viewResourceId;
    /**
     * This is the list currently shown; after a filter run it points to the filtered list, while
     * srcRecords keeps the full set.
     */
    private ArrayList<T> result;
    
    // 用于保存源集合数据
    private ArrayList<T> srcRecords;
    
    // 选中项下标
    private int selected;

    // 过滤器
    private InnerFilter filter;

    public SimpleTextTitleAdapter(Context ctx, int viewResourceId, ArrayList<T> records)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        this.result = records;
        // Both fields start as the same list object. setData clears and refills each one, which
        // gives the right contents while they are still the same list.
        this.srcRecords = records;
        this.filter = new InnerFilter();
        // -1 matches no position, so no row starts highlighted.
        this.selected = -1;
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
            holder.textTV = (TextView) convertView.findViewById(com.nordenia.nsuperseller.R.id.tv_text);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textTV.setText(result.get(position).getTitleName());
        // Text and background colors are set in both branches so a recycled view never keeps
        // another position's highlight.
        if (position == selected)
        {
            holder.textTV.setTextColor(Color.parseColor("#ee761e"));
            convertView.setBackgroundColor(Color.BLACK);
        }
        else
        {
            holder.textTV.setTextColor(Color.WHITE);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }
    
    /**
     * The index is a position in the current list; notifying redraws both the old and the new
     * highlighted row.
     */
    public void setSelected(int selected)
    {
        this.selected = selected;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return result.size();
    }
    
    /**
     * One-based position of the first row whose pinyin initial matches, ignoring case, or -1; "#"
     * returns 1.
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
    
    public long getItemRemoteId(int position)
    {
        T t = result.get(position);
        return t.getVoRemoteId();
    }
    
    /**
     * Overridden so positions refer to the filtered list rather than the list held by the
     * superclass.
     */
    public T getItem(int position)
    {
        return result.get(position);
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
            // Runs off the UI thread, as Filter does, and only reads srcRecords.
            FilterResults result = new FilterResults();
            ArrayList<T> filteredArrList = new ArrayList<T>();
            // A null or empty constraint publishes the source list itself, so result and
            // srcRecords become the same object again.
            if (constraint == null || constraint.length() == 0)
            {
                result.count = srcRecords.size();
                result.values = srcRecords;
            }
            else
            {
                for (int i = 0; i < srcRecords.size(); i++)
                {
                    T to = srcRecords.get(i);
                    String key = constraint.toString();
                    // Case-insensitive substring match on the title only; for example "ab" matches
                    // "XAbc".
                    if (to.getTitleName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE)))
                    {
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
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread; swaps the list reference and then redraws.
            result = (ArrayList<T>) results.values;
            SimpleTextTitleAdapter.this.notifyDataSetChanged();
        }

    }

    private static final class ViewHolder
    {
        public TextView textTV;
    }
}
