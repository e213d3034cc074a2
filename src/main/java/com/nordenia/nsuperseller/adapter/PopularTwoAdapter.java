/*
 * Binds PopularTwoable items as rows, each with a round network head image, a name, a time
 * formatted with the constructor's pattern, and content whose [#eN#] tags can be drawn as face
 * images. Two lists are kept: srcRecords holds every item and result holds what is shown, and
 * getView, getItem, getCount and getItemRemoteId all read result. InnerFilter matches the
 * constraint against name and content in srcRecords and points result at the matches, while
 * setData refills both lists and redraws. Face tags become images only after setFaceArr has
 * supplied the drawables.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.PopularTwoable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PopularTwoAdapter<T extends PopularTwoable> extends ArrayAdapter<T> {
	private Context ctx;
	private ArrayList<T> srcRecords;// 所有的数据
	/**
	 * Starts as the same list object as srcRecords; after a non-empty filter it is a separate
	 * match list, and after an empty filter it is srcRecords again.
	 */
	private ArrayList<T> result;
	private int viewResourceId;//item的资源id
	private SimpleDateFormat formater;// 时间格式化类
	/**
	 * A single calendar shared by every getView call, reset from each item's time before
	 * formatting.
	 */
	private GregorianCalendar calendar;
	private String yunPicFolderUrl;
	private ImageLoader imageLoader;
	/**
	 * Used as both width and height of the head image: 76 px when the display is wider than 480,
	 * else 48.
	 */
	private int headRadius;
	private PopularTwoAdapter<T>.InnerFilter filter;//按内容和名字筛选
	/**
	 * Tag number N uses faceArr[N-1]; while this is null, handleFace leaves every tag as plain
	 * text.
	 */
	private int[] faceArr;
	

	public PopularTwoAdapter(Context ctx, int viewResourceId, ArrayList<T> records, String pattern, int displayWidth) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		result = records;
		srcRecords = records;
		formater = new SimpleDateFormat(pattern, Locale.CHINESE);
		calendar = new GregorianCalendar();
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		filter = new InnerFilter();
		if(displayWidth > 480) {
			headRadius = 76;
		} else {
			headRadius = 48;
		}
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}
	
	/**
	 * 设置数据到listView上（目前是全部替换显示的数据 ）
	 * @param records 需要显示的数据
	 */
	public void setData(List<T> records) {
		//更新展示用的数据
		result.clear();
		result.addAll(records);
		
		//更新备用数据
		srcRecords.clear();
		srcRecords.addAll(records);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T to = result.get(position);
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			
			ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
			param.width = headRadius;
			param.height = headRadius;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(Color.WHITE);
			holder.headNIV.setSideWidth(4);
			
			holder.headNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.headNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_time);
			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String headName = to.getHeadName();
		// The item time is in seconds; the long literal keeps the milliseconds product in long
		// arithmetic.
		calendar.setTimeInMillis(to.getTime() * 1000L);
		holder.headNIV.setImageUrl(yunPicFolderUrl + headName,imageLoader);
		holder.nameTV.setText(to.getName());
		holder.timeTV.setText(formater.format(calendar.getTime()));
		// Face spans are rebuilt from the raw content on every bind.
		holder.contentTV.setText(handleFace(to.getContent()));
		return convertView;
	}
	
	/**
	 * 设置表情
	 * @param resSrcArr
	 */
	public void setFaceArr(int[] resSrcArr) {
		faceArr = resSrcArr;
	}
	
	/**
	 * 【说明】获取item指定的remoteId
	 * @param position
	 * @return
	 */
	public long getItemRemoteId(int position) {
		T popularTwoable = result.get(position);
		return popularTwoable.getVoRemoteId();
	}
	
	/**
	 * 获取指定位置的数据
	 * @param position
	 * @return
	 */
	@Override
	public T getItem(int position){
		return result.get(position);
	}
	
	/**
	 * Counts result rather than the list ArrayAdapter holds, so with getItem and getView the list
	 * length follows the filter.
	 */
	@Override
	public int getCount() {
		return result.size();
	}
	
	
	/**
	 * 将动态内容中符合规定的内容变为表情
	 * @param content
	 * @return
	 */
	private CharSequence handleFace(String content) {
		// 需要处理 替换的内容
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		// 本地没有表情资源时不进行表情变化
		if(faceArr != null) {
			// 正则匹配内容中的表情标记，如：[#e3#]
			String regEx = "\\[#e\\d+#\\]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(content);
			int start;
			int end;
			String faceFlag;
			int faceNum;
			while (m.find()) {
				faceFlag = m.group(0);// 如：[#e3#]
				try {
					// Stripping the tag characters leaves only the digits, so [#e3#] gives 3; a
					// digit run too long for an int throws and that tag stays as text.
					faceNum = Integer.parseInt(faceFlag.replaceAll("\\[#e", "").replaceAll("#\\]", ""));// 如：3
				} catch (NumberFormatException e) {
					continue;
				}
				// 没有对应的表情资源时保留原文字
				if(faceNum < 1 || faceNum > faceArr.length) {
					continue;
				}
				// The span covers the whole tag from m.start() to m.end(), so the tag characters
				// stay in the text but are drawn as faceArr[faceNum-1], e.g. faceArr[2] for
				// [#e3#].
				ImageSpan imgSpan = new ImageSpan(ctx, faceArr[faceNum-1]);
				start = m.start();
				end = m.end();
				builder.setSpan(imgSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return builder;
	}
	
	@Override
	public Filter getFilter() {
		// Returns the single InnerFilter built in the constructor.
		return filter;
	}
	
	final class InnerFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			ArrayList<T> filteredArrList = new ArrayList<T>();
			// Both sides are lowered with the Chinese locale, so "ab" matches content "xABy" or
			// name "Abc"; a null or empty constraint hands back srcRecords itself.
			if (constraint != null && constraint.length() != 0) {
				for (int i = 0; i < srcRecords.size(); i++) {
					T to = srcRecords.get(i);
					String key = constraint.toString();
					if (to.getContent().toLowerCase(Locale.CHINESE)
							.contains(key.toLowerCase(Locale.CHINESE))
							|| to.getName()
									.toLowerCase(Locale.CHINESE)
									.contains(key.toLowerCase(Locale.CHINESE))) {
						filteredArrList.add(to);
					}
				}
				result.count = filteredArrList.size();
				result.values = filteredArrList;

			} else {
				result.count = srcRecords.size();
				result.values = srcRecords;
			}
			return result;

		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// result now points at either the new match list or srcRecords, and the redraw picks
			// it up through getCount and getItem.
			result = (ArrayList<T>) results.values;
			notifyDataSetChanged();

		}
		
	}
	
	private static final class ViewHolder {
		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView timeTV;
		public TextView contentTV;
	}
}
