/*
 * Binds a list of LogTO records to the rows of an activity timeline. Each row shows a date header,
 * the author's name and the time, a partly coloured description line, optional content text, up to
 * nine thumbnails in a grid and an optional location. The constructor works out the thumbnail size
 * from the display width, loads the description templates from resources and records the date of
 * the last entry; setData replaces the list and refreshes that date. getView creates or reuses a
 * row through ViewHolder and decides the header and divider from the dates of neighbouring
 * entries. It then builds the description span according to createType and hands the images to
 * fillNineImage. Tapping a thumbnail starts an activity with the entry's full photo URL list and
 * the index of the tapped cell.
 */
package com.nordenia.nsuperseller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.UserVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ArrayAdapter whose superclass and fields hold the same ArrayList instance, so getCount, getView
 * and ArrayAdapter's own accessors all read one set of entries, and setData changes that set in
 * place.
 */
public final class LogAdapter extends ArrayAdapter<LogTO> {
	private Context ctx;
	private int viewResourceId;
	/**
	 * The same list object handed to super in the constructor; setData clears it and refills it
	 * rather than assigning a new list.
	 */
	private ArrayList<LogTO> logs;
	/**
	 * Base URL placed in front of each relative thumbnail path when fillNineImage builds a
	 * request.
	 */
	private String yunPicFolderUrl;
	/**
	 * Thumbnail edge in pixels, computed once in the constructor; imageHeight is always given the
	 * same value, so each grid cell is square.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Date string of the final entry in logs; every row with this date has its divider line made
	 * INVISIBLE, so the last date group ends without a line.
	 */
	private String lastDate;
	private ImageLoader imageLoader;

	/**
	 * Labels indexed by the entry's type code for createType 0 rows; a type code at or beyond the
	 * array length throws ArrayIndexOutOfBoundsException in getView.
	 */
	private String[] logTypeArr;
	/**
	 * Resource templates at fixed indices; getView maps createType to an index (10→0, 11→1, 12→2,
	 * 20→3, 21→4, 30→5, 31→6, 13→7) and, for 12 and 13, replaces {n} placeholders in the chosen
	 * text.
	 */
	private String[] createTypeDesc;
	/**
	 * User map keyed by remote id, as returned by Global.getUsers() when the adapter is built;
	 * cases 12 and 13 resolve the ids found in an entry's content through it.
	 */
	private HashMap<Long, UserVO> userMap;

	/**
	 * displayWidth is in pixels and is used only for the thumbnail size; logs must be non-null,
	 * because its size is read below and it is stored by reference in both this class and the
	 * superclass.
	 */
	public LogAdapter(Context ctx, int viewResourceId,
			ArrayList<LogTO> logs, int displayWidth) {
		// super receives the same list, so ArrayAdapter methods such as getItem see exactly the
		// entries this class indexes.
		super(ctx, viewResourceId, logs);
		this.ctx = ctx;
		this.viewResourceId = viewResourceId;
		this.logs = logs;

		// set the yun pic folder url value
		yunPicFolderUrl = Global.getYunPicFolderUrl();

		Resources res = ctx.getResources();
		// Read once per adapter so that getView indexes plain arrays instead of calling Resources
		// for every row.
		logTypeArr = res.getStringArray(R.array.log_type_flag_arr);
		// Nine slots filled in the order below; getView reaches them only by fixed index, so
		// reordering these lines changes which template each createType shows.
		createTypeDesc = new String[9];

		createTypeDesc[0] = res.getString(R.string.create_customer);
		createTypeDesc[1] = res.getString(R.string.del_customer);
		createTypeDesc[2] = res.getString(R.string.del_owner_template);
		createTypeDesc[3] = res.getString(R.string.create_employe);
		createTypeDesc[4] = res.getString(R.string.del_employe);
		createTypeDesc[5] = res.getString(R.string.create_opportunity);
		createTypeDesc[6] = res.getString(R.string.del_opportunity);
		createTypeDesc[7] = res.getString(R.string.trans_owner_template);
		createTypeDesc[8] = res.getString(R.string.normal_log);
		
		userMap = Global.getUsers();

		// Three thumbnails fit across a row once the fixed margins are subtracted, and the margin
		// differs above 480 px and at or below it. Example: 720 gives (720 - 76 - 114) / 3 = 176,
		// and 480 gives (480 - 48 - 114) / 3 = 106; integer division drops any remainder.
		if (displayWidth > 480) {
			imageWidth = (displayWidth - 76 - 57 * 2) / 3;
			imageHeight = imageWidth;
		} else {
			imageWidth = (displayWidth - 48 - 57 * 2) / 3;
			imageHeight = imageWidth;
		}

		// For an empty list lastDate stays null; no row is drawn in that case, so nothing compares
		// against it.
		if (logs.size() > 0) {
			// Takes the last element as the final date group, which holds only when the list
			// arrives ordered by date.
			lastDate = logs.get(logs.size() - 1).getDate();
		}

		// Each adapter builds its own loader on the shared request queue; all of its rows share it.
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
	}

