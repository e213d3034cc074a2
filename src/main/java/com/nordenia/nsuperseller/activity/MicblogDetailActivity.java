/*
 * Shows one micblog post with its photos and replies, and lets the user delete the post or their
 * own replies. The post is looked up locally by the remote id passed in the intent and fills a
 * header view, which becomes row 0 of the reply ListView; up to nine square photo thumbnails are
 * sized from the screen width. On each onResume, and again after a reply is deleted,
 * DownloadMicblogReplyTask fetches the replies off the main thread, groups nested replies after
 * the top-level reply they follow, and refreshes the adapter and the reply counter. All three
 * AsyncTasks call the server with the global token and, on code -100, log in again with the saved
 * credentials and retry once.
 */
package com.nordenia.nsuperseller.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ReplyAdapter;
import com.nordenia.nsuperseller.biz.MicblogBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment.OnDialogBtnListener;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ReplyTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.ReplyComparetor;
import com.nordenia.nsuperseller.vo.MicblogVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

/**
 * ctx, hasNetWork, toastMessage and getPrefer come from BaseContentActivity, and findAndInitViews
 * overrides one of its methods; onCreate reads header, so that method must already have run.
 */
public final class MicblogDetailActivity extends BaseContentActivity {

	/**
	 * Loaded once in onCreate; its remoteId keys every reply download and the delete paths, and
	 * its userRemoteId decides whether the delete button shows.
	 */
	private MicblogVO micblogVO;
	private ListView micblogReplyList;
	private MicblogBiz micblogBiz;
	private ReplyAdapter adapter;
	/**
	 * Inflated in findAndInitViews and added in onCreate as the list's header row, so it holds the
	 * post's views and shifts every adapter position by one.
	 */
	private View header;
	private NoneBtnNavFragment navFragment;
	private FragmentManager fragmentManager;
	private NetworkImageView oneNIV;
	private NetworkImageView twoNIV;
	private NetworkImageView threeNIV;
	private NetworkImageView fourNIV;
	private NetworkImageView fiveNIV;
	private NetworkImageView sixNIV;
	private NetworkImageView sevenNIV;
	private NetworkImageView eightNIV;
	private NetworkImageView nineNIV;
	private NetworkImageView headNIV;
	
