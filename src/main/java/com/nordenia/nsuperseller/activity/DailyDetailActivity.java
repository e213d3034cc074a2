/*
 * Shows one daily post in a list header (author, text, time, location and up to nine photo
 * thumbnails) and lists the post's replies as the rows below it. onCreate builds the header, the
 * author's edit/delete popup and the title bar. onResume reloads the post from the local store and
 * starts a background reply download when a network is present; offline it shows the locally
 * stored replies. Three AsyncTask inner classes call the server through dailyBiz, and each retries
 * once after a silent re-login when the server answers code -100. A successful reply deletion
 * starts a fresh reply download, and a successful post deletion closes the screen.
 */
package com.nordenia.nsuperseller.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ReplyAdapter;
import com.nordenia.nsuperseller.biz.DailyBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ReplyTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.DailyVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public final class DailyDetailActivity extends BaseContentActivity {

	private DailyBiz dailyBiz;
	
	private ImageLoader imageLoader;
	/**
	 * Prefix put in front of every avatar and photo name to form the URL that imageLoader fetches.
	 */
	private String yunPicFolderUrl;
	/**
	 * Pixel side of each square photo slot, chosen in onCreate from the display width and capped
	 * at 110 or 68.
	 */
	private int imageWidth;
	private int imageHeight;
	private BitmapFactory.Options headOptions;
	/**
	 * Avatar side in pixels: 76 on displays wider than 480 pixels, otherwise 48.
	 */
	private int headWidth;
	private int headHeight;
	
	/**
	 * Header view added to the list at position 0, so every reply row sits one position below its
	 * adapter index.
	 */
	private View header;
	private TextView commentTV;

	private ListView dailyReplyList;
	
	/**
	 * Post being shown, read from the local store in onCreate and read again in onResume when a
	 * network is present.
	 */
	private DailyVO dailyVO;
	
	private NetworkImageView headNIV;
	private TextView nameTV;
	private TextView contentTV;
	private ImageButton replyIBtn;
	private TextView timeTV;
	private TextView areaTV;
	private LinearLayout commentNumLinear;
	/**
	 * Nine photo slots in order; slot i shows the i-th name from the post's photos list.
	 */
	private NetworkImageView oneNIV;
	private NetworkImageView twoNIV;
	private NetworkImageView threeNIV;
	private NetworkImageView fourNIV;
	private NetworkImageView fiveNIV;
	private NetworkImageView sixNIV;
	private NetworkImageView sevenNIV;
	private NetworkImageView eightNIV;
	private NetworkImageView nineNIV;

	private ReplyAdapter adapter;
	
	private OneIBtnNavFragment navFragment;
	/**
	 * Drop-down holding the edit and delete buttons, toggled by the title bar's op button.
	 */
	private PopupWindow addPop;

	/**
	 * Assigned near the end of onCreate and used by the confirm dialogs that the click handlers
	 * open.
	 */
	private FragmentManager fragmentManager;
	
	/**
	 * Remote id from the launching intent, kept so onResume can read the post again.
	 */
	private long dailyRemoteId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_detail);
		
		dailyBiz = DailyBiz.getInstance(ctx);
		imageLoader = new ImageLoader(ctx,Global.getRequestQueue(ctx));
		yunPicFolderUrl = Global.getYunPicFolderUrl();
		
		// The pixel width of the default display decides which of the two size sets is used.
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		// Any width above 480 gives at least (481 - 76 - 24) / 3 = 127, so this branch always caps
		// the slot at 110; a 720-pixel display gives 206, which also becomes 110.
		if(displayPoint.x > 480) {
			headWidth = 76;
			headHeight = 76;
			imageWidth = (displayPoint.x - 76 - 24)/3;
			imageWidth = imageWidth > 110 ? 110 : imageWidth;
			imageHeight = imageWidth;
		} else {
			headWidth = 48;
			headHeight = 48;
			imageWidth = (displayPoint.x - 48 - 24)/3;
			imageWidth = imageWidth > 68 ? 68 : imageWidth;
			imageHeight = imageWidth;
		}
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// This inflation replaces the header field, so this view, not one inflated in
		// findAndInitViews, is the one searched below and added to the list.
		header = inflater.inflate(R.layout.header_of_daily_detail, null);
		
		/// 头部数据
        headNIV = (NetworkImageView) header.findViewById(R.id.niv_head);
        // Reusing param works because getLayoutParams returns the view's own params object, so
        // writing width and height resizes the avatar.
        ViewGroup.LayoutParams param = headNIV.getLayoutParams();
        param.width = headWidth;
        param.height = headHeight;
        headNIV.setDefaultImageResId(R.drawable.pic_loading);
        headNIV.setErrorImageResId(R.drawable.pic_loading);
        headNIV.setStyle(1);
        headNIV.setSideColor(Color.WHITE);
        headNIV.setSideWidth(4);
        
        nameTV = (TextView) header.findViewById(R.id.tv_name);
        contentTV = (TextView) header.findViewById(R.id.tv_content);
        replyIBtn = (ImageButton) header.findViewById(R.id.ibtn_reply);
        timeTV = (TextView) header.findViewById(R.id.tv_time);
        areaTV = (TextView) header.findViewById(R.id.tv_area);
        commentNumLinear = (LinearLayout) header.findViewById(R.id.linear_comment_num);
        commentTV = (TextView) header.findViewById(R.id.tv_comment_num);
        
        // Each slot gets the square size computed above and shows the loading drawable while its
        // image loads and when loading fails.
        oneNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_one);
        param = oneNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        oneNIV.setDefaultImageResId(R.drawable.pic_loading);
        oneNIV.setErrorImageResId(R.drawable.pic_loading);
        
        twoNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_two);
        param = twoNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        twoNIV.setDefaultImageResId(R.drawable.pic_loading);
        twoNIV.setErrorImageResId(R.drawable.pic_loading);
        
        threeNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_three);
        param = threeNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        threeNIV.setDefaultImageResId(R.drawable.pic_loading);
        threeNIV.setErrorImageResId(R.drawable.pic_loading);
        
        fourNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_four);
        param = fourNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        fourNIV.setDefaultImageResId(R.drawable.pic_loading);
        fourNIV.setErrorImageResId(R.drawable.pic_loading);
        
        fiveNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_five);
        param = fiveNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        fiveNIV.setDefaultImageResId(R.drawable.pic_loading);
        fiveNIV.setErrorImageResId(R.drawable.pic_loading);
        
        sixNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_six);
        param = sixNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        sixNIV.setDefaultImageResId(R.drawable.pic_loading);
        sixNIV.setErrorImageResId(R.drawable.pic_loading);
        
        sevenNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_seven);
        param = sevenNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        sevenNIV.setDefaultImageResId(R.drawable.pic_loading);
        sevenNIV.setErrorImageResId(R.drawable.pic_loading);
        
        eightNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_eight);
        param = eightNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        eightNIV.setDefaultImageResId(R.drawable.pic_loading);
        eightNIV.setErrorImageResId(R.drawable.pic_loading);
        
        nineNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_nine);
        param = nineNIV.getLayoutParams();
        param.width = imageWidth;
        param.height = imageHeight;
        nineNIV.setDefaultImageResId(R.drawable.pic_loading);
        nineNIV.setErrorImageResId(R.drawable.pic_loading);
        // If the extra is missing the id is 0; a post with this id must be in the local store,
        // because dailyVO is dereferenced right away.
        dailyRemoteId = getIntent().getLongExtra("extra_daily_remote_id", 0);
        dailyVO = dailyBiz.getDailyByRemoteId(dailyRemoteId);
        ArrayList<ReplyTO> replys = new ArrayList<ReplyTO>();
        // The adapter starts with an empty list; rows come in later through setData from onResume
        // or a download task.
        adapter = new ReplyAdapter(ctx,R.layout.list_item_of_reply,replys,displayPoint.x,false,dailyVO.remoteId);
        
        // These locals shadow the fields of the same names and repeat the same width test, so they
        // hold the same 76 or 48.
        int headWidth = 48;
        int headHeight = 48;
		if(displayPoint.x > 480) {
			headWidth = 76;
			headHeight = 76;
		} 
		headOptions = new BitmapFactory.Options();
		headOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		headOptions.inPurgeable = true;
		headOptions.inInputShareable = true;
		headOptions.outWidth = headWidth;
		headOptions.outHeight = headHeight;
		// The author is looked up by the post's userRemoteId in the global user collection; the
		// avatar URL is the folder URL followed by that user's headName.
		final UserVO user = Global.getUsers().get(dailyVO.userRemoteId);
		headNIV.setImageUrl(yunPicFolderUrl + user.headName,imageLoader);
		nameTV.setText(user.getName());
		contentTV.setText(dailyVO.content);
		// Opens the reply screen through an implicit action, passing the post's remote id under
		// the same extra key this screen reads.
		replyIBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.DAILY.REPLY");
				intent.putExtra("extra_daily_remote_id", dailyVO.remoteId);
				startActivity(intent);
			}
		});
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar calendar = new GregorianCalendar();
		// addTime holds seconds; multiplying by 1000L gives the milliseconds the calendar expects
		// and makes the product a long, so large values do not overflow an int.
		calendar.setTimeInMillis(dailyVO.addTime * 1000L);
		timeTV.setText(timeFormat.format(calendar.getTime()));
		// The location line is made visible only when the post has a non-empty location.
		if(StringUtils.isNotEmpty(dailyVO.location)) {
			areaTV.setText(dailyVO.location);
			areaTV.setVisibility(View.VISIBLE);
		}
		// With no replies the comment-count row is hidden; no other line in this class makes it
		// visible again.
		if(dailyVO.replyCount == 0) {
			commentNumLinear.setVisibility(View.GONE);
		}
		// photos is a comma-separated list of image names. Each name goes unchanged into
		// photosUrl, which the image viewer receives, and with "!h160" appended into
		// thumbPhotosUrl, which the slots load after the folder URL. For "a.jpg,b.jpg", slot one
		// loads folder + "a.jpg!h160" and slot two loads folder + "b.jpg!h160"; slots three to
		// nine are left alone.
		if(dailyVO.photos != null && dailyVO.photos.length() > 0) {
			final ArrayList<String> photosUrl = new ArrayList<String>();
			final ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
			// String.split drops trailing empty strings, so "a.jpg,b.jpg," yields two names, while
			// "a.jpg,,b.jpg" yields an empty name in the middle.
			String[] photoUrlArr = dailyVO.photos.split(",");
			for(String photoUrl : photoUrlArr) {
				photosUrl.add(photoUrl);
				thumbPhotosUrl.add(photoUrl + "!h160");
			}
			int size = thumbPhotosUrl.size();
			// Each size test fills one more slot. Tapping slot i opens the viewer with the full
			// list and extra_index i, so a post with more than nine photos still passes all of
			// them to the viewer, though only nine get slots.
			if(size > 0) {
				oneNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(0),imageLoader);
				oneNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 0);
						((Activity)ctx).startActivity(intent);
					}
				});
				oneNIV.setVisibility(View.VISIBLE);
			}
			if(size > 1) {
				twoNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(1),imageLoader);
				twoNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 1);
						((Activity)ctx).startActivity(intent);
					}
				});
				twoNIV.setVisibility(View.VISIBLE);
			}
			if(size > 2) {
				threeNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(2),imageLoader);
				threeNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 2);
						((Activity)ctx).startActivity(intent);
					}
				});
				threeNIV.setVisibility(View.VISIBLE);
			}
			if(size > 3) {
				fourNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(3),imageLoader);
				fourNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 3);
						((Activity)ctx).startActivity(intent);
					}
				});
				fourNIV.setVisibility(View.VISIBLE);
			}
			if(size > 4) {
				fiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(4),imageLoader);
				fiveNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 4);
						((Activity)ctx).startActivity(intent);
					}
				});
				fiveNIV.setVisibility(View.VISIBLE);
			}
			if(size > 5) {
				sixNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(5),imageLoader);
				sixNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 5);
						((Activity)ctx).startActivity(intent);
					}
				});
				sixNIV.setVisibility(View.VISIBLE);
			}
			if(size > 6) {
				sevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(6),imageLoader);
				sevenNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 6);
						((Activity)ctx).startActivity(intent);
					}
				});
				sevenNIV.setVisibility(View.VISIBLE);
			}
			if(size > 7) {
				eightNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(7),imageLoader);
				eightNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 7);
						((Activity)ctx).startActivity(intent);
					}
				});
				eightNIV.setVisibility(View.VISIBLE);
			}
			if(size > 8) {
				nineNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(8),imageLoader);
				nineNIV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 8);
						((Activity)ctx).startActivity(intent);
					}
				});
				nineNIV.setVisibility(View.VISIBLE);
			}
		}
		
		// The popup spans the full width, wraps its content in height, and holds the edit and
		// delete buttons.
		LinearLayout popupRoot = (LinearLayout) inflater.inflate(R.layout.popup_of_daily_detail, null);
		addPop = new PopupWindow(popupRoot,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		Button editBtn = (Button) popupRoot.findViewById(R.id.btn_edit);
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is closed before the edit screen starts, so it is not still showing
				// when this screen comes back.
				addPop.dismiss();
				Intent intent = new Intent("com.nordenia.nsuperseller.DAILY.EDIT");
				intent.putExtra("extra_daily_remote_id", dailyVO.remoteId);
				startActivity(intent);
			}
		});
		
		Button delBtn = (Button) popupRoot.findViewById(R.id.btn_del);
		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion runs only after the confirm dialog's positive button, and only with a
				// network; offline, a toast appears instead.
				addPop.dismiss();
				final DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("extra_msg", getString(R.string.msg_del_confirm));
				delDialogFragment.setArguments(bundle);
				delDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
					
					@Override
					public void doPositiveClick() {
						// 执行删除操作
						if(hasNetWork()) {
							DelDailyTask delTask = new DelDailyTask();
							delTask.execute(dailyVO);
						} else {
							toastMessage(R.string.not_found_net);
						}
					}
					
					@Override
					public void doNegativeClick() {
						// DO Nothing
					}
				});
				// fragmentManager is assigned later in onCreate, but this code runs only on a
				// click, which cannot happen before onCreate returns.
				delDialogFragment.show(fragmentManager, "DEL_DAILY");
			}
		});
		navFragment = new OneIBtnNavFragment();
		
		// Only the post's author gets the more icon; the op listener below is attached in both
		// cases.
		if(dailyVO.userRemoteId == Global.getMine().remoteId) {
			navFragment.setOpIBtnImage(R.drawable.more);
		}
		// dailyTime, a field separate from addTime and also in seconds, becomes the title in a
		// year-month-day pattern with Chinese unit characters.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		GregorianCalendar dateCalendar = new GregorianCalendar();
		dateCalendar.setTimeInMillis(dailyVO.dailyTime * 1000L);
		navFragment.setTitle(dateFormat.format(dateCalendar.getTime()));
		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {

			@Override
			public void onClick(View root , View v) {
				// The op button toggles the popup, opening it as a drop-down below the title bar's
				// root view.
				if(addPop.isShowing()) {
					addPop.dismiss();
				} else {
					addPop.showAsDropDown(root);
				}
			}
		});
		
		// The nav fragment replaces any fragment the framework restored in the container after
		// recreation, so only one is shown and it carries the op listener.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
		
		// On older Android versions addHeaderView must be called before setAdapter. dailyReplyList
		// is assigned only in findAndInitViews, so that method must have run before this line.
		dailyReplyList.addHeaderView(header);
		dailyReplyList.setAdapter(adapter);
	}

	@Override
	protected void findAndInitViews() {
		// When this runs before the inflation in onCreate, that later inflation replaces this
		// header.
		header = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.header_of_daily_detail, null);
		dailyReplyList = (ListView) findViewById(R.id.list_comment);
		dailyReplyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, which has no reply behind it.
				if(position < 1) {
					return false;
				}
				// Subtracting 1 maps the list position to an adapter index: position 1 is adapter
				// item 0.
				final ReplyTO reply = adapter.getItem(position - 1);
				// 只能删除自己的评论
				if(reply.getUserRemoteId() == Global.getMine().remoteId) {
					// The dialog is built only for the current user's own replies; a long press on
					// anyone else's reply does nothing.
					final DeleteConfirmDialogFragment confirmDialogFragment = new DeleteConfirmDialogFragment();
					Bundle args = new Bundle();
					args.putString("extra_msg", getString(R.string.msg_del_confirm));
					confirmDialogFragment.setArguments(args);
					confirmDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
						
						@Override
						public void doPositiveClick() {
							// Deleting a reply needs a network; offline the user gets a toast
							// instead.
							if(hasNetWork()) {
								// 执行删除
								DelDailyReplyTask delTask = new DelDailyReplyTask();
								delTask.execute(reply);
							} else {
								toastMessage(R.string.not_found_net);
							}
						}
						
						@Override
						public void doNegativeClick() {
							// DO Nothing
						}
					});
					// The tag differs from the one used by the post-deletion dialog in onCreate.
					confirmDialogFragment.show(fragmentManager, "DEL_LOG");
				}
				// Returning false in every case leaves the long press unconsumed.
				return false;
			}
			
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first display the header below is filled
		// a second time. Online, the replies are refreshed from the server and the post from the
		// local store; offline, only locally stored replies are shown.
		if(hasNetWork()) {
			DownloadDailyReplyTask downloadDailyReplyTask = new DownloadDailyReplyTask();
			// The download is asynchronous: the reply rows and count label change later, in its
			// onPostExecute.
			downloadDailyReplyTask.execute(dailyVO.remoteId);
			
			// The post is read again by the id from the intent, so changes in the local store
			// since onCreate show up; the avatar, name, add time and reply button keep their
			// onCreate values.
			dailyVO = dailyBiz.getDailyByRemoteId(dailyRemoteId);
			//// 动态下载图片
			contentTV.setText(dailyVO.content);
			if(StringUtils.isNotEmpty(dailyVO.location)) {
				areaTV.setText(dailyVO.location);
				areaTV.setVisibility(View.VISIBLE);
			}
			// Every slot is hidden first so that a post that now has fewer photos does not keep
			// old thumbnails; the tests below show one slot per photo again.
			for(NetworkImageView niv : new NetworkImageView[]{oneNIV,twoNIV,threeNIV,fourNIV,fiveNIV,sixNIV,sevenNIV,eightNIV,nineNIV}) {
				niv.setVisibility(View.GONE);
			}
			// Same parsing and slot filling as in onCreate, with new click listeners that capture
			// the new photosUrl list.
			if(dailyVO.photos != null && dailyVO.photos.length() > 0) {
				final ArrayList<String> photosUrl = new ArrayList<String>();
				final ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
				String[] photoUrlArr = dailyVO.photos.split(",");
				for(String photoUrl : photoUrlArr) {
					photosUrl.add(photoUrl);
					thumbPhotosUrl.add(photoUrl + "!h160");
				}
				int size = thumbPhotosUrl.size();
				if(size > 0) {
					oneNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(0),imageLoader);
					oneNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 0);
							((Activity)ctx).startActivity(intent);
						}
					});
					oneNIV.setVisibility(View.VISIBLE);
				}
				if(size > 1) {
					twoNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(1),imageLoader);
					twoNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 1);
							((Activity)ctx).startActivity(intent);
						}
					});
					twoNIV.setVisibility(View.VISIBLE);
				}
				if(size > 2) {
					threeNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(2),imageLoader);
					threeNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 2);
							((Activity)ctx).startActivity(intent);
						}
					});
					threeNIV.setVisibility(View.VISIBLE);
				}
				if(size > 3) {
					fourNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(3),imageLoader);
					fourNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 3);
							((Activity)ctx).startActivity(intent);
						}
					});
					fourNIV.setVisibility(View.VISIBLE);
				}
				if(size > 4) {
					fiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(4),imageLoader);
					fiveNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 4);
							((Activity)ctx).startActivity(intent);
						}
					});
					fiveNIV.setVisibility(View.VISIBLE);
				}
				if(size > 5) {
					sixNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(5),imageLoader);
					sixNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 5);
							((Activity)ctx).startActivity(intent);
						}
					});
					sixNIV.setVisibility(View.VISIBLE);
				}
				if(size > 6) {
					sevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(6),imageLoader);
					sevenNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 6);
							((Activity)ctx).startActivity(intent);
						}
					});
					sevenNIV.setVisibility(View.VISIBLE);
				}
				if(size > 7) {
					eightNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(7),imageLoader);
					eightNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 7);
							((Activity)ctx).startActivity(intent);
						}
					});
					eightNIV.setVisibility(View.VISIBLE);
				}
				if(size > 8) {
					nineNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(8),imageLoader);
					nineNIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent("com.nordenia.nsuperseller.SHOW.IMAGE");
							intent.putExtra("extra_photos_url", photosUrl);
							intent.putExtra("extra_index", 8);
							((Activity)ctx).startActivity(intent);
						}
					});
					nineNIV.setVisibility(View.VISIBLE);
				}
			}
			// The title is recomputed because the reloaded post may carry a different dailyTime.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
			GregorianCalendar dateCalendar = new GregorianCalendar();
			dateCalendar.setTimeInMillis(dailyVO.dailyTime * 1000L);
			navFragment.setTitle(dateFormat.format(dateCalendar.getTime()));
			// Unlike the earlier check in this method, this one also hides the line when the
			// location is now empty.
			if(StringUtils.isNotEmpty(dailyVO.location)) {
				areaTV.setText(dailyVO.location);
				areaTV.setVisibility(View.VISIBLE);
			} else {
				areaTV.setVisibility(View.GONE);
			}
		} else {
			// Offline, replies come from the local store, and the label becomes the comment label
			// followed by their count, e.g. the label plus 3 for three records.
			ArrayList<ReplyTO> records = dailyBiz.getReplyByDaily(dailyVO.remoteId);
			adapter.setData(records);
			commentTV.setText(new StringBuilder(getString(R.string.commnet_label)).append(records.size()).toString());
		}
	}
	
	/**
	 * Downloads the replies of the post whose remote id is the single parameter, then fills the
	 * adapter and the count label on the UI thread.
	 */
	class DownloadDailyReplyTask extends AsyncTask<Long,Void,ResponseListResultTO<ReplyTO>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseListResultTO<ReplyTO> doInBackground(Long... params) {
			ResponseListResultTO<ReplyTO> response = null;
			try {
				String token = Global.getToken();
				response = dailyBiz.downloadDailyReply(token,params[0]);
				// Code -100 triggers one silent re-login with the stored username, password and
				// company code, each read as an empty string if missing. On login code 1, the new
				// token and user replace the globals, the download runs once more with the new
				// token, and the token is saved. Any other login code returns the -100 response.
				if(response != null && response.code == -100) {
					// 尝试隐式重新登录
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						// 更新本地用户信息和Token
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = dailyBiz.downloadDailyReply(loginResult.token,params[0]);
						// 更新首选项
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						// commit writes the preference synchronously, and here it runs on the
						// worker thread, not the UI thread.
						editor.commit();
					}
				}
			} catch(Exception e) {
				// The method returns whatever response it holds: null if the first call threw, or
				// the -100 response if the re-login or the retry threw.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseListResultTO<ReplyTO> result) {
			// Code 1 replaces the adapter data with the server list and sets the count, e.g. the
			// label plus 5 for five replies. Any other code shows the server's message, and a null
			// result shows the generic error string.
			if(result != null) {
				if(result.code == 1) {
					adapter.setData(result.list);
					commentTV.setText(new StringBuilder(getString(R.string.commnet_label)).append(String.valueOf(result.list.size())).toString());
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
		
	}
	
	/**
	 * Deletes one reply on the server by the reply's getVoRemoteId value, with the same single
	 * re-login retry as the download task.
	 */
	class DelDailyReplyTask extends AsyncTask<ReplyTO,Void,ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(ReplyTO... params) {
			ResponseSimpleResultTO response = null;
			try {
				String token = Global.getToken();
				// The first attempt uses the current global token; only a -100 answer leads to the
				// re-login below.
				response = dailyBiz.delDailyReply(token,params[0].getVoRemoteId());
				// 隐式登录
				if(response != null && response.code == -100) {
					// 尝试隐式重新登录
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						// 更新本地用户信息和Token
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = dailyBiz.delDailyReply(loginResult.token,params[0].getVoRemoteId());
						// 更新首选项
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				} 
			} catch(Exception e) {
				NLog.e(e);
				// As in the download task, an exception leaves response at its last value, so a
				// -100 answer can reach onPostExecute and show its message.
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(result != null) {
				// After a successful deletion a new download task fetches the whole reply list
				// again, which also updates the count label; the row is not removed from the
				// adapter directly.
				if(result.code == 1) {
					// 动态评论
					DownloadDailyReplyTask downloadDailyReplyTask = new DownloadDailyReplyTask();
					downloadDailyReplyTask.execute(dailyVO.remoteId);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
		
	}
	
	/**
	 * Deletes the whole post on the server, passing the DailyVO itself, with the same single
	 * re-login retry as the other tasks.
	 */
	class DelDailyTask extends AsyncTask<DailyVO,Void,ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(DailyVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				String token = Global.getToken();
				response = dailyBiz.delDaily(token,params[0]);
				// 隐式登录
				if(response != null && response.code == -100) {
					// 尝试隐式重新登录
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					final LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						// 更新本地用户信息和Token
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						// The retry uses the token returned by the re-login, not the global token
						// read at the start.
						response = dailyBiz.delDaily(loginResult.token,params[0]);
						// 更新首选项
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch(Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(result != null) {
				if(result.code == 1) {
					// On success the screen closes, since the post it shows no longer exists; on
					// failure it stays open with a toast.
					finish();
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
		
	}
	
}
