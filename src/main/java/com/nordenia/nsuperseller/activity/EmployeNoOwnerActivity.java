/*
 * Lets the user pick employees who have no owner and link them to the company or opportunity named
 * in the launching intent. Employees load page by page from the server into a checkable list. The
 * list supports pull-to-refresh, loads more pages as the user scrolls, and has a letter strip that
 * jumps to the first name starting with the touched letter. Each resume starts again at page one,
 * or shows locally stored employees when there is no network. Confirm sends the checked employees'
 * remote ids in one request and closes the screen when the server reports success.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.nordenia.nsuperseller.adapter.CheckableTextTitleListAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * 没有归属的员工
 * 
 */
public final class EmployeNoOwnerActivity extends BaseContentActivity {

	private LinearLayout letterLinear;

	private FragmentManager fragmentManager;
	private SwipeRefreshListFragment listFragment;
	private OneBtnNavFragment navFragment;
	private TipsBarFragment tipsBarFragment;
	private CheckableTextTitleListAdapter<TitleTO> adapter;
	private EmployeBiz employeBiz;

	/**
	 * Next page to request from the server; set to 1 on resume or refresh, and advanced only after
	 * a page comes back with code 1, so a failed page is asked for again.
	 */
	private long currentPage;
	/**
	 * True from onPreExecute to onPostExecute of a download; the scroll listener checks it so it
	 * never starts a second page while one is in flight.
	 */
	private boolean loading;
	private TextView overlayTV;

	/**
	 * Total number of employees reported by the last successful page; scrolling stops requesting
	 * pages once the adapter holds this many.
	 */
	private int totalCount;

	/**
	 * Twenty-seven entries, "#" then a to z, matching the 27 equal slices the letter strip is
	 * divided into on touch.
	 */
	private String[] letterArr = new String[] { "#", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };

