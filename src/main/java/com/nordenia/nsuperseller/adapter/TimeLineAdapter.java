/*
 * Binds a list of LogTO entries to timeline rows. Each row shows the author's head picture and
 * name, a relative or full timestamp, a log type label, a company name, body text chosen by the
 * log's create type, up to nine thumbnails and an optional location. The constructor reads the
 * picture folder URL, the user map and string resources once, and it fixes picture sizes from the
 * screen width. getView then inflates a row or reuses one through ViewHolder, fills it, and passes
 * the thumbnails to fillNineImage. Tapping a thumbnail starts an image activity with the full-size
 * URL list and the tapped index.
 */
package com.nordenia.nsuperseller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Rows are recycled by the list, so every getView call must set or hide each view again. Otherwise
 * values from an earlier row would stay visible.
 */
public final class TimeLineAdapter extends ArrayAdapter<LogTO> {

	/**
	 * screenWidth is in the same unit as the layout params set later, because it is used directly
	 * to size the head picture and the photo grid.
	 */
	public TimeLineAdapter(Context context, int viewResourceId, ArrayList<LogTO> objects, int screenWidth) {
		// The same list object is passed to super and kept in records, so setData can change what
		// getItem returns by editing that list in place.
		super(context, viewResourceId, objects);
		ctx = context;
		this.viewResourceId = viewResourceId;
		records = objects;
		
		// The folder URL is read once and prefixed to every head and thumbnail name, so the names
		// in LogTO and UserVO must be relative to it.
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		// userMap is looked up by user id for the author and for the ids embedded in transfer and
		// owner-removal content. An id that is missing from this map gives null.
		userMap = Global.getUsers();
		timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINESE);
		// calendar is reused for every row. It is reset at the start of each timestamp conversion,
		// so no value survives between getView calls.
		calendar = new GregorianCalendar();
		// todayCalendar is built from year, month and day only, and only once. Every relative
		// label is measured against the day the adapter was created.
		todayCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR)
				,calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		today = context.getString(R.string.today);
		yesterday = context.getString(R.string.yesterday);
		beforeOfYesterday = context.getString(R.string.before_of_yesterday);
		// The full date pattern is used whenever the log falls outside the three relative labels,
		// including any log from another year.
		dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
		Resources resource = context.getResources();
		// Indexed directly by LogTO.getTypeCode(), so every type code must be a valid index into
		// this resource array.
		logTypeArr = resource.getStringArray(R.array.log_type_flag_arr);
		// The order here is the index contract for the content switch in getView. The create types
		// are 10→0, 11→1, 12→2, 20→3, 21→4, 30→5, 31→6, 13→7 and 32→8, so reordering the array
		// changes which text each type shows.
		createTypeDesc = new String[] { 
				resource.getString(R.string.create_customer),
				resource.getString(R.string.del_customer),
				resource.getString(R.string.del_owner_template),
				resource.getString(R.string.create_employe),
				resource.getString(R.string.del_employe),
				resource.getString(R.string.create_opportunity),
				resource.getString(R.string.del_opportunity),
				resource.getString(R.string.trans_owner_template),
				resource.getString(R.string.normal_log)
		};
		
		// 三列图片，减去头像宽度和边距
		if (screenWidth > 480) {
			// Wider screens use a 76-pixel head. For example, a width of 720 gives (720 - 76 -
			// 114) / 3 = 530 / 3 = 176 after integer division, and each thumbnail is square.
			imageWidth = (screenWidth - 76 - 114) / 3;
			imageHeight = imageWidth;
			headWidth = 76;
			headHeight = 76;
		} else {
			// A width of exactly 480 falls here, because the test is strictly greater than 480.
			// That gives (480 - 48 - 114) / 3 = 318 / 3 = 106 and a 48-pixel head.
			imageWidth = (screenWidth - 48 - 114) / 3;
			imageHeight = imageWidth;
			headWidth = 48;
			headHeight = 48;
		}
		
		// All adapters share one Volley request queue; each builds its own ImageLoader, and every
		// NetworkImageView in its rows loads through this loader.
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}
	
	/**
	 * Replaces the whole content rather than appending. An empty logs list leaves the timeline
	 * empty, and notifyDataSetChanged makes the list call getView again for the visible rows.
	 */
	public void setData(List<LogTO> logs) {
		records.clear();
		records.addAll(logs);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// photoUrls holds the full-size URLs that the click listeners send. Thumbnails come
		// separately from getThumbPhotosUrl inside fillNineImage.
		LogTO to = getItem(position);
		final ArrayList<String> photoUrls = to.getPhotosUrl();
		
		ViewHolder holder;
		// The view lookups and fixed sizing are done only when a row is first inflated. Recycled
		// rows get their holder back from the tag.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();
			// The row is inflated without a parent, so the sizes below are written into the child
			// views' own layout params before the row is first laid out.
			convertView = mInflater.inflate(viewResourceId, null);
			// 头像
			holder.headNIV = (NetworkImageView) convertView.findViewById(R.id.niv_head);
			// The head size depends only on screen width, so it is set once per inflated row
			// rather than on every bind.
			ViewGroup.LayoutParams param = holder.headNIV.getLayoutParams();
			param.width = headWidth;
			param.height = headHeight;
			holder.headNIV.setStyle(1);
			holder.headNIV.setSideColor(Color.WHITE);
			holder.headNIV.setSideWidth(4);
			holder.headNIV.setDefaultImageResId(R.drawable.default_head_rect);
			holder.headNIV.setErrorImageResId(R.drawable.default_head_rect);
			
			// 用户名称
			holder.userNameTV = (TextView) convertView.findViewById(R.id.tv_user_name);
			// 日志类型
			holder.logTypeTV = (TextView) convertView.findViewById(R.id.tv_log_type);
			// 日志时间
			holder.dateTimeTV = (TextView) convertView.findViewById(R.id.tv_date_time);
			// 员工单位名称
			holder.companyNameTV = (TextView) convertView.findViewById(R.id.tv_company_name);
			// 日志内容
			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);
			
			// 图片1 ～ 9
			holder.photoOneNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_one);
			// Every one of the nine slots gets the same square size and the same placeholder. Any
			// slot can hold any photo position when the row is reused.
			param = holder.photoOneNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoOneNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoOneNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoTwoNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_two);
			param = holder.photoTwoNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoTwoNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoTwoNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoThreeNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_three);
			param = holder.photoThreeNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoThreeNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoThreeNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoFourNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_four);
			param = holder.photoFourNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoFourNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoFourNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoFiveNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_five);
			param = holder.photoFiveNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoFiveNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoFiveNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoSixNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_six);
			param = holder.photoSixNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoSixNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoSixNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoSevenNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_seven);
			param = holder.photoSevenNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoSevenNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoSevenNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoEightNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_eight);
			param = holder.photoEightNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoEightNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoEightNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.photoNineNIV = (NetworkImageView) convertView.findViewById(R.id.niv_photo_nine);
			param = holder.photoNineNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoNineNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoNineNIV.setErrorImageResId(R.drawable.pic_loading);
			
			holder.locationTV = (TextView) convertView.findViewById(R.id.tv_location);
			
			// The holder stored as the tag is what the else branch reads back. The two branches
			// must agree on the ViewHolder type.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 添加图片onclick事件
		holder.photoOneNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ctx is cast to Activity when clicked, so the adapter must be built with an
				// Activity context. The intent carries the full-size list and a zero-based index,
				// here 0 for the first slot.
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 0);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoTwoNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				// Each slot sends its own zero-based position, 1 here for the second slot. Slot n
				// always sends index n-1, and this matches the order in which fillNineImage
				// assigns thumbnails.
				intent.putExtra("extra_index", 1);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoThreeNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 2);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoFourNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 3);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoFiveNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 4);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoSixNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 5);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoSevenNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 6);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoEightNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				intent.putExtra("extra_index", 7);
				((Activity) ctx).startActivity(intent);
			}
		});
		holder.photoNineNIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", photoUrls);
				// The ninth slot sends index 8, so photoUrls must have at least nine entries
				// whenever a ninth thumbnail is shown and can be tapped.
				intent.putExtra("extra_index", 8);
				((Activity) ctx).startActivity(intent);
			}
		});
		
		// 填充头像
		UserVO user = userMap.get(to.getUserRemoteId());
		// user is dereferenced without a check, so the log's author id must be a key in userMap.
		// The head URL is the folder URL followed by the user's headName.
		holder.headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);
		
		// 填充日志时间
		long time = to.getAddTime();
		// getAddTime is in seconds and is multiplied by 1000 to get the milliseconds that Calendar
		// expects.
		calendar.setTimeInMillis(time * 1000);
		// 不同年份时直接显示完整日期
		int difference = calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
				? calendar.get(Calendar.DAY_OF_YEAR) - todayCalendar.get(Calendar.DAY_OF_YEAR)
				: Integer.MAX_VALUE;
		// For example, if todayCalendar is day 100 and the log is day 99, the difference is -1,
		// its absolute value is 1, and the row shows the yesterday label with HH:mm.
		if (Math.abs(difference) == 0) {
			holder.dateTimeTV.setText(today + " " + timeFormat.format(calendar.getTime()));
		} else if (Math.abs(difference) == 1) {
			holder.dateTimeTV.setText(yesterday + " " + timeFormat.format(calendar.getTime()));
		} else if (Math.abs(difference) == 2) {
			holder.dateTimeTV.setText(beforeOfYesterday + " " + timeFormat.format(calendar.getTime()));
		} else {
			// Reached for differences of three days or more and for other years, and shows
			// yyyy-MM-dd HH:mm.
			holder.dateTimeTV.setText(dateFormater.format(calendar.getTime()));
		}
		
		// 填充用户名称、单位名称
		holder.userNameTV.setText(user.getName());
		// The type label and the body text are chosen independently. getTypeCode selects the
		// label, and getCreateType in the switch below selects the content.
		holder.logTypeTV.setText(logTypeArr[to.getTypeCode()]);
		holder.companyNameTV.setText(to.getCompanyName());
		
		// 填充日志内容
		String content = to.getContent();
		// content starts as the raw log text, and any create type not listed keeps it unchanged
		// through default. Each listed case builds the text from createTypeDesc and the LogTO
		// fields.
		switch (to.getCreateType()) {
		case 10: // 新建客户
			content = createTypeDesc[0] + ": " + to.getCompanyName();
			break;
		case 11: // 删除客户
			content = createTypeDesc[1] + ": " + to.getCompanyName();
			break;
		case 12: // 删除负责人
			// Both desc and oAndN are declared inside this case. Java switch scoping lets case 13
			// assign them again without declaring them.
			String desc = createTypeDesc[2];
			// The content is expected to be two user ids separated by a comma. For content "7,3",
			// {0} gets the nickname of user 3 and {1} gets the nickname of user 7, so the second
			// id fills the first placeholder.
			String[] oAndN = to.getContent().split(",");
			// Long.parseLong throws if an id is not numeric, and a missing id gives null from
			// userMap. Both parts must therefore be valid keys.
			desc = desc.replace("{0}", userMap.get(Long.parseLong(oAndN[1])).nickname);
			desc = desc.replace("{1}", userMap.get(Long.parseLong(oAndN[0])).nickname);
			content = desc;
			break;
		case 20: // 新建员工
			content = createTypeDesc[3] + ": " + to.getEmployeName();
			break;
		case 21: // 删除员工
			content = createTypeDesc[4] + ": " + to.getEmployeName();
			break;
		case 30: // 新建商机
			content = createTypeDesc[5] + ": " + to.getOpportunityName();
			break;
		case 31: // 删除商机
			content = createTypeDesc[6] + ": " + to.getOpportunityName();
			break;
		case 13: // 转交负责人
			// The template has three placeholders. {0} is the log author's display name, {1} is
			// the nickname for the second id in the content, and {2} is the nickname for the first
			// id.
			desc = createTypeDesc[7];
			oAndN = to.getContent().split(",");
			// This case uses getName for the author, while the two ids from the content use the
			// nickname field. The same user can appear differently in each position.
			String origin = userMap.get(to.getUserRemoteId()).getName();
			String oOrigin = userMap.get(Long.parseLong(oAndN[1])).nickname;
			String newOrigin = userMap.get(Long.parseLong(oAndN[0])).nickname;
			desc = desc.replace("{0}", origin);
			desc = desc.replace("{1}", oOrigin);
			content = desc.replace("{2}", newOrigin);
			break;
		case 32: // 普通日志
			// Sets the same value content already held. It is listed so that type 32 is handled
			// explicitly next to the other codes.
			content = to.getContent();
			break;
		default:
			break;
		}
		// Set on every bind, because a recycled row must not keep the previous row's text.
		holder.contentTV.setText(content);
		
		// 填充相应数量的图片
		fillNineImage(holder, to);
		
		// 填充位置信息
		if (StringUtils.isNotEmpty(to.getLocation())) {
			holder.locationTV.setText(to.getLocation());
			// The visibility is changed only when it differs, and the same pattern is used for
			// every slot in fillNineImage.
			if (holder.locationTV.getVisibility() == View.GONE) {
				holder.locationTV.setVisibility(View.VISIBLE);
			}
		} else if (holder.locationTV.getVisibility() == View.VISIBLE) {
			holder.locationTV.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * 按图片数量显示缩略图，隐藏多余的图片控件
	 * @param holder
	 * @param to
	 */
	private void fillNineImage(final ViewHolder holder, final LogTO to) {
		// thumbPhotoUrls must have at least getPhotoCount entries, because each case reads indexes
		// 0 to count-1 with no bounds check.
		ArrayList<String> thumbPhotoUrls = to.getThumbPhotosUrl();
		// A count from 1 to 9 fills that many leading slots in order and hides the rest. Any other
		// count, including 0, negative numbers or more than 9, goes to default and hides all nine
		// slots.
		switch (to.getPhotoCount()) {
		case 1:
			// Each thumbnail URL is the folder URL plus the thumbnail name. Slot n shows thumbnail
			// n-1, which lines up with the extra_index sent by that slot's click listener.
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			
			// Hiding the trailing slots is required when a row is reused. A row that showed more
			// photos before would otherwise keep those extra thumbnails visible.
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
			// Every case reassigns the URLs of the slots it shows. Hidden slots keep their old
			// URL, but they are not visible.
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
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
		case 3:
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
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
		case 4:
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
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
		case 5:
			// For five photos, slots one to five become visible and six to nine are hidden. In a
			// three-column layout, this gives a full first row and two cells on the second.
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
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
		case 6:
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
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
		case 7:
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(6), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.GONE) {
				holder.photoSevenNIV.setVisibility(View.VISIBLE);
			}
			
			if (holder.photoEightNIV.getVisibility() == View.VISIBLE) {
				holder.photoEightNIV.setVisibility(View.GONE);
			}
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 8:
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(6), imageLoader);
			holder.photoEightNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(7), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.GONE) {
				holder.photoSevenNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoEightNIV.getVisibility() == View.GONE) {
				holder.photoEightNIV.setVisibility(View.VISIBLE);
			}
			
			if (holder.photoNineNIV.getVisibility() == View.VISIBLE) {
				holder.photoNineNIV.setVisibility(View.GONE);
			}
			break;
		case 9:
			// With nine photos every slot is visible, so this case has no hiding step.
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(5), imageLoader);
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(6), imageLoader);
			holder.photoEightNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(7), imageLoader);
			holder.photoNineNIV.setImageUrl(yunPicFolderUrl + thumbPhotoUrls.get(8), imageLoader);
			
			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoTwoNIV.getVisibility() == View.GONE) {
				holder.photoTwoNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoThreeNIV.getVisibility() == View.GONE) {
				holder.photoThreeNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFourNIV.getVisibility() == View.GONE) {
				holder.photoFourNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoFiveNIV.getVisibility() == View.GONE) {
				holder.photoFiveNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSixNIV.getVisibility() == View.GONE) {
				holder.photoSixNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoSevenNIV.getVisibility() == View.GONE) {
				holder.photoSevenNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoEightNIV.getVisibility() == View.GONE) {
				holder.photoEightNIV.setVisibility(View.VISIBLE);
			}
			if (holder.photoNineNIV.getVisibility() == View.GONE) {
				holder.photoNineNIV.setVisibility(View.VISIBLE);
			}
			break;
		// Setting no URLs here means hidden slots may still hold earlier images. This works only
		// because they are all made GONE.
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
	 * 获取CompanyRemoteId
	 * @param position
	 * @return
	 */
	public long getCompanyRemoteId(int position) {
		// Reads through getItem, so position must be inside the current list.
		return getItem(position).getCompanyRemoteId();
	}
	
	private Context ctx;
	private int viewResourceId;
	/**
	 * This is the same list that was handed to ArrayAdapter, so it is the list that getItem and
	 * getCount reflect.
	 */
	private ArrayList<LogTO> records;
	private String yunPicFolderUrl;
	/**
	 * Keyed by remote user id. It is used for the author of each row and for the ids embedded in
	 * the content of create types 12 and 13.
	 */
	private HashMap<Long, UserVO> userMap;
	private SimpleDateFormat timeFormat;
	/**
	 * This is scratch state for the timestamp conversion in getView. It is overwritten for each
	 * row and is not read outside that call.
	 */
	private GregorianCalendar calendar;
	/**
	 * This is the reference day for the today, yesterday and day-before labels. It is fixed when
	 * the adapter is built.
	 */
	private GregorianCalendar todayCalendar;
	private String today;
	private String yesterday;
	private String beforeOfYesterday;
	private SimpleDateFormat dateFormater;
	private String[] logTypeArr;
	/**
	 * Holds nine templates, and its indexes are tied to the create type codes handled in getView.
	 */
	private String[] createTypeDesc;
	/**
	 * Set once in the constructor from the screen width. Width and height are equal, so thumbnails
	 * are square.
	 */
	private int imageWidth;
	private int imageHeight;
	private int headWidth;
	private int headHeight;
	
	/**
	 * One loader serves the head picture and every thumbnail in every row of this adapter.
	 */
	private ImageLoader imageLoader;
	
	/**
	 * ListView viewHolder 也可比喻为item的布局，
	 */
	private static final class ViewHolder {
		// 头像
		public NetworkImageView headNIV;
		// 用户名称
		public TextView userNameTV;
		// 日志类型
		public TextView logTypeTV;
		// 日志时间
		public TextView dateTimeTV;
		// 员工单位名称
		public TextView companyNameTV;
		// 日志内容
		public TextView contentTV;
		// 图片1～9
		public NetworkImageView photoOneNIV;
		/**
		 * The nine slots are filled in order. fillNineImage shows the first photoCount of them,
		 * and each slot's click listener sends its own zero-based index.
		 */
		public NetworkImageView photoTwoNIV;
		public NetworkImageView photoThreeNIV;
		public NetworkImageView photoFourNIV;
		public NetworkImageView photoFiveNIV;
		public NetworkImageView photoSixNIV;
		public NetworkImageView photoSevenNIV;
		public NetworkImageView photoEightNIV;
		public NetworkImageView photoNineNIV;
		// 位置信息
		public TextView locationTV;
	}
}
