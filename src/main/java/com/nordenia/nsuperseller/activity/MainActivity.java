/*
 * Drives the home screen: a header with the user's avatar, name and company, a bar showing this
 * month's goal and performance, a swipeable two-page grid of shortcuts that start other screens by
 * intent action, and an overlay "more" menu. onCreate builds both grid pages, wires the layout
 * listeners and animations and shows the first page. Each onResume reloads the click sounds and
 * starts background tasks that refresh the figures and the new-approval flag; onPause unloads the
 * sounds again. Every touch passes through a gesture detector so a horizontal fling swaps grid
 * pages. A picked avatar comes back through onActivityResult and is uploaded by a background task
 * that updates the header when the server accepts it.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.BaseBiz;
import com.nordenia.nsuperseller.biz.GoalBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.ProgressDialogFragment;
import com.nordenia.nsuperseller.fragment.SudokuFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

/**
 * The nested AsyncTasks and listeners are inner classes, so they read and write this activity's
 * fields, such as oldPerformance, headRadius and the views, directly.
 */
public final class MainActivity extends BaseContentActivity {
	/**
	 * Request code for the single-image picker started by gotoCamera; onActivityResult handles
	 * only this code and hands every other one to the superclass.
	 */
	private static final int REQUEST_CHOOSE_IMG = 1;

	// 宫格
	private int fragmentIndex;
	/**
	 * Set in onCreate and shared by the first page transaction, the fling handler and the upload
	 * progress dialog.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Built once per activity instance in initFragment; the fling handler swaps these two into
	 * frame_op_space, and fragmentIndex records which one is showing (0 for this one, 1 for
	 * twoSudokuFragment).
	 */
	private SudokuFragment oneSudokuFragment;
	private SudokuFragment twoSudokuFragment;
	/**
	 * Page indicator whose drawable level is set to fragmentIndex after each fling.
	 */
	private ImageView indexIV;

	/**
	 * Avatar sized to headRadius square with a white border of strokWidth; its URL is the cloud
	 * picture folder plus the stored or freshly uploaded file name.
	 */
	private NetworkImageView headNIV;
	/**
	 * RefreshGoalAndPerformanceTask writes many successive values into this switcher to count the
	 * performance figure up, each one fading in.
	 */
	private TextSwitcher currentPerformanceTS;
	private TextView currentGoalTV;
	private TextView nameTV;
	private TextView companyTV;
	private FrameLayout bannerFrame;
	private LinearLayout performanceLinear;
	private ImageButton moreIBtn;
	/**
	 * Overlay of the more menu, inflated separately and added on top of rootFrame; it is shown and
	 * hidden together with the three menu rows, and moreMasked tracks that state.
	 */
	private FrameLayout moreMaskFrame;
	private LinearLayout exitLinear, changePassLinear, aboutLinear;
	private FrameLayout rootFrame;

	// 显示进度条Fragment
	private ProgressDialogFragment progressDialogFragment;

	/**
	 * True after one back press has shown the exit hint; the next back press leaves the activity.
	 */
	private boolean exitConfirm;
	/**
	 * Banner bottom edge in its parent's coordinates, refreshed before every draw; the performance
	 * bar is placed from it, and it stays 0 until the banner listener has run.
	 */
	private int bannerFrameBottom;
	/**
	 * Receives every touch from dispatchTouchEvent before normal dispatch, so flings are seen even
	 * over the grid's buttons.
	 */
	private GestureDetector detector;
	private ImageLoader imageLoader;

	/**
	 * Full turns of the more button with a bounce, 800 ms each: show turns from 0 to 360 degrees,
	 * hide turns back from 360 to 0.
	 */
	private RotateAnimation showRotateAnim, hideRotateAnim;

	// 判断更多按钮遮罩层是否显示
	private boolean moreMasked;

	// 声音
	private SoundPool soundPool;
	/**
	 * Ids of the two loaded click sounds, or -1 when the asset could not be opened; every play and
	 * unload checks for -1 first.
	 */
	private int soundOneId, soundTwoId;