	/**
	 * Replaces the contents of the shared list and redraws the rows; because ArrayAdapter holds
	 * the same ArrayList, no new adapter is needed. When the new list is empty, lastDate keeps its
	 * earlier value.
	 */
	public void setData(List<LogTO> logs) {
		this.logs.clear();
		this.logs.addAll(logs);
		if (logs.size() > 0) {
			lastDate = logs.get(logs.size() - 1).getDate();
		}
		// Called after the list and lastDate are updated, so the ListView re-queries getCount and
		// getView against the new data.
		notifyDataSetChanged();
	}

	/**
	 * Reads the shared list directly, so the count always matches the positions that getView and
	 * getItemRemoteId index.
	 */
	@Override
	public int getCount() {
		return logs.size();
	}
	
	/**
	 * Rows are recycled, so every child whose text or visibility depends on the entry is set in
	 * both directions on each call; if a reset branch were dropped, a row would keep state from
	 * the entry it showed before. The getVisibility checks only skip redundant setVisibility
	 * calls.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so that the thumbnail click listeners created below capture this row's
		// entry.
		final LogTO to = logs.get(position);
		ViewHolder holder;

		// First use of a row: inflate it, look up each child once and keep the children in a
		// ViewHolder stored as the view's tag, so later reuse skips findViewById.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			holder = new ViewHolder();

			// Inflated with no parent, so the root layout parameters from the XML are not resolved
			// against the list.
			convertView = inflater.inflate(viewResourceId, null);
			holder.dateAndWeekTV = (TextView) convertView
					.findViewById(R.id.tv_date_and_week);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			holder.descTV = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_time);
			holder.lineIV = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.contentTV = (TextView) convertView
					.findViewById(R.id.tv_content);

			holder.photoOneNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_one);
			// The existing layout params object is edited in place before the row is first laid
			// out, so the cell takes the computed square size.
			ViewGroup.LayoutParams param = holder.photoOneNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			// The same drawable serves as the placeholder while an image loads and as the image
			// shown when loading fails.
			holder.photoOneNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoOneNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoTwoNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_two);
			param = holder.photoTwoNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoTwoNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoTwoNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoThreeNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_three);
			param = holder.photoThreeNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoThreeNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoThreeNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoFourNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_four);
			param = holder.photoFourNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoFourNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoFourNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoFiveNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_five);
			param = holder.photoFiveNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoFiveNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoFiveNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoSixNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_six);
			param = holder.photoSixNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoSixNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoSixNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoSevenNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_seven);
			param = holder.photoSevenNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoSevenNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoSevenNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoEightNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_eight);
			param = holder.photoEightNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoEightNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoEightNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.photoNineNIV = (NetworkImageView) convertView
					.findViewById(R.id.niv_photo_nine);
			param = holder.photoNineNIV.getLayoutParams();
			param.width = imageWidth;
			param.height = imageHeight;
			holder.photoNineNIV.setDefaultImageResId(R.drawable.pic_loading);
			holder.photoNineNIV.setErrorImageResId(R.drawable.pic_loading);

			holder.locationTV = (TextView) convertView
					.findViewById(R.id.tv_location);

			// The holder travels with the view, so a recycled convertView brings its looked-up
			// children along.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Header rule: the date-and-weekday line shows on the first row and on any row whose date
		// differs from the previous entry, so consecutive entries from one day share a single
		// header. Example: dates A, A, B show headers on rows 0 and 2 only.
		if (getCount() > 1) {
			if (position > 0) {
				LogTO prevTO = logs.get(position - 1);
				// Dates are compared as strings, so grouping holds only when entries with the same
				// date sit next to each other.
				if (to.getDate().equals(prevTO.getDate())) {
					if (holder.dateAndWeekTV.getVisibility() == View.VISIBLE) {
						holder.dateAndWeekTV.setVisibility(View.GONE);
					}
				} else {
					if (holder.dateAndWeekTV.getVisibility() == View.GONE) {
						holder.dateAndWeekTV.setVisibility(View.VISIBLE);
					}
					// The text is rewritten whenever the header is shown, since a recycled row may
					// still carry another day's header.
					holder.dateAndWeekTV.setText(to.getDate() + " "
							+ to.getWeek());
				}
			} else {
				if (holder.dateAndWeekTV.getVisibility() == View.GONE) {
					holder.dateAndWeekTV.setVisibility(View.VISIBLE);
				}
				holder.dateAndWeekTV.setText(to.getDate() + " " + to.getWeek());
			}

			// Divider rule: INVISIBLE, which keeps its space, for each row dated lastDate, and
			// VISIBLE otherwise. With dates A, A, B the line shows on rows 0 and 1 and is hidden
			// on row 2.
			if (to.getDate().equals(lastDate)) {
				if (holder.lineIV.getVisibility() == View.VISIBLE) {
					holder.lineIV.setVisibility(View.INVISIBLE);
				}
			} else {
				if (holder.lineIV.getVisibility() == View.INVISIBLE) {
					holder.lineIV.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// A list with a single entry always shows that entry's header and never its divider.
			if (holder.dateAndWeekTV.getVisibility() == View.GONE) {
				holder.dateAndWeekTV.setVisibility(View.VISIBLE);
			}
			holder.dateAndWeekTV.setText(to.getDate() + " " + to.getWeek());

			holder.lineIV.setVisibility(View.INVISIBLE);
		}

		// Each thumbnail opens the image viewer through an implicit intent action, passing the
		// full-size URL list and the zero-based index of the tapped cell (0 here through 8 for the
		// ninth). The listener is replaced on every bind, so it always points at the entry
		// currently shown.
		holder.photoOneNIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast that follows needs the adapter's Context to be an Activity; any other
				// Context throws ClassCastException when a thumbnail is tapped.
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

		// The ninth cell passes index 8, the last position a nine-photo entry supplies.
		holder.photoNineNIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
				intent.putExtra("extra_photos_url", to.getPhotosUrl());
				intent.putExtra("extra_index", 8);
				((Activity) ctx).startActivity(intent);
			}
		});

		holder.timeTV.setText(to.getTime());
		// Looks up the author by remote id in the current global user map; an id missing from the
		// map returns null, and reading nickname on it throws NullPointerException.
		holder.nameTV.setText(Global.getUsers().get(to.getUserRemoteId()).nickname);

		// span carries the description line. content is assigned only for createType 0, so for
		// every other type the content view ends up hidden.
		SpannableString span = null;
		String desc = null;
		String content = null;
		int begin, end;
		// Most cases build desc as prefix + name + suffix and colour only the name: begin is the
		// prefix length and end = begin + name length, so the span covers exactly the inserted
		// name. Cases 12, 13 and 32 instead locate their spans from the template or from spaces.
		switch (to.getCreateType()) {
			case 0:
				// Contact entry: the literal prefix is four characters plus a space, hence begin =
				// 5. For the name "Li", desc is the prefix + "Li" + " " + the label, and the span
				// covers indices 5 to 7.
				if (StringUtils.isNotEmpty(to.getEmployeName())) {
					desc = "对联系人 " + to.getEmployeName() + " " + logTypeArr[to.getTypeCode()];
					begin = 5;
					end = begin + to.getEmployeName().length();
					span = new SpannableString(desc);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
							begin, end, 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
				} else if (StringUtils.isNotEmpty(to.getOpportunityName())) {
					// Same layout with a six-character prefix (five characters plus a space), so
					// begin = 6.
					desc = "对销售机会 " + to.getOpportunityName() + " " + logTypeArr[to.getTypeCode()];
					begin = 6;
					end = begin + to.getOpportunityName().length();
					span = new SpannableString(desc);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
							begin, end, 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// Neither name is set, so the bare type label is shown with no coloured part.
					desc = logTypeArr[to.getTypeCode()];
					span = new SpannableString(desc);
				}
				
				// Only this case sets content, so only createType 0 rows show the content text
				// view.
				content = to.getContent();
				
				break;
			// The prefix is the template text followed by ": ", which is why begin adds 2.
			// Example: a template of length 4 and the company "Acme" give begin 6, end 10 and desc
			// = template + ": Acme ".
			case 10:
				begin = createTypeDesc[0].length() + 2;
				// The company name must be non-null here, because its length is read before the
				// string is built.
				end = begin + to.getCompanyName().length();
				desc = createTypeDesc[0] + ": " + to.getCompanyName() + " ";
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						begin, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 11:
				begin = createTypeDesc[1].length() + 2;
				end = begin + to.getCompanyName().length();
				desc = createTypeDesc[1] + ": " + to.getCompanyName() + " ";
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						begin, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 12:
				// content holds two user ids as "x,y". The nickname for the second id replaces {0}
				// and the one for the first id replaces {1}. The spans assume the template starts
				// with {0} and ends with {1}: the first span covers 0 to delOne.length(), the
				// second the last delTwo.length() characters.
				String delPattern = createTypeDesc[2];
				String[] delRemoteIdArr = to.getContent().split(",");
				// A non-numeric id throws NumberFormatException, an id absent from userMap gives
				// null and a NullPointerException on nickname, and content without a comma throws
				// ArrayIndexOutOfBoundsException.
				String delOne = userMap.get(Long.parseLong(delRemoteIdArr[1])).nickname;
				String delTwo = userMap.get(Long.parseLong(delRemoteIdArr[0])).nickname;
				delPattern = delPattern.replace("{0}", delOne);
				delPattern = delPattern.replace("{1}", delTwo);
				
				span = new SpannableString(delPattern);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						0, delOne.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						delPattern.length() - delTwo.length(), delPattern.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 20:
				// Same prefix-plus-name layout as cases 10 and 11, using the employee name, which
				// must be non-null.
				begin = createTypeDesc[3].length() + 2;
				end = begin + to.getEmployeName().length();
				desc = createTypeDesc[3] + ": " + to.getEmployeName() + " ";
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						begin, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 21:
				begin = createTypeDesc[4].length() + 2;
				end = begin + to.getEmployeName().length();
				desc = createTypeDesc[4] + ": " + to.getEmployeName() + " ";
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						begin, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 30:
				// Same layout with the opportunity name, which must be non-null.
				begin = createTypeDesc[5].length() + 2;
				end = begin + to.getOpportunityName().length();
				desc = createTypeDesc[5] + ": " + to.getOpportunityName() + " ";
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						begin, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 31:
				begin = createTypeDesc[6].length() + 2;
				end = begin + to.getOpportunityName().length();
				desc = createTypeDesc[6] + ": " + to.getOpportunityName() + " ";
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						begin, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 32:
				// Stage change: desc is the 6-character prefix + name + a 7-character middle part
				// (space, five characters, space) + the trimmed content, so fromIndex = 6 + 1 + 6
				// + name length lands on the first character of the content. Example: name "X" and
				// content "P to Q" give fromIndex 14, first 15, second 18 and length 20, so the
				// spans cover "P" and " Q".
				int fromIndex = 6 + 1 + 6 + to.getOpportunityName().length();
				String tempContent = to.getContent();
				tempContent = tempContent.trim();
				desc = "对销售机会 " + to.getOpportunityName() + " 销售阶段由 " + tempContent;
				// The first span runs up to the next space, so the content needs a space after its
				// first word; otherwise indexOf returns -1 and setSpan rejects the range.
				int first = desc.indexOf(" ", fromIndex);
				// The second span starts at the last space, so it includes that space along with
				// the final word.
				int second = desc.lastIndexOf(" ");
				span = new SpannableString(desc);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						fromIndex, first, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						second, desc.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			case 13:
				// Transfer: content is "x,y". {0} gets the acting user's getName() value, {1} the
				// nickname for the second id and {2} the nickname for the first id. The spans
				// assume {0} opens the template, exactly four characters separate {0} from {1},
				// and {2} closes it. Example: names of lengths 3, 2 and 4 give spans 0 to 3, 7 to
				// 9 and the last four characters.
				String transPattern = createTypeDesc[7];
				String[] transRemoteIdArr = to.getContent().split(",");
				String nickname = userMap.get(to.getUserRemoteId()).getName();
				String nicknameOne = userMap.get(Long.parseLong(transRemoteIdArr[1])).nickname;
				String nicknameTwo = userMap.get(Long.parseLong(transRemoteIdArr[0])).nickname;
				transPattern = transPattern.replace("{0}", nickname);
				transPattern = transPattern.replace("{1}", nicknameOne);
				transPattern = transPattern.replace("{2}", nicknameTwo);
				
				span = new SpannableString(transPattern);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						0, nickname.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						nickname.length() + 4, nickname.length() + 4 + nicknameOne.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#99b2f41f")), 
						transPattern.length() - nicknameTwo.length(), transPattern.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				break;
			// Any other createType shows the raw content with no colour.
			default:
				desc = to.getContent();
				span = new SpannableString(desc);
		}

		if (span == null) {
			if (holder.descTV.getVisibility() == View.VISIBLE) {
				holder.descTV.setVisibility(View.GONE);
			}
		} else {
			if (holder.descTV.getVisibility() == View.GONE) {
				holder.descTV.setVisibility(View.VISIBLE);
			}
			// The SpannableString keeps its colour spans when set as the TextView's text.
			holder.descTV.setText(span);
		}

		// Tests the local content, which stays null outside createType 0, and then displays the
		// entry's content text.
		if (StringUtils.isEmpty(content)) {
			if (holder.contentTV.getVisibility() == View.VISIBLE) {
				holder.contentTV.setVisibility(View.GONE);
			}
		} else {
			holder.contentTV.setText(to.getContent());

			if (holder.contentTV.getVisibility() == View.GONE) {
				holder.contentTV.setVisibility(View.VISIBLE);
			}
		}

		// The image grid is bound on every call, so new and recycled rows both reset all nine
		// cells for this entry.
		fillNineImage(holder, to);

		// The location line shows only when the entry has a non-empty location; otherwise it is
		// hidden, so a recycled row does not keep an old location.
		if (StringUtils.isNotEmpty(to.getLocation())) {
			holder.locationTV.setText(to.getLocation());

			if (holder.locationTV.getVisibility() == View.GONE) {
				holder.locationTV.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.locationTV.getVisibility() == View.VISIBLE) {
				holder.locationTV.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Shows the first photoCount cells and hides the rest. Each shown cell loads yunPicFolderUrl +
	 * the matching thumbnail path through the adapter's imageLoader. thumbPhotoUrls must hold at
	 * least photoCount entries, or get throws IndexOutOfBoundsException. Example: a count of 4
	 * loads paths 0 to 3 into cells one to four and hides cells five to nine.
	 */
	private void fillNineImage(ViewHolder holder, LogTO to) {
		ArrayList<String> thumbPhotoUrls = to.getThumbPhotosUrl();
		// Only counts 1 through 9 have a case; 0, negative values and anything above 9 fall to
		// default, which hides all nine cells.
		switch (to.getPhotoCount()) {
		case 1:
			// Cells that are hidden get no new URL, only a visibility change, so whatever image
			// they held before stays attached while they are GONE.
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);

			if (holder.photoOneNIV.getVisibility() == View.GONE) {
				holder.photoOneNIV.setVisibility(View.VISIBLE);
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
		case 2:
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(3), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(4), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(5), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(5), imageLoader);
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(6), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(5), imageLoader);
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(6), imageLoader);
			holder.photoEightNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(7), imageLoader);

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
			holder.photoOneNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(0), imageLoader);
			holder.photoTwoNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(1), imageLoader);
			holder.photoThreeNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(2), imageLoader);
			holder.photoFourNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(3), imageLoader);
			holder.photoFiveNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(4), imageLoader);
			holder.photoSixNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(5), imageLoader);
			holder.photoSevenNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(6), imageLoader);
			holder.photoEightNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(7), imageLoader);
			holder.photoNineNIV.setImageUrl(yunPicFolderUrl
					+ thumbPhotoUrls.get(8), imageLoader);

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
		// No photos or a count outside 1 to 9: every cell is hidden and no image request is made.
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
	 * Holds a row's child views, found once at inflation; getView writes the fields once and reads
	 * them on every later reuse of the row.
	 */
	private static final class ViewHolder {
		public TextView dateAndWeekTV;
		public TextView nameTV;
		public TextView descTV;
		public TextView timeTV;
		public ImageView lineIV;
		public TextView contentTV;

		/**
		 * Grid cells one to nine, filled in order by fillNineImage and opening the viewer at index
		 * 0 to 8 when tapped.
		 */
		public NetworkImageView photoOneNIV;
		public NetworkImageView photoTwoNIV;
		public NetworkImageView photoThreeNIV;
		public NetworkImageView photoFourNIV;
		public NetworkImageView photoFiveNIV;
		public NetworkImageView photoSixNIV;
		public NetworkImageView photoSevenNIV;
		public NetworkImageView photoEightNIV;
		public NetworkImageView photoNineNIV;

		public TextView locationTV;
	}

	/**
	 * Returns the remote id of the record behind the row at position, read from the shared list;
	 * position must be between 0 and getCount() - 1, or get throws IndexOutOfBoundsException.
	 */
	public long getItemRemoteId(int position) {
		LogTO log = logs.get(position);
		return log.getVoRemoteId();
	}
}
