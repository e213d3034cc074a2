/*
 * Shows a company's sales opportunities as a paged, pull-to-refresh list whose title bar button
 * opens the opportunity editor. onCreate reads the company from the intent extra and wires the
 * title and list fragments. onResume then reloads page 1 from the server when a network is
 * present, or fills the list from local storage when it is not. DownloadMoreExistOpportunityTask
 * fetches one page per run, sharing the currentPage, loading and totalCount fields with the scroll
 * listener, and retries after a fresh login when the server answers -100.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.OpportunityTitleAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.OpportunityTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.CompanyVO;

import java.util.ArrayList;

public final class CompanyExistOpportunityActivity extends BaseContentActivity {

	/**
	 * Kept alongside companyVO because the add button passes it straight to the opportunity
	 * editor.
	 */
	private long companyRemoteId;
	private CompanyVO companyVO;

	private OpportunityBiz opportunityBiz;

	private FragmentManager fragmentManager;
	private SwipeRefreshListFragment opportunityFragment;
	private OneIBtnNavFragment navFragment;
	private OpportunityTitleAdapter adapter;

	/**
	 * Set and cleared by the download task on the UI thread so the scroll listener starts no
	 * overlapping page loads; currentPage is the next page to fetch, and totalCount stays 0 until
	 * the first page and then caps scroll loading.
	 */
	private boolean loading;

	private long currentPage;
	private int totalCount;

	@Override
	protected void findAndInitViews() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_opportunity_list);

		companyRemoteId = getIntent().getLongExtra(
				"extra_company_remote_id", 0);
		CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
		companyVO = companyBiz.getCompanyByRemoteId(companyRemoteId);
		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);

		// 初始化标题栏
		navFragment = new OneIBtnNavFragment();
		// Only the company's creator gets the add icon.
		if (companyVO.creatorRemoteId == Global.getMine().remoteId) {
			navFragment.setOpIBtnImage(R.drawable.simple_add);
		}
		navFragment.setTitle(R.string.opportunity);

		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {

			@Override
			public void onClick(View root, View v) {

				// Opens the opportunity editor for this company directly, with no popup and no
				// network check.
				Intent intent = new Intent(
						"com.nordenia.nsuperseller.OPPORTUNITY.EDIT");
				intent.putExtra("extra_company_remote_id",
						companyRemoteId);
				startActivity(intent);

			}

		});

		// 初始化列表
		ArrayList<OpportunityTO> opportunitys = new ArrayList<OpportunityTO>();
		adapter = new OpportunityTitleAdapter(ctx,
				R.layout.list_item_of_simple_text_two, opportunitys);

		opportunityFragment = new SwipeRefreshListFragment();
		opportunityFragment.setListAdapter(adapter);
		opportunityFragment
				.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {

					@Override
					public void onListItemClick(int position) {
						// Fragment positions are one ahead of adapter indexes, so position 1 opens
						// adapter item 0.
						OpportunityTO to = adapter.getItem(position - 1);
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.OPPORTUNITY.MAIN");
						intent.putExtra(
								"extra_opportunity_remote_id",
								to.getVoRemoteId());
						intent.putExtra("extra_company_name",
								to.getCompanyName());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);// 跳转到商机详细信息页面
					}
				});

		opportunityFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {

			@Override
			public void onRefresh(View v) {
				// A pull-to-refresh restarts from page 1 with an empty adapter, and the task
				// appends pages as they arrive.
				currentPage = 1;

				adapter.clear();

				DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
				downloadMoreExistOpportunityTask.execute();
			}

		});

		opportunityFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page only when no load is running, the last visible row is within
				// 10 of the end, the list is not at its top and fewer rows are held than the
				// server total.
				if ((!loading && (firstVisibleItem + visibleItemCount > totalItemCount - 10))
						&& firstVisibleItem != 0) {
					if (adapter.getCount() < totalCount) {
						DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
						downloadMoreExistOpportunityTask.execute();
					}
				}
			}
		});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager
				.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_opportunity_container,
				opportunityFragment);
		transcation.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With a network each resume reloads from page 1; without one the list is filled from this
		// company's locally stored opportunities.
		if (hasNetWork()) {
			currentPage = 1;
			adapter.clear();

			DownloadMoreExistOpportunityTask downloadMoreExistOpportunityTask = new DownloadMoreExistOpportunityTask();
			downloadMoreExistOpportunityTask.execute();
		} else {
			ArrayList<OpportunityTO> records = opportunityBiz
					.getCompanyExistOpportunityFromLocal(companyVO.remoteId);
			adapter.setData(records);
		}
	}

	class DownloadMoreExistOpportunityTask extends
			AsyncTask<Long, Void, ResponseListResultTO<OpportunityTO>> {

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected ResponseListResultTO<OpportunityTO> doInBackground(
				Long... params) {
			ResponseListResultTO<OpportunityTO> response = null;

			try {

				// Code 1 advances currentPage. Code -100 logs in again with the stored credentials
				// and retries the same page once. A null response skips both.
				response = opportunityBiz.downloadCompanyExistOpportunitys(
						Global.getToken(), companyVO, currentPage);
				if (response != null) {

					if (response.code == 1) {
						currentPage++;
					} else if (response.code == -100) {
						// token失效，重新登录后再下载
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString(
								"prefer_username", "");
						String password = prefer.getString(
								"prefer_password", "");
						String compenyCD = prefer.getString(
								"prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);

						LoginResultTO loginResult = userBiz.login(username,
								password, compenyCD);

						if (loginResult.code == 1) {

							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = opportunityBiz
									.downloadCompanyExistOpportunitys(
											loginResult.token, companyVO,
											currentPage);
							if (response != null) {
								if (response.code == 1) {
									currentPage++;
								}
							}
							// Writes the new token to preferences after the retry; commit writes
							// synchronously on this background thread.
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token",
									loginResult.token);
							editor.commit();
						}
					}
				}
			} catch (Exception e) {
				// Any exception is logged and reported, and the page counter stays on the failed page.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<OpportunityTO> result) {
			// Called on every completion, successful or not.
			opportunityFragment.reInitHeader();
			if (result != null) {
				if (result.code == 1) {

					// Rows are appended only for code 1; any other result leaves the list and
					// totalCount unchanged.
					adapter.addAll(result.list);
					totalCount = result.totalCount;
				}
			}
			loading = false;
		}

	}

}
