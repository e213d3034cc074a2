/*
 * Shows the current user's employees as a list in one of two scopes, picked from the title bar:
 * own employees (scope 0) or the "underline" list (scope 1). In scope 0, onResume and
 * pull-to-refresh run DownloadCRMBaseTask, which syncs from the server and then reads the whole
 * list from local storage. In scope 1, DownloadMoreEmployeTask fetches pages and appends them, and
 * the scroll listener asks for the next page until the adapter holds totalCount rows. The tasks
 * and the listeners share currentPage, totalCount, loading and scopeType. Both tasks log in again
 * with saved credentials and retry once when the server answers -100.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.SimpleTextTwoAdapter;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.CRMScopeChooserDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;

/**
 * 我的下属列表
 */
public final class EmployeListActivity extends BaseContentActivity {

	private OneIBtnSearchNavFragment navFragment;
	private SwipeRefreshListFragment listFragment;
	/**
	 * Backs the list; it is replaced wholesale in scope 0, appended to page by page in scope 1,
	 * and filtered by the search key.
	 */
	private SimpleTextTwoAdapter<TitleTO> adapter;
	private TipsBarFragment tipsBarFragment;
	private FragmentManager fragmentManager;
	/**
	 * Letter index bar; it is shown only in scope 0 when more than 20 rows are loaded.
	 */
	private LinearLayout letterLinear;
	private TextView overlayTV;

	private EmployeBiz employeBiz;
	/**
	 * Next page to request in scope 1; it is reset to 1 on a scope switch or refresh and advanced
	 * only after a page succeeds.
	 */
	private long currentPage;
	/**
	 * Row total reported by the last successful page; paging stops once the adapter count reaches
	 * it.
	 */
	private int totalCount;
	
	private final int MY_SCOPE = 0;
	private final int UNDERLINE_SCOPE = 1;
	/**
	 * Holds the chooser's "which" index; the code tests it against the literals 0 and 1.
	 */
	private int scopeType;

