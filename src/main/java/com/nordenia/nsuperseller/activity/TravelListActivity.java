/*
 * Shows a paged list of travel records for one of two scopes: the user's own records or the
 * underline scope. Records are downloaded from the server when a network is available, and read
 * from the local store otherwise. DownloadMoreTravelTask is the only path that fills the adapter
 * online. Callers reset currentPage and clear the adapter for a fresh load, while the scroll
 * listener appends further pages. The fields loading, currentPage, totalCount, currentFirstIndex
 * and latestDownloadTask are shared between the UI callbacks and both tasks, and both tasks log in
 * again and retry once when the server answers code -100.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.TravelAdapter;
import com.nordenia.nsuperseller.biz.LocationBiz;
import com.nordenia.nsuperseller.biz.TravelBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressDialogFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TravelScopeChooserDialogFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TravelTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.CheckInLogVO;

import java.util.ArrayList;

public final class TravelListActivity extends BaseContentActivity{

	/**
	 * Values for scopeType, passed unchanged to TravelBiz.downloadTravel to pick which records the
	 * server returns.
	 */
	public final static int MEMBER_TYPE_ME = 1;
	public final static int MEMBER_TYPE_UNDERLINE = 0;
	
	private final int MY_SCOPE = MEMBER_TYPE_ME;
	private final int UNDERLINE_SCOPE = MEMBER_TYPE_UNDERLINE;
	
	private TravelBiz travelBiz;
	private TravelAdapter adapter;
	private OneIBtnNavFragment navFragment;
	/**
	 * Either MY_SCOPE or UNDERLINE_SCOPE; starts as MY_SCOPE and changes only through the title
	 * chooser dialog.
	 */
	private int scopeType;
	private FragmentManager fragmentManager;
	private SwipeRefreshListFragment listFragment;
	
	/**
	 * Set in a download task's onPreExecute and cleared by the latest task's onPostExecute, so the
	 * scroll listener starts no second load-more while one is running.
	 */
	private boolean loading;
	/**
	 * Page number the next DownloadMoreTravelTask requests; onPreExecute advances it, so after
	 * page 1 is requested it holds 2. Set back to 1 before every fresh load.
	 */
	private int currentPage;
	/**
	 * List position to scroll back to after the next download finishes. It is saved before leaving
	 * for the edit or track screen or before a check-in, so the following reload keeps the user's
	 * place. Zero means no restore.
	 */
	private int currentFirstIndex;
	/**
	 * Total record count reported by the last successful download; load-more stops once the
	 * adapter holds this many.
	 */
	private int totalCount;
	
	private LocationBiz locationBiz;
	/**
	 * Most recently started download task, checked in onPostExecute so results of tasks superseded
	 * by a newer refresh are dropped.
	 */
	private DownloadMoreTravelTask latestDownloadTask;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_list);

		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		
		// A group of 0 counts as manager without asking UserBiz; only managers get a clickable
		// title and can therefore switch scope.
		boolean isManager = Global.getMine().group == 0L ? true : userBiz.isManager(Global.getMine().remoteId);


		travelBiz = TravelBiz.getInstanceTravelBiz(ctx);
		//初始化
		scopeType = MY_SCOPE;
		
		
		//初始化导航栏
		navFragment = new OneIBtnNavFragment();
		navFragment.setTitle(R.string.my_travel);
		navFragment.setTitleClickable(isManager);
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		currentPage = 1;
		navFragment.setOnTitleClickListener(new OneIBtnNavFragment.OnTitleClickListener(){
			@Override
			public void onClick(View root, View v) {
				TravelScopeChooserDialogFragment travelScopeChooserDialogFragment = new TravelScopeChooserDialogFragment();
				travelScopeChooserDialogFragment.setOnDialogItemClickListener(new TravelScopeChooserDialogFragment.OnDialogItemClickListener(){
					@Override
					public void onItemClick(DialogInterface dialog, int which, String content) {
						navFragment.setTitle(content);
						// The first dialog entry selects the user's own travels; any other entry
						// selects the underline scope.
						if(which == 0){
							scopeType = MY_SCOPE;
						}else{
							scopeType = UNDERLINE_SCOPE;
						}
						// Cleared before reloading so the new scope's records don't mix with the
						// old ones.
						adapter.clear();
						
						if(scopeType == UNDERLINE_SCOPE){
							// The add button is hidden for the underline scope and shown again for
							// the own scope.
							navFragment.setOpIBtnVisibility(false);
							
							currentPage = 1;
							if(hasNetWork()){
								DownloadMoreTravelTask downloadMoreTravelTask = new DownloadMoreTravelTask();
								downloadMoreTravelTask.execute();
							}else{
								ArrayList<TravelTO> records = travelBiz.getUnderlineTravelFromLocalByCreatorId(Global.getMine().remoteId);
								adapter.setData(records);
							}
						}else{
							navFragment.setOpIBtnVisibility(true);
							
							currentPage = 1;
							if(hasNetWork()){
								DownloadMoreTravelTask downloadMoreTravelTask = new DownloadMoreTravelTask();
								downloadMoreTravelTask.execute();
							}else{
								ArrayList<TravelTO> records = travelBiz.getTravelFromLocalByCreatorId(Global.getMine().remoteId);
								adapter.setData(records);
							}
							
						}
						
					}});
				travelScopeChooserDialogFragment.show(fragmentManager, "CRM_SCOPE");
			}});
		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener(){
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.TRAVEL.EDIT");
				startActivity(intent);
			}});
		

		//初始化Adapter
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		ArrayList<TravelTO> records = new ArrayList<TravelTO>();
		adapter = new TravelAdapter(ctx, R.layout.list_item_of_travel, records, displayPoint.x);
		adapter.setOnCheckInListener(new TravelAdapter.OnCheckInListener(){

			@Override
			public void checkIn(TravelTO to) {
				// Remember the visible position so the list returns there when a successful
				// check-in triggers a reload.
				currentFirstIndex = listFragment.getFirstIndex();
				SaveCheckInLogTask saveTask = new SaveCheckInLogTask();
				saveTask.execute(to);
			}});
		adapter.setOnChickTrackListener(new TravelAdapter.OnChickTrackListener(){
			@Override
			public void clickTrack(int position,TravelTO to) {
				currentFirstIndex = position;
				Intent intent = new Intent("com.nordenia.nsuperseller.TRACK");
				intent.putExtra("extra_travel", to);
				startActivity(intent);
			}
		});
		adapter.setOnItemClickListener(new TravelAdapter.OnItemClickListener(){
			@Override
			public void itemClick(int position, TravelTO to) {
				currentFirstIndex = position;
				Intent intent = new Intent("com.nordenia.nsuperseller.TRAVEL.EDIT");
				intent.putExtra("extra_travel", to);
				startActivity(intent);
			}});
		
		//初始化ListFragment
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setDividerHeight(0);
		// Pull-to-refresh: online it restarts from page 1 with an empty adapter; offline it
		// replaces the data with the locally stored records for the current scope.
		listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener(){
			@Override
			public void onRefresh(View v) {
				if(hasNetWork()){
					currentPage = 1;
					adapter.clear();
					DownloadMoreTravelTask downloadMoreTravelTask = new DownloadMoreTravelTask();
					downloadMoreTravelTask.execute();
				}else if(scopeType == UNDERLINE_SCOPE){
					ArrayList<TravelTO> records = travelBiz.getUnderlineTravelFromLocalByCreatorId(Global.getMine().remoteId);
					adapter.setData(records);
				}else{
					ArrayList<TravelTO> records = travelBiz.getTravelFromLocalByCreatorId(Global.getMine().remoteId);
					adapter.setData(records);
				}
			}});
		listFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // Loads the next page when the end of the visible range is within 10 rows of the
		        // list's end, the list is not at its top, and the server reported more records
		        // than are shown. Example: with 20 items, first visible 8 and 5 visible, 13 > 10,
		        // so a page is requested if totalCount exceeds 20.
		        if (!loading && (firstVisibleItem + visibleItemCount > (totalItemCount - 10)) && firstVisibleItem != 0 && totalCount > adapter.getCount()) {  
		        	DownloadMoreTravelTask downloadMoreTravelTask = new DownloadMoreTravelTask();
		        	downloadMoreTravelTask.execute();
		        } 
			}
		});
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Obtained on each resume and released in onPause, so check-ins use the helper only while
		// it is held between these two calls.
		locationBiz = LocationBiz.getInstanceLocationBiz(ctx);
		// Every resume reloads from page 1. This picks up changes made on the edit or track
		// screens, and the saved currentFirstIndex is restored once the download completes.
		if(hasNetWork()){
			currentPage = 1;
			adapter.clear();
			DownloadMoreTravelTask downloadMoreTravelTask = new DownloadMoreTravelTask();
			downloadMoreTravelTask.execute();
		}else if(scopeType == UNDERLINE_SCOPE){
			ArrayList<TravelTO> records = travelBiz.getUnderlineTravelFromLocalByCreatorId(Global.getMine().remoteId);
			adapter.setData(records);
		}else{
			ArrayList<TravelTO> records = travelBiz.getTravelFromLocalByCreatorId(Global.getMine().remoteId);
			adapter.setData(records);
		}
	}
	@Override
	protected void onPause() {
		locationBiz.release();
		super.onPause();
	}
	
	
	class DownloadMoreTravelTask extends AsyncTask<Void, Void, ResponseListResultTO<TravelTO>>{

		@Override
		protected void onPreExecute() {
			loading = true;
			latestDownloadTask = this;
			// Advanced on the UI thread before doInBackground, which requests currentPage - 1, the
			// page number as it was before this task started.
			currentPage = currentPage + 1;
		}

		@Override
		protected ResponseListResultTO<TravelTO> doInBackground(Void... params) {
			ResponseListResultTO<TravelTO> response = null;
			try{
				response =  travelBiz.downloadTravel(Global.getToken(),scopeType,currentPage - 1);
				// Code -100 triggers a login with the stored username, password and company code.
				// On success the new token and user are set globally, the request is repeated once
				// and the token is written to preferences.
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
						response =  travelBiz.downloadTravel(Global.getToken(),scopeType,currentPage - 1);
						
						// If the retried request fails, the counter steps back so the same page is
						// requested next time.
						if(response == null || response.code != 1){
							currentPage = currentPage - 1;
						}
						
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			}catch(Exception e){
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
				// On an exception the counter steps back as well, and the null or partial response
				// is returned unchanged.
				currentPage = currentPage - 1;
			}
			return response;
		}

		
		@Override
		protected void onPostExecute(ResponseListResultTO<TravelTO> result) {
			// A task superseded by a newer one leaves the list to that newer task.
			if(latestDownloadTask != this){
				return;
			}
			listFragment.reInitHeader();
			if(result != null && result.code == 1){
				// Only a successful, non-empty page is appended; an empty or failed page leaves
				// the adapter and totalCount unchanged.
				if(result != null && result.code == 1 && result.list != null && result.list.size() > 0){
					adapter.addAll(result.list);
					totalCount = result.totalCount;
				}
			}
			// Restores the position saved before the reload, then clears it so later pages don't
			// move the list.
			if(currentFirstIndex != 0){
				listFragment.setSelection(currentFirstIndex);
				currentFirstIndex = 0;
			}
			loading = false;
		}
	}
	
	class SaveCheckInLogTask extends AsyncTask<TravelTO, Void, ResponseSimpleResultTO>{

		private ProgressDialogFragment progressDialogFragment;

		@Override
		protected void onPreExecute() {
			// Progress dialog shown while the check-in runs; onPostExecute dismisses it whatever
			// the result.
			progressDialogFragment = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putString("extra_progress_msg", ctx.getString(R.string.check_in_ing));
			progressDialogFragment.setArguments(args);
			progressDialogFragment.show(fragmentManager, "PROGRESS");
		}
		
		@Override
		protected ResponseSimpleResultTO doInBackground(TravelTO... params) {
			ResponseSimpleResultTO response = null;
			try{
				// Without a location description no request is made and null is returned, which
				// leads to the failure toast.
				if(locationBiz.getLocationDesc() != null){
					TravelTO to = params[0];
					CheckInLogVO vo = new CheckInLogVO();
					vo.address = locationBiz.getLocationDesc();
					// Check-in time in whole seconds since the epoch.
					vo.checkTime = System.currentTimeMillis() / 1000;
					vo.lat = locationBiz.getLat();
					vo.lng = locationBiz.getLng();
					vo.relationRemoteId = to.remoteId;
					vo.relationType = CheckInLogVO.TYPE_TRAVEL;
					
					
					response = travelBiz.checkIn(Global.getToken(), vo);

					// Same re-login and single retry as in DownloadMoreTravelTask, except the
					// retry passes the new token directly and the preferences are opened by name
					// here.
					if(response != null && response.code == -100){
						SharedPreferences prefer = ctx.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE);
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if(loginResult.code == 1){
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);

							response = travelBiz.checkIn(loginResult.token, vo);

							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.commit();
						}
					}
				}

			}catch(Exception e){
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(progressDialogFragment != null){
				progressDialogFragment.dismiss();
			}
			if(result != null){
				// Code 1 means success: the list reloads from page 1 and then scrolls back to the
				// currentFirstIndex saved before the check-in.
				if(result.code == 1){
					currentPage = 1;
					adapter.clear();
					DownloadMoreTravelTask downloadMoreTravelTask = new DownloadMoreTravelTask();
					downloadMoreTravelTask.execute();
				}else{
					Toast.makeText(ctx, R.string.check_in_failed, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ctx, R.string.check_in_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
