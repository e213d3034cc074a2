/*
 * Binds a list of posts, each a PopularOneable, to list rows showing an avatar, name, time, text
 * cut at 140 characters, up to nine thumbnails, an optional location and a reply count. getView
 * inflates the row layout once per recycled view, caches its children in a ViewHolder, and then
 * rebinds every child from the record at that position, calling fillNineImage for the image grid.
 * The constructor fixes avatar and thumbnail sizes from the display width and captures the
 * signed-in user's id. Rows whose owner id matches that id get a delete button that reports the
 * position through OnItemDelListener. setData refills the list given to the constructor, which the
 * ArrayAdapter base also reads, so getCount and getView stay in step.
 */
package com.nordenia.nsuperseller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.to.PopularOneable;
import com.nordenia.nsuperseller.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * 朋友圈的Adapter
 * 
 */
public final class PopularOneAdapter<T extends PopularOneable> extends ArrayAdapter<T> {

	/**
	 * Holds the row's child views, looked up once at inflation and stored as the row's tag so
	 * recycled rows skip findViewById. The nine photo fields map in order to grid slots 0 to 8.
	 * These are the same indexes sent with a photo click and used to index the thumbnail list.
	 */
	private static final class ViewHolder {
		public NetworkImageView photoOneNIV;
		public NetworkImageView photoTwoNIV;
		public NetworkImageView photoThreeNIV;
		public NetworkImageView photoFourNIV;
		public NetworkImageView photoFiveNIV;
		public NetworkImageView photoSixNIV;
		public NetworkImageView photoSevenNIV;
		public NetworkImageView photoEightNIV;
		public NetworkImageView photoNineNIV;
		
		public NetworkImageView headNIV;
		public TextView nameTV;
		public TextView timeTV;
		public TextView delTV;
		public TextView contentTV;
		public TextView locationTV;		
		public TextView replyTV;		
	}

	/**
	 * The same list object handed to the constructor and to the ArrayAdapter base. getView and
	 * getItemRemoteId index into it while the base uses it for getCount, so it is changed in place
	 * rather than replaced.
	 */
	private ArrayList<T> records;
	// 删除回调接口
	private OnItemDelListener onItemDelListener;
	
	private Context ctx;
	private int viewResourceId;
	private ImageLoader imageLoader;
	/**
	 * Built from the caller's pattern and reused, together with calendar, for every row's time
	 * label.
	 */
	private SimpleDateFormat formater;
	/**
	 * One calendar shared by all rows. getView sets it from the record's time and formats it
	 * within the same call, so its value only means something right after that set.
	 */
	private GregorianCalendar calendar;
	/**
	 * Prefix joined directly to each avatar name and thumbnail path to form an image URL. It is
	 * read once at construction, so later changes in Global do not reach this adapter.
	 */
	private String yunPicFolderUrl;
	/**
	 * Owner id of the signed-in user, compared with each record's getVoRemoteId to decide whether
	 * the delete button shows. It is captured once, so the adapter has to be rebuilt if the user
	 * changes.
	 */
	private long mineRemoteId;
	private boolean singleHead; // 是否只显示一个头像
	/**
	 * Pixel sizes written into each newly inflated row; the constructor derives them from the
	 * display width.
	 */
	private int imageWidth;
	private int imageHeight;
	private int headWidth;
	private int headHeight;

