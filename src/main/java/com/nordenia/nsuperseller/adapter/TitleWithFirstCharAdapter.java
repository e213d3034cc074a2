/*
 * Backs a filterable, optionally checkable list of Userable entries, each row showing an avatar
 * loaded from the cloud picture folder, a name and a first-letter header. result is the list that
 * is shown and srcRecords holds the full set. InnerFilter swaps a filtered list into result, and
 * getView decides each header by comparing a row's first char with the row above it in result.
 * Selection lives in choosedMap, keyed by remote id. changChoose toggles an entry, getChoosed
 * collects the selected entries, and setCheckable shows or hides the checkboxes.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.Userable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TitleWithFirstCharAdapter<T extends Userable> extends ArrayAdapter<T>
{
    private Context ctx;
    private int viewResourceId;
    private ArrayList<T> result;
    
    // 用于保存源集合数据
    private ArrayList<T> srcRecords;

    // 过滤器
    private InnerFilter filter;
    
    // 访问云端图片的服务器地址
    private ImageLoader imageLoader;
    /**
     * Base URL read once in the constructor; each avatar URL is this string with the head name
     * appended.
     */
    private String yunPicFolderUrl;
    
    /**
     * Avatar width and height in pixels, chosen in the constructor from the display width.
     */
    private int headWidht;
    private int headHeight;
    
    // 是否需要进行选择
    private boolean checkable;
    
    // 用于记录选中的联系人
    private HashMap<Long, T> choosedMap;

    public TitleWithFirstCharAdapter(Context ctx, int viewResourceId, ArrayList<T> records, int displayWidth)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        this.result = records;
        this.srcRecords = records;
        this.yunPicFolderUrl = Global.getYunPicFolderUrl();
        this.choosedMap = new HashMap<Long, T>();
        this.filter = new InnerFilter();
        // A display wider than 480 pixels gets 76x76 avatars, otherwise 48x48; for example a
        // 720-wide display gets 76.
        if (displayWidth > 480)
        {
            headWidht = 76;
            headHeight = 76;
        }
        else
        {
            headWidht = 48;
            headHeight = 48;
        }
        
        // Each adapter builds its own image loader for avatars on one shared Volley request queue.
        this.imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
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
        // The row is read before the view is prepared; the position must be valid for the current,
        // possibly filtered, list.
        T to = result.get(position);
        ViewHolder holder = null;
        
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            holder = new ViewHolder();
            convertView = inflater.inflate(viewResourceId, null);

            holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
            holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
            holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);
            holder.headNIV.setStyle(1);
            holder.headNIV.setSideColor(Color.WHITE);
            holder.headNIV.setSideWidth(4);
            // The avatar size is written into the layout params only when the row is inflated, and
            // recycled rows keep it.
            ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
            param.width = headWidht;
            param.height = headHeight;
            
            holder.firstCharTV = (TextView) convertView.findViewById(R.id.tv_first_letter);
            holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
            holder.chooseCheck = (CheckBox) convertView.findViewById(R.id.check_choosed);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The letter header shows on the first row and wherever a row's first char differs from
        // the row above. For example, first chars A, A, B show headers on rows 0 and 2 only. A
        // single-row list also shows its header.
        if (getCount() > 1)
        {
            if (position > 0)
            {
                Userable prevTO = result.get(position - 1);
                // The comparison uses the current list, so after filtering the headers follow the
                // filtered order.
                if (to.getFirstChar().equals(prevTO.getFirstChar()))
                {
                    if (holder.firstCharTV.getVisibility() == View.VISIBLE)
                    {
                        holder.firstCharTV.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (holder.firstCharTV.getVisibility() == View.GONE)
                    {
                        holder.firstCharTV.setVisibility(View.VISIBLE);
                    }
                    holder.firstCharTV.setText(to.getFirstChar());
                }
            }
            else
            {
                if (holder.firstCharTV.getVisibility() == View.GONE)
                {
                    holder.firstCharTV.setVisibility(View.VISIBLE);
                }
                holder.firstCharTV.setText(to.getFirstChar());
            }
        }
        else
        {
            if (holder.firstCharTV.getVisibility() == View.GONE)
            {
                holder.firstCharTV.setVisibility(View.VISIBLE);
            }
            holder.firstCharTV.setText(to.getFirstChar());
        }

        // setImageUrl is called on each bind, so a recycled view loads the new row's picture.
        holder.headNIV.setImageUrl(new StringBuilder(String.valueOf(yunPicFolderUrl)).append(to.getHeadName()).toString(), imageLoader);
        holder.nameTV.setText(to.getName());
        if (checkable)
        {
            if (holder.chooseCheck.getVisibility() == View.GONE)
            {
                holder.chooseCheck.setVisibility(View.VISIBLE);
            }
            
            // The checked state comes from choosedMap by remote id, not from the view, so it
            // survives view recycling and filtering.
            if (choosedMap.containsKey(to.getVoRemoteId()))
            {
                holder.chooseCheck.setChecked(true);
            }
            else
            {
                holder.chooseCheck.setChecked(false);
            }
        }
        else 
        {
            if (holder.chooseCheck.getVisibility() == View.VISIBLE)
            {
                holder.chooseCheck.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public int getCount()
    {
        return result.size();
    }

    /**
     * Adds or removes the entry at this position of the current list in choosedMap. Rows sharing a
     * remote id share one entry, so toggling one flips them all.
     */
    public void changChoose(int position)
    {
        T t = this.getItem(position);
        long key = t.getVoRemoteId();
        if (choosedMap.containsKey(key))
        {
            // 移除这条记录
            choosedMap.remove(key);
        }
        else
        {
            choosedMap.put(key, t);
        }
        
        this.notifyDataSetChanged();
    }
    
    /**
     * 获得选择的项
     */
    public ArrayList<T> getChoosed()
    {
        // Order follows HashMap key iteration, not list order; with nothing chosen the result is
        // an empty list.
        ArrayList<T> res = new ArrayList<T>();
        Set<Long> set = choosedMap.keySet();
        Iterator<Long> it = set.iterator();
        while (it.hasNext())
        {
            T to = choosedMap.get(it.next());
            res.add(to);
        }
        return res;
    }
    
    /**
     * Reads from the current list, so the position must be valid for it.
     */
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
                    T to = srcRecords.get(i);
                    String key = constraint.toString();
                    // Matches a name containing the constraint, or a first char equal to the whole
                    // constraint, both ignoring case. For example "z" matches the name "Liz" and
                    // any row whose first char is "Z".
                    if (to.getName().toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE))
                            || to.getFirstChar().toLowerCase(Locale.CHINESE).equals(key.toLowerCase(Locale.CHINESE)))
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
            // Runs on the UI thread; replaces the shown list reference and redraws, which also
            // recomputes the letter headers.
            result = (ArrayList<T>) results.values;
            TitleWithFirstCharAdapter.this.notifyDataSetChanged();
        }

    }
    
    private static final class ViewHolder
    {
        public NetworkImageView headNIV;
        public TextView firstCharTV;
        public TextView nameTV;
        public CheckBox chooseCheck;
    }

    /**
     * Does not notify; the checkboxes appear or hide on the next redraw.
     */
    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }
}
