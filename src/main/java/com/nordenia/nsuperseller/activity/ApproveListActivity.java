/*
 * Shows a paged list of approval records in one of two modes: records the user applied for, or
 * records waiting for the user's approval. It also puts a red dot on the second tab when something
 * is pending. onCreate builds the nav bar, list fragment and tips bar. onResume, the two tab
 * buttons and pull-to-refresh each reset currentPage to 1, clear the adapter and start
 * DownloadMoreApproveTask, and scrolling near the end of the list starts the next page. The
 * loading flag is set in onPreExecute and cleared in onPostExecute, and the refresh, tab and
 * scroll paths skip their download while it is set.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ApproveAdapter;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.ApproveTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;

/**
 * 审批列表页Activity
 * 包含用户所有提交的和需要用户批准的审批列表。
 * @see BaseContentActivity
 */
public final class ApproveListActivity extends BaseContentActivity {
	/**显示"我申请的"审批单的列表*/
	public static final int APPLE_BY_ME = 1;
	/**显示"我审批的"审批单的列表*/
	public static final int APPROVE_BY_ME = 2;
	
	/*-------------------成员变量-----------------------*/
	private ApproveBiz approveBiz;
	private ApproveAdapter adapter;
	private Button applyByMeBtn, approveByMeBtn;
	/**
	 * Holds APPLE_BY_ME or APPROVE_BY_ME; the download task reads it on its background thread, so
	 * the tab handlers refuse to change it while loading is set.
	 */
	private int type;
	/**
	 * One-based number of the next page to request; it is advanced only after a response with code
	 * 1, so a failed page is requested again next time.
	 */
	private int currentPage;
	/**
	 * Total record count the server reported for the current mode; scroll paging stops once the
	 * adapter holds this many rows.
	 */
	private int totalCount;
	/**
	 * True from a download's onPreExecute until its onPostExecute, both on the UI thread.
	 */
	private boolean loading;
	
	private SwipeRefreshListFragment listFragment;
	private TipsBarFragment tipsBarFragment;
	private OneIBtnNavFragment navFragment;
	private FragmentManager fragmentManager;
	
	/*------实现abstract方法----------*/
	/**
	 * 查找和初始化Views。
	 */
	@Override
	protected void findAndInitViews() {
		applyByMeBtn = (Button) findViewById(R.id.btn_apply_by_me);
		approveByMeBtn = (Button) findViewById(R.id.btn_approve_by_me);
	}
	/*------实现abstract方法----------*/

	/**
	 * Activity被首次创建，进行数据初始化。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_list);
		approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
		tipsBarFragment = new TipsBarFragment();
		
		type = APPLE_BY_ME;
		navFragment = new OneIBtnNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.approve);
		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.APPROVE.EDIT");
				startActivity(intent);
			}
		});
		
		//create adapter
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		ArrayList<ApproveTO> records = new ArrayList<ApproveTO>();
		adapter = new ApproveAdapter(ctx, R.layout.list_item_of_approve, records, displayPoint.x);
		
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener(){
			@Override
			public void onListItemClick(int position) {
				// The click position is reduced by one before the adapter lookup, so position 1
				// opens the first record.
				ApproveTO to = adapter.getItem(position - 1);
				Intent intent = new Intent();
				intent.setAction("com.nordenia.nsuperseller.APPROVE.EDIT");
				// The same action the add button uses, but with a remote id extra, so the editor
				// opens this record instead of a blank one.
				intent.putExtra("extra_approve_remote_id", to.remoteId);
				startActivity(intent);
			}});
		listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener(){
			@Override
			public void onRefresh(View v) {
				// A page download is already running; its onPostExecute resets the header.
				if (loading) {
					return;
				}
				//进行第一次加载和刷新
				currentPage = 1;
				// Clearing before the download means the list stays empty if the request fails.
				adapter.clear();
				DownloadMoreApproveTask downloadTask = new DownloadMoreApproveTask();
				downloadTask.execute();
			}});
		listFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// Example: 20 rows with rows 12 to 19 visible gives 12 + 8 = 20 > 18, so the next
				// page loads. firstVisibleItem != 0 stops paging when the whole list fits on
				// screen. The getCount check stops paging after the last page.
				boolean loadMore = (!loading) && (firstVisibleItem + visibleItemCount > totalItemCount-2)
						&& (firstVisibleItem != 0) && (adapter.getCount()<totalCount);
				if(loadMore){
					//进行翻页操作
					DownloadMoreApproveTask downloadMoreApproveTask = new DownloadMoreApproveTask();
					downloadMoreApproveTask.execute();
				}
			}});
		// The fragments created above replace any that the FragmentManager restored on recreation.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		// Added rather than replaced, so the tips bar sits in the same container on top of the
		// list.
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();
	}
	
	/**
	 * Activity恢复显示，重新加载数据进行刷新。
	 * 1.进行审批单列表的第一次填充。
	 * 2.判断是否有未审批的审批单，并重新设置"我审批的"标题的小红点。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//进行第一次加载和刷新
		currentPage = 1;
		adapter.clear();
		// Without network the cleared list stays empty, but the red-dot check below still runs.
		if(hasNetWork()){
			DownloadMoreApproveTask downloadTask = new DownloadMoreApproveTask();
			downloadTask.execute();
		}
		CheckApproveTask checkApproveTask = new CheckApproveTask();
		checkApproveTask.execute();
	}
	
	/**
	 * Switches to the applied-by-me tab and swaps the two button highlights; it is ignored while a
	 * download runs. Without network, the mode and highlight change but the old rows stay.
	 */
	public void applyByMe(View v){
		if (loading) {
			return;
		}
		type = APPLE_BY_ME;
		applyByMeBtn.setBackgroundResource(R.color.ten_percent_transparent_white);
		approveByMeBtn.setBackgroundResource(R.color.half_transparent_black);
		//进行第一次加载和刷新
		if(hasNetWork()){
			currentPage = 1;
			adapter.clear();
			DownloadMoreApproveTask downloadTask = new DownloadMoreApproveTask();
			downloadTask.execute();
		}
	}
	
