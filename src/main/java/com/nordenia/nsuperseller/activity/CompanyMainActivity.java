/*
 * Shows one customer company and its activity log list, and lets the user add, open and delete log
 * entries. onCreate builds the list adapter, adds the title and log-edit fragments and reads the
 * company id from the intent; findAndInitViews wires clicks, pull-to-refresh and paging on the
 * list. onResume either fetches the company in GetCompanyTask, which then starts DownloadLogsTask,
 * or reads company and logs from local storage when there is no network. The AsyncTask inner
 * classes share the activity fields companyVO, adapter, loading, currentPage and totalCount, and
 * most of them answer a -100 response code by logging in again with stored credentials, saving the
 * new token and repeating the request once.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.LogAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.LocationBiz;
import com.nordenia.nsuperseller.biz.LogBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.LogTypeChooserDialogFragment;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.fragment.SimpleLogEditFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.CompanyVO;
import com.nordenia.nsuperseller.vo.LogVO;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public final class CompanyMainActivity extends BaseContentActivity {

	/**
	 * Request code for the multi-image picker; onActivityResult only handles results that carry
	 * this code.
	 */
	private static final int REQUEST_CHOOSE_IMG = 1;
	
	private InputMethodManager imm;
	
	/**
	 * Fetched again in every onResume because onPause releases it; read only by the type 7
	 * check-in path.
	 */
	private LocationBiz locationBiz;
	
	/**
	 * Holds the log rows; list positions are one higher than adapter positions because the refresh
	 * header occupies list position 0.
	 */
	private LogAdapter adapter;	
	/**
	 * Null until onResume loads it, and it stays null if the company is not found; the click
	 * handlers and tasks read its remoteId directly.
	 */
	private CompanyVO companyVO;
	private LogBiz logBiz;
	private CompanyBiz companyBiz;
	/**
	 * Page index for DownloadMoreLogsTask: reset to 1 in onResume, raised before each next-page
	 * request and lowered again if that request throws.
	 */
	private long currentPage;
	/**
	 * Server total taken only from a successful DownloadMoreLogsTask result; onScroll requests
	 * another page only while the adapter holds fewer rows than this.
	 */
	private int totalCount;
	
	/**
	 * Y coordinate of the last ACTION_DOWN, used to measure how far the list has been pulled.
	 */
	private float downY;
	private int paddingTop;
	/**
	 * True while a first-page or next-page download runs; blocks new pulls and page requests so
	 * two downloads do not overlap.
	 */
	private boolean loading;
	/**
	 * Set once a pull passes the threshold in ACTION_MOVE; ACTION_UP starts a refresh only when it
	 * is set.
	 */
	private boolean needRefresh;
	private TextView headerRefreshText;
	private ProgressBar headerRefreshProgress;
	private LinearLayout header;
	
	private TextView nameTV;
	private TextView callTV;
	private TextView employeTV;
	private TextView opportunityTV;
	
	private FrameLayout callFrame;
	private FrameLayout employeFrame;
	private FrameLayout opportunityFrame;
	
	private ListView logsList;
	
	private SimpleLogEditFragment logEditFragment;
	private NoneBtnNavFragment navFragment;
	private FragmentManager fragmentManager;
	
	/**
	 * Title maps loaded once from local storage in onCreate and passed to every submitLog call.
	 */
	private HashMap<Long, String> companyTitleMap;
	private HashMap<Long, String> employeTitleMap;
	private HashMap<Long, String> opportunityTitleMap;
	
	/**
	 * Remote id from the intent extra; 0 when the extra is absent.
	 */
	long companyRemoteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		companyBiz = CompanyBiz.getInstance(ctx); 
		logBiz = LogBiz.getInstanceLogBiz(ctx);
		currentPage = 1;
		
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
			
		ArrayList<LogTO> logs = new ArrayList<LogTO>();
		// The adapter starts with an empty list and receives the screen width; rows arrive later
		// from the download tasks or the offline path.
		adapter = new LogAdapter(ctx, R.layout.list_item_of_log, logs, displayPoint.x);
		
		setContentView(R.layout.activity_company_main);
		
		// Must run before the transaction, which adds the two fragments it creates.
		initFragment();
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();		
		transcation.add(R.id.frame_title_container, navFragment);
		transcation.add(R.id.frame_log_container, logEditFragment);
		transcation.commit();
		
		companyRemoteId = getIntent().getLongExtra("extra_company_remote_id", 0);
		
		CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
		EmployeBiz employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		OpportunityBiz opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
		companyTitleMap = companyBiz.getCompanyTitleMapFromLocal();
		employeTitleMap = employeBiz.getEmployeTitleMapFromLocal();
		opportunityTitleMap = opportunityBiz.getOpportunityTitleMapFromLocal();
	}
	
	private void initFragment(){
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.customer);
		
		logEditFragment = new SimpleLogEditFragment();
		// Button codes from the log-edit fragment: 2 opens the image picker, 1 opens the log type
		// chooser, 3 saves the typed text as a normal log.
		logEditFragment.setOnBtnClickListener(new SimpleLogEditFragment.OnBtnClickListener() {
			
			@Override
			public void onClick(View root, int whitch) {
				switch(whitch){
				case 2:
					// 切换到图片专辑模式
					Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
					startActivityForResult(intent, REQUEST_CHOOSE_IMG);
					break;
				case 1:
					LogTypeChooserDialogFragment logTypeChooserDialogFragment = new LogTypeChooserDialogFragment();
					logTypeChooserDialogFragment.setOnDialogItemClickListener(new LogTypeChooserDialogFragment.OnDialogItemClickListener() {
												
						@Override
						public void onItemClick(DialogInterface dialog, int which, String content) {
							// type 7 is a location check-in log, saved directly
							if(which == 7){
								// An empty description means no usable location, so the check-in
								// is refused with an error toast.
								String locationDesc = locationBiz.getLocationDesc();
								if(StringUtils.isNotEmpty(locationDesc)){
									if(hasNetWork()){
										GregorianCalendar calendar = new GregorianCalendar();
										LogVO vo = new LogVO();
										// Milliseconds divided by 1000 truncates to whole seconds;
										// for example 1500 ms becomes 1.
										vo.addTime = calendar.getTimeInMillis()/1000;
										vo.companyRemoteId = companyVO.remoteId;
										vo.createType = LogVO.CREATE_TYPE_NORMAL;
										vo.typeCode = 7;
										vo.userRemoteId = Global.getMine().remoteId;
										vo.location = locationDesc;
										SaveLogTask saveTask = new SaveLogTask();
										saveTask.execute(vo);
									}else{
										toastMessage(R.string.not_found_net);
									}
								}else{				
									toastMessage(R.string.error_get_location);
								}
							}else{
								// Every type except 7 is written on a separate edit screen, which
								// receives the chosen type and the company id.
								Intent intent = new Intent("com.nordenia.nsuperseller.LOG.EDIT");										
								intent.putExtra("extra_log_type", which);
								intent.putExtra("extra_company_remote_id", companyVO.remoteId);
								startActivity(intent);
							}
						}
					});
					logTypeChooserDialogFragment.show(fragmentManager, "LOG_TYPE");					
					break;
				case 3:
					// The network check runs before the save task starts; offline, the text stays
					// in the fragment and only a toast appears.
					if(hasNetWork()){
						GregorianCalendar calendar = new GregorianCalendar();
						LogVO vo = new LogVO();
						vo.addTime = calendar.getTimeInMillis()/1000;
						vo.companyRemoteId = companyVO.remoteId;
						vo.content = logEditFragment.getContent();
						vo.createType = LogVO.CREATE_TYPE_NORMAL;
						vo.typeCode = LogVO.LOG_TYPE_NORMAL;
						vo.userRemoteId = Global.getMine().remoteId;
						SaveLogTask saveTask = new SaveLogTask();
						saveTask.execute(vo);
					}else{
						toastMessage(R.string.not_found_net);
					}
					break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void findAndInitViews() {
		nameTV = (TextView) findViewById(R.id.tv_name);
		nameTV.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.EDIT");
				intent.putExtra("extra_company_remote_id", companyVO.remoteId);
				startActivity(intent);
			}
		});
		callTV = (TextView) findViewById(R.id.tv_call);	
		callFrame = (FrameLayout) findViewById(R.id.frame_call);
		callFrame.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An empty number shows a toast instead of opening the dialer with a bare "tel:"
				// URI.
				if(StringUtils.isEmpty(companyVO.num)){
					toastMessage(R.string.no_useable_num);
				}else{
					Intent intent = new Intent(Intent.ACTION_DIAL);
					Uri uri = Uri.parse("tel:" + companyVO.num); 
					intent.setData(uri);
					startActivity(intent);
				}
			}
		});
		employeTV = (TextView) findViewById(R.id.tv_employe);	
		employeFrame = (FrameLayout) findViewById(R.id.frame_employe);
		employeFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.EXIST.EMPLOYE");
				intent.putExtra("extra_company_remote_id", companyVO.remoteId);
				startActivity(intent);
			}
		});
		opportunityTV = (TextView) findViewById(R.id.tv_opportunity);	
		opportunityFrame = (FrameLayout) findViewById(R.id.frame_opportunity);
		opportunityFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.EXIST.OPPORTUNITY");
				intent.putExtra("extra_company_remote_id", companyVO.remoteId);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		logsList = (ListView) findViewById(R.id.list_logs);	
		
		header = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.header_of_refresh, null);
		headerRefreshText = (TextView) header.findViewById(R.id.refresh_status);
		headerRefreshProgress = (ProgressBar) header.findViewById(R.id.refresh_progress);

		// A top padding of -120 pushes the refresh header above the list's top edge; the touch
		// handler and DownloadLogsTask change this value to show or hide it.
		header.setPadding(0, -120, 0, 0);

		// Makes the header list position 0, which is why the click handlers ignore position 0 and
		// read adapter position - 1.
		logsList.addHeaderView(header);

		logsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0)
					return;
				final LogTO to = adapter.getItem(position - 1);				
				// Only entries with create type 0 open the editor; taps on other entries do
				// nothing.
				if(to.getCreateType() == 0){
					Intent intent = new Intent("com.nordenia.nsuperseller.LOG.EDIT");
					intent.putExtra("extra_log_remote_id", to.getVoRemoteId());
					startActivity(intent);
				}
			}
		});
			
		logsList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = ev.getY();
					break;
				case MotionEvent.ACTION_UP:
					// A release starts a refresh only when the pull passed the threshold and no
					// download is running.
					if (loading || !needRefresh)
						return false;

					if(!loading){
						headerRefreshProgress.setVisibility(View.VISIBLE);
						// Padding 0 keeps the whole header visible while loading; DownloadLogsTask
						// sets it back to -120 when it finishes.
						header.setPadding(0, 0, 0, 0);
						
						DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
						downloadLogsTask.execute(companyVO.remoteId);
						needRefresh = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:					
					// moveY is negative when the finger moves down; upward moves, moves during a
					// download, and moves while the list is not scrolled to its top are ignored.
					float moveY = downY - ev.getY();
					if (loading || moveY >= 0 || logsList.getFirstVisiblePosition() != 0)
						break;

					// Worked example: a 150 px pull gives moveY -150 and paddingTop 30, so the
					// header padding becomes 25 and needRefresh is set; a 100 px pull gives -20
					// and changes nothing; from a 320 px pull on, paddingTop reaches 200 and the
					// padding stays at its last value.
					paddingTop = (int) (-120 - moveY) ;
					if(paddingTop < 200){
						headerRefreshText.setText(R.string.off_to_refresh);
						if(paddingTop > 5){
							needRefresh = true;
							header.setPadding(0, paddingTop - 5, 0, 0);
						}
					}
					break;
				default:
					break;
				}
				
				// Returning false leaves the event to the ListView, so normal scrolling and item
				// clicks still work.
				return false;
			}
		});
		
		logsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Asks for a page when the last visible row is within 10 rows of the end, for
				// example first 5 + visible 8 = 13 > 20 - 10; the firstVisibleItem check stops
				// this from firing while the list is at its top.
				if(!loading && firstVisibleItem + visibleItemCount > totalItemCount - 10 && firstVisibleItem != 0){
					if(adapter.getCount() < totalCount){
						DownloadMoreLogsTask downloadMoreLogsTask = new DownloadMoreLogsTask();
						downloadMoreLogsTask.execute(companyVO.remoteId);
					}
				}				
			}
		});
		
		logsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0)
					return false;
				final LogTO to = adapter.getItem(position - 1);
				// Only entries with create type 0 that belong to the current user can be deleted;
				// returning false leaves the long press unhandled.
				if(to.getCreateType() != 0 || to.getUserRemoteId() != Global.getMine().remoteId)
					return false;
				
				DeleteConfirmDialogFragment confirmDialogFragment = new DeleteConfirmDialogFragment();
				Bundle args = new Bundle();
				args.putString("extra_msg", getString(R.string.msg_del_confirm));
				confirmDialogFragment.setArguments(args);
				confirmDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
					
					@Override
					public void doPositiveClick() {
						if(hasNetWork()){
							DelLogTask delTask = new DelLogTask();
							delTask.execute(to.getVoRemoteId());
						}else{
							toastMessage(R.string.not_found_net);
						}
					}
					
					@Override
					public void doNegativeClick() {
					}
				});
				confirmDialogFragment.show(fragmentManager, "DEL_LOG");
				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});
		logsList.setAdapter(adapter);		
	}
		
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		// A resume always starts paging again from page 1, matching the fresh first page that
		// GetCompanyTask starts.
		currentPage = 1;
		locationBiz = LocationBiz.getInstanceLocationBiz(ctx);
		// With a network the company and logs load asynchronously; offline, both are read from
		// local storage and the log editor is not hidden.
		if(hasNetWork()){
			GetCompanyTask getCompanyTask = new GetCompanyTask();
			getCompanyTask.execute(companyRemoteId);
		}else{
			companyVO = companyBiz.getCompanyByRemoteId(companyRemoteId);
			// Returns early with companyVO still null, so the name and the list are left as they
			// were.
			if(companyVO == null){
				toastMessage(R.string.invalide_company);
				return;
			}
			nameTV.setText(companyVO.name);
			
			ArrayList<LogTO> records = logBiz.getAllLogTOByCompany(companyVO.remoteId);
			adapter.setData(records);
		}
	}
	
	@Override
	protected void onPause() {
		// Releases the location source that onResume obtained; the two calls stay paired.
		locationBiz.release();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHOOSE_IMG:
			// 选择图片返回					
			if(data != null){
			if(hasNetWork()){
				@SuppressWarnings("unchecked")
				ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>) data.getSerializableExtra("extra_image_uri_list");
				SaveMultiImgLogTask saveMultiImgLogTask = new SaveMultiImgLogTask();
				saveMultiImgLogTask.setData(list);
				saveMultiImgLogTask.execute();
		
			}else{
				toastMessage(R.string.not_found_net);
			}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	final class GetCompanyTask extends AsyncTask<Long, Void, Void>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Long... params) {
			try {
				// The company is read back afterwards through getCompanyByRemoteId, the same
				// lookup the offline path uses, so the download result itself is only checked for
				// -100.
				ResponseSimpleResultTO response = companyBiz.downloadCompanyByRemoteId(params[0]);
				// Code -100 triggers a new login with the stored username, password and company
				// code; on login code 1 the global token and user are replaced, the download is
				// repeated and the token is saved to preferences.
				if(response != null && response.code == -100){
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1){
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						companyBiz.downloadCompanyByRemoteId(params[0]);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
				companyVO = companyBiz.getCompanyByRemoteId(params[0]);				
			} catch (MalformedURLException e) {
				NLog.e(e);	
				ExceptionUtils.reportError(ctx, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(companyVO != null){
				nameTV.setText(companyVO.name);
				// The log editor stays visible only when the current user created this company.
				if(companyVO.creatorRemoteId != Global.getMine().remoteId){
					logEditFragment.hide();
				}
				// The first page of logs is loaded only after the company is known, since the task
				// needs its remoteId.
				DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
				downloadLogsTask.execute(companyVO.remoteId);
			}else{
				toastMessage(R.string.invalide_company);
			}
		}		
	}
	
	final class SaveLogTask extends AsyncTask<LogVO, Void, ResponseSingleResultTO<LogTO>>{

		@Override
		protected void onPreExecute() {			
		}

		@Override
		protected ResponseSingleResultTO<LogTO> doInBackground(LogVO... params) {
			ResponseSingleResultTO<LogTO> response = null;
			try {
				// Sends the log with the three title maps; the same call is repeated once after a
				// successful login if the server answers -100.
				response = logBiz.submitLog(Global.getToken(), 
						params[0],
						companyTitleMap,
						employeTitleMap,
						opportunityTitleMap);
				if(response != null && response.code == -100){
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1){
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = logBiz.submitLog(Global.getToken(), 
								params[0],
								companyTitleMap,
								employeTitleMap,
								opportunityTitleMap);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			}catch (MalformedURLException e) {
				NLog.e(e);	
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSingleResultTO<LogTO> result) {
			if(result != null){
				if(result.code == 1){
					// A saved log goes to the top of the list without a reload.
					adapter.insert(result.object, 0);
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}
			
			// Hides the keyboard through the window token of the view that currently has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}		
	}
	
	final class SaveMultiImgLogTask extends AsyncTask<Void, Integer, ResponseSingleResultTO<LogTO>>{

		private ArrayList<ImageMediaTO> data;
		private int photoSize;
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment; 

		/**
		 * Must be called before execute, because onPreExecute reads data.size().
		 */
		public void setData(ArrayList<ImageMediaTO> data) {
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			photoSize = data.size();
			// The progress dialog is shown only when there are images; with none, no progress is
			// published, so onProgressUpdate never reads the missing dialog.
			if(photoSize > 0){
				progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment() ;
				Bundle args = new Bundle();
				args.putInt("extra_progress_max", photoSize);
				args.putString("extra_progress_msg_template",getString(R.string.upload_image_msg_template));
				progressMsgDialogFragment.setArguments(args);
				progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
			}
		}

		@Override
		protected ResponseSingleResultTO<LogTO> doInBackground(Void... params) {
			ResponseSingleResultTO<LogTO> response = null;
			StringBuilder photosBuilder = new StringBuilder();
			try {
				// For each image: report the 1-based index, resize a cached copy with the
				// arguments 720 and 540, upload it, and append the returned name after a comma.
				for (int i = 0; i < photoSize; i++) {
					publishProgress(i + 1);
					String cacheFileName = data.get(i).path;
					cacheFileName = logBiz.cacheImage(cacheFileName, 720, 540, "log");
					cacheFileName = logBiz.uploadImage(cacheFileName);
					photosBuilder.append(",").append(cacheFileName);
				}
				
				LogVO log = new LogVO();			
				log.addTime = System.currentTimeMillis()/1000;
				log.companyRemoteId = companyVO.remoteId;
				log.content = getString(R.string.image_record);
				// substring(1) drops the leading comma, so ",a,b" becomes "a,b"; with no images
				// the builder is empty, the call throws, and the catch turns that into a null
				// response and the error_save toast.
				log.photos = photosBuilder.substring(1);
				log.userRemoteId = Global.getMine().remoteId;
	
				response = logBiz.submitLog(Global.getToken(), 
						log,
						companyTitleMap,
						employeTitleMap,
						opportunityTitleMap);
				if(response != null && response.code == -100){
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1){
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = logBiz.submitLog(Global.getToken(), 
								log,
								companyTitleMap,
								employeTitleMap,
								opportunityTitleMap);
						
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			}catch (Exception e) {
				NLog.e(e);	
				ExceptionUtils.reportError(ctx, e);
			}

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		    super.onProgressUpdate(values);
			progressMsgDialogFragment.setProgress(values[0]);			
		}

		@Override
		protected void onPostExecute(ResponseSingleResultTO<LogTO> result) {			
			if(result != null){
				if(result.code == 1){
					adapter.insert(result.object, 0);
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}
			
			// The dialog exists only when onPreExecute created it for at least one image.
			if(progressMsgDialogFragment!=null){
				progressMsgDialogFragment.dismiss();
			}
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}		
	}
	
	class DelLogTask extends AsyncTask<Long, Void, ResponseSimpleResultTO>{

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO result = null;
			try {
				// There is no re-login on -100 here; any code other than 1 shows the server
				// message.
				result = logBiz.delLog(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);	
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(result != null){
				if(result.code == 1){
					// After a delete the first page is downloaded again instead of removing the
					// row locally.
					DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
					downloadLogsTask.execute(companyVO.remoteId);
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_del);
			}
		}
	}
	
	final class DownloadLogsTask extends AsyncTask<Long, Void, ResponseListResultTO<LogTO>>{

		@Override
		protected void onPreExecute() {
			// Blocks pull-to-refresh and next-page loads until onPostExecute clears it.
			loading = true;
		}

		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null; 
			try {
				String token = Global.getToken();
				response = logBiz.downloadCompanyLogs(token, params[0]);
				if(response != null && response.code == -100){
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1){
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = logBiz.downloadCompanyLogs(loginResult.token, params[0]);
						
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
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			if(result != null){
				if(result.code == 1){
					// An empty successful list leaves the current rows in place.
					if(result.list.size() > 0){
						adapter.setData(result.list);
					}					
				}else{
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}
			
			// The header is hidden and loading is cleared in every outcome, including a failed
			// request.
			header.setPadding(0, -120, 0, 0);
			loading = false;
		}		
	}
	
	final class DownloadMoreLogsTask extends AsyncTask<Long, Void, ResponseListResultTO<LogTO>>{

		@Override
		protected void onPreExecute() {
			loading = true;
			// The page is raised on the UI thread before the request, so doInBackground reads the
			// new value.
			currentPage += 1;
		}

		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null; 
			try {
				response = logBiz.downloadMoreCompanyLogs(Global.getToken(), params[0], currentPage);
				if(response != null && response.code == -100){
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1){
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = logBiz.downloadMoreCompanyLogs(loginResult.token, params[0], currentPage);
						
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);		
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);	
				ExceptionUtils.reportError(ctx,e);
				// Only a thrown exception lowers the page again, so the same page is asked for on
				// the next scroll.
				currentPage -= 1;
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			if(result != null && result.code == 1){
				// New rows are appended; totalCount is updated only here, on a successful
				// response.
				adapter.addAll(result.list);
				totalCount = result.totalCount;
			}
			
			loading = false;
		}		
	}
}
