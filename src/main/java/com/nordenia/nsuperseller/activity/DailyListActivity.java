/*
 * Lists daily reports one day at a time. Previous and next buttons and a date picker move
 * currentCalendar, and a label shows its date. Each resume and each change of day syncs from the
 * server through DownloadRemoteDailyTask when a network is present; otherwise the list is filled
 * from local storage by getDailyByCalendar. The task clears the list and shows a tips bar while it
 * works, and on a -100 code it logs in again with the stored credentials and retries once. The add
 * icon opens the edit screen for a new report, and a tapped row opens the detail screen with that
 * report's remote id.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.PopularOneAdapter;
import com.nordenia.nsuperseller.biz.DailyBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.DatePickerDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.DailyTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 日报列表Activity
 */
public final class DailyListActivity extends BaseContentActivity {
	private PopularOneAdapter<DailyTO> adapter;
	private SwipeRefreshListFragment listFragment;
	private TipsBarFragment tipsBarFragment;
	private TextView calendarTV;
	private DailyBiz dailyBiz;
	private FragmentManager fragmentManager;
	private SimpleDateFormat dateFormater;
	private GregorianCalendar currentCalendar;
	private GregorianCalendar todayCalendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dateFormater = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", Locale.CHINESE);
		
		setContentView(R.layout.activity_daily_list);
		// currentCalendar is shared, and the day buttons and the picker change it in place. The
		// download task reads this field directly.
		currentCalendar = new GregorianCalendar();
		todayCalendar = new GregorianCalendar();
		dailyBiz = DailyBiz.getInstance(ctx);
		
		tipsBarFragment = new TipsBarFragment();
		
		/***** Fragment *****/
		OneIBtnNavFragment navFragment = new OneIBtnNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.daily);
		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
			
			@Override
			public void onClick(View navView, View opButton) {
				// 进入新增或编辑界面
				Intent intent = new Intent("com.nordenia.nsuperseller.DAILY.EDIT");
				startActivity(intent);
			}
		});
		
		/***** listFragment *****/
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		ArrayList<DailyTO> records = new ArrayList<DailyTO>();
		// The adapter gets the screen width in pixels and "HH:mm" as its time pattern.
		adapter = new PopularOneAdapter<DailyTO>(ctx, R.layout.list_item_of_popular_one, records, "HH:mm", displayPoint.x, true);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			
			@Override
			public void onListItemClick(int position) {
				// The click position is one greater than the adapter index, so a tap at position 1
				// opens adapter item 0.
				long contactRemoteId = adapter.getItemRemoteId(position - 1);
				Intent intent = new Intent("com.nordenia.nsuperseller.DAILY.DETAIL");
				intent.putExtra("extra_daily_remote_id", contactRemoteId);
				startActivity(intent);
			}
		});
		
		listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
			
			@Override
			public void onRefresh(View v) {
				DownloadRemoteDailyTask downloadDailyTask = new DownloadRemoteDailyTask();
				downloadDailyTask.execute(currentCalendar);
			}
		});
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		// The tips bar is added into the same container as the list rather than replacing it, so
		// both are present together.
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();
		
		// calendarTV must already be found by findAndInitViews when this line runs.
		calendarTV.setText(dateFormater.format(currentCalendar.getTime()));
	}
	
	@Override
	protected void findAndInitViews() {
		calendarTV = (TextView) findViewById(R.id.tv_calendar);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The bar is hidden first. The download task shows it again while it runs.
		tipsBarFragment.hide();
		if(hasNetWork()){
			DownloadRemoteDailyTask downloadDailyTask = new DownloadRemoteDailyTask();
			downloadDailyTask.execute(currentCalendar);
		}else{
			ArrayList<DailyTO> records = dailyBiz.getDailyByCalendar(currentCalendar);
			adapter.setData(records);
		}
	}
	
	public void calendarPrev(View v){
		// 日期-1
		currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
		refreshCurrentData(currentCalendar);
	}
	
	public void calendarNext(View v){
		// 日期+1
		currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
		refreshCurrentData(currentCalendar);
	}
	
	private void refreshCurrentData(GregorianCalendar currentCalendar){
		calendarTV.setText(dateFormater.format(currentCalendar.getTime()));
		
		if(hasNetWork()){
			DownloadRemoteDailyTask downlaodDailyTask = new DownloadRemoteDailyTask();
			downlaodDailyTask.execute(currentCalendar);
		}else{
			ArrayList<DailyTO> records = dailyBiz.getDailyByCalendar(currentCalendar);
			adapter.setData(records);
		}
	}

	public void chooseCalendar(View v){
		DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
		datePickerDialogFragment.setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {
			
			@Override
			public void doPositiveClick(int year, int monthOfYear, int dayOfMonth) {
				// set changes only the date fields and keeps the calendar's time of day. The month
				// is zero-based.
				currentCalendar.set(year, monthOfYear, dayOfMonth);
				refreshCurrentData(currentCalendar);
			}
			
			@Override
			public void doNegativeClick() {
			}
		});
		datePickerDialogFragment.show(fragmentManager, "DATE");
	}
	
	/**
	 * Downloads reports for currentCalendar's day and then reads that day's reports back from
	 * local storage for the list. onPreExecute runs on the UI thread and prepares the screen, and
	 * onPostExecute fills the list.
	 */
	final class DownloadRemoteDailyTask extends AsyncTask<GregorianCalendar, Void, ArrayList<DailyTO>> {
		private SharedPreferences prefer;
		
		@Override
		protected ArrayList<DailyTO> doInBackground(GregorianCalendar... params) {
			// The stored time defaults to 0 when none has been saved.
			long lastDownloadTime = getPrefer().getLong("prefer_last_download_daily_time", 0L);
			ArrayList<DailyTO> result = null;
			
			try {
				// The request uses the currentCalendar field, not the calendar passed to execute.
				ResponseSimpleResultTO response = dailyBiz.downloadFromServer(Global.getToken(), currentCalendar, lastDownloadTime);
				// Token过期时重新登录后再下载
				if(response != null &&
						response.code == -100){
					/** 用户登录 */
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					
					if(loginResult.code == 1){
						/** 保存全局变量 **/
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						
						// The download is retried once, with the token from the new login.
						response = dailyBiz.downloadFromServer(Global.getToken(), currentCalendar, lastDownloadTime);
						if(response != null &&
								response.code == 1){
							/** 保存Token到本地 **/
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.putLong("prefer_last_download_crm_time", response.responseSysTime);
							editor.commit();
						}
					}
				}
				// The list is read from local storage whatever the server answered, so local
				// records still show when the download fails.
				result = dailyBiz.getDailyByCalendar(currentCalendar);
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			// Preferences are fetched before doInBackground, which uses them only on the login
			// retry path.
			prefer = getPrefer();
			tipsBarFragment.show();
			// Clearing first keeps the previous day's rows from showing while the new day loads.
			adapter.clear();
		}
		
		@Override
		protected void onPostExecute(ArrayList<DailyTO> result) {
			listFragment.reInitHeader();
			tipsBarFragment.hide();
			// A null or empty result leaves the list empty, as onPreExecute cleared it.
			if(result != null && result.size() > 0){
				adapter.setData(result);
			}
		}
	}
}