	private ImageLoader imageLoader;
	/**
	 * Thumbnail side length in pixels, computed in onCreate from the screen width; imageHeight is
	 * always set equal to it, so thumbnails are square.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Avatar size in pixels: 76 on screens wider than 480 pixels, 48 otherwise.
	 */
	private int headWidth;
	private int headHeight;
	private TextView timeTV;
	private TextView contentTV;
	private ImageButton replyIBtn;
	private TextView nameTV;
	private TextView commentTV;
	private LinearLayout commentNumLinear;
	private Button delBtn;
	private BitmapFactory.Options headOptions;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_micblog_detail);
		// micblogBiz serves onCreate and all three tasks, both for local lookups and for server
		// calls.
		micblogBiz = MicblogBiz.getInstanceMicblogBiz(ctx);
		// One ImageLoader on the global request queue serves the avatar and every thumbnail.
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
		
		String yunPicFolderUrl = Global.getYunPicFolderUrl();
		Display dis = getWindowManager().getDefaultDisplay();
		Point dest = new Point();
		dis.getSize(dest);
	
		
		// 根据屏幕宽度设置媒体框大小
		if (dest.x > 480) {
			headWidth = 76;
			headHeight = 76;
			// Three thumbnails share a row beside the avatar, so the avatar width and 24 pixels of
			// spacing are subtracted before dividing by three; with dest.x 720 this gives (720 -
			// 100) / 3 = 206, capped to 110.
			imageWidth = (dest.x - 76 - 24) / 3;
			imageWidth = imageWidth > 110 ? 110 : imageWidth;
			imageHeight = imageWidth;
		} else {
			headWidth = 48;
			headHeight = 48;
			// Narrow screens use the 48-pixel avatar and a cap of 68: dest.x 240 gives (240 - 72)
			// / 3 = 56, under the cap, while 480 gives 136 and is capped to 68.
			imageWidth = (dest.x - 48 - 24) / 3;
			imageWidth = imageWidth > 68 ? 68 : imageWidth;
			imageHeight = imageWidth;
		}

		// header is read here, so it must already have been inflated by findAndInitViews; if it
		// were still null this call would throw.
		headNIV = (NetworkImageView) header
				.findViewById(R.id.niv_head);
		ViewGroup.LayoutParams param = headNIV.getLayoutParams();
		param.width = headWidth;
		param.height = headHeight;
		headNIV.setDefaultImageResId(R.drawable.default_user_head);
		headNIV.setErrorImageResId(R.drawable.default_user_head);
		headNIV.setStyle(1);
		headNIV.setSideColor(Color.WHITE);
		headNIV.setSideWidth(4);
		
		nameTV = (TextView) header.findViewById(R.id.tv_name);
		delBtn = (Button) header.findViewById(R.id.btn_del);
		contentTV = (TextView) header.findViewById(R.id.tv_content);
		replyIBtn = (ImageButton) header.findViewById(R.id.ibtn_reply);
		timeTV = (TextView) header.findViewById(R.id.tv_time);
		commentNumLinear = (LinearLayout) header.findViewById(R.id.linear_comment_num);
		commentTV = (TextView) header.findViewById(R.id.tv_comment_num);
		
		

		oneNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_one);
		// Each of the nine thumbnail views gets the same square size and uses the loading drawable
		// for both placeholder and error, so a failed load looks the same as one still in
		// progress.
		param = oneNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		oneNIV.setDefaultImageResId(R.drawable.pic_loading);
		oneNIV.setErrorImageResId(R.drawable.pic_loading);

		twoNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_two);
		twoNIV.setDefaultImageResId(R.drawable.pic_loading);
		twoNIV.setErrorImageResId(R.drawable.pic_loading);
		param = twoNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;

		threeNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_three);
		param = threeNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		threeNIV.setDefaultImageResId(R.drawable.pic_loading);
		threeNIV.setErrorImageResId(R.drawable.pic_loading);

		fourNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_four);
		param = fourNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		fourNIV.setDefaultImageResId(R.drawable.pic_loading);
		fourNIV.setErrorImageResId(R.drawable.pic_loading);

		fiveNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_five);
		param = fiveNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		fiveNIV.setDefaultImageResId(R.drawable.pic_loading);
		fiveNIV.setErrorImageResId(R.drawable.pic_loading);

		sixNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_six);
		param = sixNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		sixNIV.setDefaultImageResId(R.drawable.pic_loading);
		sixNIV.setErrorImageResId(R.drawable.pic_loading);

		sevenNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_seven);
		param = sevenNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		sevenNIV.setDefaultImageResId(R.drawable.pic_loading);
		sevenNIV.setErrorImageResId(R.drawable.pic_loading);

		eightNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_eight);
		param = eightNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		eightNIV.setDefaultImageResId(R.drawable.pic_loading);
		eightNIV.setErrorImageResId(R.drawable.pic_loading);

		nineNIV = (NetworkImageView) header
				.findViewById(R.id.niv_photo_nine);		
		param = nineNIV.getLayoutParams();
		param.width = imageWidth;
		param.height = imageHeight;
		nineNIV.setDefaultImageResId(R.drawable.pic_loading);
		nineNIV.setErrorImageResId(R.drawable.pic_loading);
		
		
		// 得到extra
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, and the post is then looked up by that value.
		long micblogRemoteId = intent
				.getLongExtra("extra_micblog_remote_id", 0);
		

		// micblogVO is dereferenced right after this lookup, so the id must match a stored post.
		micblogVO = micblogBiz.getMicblogByRemoteId(micblogRemoteId);
		// The adapter starts empty; rows arrive only when DownloadMicblogReplyTask completes.
		ArrayList<ReplyTO> replys = new ArrayList<ReplyTO>();

		// 生成adapter
		adapter = new ReplyAdapter(ctx,
				R.layout.list_item_of_reply, replys, dest.x, true, micblogVO.remoteId);
		int headImageWidth = 48;
		int headImageHeight = 48;
		if (dest.x > 480) {
			headImageWidth = 76;
			headImageHeight = 76;
		}
		headOptions = new BitmapFactory.Options();
		headOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		headOptions.inPurgeable = true;
		headOptions.inInputShareable = true;
		headOptions.outWidth = headImageWidth;
		headOptions.outHeight = headImageHeight;
		
		
		// The author is looked up in the global user map by userRemoteId; when the author is not
		// found, the name stays blank and no delete button is offered.
		UserVO user = Global.getUsers().get(micblogVO.userRemoteId);
		if (user != null) {
			headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);
			nameTV.setText(user.getName());
			// The delete button shows only for the author, found by comparing the logged-in user's
			// remoteId with the post's userRemoteId.
			if(Global.getMine().remoteId == micblogVO.userRemoteId){
				delBtn.setVisibility(View.VISIBLE);
			}else{
				delBtn.setVisibility(View.GONE);
			}
			delBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					DeleteConfirmDialogFragment newFragment = new DeleteConfirmDialogFragment();
					Bundle args = new Bundle();
					args.putString("extra_msg", getString(R.string.msg_del_confirm));
					newFragment.setArguments(args);
					newFragment.setOnDialogBtnListener(new OnDialogBtnListener() {

						@Override
						public void doPositiveClick() {
							// Network is checked when the user confirms, not when the dialog
							// opens; without it a toast appears and no request is sent.
							if(hasNetWork()){
								DelMicblogTask task = new DelMicblogTask();
								task.execute(micblogVO);
							}else{
								toastMessage(R.string.not_found_net);
							}
						}

						@Override
						public void doNegativeClick() {
							
							
						}
					});
					newFragment.show(fragmentManager, "DEL_DAILY");
						
				}});
		}else {
			nameTV.setText("");
			delBtn.setVisibility(View.GONE);
		}
		
		
		
		contentTV.setText(micblogVO.content);
		replyIBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The reply screen is opened by intent action; when it closes, onResume runs again
				// and reloads the replies, so a newly posted reply shows up here.
				Intent intent = new Intent("com.nordenia.nsuperseller.MICBLOG.REPLY");
				intent.putExtra("extra_micblog_remote_id", micblogVO.remoteId);
				startActivity(intent);
				
			}});
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar gc = new GregorianCalendar();
		// addTime holds seconds; multiplying by 1000L converts it to milliseconds using long
		// arithmetic.
		gc.setTimeInMillis(micblogVO.addTime * 1000L);
		timeTV.setText(sdf.format(gc.getTime()));
		// This hides the counter based on the stored count; the download task's onPostExecute
		// shows or hides it again from the downloaded list.
		if(micblogVO.replyCount == 0){
			commentNumLinear.setVisibility(View.GONE);
		}
		// 加载图片
		if (micblogVO.photos != null
				&& micblogVO.photos.length() > 0) {

			final ArrayList<String> photosUrl = new ArrayList<String>();
			ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
			// Names are comma-separated. photosUrl keeps the plain names and is handed to the
			// viewer without the yunPicFolderUrl prefix, while thumbPhotosUrl appends !h160 for
			// the grid.
			String[] photoUrlArr = micblogVO.photos.split(",");

			for (String photoUrl : photoUrlArr) {
				photosUrl.add(photoUrl);
				thumbPhotosUrl.add(photoUrl + "!h160");
			}

			// Slot n is filled only when size > n, so two photos fill slots one and two and leave
			// the rest untouched; a tenth or later photo gets no thumbnail but still reaches the
			// viewer through photosUrl.
			int size = thumbPhotosUrl.size();
			if (size > 0) {
				oneNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(0), imageLoader);
				oneNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The viewer receives the whole list plus the tapped index, so it can page
						// through every photo starting from the one tapped.
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 0);
						((Activity) ctx).startActivity(intent);
					}
				});
				oneNIV.setVisibility(View.VISIBLE);
			}
			if (size > 1) {
				twoNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(1), imageLoader);
				twoNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 1);
						((Activity) ctx).startActivity(intent);
					}
				});

				twoNIV.setVisibility(View.VISIBLE);
			}
			if (size > 2) {
				threeNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(2), imageLoader);
				threeNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 2);
						((Activity) ctx).startActivity(intent);
					}
				});

				threeNIV.setVisibility(View.VISIBLE);
			}
			if (size > 3) {
				fourNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(3), imageLoader);
				fourNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 3);
						((Activity) ctx).startActivity(intent);
					}
				});

				fourNIV.setVisibility(View.VISIBLE);
			}
			if (size > 4) {
				fiveNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(4), imageLoader);
				fiveNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 4);
						((Activity) ctx).startActivity(intent);
					}
				});

				fiveNIV.setVisibility(View.VISIBLE);
			}
			if (size > 5) {
				sixNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(5), imageLoader);
				sixNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 5);
						((Activity) ctx).startActivity(intent);
					}
				});

				sixNIV.setVisibility(View.VISIBLE);
			}
			if (size > 6) {
				sevenNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(6), imageLoader);
				sevenNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 6);
						((Activity) ctx).startActivity(intent);
					}
				});

				sevenNIV.setVisibility(View.VISIBLE);
			}
			if (size > 7) {
				eightNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(7), imageLoader);
				eightNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 7);
						((Activity) ctx).startActivity(intent);
					}
				});

				eightNIV.setVisibility(View.VISIBLE);
			}
			if (size > 8) {
				nineNIV.setImageUrl(yunPicFolderUrl
						+ thumbPhotosUrl.get(8), imageLoader);
				nineNIV.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.SHOW.IMAGE");
						intent.putExtra("extra_photos_url", photosUrl);
						intent.putExtra("extra_index", 8);
						((Activity) ctx).startActivity(intent);
					}
				});

				nineNIV.setVisibility(View.VISIBLE);
			}

		}

		// The title fragment replaces whatever is currently in frame_title_container.
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.micblog_detail);
		// fragmentManager is assigned on every start, and both delete dialogs are shown
		// through it.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();

		// addHeaderView is called before setAdapter because platform versions before KitKat reject
		// a header added after the adapter is set.
		micblogReplyList.addHeaderView(header);
		micblogReplyList.setAdapter(adapter);
	}

	@Override
	protected void findAndInitViews() {
		// Inflated with no parent, so the root's layout_ attributes are not resolved against a
		// container.
		header = (LinearLayout) LayoutInflater
				.from(ctx)
				.inflate(R.layout.header_of_micblog_detail, null);
		micblogReplyList = (ListView) findViewById(R.id.list_comment);
		micblogReplyList.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 of the ListView is the header added in onCreate, so list positions are
				// shifted by one against the adapter; a long press on the header itself is ignored.
				if (position < 1) {
					return false;
				}
				// reply is final so the dialog listener can pass it to DelMicblogReplyTask after
				// this method has returned.
				final ReplyTO reply = adapter.getItem(position - 1);
				// Only replies written by the logged-in user open the delete dialog; a long press
				// on anyone else's reply does nothing.
				if(reply.getUserRemoteId() == Global.getMine().remoteId){
					//删除
					
					DeleteConfirmDialogFragment newFragment = new DeleteConfirmDialogFragment();
					Bundle args = new Bundle();
					args.putString("extra_msg", getString(R.string.msg_del_confirm));
					newFragment.setArguments(args);
					newFragment.setOnDialogBtnListener(new OnDialogBtnListener() {

						@Override
						public void doPositiveClick() {
							if(hasNetWork()){
								DelMicblogReplyTask delTask = new DelMicblogReplyTask();
								delTask.execute(reply);
							}else{
								toastMessage(R.string.not_found_net);
							}
						}

						@Override
						public void doNegativeClick() {
							
							
						}
					});
					newFragment.show(fragmentManager, "DEL_LOG");
				}
				// Returns false on every path, so the long press is reported as not consumed.
				return false;
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first display and on every return to this screen; without network the list keeps
		// its current rows and no message is shown.
		if(hasNetWork()){
			DownloadMicblogReplyTask downloadMicblogReplyTask = new DownloadMicblogReplyTask();
			downloadMicblogReplyTask.execute(micblogVO.remoteId);
		}
	}

	
	
	/**
	 * Fetches the replies for the post id in params[0], then builds the display order from the
	 * replies read back locally and hands that list to the adapter.
	 */
	class DownloadMicblogReplyTask extends AsyncTask<Long, Void, ArrayList<ReplyTO>>{

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected ArrayList<ReplyTO> doInBackground(Long... params) {
			ArrayList<ReplyTO> result = new ArrayList<ReplyTO>();
			try {
				String token = Global.getToken();
				ResponseSimpleResultTO response = micblogBiz.downloadMicblogReply(token, params[0]);
				// On -100 the download is retried only once, so a second -100 is not retried; the
				// new token is written to preferences only when the retry returns code 1.
				if (response != null && response.code == -100) {
					// token失效,创新获取token
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username",
							"");
					String password = prefer.getString("prefer_password",
							"");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						// 登录成功
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = micblogBiz.downloadMicblogReply(loginResult.token, params[0]);
						if (response != null && response.code ==1) {
							// 保存token
							Editor editor = prefer.edit();
							editor.putString("prefer_token",
									loginResult.token);
							editor.commit();
						}
					}
				}
				// The list is read back through getMicblogReplyByRemoteId whatever the download
				// returned, so a failed download still shows whatever that call yields.
				ArrayList<ReplyTO> list = micblogBiz
						.getMicblogReplyByRemoteId(micblogVO.remoteId);
				ArrayList<ReplyTO> subList = new ArrayList<ReplyTO>();
				int size = list.size();
				// Grouping relies on list order. A reply whose parent is the post is top-level;
				// the replies after it are buffered, sorted with ReplyComparetor, and flushed just
				// before the next top-level reply or at the end. For [A, b2, b1, B, c1] the result
				// is A, then b2 and b1 sorted, then B, then c1.
				for(int i=0; i<size; i++){
					ReplyTO to = list.get(i);
					if(to.getParentRemoteId() == micblogVO.remoteId){
						if(subList.size() > 0){
							Collections.sort(subList, new ReplyComparetor());
							result.addAll(subList);
							subList.clear();
						}
						result.add(to);
					}else{
						subList.add(to);
						// The end-of-list flush is needed only in this branch, because when the
						// last item is top-level the buffer has already been flushed above.
						if(i+1 == size){
							Collections.sort(subList, new ReplyComparetor());
							result.addAll(subList);
							subList.clear();
						}
					}
				}

			} catch (Exception e) {
				// The error is logged and reported, and whatever result holds so far is returned,
				// so a failure shows an empty or partial list rather than the error toast.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;		
		}

		@Override
		protected void onPostExecute(ArrayList<ReplyTO> result) {
			if (result != null ) {
				// An empty result, after the last reply is deleted, empties the list and the counter.
				adapter.setData(result);
				// Only top-level replies are counted; for [A, b1, b2, B] the counter reads 2.
				int replyCount = 0;
				for(ReplyTO to : result){
					if(to.getParentRemoteId() == micblogVO.remoteId){
						++replyCount;
					}
				}
				if(replyCount == 0){
					commentNumLinear.setVisibility(View.GONE);
				}else{
					commentNumLinear.setVisibility(View.VISIBLE);
				}
				commentTV.setText(getString(R.string.commnet_label) + replyCount);
			}else{
				toastMessage(R.string.error_save);
			}	
		}
		
	}

	/**
	 * Deletes the post given in params[0]; on server code 1 the activity finishes, and any other
	 * code shows the server's msg.
	 */
	class DelMicblogTask extends AsyncTask<MicblogVO, Void, ResponseSimpleResultTO>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(MicblogVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				String token = Global.getToken();
				response = micblogBiz.delMicblog(token, params[0]);
				// Uses the same re-login and single retry as the download task, except that the
				// new token is saved whether or not the retry succeeds.
				if (response != null && response.code == -100) {
					// token失效,创新获取token
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username",
							"");
					String password = prefer.getString("prefer_password",
							"");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						// 登录成功
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = micblogBiz.delMicblog(loginResult.token, params[0]);
						// 保存token
						Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			// Stays null when the call throws or returns nothing; onPostExecute then shows the
			// error_save toast.
			return response;		
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null ) {
				if(result.code == 1){
					// finish() closes the detail screen; no toast is shown on success.
					finish();
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}	
		}
		
	}
	
	

	/**
	 * Deletes one reply using the same token retry as DelMicblogTask, then reloads all replies
	 * instead of removing the row locally.
	 */
	class DelMicblogReplyTask extends AsyncTask<ReplyTO, Void, ResponseSimpleResultTO>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(ReplyTO... params) {
			ResponseSimpleResultTO response = null;
			try {
				String token = Global.getToken();
				response = micblogBiz.delMicblogReply(token, params[0]);
				if (response != null && response.code == -100) {
					// token失效,创新获取token
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username",
							"");
					String password = prefer.getString("prefer_password",
							"");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);
					if (loginResult.code == 1) {
						// 登录成功
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = micblogBiz.delMicblogReply(loginResult.token, params[0]);
						// 保存token
						Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;		
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null ) {
				if(result.code == 1){
					// A new task is created because an AsyncTask instance can run only once; the
					// reload also recounts the top-level replies for the counter.
					DownloadMicblogReplyTask downloadMicblogReplyTask = new DownloadMicblogReplyTask();
					downloadMicblogReplyTask.execute(micblogVO.remoteId);
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}	
		}
		
	}
}
