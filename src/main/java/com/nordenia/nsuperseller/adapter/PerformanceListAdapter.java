/*
 * Binds a sales ranking list in which each UserVO row shows a rank badge built from drawable
 * images, a round network head image and a whole-number performance figure. The constructor
 * chooses monthly or yearly figures from the type argument and records the largest one. It also
 * sizes the head image from the display width and creates a Volley image loader. getView reuses
 * row views through ContactViewHolder and rewrites every rank image on each bind, and setData
 * swaps the whole list and redraws.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.vo.UserVO;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/** 销售排行榜listView的适配器
 */
public class PerformanceListAdapter extends ArrayAdapter<UserVO>{
	/**
	 * Starts at 0 and is only raised by the constructor loop, so it stays 0 for an empty list or
	 * one where every figure is 0 or less.
	 */
	private double max;// 本组数据的最大业绩
	private Resources res;
	private int itemLayoutId;// item的布局
	/**
	 * Pixel size written with height into the head image's layout params: 76 when the display is
	 * wider than 480, else 48.
	 */
	private int width;//圆形图的直径
	private int height;//圆形图的直径
	/**
	 * Digit images indexed by their value, so drawableArr[7] is the image for 7 and a rank digit
	 * can be used directly as the index.
	 */
	private int[] drawableArr;
	/**
	 * Only compared against TYPE_MONTH: 3 selects monthly figures, and any other value, TYPE_YEAR
	 * included, selects yearly ones.
	 */
	private int type;
	private File file;
	private String yunPicFolderUrl;
	private ImageLoader imageLoader;
	private DecimalFormat moneyFormat;// 格式化金额的format
	private static final int TYPE_YEAR = 1;// 年度类型
	private static final int TYPE_MONTH = 3;// 月度类型
	private String geSuffix;//个
	private String wanSuffix;//万
	private String yiSuffix;//亿
	
	
	public PerformanceListAdapter(Context context, int textViewResourceId, ArrayList<UserVO> records, int displayWidth, int type) {
		super(context, textViewResourceId, records);
		this.itemLayoutId = textViewResourceId;
		drawableArr = new int[10];
		// The pattern "#0" prints no fraction digits, so a figure of 12345.6 shows as 12346.
		moneyFormat = new DecimalFormat("#0");
		drawableArr[0] = R.drawable.sort_zero;
		drawableArr[1] = R.drawable.sort_one;
		drawableArr[2] = R.drawable.sort_two;
		drawableArr[3] = R.drawable.sort_three;
		drawableArr[4] = R.drawable.sort_four;
		drawableArr[5] = R.drawable.sort_five;
		drawableArr[6] = R.drawable.sort_six;
		drawableArr[7] = R.drawable.sort_seven;
		drawableArr[8] = R.drawable.sort_eight;
		drawableArr[9] = R.drawable.sort_nine;
		res = context.getResources();
		file = context.getFilesDir();
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		//文字后缀
		//eg:50.00万
		geSuffix = context.getString(R.string.suffix_ge);
		wanSuffix = context.getString(R.string.suffix_wan);
		yiSuffix = context.getString(R.string.suffix_yi);
		
		this.type = type;
		// getView makes the same month or year choice, so the maximum is taken over the same
		// figure the rows display.
		if(type == TYPE_MONTH) {
			for(UserVO user : records) {
				if(user.monthPerformance > max) {
					max = user.monthPerformance;
				}
			}
		} else {
			for(UserVO user : records) {
				if(user.yearPerformance > max) {
					max = user.yearPerformance;
				}
			}
		}
		if(displayWidth > 480) {
			this.width = 76;
			this.height = 76;
		} else {
			this.width = 48;
			this.height = 48;
		}
		// All adapters share one Volley request queue; each builds its own image loader.
		imageLoader = new ImageLoader(context, Global.getRequestQueue(context));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;
		// On a row's first bind the layout is inflated and its views are cached in a holder stored
		// as the view's tag; when the row is recycled the holder is read back and the lookups are
		// skipped.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			holder = new ContactViewHolder();
			// Inflated without a parent, so the item root gets no layout params from the list
			// here; the head image's params below come from its own parent inside the item layout.
			convertView = inflater.inflate(itemLayoutId, null);
			
			holder.sortOneIV = (ImageView) convertView.findViewById(R.id.iv_sort_one);
			holder.sortTwoIV = (ImageView) convertView.findViewById(R.id.iv_sort_two);
			holder.sortThreeIV = (ImageView) convertView.findViewById(R.id.iv_sort_three);
			holder.sortFourIV = (ImageView) convertView.findViewById(R.id.iv_sort_four);
			
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			holder.headNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.headNIV.setErrorImageResId(R.drawable.pic_loading);
			// The new width and height go into the params object the view already holds, before
			// the row is laid out.
			ViewGroup.LayoutParams params = holder.headNIV.getLayoutParams();
			params.width = width;
			params.height = height;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(Color.WHITE);
			holder.headNIV.setSideWidth(4);
			
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.performanceTV = (TextView) convertView.findViewById(R.id.tv_performance);
			
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		
		
		UserVO vo = getItem(position);
		
		
		//业绩排行数字 的处理
		int sort = position + 1;
		if(sort < 4) {

			// Positions 0 to 2 show a single medal image (first, second or third) in sortTwoIV and
			// hide the other three images.
			switch(position) {
			case 0:
				if(holder.sortOneIV.getVisibility() == View.VISIBLE) {
					holder.sortOneIV.setVisibility(View.GONE);
				}
				if(holder.sortTwoIV.getVisibility() == View.GONE) {
					holder.sortTwoIV.setVisibility(View.VISIBLE);
				}
				holder.sortTwoIV.setImageResource(R.drawable.first);
				if(holder.sortThreeIV.getVisibility() == View.VISIBLE) {
					holder.sortThreeIV.setVisibility(View.GONE);
				}
				if(holder.sortFourIV.getVisibility() == View.VISIBLE) {
					holder.sortFourIV.setVisibility(View.GONE);
				}
				break;
			case 1:
				if(holder.sortOneIV.getVisibility() == View.VISIBLE) {
					holder.sortOneIV.setVisibility(View.GONE);
				}
				if(holder.sortTwoIV.getVisibility() == View.GONE) {
					holder.sortTwoIV.setVisibility(View.VISIBLE);
				}
				holder.sortTwoIV.setImageResource(R.drawable.second);
				if(holder.sortThreeIV.getVisibility() == View.VISIBLE) {
					holder.sortThreeIV.setVisibility(View.GONE);
				}
				if(holder.sortFourIV.getVisibility() == View.VISIBLE) {
					holder.sortFourIV.setVisibility(View.GONE);
				}
				break;
			case 2:
				if(holder.sortOneIV.getVisibility() == View.VISIBLE) {
					holder.sortOneIV.setVisibility(View.GONE);
				}
				if(holder.sortTwoIV.getVisibility() == View.GONE) {
					holder.sortTwoIV.setVisibility(View.VISIBLE);
				}
				holder.sortTwoIV.setImageResource(R.drawable.third);
				if(holder.sortThreeIV.getVisibility() == View.VISIBLE) {
					holder.sortThreeIV.setVisibility(View.GONE);
				}
				if(holder.sortFourIV.getVisibility() == View.VISIBLE) {
					holder.sortFourIV.setVisibility(View.GONE);
				}
				break;
			}
		} else if(sort < 10) {
			// Ranks 4 to 9 use one digit: sortTwoIV is hidden and sortThreeIV shows
			// drawableArr[sort % 10], so rank 6 shows drawableArr[6], with sortOneIV and
			// sortFourIV shown around it.
			if(holder.sortOneIV.getVisibility() == View.GONE) {
				holder.sortOneIV.setVisibility(View.VISIBLE);
			}
			
			if(holder.sortTwoIV.getVisibility() == View.VISIBLE) {
				holder.sortTwoIV.setVisibility(View.GONE);
			}
			
			if(holder.sortThreeIV.getVisibility() == View.GONE) {
				holder.sortThreeIV.setVisibility(View.VISIBLE);
			}
			holder.sortThreeIV.setImageResource(drawableArr[sort % 10]);
			
			if(holder.sortFourIV.getVisibility() == View.GONE) {
				holder.sortFourIV.setVisibility(View.VISIBLE);
			}
			
		} else if(sort >= 10){
			// Ranks 10 and up show two digits, with the tens in sortTwoIV and the units in
			// sortThreeIV.
			if(holder.sortOneIV.getVisibility() == View.GONE) {
				holder.sortOneIV.setVisibility(View.VISIBLE);
			}
			
			if(holder.sortTwoIV.getVisibility() == View.GONE) {
				holder.sortTwoIV.setVisibility(View.VISIBLE);
			}
			// Rank 27 gives drawableArr[2] here and drawableArr[7] below. From rank 100 on only
			// the last two digits are shown.
			holder.sortTwoIV.setImageResource(drawableArr[(sort / 10) % 10]);
			
			if(holder.sortThreeIV.getVisibility() == View.GONE) {
				holder.sortThreeIV.setVisibility(View.VISIBLE);
			}
			holder.sortThreeIV.setImageResource(drawableArr[sort % 10]);
			
			if(holder.sortFourIV.getVisibility() == View.GONE) {
				holder.sortFourIV.setVisibility(View.VISIBLE);
			}
		} else {
			if(holder.sortOneIV.getVisibility() == View.VISIBLE) {
				holder.sortOneIV.setVisibility(View.GONE);
			}
			
			if(holder.sortTwoIV.getVisibility() == View.VISIBLE) {
				holder.sortTwoIV.setVisibility(View.GONE);
			}
			
			if(holder.sortThreeIV.getVisibility() == View.VISIBLE) {
				holder.sortThreeIV.setVisibility(View.GONE);
			}
			
			if(holder.sortFourIV.getVisibility() == View.VISIBLE) {
				holder.sortFourIV.setVisibility(View.GONE);
			}
		}
		holder.nameTV.setText(vo.username);
		// The head image URL is the picture folder URL followed by the user's head name; the
		// default and error images set at inflation cover loading and failure.
		holder.headNIV.setImageUrl(yunPicFolderUrl + vo.headName, imageLoader);
		if(type == TYPE_MONTH) {
			holder.performanceTV.setText(moneyFormat.format(vo.monthPerformance));
		} else {
			holder.performanceTV.setText(moneyFormat.format(vo.yearPerformance));
		}
		
		
		return convertView;
	}
	
	/**
	 * 设置数据到listView上（目前是全部替换显示的数据 ）
	 * @param users 需要显示的数据
	 */
	public void setData(ArrayList<UserVO> users) {
		// ArrayAdapter keeps the list given to the constructor as its backing list, so this
		// replaces the caller's records list in place.
		clear();
		addAll(users);
		notifyDataSetChanged();
	}

	/**
	 * Kept in each row's tag so a recycled row reaches its views without searching the layout
	 * again.
	 */
	private static final class ContactViewHolder {
		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView performanceTV;
		
		public ImageView sortOneIV;
		public ImageView sortTwoIV;
		public ImageView sortThreeIV;
		public ImageView sortFourIV;
		
	}
}
