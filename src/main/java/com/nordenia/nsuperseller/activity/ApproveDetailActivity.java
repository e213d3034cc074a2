/*
 * Shows one approval, loaded by the remote id from the intent, in an inflated header. The header
 * holds the submitter's head image and name from Global's user map, the title, the content and up
 * to nine photo thumbnails. If ApproveBiz already holds a non-zero result for the approval, the
 * comment box becomes read-only and a pass or refuse banner replaces the action area. agree and
 * refuse build a result of 1 or -1 with the typed comment and run SubmitApproveResultTask. That
 * task retries once after a fresh login when the server asks for one, and it closes the screen on
 * code 1.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.ApproveResultVO;
import com.nordenia.nsuperseller.vo.ApproveVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.util.ArrayList;

public final class ApproveDetailActivity extends BaseContentActivity {

	private FragmentManager fragmentManager;
	private NoneBtnNavFragment navFragment;

	private int headWidth;
	private int headHeight;

	private ImageLoader imageLoader;

	private ApproveBiz approveBiz;

	private ApproveVO approve;

	/**
	 * Inflated in findAndInitViews and added to headerFrame; onCreate finds the head, text and
	 * photo views inside it, so findAndInitViews must run before those lookups.
	 */
	private View header;
	private FrameLayout headerFrame;
	private NetworkImageView headNIV;
	private TextView nameTV;
	private TextView titleTV;
	private TextView contentTV;
	private NetworkImageView oneNIV;
	private NetworkImageView twoNIV;
	private NetworkImageView threeNIV;
	private NetworkImageView fourNIV;
	private NetworkImageView fiveNIV;
	private NetworkImageView sixNIV;
	private NetworkImageView sevenNIV;
	private NetworkImageView eightNIV;
	private NetworkImageView nineNIV;

	private EditText commentEdit;
	private LinearLayout passResultLinear;
	private LinearLayout refuseResultLinear;
	private LinearLayout resultLinear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_detail);

		approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);

		// Falls back to 0 when the extra is missing.
		long approveRemoteId = getIntent().getLongExtra("extra_approve_remote_id", 0L);
		approve = approveBiz.getApproveByRemoteId(approveRemoteId);

		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
		String yunPicFolderUrl = Global.getYunPicFolderUrl();

		Display display = this.getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		// LayoutParams sizes are in pixels, and so is the size from getSize; a display 720 pixels
		// wide gives a 76 by 76 head, while one of 480 or fewer gives 48 by 48.
		int headWidth = 48;
		int headHeight = 48;
		if (displayPoint.x > 480) {
			headWidth = 76;
			headHeight = 76;
		}

		headNIV = (NetworkImageView) header.findViewById(R.id.niv_head);
		ViewGroup.LayoutParams params = headNIV.getLayoutParams();
		params.width = headWidth;
		params.height = headHeight;
		headNIV.setStyle(1);
		headNIV.setSideColor(0xffffffff);
		headNIV.setSideWidth(4);
		headNIV.setDefaultImageResId(R.drawable.pic_loading);
		headNIV.setErrorImageResId(R.drawable.pic_loading);

		nameTV = (TextView) header.findViewById(R.id.tv_name);
		titleTV = (TextView) header.findViewById(R.id.tv_title);
		contentTV = (TextView) header.findViewById(R.id.tv_content);

		oneNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_one);
		// Each of the nine photo slots shows pic_loading while it loads and again if loading
		// fails.
		oneNIV.setDefaultImageResId(R.drawable.pic_loading);
		oneNIV.setErrorImageResId(R.drawable.pic_loading);
		twoNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_two);
		twoNIV.setDefaultImageResId(R.drawable.pic_loading);
		twoNIV.setErrorImageResId(R.drawable.pic_loading);
		threeNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_three);
		threeNIV.setDefaultImageResId(R.drawable.pic_loading);
		threeNIV.setErrorImageResId(R.drawable.pic_loading);
		fourNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_four);
		fourNIV.setDefaultImageResId(R.drawable.pic_loading);
		fourNIV.setErrorImageResId(R.drawable.pic_loading);
		fiveNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_five);
		fiveNIV.setDefaultImageResId(R.drawable.pic_loading);
		fiveNIV.setErrorImageResId(R.drawable.pic_loading);
		sixNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_six);
		sixNIV.setDefaultImageResId(R.drawable.pic_loading);
		sixNIV.setErrorImageResId(R.drawable.pic_loading);
		sevenNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_seven);
		sevenNIV.setDefaultImageResId(R.drawable.pic_loading);
		sevenNIV.setErrorImageResId(R.drawable.pic_loading);
		eightNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_eight);
		eightNIV.setDefaultImageResId(R.drawable.pic_loading);
		eightNIV.setErrorImageResId(R.drawable.pic_loading);
		nineNIV = (NetworkImageView) header.findViewById(R.id.niv_photo_nine);
		nineNIV.setDefaultImageResId(R.drawable.pic_loading);
		nineNIV.setErrorImageResId(R.drawable.pic_loading);

		// Assumes the approval was found and its userRemoteId is a key in Global.getUsers(); the
		// lines below dereference both results.
		UserVO user = Global.getUsers().get(approve.userRemoteId);

		headNIV.setImageUrl(yunPicFolderUrl + user.headName, imageLoader);

		nameTV.setText(user.getName());
		titleTV.setText(approve.title);
		contentTV.setText(approve.content);

		if (approve.photos != null && approve.photos.length() > 0) {
			ArrayList<String> photosUrl = new ArrayList<String>();
			ArrayList<String> thumbPhotosUrl = new ArrayList<String>();

			// Photos are stored as comma-separated names, as joined on submit, and "!h160" is
			// appended to each name to build the URL loaded into a slot.
			String[] photoUrlArr = approve.photos.split(",");
			for (String photoUrl : photoUrlArr) {
				photosUrl.add(photoUrl);
				thumbPhotosUrl.add(photoUrl + "!h160");
			}

			// Slots fill in order and become visible one by one; 4 names fill slots one to four,
			// and any names after the ninth are not shown.
			int size = thumbPhotosUrl.size();
			if (size > 0) {
				oneNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(0), imageLoader);
				oneNIV.setVisibility(View.VISIBLE);
			}
			if (size > 1) {
				twoNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(1), imageLoader);
				twoNIV.setVisibility(View.VISIBLE);
			}
			if (size > 2) {
				threeNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(2), imageLoader);
				threeNIV.setVisibility(View.VISIBLE);
			}
			if (size > 3) {
				fourNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(3), imageLoader);
				fourNIV.setVisibility(View.VISIBLE);
			}
			if (size > 4) {
				fiveNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(4), imageLoader);
				fiveNIV.setVisibility(View.VISIBLE);
			}
			if (size > 5) {
				sixNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(5), imageLoader);
				sixNIV.setVisibility(View.VISIBLE);
			}
			if (size > 6) {
				sevenNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(6), imageLoader);
				sevenNIV.setVisibility(View.VISIBLE);
			}
			if (size > 7) {
				eightNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(7), imageLoader);
				eightNIV.setVisibility(View.VISIBLE);
			}
			if (size > 8) {
				nineNIV.setImageUrl(yunPicFolderUrl + thumbPhotosUrl.get(8), imageLoader);
				nineNIV.setVisibility(View.VISIBLE);
			}
		}

		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.my_approve);

		// On recreation this replaces the restored nav fragment, which has lost its title.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();

		// an already decided approval shows its result read-only
		ApproveResultVO approveResult = approveBiz.getResult(approveRemoteId);
		// A result of 0 counts as undecided, so the comment box and action area stay as the layout
		// defines them.
		if (approveResult != null && approveResult.result != 0) {
			if (approveResult.comment.length() > 0) {
				commentEdit.setText(approveResult.comment);
			} else {
				commentEdit.setText(" ");
			}
			// Grey text with focus and clicks turned off keeps the stored comment from being
			// edited.
			commentEdit.setTextColor(Color.parseColor("#aaaaaa"));
			commentEdit.setFocusable(false);
			commentEdit.setFocusableInTouchMode(false);
			commentEdit.setClickable(false);
			resultLinear.setVisibility(View.GONE);

			// Only 1 shows the pass banner; any other non-zero value, such as the -1 set by
			// refuse, shows the refuse banner.
			if (approveResult.result == 1) {
				passResultLinear.setVisibility(View.VISIBLE);
			} else {
				refuseResultLinear.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	protected void findAndInitViews() {
		header = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.header_of_approve_detail, null);
		headerFrame = (FrameLayout) findViewById(R.id.frame_header);
		commentEdit = (EditText) findViewById(R.id.edit_comment);
		passResultLinear = (LinearLayout) findViewById(R.id.linear_pass_result);
		refuseResultLinear = (LinearLayout) findViewById(R.id.linear_refues_result);
		resultLinear = (LinearLayout) findViewById(R.id.linear_result);
		headerFrame.addView(header);
	}

	/**
	 * Builds a passing result (1) from the current comment text and submits it only when a network
	 * is available.
	 */
	public void agree(View v) {
		ApproveResultVO result = new ApproveResultVO();
		result.approveRemoteId = approve.remoteId;
		result.comment = commentEdit.getText().toString();
		result.result = 1;

		if (hasNetWork()) {
			SubmitApproveResultTask submitTask = new SubmitApproveResultTask();
			submitTask.execute(result);
		} else {
			toastMessage(R.string.not_found_net);
		}
	}

	/**
	 * Same as agree but with result -1; both send their result through SubmitApproveResultTask as
	 * its only parameter.
	 */
	public void refuse(View v) {
		ApproveResultVO result = new ApproveResultVO();
		result.approveRemoteId = approve.remoteId;
		result.comment = commentEdit.getText().toString();
		result.result = -1;

		if (hasNetWork()) {
			SubmitApproveResultTask submitTask = new SubmitApproveResultTask();
			submitTask.execute(result);
		} else {
			toastMessage(R.string.not_found_net);
		}
	}

	final class SubmitApproveResultTask extends AsyncTask<ApproveResultVO, Void, ResponseSimpleResultTO> {

		/**
		 * Read in onPreExecute on the UI thread so the background re-login has the stored
		 * credentials.
		 */
		private SharedPreferences prefer;

		@Override
		protected ResponseSimpleResultTO doInBackground(ApproveResultVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = approveBiz.submitApproveResult(Global.getToken(), params[0]);
				// token expired: log in again with the stored credentials and retry once
				if (response != null && response.code == -100) {
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					// Only a successful login (code 1) replaces and stores the token and repeats
					// the submit once; otherwise the first response is returned.
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.submitApproveResult(Global.getToken(), params[0]);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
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
		protected void onPreExecute() {
			prefer = getPrefer();
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// A non-null response that is not code 1 shows the server's msg; null, after an
			// exception or with no response, shows the generic error.
			if (result != null) {
				if (result.code == 1) {
					// On success the screen simply closes; nothing here records the result
					// locally.
					ApproveDetailActivity.this.finish();
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_submit);
			}
		}
	}
}
