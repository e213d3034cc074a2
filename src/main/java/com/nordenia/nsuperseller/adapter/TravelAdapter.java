/*
 * Turns travel records into list rows, each showing the traveller's avatar and name, the trip date
 * or date range, the destination, an optional customer line and the latest check-in. getView reads
 * the user map, formats times with shared formatters, and decides whether to show the check-in
 * button from today's date and whether the record belongs to the current user. One scratch
 * calendar is reused for every time the adapter formats, and the today reference is fixed at
 * construction. Taps are passed on through three listener interfaces whose fields are read only
 * when the tap happens, so the setters may be called after rows exist.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.CheckInLogTO;
import com.nordenia.nsuperseller.to.TravelTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class TravelAdapter extends ArrayAdapter<TravelTO> {
	/**
	 * Holds a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private static final class ViewHolder {
		public ImageButton checkInIBtn;
		public TextView addressTV;
		public TextView companyNameTV;
		public TextView locationTV;
		public TextView userNameTV;
		public TextView dateTV;
		public NetworkImageView headNIV;
		public LinearLayout titleLinear;
	}
	
	public interface OnCheckInListener {
		public void checkIn(TravelTO travel);
	}
	
	public interface OnChickTrackListener {
		public void clickTrack(int position, TravelTO travel);
	}
	
	private int viewResourceId;
	/**
	 * This is the same list handed to the superclass, so setData's clear and addAll change what
	 * the adapter shows.
	 */
	private ArrayList<TravelTO> records;
	private String yunPicFolderUrl;
	private Context ctx;
	
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat shortDateFormater;
	
	/**
	 * Scratch calendar that getView overwrites for the start, end and check-in times; each read
	 * must come right after its own setTimeInMillis.
	 */
	private GregorianCalendar calendar;
	/**
	 * Midnight of the day the adapter was built; it is not refreshed later, so every "today"
	 * comparison uses that day.
	 */
	private GregorianCalendar todayCalendar;
	private String today;
	private String yesterday;
	private String beforeOfYesterday;
	
	/**
	 * Keyed by remote user id; getView dereferences the entry for each record's userRemoteId, so
	 * every such id needs an entry.
	 */
	private HashMap<Long, UserVO> userMap;
	
	private SimpleDateFormat dateFormater;
	private int headWidth;
	private int headHeight;
	
	private OnCheckInListener onCheckInListener;
	private OnChickTrackListener onChickTrackListener;
	private OnItemClickListener onItemClickListener;
	
	private ImageLoader imageLoader;
	

	public TravelAdapter(Context ctx, int viewResourceId, ArrayList<TravelTO> records, int displayWidth) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.records = records;
		
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		userMap = Global.getUsers();
		timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINESE);
		shortDateFormater = new SimpleDateFormat("MM月dd日", Locale.CHINESE);
		calendar = new GregorianCalendar();
		todayCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		today = ctx.getString(R.string.today);
		yesterday = ctx.getString(R.string.yesterday);
		beforeOfYesterday = ctx.getString(R.string.before_of_yesterday);
		dateFormater = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
		
		// Widths above 480 get a 76 by 76 avatar, others 48 by 48; these are raw pixel sizes
		// written into the layout params.
		if (displayWidth > 480) {
			headWidth = 76;
			headHeight = 76;
		} else {
			headWidth = 48;
			headHeight = 48;
		}
		
        imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}
	
	/**
	 * Replaces the contents in place instead of swapping the list, then notifies so the list
	 * redraws.
	 */
	public void setData(List<TravelTO> records) {
		this.records.clear();
		this.records.addAll(records);
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TravelTO to = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			
			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			// The params object is changed in place and never set back; the new size applies when
			// the row is laid out.
			android.view.ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
			param.width = headWidth;
			param.height = headHeight;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(Color.WHITE);
			holder.headNIV.setSideWidth(4);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);
			
			holder.checkInIBtn = (ImageButton) convertView.findViewById(R.id.ibtn_check_in);
			holder.userNameTV = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.dateTV = (TextView) convertView.findViewById(R.id.tv_date);
			holder.addressTV = (TextView) convertView.findViewById(R.id.tv_address);
			holder.companyNameTV = (TextView) convertView.findViewById(R.id.tv_company_name);
			holder.locationTV = (TextView) convertView.findViewById(R.id.tv_location);
			holder.titleLinear = (LinearLayout) convertView.findViewById(R.id.linear_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserVO user = userMap.get(to.userRemoteId);
		// The avatar URL is the folder URL followed by the user's head name, joined with no
		// separator.
		holder.headNIV.setImageUrl(new StringBuilder(String.valueOf(yunPicFolderUrl)).append(user.headName).toString(),
				imageLoader);
		
		// Record times are in seconds; multiplying by 1000L keeps the product in long before it
		// becomes milliseconds.
		calendar.setTimeInMillis(to.startTime * 1000L);
		String startDate = dateFormater.format(calendar.getTime());
		long todayTimeMilis = todayCalendar.getTimeInMillis();
		
		// An endTime of 0 marks a trip with only a start date, which takes the else branch and
		// shows a single date.
		if (to.endTime != 0) {
			calendar.setTimeInMillis(to.endTime * 1000L);
			String endDate = dateFormater.format(calendar.getTime());
			
			holder.dateTV.setText(new StringBuilder(startDate).append("-").append(endDate).toString());	
			// Today's midnight is compared with the trip bounds. With a start at 09:00 today,
			// midnight is earlier than the start, so the button is GONE. With an end at 18:00
			// today, midnight is still inside the range and the button can show.
			if (todayTimeMilis > to.endTime * 1000L || todayTimeMilis < to.startTime * 1000L) {
				holder.checkInIBtn.setVisibility(View.GONE);
			} else {
				// Only the record's owner sees the button; other users' rows get INVISIBLE, which
				// keeps the button's space, while GONE collapses it.
				if (to.userRemoteId == Global.getMine().remoteId) {
					if (holder.checkInIBtn.getVisibility() != View.VISIBLE) {
						holder.checkInIBtn.setVisibility(View.VISIBLE);
					}
					holder.checkInIBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (onCheckInListener != null) {
								onCheckInListener.checkIn(to);
							}
						}
					});
				} else {
					if (holder.checkInIBtn.getVisibility() == View.VISIBLE) {
						holder.checkInIBtn.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else {
			holder.dateTV.setText(startDate);
			// An open-ended trip hides the button only when its start lies after today's midnight.
			if (todayTimeMilis < to.startTime * 1000L) {
				holder.checkInIBtn.setVisibility(View.GONE);
			} else {
				if (to.userRemoteId == Global.getMine().remoteId) {
					if (holder.checkInIBtn.getVisibility() != View.VISIBLE) {
						holder.checkInIBtn.setVisibility(View.VISIBLE);
					}
					holder.checkInIBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (onCheckInListener != null) {
								onCheckInListener.checkIn(to);
							}
						}
					});
				} else {
					if (holder.checkInIBtn.getVisibility() == View.VISIBLE) {
						holder.checkInIBtn.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		
		holder.userNameTV.setText(user.getName());
		holder.addressTV.setText(to.destination);
		// The visibility checks only switch between VISIBLE and INVISIBLE, so a recycled row's
		// customer line is restored or hidden to match this record.
		if (StringUtils.isNotEmpty(to.companyName)) {
			if (holder.companyNameTV.getVisibility() == View.INVISIBLE) {
				holder.companyNameTV.setVisibility(View.VISIBLE);
			}
			holder.companyNameTV.setText("客户：" + to.companyName);
		} else {
			if (holder.companyNameTV.getVisibility() == View.VISIBLE) {
				holder.companyNameTV.setVisibility(View.INVISIBLE);
			}
		}
		
		String locations = "";
		if (to.checkInLogs != null && to.checkInLogs.size() > 0) {
			StringBuilder locationBuilder = new StringBuilder();
			// The last log in the list is treated as the latest check-in.
			CheckInLogTO checkInLog = to.checkInLogs.get(to.checkInLogs.size() - 1);
			calendar.setTimeInMillis(checkInLog.checkInTime * 1000L);
			// The day difference uses only DAY_OF_YEAR and is taken as an absolute value. A
			// check-in on Dec 31 viewed on Jan 1 gives 364, so it skips the relative labels; the
			// years differ, so it gets the full yyyy.MM.dd date.
			int offsetDay = calendar.get(Calendar.DAY_OF_YEAR) - todayCalendar.get(Calendar.DAY_OF_YEAR);
			if (Math.abs(offsetDay) == 0) {//今天
				locationBuilder.append(today + " " + timeFormat.format(calendar.getTime()));
			} else if (Math.abs(offsetDay) == 1) {//昨天
				locationBuilder.append(yesterday + " " + timeFormat.format(calendar.getTime()));
			} else if (Math.abs(offsetDay) == 2) {//前天
				locationBuilder.append(beforeOfYesterday + " " + timeFormat.format(calendar.getTime()));
			} else if (calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {//今年
				locationBuilder.append(shortDateFormater.format(calendar.getTime()));
			} else {
				locationBuilder.append(dateFormater.format(calendar.getTime()));
			}
			
			// The address follows the time label, and a newline ends the line.
			locationBuilder.append(" ").append(checkInLog.address).append("\n");
			locations = locationBuilder.toString();
			
			if (holder.locationTV.getVisibility() == View.INVISIBLE) {
				holder.locationTV.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.locationTV.getVisibility() == View.VISIBLE) {
				holder.locationTV.setVisibility(View.INVISIBLE);
			}
		}
	
		// This runs on every row, so a recycled row with no logs gets an empty string in place of
		// the previous record's text.
		holder.locationTV.setText(locations);
		
		// This is assigned unconditionally and replaces the listener set in the branches above, so
		// the button calls checkIn whatever branch ran.
		holder.checkInIBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onCheckInListener != null) {
					onCheckInListener.checkIn(to);
				}
			}
		});
		
		// The final position and record are captured per binding; recycling a row rebinds a fresh
		// listener.
		holder.titleLinear.setOnClickListener(new View.OnClickListener() {

	    	@Override
			public void onClick(View v) {
	    		if (onItemClickListener != null) {
	    			onItemClickListener.itemClick(position, to);
	    		}
			}
	    });
		
		// The track callback fires only for records that have at least one check-in log.
		holder.locationTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onChickTrackListener != null) {
					if (to.checkInLogs != null && to.checkInLogs.size() > 0) {
						onChickTrackListener.clickTrack(position, to);
					}
				}
			}
		});
		
		return convertView;
	}
	
	public static interface OnItemClickListener {
		public void itemClick(int position, TravelTO travelTO);
	}
	
	/**
	 * Listeners may stay null; each click handler checks before calling.
	 */
	public void setOnCheckInListener(OnCheckInListener checkInListener) {
		onCheckInListener = checkInListener;
	}
	
	public void setOnChickTrackListener(OnChickTrackListener onChickTrackListener) {
		this.onChickTrackListener = onChickTrackListener;
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
