/*
 * Browses a server-side tree of shared files and folders, one folder at a time. stack holds the
 * ids of the open folders, with the current one at index 0 and the root id 0 at the bottom.
 * Opening a folder pushes its id, and back pops it and reloads the parent from the local copy kept
 * by DataBiz. DownloadDataTask fetches a folder's listing from the server and retries once after a
 * fresh login when the token has expired, while the search box filters the adapter in place.
 * Tapping a file opens the detail screen with a folder path derived from stack.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.DataAdapter;
import com.nordenia.nsuperseller.biz.DataBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.SearchNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.DataTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;
import java.util.Collections;

public final class DataListActivity extends BaseContentActivity {
	private FragmentManager fragmentManager;
	private ArrayList<Long> stack;
	private SwipeRefreshListFragment listFragment;
	private TipsBarFragment tipsBarFragment;
	private DataBiz dataBiz;
	private DataAdapter adapter;
	/**
	 * True while a search key is entered; back then clears the filter instead of leaving the
	 * folder.
	 */
	private boolean search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		stack = new ArrayList<Long>();
		dataBiz = DataBiz.getInstance(ctx);
		tipsBarFragment = new TipsBarFragment();

		SearchNavFragment navFragment = new SearchNavFragment();
		navFragment.setTitle(R.string.data);
		navFragment
				.setOnBackPressListener(new SearchNavFragment.OnBackPressListener() {
					@Override
					public void onBackPress() {
						// Same order as onBackPressed: clear an active filter first, then pop one
						// folder. Popping the root empties the stack and closes the screen.
						if (search) {
							search = false;
							adapter.getFilter().filter("");
						} else if (stack.size() > 0) {
							stack.remove(0);
							if (stack.size() > 0) {
								Long remoteId = stack.get(0);
								ArrayList<DataTO> records = dataBiz
										.getDataFromLocal(remoteId);
								adapter.setData(records);
							} else {
								finish();
							}
						} else {
							finish();
						}
					}
				});
		navFragment
				.setOnKeyChangedListener(new SearchNavFragment.OnKeyChangedListener() {
					@Override
					public void onChange(CharSequence key) {
						if (key.length() > 0) {
							search = true;
						} else {
							search = false;
						}
						adapter.getFilter().filter(key);
					}
				});

		ArrayList<DataTO> records = new ArrayList<DataTO>();
		adapter = new DataAdapter(ctx, R.layout.list_item_of_data, records);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);

		listFragment
				.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
					@Override
					public void onListItemClick(int position) {
						// Adapter indexes are one less than the clicked list position.
						DataTO to = adapter.getItem(position - 1);
						if (to.isFolder) {
							// The id is pushed before loading, so back returns to the parent even
							// if the download fails.
							stack.add(0, to.remoteId);
							if (hasNetWork()) {
								DownloadDataTask downloadDataTask = new DownloadDataTask();
								downloadDataTask.execute(new Long[] { to.remoteId });
							} else {
								ArrayList<DataTO> records = dataBiz
										.getDataFromLocal(to.remoteId);
								adapter.setData(records);
							}
						} else {
							// The path runs from the root down and skips the root id 0. A stack of
							// [7, 3, 0] is copied, reversed to [0, 3, 7] and gives "/3/7", which
							// DataDetailActivity inserts after its data directory.
							StringBuilder folderBuilder = new StringBuilder();
							ArrayList<Long> path = (ArrayList<Long>) stack
									.clone();
							Collections.reverse(path);
							for (Long folder : path) {
								if (folder != 0)
									folderBuilder.append("/").append(folder);
							}
							Intent intent = new Intent(
									"com.nordenia.nsuperseller.DATA.DETAIL");
							intent.putExtra("extra_data_to", to);
							intent.putExtra("extra_folder",
									folderBuilder.toString());
							startActivity(intent);
						}
					}
				});
		listFragment
				.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
					@Override
					public void onRefresh(View v) {
						DownloadDataTask downloadDataTask = new DownloadDataTask();
						// Refresh reloads the current folder, or the root when the stack is empty.
						downloadDataTask.execute(new Long[] { stack.isEmpty() ? 0l
								: stack.get(0) });
					}
				});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		// The tips bar is added over the list in the same container.
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();

		// The root id is pushed before the first load, so stack is never empty while the root
		// listing is shown.
		stack.add(0, 0l);

		if (hasNetWork()) {
			DownloadDataTask downloadDataTask = new DownloadDataTask();
			downloadDataTask.execute(new Long[] { 0l });
		} else {
			records = dataBiz.getDataFromLocal(0l);
			adapter.setData(records);
		}
	}

	@Override
	protected void findAndInitViews() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		tipsBarFragment.hide();
	}

	@Override
	public void onBackPressed() {
		if (search) {
			search = false;
			adapter.getFilter().filter("");
		} else if (stack.size() > 0) {
			stack.remove(0);
			if (stack.size() > 0) {
				Long remoteId = stack.get(0);
				ArrayList<DataTO> records = dataBiz.getDataFromLocal(remoteId);
				adapter.setData(records);
			} else {
				finish();
			}
		} else {
			// Reached only when the stack is already empty.
			super.onBackPressed();
		}
	}

	final class DownloadDataTask extends
			AsyncTask<Long, Void, ResponseListResultTO<DataTO>> {
		private SharedPreferences prefer;

		@Override
		protected void onPreExecute() {
			// Preferences are read on the UI thread before the background work starts.
			prefer = getPrefer();
			tipsBarFragment.show();
		}

		@Override
		protected ResponseListResultTO<DataTO> doInBackground(Long... params) {
			ResponseListResultTO<DataTO> response = null;
			try {
				response = dataBiz.downloadData(Global.getToken(), params[0]);
				if (response != null) {
					// -100 means an expired token. The task logs in again with the saved
					// credentials, retries the download once with the new token and persists that
					// token. If login fails, the -100 response is returned as is.
					if (response.code == -100) {
						String username = prefer.getString("prefer_username",
								"");
						String password = prefer.getString("prefer_password",
								"");
						String compenyCD = prefer.getString(
								"prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username,
								password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = dataBiz.downloadData(Global.getToken(),
									params[0]);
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
		protected void onPostExecute(ResponseListResultTO<DataTO> result) {
			// The header and tips bar are reset on every outcome. The list is replaced only on
			// code 1, so a failed load keeps the previous contents on screen.
			listFragment.reInitHeader();
			tipsBarFragment.hide();
			if (result != null) {
				if (result.code == 1) {
					adapter.setData(result.list);
				}
			}
		}
	}
}
