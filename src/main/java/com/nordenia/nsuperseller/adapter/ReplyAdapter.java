/*
 * Binds reply rows for ReplyTO items, looking up each author in Global's user map by user remote
 * id. Each row shows a round head image, the author's name, a yyyy-MM-dd HH:mm time, the content
 * and a reply button that starts the reply action with the row's remote id. Replies whose parent
 * remote id equals the adapter's parentRemoteId are drawn flush, and all others are indented one
 * head width. The six-argument constructor sets subReplyable and parentRemoteId, while the
 * four-argument one leaves them false and 0.
 */
package com.nordenia.nsuperseller.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.nordenia.nsuperseller.to.ReplyTO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 回复列表的适配器
 */
public final class ReplyAdapter extends ArrayAdapter<ReplyTO>{
	private int viewResourceId;// item的布局
	private ArrayList<ReplyTO> replys;
	private String yunPicFolderUrl;
	private int headWidth;
	private int headHeight;
	/**
	 * Keyed by user remote id; getView reads the looked-up user's fields directly, so each reply's
	 * user id needs an entry here.
	 */
	private HashMap<Long, UserVO> users;
	private SimpleDateFormat dateFormater;
	private GregorianCalendar calendar;
	private ImageLoader imageLoader;
	private Context ctx;
	/**
	 * When true, each newly inflated row makes its reply button visible; when false, the button
	 * keeps the visibility its layout gives it.
	 */
	private boolean subReplyable;
	// 父资源比较
	private long parentRemoteId;

	
	public ReplyAdapter(Context context, int viewResourceId,
			ArrayList<ReplyTO> replys, int displayWidth) {
		super(context, viewResourceId, replys);
		this.ctx = context;
		this.viewResourceId = viewResourceId;
		this.replys = replys;
		this.yunPicFolderUrl = Global.getYunPicFolderUrl();
		this.headWidth = 48;
		this.headHeight = 48;
		// A display width of 720 gives 76 px; a width of 480 keeps the default 48.
		if(displayWidth > 480) {
			this.headWidth = 76;
			this.headHeight = 76;
		}
		users = Global.getUsers();
		dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINESE);
		calendar = new GregorianCalendar();
		imageLoader = new ImageLoader(context, Global.getRequestQueue(context));
	}
	
	public ReplyAdapter(Context context, int viewResourceId,
			ArrayList<ReplyTO> replys, int displayWidth, boolean subReplyable, long parentRemoteId) {
		super(context, viewResourceId, replys);
		this.ctx = context;
		this.viewResourceId = viewResourceId;
		this.replys = replys;
		this.yunPicFolderUrl = Global.getYunPicFolderUrl();
		this.headWidth = 48;
		this.headHeight = 48;
		if(displayWidth > 480) {
			this.headWidth = 76;
			this.headHeight = 76;
		}
		this.subReplyable = subReplyable;
		this.parentRemoteId = parentRemoteId;
		users = Global.getUsers();
		dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINESE);
		calendar = new GregorianCalendar();
		imageLoader = new ImageLoader(context, Global.getRequestQueue(context));
	}
	
	/**
	 * 设置数据到listView上（目前是全部替换显示的数据 ）
	 * @param replys 需要显示的回复
	 */
	public void setData(List<ReplyTO> replys) {
		//更新展示用的数据
		this.replys.clear();
		// Refills the list passed to the constructor, which ArrayAdapter also uses as its backing
		// list, so getItem sees the new replies.
		this.replys.addAll(replys);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReplyTO to = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_round);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_round);
			ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
			param.width = headWidth;
			param.height = headHeight;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(Color.WHITE);
			holder.headNIV.setSideWidth(4);
			
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.dateTV = (TextView) convertView.findViewById(R.id.tv_date);
			holder.commentTV = (TextView) convertView.findViewById(R.id.tv_commment);
			holder.replyIBtn = (ImageButton) convertView.findViewById(R.id.ibtn_reply);
			if(subReplyable) {
				holder.replyIBtn.setVisibility(View.VISIBLE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The reply date is in seconds; the long literal keeps the milliseconds product in long
		// arithmetic.
		calendar.setTimeInMillis(to.getDate() * 1000L);
		UserVO user = users.get(to.getUserRemoteId());
		holder.headNIV.setImageUrl(yunPicFolderUrl + user.headName,imageLoader);
		holder.nameTV.setText(user.getName());
		holder.dateTV.setText(dateFormater.format(calendar.getTime()));
		holder.commentTV.setText(to.getContent());
		
		// Set on every bind to replace the recycled row's listener, so a click always sends the
		// reply now shown; the intent is resolved by its action string alone.
		holder.replyIBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.MICBLOG.REPLY");
				intent.putExtra("extra_micblog_remote_id", to.getVoRemoteId());
				ctx.startActivity(intent);
			}
		});
		// 头像的缩进
		android.widget.LinearLayout.LayoutParams params;
		// This cast needs the head image's parent to be a LinearLayout. Both branches set the
		// margins because a recycled row may carry the other indent: with headWidth 76, a nested
		// reply gets a 76 px left margin and a top-level one gets 0.
		if(to.getParentRemoteId() == parentRemoteId) {
			params = (android.widget.LinearLayout.LayoutParams) holder.headNIV.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
		} else {
			params = (android.widget.LinearLayout.LayoutParams) holder.headNIV.getLayoutParams();
			params.setMargins(headWidth, 0, 0, 0);
		}
		
		
		return convertView;
	}
	
	/**
	 * 【说明】获取item指定的remoteId
	 * @param position
	 * @return
	 */
	public long getItemRemoteId(int position) {
		// Reads through getItem, so positions refer to the same list getView binds.
		ReplyTO replyTO = getItem(position);
		return replyTO.getVoRemoteId();
	}

	private static final class ViewHolder {
		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView dateTV;
		public TextView commentTV;
		public ImageButton replyIBtn;
	}
}
