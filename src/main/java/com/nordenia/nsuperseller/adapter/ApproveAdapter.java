/*
 * Binds approval records to list rows that show the creator's avatar, title, content, creation
 * time and an approval count. The constructor copies shared state from Global: the current user's
 * remote id, the user map keyed by remote id and the picture folder URL. getView looks up each
 * record's creator in that map. Rows are inflated once and reused through a ViewHolder tag, so
 * each bind must reset every field it sets. The status text depends on who created the record: the
 * current user's own records show approveStatus, while other users' records show result and the
 * creator's name.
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
import com.nordenia.nsuperseller.to.ApproveTO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ApproveAdapter extends ArrayAdapter<ApproveTO> {
	private Context ctx;
	private int viewResourceId;
	/**
	 * This is the same list handed to the ArrayAdapter super class, so setData refills it in place
	 * rather than replacing it, which keeps getItem and getView reading the same data.
	 */
	private ArrayList<ApproveTO> result;
	
	private ImageLoader imageLoader;
	//云端图片文件夹的地址
	private String yunPicFolderUrl;
	
	private SimpleDateFormat formater;
	private GregorianCalendar calendar;

	/**
	 * Compared with each record's creatorRemoteId to choose which status field is shown and
	 * whether the name row is hidden.
	 */
	private long mineRemoteId;
	private HashMap<Long, UserVO> userMap;

	private int grayColor;
	private int unColor;
	private int passColor;
	private int refuseColor;
	/**
	 * Pixel sizes that are applied to the avatar's layout params only when a row is first
	 * inflated.
	 */
	private int headWidth;
	private int headHeight;
	private String resultCountTemplate;
	
	private int type;

	public ApproveAdapter(Context ctx, int viewResourceId,
			ArrayList<ApproveTO> records, int displayWidth) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.result = records;

		formater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
		calendar = new GregorianCalendar();
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		
		mineRemoteId = Global.getMine().remoteId;
		userMap = Global.getUsers();
		
		unColor = Color.parseColor("#e75d21");
		passColor = Color.parseColor("#59b70e");
		refuseColor = Color.parseColor("#d73737");
		resultCountTemplate = ctx.getString(R.string.template_result_count);
		grayColor = Color.parseColor("#e2e2e2");
		
		// Wider screens get a bigger avatar: a displayWidth of 720 gives 76x76, and 480 or less
		// gives 48x48.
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
	 * Clears and refills the backing list, then notifies the list view so it redraws from the new
	 * records.
	 */
	public void setData(List<ApproveTO> records) {
		this.result.clear();
		this.result.addAll(records);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApproveTO to = result.get(position);

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();

			// Inflates with a null parent, so the list view supplies the layout params when it
			// attaches the row.
			convertView = inflater.inflate(viewResourceId, null);
			
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			ViewGroup.LayoutParams params = holder.headNIV.getLayoutParams();
			params.width = headWidth;
			params.height = headHeight;
			// The avatar gets a style of 1, a 4-wide white border and a default head image that
			// shows while loading or on error.
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(0xFFFFFFFF);
			holder.headNIV.setSideWidth(4);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);
			
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.titleTV = (TextView) convertView.findViewById(R.id.tv_title);
			holder.resultTV = (TextView) convertView.findViewById(R.id.tv_result);

			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);
			holder.addTimeTV = (TextView) convertView.findViewById(R.id.tv_add_time);
			holder.resultCountTV = (TextView) convertView.findViewById(R.id.tv_result_count);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The creator must be present in userMap, because its headName and name are read directly
		// for the avatar URL and the name text.
		UserVO user = userMap.get(to.creatorRemoteId);
		holder.headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);
		// Records created by the current user map approveStatus -1, 0, 1 and 2 to refused, draft,
		// pending in red, and passed, with all but pending in gray.
		if (mineRemoteId == to.creatorRemoteId) {
			switch (to.approveStatus) {
			case -1:
				holder.resultTV.setTextColor(grayColor);
				holder.resultTV.setText(R.string.refuse_result_two);
				break;
			case 0:
				holder.resultTV.setTextColor(grayColor);
				holder.resultTV.setText(R.string.draft);
				break;
			case 1:
				holder.resultTV.setTextColor(Color.RED);
				holder.resultTV.setText(R.string.un_result_two);
				break;
			case 2:
				holder.resultTV.setTextColor(grayColor);
				holder.resultTV.setText(R.string.pass_result_two);
				break;
			}
			
			// The name is hidden on the user's own records, and visibility changes only when it
			// differs, because a recycled row may come in either state.
			if (holder.nameTV.getVisibility() == View.VISIBLE) {
				holder.nameTV.setVisibility(View.GONE);
			}
		} else {
			// Other users' records map result -1, 0 and 1 to refused, pending in red, and passed.
			switch (to.result) {
			case -1:
				holder.resultTV.setTextColor(grayColor);
				holder.resultTV.setText(R.string.refuse_result);
				break;
			case 0:
				holder.resultTV.setTextColor(Color.RED);
				holder.resultTV.setText(R.string.un_result);
				break;
			case 1:
				holder.resultTV.setTextColor(grayColor);
				holder.resultTV.setText(R.string.pass_result);
				break;
			}
			holder.nameTV.setText(user.getName());
			if (holder.nameTV.getVisibility() == View.GONE) {
				holder.nameTV.setVisibility(View.VISIBLE);
			}
		}
		holder.titleTV.setText(to.title);

		holder.contentTV.setText(to.content);

		// Record times are in seconds, so they are scaled to milliseconds; for example, 60 becomes
		// 60000. The shared calendar and formatter are reused on every bind and format in the
		// device's default time zone.
		calendar.setTimeInMillis(to.time*1000L);
		holder.addTimeTV.setText(formater.format(calendar.getTime()));

		// Fills the template's {0} placeholder with apporveCount and its {1} placeholder with
		// needResult; with a template of {0}/{1}, counts 2 and 3 render as 2/3.
		String resultCount = this.resultCountTemplate.replace("{0}", String.valueOf(to.apporveCount)).replace("{1}", String.valueOf(to.needResult));
		holder.resultCountTV.setText(resultCount);
		return convertView;
	}

	private final static class ViewHolder {

		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView titleTV;
		public TextView resultTV;
		public TextView contentTV;
		public TextView addTimeTV;
		public TextView resultCountTV;

	}
	
	public void setType(int type){
		this.type = type;
	}
	
	/**
	 * Resolves the position through getItem, which reads the same list as result.
	 */
	public long getItemRemoteId(int position){
		ApproveTO to = getItem(position);
		return to.remoteId;
	}
}
