/*
 * Binds chat records to message rows, putting each message on the send side or the receive side
 * depending on whether its sender is the logged-in account. For each record, getView decides
 * whether to show a timestamp by comparing it with the last row that showed one. It then loads the
 * avatar through a Volley ImageLoader and passes the text through handleFace, which turns face
 * tags into image spans. preTime is carried between getView calls, so which rows show a time
 * depends on the order rows are bound. setFaceArr and setPersonal affect only rows bound
 * afterwards, since neither triggers a refresh.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.Chatable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//聊天数据适配器
public final class ChatAdapter<T extends Chatable> extends ArrayAdapter<T>
{
    /**
     * records becomes the list held by both this adapter and ArrayAdapter, so setData and
     * insertAll change the caller's list in place. The date pattern, the picture folder URL and
     * the own remote id are read once here, so later changes in Global are not seen.
     */
    public ChatAdapter(Context ctx, int viewResourceId, ArrayList<T> records, String datePattern, int displayWidth)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        result = records;
        formater = new SimpleDateFormat(datePattern, Locale.CHINESE);
        calendar = new GregorianCalendar();
        yunPicFolderUrl = Global.getYunPicFolderUrl();
        mineRemoteId = Global.getMine().remoteId;

        // The size is in pixels because it is written into LayoutParams. The test is strictly
        // greater than 480, so a 720-wide display gets 76x76 and a 480-wide one gets 48x48.
        if (displayWidth > 480) //屏幕宽度超过480
        {
            headWidth = 76;
            headHeight = 76;
        }
        else
        {
            headWidth = 48;
            headHeight = 48;
        }

        //新建请求队列，用于加载图片
        // All adapters share one Volley queue; each builds its own image loader for avatar URLs.
        imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
    }

    /**
     * The list object is cleared and refilled rather than replaced, so both adapters keep sharing
     * it. records must be a different list from the adapter's own, because clear runs before
     * addAll.
     */
    public void setData(List<T> records)
    {
        result.clear();
        result.addAll(records);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void insertAll(int index, List<T> records)
    {
        result.addAll(index, records);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        T to = result.get(position);

        ViewHolder holder;
        // Avatar style, border, placeholders and size are set only when a row view is first
        // inflated. Recycled views reuse the ViewHolder stored in the tag.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            holder = new ViewHolder();
            convertView = inflater.inflate(viewResourceId, null);

            holder.timeTV = (TextView) convertView.findViewById(R.id.tv_time);
            holder.receiveHeadNIV = (NetworkImageView) convertView.findViewById(R.id.niv_receive_head);
            holder.receiveHeadNIV.setStyle(1);
            holder.receiveHeadNIV.setSideColor(Color.WHITE);
            holder.receiveHeadNIV.setSideWidth(4);
            holder.receiveHeadNIV.setDefaultImageResId(R.drawable.default_head_rect);
            holder.receiveHeadNIV.setErrorImageResId(R.drawable.default_head_rect);

            holder.sendHeadNIV = (NetworkImageView) convertView.findViewById(R.id.niv_send_head);
            holder.sendHeadNIV.setStyle(1);
            holder.sendHeadNIV.setSideColor(Color.WHITE);
            holder.sendHeadNIV.setSideWidth(4);
            holder.sendHeadNIV.setDefaultImageResId(R.drawable.default_head_rect);
            holder.sendHeadNIV.setErrorImageResId(R.drawable.default_head_rect);

            ViewGroup.LayoutParams params = holder.receiveHeadNIV.getLayoutParams();
            params.width = headWidth;
            params.height = headHeight;

            params = holder.sendHeadNIV.getLayoutParams();
            params.width = headWidth;
            params.height = headHeight;

            holder.receiverNameTV = (TextView) convertView.findViewById(R.id.tv_receiver_name);
            holder.receiveContentTV = (TextView) convertView.findViewById(R.id.tv_receive_content);
            holder.sendContentTV = (TextView) convertView.findViewById(R.id.tv_send_content);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // getTime is treated as seconds and converted to milliseconds.
        long time = to.getTime() * 1000L; //获取聊天发生时间
        if (position > 0) //不是首项
        {
            // A time is shown only when more than one second separates this row from the last row
            // that displayed a time. For seconds 100 then 101 the gap is exactly 1000 ms, so the
            // label is hidden; for 100 then 102 it is shown. preTime moves only when a label is
            // shown.
            if (Math.abs(time - preTime) > 1000L) //间隔1秒以上才显示时间
            {
                preTime = time;
                calendar.setTimeInMillis(time);
                holder.timeTV.setText(formater.format(calendar.getTime()));
                holder.timeTV.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.timeTV.setVisibility(View.GONE);
            }
        }
        else //首项
        {
            // The first row always shows its time and resets preTime, which anchors the
            // comparisons for the rows bound after it.
            preTime = time;
            calendar.setTimeInMillis(time);
            holder.timeTV.setText(formater.format(calendar.getTime()));
            holder.timeTV.setVisibility(View.VISIBLE);
        }

        String headName = to.getHeadName();
        // Visibility changes only when the recycled row was last drawn for the other side: it
        // hides the opposite avatar and content and reveals this side's views.
        if (mineRemoteId == to.getSenderRemoteId()) //发送方是我
        {
            if (holder.sendHeadNIV.getVisibility() == View.INVISIBLE) //隐藏中
            {
                holder.sendHeadNIV.setVisibility(View.VISIBLE);
                holder.sendContentTV.setVisibility(View.VISIBLE);
            }
            if (holder.receiveHeadNIV.getVisibility() == View.VISIBLE) //显示中
            {
                holder.receiveHeadNIV.setVisibility(View.INVISIBLE);
                holder.receiverNameTV.setVisibility(View.GONE);
                holder.receiveContentTV.setVisibility(View.INVISIBLE);
            }
            // The avatar URL is the folder URL with the head name appended. NetworkImageView shows
            // the default head set at inflation while loading and on error.
            holder.sendHeadNIV.setImageUrl(yunPicFolderUrl + headName, imageLoader);
            holder.sendContentTV.setText(handleFace(to.getContent()));
        }
        else //接收方是我
        {
            if (holder.sendHeadNIV.getVisibility() == View.VISIBLE) //显示中
            {
                holder.sendHeadNIV.setVisibility(View.INVISIBLE);
                holder.sendContentTV.setVisibility(View.INVISIBLE);
            }
            if (holder.receiveHeadNIV.getVisibility() == View.INVISIBLE) //隐藏中
            {
                holder.receiveHeadNIV.setVisibility(View.VISIBLE);
                // When personal is true, the name label is left as it was, so it stays hidden if
                // an own-message binding hid it earlier.
                if (!personal) //非个人聊天时显示名称
                {
                    holder.receiverNameTV.setVisibility(View.VISIBLE);
                }
                holder.receiveContentTV.setVisibility(View.VISIBLE);
            }
            holder.receiveHeadNIV.setImageUrl(yunPicFolderUrl + headName, imageLoader);
            holder.receiverNameTV.setText(to.getName());
            holder.receiveContentTV.setText(handleFace(to.getContent()));
        }

        return convertView;
    }

    /**
     * Faces are looked up by tag number minus one, so faceArr[0] draws [#e1#]. While faceArr is
     * null, text is shown unchanged.
     */
    public void setFaceArr(int[] faceArr)
    {
        this.faceArr = faceArr;
    }

    public void setPersonal(boolean personal)
    {
        this.personal = personal;
    }

    @Override
    public int getCount()
    {
        return result.size();
    }

    private static final class ViewHolder
    {
        public TextView timeTV;
        public NetworkImageView receiveHeadNIV;
        public TextView receiverNameTV;
        public TextView receiveContentTV;
        public NetworkImageView sendHeadNIV;
        public TextView sendContentTV;
    }

    /**
     * Each [#eN#] tag with N in 1..faceArr.length is covered by an ImageSpan of faceArr[N-1]; the
     * tag characters stay in the text but are drawn as the image. For example, "hi[#e3#]" with
     * five faces gets faceArr[2] over characters 2 to 8. Tags with N of 0, N past the array, or
     * too many digits for an int stay as plain text.
     */
    private CharSequence handleFace(String content)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);

        if (faceArr != null)
        {
            String regEx = "\\[#e\\d+#\\]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(content);
            while (m.find())
            {
                String faceFlag = m.group(0);
                int faceNum;
                try
                {
                    faceNum = Integer.parseInt(faceFlag.replaceAll("\\[#e", "").replaceAll("#\\]", ""));
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
                if (faceNum < 1 || faceNum > faceArr.length) //不在表情数组范围内
                {
                    continue;
                }
                ImageSpan imgSpan = new ImageSpan(ctx, faceArr[faceNum - 1]);
                builder.setSpan(imgSpan, m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return builder;
        }

        return builder;
    }

    private Context ctx;
    private int[] faceArr; //表情数组
    private int viewResourceId;
    private ArrayList<T> result;
    private SimpleDateFormat formater;
    private GregorianCalendar calendar;
    /**
     * Millisecond time of the last row that displayed a timestamp, kept between getView calls.
     */
    private long preTime;
    private int headWidth;
    private int headHeight;
    private String yunPicFolderUrl;
    private long mineRemoteId; //登录账号的记录ID
    private ImageLoader imageLoader;
    private boolean personal;
}
