/*
 * Renders one row per approval result: the approver's avatar and name from the shared user map, a
 * colored comment with a status icon on its right, and the result time. Rows are inflated once and
 * reused through a ViewHolder. Because of that reuse, the icon and the time visibility are set
 * again on every bind. A result of 0 shows a fixed pending string instead of the comment, and a
 * time of 0 hides the time.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.ApproveResultTO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ApproveResultAdapter extends ArrayAdapter<ApproveResultTO> {
	private Context ctx;
	private int viewResourceId;
	/**
	 * Shares its list object with the ArrayAdapter super class, so setData updates it in place.
	 */
	private ArrayList<ApproveResultTO> result;


	private ImageLoader imageLoader;
	// 云端图片文件夹的地址
	private String yunPicFolderUrl;

	private SimpleDateFormat formater;
	private GregorianCalendar calendar;

	private HashMap<Long, UserVO> userMap;

	private int unColor;
	private int passColor;
	private int refuseColor;
	private int headWidth;
	private int headHeight;

	public ApproveResultAdapter(Context ctx, int viewResourceId,
			ArrayList<ApproveResultTO> records, int displayWidth) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;

		formater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
		calendar = new GregorianCalendar();
		yunPicFolderUrl = Global.getYunPicFolderUrl();

		userMap = Global.getUsers();

		unColor = Color.parseColor("#e75d21");
		passColor = Color.parseColor("#59b70e");
		refuseColor = Color.parseColor("#d73737");

		// The avatar is 76x76 pixels when displayWidth is above 480, for example 720, and 48x48
		// otherwise.
		if (displayWidth > 480) {
			headWidth = 76;
			headHeight = 76;
		} else {
			headWidth = 48;
			headHeight = 48;
		}

		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));

	}

	public void setData(List<ApproveResultTO> records) {
		this.result.clear();
		this.result.addAll(records);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApproveResultTO to = result.get(position);

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();

			convertView = inflater.inflate(viewResourceId, null);

			holder.headNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_head);
			ViewGroup.LayoutParams params = holder.headNIV.getLayoutParams();
			params.width = headWidth;
			params.height = headHeight;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(0xFFFFFFFF);
			holder.headNIV.setSideWidth(4);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);

			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.commentTV = (TextView) convertView.findViewById(R.id.tv_commment);
			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The creator must exist in userMap, because its headName and name are read without a
		// check.
		UserVO user = userMap.get(to.creatorRemoteId);
		holder.headNIV.setImageUrl(yunPicFolderUrl + user.headName,
				imageLoader);

		// A result of -1 shows the comment in red with a wrong mark, 0 shows the pending text in
		// orange, and 1 shows the comment in green with a right mark.
		switch (to.result) {
		case -1:
			holder.commentTV.setTextColor(refuseColor);
			holder.commentTV.setText(to.comment);
			holder.commentTV.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.red_wrong, 0);
			break;
		case 0:
			holder.commentTV.setTextColor(unColor);
			holder.commentTV.setText(R.string.un_result);
			// The drawable is cleared explicitly, because a recycled row may still carry a mark
			// from a previous result.
			holder.commentTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		case 1:
			holder.commentTV.setTextColor(passColor);
			holder.commentTV.setText(to.comment);
			holder.commentTV.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.green_right, 0);
			break;
		}

		holder.nameTV.setText(user.getName());

		// A time of 0 hides the text with INVISIBLE rather than GONE, so the row keeps its height.
		if (to.time == 0) {
			if (holder.timeTV.getVisibility() == View.VISIBLE) {
				holder.timeTV.setVisibility(View.INVISIBLE);
			}
		} else {
			if (holder.timeTV.getVisibility() == View.INVISIBLE) {
				holder.timeTV.setVisibility(View.VISIBLE);
			}
			// The time is stored in seconds and converted to milliseconds, for example 90 becomes
			// 90000, then formatted as yyyy-MM-dd HH:mm.
			calendar.setTimeInMillis(to.time * 1000L);
			holder.timeTV.setText(formater.format(calendar.getTime()));
		}

		return convertView;
	}

	private final static class ViewHolder {

		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView commentTV;
		public TextView timeTV;

	}
}
