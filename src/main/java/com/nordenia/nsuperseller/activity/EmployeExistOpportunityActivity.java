/*
 * Lists the sales opportunities linked to one contact, paging them from the server into a
 * swipe-refresh list or, without a network, reading them from local storage. onCreate builds a
 * title bar whose add button toggles a popup for creating or importing an opportunity, and wires
 * the list's click, long-click, pull and scroll events. A full reload from onResume, a pull or a
 * successful removal always takes the same steps: reset the page to 1, bump refreshGeneration,
 * clear the adapter and start a DownloadMoreExistOpportunityTask. Scrolling near the end starts
 * further tasks that append the next page. A long click asks for confirmation and runs
 * RemoveRelativeTask.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.OpportunityTitleAdapter;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.ConfirmMsgDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.OpportunityTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.EmployeVO;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * 联系人相关销售机会列表
 * */
public final class EmployeExistOpportunityActivity extends BaseContentActivity {

	private OneIBtnNavFragment navFragment;
	private SwipeRefreshListFragment opportunityFragment;
	private OpportunityTitleAdapter adapter;
	private FragmentManager fragmentManager;
	private EmployeBiz employeBiz;
	private OpportunityBiz opportunityBiz;

	private EmployeVO employeVO;

	/**
	 * Next page number to request; each full reload sets it to 1, and it advances only when a page
	 * arrives successfully.
	 */
	private long currentPage;
	/**
	 * Bumped by each full reload; a download task keeps the value it started with, so a result
	 * that arrives after a newer reload is dropped instead of appended to the cleared list.
	 */
	private int refreshGeneration;
	/**
	 * Total record count reported with the last successful page; scrolling stops requesting pages
	 * once the adapter holds this many.
	 */
	private int totalCount;
	/**
	 * True from a download task's onPreExecute until its onPostExecute, so scrolling does not
	 * start a second page load meanwhile.
	 */
	private boolean loading;
	private PopupWindow addPop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_opportunity_list);
		
		// Falls back to 0 when the extra is absent; the contact found here is read by every
		// listener and task below.
		final long employeRemoteId = getIntent().getLongExtra("extra_employe_remote_id", 0);
		
		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		employeVO = employeBiz.getEmployeByRemoteId(employeRemoteId);

		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);

		// 声明添加Pop
		LinearLayout popupRoot = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.popup_of_opportunity_add, null);
		// Full-width popup shown under the title bar by the add button; both of its buttons
		// dismiss it before starting the next screen.
		addPop = new PopupWindow(popupRoot, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		Button editBtn = (Button) popupRoot.findViewById(R.id.btn_edit);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPop.dismiss();

				// 编辑机会
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.EDIT");
				intent.putExtra("extra_employe_remote_id", employeVO.remoteId);
				// A company id of 0 means no company, so the extra is passed only for a contact
				// attached to one.
				if (employeVO.companyRemoteId != 0) {
					intent.putExtra("extra_company_remote_id", employeVO.companyRemoteId);
				}
				startActivity(intent);

			}
		});

		Button importBtn = (Button) popupRoot.findViewById(R.id.btn_import);
		importBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPop.dismiss();

				// 从销售机会
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.CHOOSE.OPPORTUNITY");
				intent.putExtra("extra_employe_remote_id", employeVO.remoteId);
				if (employeVO.companyRemoteId != 0) {
					intent.putExtra("extra_company_remote_id", employeVO.companyRemoteId);
				}
				startActivity(intent);
			}
		});

		// 显示标题栏
		navFragment = new OneIBtnNavFragment();
		// Only the contact's creator gets the add icon set here.
		if (employeVO.creatorRemoteId == Global.getMine().remoteId) { // 仅创建者显示添加按钮
			navFragment.setOpIBtnImage(R.drawable.simple_add);
		}
		navFragment.setTitle(R.string.relative_opportunity);
		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				// Without a connection the popup is not opened and a toast is shown instead.
				if (hasNetWork()) {
					if (addPop.isShowing()) {
						addPop.dismiss();
					} else {
						addPop.showAsDropDown(root);
					}
				} else {
					toastMessage(R.string.not_found_net);
				}
			}
		});

		// 销售机会列表
		ArrayList<OpportunityTO> opportunitys = new ArrayList<OpportunityTO>();
		adapter = new OpportunityTitleAdapter(ctx, R.layout.list_item_of_simple_text_two, opportunitys);

		// 下拉刷新列表
		opportunityFragment = new SwipeRefreshListFragment();
		opportunityFragment.setListAdapter(adapter);
		opportunityFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// The adapter index is the list position minus one, so the list counts one row
				// ahead of the adapter's data; position 1 opens adapter item 0.
				OpportunityTO to = adapter.getItem(position - 1);

				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.MAIN");
				intent.putExtra("extra_opportunity_remote_id", to.getVoRemoteId());
				intent.putExtra("extra_company_name", to.getCompanyName());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		opportunityFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
			@Override
			public void onRefresh(View v) {
				// Full reload: page 1, a new generation so any task still running is ignored, an
				// empty adapter, then the first page.
				currentPage = 1;
				refreshGeneration++;
				adapter.clear();
				DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
				downloadMoreExistOpportunityTask.execute();
			}
		});
		opportunityFragment.setOnListItemLongClickListener(new SwipeRefreshListFragment.OnListItemLongClickListener() {
			@Override
			public void onListItemClick(int position) {
				final OpportunityTO to = adapter.getItem(position - 1);

				// 提示框
				ConfirmMsgDialogFragment confirmMsgDialogFragment = new ConfirmMsgDialogFragment();
				Bundle bundle = new Bundle();
				// The opportunity is captured in to so the positive button can pass its remote id
				// to the removal task.
				bundle.putString("extra_msg", "取消 " + employeVO.name + " 与销售机会 " + to.getName() + " 的关联");
				confirmMsgDialogFragment.setArguments(bundle);
				confirmMsgDialogFragment.setOnDialogBtnListener(new ConfirmMsgDialogFragment.OnDialogBtnListener() {
					@Override
					public void doPositiveClick() {
						RemoveRelativeTask removeRelativeTask = new RemoveRelativeTask();
						removeRelativeTask.execute(to.getVoRemoteId());
					}

					@Override
					public void doNegativeClick() {

					}
				});
				// fragmentManager is assigned at the end of onCreate, before any long click can
				// reach this listener.
				confirmMsgDialogFragment.show(fragmentManager, "ALERT_MSG");
			}
		});
		opportunityFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 加载
				if (!loading && (firstVisibleItem + visibleItemCount > (totalItemCount - 10)) && firstVisibleItem != 0) {
					// Stops once the adapter holds the server's total count.
					if (adapter.getCount() < totalCount) {
						DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
						downloadMoreExistOpportunityTask.execute();
					}
				}
			}
		});

		// The configured fragments above replace the ones a recreated activity restores.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_opportunity_container, opportunityFragment);
		transcation.commit();

	}

	@Override
	protected void findAndInitViews() {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs on return from the edit, import or detail screens, so the list is
		// reloaded each time; offline, locally stored records replace the adapter contents with no
		// paging.
		if (hasNetWork()) {
			currentPage = 1;
			refreshGeneration++;
			adapter.clear();
			DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
			downloadMoreExistOpportunityTask.execute();
		} else {
			ArrayList<OpportunityTO> records = opportunityBiz.getEmployeRelativeOpportunityFromLocal(employeVO.remoteId);
			adapter.setData(records);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open popup; only a second press leaves the screen.
		if (addPop.isShowing()) {
			addPop.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/** 下载销售机会列表任务 */
	class DownloadMoreExistOpportunityTask extends AsyncTask<Long, Void, ResponseListResultTO<OpportunityTO>> {

		/**
		 * Both fields are read when the task is constructed on the UI thread, capturing the
		 * generation and page current at that moment.
		 */
		private final int generation = refreshGeneration;
		private long page = currentPage;

		@Override
		protected ResponseListResultTO<OpportunityTO> doInBackground(Long... params) {
			ResponseListResultTO<OpportunityTO> response = null;
			try {
				// The varargs are unused; the page comes from the field captured at construction.
				response = opportunityBiz.downloadEmployeExistOpportunitys(Global.getToken(), employeVO, page);
				if (response != null) {
					if (response.code == 1) { // 成功
						// Only the task's own copy advances here; currentPage is updated on the UI
						// thread in onPostExecute.
						page += 1;

					} else if (response.code == -100) { // token已过期，需要重新获取
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							// The retry result replaces the first response, so onPostExecute sees
							// only the retried outcome.
							response = opportunityBiz.downloadEmployeExistOpportunitys(loginResult.token, employeVO, page);
							if (response != null) {
								if (response.code == 1) { // 成功
									page += 1;
								}
							}

							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.commit();
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and reported, and whatever response was already obtained,
				// possibly null, is returned.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<OpportunityTO> result) {
			// A reload began after this task started, so its page belongs to a list that was
			// already cleared and is discarded.
			if (generation != refreshGeneration) {
				return;
			}
			opportunityFragment.reInitHeader();

			if (result != null) {
				if (result.code == 1) { // 成功
					// page was advanced in doInBackground, so currentPage now points at the
					// following page; after page 1 succeeds it becomes 2.
					currentPage = page;
					adapter.addAll(result.list);

					totalCount = result.totalCount;
				}
			}

			opportunityFragment.reInitHeader();
			loading = false;

		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work starts, so onScroll sees it at once.
			loading = true;

		}
	}

	/** 解除联系人与机会关联 */
	class RemoveRelativeTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO result = null;
			try {
				// params[0] is the opportunity remote id passed from the confirmation dialog.
				result = employeBiz.removeOpportunityFromEmploye(Global.getToken(), employeVO.remoteId, params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				if (result.code == 1) { // 成功
					// On success the list is reloaded the same way as in onResume, from the server
					// or, offline, from local records.
					if (hasNetWork()) {
						currentPage = 1;
						refreshGeneration++;
						adapter.clear();
						DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
						downloadMoreExistOpportunityTask.execute();
					} else {
						ArrayList<OpportunityTO> records = opportunityBiz.getEmployeRelativeOpportunityFromLocal(employeVO.remoteId);
						adapter.setData(records);
					}
				} else {
					// A failure code shows the server's message; a null result shows a generic
					// save error.
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}

	}

}