	// 上一次显示的业绩和额度
	private double oldPerformance, oldGoal;

	// 画头像使用的参数
	private int headRadius, strokWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detector = new GestureDetector(ctx, new Gesture());

		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);

		// Avatar size and border width follow the screen width in pixels: a 720-pixel-wide screen
		// gets a 128 by 128 avatar with a 4-pixel border, a 480-pixel one gets 86 with 2.
		// findAndInitViews applies these to the avatar's layout params, so they must be set before
		// it runs.
		if (displayPoint.x > 480) {
			headRadius = 128;
			strokWidth = 4;
		} else {
			headRadius = 86;
			strokWidth = 2;
		}

		// Builds both grid pages and the progress dialog before the first page transaction below
		// uses oneSudokuFragment.
		initFragment();
		setContentView(R.layout.activity_main);

		// 图片加载器
		imageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));

		// At most two streams play at once on the system stream; the sounds are loaded into this
		// pool in onResume.
		soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);

		showRotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		showRotateAnim.setDuration(800);
		showRotateAnim.setInterpolator(new BounceInterpolator());

		hideRotateAnim = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		hideRotateAnim.setDuration(800);
		hideRotateAnim.setInterpolator(new BounceInterpolator());

		// The stored value is a file name relative to the cloud picture folder, written by
		// UploadSingleImageTask; the default and error images set in findAndInitViews cover
		// loading and failures.
		String headUrl = getPrefer().getString("prefer_head_url", "");
		// 加载头像
		headNIV.setImageUrl(Global.getYunPicFolderUrl() + headUrl, imageLoader);

		ViewTreeObserver viewTreeObserver = bannerFrame.getViewTreeObserver();
		// Returning true lets the draw continue; because this runs before every draw, later layout
		// changes to the banner are picked up.
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				bannerFrameBottom = bannerFrame.getBottom();
				return true;
			}
		});

		viewTreeObserver = performanceLinear.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int performanceHeight = performanceLinear.getMeasuredHeight();
				int performanceLeft = performanceLinear.getLeft();
				int performanceRight = performanceLinear.getRight();
				// Centres the performance bar vertically on the banner's bottom edge so it
				// overlaps both: with bannerFrameBottom 300 and a bar height of 80, markerBottom
				// is 260 and the bar spans 260 to 340. This overrides the layout pass's position
				// and is repeated before every draw.
				int markerBottom = bannerFrameBottom - performanceHeight / 2;
				performanceLinear.layout(performanceLeft, markerBottom, performanceRight, markerBottom + performanceHeight);
				return true;
			}
		});

		Animation in = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
		currentPerformanceTS.setInAnimation(in);
		currentPerformanceTS.setOutAnimation(out);

		fragmentManager = getFragmentManager();
		// After a re-creation the first page replaces the restored one, which has lost its click
		// listener.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_op_space, oneSudokuFragment);
		transcation.commit();

		// Global.getMine() must already hold the logged-in user; both refresh tasks read its
		// remoteId as well.
		nameTV.setText(Global.getMine().getName());
		companyTV.setText(Global.getCompanyName());
	}

	/**
	 * headRadius and strokWidth are read here, so they must be set before this runs. The more-menu
	 * layout is inflated without a parent and added as the last child of rootFrame, so it draws
	 * above the rest of the screen.
	 */
	@Override
	protected void findAndInitViews() {
		rootFrame = (FrameLayout) findViewById(R.id.frame_root);
		headNIV = (NetworkImageView) findViewById(R.id.niv_head);
		headNIV.setErrorImageResId(R.drawable.default_head_round);
		headNIV.setDefaultImageResId(R.drawable.default_head_round);
		headNIV.setStyle(1);
		headNIV.setSideColor(Color.WHITE);
		headNIV.setSideWidth(strokWidth);
		ViewGroup.LayoutParams params = headNIV.getLayoutParams();
		params.width = headRadius;
		params.height = headRadius;

		nameTV = (TextView) findViewById(R.id.tv_name);
		companyTV = (TextView) findViewById(R.id.tv_company);
		bannerFrame = (FrameLayout) findViewById(R.id.frame_main_banner);
		performanceLinear = (LinearLayout) findViewById(R.id.linear_performance_bar);
		// Tapping the performance bar opens the performance screen by its action string.
		performanceLinear.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.PERFORMANCE");
				startActivity(intent);
			}
		});
		currentGoalTV = (TextView) findViewById(R.id.tv_current_goal);
		currentPerformanceTS = (TextSwitcher) findViewById(R.id.ts_current_performance);
		// Supplies the two TextViews the switcher alternates between; both get the same white
		// medium text so each new value looks like the last.
		currentPerformanceTS.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView t = new TextView(ctx);
				t.setGravity(49);
				t.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
				t.setTextColor(0xffffffff);
				return t;
			}
		});

		View maskRoot = LayoutInflater.from(ctx).inflate(R.layout.mask_more_menu, null);
		moreMaskFrame = (FrameLayout) maskRoot.findViewById(R.id.frame_more_mask);
		moreIBtn = (ImageButton) maskRoot.findViewById(R.id.ibtn_more);
		exitLinear = (LinearLayout) maskRoot.findViewById(R.id.linear_exit);
		changePassLinear = (LinearLayout) maskRoot.findViewById(R.id.linear_change_pass);
		aboutLinear = (LinearLayout) maskRoot.findViewById(R.id.linear_about);
		// 将更多菜单遮罩层加入根布局
		rootFrame.addView(maskRoot);

		// 宫格指示灯
		indexIV = (ImageView) findViewById(R.id.iv_index);
	}

	/**
	 * With no network a toast is shown and the picked image is dropped; a null intent or a missing
	 * ImageMediaTO under extra_image_uri does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_IMG) {
			if (hasNetWork()) {
				if (data != null) {
					ImageMediaTO imageMedia = (ImageMediaTO) data.getSerializableExtra("extra_image_uri");
					if (imageMedia != null) {
						UploadSingleImageTask uploadSingleImageTask = new UploadSingleImageTask();
						uploadSingleImageTask.execute(imageMedia);
					}
				}
			} else {
				toastMessage(R.string.not_found_net);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Images and labels are parallel arrays, nine on the first page and three on the second; each
	 * listener maps which values 1 to 9, or 1 to 3, to an intent action.
	 */
	private void initFragment() {
		oneSudokuFragment = new SudokuFragment();
		oneSudokuFragment.setBackground(R.drawable.main_bottom_bg);
		oneSudokuFragment.setItemImageResId(new int[] { R.drawable.white_opportunity, R.drawable.white_building, R.drawable.white_employe,
				R.drawable.white_time_line, R.drawable.white_daily, R.drawable.white_data, R.drawable.white_approve, R.drawable.white_weixin,
				R.drawable.white_micblog });
		oneSudokuFragment.setItemText(new String[] { getString(R.string.main_opportunity), getString(R.string.main_customer),
				getString(R.string.main_contact), getString(R.string.main_time_line), getString(R.string.main_daily), getString(R.string.main_data),
				getString(R.string.main_approve), getString(R.string.main_inner_message), getString(R.string.main_team_share) });
		oneSudokuFragment.setOnItemClickListener(new SudokuFragment.OnItemClickListener() {
			@Override
			public void onClick(int which) {
				Intent intent = new Intent();
				switch (which) {
				case 1:
					intent.setAction("com.nordenia.nsuperseller.OPPORTUNITY.LIST");
					break;

				case 2:
					intent.setAction("com.nordenia.nsuperseller.COMPANY.LIST");
					break;

				case 3:
					intent.setAction("com.nordenia.nsuperseller.EMPLOYE.LIST");
					break;

				case 4:
					intent.setAction("com.nordenia.nsuperseller.TIMELINE.LIST");
					break;

				case 5:
					intent.setAction("com.nordenia.nsuperseller.DAILY.LIST");
					break;

				case 6:
					intent.setAction("com.nordenia.nsuperseller.DATA.LIST");
					break;

				case 7:
					intent.setAction("com.nordenia.nsuperseller.APPROVE.LIST");
					break;

				case 8:
					intent.setAction("com.nordenia.nsuperseller.WEIXIN.LIST");
					break;

				case 9:
					intent.setAction("com.nordenia.nsuperseller.MICBLOG.LIST");
					break;

				default:
					break;
				}

				startActivity(intent);
			}
		});

		twoSudokuFragment = new SudokuFragment();
		twoSudokuFragment.setBackground(R.drawable.main_bottom_bg);
		twoSudokuFragment.setItemImageResId(new int[] { R.drawable.white_travel, R.drawable.white_eye, R.drawable.white_member });
		twoSudokuFragment.setItemText(new String[] { getString(R.string.main_travel), getString(R.string.main_eye), getString(R.string.main_member) });
		twoSudokuFragment.setOnItemClickListener(new SudokuFragment.OnItemClickListener() {
			@Override
			public void onClick(int which) {
				Intent intent = new Intent();
				switch (which) {
				case 1:
					intent.setAction("com.nordenia.nsuperseller.TRAVEL.LIST");
					break;

				case 2:
					intent.setAction("com.nordenia.nsuperseller.EYE.LIST");
					break;

				case 3:
					intent.setAction("com.nordenia.nsuperseller.TEAM.MEMBER");
					break;

				default:
					break;
				}

				startActivity(intent);
			}
		});

		// Created once and reused for every upload; its message travels in the arguments bundle.
		progressDialogFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("extra_progress_msg", getString(R.string.upload_haed));
		progressDialogFragment.setArguments(args);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset so that coming back from another screen needs two fresh back presses to exit.
		exitConfirm = false;

		// 菜单点击声音
		try {
			// Sounds are loaded on every resume and unloaded in onPause, so they are held only
			// while this screen is in front.
			AssetFileDescriptor assFD = getAssets().openFd("main_xiao_one.mp3");
			soundOneId = soundPool.load(assFD, 1);
		} catch (IOException e) {
			soundOneId = -1;
		}

		// 更多按钮点击声音
		try {
			AssetFileDescriptor assFD = getAssets().openFd("main_xiao_two.mp3");
			soundTwoId = soundPool.load(assFD, 1);
		} catch (IOException e) {
			soundTwoId = -1;
		}

		// 更新额度业绩
		RefreshGoalAndPerformanceTask freshGoalAndPerformanceTask = new RefreshGoalAndPerformanceTask();
		freshGoalAndPerformanceTask.execute();

		// 更新审批新图标
		CheckApproveTask checkApproveTask = new CheckApproveTask();
		checkApproveTask.execute();
	}

	@Override
	protected void onPause() {
		if (soundOneId != -1) {
			soundPool.unload(soundOneId);
		}

		if (soundTwoId != -1) {
			soundPool.unload(soundTwoId);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the pool made in onCreate; no sound can be played after this.
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * 手机系统的back键
	 */
	@Override
	public void onBackPressed() {
		// Back first closes the more menu when it is open; otherwise the first press only shows a
		// hint and the second finishes normally.
		if (moreMasked) {
			exitLinear.setVisibility(View.GONE);
			changePassLinear.setVisibility(View.GONE);
			aboutLinear.setVisibility(View.GONE);
			moreMaskFrame.setVisibility(View.GONE);
			moreMasked = false;
		} else {
			if (!exitConfirm) {
				toastMessage(R.string.press_again_to_exit);
				exitConfirm = true;
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * 退出的点击事件
	 * 
	 * @param v
	 */
	public void exit(View v) {
		if (soundOneId != -1) {
			soundPool.play(soundOneId, 1, 1, 1, 0, 1);
		}
		logoff();
	}

	/**
	 * 团队成员的点击事件
	 * 
	 * @param v
	 */
	public void teamMember(View v) {
		if (soundOneId != -1) {
			soundPool.play(soundOneId, 1, 1, 1, 0, 1);
		}

		// Uses the same action as case 3 of page two's listener, then closes the menu.
		Intent intent = new Intent("com.nordenia.nsuperseller.TEAM.MEMBER");
		startActivity(intent);

		exitLinear.setVisibility(View.GONE);
		changePassLinear.setVisibility(View.GONE);
		aboutLinear.setVisibility(View.GONE);
		moreMaskFrame.setVisibility(View.GONE);
		moreMasked = false;
	}

	/**
	 * 修改密码的点击事件
	 * 
	 * @param v
	 */
	public void changePassword(View v) {
		if (soundOneId != -1) {
			soundPool.play(soundOneId, 1, 1, 1, 0, 1);
		}

		Intent intent = new Intent("com.nordenia.nsuperseller.CHANGE_PASS");
		startActivity(intent);

		exitLinear.setVisibility(View.GONE);
		changePassLinear.setVisibility(View.GONE);
		aboutLinear.setVisibility(View.GONE);
		moreMaskFrame.setVisibility(View.GONE);
		moreMasked = false;
	}

	/**
	 * 关于的点击事件
	 * 
	 * @param v
	 */
	public void about(View v) {
		if (soundOneId != -1) {
			soundPool.play(soundOneId, 1, 1, 1, 0, 1);
		}

		Intent intent = new Intent("com.nordenia.nsuperseller.ABOUT");
		startActivity(intent);

		exitLinear.setVisibility(View.GONE);
		changePassLinear.setVisibility(View.GONE);
		aboutLinear.setVisibility(View.GONE);
		moreMaskFrame.setVisibility(View.GONE);
		moreMasked = false;
	}

	/**
	 * 更多按钮点击事件。如果遮罩没显示，显示，否则隐藏
	 * 
	 * @param v
	 */
	public void more(View v) {
		if (soundTwoId != -1) {
			soundPool.play(soundTwoId, 1, 1, 1, 0, 1);
		}
		// Toggles the menu: the rotation direction matches the change, and moreMasked flips so
		// onBackPressed and dissmissMoreMask see the current state.
		if (moreMasked) {
			moreIBtn.startAnimation(hideRotateAnim);
			exitLinear.setVisibility(View.GONE);
			changePassLinear.setVisibility(View.GONE);
			aboutLinear.setVisibility(View.GONE);
			moreMaskFrame.setVisibility(View.GONE);
			moreMasked = false;
		} else {
			moreIBtn.startAnimation(showRotateAnim);
			exitLinear.setVisibility(View.VISIBLE);
			changePassLinear.setVisibility(View.VISIBLE);
			aboutLinear.setVisibility(View.VISIBLE);
			moreMaskFrame.setVisibility(View.VISIBLE);
			moreMasked = true;
		}
	}

	/**
	 * 遮罩frame点击消失事件
	 * 
	 * @param v
	 */
	public void dissmissMoreMask(View v) {
		exitLinear.setVisibility(View.GONE);
		changePassLinear.setVisibility(View.GONE);
		aboutLinear.setVisibility(View.GONE);
		moreMaskFrame.setVisibility(View.GONE);
		moreMasked = false;
	}

	/**
	 * 选择头像照片
	 * 
	 * @param v
	 */
	public void gotoCamera(View v) {
		// The result returns through onActivityResult under REQUEST_CHOOSE_IMG.
		Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.SINGLE.IMAGE");
		startActivityForResult(intent, REQUEST_CHOOSE_IMG);
	}

	/**
	 * 检测是否需要显示“新审批”标识
	 */
	final class CheckApproveTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs on a worker thread and asks ApproveBiz about the current user's remoteId; the
		 * answer is applied on the UI thread in onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			ApproveBiz approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
			boolean result = approveBiz.checkApprove(Global.getMine().remoteId);

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Sets or clears the new label on item index 6 of the first page; that page object is
			// kept even while page two is showing.
			oneSudokuFragment.setLabelHasNew(6, result);
		}
	}

	/**
	 * Caches a resized copy of the picked image, uploads it and records it as the user's avatar on
	 * the server. The result is the cached file name, set to null when the server update fails or
	 * an exception is thrown; onPostExecute then reloads the avatar or shows an error.
	 */
	class UploadSingleImageTask extends AsyncTask<ImageMediaTO, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialogFragment.show(fragmentManager, "PROGRESS_DIALOG");
		}

		@Override
		protected String doInBackground(ImageMediaTO... params) {
			BaseBiz baseBiz = BaseBiz.getInstance(ctx);

			// The copy is made headRadius by headRadius pixels; the returned name is used for the
			// upload, the preference and the server record alike.
			String cacheFileName = baseBiz.cacheImage(params[0].path, headRadius, headRadius, "avatar");

			try {
				String str = baseBiz.uploadImage(cacheFileName);
				if (str != null) {
					// 在SharedPreferences中保存头像路径
					SharedPreferences.Editor editor = getPrefer().edit();
					// Saved with the "!80" suffix, which onCreate later appends to the cloud
					// folder URL.
					editor.putString("prefer_head_url", cacheFileName + "!80");
					editor.commit();

					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					ResponseSimpleResultTO response = userBiz.uploadHead(Global.getToken(), cacheFileName);

					if (response != null) {
						// A code of -100 makes the task log in again with the credentials saved in
						// preferences, update the global token and user, retry the avatar update
						// once and persist the new token; only a login code of 1 leads to that
						// retry.
						if (response.code == -100) {
							SharedPreferences prefer = getPrefer();
							String username = prefer.getString("prefer_username", "");
							String password = prefer.getString("prefer_password", "");
							String compenyCD = prefer.getString("prefer_company_code", "");

							LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
							if (loginResult.code == 1) {
								Global.setToken(loginResult.token);
								Global.setMine(loginResult.user);
								// 写入服务器
								response = userBiz.uploadHead(loginResult.token, cacheFileName);

								// 存入SharedPreferences
								editor = prefer.edit();
								editor.putString("prefer_token", loginResult.token);
								editor.commit();
							}
						}
					}
					// Success needs a response with code 1; a missing response or any other code,
					// including a second -100, clears the result.
					if (response == null || response.code != 1) {
						cacheFileName = null;
					}
				}
			} catch (Exception e) {
				// Any exception, including one from a failed login, is logged and reported, and
				// the user sees the save error.
				cacheFileName = null;
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}

			return cacheFileName;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// Loads from the bare cached name, without the suffix stored in preferences.
				headNIV.setImageUrl(Global.getYunPicFolderUrl() + result, imageLoader);
			} else {
				toastMessage(R.string.error_save);
			}

			if (progressDialogFragment != null) {
				progressDialogFragment.dismiss();
			}
		}

	}

	/**
	 * 滑动手势监听
	 */
	final class Gesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A negative horizontal velocity, a fling to the left, moves from page 0 to page 1,
			// and any other fling moves back; a fling toward the page already shown changes
			// nothing. The indicator is updated every time, and false leaves the fling unconsumed.
			if (velocityX < 0) {
				if (fragmentIndex == 0) {
					FragmentTransaction transcation = fragmentManager.beginTransaction();
					transcation.replace(R.id.frame_op_space, twoSudokuFragment);
					transcation.commit();

					fragmentIndex = 1;
				}
			} else {
				if (fragmentIndex == 1) {
					FragmentTransaction transcation = fragmentManager.beginTransaction();
					transcation.replace(R.id.frame_op_space, oneSudokuFragment);
					transcation.commit();

					fragmentIndex = 0;
				}
			}

			Drawable drawable = indexIV.getDrawable();
			drawable.setLevel(fragmentIndex);

			return false;
		}
	}

	/**
	 * 获取用户当前月份额度和业绩数据
	 * 
	 */
	final class RefreshGoalAndPerformanceTask extends AsyncTask<Void, Double, Void> {
		/**
		 * Fetched in doInBackground and read in onPostExecute; onPreExecute creates the formatter,
		 * which keeps at most two decimals.
		 */
		private double performance, goal;
		private DecimalFormat moneyFormat;

		@Override
		protected void onPreExecute() {
			moneyFormat = new DecimalFormat("#.##");
		}

		@Override
		protected Void doInBackground(Void... params) {
			GoalBiz goalBiz = GoalBiz.getInstanceGoalBiz(ctx);
			OpportunityBiz opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
			GregorianCalendar calendar = new GregorianCalendar();

			int year = calendar.get(GregorianCalendar.YEAR);
			// GregorianCalendar.MONTH counts from 0: in March the goal query receives 3 (month +
			// 1) while the performance query receives 2.
			int month = calendar.get(GregorianCalendar.MONTH);

			goal = goalBiz.getGaolByDate(year, month + 1);
			performance = opportunityBiz.getPerformanceByDate(year, month, Global.getMine().remoteId);

			// Counts up only when the figure differs from the last one shown, so an unchanged
			// figure leaves the text as it is; since oldPerformance starts at 0, a first figure of
			// 0 never counts up.
			if (oldPerformance != performance) {
				oldPerformance = performance;
				// run() is called directly instead of start(), so the loop runs on this task's
				// worker thread and doInBackground returns only after the last step.
				new Thread() {
					@Override
					public void run() {
						// 逐步递增显示业绩数字
						double current = 0;

						// Steps grow with the value, and the last step is clamped: for 15000,
						// thirty-eight steps of 270 reach 10260, then 14030, then 17800 is clamped
						// to 15000. Each value is published and followed by a 20 ms pause, about
						// 0.8 s for these 40 steps.
						while (current < performance) {
							if (current < 10000) {
								current += 270;
							} else if (current < 100000) {
								current += 3770;
							} else if (current < 1000000) {
								current += 37370;
							} else {
								current += 47570;
							}

							if (current > performance) {
								current = performance;
							}

							try {
								publishProgress(current);
								sleep(20);
							} catch (Exception e) {
								ExceptionUtils.reportError(ctx, e);
							}
						}
					}
				}.run();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Goal text is rewritten only when the goal changed since it was last shown; 0 always
			// shows "0". Values above 10000 show in units of 10000 with a W suffix, so 25000
			// becomes "2.5W", while exactly 10000 shows "10000".
			if (goal == 0) {
				currentGoalTV.setText("0");
			} else {
				if (oldGoal != goal) {
					oldGoal = goal;
					if (goal > 10000) {
						currentGoalTV.setText(moneyFormat.format(goal / 10000) + "W");
					} else if (goal > 0) {
						currentGoalTV.setText(moneyFormat.format(goal));
					} else {
						currentGoalTV.setText("0");
					}
				}
			}

			// A zero figure publishes no progress, so its text is set here.
			if (performance == 0) {
				currentPerformanceTS.setText("0");
			}
		}

		@Override
		protected void onProgressUpdate(Double... values) {
			// Same scaling as the goal: 123456 becomes 12.3456 and shows as "12.35W", while 8500
			// stays "8500".
			if (values[0] > 10000) {
				currentPerformanceTS.setText(moneyFormat.format(values[0] / 10000) + "W");
			} else if (values[0] > 0) {
				currentPerformanceTS.setText(moneyFormat.format(values[0]));
			} else {
				currentPerformanceTS.setText(ctx.getString(R.string.no_data));
			}
		}
	}

}
