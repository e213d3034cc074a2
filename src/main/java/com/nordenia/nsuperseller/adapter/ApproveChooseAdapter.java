/*
 * Backs a searchable, multi-select list of users. getView draws each user's avatar and name and
 * shows a check mark when that user's remote id is in choosedMap. changChoose toggles that
 * membership by position, and getChoosed returns the selected users. InnerFilter matches the
 * search text against each user's name and its PY form, and publishResults points result at the
 * matches, so positions passed to getItem, changChoose and getItemRemoteId index the currently
 * filtered list. Because the selection is keyed by remote id rather than position, it is kept
 * across filtering.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.UserTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ApproveChooseAdapter extends ArrayAdapter<UserTO> {
	private Context ctx;
	private int viewResourceId;
	private ArrayList<UserTO> result;
	/**
	 * Starts as the very same list object as result. After a non-empty filter, result points to a
	 * new match list while srcRecords stays the full set that filtering always searches.
	 */
	private ArrayList<UserTO> srcRecords;
	
	private ImageLoader imageLoader;
	private String yunPicFolderUrl;

	/**
	 * Keyed by getVoRemoteId, so toggling the same user twice, from any filtered view, removes
	 * them again.
	 */
	private HashMap<Long, UserTO> choosedMap;
	
	private InnerFilter filter;

	public ApproveChooseAdapter(Context ctx, int viewResourceId,
			ArrayList<UserTO> records) {
		super(ctx, viewResourceId, records);

		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;
		this.srcRecords = records;
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		
		choosedMap = new HashMap<Long, UserTO>();
		
		filter = new InnerFilter();

		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}

	public void setData(List<UserTO> records) {
		this.result.clear();
		this.result.addAll(records);
		this.srcRecords.clear();
		this.srcRecords.addAll(records);
		this.notifyDataSetChanged();
	}

	/**
	 * Overridden so the count follows the filtered result list rather than the list held by the
	 * super class.
	 */
	@Override
	public int getCount() {
		return result.size();
	}

	// Positions refer to the currently filtered list
	@Override
	public UserTO getItem(int position) {
		return result.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserTO to = result.get(position);

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();

			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(0xFFFFFFFF);
			holder.headNIV.setSideWidth(4);
			holder.choosedIV = (ImageView) convertView.findViewById(R.id.iv_choosed);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.headNIV.setImageUrl(yunPicFolderUrl + to.getHeadName(), imageLoader);
		holder.nameTV.setText(to.getName());
		// The check mark switches between VISIBLE and INVISIBLE, so the row layout does not shift
		// when it toggles.
		if(choosedMap.containsKey(to.getVoRemoteId())){
			if(holder.choosedIV.getVisibility() == View.INVISIBLE){
				holder.choosedIV.setVisibility(View.VISIBLE);
			}
		}else{
			if(holder.choosedIV.getVisibility() == View.VISIBLE){
				holder.choosedIV.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	private final static class ViewHolder {

		public NetworkImageView headNIV;
		public ImageView choosedIV;
		public TextView nameTV;
	}
	
	/**
	 * Toggles selection: a user with remote id 7 is added on the first call and removed on the
	 * second. The refresh then redraws the check marks.
	 */
	public void changChoose(int position){
		UserTO to = getItem(position);
		long remoteId = to.getVoRemoteId();
		if(choosedMap.containsKey(remoteId)){
			choosedMap.remove(remoteId);
		}else{
			choosedMap.put(remoteId, to);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Order follows HashMap iteration rather than list order, and the result is an empty list when
	 * nothing is chosen.
	 */
	public ArrayList<UserTO> getChoosed(){
		ArrayList<UserTO> result = new ArrayList<UserTO>();
		Set<Long> keySet = choosedMap.keySet();
		Iterator<Long> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			result.add(choosedMap.get(iterator.next()));
		}
		return result;
	}
	
	/**
	 * 重写Filter方法。
	 */
	@Override
	public Filter getFilter() {
		 return filter;
	}
	
	final class InnerFilter extends Filter {

        /**
         * Android's Filter runs this method on a worker thread, and the returned values reach
         * publishResults on the UI thread.
         */
        protected FilterResults performFiltering(CharSequence constraint) {

        	FilterResults result = new FilterResults();
        	
            /*
            Getting instance of FilteredArrList that consist of filtered values
            */
        	ArrayList<UserTO> filteredArrList = new ArrayList<UserTO>();

            /*
            Check if constraint is null or is an empty string
             */
            if (constraint == null || constraint.length() == 0) {
				 
                // set the Original result to return
                result.count = srcRecords.size();
                result.values = srcRecords;
            } else {
                for (int i = 0; i < srcRecords.size(); i++) {
                	UserTO to = srcRecords.get(i);
                	String key = constraint.toString();
                    String data = to.getName();
                    String dataPY = to.getNamePY();
                    // Both sides are lower-cased with the Chinese locale, so a search key of AB
                    // matches a user whose PY form contains ab.
                    if (data.toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE))
                    		|| dataPY.toLowerCase(Locale.CHINESE).contains(key.toLowerCase(Locale.CHINESE))) {
                        filteredArrList.add(to);
                    }
                }
                // set the Filtered result to return
                result.count = filteredArrList.size();
                result.values = filteredArrList;
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list that getView, getCount and getItem read, then redraws.
            result = (ArrayList<UserTO>) results.values;
			notifyDataSetChanged();
        }
    }

	public long getItemRemoteId(int position) {
		UserTO to = getItem(position);
		return to.getVoRemoteId();
	}
}
