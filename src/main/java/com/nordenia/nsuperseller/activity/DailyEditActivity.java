/*
 * Edits one daily report and saves it to the server: its date is picked from the title, its text
 * is typed, its check-in place is optional, and its photos are shown in a grid. onCreate loads a
 * stored record when the intent carries a nonzero remote id, and otherwise starts a new one dated
 * today. photosUrl and thumbPhotosUrl are filled in step, so one index names the same photo in
 * both. Location updates run between onResume and onPause and only fill locationDesc, which
 * checkIn copies to the screen. SaveDailyTask uploads newly picked photos, submits the record, and
 * on a -100 code logs in again with the stored credentials and submits once more.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.DailyBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.DatePickerDialogFragment;
import com.nordenia.nsuperseller.fragment.NineImageFragment;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.CalendarUtils;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.DailyVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 日报编辑Activity
 */
public final class DailyEditActivity extends BaseContentActivity 
		implements AMapLocationListener {
	/** 选择图像<br/>intent requestCode */
	private static final int REQUEST_CHOOSE_IMG = 1;
	
	private OneBtnNavFragment navFragment;
	private NineImageFragment nineImageFragment;
	
	private LinearLayout bottomLinear;
	private EditText contentEdit;
	private TextView areaTV;
	private ImageButton cameraIBtn, clearAreaIBtn;
	
	private SimpleDateFormat dateFormatter;
	/** 当前选择的日期 */
	private GregorianCalendar calendar;
	private DailyVO dailyVO;
	private DailyBiz dailyBiz;
	
	/**
	 * 图像的Url链接
	 */
	private ArrayList<String> photosUrl;
	/** What the grid shows: stored photos as thumbnail URLs, picked ones as their cached files */
	private ArrayList<String> thumbPhotosUrl;
	private FragmentManager fragmentManager;
	private InputMethodManager imm;
	private LocationManagerProxy locationManagerProxy;
	private String locationDesc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same pattern formats the title for new reports, loaded reports and dates picked
		// later.
		dateFormatter = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", Locale.CHINESE);
		
		setContentView(R.layout.activity_content_location_camera_edit);
		photosUrl = new ArrayList<String>();
		calendar = new GregorianCalendar();
		CalendarUtils.zeroFromHour(calendar);
		
		dailyBiz = DailyBiz.getInstance(ctx);
		// Zero means no id was passed. If the lookup returns null, dailyVO stays null and the
		// screen acts as for a new report.
		long contentRemoteId = getIntent().getLongExtra("extra_daily_remote_id", 0L);
		if(contentRemoteId != 0L){
			dailyVO = dailyBiz.getDailyByRemoteId(contentRemoteId);
		}
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		/***** Fragment *****/
		navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.save);
		navFragment.setTitleClickable(true);
		// A loaded report gets its title only after calendar is set from its dailyTime, further
		// down.
		if(dailyVO == null){
			navFragment.setTitle(dateFormatter.format(calendar.getTime()));	// 设置当前日期
		}
		navFragment.setOnTitleClickListener(new OneBtnNavFragment.OnTitleClickListener() {
			
			@Override
			public void onClick(View navView, View titleView) {
				DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
				datePickerDialogFragment.setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {
					
					@Override
					public void doPositiveClick(int year, int monthOfYear, int dayOfMonth) {
						// The picked day replaces calendar at 00:00 of that day. monthOfYear is
						// zero-based, as Calendar expects.
						calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						navFragment.setTitle(dateFormatter.format(calendar.getTime()));
					}
					
					@Override
					public void doNegativeClick() {
					}
				});
				// fragmentManager is set near the end of onCreate, before any title click can
				// reach this.
				datePickerDialogFragment.show(fragmentManager, "DATE");
			}
		});

		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
			
			@Override
			public void onClick() {
				String content = contentEdit.getText().toString();
				// 内容不能为空
				if(!StringUtils.isNotEmpty(content)){
					toastMessage(R.string.content_empty);
					return ;
				}
				
				if(hasNetWork()){
					if(dailyVO == null){
						// The object is created on the first save and kept after a failed one, so
						// a retry sends the same object again.
						dailyVO = new DailyVO();
					}
					dailyVO.content = content;
					// Seconds, not milliseconds: 1,700,000,000,000 ms is stored as 1,700,000,000.
					dailyVO.dailyTime = calendar.getTimeInMillis() / 1000;
					// The place that the screen shows is saved. The placeholder label, which the
					// clear button puts back, saves an empty string.
					if(!getString(R.string.check_in).equals(areaTV.getText().toString())){
						dailyVO.location = areaTV.getText().toString();
					}else{
						dailyVO.location = "";
					}
					
					// 执行保存操作
					SaveDailyTask saveTask = new SaveDailyTask();
					// onPreExecute reads photosUrl.size() before the upload loop starts, so photos
					// picked during the save are not counted.
					saveTask.execute(dailyVO);
				}else{
					toastMessage(R.string.not_found_net);
				}
			}
		});
		
		thumbPhotosUrl = new ArrayList<String>();
		if(dailyVO != null){
			contentEdit.setText(dailyVO.content);
			// An empty location shows the placeholder, which a later save turns back into an empty
			// string.
			if(StringUtils.isEmpty(dailyVO.location)){
				areaTV.setText(R.string.check_in);
			}else{
				areaTV.setText(dailyVO.location);
				clearAreaIBtn.setVisibility(View.GONE);
			}
			// Seconds are turned back into milliseconds to rebuild the calendar the title shows.
			calendar.setTimeInMillis(dailyVO.dailyTime * 1000);
			navFragment.setTitle(dateFormatter.format(calendar.getTime()));
			if (StringUtils.isNotEmpty(dailyVO.photos)) {
				// photos holds comma-separated file names. photosUrl keeps the raw names, which
				// are saved again as they are. The thumbnails add the cloud folder prefix and the "!h160" suffix. Both
				// lists are filled in the same order, so index i refers to the same photo in each.
				String[] photoUrlArr = dailyVO.photos.split(",");
				for (String photoUrl : photoUrlArr) {
					photosUrl.add(photoUrl);
					thumbPhotosUrl.add(Global.getYunPicFolderUrl() + photoUrl + "!h160");
				}
			}
		}
		
		nineImageFragment = new NineImageFragment();
		Bundle bdNineImage = new Bundle();
		bdNineImage.putString("extra_action", "com.nordenia.nsuperseller.SHOW.IMAGE");
		nineImageFragment.setArguments(bdNineImage);
		nineImageFragment.setOnDelListener(new NineImageFragment.OnDelListener() {
			
			@Override
			public void onDel(int position) {
				// Removing by position only works while photosUrl has the same order as the
				// thumbnail list given to the grid.
				photosUrl.remove(position);
			}
		});
		// An empty list is not passed to the grid.
		if(thumbPhotosUrl.size() > 0){
			nineImageFragment.setImages(thumbPhotosUrl);
		}
		
		// After a restore, the ones the manager kept are replaced by these, which carry the
		// listeners.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_nine_image_container, nineImageFragment);
		transcation.commit();
	}
	
	@Override
	protected void findAndInitViews() {
		// onCreate writes into contentEdit and areaTV for a loaded report, so these lookups must
		// have run before that point.
		contentEdit = (EditText) findViewById(R.id.edit_content);
		bottomLinear = (LinearLayout) findViewById(R.id.linear_bottom);
		
		areaTV = (TextView) bottomLinear.findViewById(R.id.tv_area);
		clearAreaIBtn = (ImageButton) bottomLinear.findViewById(R.id.ibtn_clear);
		cameraIBtn = (ImageButton) bottomLinear.findViewById(R.id.ibtn_camera);
		clearAreaIBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing locationDesc lets onLocationChanged take the next fix's description
				// again.
				locationDesc = null;
				areaTV.setText(R.string.check_in);
				areaTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_un, 0, 0, 0);
				v.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/** 刷新页面可编辑状态 */
	private void refreshEditable(){
		contentEdit.setTextColor(Color.WHITE);
		contentEdit.setFocusable(true);
		
		bottomLinear.setVisibility(View.VISIBLE);
		if(locationDesc == null){
			clearAreaIBtn.setVisibility(View.INVISIBLE);
		}else{
			clearAreaIBtn.setVisibility(View.VISIBLE);
		}
		cameraIBtn.setVisibility(View.VISIBLE);
		
		imm.showSoftInput(getCurrentFocus(), 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new proxy is obtained on every resume because onPause destroys the previous one.
		locationManagerProxy = LocationManagerProxy.getInstance(ctx);
		// 1000 ms and 10.0 m are passed as the time and distance thresholds. This activity is the
		// listener, so fixes arrive in onLocationChanged(AMapLocation).
		locationManagerProxy.requestLocationData("lbs", 1000L, 10.0F, this);
	}
	
	@Override
	protected void onPause() {
		// Updates stop and the proxy is released before the screen leaves the foreground.
		locationManagerProxy.removeUpdates(this);
		locationManagerProxy.destroy();
		
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// resultCode is not checked. A return without data adds nothing, and any other request
		// code goes to the superclass.
		if(requestCode == REQUEST_CHOOSE_IMG){
			if(data != null){
				@SuppressWarnings("unchecked")
				ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>) data.getSerializableExtra("extra_image_uri_list");
				
				// 压缩图片
				for (ImageMediaTO iMediaTO : list) {
					// Each picked image is cached at 720 by 540 under "daily". Its cache name goes
					// into both lists, so their lengths stay equal. Picking 2 images onto 3 stored
					// ones gives 5 in each list.
					String cacheFileName = dailyBiz.cacheImage(iMediaTO.path, 720, 540, "daily");
					photosUrl.add(cacheFileName);
					thumbPhotosUrl.add(cacheFileName);
				}
				// The whole list is sent again, not only the new items.
				nineImageFragment.setImages(thumbPhotosUrl);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/** 点击拍照，进入图像选择 */
	public void goToCamera(View v){
		Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
		// The picked list returns in onActivityResult under REQUEST_CHOOSE_IMG.
		startActivityForResult(intent, REQUEST_CHOOSE_IMG);
	}
	
	/** 点击“签到”事件 */
	public void checkIn(View v){
		// locationDesc is null until a fix with a description arrives, and again after the clear
		// button is pressed.
		if(locationDesc != null){
			areaTV.setText(locationDesc);
			clearAreaIBtn.setVisibility(View.VISIBLE);
		}else{
			toastMessage(R.string.error_get_location);
		}
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only the first description is kept. Later fixes are ignored until the clear button sets
		// locationDesc back to null.
		if(locationDesc == null 
				&& aLocation.getExtras().get("desc") != null
				&& !aLocation.getExtras().get("desc").equals(locationDesc)){
			locationDesc = aLocation.getExtras().getString("desc");
		}
	}
	
	/**
	 * Runs the save off the UI thread. onPreExecute counts the photos and opens a progress dialog,
	 * doInBackground uploads and submits, and onPostExecute closes the screen or shows an error.
	 */
	class SaveDailyTask extends AsyncTask<DailyVO, Integer, ResponseSimpleResultTO> {

		/**
		 * Set on the UI thread in onPreExecute, so the loop count is fixed when the task starts.
		 */
		private int photoSize;
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;

		@Override
		protected ResponseSimpleResultTO doInBackground(DailyVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				StringBuilder photosBuilder = new StringBuilder();
				
				for (int i = 0; i < photoSize; i++) {
					// Progress counts from 1, so the first of three photos reports 1 of 3.
					publishProgress(i + 1);
					
					String cacheFileName = photosUrl.get(i);
					// Only a picked photo is uploaded; one stored with the record keeps its name.
					if (StringUtils.isEmpty(params[0].photos) || !params[0].photos.contains(cacheFileName)) {
						cacheFileName = dailyBiz.uploadImage(cacheFileName);
					}
					// Every name gets a leading comma that is cut off below: the names a and b
					// give ",a,b", which becomes "a,b".
					photosBuilder.append(",").append(cacheFileName);
				}
				
				DailyVO daily = params[0];
				// With no photos, daily.photos keeps whatever value it already had.
				if (photosBuilder.length() > 0) {
					daily.photos = photosBuilder.substring(1);
				}
				
				// A -100 code is taken as an expired token.
				response = dailyBiz.submitDaily(Global.getToken(), daily);
				// Token过期时重新登录后再提交
				if(response != null &&
						response.code == -100){
					/** 用户登录 */
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					
					// Only after a successful login are the new token and user stored and the
					// report submitted a second time. The second response is returned whatever its
					// code.
					if(loginResult.code == 1){
						/** 保存全局变量 **/
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = dailyBiz.submitDaily(loginResult.token, daily);
						
						/** 保存Token到本地 **/
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				// Any failure is logged and reported, and the response known at that point is
				// returned, which may be null.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// Code 1 closes the screen. Other codes show the server's message, and null shows a
			// generic save error.
			if(result != null){
				if(result.code == 1){
					finish();
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}
			
			// The dialog exists only when there were photos to upload.
			if(progressMsgDialogFragment != null){
				progressMsgDialogFragment.dismiss();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			// Progress is published only inside the photo loop, which runs only when photoSize >
			// 0. In that case onPreExecute has already created the dialog.
			progressMsgDialogFragment.setProgress(values[0]);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so photoSize is ready for the loop.
			photoSize = photosUrl.size();
			if (photoSize > 0){
				progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment();
				Bundle bd = new Bundle();
				bd.putInt("extra_progress_max", photoSize);
				bd.putString("extra_progress_msg_template", getString(R.string.upload_image_msg_template));
				progressMsgDialogFragment.setArguments(bd);
				progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
			}
		}
	}
	
}
