/*
 * Shows a list of sales opportunities, with a column of statuses on the left, a search and title
 * bar on top, and a tips bar that is shown while downloads run. There are two scopes. In the
 * user's own scope, records are synced from the server into local storage, read back, and filtered
 * on the client by a "status,key" string. In the subordinate scope, records are fetched from the
 * server one page at a time and appended as the user scrolls. The shared fields currentStatus,
 * currentKey, currentPage, scopeType, loading and totalCount link the listeners to the AsyncTasks,
 * whose pre- and post-execute steps run on the main thread. If the server answers with code -100,
 * the task logs in again with the stored credentials and retries the request once.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.OpportunityTitleAdapter;
import com.nordenia.nsuperseller.adapter.SimpleTextTitleAdapter;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.CRMScopeChooserDialogFragment;
import com.nordenia.nsuperseller.fragment.CRMScopeChooserDialogFragment.OnDialogItemClickListener;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment.OnKeyChangedListener;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment.OnOpClickListener;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment.OnTitleClickListener;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment.OnListItemClickListener;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment.OnListScrollListener;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment.OnSwipeRefreshListener;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.OpportunityTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;

public final class OpportunityListActivity extends BaseContentActivity {
	private FragmentManager fragmentManager;
	private TipsBarFragment tipsBarFragment;
	private OneIBtnSearchNavFragment navFragment;
	private OpportunityBiz opportunityBiz;
	private SwipeRefreshListFragment statusFragment;
	private SimpleTextTitleAdapter<TitleTO> statusAdapter;
	private SwipeRefreshListFragment opportunityFragment;

	private OpportunityTitleAdapter opportunityAdapter;
	/**
	 * Search text from the nav bar; onCreate sets it to "" so that building the filter string
	 * never reads null.
	 */
	private String currentKey;
	/**
	 * Remote id of the selected status; 0 means the "All" entry that is put at index 0 of the
	 * status list.
	 */
	private long currentStatus;
	/**
	 * Next page to request in the subordinate scope; it is reset to 1 before every fresh fetch and
	 * advanced only in DownloadMoreOpportunityTask.onPostExecute.
	 */
	private long currentPage;
	/**
	 * True while a status or key filter is active in the own scope, so that the first back press
	 * clears the filter instead of leaving.
	 */
	private boolean search;
	/**
	 * Total number of records the server reports for the subordinate scope; scroll loading stops
	 * once the adapter holds this many.
	 */
	private int totalCount;
	/**
	 * Set while a page fetch is in flight, so that scroll events do not start overlapping fetches.
	 */
	private boolean loading;
	/**
	 * Index chosen in the scope dialog; the default 0 means the activity starts in MY_SCOPE.
	 */
	private int scopeType;
	/**
	 * Compared directly against the dialog's "which" index; any value other than UNDERLINE_SCOPE
	 * takes the own-scope branches.
	 */
	private final int MY_SCOPE = 0;
	private final int UNDERLINE_SCOPE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opportunity_list);
		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		// Group 0 counts as a manager without a lookup; otherwise UserBiz decides. Only managers
		// can tap the title to switch scope.
		final boolean isManager;
		if (Global.getMine().group == 0) {
			isManager = true;
		} else {
			isManager = userBiz.isManager(Global.getMine().remoteId);
		}
		currentKey = "";
		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);

		tipsBarFragment = new TipsBarFragment();
		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.my_opportunity);
		navFragment.setTitleClickable(isManager);
		navFragment.setOnOpClickListener(new OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.EDIT");
				startActivity(intent);
			}
		});
		navFragment.setOnTitleListener(new OnTitleClickListener() {
			@Override
			public void onClick(View root, View v) {
				CRMScopeChooserDialogFragment crmScopeChooserDialogFragment = new CRMScopeChooserDialogFragment();
				crmScopeChooserDialogFragment.setScopeType(3);
				crmScopeChooserDialogFragment.setOnDialogItemClickListener(new OnDialogItemClickListener() {
					@Override
					public void onItemClick(DialogInterface dialog, int which, String content) {
						navFragment.setTitle(content);
						// which is stored as the scope, so the dialog order must match MY_SCOPE
						// and UNDERLINE_SCOPE.
						scopeType = which;

						// Clears the old scope's rows so that they do not mix with the records
						// that are about to load.
						opportunityAdapter.clear();
						if (scopeType == UNDERLINE_SCOPE ) {
							opportunityAdapter.setShowSub(true);
							navFragment.setOpIBtnVisibility(false);
							// Starts paging from the beginning, so the first request in the new
							// scope asks for page 1.
							currentPage = 1;
							if (hasNetWork()) {
								DownloadMoreOpportunityTask downloadMoreOpportunityTask = new DownloadMoreOpportunityTask();
								downloadMoreOpportunityTask.execute();
							} else {
								// Offline fallback that shows subordinate records already stored
								// locally; no paging happens without a network.
								ArrayList<OpportunityTO> records = opportunityBiz.getUnderlineOpportunityFromLocalByCreatorRemoteId(Global.getMine().remoteId);
								opportunityAdapter.setData(records);
							}
						} else {
							opportunityAdapter.setShowSub(false);
							// The add button appears only in the own scope, where new records
							// belong to the user.
							navFragment.setOpIBtnVisibility(true);
							if (hasNetWork()) {
								DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
								downloadCRMBaseTask.execute();
							} else {
								ArrayList<OpportunityTO> records = opportunityBiz.getOpportunityFromLocalByCreatorRemoteId(Global.getMine().remoteId);
								opportunityAdapter.setData(records);
							}
						}
					}
				});
				crmScopeChooserDialogFragment.show(fragmentManager, "CRM_SCOPE");
			}
		});
		navFragment.setOnKeyChangedListener(new OnKeyChangedListener() {
			@Override
			public void onChange(CharSequence key) {
				currentKey = key.toString();
				// filter constraint format: "<status remote id>,<search key>"
				opportunityAdapter.getFilter().filter(currentStatus + "," + currentKey);
			}
		});
		// The status list comes from local storage, and an "All" entry with remote id 0 is put in
		// front; DownloadStatusTask builds the same list after a refresh.
		ArrayList<TitleTO> statuses = opportunityBiz.getStatusNameFromLocal();
		TitleTO to = new TitleTO();
		to.setTitleName(getString(R.string.all));
		to.setVoRemoteId(0);
		statuses.add(0, to);
		statusAdapter = new SimpleTextTitleAdapter<TitleTO>(ctx, R.layout.list_item_of_simple_text_center, statuses);
		statusAdapter.setSelected(0);

		ArrayList<OpportunityTO> opportunitys = new ArrayList<OpportunityTO>();
		opportunityAdapter = new OpportunityTitleAdapter(ctx, R.layout.list_item_of_simple_text_two, opportunitys);

		statusFragment = new SwipeRefreshListFragment();
		statusFragment.setBackground(R.drawable.ten_percent_black_right_line);
		statusFragment.setListAdapter(statusAdapter);
		statusFragment.setOnListItemClickListener(new OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// The listener's position is one ahead of the adapter index, so 1 is subtracted.
				// For example, a click at position 1 selects "All" at index 0, which sets
				// currentStatus to 0.
				statusAdapter.setSelected(position - 1);
				currentStatus = statusAdapter.getItemRemoteId(position - 1);

				// In the subordinate scope the status is sent to the server, so the list is
				// cleared and refetched from page 1 instead of filtered locally.
				if (scopeType == UNDERLINE_SCOPE) {
					currentPage = 1;
					opportunityAdapter.clear();
					DownloadMoreOpportunityTask downloadMoreOpportunityTask = new DownloadMoreOpportunityTask();
					downloadMoreOpportunityTask.execute();
				} else {
					// With status 0 and an empty key, nothing is filtered, so back press can leave
					// the activity at once.
					if (currentStatus == 0 && currentKey.length() <= 0) {
						search = false;
					} else {
						search = true;
					}
					opportunityAdapter.getFilter().filter(currentStatus + "," + currentKey);
				}
			}
		});
		statusFragment.setOnSwipeRefreshListener(new OnSwipeRefreshListener() {
			@Override
			public void onRefresh(View v) {
				// A pull on the status column downloads the statuses again; the opportunity list
				// is left as it is.
				DownloadStatusTask downloadStatusTask = new DownloadStatusTask();
				downloadStatusTask.execute();
			}
		});

		opportunityFragment = new SwipeRefreshListFragment();
		opportunityFragment.setListAdapter(opportunityAdapter);
		opportunityFragment.setOnListItemClickListener(new OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// Uses the same one-position offset as the status list.
				OpportunityTO to = opportunityAdapter.getItem(position - 1);
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.MAIN");
				intent.putExtra("extra_opportunity_remote_id", to.getVoRemoteId());
				intent.putExtra("extra_company_name", to.getCompanyName());
				// FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing detail activity in the
				// task and close the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		opportunityFragment.setOnSwipeRefreshListener(new OnSwipeRefreshListener() {
			@Override
			public void onRefresh(View v) {
				// In the subordinate scope a refresh restarts paging; in the own scope it runs an
				// incremental sync.
				if (scopeType == UNDERLINE_SCOPE) {
					currentPage = 1;
					opportunityAdapter.clear();
					DownloadMoreOpportunityTask downloadMoreOpportunityTask = new DownloadMoreOpportunityTask();
					downloadMoreOpportunityTask.execute();
				} else {
					DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
					downloadCRMBaseTask.execute();
				}
			}
		});
		opportunityFragment.setOnListScrollListener(new OnListScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Example: with 40 rows, first visible row 25 and 10 rows visible, 35 > 30, so the
			// next page loads. A first visible row of 0 never triggers a load, so a short list
			// that fits on one screen does not fetch on its own.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page of subordinates' opportunities when nearing the end of the list
				if (!loading && (firstVisibleItem + visibleItemCount) > (totalItemCount - 10) && (firstVisibleItem != 0) && scopeType == UNDERLINE_SCOPE && opportunityAdapter.getCount() < totalCount) {
					DownloadMoreOpportunityTask downloadMoreOpportunityTask = new DownloadMoreOpportunityTask();
					downloadMoreOpportunityTask.execute();
				}
			}
		});

		// fragmentManager is assigned here, before the title can be tapped, because the scope
		// dialog is shown through it.
		fragmentManager = getFragmentManager();
		// All four fragments go into their containers in a single transaction.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_status_container, statusFragment);
		transcation.replace(R.id.frame_opportunity_container, opportunityFragment);
		transcation.replace(R.id.frame_tips_container, tipsBarFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
	}

	@Override
	public void onBackPressed() {
		if (search) {
			search = false;
			// Filters with status 0 and an empty key, which shows every record again.
			opportunityAdapter.getFilter().filter("0,");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any tips bar left over from a task that ran before the activity was paused.
		tipsBarFragment.hide();
		// Only the own scope reloads on resume, so a subordinate list that has been paged in is
		// kept.
		if (scopeType == MY_SCOPE) {
			if (hasNetWork()) {
				DownloadCRMBaseTask downloadCRMBaseTask = new DownloadCRMBaseTask();
				downloadCRMBaseTask.execute();
			} else {
				ArrayList<OpportunityTO> records = opportunityBiz.getOpportunityFromLocalByCreatorRemoteId(Global.getMine().remoteId);
				opportunityAdapter.setData(records);
			}
			// Filters the data the adapter holds right now by status only. The sync task filters
			// again with the key when it finishes.
			opportunityAdapter.getFilter().filter(currentStatus + ",");
		}
	}

	/**
	 * Runs an incremental sync of the user's records, then returns every record the user created,
	 * read from local storage.
	 */
	final class DownloadCRMBaseTask extends AsyncTask<Void, Void, ArrayList<OpportunityTO>> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			// Preferences are read on the main thread; doInBackground then uses this field.
			prefer = getPrefer();
			tipsBarFragment.show();
		}

		@Override
		protected void onPostExecute(ArrayList<OpportunityTO> result) {
			opportunityFragment.reInitHeader();
			// A null or empty result leaves the current list in place.
			if (result != null && result.size() > 0) {
				opportunityAdapter.setData(result);
				opportunityAdapter.getFilter().filter(currentStatus + "," + currentKey);
			}
			tipsBarFragment.hide();
		}

		@Override
		protected ArrayList<OpportunityTO> doInBackground(Void... params) {
			// Defaults to 0 when no download time has been stored yet.
			long lastDownloadTime = prefer.getLong("prefer_last_download_crm_time", 0L);
			ArrayList<OpportunityTO> result = null;
			try {
				ResponseSimpleResultTO response = opportunityBiz.downloadSimpleCRM(Global.getToken(), lastDownloadTime);
				if (response != null) {
					if (response.code == 1) {
						Editor editor = prefer.edit();
						// The server's system time is saved only on success and is sent as the
						// starting point of the next sync.
						editor.putLong("prefer_last_download_crm_time", response.responseSysTime);
						editor.commit();
					} else if (response.code == -100) {
						// token expired: log in again with the stored credentials and retry
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							// Retries once with the new token; the token and sync time are saved
							// only if the retry returns code 1.
							response = opportunityBiz.downloadSimpleCRM(loginResult.token, lastDownloadTime);
							if (response != null) {
								if (response.code == 1) {
									Editor editor = prefer.edit();
									editor.putString("prefer_token", loginResult.token);
									editor.putLong("prefer_last_download_crm_time", response.responseSysTime);
									editor.commit();
								}
							}
						}
					}
				}
				// Reads local storage whether or not the download worked, so stored records still
				// show. result stays null only when an exception is thrown.
				result = opportunityBiz.getOpportunityFromLocalByCreatorRemoteId(Global.getMine().remoteId);
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

	}

	/**
	 * Downloads one page of subordinates' records for one status and appends it to the list.
	 */
	class DownloadMoreOpportunityTask extends AsyncTask<Long, Void, ResponseListResultTO<OpportunityTO>> {
		private long page;
		private long status;

		@Override
		protected void onPreExecute() {
			loading = true;
			// Copies the page and status on the main thread. doInBackground uses these copies, and
			// onPostExecute compares them to the current values to drop answers that are out of
			// date.
			page = currentPage;
			status = currentStatus;
			tipsBarFragment.show();
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<OpportunityTO> result) {
			tipsBarFragment.hide();
			opportunityFragment.reInitHeader();
			// The page counter advances only after a successful response for the page and status
			// that are still current, so the next fetch asks for the following page; status
			// changes, scope changes and refreshes reset it to 1.
			if (result != null && result.code == 1 && page == currentPage && status == currentStatus && scopeType == UNDERLINE_SCOPE) {
				// Example: page 1 for status 5 comes back after the user has tapped status 7, so
				// status != currentStatus and nothing is appended. A matching answer appends its
				// rows and moves currentPage to 2.
				currentPage++;
				opportunityAdapter.addAll(result.list);
				totalCount = result.totalCount;
			}
			// Cleared whether or not the fetch worked, so a later scroll can try again.
			loading = false;
			// Filters again so that the active key also applies to rows that were just appended.
			opportunityAdapter.getFilter().filter(currentStatus + "," + currentKey);
		}

		@Override
		protected ResponseListResultTO<OpportunityTO> doInBackground(Long... params) {
			ResponseListResultTO<OpportunityTO> response = null;
			try {
				// The execute parameters are unused; the copied page and status are sent.
				response = opportunityBiz.downloadUnderlineOpportunitys(Global.getToken(), status, page);
				if (response != null) {
					if (response.code == -100) {
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = opportunityBiz.downloadUnderlineOpportunitys(loginResult.token, status, page);
							// Here the new token is saved whatever the code of the retried
							// response.
							Editor editor = prefer.edit();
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
	}

	/**
	 * Refreshes the statuses from the server, then rebuilds the local list with "All" in front.
	 */
	final class DownloadStatusTask extends AsyncTask<Void, Void, ArrayList<TitleTO>> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
		}

		@Override
		protected void onPostExecute(ArrayList<TitleTO> result) {
			// When the result is null or empty, the status list already shown is kept.
			statusFragment.reInitHeader();
			if (result != null && result.size() > 0) {
				statusAdapter.setData(result);
			}
		}

		@Override
		protected ArrayList<TitleTO> doInBackground(Void... params) {
			ArrayList<TitleTO> result = null;
			try {
				ResponseListResultTO<TitleTO> response = opportunityBiz.downloadOpportunityStatus(Global.getToken());
				if (response != null) {
					if (response.code == -100) {
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							// Retries with the token that was just stored in Global; the token is
							// saved only if this retry returns code 1.
							response = opportunityBiz.downloadOpportunityStatus(Global.getToken());
							if (response != null) {
								if (response.code == 1) {
									Editor editor = prefer.edit();
									editor.putString("prefer_token", loginResult.token);
									editor.commit();
								}
							}
						}
					}
				}
				// Read from local storage even when the download failed, so a refresh without a
				// network still returns the stored statuses.
				result = opportunityBiz.getStatusNameFromLocal();
				TitleTO to = new TitleTO();
				to.setTitleName(getString(R.string.all));
				to.setVoRemoteId(0);
				result.add(0, to);
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}
	}
}
