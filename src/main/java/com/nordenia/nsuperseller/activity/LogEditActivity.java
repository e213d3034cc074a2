/*
 * Shows one work log record or lets the user write a new one, with a content text, a log type
 * picked from a dialog, an optional check-in place from AMap location updates, and photos picked
 * in another screen. onCreate reads the ids from the intent and loads an existing log by remote
 * id; a new log starts in edit mode, an existing one in read mode. refreshEditable switches the
 * views between the two modes. The confirm button builds the LogVO and hands it to SaveLogTask,
 * which uploads new photos and submits the log; if the reply code is -100 it logs in once more and
 * retries.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import com.nordenia.nsuperseller.biz.LogBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.LogTypeChooserTwoDialogFragment;
import com.nordenia.nsuperseller.fragment.NineImageFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.LogVO;

import java.util.ArrayList;

public final class LogEditActivity extends BaseContentActivity implements AMapLocationListener {
	private static final int REQUEST_CHOOSE_IMG = 1;
	private long companyRemoteId;
	private long employeRemoteId;
	private long opportunityRemoteId;
	/**
	 * Index into the log type code array: it picks the title text and is saved as LogVO.typeCode.
	 */
	private int logType;

	private LinearLayout bottomLinear;
	private ImageButton clearAreaIBtn;
	private ImageButton cameraIBtn;
	private EditText contentEdit;
	private TextView areaTV;
	private OneIBtnNavFragment navFragment;
	private NineImageFragment nineImageFragment;
	private FragmentManager fragmentManager;
	private InputMethodManager imm;

	private LocationManagerProxy locationManagerProxy;
	private String locationDesc;
	/**
	 * Bare photo file names, either names stored with the record or cache file names of newly
	 * picked images, kept in the same order as the images in the nine-image fragment.
	 */
	private ArrayList<String> photosUrl;
	private String[] logTypeArr;
	/**
	 * True for a new log from the start; for an existing log it becomes true only when the owner
	 * taps the edit button.
	 */
	private boolean editing;
	
	private LogVO logVO;
	private LogBiz logBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_location_camera_edit);

		logBiz = LogBiz.getInstanceLogBiz(ctx);

		Intent intent = getIntent();
		companyRemoteId = intent.getLongExtra("extra_company_remote_id", 0l);
		employeRemoteId = intent.getLongExtra("extra_employe_remote_id", 0l);
		opportunityRemoteId = intent.getLongExtra("extra_opportunity_remote_id", 0l);
		long logRemoteId = intent.getLongExtra("extra_log_remote_id", 0l);
		logType = intent.getIntExtra("extra_log_type", 0);

		logTypeArr = getResources().getStringArray(R.array.log_type_code_arr);

		photosUrl = new ArrayList<String>();

		if (logRemoteId != 0l) {
			logVO = logBiz.getLogByRemoteId(logRemoteId);
			// An existing record's stored type overrides the type passed in the intent.
			logType = logVO.typeCode;
		}

		if (logVO == null)
			editing = true;

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// 创建单按钮导航Fragment
		navFragment = new OneIBtnNavFragment();
		if (editing)
			navFragment.setOpIBtnImage(R.drawable.confirm);
		else if (logVO.userRemoteId == Global.getMine().remoteId)
			navFragment.setOpIBtnImage(R.drawable.edit);

		// The title is the array entry at logType, so the default type 0 shows the first entry.
		navFragment.setTitle(logTypeArr[logType]);
		navFragment.setTitleClickable(true);
		navFragment.setOnTitleClickListener(new OneIBtnNavFragment.OnTitleClickListener() {

			@Override
			public void onClick(View root, View v) {
				// 日志类型选择框
				LogTypeChooserTwoDialogFragment logTypeChooserDialogFragment = new LogTypeChooserTwoDialogFragment();
				// 设置单击监听器
				logTypeChooserDialogFragment.setOnDialogItemClickListener(new LogTypeChooserTwoDialogFragment.OnDialogItemClickListener() {

					@Override
					public void onItemClick(DialogInterface dialog, int which, String content) {
						navFragment.setTitle(content);
						// The dialog's item index becomes the type code, matching the index used
						// for the title.
						logType = which;
					}
				});
				logTypeChooserDialogFragment.show(fragmentManager, "LOG_TYPE");
			}
		});

		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				// Only a new log or one whose userRemoteId matches the current user reacts; for
				// anyone else the button does nothing.
				if (logVO == null || logVO.userRemoteId == Global.getMine().remoteId) {
					if (editing) {
						// 获取并验证数据
						String content = contentEdit.getText().toString();
						if (StringUtils.isNotEmpty(content)) {
							if (hasNetWork()) {
								if (logVO == null) {
									logVO = new LogVO();
								}
								logVO.content = content;
								// There are three cases: a fetched place shown in the label is
								// saved; the check-in placeholder clears the location; otherwise,
								// such as a stored location shown while no fix has arrived yet,
								// logVO.location is left as it was.
								if (locationDesc != null && !getString(R.string.check_in).equals(areaTV.getText().toString())) {
									logVO.location = areaTV.getText().toString();
								} else if (getString(R.string.check_in).equals(areaTV.getText().toString())) {
									logVO.location = null;
								}
								logVO.typeCode = logType;
								logVO.companyRemoteId = companyRemoteId;
								logVO.employeRemoteId = employeRemoteId;
								logVO.opportunityRemoteId = opportunityRemoteId;

								SaveLogTask saveTask = new SaveLogTask();
								saveTask.execute(logVO);

							} else {
								toastMessage(R.string.not_found_net);
							}
						} else {
							toastMessage(R.string.content_empty);
						}
					} else {
						// The owner in read mode taps the button to enter edit mode; the save
						// happens on the next tap.
						editing = !editing;
						refreshEditable();
					}
				}
			}
		});

		// 创建9图Fragment
		nineImageFragment = new NineImageFragment();

		Bundle args = new Bundle();
		args.putString("extra_action", "com.nordenia.nsuperseller.SHOW.IMAGE");
		nineImageFragment.setArguments(args);

		nineImageFragment.setOnDelListener(new NineImageFragment.OnDelListener() {

			@Override
			public void onDel(int position) {
				// Removing by the fragment's position relies on photosUrl having the same order as
				// the displayed images.
				photosUrl.remove(position);
			}
		});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_nine_image_container, nineImageFragment);
		transcation.commit();

		refreshEditable();

		if (logVO != null) {
			contentEdit.setText(logVO.content);
			areaTV.setText(logVO.location);
			if (StringUtils.isNotEmpty(logVO.photos)) {
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
				// Stored names are comma separated: "a.jpg,b.jpg" puts a.jpg and b.jpg in
				// photosUrl and adds the folder URL plus name plus "!h160" to the thumbnail list.
				String[] photoUrlArr = logVO.photos.split(",");
				for (String photoUrl : photoUrlArr) {
					photosUrl.add(photoUrl);
					thumbPhotosUrl.add(Global.getYunPicFolderUrl() + photoUrl + "!h160");
				}
				if (thumbPhotosUrl.size() > 0)
					nineImageFragment.setImages(thumbPhotosUrl);

				nineImageFragment.setImages(thumbPhotosUrl);
			}
		}
	}

	@Override
	protected void findAndInitViews() {
		contentEdit = (EditText) findViewById(R.id.edit_content);

		bottomLinear = (LinearLayout) findViewById(R.id.linear_bottom);
		areaTV = (TextView) bottomLinear.findViewById(R.id.tv_area);
		clearAreaIBtn = (ImageButton) bottomLinear.findViewById(R.id.ibtn_clear);
		cameraIBtn = (ImageButton) bottomLinear.findViewById(R.id.ibtn_camera);
		clearAreaIBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing locationDesc also lets onLocationChanged store the next AMap
				// description, so checkIn works again after a new fix arrives.
				locationDesc = null;
				areaTV.setText(R.string.check_in);
				areaTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_un, 0, 0, 0);
				v.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Relies on the view fields from findAndInitViews and on logVO being non-null whenever editing
	 * is false.
	 */
	private void refreshEditable() {
		Resources res = getResources();
		if (editing) {
			contentEdit.setTextColor(Color.WHITE);
			contentEdit.setFocusableInTouchMode(true);
			contentEdit.setFocusable(true);
			contentEdit.requestFocus();

			bottomLinear.setVisibility(View.VISIBLE);
			if (locationDesc == null)
				clearAreaIBtn.setVisibility(View.INVISIBLE);
			else
				clearAreaIBtn.setVisibility(View.VISIBLE);
			cameraIBtn.setVisibility(View.VISIBLE);

			nineImageFragment.setRemoveable(true);

			navFragment.setTitleClickable(true);
			navFragment.setOpIBtnImage(R.drawable.confirm);

			imm.showSoftInput(getCurrentFocus(), 0);
		} else {
			contentEdit.setTextColor(res.getColor(R.color.light_gray));
			contentEdit.setFocusable(false);
			contentEdit.setFocusableInTouchMode(false);

			// In read mode the bottom bar is hidden only when there is no location; otherwise it
			// stays visible to show the place.
			if (StringUtils.isEmpty(logVO.location))
				bottomLinear.setVisibility(View.INVISIBLE);
			cameraIBtn.setVisibility(View.GONE);

			nineImageFragment.setRemoveable(false);

			navFragment.setTitleClickable(false);
			// The edit icon is set only for the owner, so other users get no action image.
			if (logVO.userRemoteId == Global.getMine().remoteId)
				navFragment.setOpIBtnImage(R.drawable.edit);
		}
	}

	@Override
	public void onBackPressed() {
		// Back from editing an existing log returns to read mode instead of closing; with no logVO
		// the screen closes.
		if (editing && logVO != null) {
			editing = false;
			refreshEditable();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationManagerProxy = LocationManagerProxy.getInstance(ctx);
		// Asks the AMap proxy for "lbs" updates at most every 1000 ms or every 10 m of movement,
		// delivered to onLocationChanged(AMapLocation).
		locationManagerProxy.requestLocationData("lbs", 1000, 10, this);
	}

	@Override
	protected void onPause() {
		// Updates are removed and the proxy destroyed on every pause, and onResume gets a fresh
		// instance, so the two must stay paired.
		locationManagerProxy.removeUpdates(this);
		locationManagerProxy.destroy();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_IMG) {
			if (data != null) {
				// A new pick replaces the whole list, so previously shown photos, stored ones
				// included, are dropped.
				photosUrl.clear();
				ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>) data.getSerializableExtra("extra_image_uri_list");

				for (ImageMediaTO to : list) {
					// Each picked image is cached at 720x540 under "log", and the returned cache
					// file name is what is shown and later uploaded.
					String cacheFileName = logBiz.cacheImage(to.path, 720, 540, "log");
					photosUrl.add(cacheFileName);
				}

				nineImageFragment.setImages(photosUrl);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The picker is started by its action string; its result comes back in onActivityResult under
	 * REQUEST_CHOOSE_IMG.
	 */
	public void goToCamera(View v) {
		Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
		startActivityForResult(intent, REQUEST_CHOOSE_IMG);
	}
	
	public void checkIn(View v) {
		// Copies the first description received from AMap into the label; with no fix yet it only
		// shows an error toast.
		if (locationDesc != null) {
			areaTV.setText(locationDesc);
			clearAreaIBtn.setVisibility(View.VISIBLE);
		} else {
			toastMessage(R.string.error_get_location);
		}
	}

	/**
	 * Runs the upload and save off the UI thread and reports progress and the result back on it.
	 */
	class SaveLogTask extends AsyncTask<LogVO, Integer, ResponseSimpleResultTO> {
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;
		private int photoSize;

		@Override
		protected void onPreExecute() {
			// photoSize is read on the UI thread before the background work starts; a progress
			// dialog is shown only when there are photos.
			photoSize = photosUrl.size();
			if (photoSize > 0) {
				progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment();

				Bundle args = new Bundle();
				args.putInt("extra_progress_max", photoSize);
				args.putString("extra_progress_msg_template", getString(R.string.upload_image_msg_template));
				progressMsgDialogFragment.setArguments(args);
				progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
			}
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(LogVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				// 上传照片
				StringBuilder photosBuilder = new StringBuilder();
				// Progress is 1-based, so for three photos the dialog gets 1, 2 and 3.
				for (int i = 0; i < photoSize; i++) {
					publishProgress(i + 1);
					String cacheFileName = photosUrl.get(i);
					// Only a picked photo is uploaded; one stored with the record keeps its name.
					if (StringUtils.isEmpty(params[0].photos) || !params[0].photos.contains(cacheFileName)) {
						cacheFileName = logBiz.uploadImage(cacheFileName);
					}
					// Each name gets a leading comma, so two photos give ",a,b", which the
					// substring below turns into "a,b"; with no photos photos becomes "".
					photosBuilder.append(",").append(cacheFileName);
				}

				LogVO log = params[0];
				if (photosBuilder.length() > 0)
					log.photos = photosBuilder.substring(1);
				else
					log.photos = photosBuilder.toString();

				// 保存
				response = logBiz.submitLog(Global.getToken(), log);

				// Login uses the username, password and company code saved in preferences; only a
				// login code of 1 updates the global token and user, resubmits once and stores the
				// new token.
				if (response != null && response.code == -100) {
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");

					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);

						response = logBiz.submitLog(loginResult.token, log);

						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}

			} catch (Exception e) {
				// After an exception the response keeps its last value, which is null if the first
				// submit never returned, and onPostExecute then shows the save error.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Progress is published only when photoSize > 0, which is exactly when the dialog was
			// created.
			progressMsgDialogFragment.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				// A code of 1 closes the screen; any other code shows the message from the server.
				if (result.code == 1)
					finish();
				else
					toastMessage(result.msg);
			} else {
				toastMessage(R.string.error_save);
			}

			if (progressMsgDialogFragment != null)
				progressMsgDialogFragment.dismiss();
		}
	}

	/**
	 * These empty methods only satisfy the listener interface; location data comes through the
	 * AMap callback below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {

		// Once a description is stored, later updates are ignored until the clear button sets
		// locationDesc back to null.
		if (locationDesc == null) { // 只获取一次
			if (aLocation.getExtras().get("desc") != null && !aLocation.getExtras().get("desc").equals(locationDesc))
				locationDesc = aLocation.getExtras().getString("desc");
		}
	}
}
