/*
 * Shows a searchable, pull-to-refresh list of customer companies in one of two scopes: the user's
 * own (scope 0) or those of subordinate staff (scope 1). The own scope is synced incrementally
 * from the server into local storage and the list is then re-read from there, while the
 * subordinate scope is fetched page by page from the server and appended as the user scrolls near
 * the end. Two AsyncTasks do the network work; on a -100 reply each logs in again with the stored
 * credentials, replaces the global token and user, and retries once. The fields currentPage,
 * totalCount and loading are shared between the scroll listener and the paging task so that only
 * one page loads at a time. Without a network, switching scope falls back to local rows.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.SimpleTextTwoAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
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

public final class CompanyListActivity extends BaseContentActivity {

	private SwipeRefreshListFragment listFragment;
	private TipsBarFragment tipsBarFragment;
	private FragmentManager fragmentManager;
	private SimpleTextTwoAdapter<TitleTO> adapter;

	private CompanyBiz companyBiz;

	/**
	 * Next page to request in subordinate scope; reset to 1 on a scope switch or refresh, and
	 * advanced only after a page returns code 1, so a failed page is requested again on the next
	 * trigger.
	 */
	private long currentPage;
	/**
	 * Server-reported total for subordinate scope; it stays 0 until the first page arrives, so
	 * scrolling cannot start paging before a scope switch or refresh has loaded page 1.
	 */
	private int totalCount;
	/**
	 * True from onPreExecute to onPostExecute of a page download; the scroll listener checks it so
	 * a second page task is not started while one runs.
	 */
	private boolean loading;
	/** 数据的范围，0代表我的客户，1代表我下级员工的客户 */
	private int scopeType;
	/**
	 * scopeType starts at 0, so the activity opens in MY_SCOPE and onResume syncs it.
	 */
	private final int MY_SCOPE = 0;
	private final int UNDERLINE_SCOPE = 1;
	/** 是否处于搜索状态 */
	private boolean search;

	private OneIBtnSearchNavFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_list);
		companyBiz = CompanyBiz.getInstance(ctx);

		tipsBarFragment = new TipsBarFragment();

		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		boolean isManager;
		// Group 0 counts as a manager without a lookup; every other user is checked through
		// UserBiz by remote id.
		if (Global.getMine().group == 0) {
			isManager = true;
		} else {
			isManager = userBiz.isManager(Global.getMine().remoteId);
		}

		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.my_customer);
		// The scope chooser is reached only by tapping the title, so only managers can switch to
		// subordinate scope.
		navFragment.setTitleClickable(isManager);
		navFragment
				.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
					@Override
					public void onClick(View root, View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.EDIT");
						startActivity(intent);
					}
				});
		navFragment
				.setOnTitleListener(new OneIBtnSearchNavFragment.OnTitleClickListener() {
					@Override
					public void onClick(View root, View v) {
						CRMScopeChooserDialogFragment crmScopeChooserDialogFragment = new CRMScopeChooserDialogFragment();
						crmScopeChooserDialogFragment.setScopeType(1);
						crmScopeChooserDialogFragment
								.setOnDialogItemClickListener(new CRMScopeChooserDialogFragment.OnDialogItemClickListener() {
									@Override
									public void onItemClick(
											DialogInterface dialog, int which,
											String content) {
										navFragment.setTitle(content);
										// The chosen index becomes the scope, and the adapter is
										// cleared first so rows of the two scopes never mix.
										scopeType = which;
										adapter.clear();
										if (scopeType == 1) {
											// The add button is hidden in subordinate scope and
											// shown again when returning to own scope.
											navFragment
													.setOpIBtnVisibility(false);
											adapter.setShowSub(true);
											// Paging restarts from the first page; in the offline
											// branch currentPage is reset even though no download
											// runs.
											currentPage = 1;
											if (hasNetWork()) {
												DownloadMoreCompanyTask downloadMoreCompanyTask = new DownloadMoreCompanyTask();
												downloadMoreCompanyTask
														.execute();
											} else {
												ArrayList<TitleTO> records = companyBiz
														.getUnderlineCompanyNameFromLocalByCreatorId(Global
																.getMine().remoteId);
												adapter.setData(records);
											}
										} else {
											navFragment
													.setOpIBtnVisibility(true);
											adapter.setShowSub(false);
											if (hasNetWork()) {
												// Own scope uses the incremental sync task, which
												// reloads the rows from local storage when it
												// finishes.
												DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
												downloadCRMBaseTask.execute();
											} else {
												ArrayList<TitleTO> records = companyBiz
														.getCompanyNameFromLocalByCreatorId(Global
																.getMine().remoteId);
												adapter.setData(records);
											}
										}
									}

								});
						crmScopeChooserDialogFragment.show(fragmentManager,
								"CRM_SCOPE");
					}
				});
		navFragment
				.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
					@Override
					public void onChange(CharSequence key) {
						// Filtering works on the rows the adapter already holds; no server request
						// is made.
						adapter.getFilter().filter(key);
					}
				});

		ArrayList<TitleTO> records = new ArrayList<TitleTO>();
		adapter = new SimpleTextTwoAdapter<TitleTO>(ctx,
				R.layout.list_item_of_simple_text_two, records);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);

		listFragment
				.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
					@Override
					public void onListItemClick(int position) {
						// The list fragment's position is one ahead of the adapter index, so a tap
						// on position 1 opens adapter item 0.
						long companyRemoteId = adapter
								.getItemRemoteId(position - 1);

						Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.MAIN");
						// If the company screen is already in the back stack, the activities above
						// it are cleared instead of stacking a second copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("extra_company_remote_id", companyRemoteId);
						startActivity(intent);
					}
				});
		listFragment
				.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
					@Override
					public void onRefresh(View v) {
						// Subordinate refresh clears and restarts paging; own-scope refresh keeps
						// the current rows until the sync result replaces them.
						if (scopeType == 1) {
							currentPage = 1;
							adapter.clear();
							DownloadMoreCompanyTask downloadMoreCompanyTask = new DownloadMoreCompanyTask();
							downloadMoreCompanyTask.execute();
						} else {
							DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
							downloadCRMBaseTask.execute();
						}
					}
				});
		listFragment
				.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Example: firstVisibleItem 10, visibleItemCount 8, totalItemCount 19
						// gives 18 > 17, so the next page loads; a list still showing its top row
						// (firstVisibleItem 0) never triggers, nor does own scope or a list
						// already holding totalCount rows.
						if (!loading
								&& firstVisibleItem + visibleItemCount > totalItemCount - 2
								&& (firstVisibleItem != 0)
								&& scopeType == UNDERLINE_SCOPE
								&& adapter.getCount() < totalCount) {
							DownloadMoreCompanyTask downloadMoreCompanyTask = new DownloadMoreCompanyTask();
							downloadMoreCompanyTask.execute();
						}
					}
				});

		// The configured fragments above replace the ones a recreated activity restores.
		fragmentManager = getFragmentManager();
		// The tips bar is added after the list is placed by replace, so both share the content
		// container; adding it first would let the later replace remove it.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {

	}

	@Override
	public void onBackPressed() {
		// While searching, Back clears the filter with an empty key to show all rows and stays on
		// the screen.
		if (search) {
			search = false;
			adapter.getFilter().filter("");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Own scope is reloaded every time the activity returns to the front, for example after
		// the editor closes; subordinate scope keeps its loaded pages.
		tipsBarFragment.hide();
		if (scopeType == MY_SCOPE) {
			if (hasNetWork()) {
				DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
				downloadCRMBaseTask.execute();
			} else {
				ArrayList<TitleTO> records = companyBiz
						.getCompanyNameFromLocalByCreatorId(Global.getMine().remoteId);
				adapter.setData(records);
			}
		}
	}

	final class DownloadCRMBaseTask extends
			AsyncTask<Void, Void, ArrayList<TitleTO>> {
		/**
		 * Read on the UI thread in onPreExecute and then used from doInBackground.
		 */
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
			tipsBarFragment.show();
		}

		@Override
		protected ArrayList<TitleTO> doInBackground(Void... params) {
			// The saved sync time defaults to 0 before any sync has succeeded.
			long lastDownloadTime = prefer.getLong("prefer_last_download_crm_time", 0);
			ArrayList<TitleTO> result = null;
			try {
				ResponseSimpleResultTO response = companyBiz.downloadSimpleCRM(Global.getToken(),lastDownloadTime);
				if (response != null) {
					if (response.code == 1) {
						SharedPreferences.Editor editor = prefer.edit();
						// The server's response time is stored and becomes the lastDownloadTime of
						// the next sync.
						editor.putLong("prefer_last_download_crm_time",response.responseSysTime);
						editor.commit();
					} else if (response.code == -100) {
						// token expired: log in again and retry
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code","");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username,password, compenyCD);
						// The retry uses the new token; the token and sync time are saved only if
						// that retry returns code 1.
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);

							response = companyBiz.downloadSimpleCRM(loginResult.token,lastDownloadTime);
							if (response != null) {
								if (response.code == 1) {
									SharedPreferences.Editor editor = prefer.edit();
									editor.putString("prefer_token",loginResult.token);
									editor.putLong("prefer_last_download_crm_time",response.responseSysTime);
									editor.commit();
								}
							}
						}
					}
				}
				// The rows are read from local storage whatever the download outcome, so
				// previously synced companies still show when the sync fails; only an exception
				// leaves result null.
				result = companyBiz.getCompanyNameFromLocalByCreatorId(Global.getMine().remoteId);
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TitleTO> result) {
			listFragment.reInitHeader();
			tipsBarFragment.hide();
			// A null or empty result leaves the rows already shown in place.
			if (result != null) {
				if (result.size() > 0) {
					adapter.setData(result);
				}
			}
		}
	}
	
	/**
	 * The page number comes from currentPage, not from execute parameters.
	 */
	class DownloadMoreCompanyTask extends AsyncTask<Long, Void, ResponseListResultTO<TitleTO>> {

		@Override
		protected void onPreExecute() {
			loading = true;
			tipsBarFragment.show();
		}

		@Override
		protected ResponseListResultTO<TitleTO> doInBackground( Long... params) {
			ResponseListResultTO<TitleTO> response = null;
			try {
				response = companyBiz.downloadUnderlineCompanys(Global.getToken(), currentPage);
				if (response != null) {
					if (response.code == 1) {
						// The page counter moves on only for a successful page.
						currentPage += 1;
					} else if (response.code == -100) {
						// token expired: log in again and retry
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username,password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);

							response = companyBiz.downloadUnderlineCompanys(loginResult.token, currentPage);
							if (response != null) {
								if (response.code == 1) {
									currentPage += 1;
								}
							}

							// Unlike the sync task, the new token is saved whenever login
							// succeeds, even if the retried page fails.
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
			if (result != null) {
				if (result.code == 1) {
					// The page is appended and the total updated; loading is cleared after this on
					// success or failure, which re-enables scroll paging.
					adapter.addAll(result.list);
					totalCount = result.totalCount;
				}
			}
			loading = false;
		}

	}
}