	/**
	 * Mirror of applyByMe for the to-approve tab.
	 */
	public void approveByMe(View v){
		if (loading) {
			return;
		}
		type = APPROVE_BY_ME;
		applyByMeBtn.setBackgroundResource(R.color.half_transparent_black);
		approveByMeBtn.setBackgroundResource(R.color.ten_percent_transparent_white);
		//进行第一次加载和刷新
		if(hasNetWork()){
			currentPage = 1;
			adapter.clear();
			DownloadMoreApproveTask downloadTask = new DownloadMoreApproveTask();
			downloadTask.execute();
		}
	}
	
	
	//###########################内部类###############################
	final class CheckApproveTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ApproveBiz approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
			// True means the current user has records waiting for approval, which turns on the red
			// dot.
			boolean result = approveBiz.checkApprove(Global.getMine().remoteId);
			return Boolean.valueOf(result);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The trailing space is the character the ImageSpan replaces with the dot. For a label
			// of length n, the span covers index n to n+1 of the padded string.
			String approveByMe = getString(R.string.approve_by_me) + " ";
			SpannableString span;
			if (result) {
				span = new SpannableString(approveByMe);
				span.setSpan(new ImageSpan(ctx, R.drawable.red_point), approveByMe.length()-1, 
						approveByMe.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else{
				// Without pending records, the added space is cut off again and no image is shown.
				span = new SpannableString(approveByMe.substring(0, approveByMe.length()-1));
			}
			approveByMeBtn.setText(span);
		}
	}
	
	class DownloadMoreApproveTask extends AsyncTask<Void, Void, ResponseListResultTO<ApproveTO>> {

		@Override
		protected void onPreExecute() {
			loading = true;
			tipsBarFragment.show();
		}

		@Override
		protected ResponseListResultTO<ApproveTO> doInBackground(Void... params) {
			ResponseListResultTO<ApproveTO> response = null;
			try {
				// Reads type and currentPage from the activity at the moment the background thread
				// runs.
				response = approveBiz.downloadApprove(
						Global.getToken(), type, currentPage);
				if (response != null) {
					// Code 1 is success; -100 leads to a fresh login with the stored username,
					// password and company code, then one repeat of the same page request.
					if (response.code == 1) {
						currentPage++;
					}else if (response.code == -100) {
						//重新登录一次，重新下载一次，如果下载成功currentPage++
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						// If the login fails, the -100 response is returned as is and
						// onPostExecute adds no rows.
						if (loginResult.code == 1) {
							//保存全局变量
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							//重新下载一次数据,不考虑网络错误
							response = approveBiz.downloadApprove(loginResult.token, type, currentPage);
							if (response != null) {
								if (response.code == 1) {
									currentPage++;
								}
							}
							//重新保存SharePreferences
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.commit();
						}
					}
				}
			} catch (Exception e) {
				// Any exception is logged and reported; response keeps whatever it held when the
				// throw happened, possibly null.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<ApproveTO> result) {
			tipsBarFragment.hide();
			// Runs on every completion, including failures, so the pull-to-refresh header is
			// always reset.
			listFragment.reInitHeader();
			if (result != null) {
				if (result.code == 1) {
					adapter.addAll(result.list);
					totalCount = result.totalCount;
				}
			}
			// Cleared last, after rows and totalCount are updated, so a scroll event cannot page
			// using an old count.
			loading = false;
		}
		
	}
}