	/**
	 * ctx must be an Activity, because photo clicks cast it to start the image viewer. The date
	 * pattern is formatted with a Chinese locale. All instances share one Volley request queue
	 * for their image loaders.
	 */
	public PopularOneAdapter(Context ctx, int viewResourceId,
			ArrayList<T> records, String datePattern, int displayWidth,
			boolean singleHead) {
		super(ctx, viewResourceId, records);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.records = records;
		this.formater = new SimpleDateFormat(datePattern, Locale.CHINESE);
		this.calendar = new GregorianCalendar();
		this.singleHead = singleHead;
		// Global.getMine() must already return the signed-in user at this point, since its
		// remoteId is read with no null check.
		this.mineRemoteId = Global.getMine().remoteId;
		this.yunPicFolderUrl = Global.getYunPicFolderUrl();

		// Two size tiers split at 480. Wider displays get 76 px avatars and thumbnails capped at
		// 110; others get 48 px avatars and thumbnails capped at 68. The thumbnail width is the
		// display width minus the avatar size and 24 more, divided by three. For 720 that is
		// (720-76-24)/3 = 206, capped to 110; for 240 it is (240-48-24)/3 = 56, below the cap. A
		// width of exactly 480 takes the smaller tier.
		if (displayWidth > 480) {
			headWidth = 76;
			headHeight = 76;
			imageWidth = (displayWidth - 76 - 24) / 3;
			if (imageWidth > 110) {
				imageWidth = 110;
			}
			// Thumbnails are square.
			imageHeight = imageWidth;
		} else {
			headWidth = 48;
			headHeight = 48;
			imageWidth = (displayWidth - 48 - 24) / 3;
			if (imageWidth > 68) {
				imageWidth = 68;
			}
			imageHeight = imageWidth;
		}

		// One loader per adapter, passed to every setImageUrl call in this class.
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}

	/**
	 * 设置记录集
	 * 
	 * @param records
	 */
	public void setData(List<T> records) {
		// Edits the constructor's list in place so the base adapter sees the change. The argument
		// must be a different list, because clearing runs before copying; passing the adapter's
		// own list would leave it empty. notifyDataSetChanged then makes the list view call
		// getView again for visible rows.
		this.records.clear();
		this.records.addAll(records);
		notifyDataSetChanged();
	}