	// 参数：从哪个公司添加员工(可以为空)
	private long companyRemoteId;
	// 参数：从哪个机会添加员工(可以为空)
	private long opportunityRemoteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employe_list);
		/*
		 * 初始化变量
		 */
		// init variable
		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);

		// receive extras
		Intent intent = getIntent();
		// Zero when the extra is absent; SaveRelativeTask uses a zero opportunity id to choose the
		// company route.
		companyRemoteId = intent.getLongExtra("extra_company_remote_id", 0);
		opportunityRemoteId = intent.getLongExtra("extra_opportunity_remote_id", 0);

		/*
		 * 初始化视图
		 */
		// init views
		// init fragments
		tipsBarFragment = new TipsBarFragment();

		navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.confirm);
		navFragment.setTitle(R.string.contact);
		// Confirm hands the checked items to SaveRelativeTask; an empty selection makes that task
		// return null, which shows the save-error toast.
		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick() {
				ArrayList<TitleTO> choosed = adapter.getChoosed();
				SaveRelativeTask saveTask = new SaveRelativeTask();
				saveTask.execute(choosed);
			}
		});

		// list
		ArrayList<TitleTO> records = new ArrayList<TitleTO>();
		adapter = new CheckableTextTitleListAdapter<TitleTO>(ctx, R.layout.list_item_of_checkable_text, records);

		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// Shifts the list position back by one row to get the adapter index, because the
				// list has one row before the data.
				adapter.changChoose(position - 1);
			}
		});
		listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
			@Override
			public void onRefresh(View v) {
				// A refresh drops all loaded rows and restarts paging from the first page.
				currentPage = 1;
				adapter.setData(new ArrayList<TitleTO>());
				DownloadNoOwnerEmployeTask downloadNoOwnerEmployeTask = new DownloadNoOwnerEmployeTask();
				downloadNoOwnerEmployeTask.execute();
			}

		});
		listFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when fewer than 10 rows remain below the visible ones and
				// the list is not at the top. For example, with 40 rows, 28 first visible and 5
				// visible, 33 > 30 triggers a load, but only if the adapter holds fewer than
				// totalCount items.
				if (!loading && firstVisibleItem + visibleItemCount > totalItemCount - 10 && firstVisibleItem != 0 && adapter.getCount() < totalCount) {
					DownloadNoOwnerEmployeTask downloadNoOwnerEmployeTask = new DownloadNoOwnerEmployeTask();
					downloadNoOwnerEmployeTask.execute();
				}
			}
		});

		// add fragment to container
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		// The tips bar is added on top of the list in the same container rather than replacing it,
		// so both stay attached.
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
		letterLinear = (LinearLayout) findViewById(R.id.linear_letter);
		overlayTV = (TextView) findViewById(R.id.tv_overlay);

		letterLinear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String tempText = letterArr[0];
				int height = v.getHeight() - 12;// 留出空隙，为显示全26个字母
				int per = height / 27;// 每一个字母占的px
				// Maps the touch height to a letter slot. For example, a 552 px strip gives
				// (552-12)/27 = 20 px per letter, so y = 45 gives index 2, "b". The result is
				// clamped to 0..26 for touches outside the strip.
				int index = (int) (event.getY() / per);
				if (index > 26) {
					index = 26;
				}
				if (index < 0) {
					index = 0;
				}

				boolean isMove = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tempText = letterArr[index];
					overlayTV.setText(letterArr[index]);
					overlayTV.setVisibility(View.VISIBLE);
					break;
				// 移动
				case MotionEvent.ACTION_MOVE:
					overlayTV.setText(letterArr[index]);
					// Jumps only when the finger crosses into a different letter, so moving within
					// one slot does not reset the selection repeatedly.
					if (!tempText.equalsIgnoreCase(letterArr[index])) {
						tempText = letterArr[index];
						int positon = adapter.getIndexByFirstLetter(letterArr[index]);
						if (positon != -1) {
							listFragment.setSelection(positon);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					overlayTV.setVisibility(View.GONE);
					if (!isMove) {
						// On release, jumps to the letter still shown in the overlay; -1 means no
						// name starts with it and the list stays put.
						int position = adapter.getIndexByFirstLetter(overlayTV.getText().toString());
						if (position != -1) {
							listFragment.setSelection(position);
						}
					}
					break;
				}

				// Consuming every event keeps the move and up events coming to this listener after
				// the down.
				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		tipsBarFragment.hide();// 防止中断时Activity覆盖，需要重新隐藏
		navFragment.setTitle(R.string.contact);
		// Each resume reloads from scratch, so checks made before leaving the screen are not kept.
		currentPage = 1;
		if (hasNetWork()) {
			adapter.setData(new ArrayList<TitleTO>());
			DownloadNoOwnerEmployeTask downloadNoOwnerEmployeTask = new DownloadNoOwnerEmployeTask();
			downloadNoOwnerEmployeTask.execute();
		} else {
			// Offline fallback: shows locally stored employee names created by the current user,
			// without paging.
			ArrayList<TitleTO> records = employeBiz.getEmployeNameFromLocalByCreatorId(Global.getMine().remoteId);
			adapter.setData(records);
		}
	}

	/**
	 * 从服务器获取没有归属的员工
	 */
	class DownloadNoOwnerEmployeTask extends AsyncTask<Long, Void, ResponseListResultTO<TitleTO>> {

		@Override
		protected ResponseListResultTO<TitleTO> doInBackground(Long... params) {
			ResponseListResultTO<TitleTO> response = null;
			try {
				// Runs on a worker thread and reads the shared currentPage and id fields directly.
				response = employeBiz.downloadNoOwnerEmployes(Global.getToken(), currentPage, companyRemoteId, opportunityRemoteId);
				if (response != null) {
					// The server code -100 means the token is rejected. The task then logs in
					// again with the stored credentials, installs the new token and user globally,
					// retries the same page, and saves the new token to preferences.
					if (response.code == 1) {
						++currentPage;
					} else if (response.code == -100) {
						// 重新登陆并再次执行本线程
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");

						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						// perform reLogin and AGAIN do download
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							// 全局变量赋值
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);

							response = employeBiz.downloadNoOwnerEmployes(loginResult.token, currentPage, companyRemoteId, opportunityRemoteId);
							if (response != null && response.code == 1) {
								++currentPage;
							}

							// 重新登陆成功
							// 保存用户信息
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
			// Returns null on an exception or null response, which onPostExecute treats as no
			// data.
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<TitleTO> result) {
			// Resets the list header, whatever the result, so the refresh indicator ends.
			listFragment.reInitHeader();
			if (result != null && result.code == 1) {
				// Appends rather than replaces, so pages accumulate; refresh and resume empty the
				// adapter before the first page.
				adapter.addAll(result.list);

				totalCount = result.totalCount;
			}
			loading = false;
			tipsBarFragment.hide();
		}

		@Override
		protected void onPreExecute() {
			loading = true;
			tipsBarFragment.show();
		}

	}

	/**
	 * 保存联系人(员工)
	 */
	class SaveRelativeTask extends AsyncTask<ArrayList<TitleTO>, Void, ResponseSimpleResultTO> {

		@SuppressWarnings("unchecked")
		@Override
		protected ResponseSimpleResultTO doInBackground(ArrayList<TitleTO>... params) {
			ResponseSimpleResultTO result = null;
			// 获取员工remoteId列表
			StringBuilder idBuilder = new StringBuilder();
			// Builds a comma-led id string. For example, ids 5 and 9 give ",5,9", and substring(1)
			// below sends "5,9". An empty builder means nothing was checked, and the task returns
			// null.
			for (TitleTO to : params[0]) {
				idBuilder.append(",").append(to.getVoRemoteId());
			}
			if (idBuilder.length() == 0) {
				return result;
			}
			try {
				// 存为公司联系人
				if (opportunityRemoteId == 0) {
					// Company route, taken whenever no opportunity id was passed.
					CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
					result = companyBiz.relativeEmploye(Global.getToken(), companyRemoteId, idBuilder.substring(1));
				} else {
					// 存为机会联系人
					OpportunityBiz opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
					result = opportunityBiz.addEmployeFromOpportunity(Global.getToken(), opportunityRemoteId, idBuilder.substring(1));
				}
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// Success closes the screen; a server failure shows its message; null (nothing checked
			// or a malformed URL) shows the generic save error.
			if (result != null) {
				if (result.code == 1) {
					finish();
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