	/**
	 * True while a page download runs, so scroll events cannot start overlapping page requests.
	 */
	private boolean loading;
	/**
	 * When true, back clears the filter instead of leaving the screen.
	 */
	private boolean search;
	/**
	 * Holds 27 entries: "#" at index 0, then a to z at 1..26, matching the clamp in the touch
	 * handler.
	 */
	private String[] letterArr = new String[] { "#", "a", "b", "c", "d", "e",
			"f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r",
			"s", "t", "u", "v", "w", "x", "y", "z" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employe_list);

		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);

		boolean isManager;
		// Group 0 counts as manager without asking UserBiz; the flag only decides whether the
		// title opens the scope chooser.
		if (Global.getMine().group == 0) {
			isManager = true;
		} else {
			isManager = userBiz.isManager(Global.getMine().remoteId);
		}

		tipsBarFragment = new TipsBarFragment();
		
		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.my_employe);
		navFragment.setTitleClickable(isManager);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.EDIT");
				startActivity(intent);
			}
		});
		navFragment.setOnTitleListener(new OneIBtnSearchNavFragment.OnTitleClickListener() {

			@Override
			public void onClick(View root, View v) {
				CRMScopeChooserDialogFragment crmScopeChooserDialogFragment = new CRMScopeChooserDialogFragment();
				crmScopeChooserDialogFragment.setScopeType(2);
				crmScopeChooserDialogFragment.setOnDialogItemClickListener(new CRMScopeChooserDialogFragment.OnDialogItemClickListener() {
					@Override
					public void onItemClick(DialogInterface dialog, int which, String content) {
						navFragment.setTitle(content);
						scopeType = which;
						// Cleared before either branch so rows from the previous scope are never
						// mixed with the new ones.
						adapter.clear();
						// Scope 1 hides the add button and letter bar and shows sub-text; offline
						// it shows the local list once, with no paging.
						if(scopeType == 1){
							navFragment.setOpIBtnVisibility(false);
							letterLinear.setVisibility(View.GONE);
							adapter.setShowSub(true);
							currentPage = 1;
							if(hasNetWork()){
								DownloadMoreEmployeTask downloadMoreEmployeTask = new DownloadMoreEmployeTask();
								downloadMoreEmployeTask.execute();
							}else{
								ArrayList<TitleTO> records = employeBiz.getUnderlineEmployeNameFromLocalByCreatorId(Global.getMine().remoteId);
								adapter.setData(records);
							}
						}else{
							// Scope 0 restores the add button; its data is reloaded in full rather
							// than paged.
							navFragment.setOpIBtnVisibility(true);
							adapter.setShowSub(false);
							if(hasNetWork()){
								DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
								downloadCRMBaseTask.execute();
							}else{
								ArrayList<TitleTO> records = employeBiz.getEmployeNameFromLocalByCreatorId(Global.getMine().remoteId);
								adapter.setData(records);
							}
						}
					}
				});
				crmScopeChooserDialogFragment.show(fragmentManager, "CRM_SCOPE");
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			@Override
			public void onChange(CharSequence key) {
				adapter.getFilter().filter(key);
			}
		});

		ArrayList<TitleTO> records = new ArrayList<TitleTO>();
		adapter = new SimpleTextTwoAdapter<TitleTO>(ctx,
				R.layout.list_item_of_simple_text_two, records);

		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// Positions are offset by one from adapter items, so list position 1 maps to
				// adapter item 0.
				TitleTO to = adapter.getItem(position - 1);
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.MAIN");
				intent.putExtra("extra_employe_remote_id", to.getVoRemoteId());
				intent.putExtra("extra_company_name", to.getOtherDataOne());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		listFragment
				.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
					@Override
					public void onRefresh(View v) {
						// Scope 1 restarts paging from an empty adapter; scope 0 keeps the old
						// rows until the task returns a non-empty list.
						if(scopeType == 1){
							currentPage = 1;
							adapter.clear();
							DownloadMoreEmployeTask downloadMoreEmployeTask = new DownloadMoreEmployeTask();
							downloadMoreEmployeTask.execute();
						}else{
							DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
							downloadCRMBaseTask.execute();
						}
					}
				});
		listFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page near the bottom. For example, first 15, visible 10 and total
				// 30 gives 25 > 20, which triggers. It also needs no running load, scope 1, the
				// list scrolled off the top, and fewer rows than totalCount.
				if (!loading && (firstVisibleItem + visibleItemCount) > (totalItemCount - 10) && (firstVisibleItem != 0) && (scopeType == 1) && (adapter.getCount() < totalCount)) {
					DownloadMoreEmployeTask downloadMoreEmployeTask = new DownloadMoreEmployeTask();
					downloadMoreEmployeTask.execute();
				}
			}
		});

		// The configured fragments above replace the ones a recreated activity restores.
		fragmentManager = getFragmentManager();
		// The tips bar is added on top of the list in the same container, after the list replaces
		// the existing content.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();
	}

	/**
	 * 查找视图并给相关视图设值
	 */
	@Override
	protected void findAndInitViews() {
		letterLinear = (LinearLayout) findViewById(R.id.linear_letter);
		overlayTV = (TextView) findViewById(R.id.tv_overlay);
		letterLinear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isMove = false;
				String tempText = letterArr[0];
				// Splits the bar height less 12 px into 27 slots by integer division; height 552
				// gives 540/27 = 20 px, so y = 45 gives index 2, the letter "b".
				int height = v.getHeight() - 12;
				int per = height / 27;
				int index = (int) (event.getY() / per);
				if (index > 26) {
					index = 26;
				}
				if (index < 0) {
					index = 0;
				}
				// Down shows the overlay letter, move jumps when the letter differs from tempText,
				// and up hides the overlay and jumps to the letter it last showed.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tempText = letterArr[index];
					overlayTV.setText(letterArr[index]);
					overlayTV.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					overlayTV.setText(letterArr[index]);
					// tempText starts at letterArr[0] on every call, so a move is compared against
					// "#".
					if (!tempText.equalsIgnoreCase(letterArr[index])) {
						tempText = letterArr[index];
						int position = adapter.getIndexByFirstLetter(letterArr[index]);
						// -1 means no row starts with that letter, so the selection stays where it
						// is.
						if (position != -1) {
							listFragment.setSelection(position);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					overlayTV.setVisibility(View.GONE);
					if (!isMove) {
						int position = adapter.getIndexByFirstLetter(overlayTV.getText().toString());
						if (position != -1) {
							listFragment.setSelection(position);
						}
					}
					break;
				default:
					break;
				}
				// Consumes every touch so the bar keeps receiving move and up events.
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (search) {
			search = false;
			// An empty key makes the filter show the full list again.
			adapter.getFilter().filter("");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tipsBarFragment.hide();
		// Only scope 0 reloads on resume; a scope 1 list keeps its loaded pages.
		if(scopeType == 0){
			if (hasNetWork()) {
				DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
				downloadCRMBaseTask.execute();
			} else {
				ArrayList<TitleTO> records = employeBiz.getEmployeNameFromLocalByCreatorId(Global.getMine().remoteId);
				adapter.setData(records);
			}
		}
	}

	/**
	 * 下载CRM基础信息
	 */
	final class DownloadCRMBaseTask extends AsyncTask<Void, Void, ArrayList<TitleTO>> {

		/**
		 * Read on the UI thread in onPreExecute and then used by doInBackground.
		 */
		private SharedPreferences prefer;
		
		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
			tipsBarFragment.show();
		}

		@Override
		protected ArrayList<TitleTO> doInBackground(Void... params) {
			// Defaults to 0 when no download time has been saved yet.
			long lastDownloadTime = prefer.getLong("prefer_last_download_crm_time", 0);
			ArrayList<TitleTO> result = null;
			try {
				ResponseSimpleResultTO response = employeBiz.downloadSimpleCRM(Global.getToken(), lastDownloadTime);
				if(response != null){
					// On success, the server's time is stored so the next request covers only
					// later changes. On -100, the task logs in again and retries once with the
					// same time; the new token is saved only if that retry succeeds.
					if(response.code == 1){
						SharedPreferences.Editor editor = prefer.edit();
						editor.putLong("prefer_last_download_crm_time", response.responseSysTime);
						editor.commit();
					}else if(response.code == -100){
						// token expired: log in again and retry
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = employeBiz.downloadSimpleCRM(Global.getToken(), lastDownloadTime);
							if(response != null){
								if(response.code == 1){
									SharedPreferences.Editor editor = prefer.edit();
									editor.putString("prefer_token", loginResult.token);
									editor.putLong("prefer_last_download_crm_time", response.responseSysTime);
									editor.commit();
								}
							}
						}
					}
				}
				// The list comes from local storage whatever the download result, so it is null
				// only when an exception was thrown.
				result = employeBiz.getEmployeNameFromLocalByCreatorId(Global.getMine().remoteId);
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TitleTO> result) {
			listFragment.reInitHeader();
			// A null or empty result leaves the current rows in place.
			if(result != null && result.size() > 0){
				adapter.setData(result);
			}
			tipsBarFragment.hide();
			// The letter bar appears only above 20 rows: 21 shows it and 20 hides it.
			if (adapter.getCount() > 20) {
				letterLinear.setVisibility(View.VISIBLE);
			} else {
				letterLinear.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 下载下属信息
	 */
	class DownloadMoreEmployeTask extends AsyncTask<Long, Void, ResponseListResultTO<TitleTO>> {

		@Override
		protected void onPreExecute() {
			loading = true;
			tipsBarFragment.show();
		}

		@Override
		protected ResponseListResultTO<TitleTO> doInBackground(Long... params) {
			ResponseListResultTO<TitleTO> response = null;
			try {
				response = employeBiz.downloadUnderlineEmployes(Global.getToken(), currentPage);
				if(response != null){
					if(response.code == 1){
						// The page number advances only on success, so a failed page is requested
						// again on the next scroll trigger.
						currentPage = currentPage + 1;
					}else if(response.code == -100){
						// token expired: log in again and retry
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							// The retry uses the fresh token; the token is saved after a
							// successful login even if the retry fails.
							response = employeBiz.downloadUnderlineEmployes(loginResult.token, currentPage);
							if(response != null){
								if(response.code == 1){
									currentPage = currentPage + 1;
								}
							}
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.commit();
						}
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<TitleTO> result) {
			tipsBarFragment.hide();
			listFragment.reInitHeader();
			// A page is appended and totalCount updated only on code 1; loading is cleared in
			// every case so scrolling can try again.
			if(result != null){
				if(result.code == 1){
					adapter.addAll(result.list);
					totalCount = result.totalCount;
				}
			}
			loading = false;
		}
	}
}