	/**
	 * Builds or reuses a row view and rebinds every child from the record at position, in this
	 * order: photo click listeners, header, delete button, text, thumbnail grid, location and
	 * reply count. Each piece of visible state is set on every call, because convertView may still
	 * show an earlier record.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the photo click listeners created below read the record bound to this row
		// by this call.
		final T to = records.get(position);

		ViewHolder holder;
		// Inflation and child lookup happen only for a new row. Layout sizes are written here once
		// because they are fixed for the adapter's lifetime, and a recycled view keeps them.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			convertView = inflater.inflate(viewResourceId, null);
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			// The same drawable shows while the avatar loads and if its request fails.
			holder.headNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.headNIV.setErrorImageResId(R.drawable.pic_loading);
			ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
			param.width = headWidth;
			param.height = headHeight;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(0xffffffff);
			holder.headNIV.setSideWidth(4);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_time);
			holder.delTV = (TextView) convertView.findViewById(R.id.btn_del);
			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);
			holder.photoOneNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_one);
			param = holder.photoOneNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoTwoNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_two);
			param = holder.photoTwoNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoThreeNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_three);
			param = holder.photoThreeNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoFourNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_four);
			param = holder.photoFourNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoFiveNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_five);
			param = holder.photoFiveNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoSixNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_six);
			param = holder.photoSixNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoSevenNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_seven);
			param = holder.photoSevenNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoEightNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_eight);
			param = holder.photoEightNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoNineNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_nine);
			param = holder.photoNineNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.locationTV = (TextView) convertView.findViewById(R.id.tv_location);
			holder.replyTV = (TextView) convertView.findViewById(R.id.tv_reply);

			// Stored as the tag so the else branch can recover the holder from a recycled view.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are reset on every call, even for slots fillNineImage hides, so a recycled
		// row's clicks always refer to the current record. Each listener sends the full
		// getPhotosUrl list, not the thumbnail list, plus the slot's index. The index is 0 here
		// and rises by one per view up to 8 on the ninth.
		holder.photoOneNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 0);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoTwoNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 1);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoThreeNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 2);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoFourNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 3);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoFiveNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 4);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoSixNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 5);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoSevenNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 6);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoEightNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 7);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoNineNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 8);
				((Activity) ctx).startActivity(intent);
			}
		});

		String headName = to.getHeadName();
		// The record time is treated as seconds and turned into milliseconds; the long literal
		// keeps the product in long arithmetic. For example, 1400000000 becomes 1400000000000 ms.
		calendar.setTimeInMillis(to.getTime() * 1000l);
		// With singleHead off, or when the adapter holds at most one record, every row shows its
		// full header. The avatar toggles only between VISIBLE and INVISIBLE, and the name and
		// time only between VISIBLE and GONE. Each guard therefore restores exactly the state the
		// other branches set.
		if (!singleHead || getCount() <= 1) { // 不合并头像或列表只有1条时,一定会显示头像,名字,日期
			if (holder.headNIV.getVisibility() == View.INVISIBLE) {
				holder.headNIV.setVisibility(View.VISIBLE);
			}
			if (holder.nameTV.getVisibility() == View.GONE) {
				holder.nameTV.setVisibility(View.VISIBLE);
			}
			holder.nameTV.setText(to.getName());
			if (holder.timeTV.getVisibility() == View.GONE) {
				holder.timeTV.setVisibility(View.VISIBLE);
			}
			holder.timeTV.setText(formater.format(calendar.getTime()));
			holder.headNIV.setImageUrl(yunPicFolderUrl + headName, imageLoader);
		} else {// 同一个人连续发布的数据,只在第一条显示头像,名字,日期
			// Row 0 has no predecessor and always shows its header. A later row is compared by
			// name with the previous record: for names A, A, B, rows 0 and 2 show the header and
			// row 1 hides it. getName must not return null here, since equals is called on it.
			if (position > 0) {
				PopularOneable prevTO = records.get(position - 1);
				if (to.getName().equals(prevTO.getName())) {
					// 不同记录为同一个人
					if (holder.headNIV.getVisibility() == View.VISIBLE) {
						// INVISIBLE keeps the avatar's layout space, while GONE removes the name
						// and time entirely. No avatar URL is set on this path, so the hidden view
						// keeps whatever image it last had.
						holder.headNIV.setVisibility(View.INVISIBLE);
					}
					if (holder.nameTV.getVisibility() == View.VISIBLE) {
						holder.nameTV.setVisibility(View.GONE);
					}
					if (holder.timeTV.getVisibility() == View.VISIBLE) {
						holder.timeTV.setVisibility(View.GONE);
					}
				} else {
					// 不同记录不是同一个人
					if (holder.headNIV.getVisibility() == View.INVISIBLE) {
						holder.headNIV.setVisibility(View.VISIBLE);
					}
					holder.headNIV.setImageUrl(yunPicFolderUrl + headName, imageLoader);
					
					if (holder.nameTV.getVisibility() == View.GONE) {
						holder.nameTV.setVisibility(View.VISIBLE);
					}
					holder.nameTV.setText(to.getName());
					
					if (holder.timeTV.getVisibility() == View.GONE) {
						holder.timeTV.setVisibility(View.VISIBLE);
					}
					holder.timeTV.setText(formater.format(calendar.getTime()));
				}
			} else {
				if (holder.headNIV.getVisibility() == View.INVISIBLE) {
					holder.headNIV.setVisibility(View.VISIBLE);
				}
				holder.headNIV.setImageUrl(yunPicFolderUrl + headName, imageLoader);
				if (holder.nameTV.getVisibility() == View.GONE) {
					holder.nameTV.setVisibility(View.VISIBLE);
				}
				holder.nameTV.setText(to.getName());

				if (holder.timeTV.getVisibility() == View.GONE) {
					holder.timeTV.setVisibility(View.VISIBLE);
				}
				holder.timeTV.setText(formater.format(calendar.getTime()));
			}
		}

		// Only rows whose owner id equals the id captured in the constructor get the button and a
		// fresh listener; other rows just hide it.
		if (to.getVoRemoteId() == mineRemoteId) {// 当前为本人的朋友圈信息
			if (holder.delTV.getVisibility() == View.GONE) {
				holder.delTV.setVisibility(View.VISIBLE);
			}
			holder.delTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the position this row was bound with; with no listener registered
					// the click does nothing.
					if(onItemDelListener != null){
						onItemDelListener.del(position);
					}
				}
			});
		} else {
			holder.delTV.setVisibility(View.GONE);
		}

		// Text longer than 140 characters is cut to its first 140 and given three dots, so a
		// 200-character post shows 143 characters. Text of exactly 140 is shown unchanged.
		// getContent must not return null.
		if (to.getContent().length() > 140) {
			holder.contentTV.setText(to.getContent().substring(0, 140) + "...");
		} else {
			holder.contentTV.setText(to.getContent());
		}

		fillNineImage(holder, to);

		String location = to.getLocation();
		// The location toggles between VISIBLE and GONE. The reply count below toggles between
		// VISIBLE and INVISIBLE and so keeps its space when hidden.
		if (StringUtils.isNotEmpty(location)) {
			holder.locationTV.setText(to.getLocation());
			if (holder.locationTV.getVisibility() == View.GONE) {
				holder.locationTV.setVisibility(View.VISIBLE);
			}
		} else {// 如果没有则隐藏
			if (holder.locationTV.getVisibility() == View.VISIBLE) {
				holder.locationTV.setVisibility(View.GONE);
			}
		}

		int replyCount = to.getReplyCount();
		// Zero or a negative count hides the number.
		if (replyCount > 0) {
			holder.replyTV.setText(String.valueOf(to.getReplyCount()));
			if (holder.replyTV.getVisibility() == View.INVISIBLE) {
				holder.replyTV.setVisibility(View.VISIBLE);
			}
		} else {// 如果没有则隐藏
			if (holder.replyTV.getVisibility() == View.VISIBLE) {
				holder.replyTV.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}
	
	/**
	 * Shows the first N of the nine slots for a photo count N from 1 to 9 and hides the rest with
	 * GONE; any other count hides all nine. Each shown slot loads yunPicFolderUrl joined with the
	 * matching thumbnail path, so the thumbnail list must hold at least N entries or get throws
	 * IndexOutOfBoundsException. For a count of 4, slots 0 to 3 load entries 0 to 3 and slots 4 to
	 * 8 are hidden. Every case sets all nine views, so a recycled row never keeps slots from its
	 * previous record.
	 */
	private void fillNineImage(ViewHolder holder, PopularOneable to) {
		ArrayList<String> thumbPhotoUrls = to.getThumbPhotosUrl();
		// The switch uses getPhotoCount, not the thumbnail list's size, so the two must agree.
		switch (to.getPhotoCount()) {
		case 1:
			// The slots move only between VISIBLE and GONE; each guard calls setVisibility only
			// when the state has to change.
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			if (holder.photoTwoNIV.getVisibility() == View.VISIBLE) {
				holder.photoTwoNIV.setVisibility(View.GONE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.VISIBLE) {
				holder.photoThreeNIV.setVisibility(View.GONE);
			}
			if (holder.photoFourNIV.getVisibility() == View.VISIBLE) {
				holder.photoFourNIV.setVisibility(View.GONE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.VISIBLE) {
				holder.photoFiveNIV.setVisibility(View.GONE);
			}
			if (holder.photoSixNIV.getVisibility() == View.VISIBLE) {
				holder.photoSixNIV.setVisibility(View.GONE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			if (holder.photoThreeNIV.getVisibility() == View.VISIBLE) {
				holder.photoThreeNIV.setVisibility(View.GONE);
			}
			if (holder.photoFourNIV.getVisibility() == View.VISIBLE) {
				holder.photoFourNIV.setVisibility(View.GONE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.VISIBLE) {
				holder.photoFiveNIV.setVisibility(View.GONE);
			}
			if (holder.photoSixNIV.getVisibility() == View.VISIBLE) {
				holder.photoSixNIV.setVisibility(View.GONE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 3:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.VISIBLE) {
				holder.photoFourNIV.setVisibility(View.GONE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.VISIBLE) {
				holder.photoFiveNIV.setVisibility(View.GONE);
			}
			if (holder.photoSixNIV.getVisibility() == View.VISIBLE) {
				holder.photoSixNIV.setVisibility(View.GONE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 4:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoFiveNIV.getVisibility() == View.VISIBLE) {
				holder.photoFiveNIV.setVisibility(View.GONE);
			}
			if (holder.photoSixNIV.getVisibility() == View.VISIBLE) {
				holder.photoSixNIV.setVisibility(View.GONE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 5:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			
			if (holder.photoSixNIV.getVisibility() == View.VISIBLE) {
				holder.photoSixNIV.setVisibility(View.GONE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 6:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 7:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			
			if (holder.photoSevenNIV.getVisibility() == View.GONE) {
				holder.photoSevenNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(6), imageLoader);
			
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 8:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			
			if (holder.photoSevenNIV.getVisibility() == View.GONE) {
				holder.photoSevenNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(6), imageLoader);
			
			if (holder.photoEightNIV.getVisibility() == View.GONE) {
				holder.photoEightNIV.setVisibility(View.VISIBLE);
			}
			holder.photoEightNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(7), imageLoader);
			
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 9:
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			
			if (holder.photoSevenNIV.getVisibility() == View.GONE) {
				holder.photoSevenNIV.setVisibility(View.VISIBLE);
			}
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(6), imageLoader);
			
			if (holder.photoEightNIV.getVisibility() == View.GONE) {
				holder.photoEightNIV.setVisibility(View.VISIBLE);
			}
			holder.photoEightNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(7), imageLoader);
			
			if (holder.photoNineNIV.getVisibility() == View.GONE) {
				holder.photoNineNIV.setVisibility(View.VISIBLE);
			}
			holder.photoNineNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(8), imageLoader);
			break;
		// Counts outside 1 to 9, such as 0, land here and hide the whole grid.
		default:
			if (holder.photoOneNIV.getVisibility() == View.VISIBLE) {
				holder.photoOneNIV.setVisibility(View.GONE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.VISIBLE) {
				holder.photoTwoNIV.setVisibility(View.GONE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.VISIBLE) {
				holder.photoThreeNIV.setVisibility(View.GONE);
			}
			if (holder.photoFourNIV.getVisibility() == View.VISIBLE) {
				holder.photoFourNIV.setVisibility(View.GONE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.VISIBLE) {
				holder.photoFiveNIV.setVisibility(View.GONE);
			}
			if (holder.photoSixNIV.getVisibility() == View.VISIBLE) {
				holder.photoSixNIV.setVisibility(View.GONE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.VISIBLE) {
				holder.photoSevenNIV.setVisibility(View.GONE);
			}
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Returns the owner id of the record at position, the same value getView compares with the
	 * signed-in user's id. A position outside the list throws IndexOutOfBoundsException.
	 */
	public long getItemRemoteId(int position) {
		PopularOneable popularOneable = records.get(position);
		return popularOneable.getVoRemoteId();
	}
	
	/**
	 * Replaces any earlier listener; null makes delete clicks do nothing.
	 */
	public void setOnItemDelListener(OnItemDelListener onItemDelListener){
		this.onItemDelListener = onItemDelListener;
	}
	
	/**
	 * Called with the adapter position of the row whose delete button was clicked. The adapter
	 * itself removes nothing, so the implementer must change the data, for example through
	 * setData.
	 */
	public interface OnItemDelListener{
		void del(int position);
	}
}
