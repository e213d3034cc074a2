/*
 * Shows check-in records as rows with a formatted date-time and an address, reusing row views
 * through a ViewHolder.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.CheckInLogTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

//签到记录数据适配器
public final class CheckInLogAdapter extends ArrayAdapter<CheckInLogTO>
{
    /**
     * One SimpleDateFormat and one calendar are reused for every row, so getView must run on a
     * single thread.
     */
    public CheckInLogAdapter(Context ctx, int viewResourceId, ArrayList<CheckInLogTO> records)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
        calendar = new GregorianCalendar();
    }

    /**
     * clear and addAll are ArrayAdapter's own methods, so they change the list passed to the
     * constructor. Each already notifies while notify-on-change is left on, and the final call
     * refreshes once more.
     */
    public void setData(List<CheckInLogTO> records)
    {
        clear();
        addAll(records);
        notifyDataSetChanged();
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

            holder.dateTimeTV = (TextView) convertView.findViewById(R.id.tv_date_time);
            holder.addressTV = (TextView) convertView.findViewById(R.id.tv_address);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        CheckInLogTO to = getItem(position);
        // checkInTime is read as seconds; multiplying by 1000L gives a long millisecond value, so
        // 1500000000 becomes 1500000000000 before it is formatted as yyyy-MM-dd HH:mm.
        calendar.setTimeInMillis(to.checkInTime * 1000L);
        holder.dateTimeTV.setText(dateFormat.format(calendar.getTime()));
        holder.addressTV.setText(to.address);

        return convertView;
    }

    // 为了优化
    static private final class ViewHolder
    {
        public TextView dateTimeTV;
        public TextView addressTV;
    }

    private Context ctx;
    private int viewResourceId;
    private SimpleDateFormat dateFormat;
    private GregorianCalendar calendar;
}
