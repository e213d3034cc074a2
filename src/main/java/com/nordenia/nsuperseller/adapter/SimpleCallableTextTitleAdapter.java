/*
 * Backs a list of callable titles where each row shows a title name and, for entries with a
 * contact, a call button. getView reuses inflated rows through a ViewHolder stored as the view's
 * tag. Tapping the button opens a single-choice dialog of call and sms entries built from that
 * row's phone numbers, and picking one starts a dial or send-to intent. setData refills the shared
 * list in place, while getIndexByFirstLetter and getItemRemoteId look rows up by pinyin initial
 * and by remote id.
 */
package com.nordenia.nsuperseller.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.CallableTitleTO;
import com.nordenia.nsuperseller.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class SimpleCallableTextTitleAdapter extends ArrayAdapter<CallableTitleTO>
{
    private Context ctx;
    private int viewResourceId;
    /**
     * This is the same list object given to the superclass. setData changes it in place, so
     * ArrayAdapter's own getItem and this field keep seeing the same rows.
     */
    private ArrayList<CallableTitleTO> result;
    
    // 文字
    private String sms;
    private String call;

    public SimpleCallableTextTitleAdapter(Context ctx, int viewResourceId, ArrayList<CallableTitleTO> records)
    {
        super(ctx, viewResourceId, records);
        this.ctx = ctx;
        this.viewResourceId = viewResourceId;
        this.result = records;

        // The labels are read once here and put in front of every dialog entry.
        sms = ctx.getString(R.string.sms);
        call = ctx.getString(R.string.call);
    }
    
    /**
     * Replaces the contents without swapping the list reference, then notifies so the list
     * redraws.
     */
    public void setData(List<CallableTitleTO> records)
    {
        result.clear();
        result.addAll(records);

        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // Child views are inflated and looked up only for a new row; a recycled row carries its
        // holder in the tag.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            holder = new ViewHolder();
            convertView = inflater.inflate(viewResourceId, null);
            holder.textTV = (TextView) convertView.findViewById(com.nordenia.nsuperseller.R.id.tv_text);
            holder.callIBtn = (ImageButton) convertView.findViewById(R.id.ibtn_call);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        CallableTitleTO to = result.get(position);
        holder.textTV.setText(to.getTitleName());

        ArrayList<String> numList = new ArrayList<String>();
        // The button is shown or hidden on every bind because a recycled view may still have the
        // previous row's visibility.
        if (to.hasContact())
        {
            if (holder.callIBtn.getVisibility() == View.INVISIBLE)
            {
                holder.callIBtn.setVisibility(View.VISIBLE);
            }

            // Each mobile number adds exactly two entries, call then sms, so call entries land on
            // even indexes. The plain number adds only a call entry and, coming last, also lands
            // on an even index. Example: two mobiles plus a number give 0 call, 1 sms, 2 call, 3
            // sms, 4 call.
            if (StringUtils.isNotEmpty(to.getMobileOne()))
            {
                String num = to.getMobileOne();
                numList.add(new StringBuilder(String.valueOf(call)).append(": ").append(num).toString());
                numList.add(new StringBuilder(String.valueOf(sms)).append(": ").append(num).toString());
            }

            if (StringUtils.isNotEmpty(to.getMobileTwo()))
            {
                String num = to.getMobileTwo();
                numList.add(new StringBuilder(String.valueOf(call)).append(": ").append(num).toString());
                numList.add(new StringBuilder(String.valueOf(sms)).append(": ").append(num).toString());
            }

            if (StringUtils.isNotEmpty(to.getNum()))
            {
                String num = to.getNum();
                numList.add(new StringBuilder(String.valueOf(call)).append(": ").append(num).toString());
            }
        }
        else
        {
            if (holder.callIBtn.getVisibility() == View.VISIBLE)
            {
                holder.callIBtn.setVisibility(View.INVISIBLE);
            }
        }

        // A fresh listener is installed on every bind, capturing this row's entries, so a recycled
        // button acts on the current row's numbers.
        final ViewHolder savedHolder = holder;

        int size = numList.size();
        final String[] numArr = new String[size];
        for (int i = 0; i < size; i++)
        {
            numArr[i] = numList.get(i);
        }
        
        savedHolder.callIBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.choose_call_num);

                builder.setSingleChoiceItems(numArr, -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        
                        StringBuilder uriBuilder = new StringBuilder();
                        Intent intent = new Intent();
                        // An even index is a call entry, following the pairing built above.
                        if (which % 2 == 0)
                        {
                            intent.setAction(Intent.ACTION_DIAL);
                            uriBuilder.append("tel:");
                        }
                        else
                        {
                            intent.setAction(Intent.ACTION_SENDTO);
                            uriBuilder.append("smsto:");
                        }

                        // 列表项形如"拨打: 号码"，只取号码部分
                        String item = numArr[which];
                        // Example: an entry "<label>: 12345" yields "12345", giving the URI
                        // "tel:12345" for an even index.
                        uriBuilder.append(item.substring(item.lastIndexOf(": ") + 2));
                        Uri uri = Uri.parse(uriBuilder.toString());
                        intent.setData(uri);
                        ctx.startActivity(intent);
                    }
                });
                // The cancel button does no work of its own; the dialog button closes the dialog.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        
                    }
                });

                builder.create().show();
            }
        });
        return convertView;
    }

    @Override
    public int getCount()
    {
        return result.size();
    }
    
    /**
     * Returns one more than the index of the first row whose pinyin starts with the given letter,
     * ignoring case, or -1 if no row does; "#" always returns 1. Example: pinyin "an", "bo", "bu"
     * with letter "B" gives 2.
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
    
    /**
     * Reads from the current list, so the position must be valid for it.
     */
    public long getItemRemoteId(int position)
    {
        CallableTitleTO callableTitleTO = result.get(position);
        return callableTitleTO.getVoRemoteId();
    }

    private static final class ViewHolder
    {
        public ImageButton callIBtn;
        public TextView textTV;
    }
}
