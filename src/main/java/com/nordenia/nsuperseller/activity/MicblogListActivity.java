/*
 * Shows a paged list of micro-blog posts fetched from the server one page at a time, or the
 * locally stored posts when there is no network at start. currentPage, totalCount and loading are
 * shared between the UI callbacks and DownloadMoreMicblogTask. The task fetches currentPage and
 * advances it on success, and its onPostExecute appends the rows and records totalCount.
 * Pull-to-refresh resets to page 1 and clears the rows. Scrolling near the end fetches the next
 * page while fewer rows than totalCount are shown. A -100 reply triggers a login with the stored
 * credentials and one retry.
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
import android.widget.AbsListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.PopularOneAdapter;
import com.nordenia.nsuperseller.biz.MicblogBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.MicblogTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;

public final class MicblogListActivity extends BaseContentActivity {
	private TipsBarFragment tipsBarFragment;
	private SwipeRefreshListFragment listFragment;
	private PopularOneAdapter<MicblogTO> adapter;
	private FragmentManager fragmentManager;
	private MicblogBiz micblogBiz;
	/**
	 * Next page to request, starting at 1; it is incremented on the background thread only after a
	 * code 1 reply.
	 */
	private long currentPage;
	/**
	 * Total reported by the server; it is zero until the first successful page and is compared
	 * with the adapter's row count to stop paging.
	 */
	private int totalCount;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; refresh and scroll loads check it so two
	 * downloads do not overlap.
	 */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_micblog_list);

		micblogBiz = MicblogBiz.getInstanceMicblogBiz(ctx);

		tipsBarFragment = new TipsBarFragment();

		OneIBtnNavFragment navFragment = new OneIBtnNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.micblog);
		navFragment
				.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
					@Override
					public void onClick(View root, View v) {
						Intent intent = new Intent("com.nordenia.nsuperseller.MICBLOG.EDIT");
						startActivity(intent);
					}
				});

		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		// The display width in pixels is handed to the adapter.
		display.getSize(displayPoint);

		ArrayList<MicblogTO> records = new ArrayList<MicblogTO>();
		adapter = new PopularOneAdapter<MicblogTO>(ctx,
				R.layout.list_item_of_popular_one, records, "yyyy-MM-dd HH:mm",
				displayPoint.x, false);

		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment
				.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
					@Override
					public void onListItemClick(int position) {
						long micblogRemoteId = adapter
								.getItemRemoteId(position - 1);
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.MICBLOG.DETAIL");
						intent.putExtra("extra_micblog_remote_id",
								micblogRemoteId);
						startActivity(intent);
					}
				});
		listFragment
				.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {
					@Override
					public void onRefresh(View v) {
						// A refresh during a running load is ignored, so currentPage and the rows
						// are not reset under a task that is still using them.
						if (loading) {
							return;
						}
						currentPage = 1;

						adapter.clear();

						DownloadMoreMicblogTask downloadTask = new DownloadMoreMicblogTask();
						downloadTask.execute();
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
						// Load the next page when the end of the list is near
						if (!loading && firstVisibleItem + visibleItemCount > totalItemCount - 2) {
                            // firstVisibleItem 0 means the list sits at its top, so no page is
                            // fetched then. Once the row count reaches totalCount, paging stops.
                            if (firstVisibleItem != 0
                                    && adapter.getCount() < totalCount) {
                                DownloadMoreMicblogTask downloadMoreMicblogTask = new DownloadMoreMicblogTask();
                                downloadMoreMicblogTask.execute();
                            }
                        }
					}
				});

		// The configured fragments above replace the ones a recreated activity restores.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager
				.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		// add, not replace: the tips bar sits in the same container on top of the list.
		transcation.add(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();

		// The first load always starts from page 1 on an empty adapter.
		currentPage = 1;

		adapter.clear();

		if (hasNetWork()) {
			DownloadMoreMicblogTask downloadTask = new DownloadMoreMicblogTask();
			downloadTask.execute();
		} else {
			// Offline, the locally stored posts are shown. totalCount stays 0, so the scroll check
			// never fetches more pages.
			records = micblogBiz.getMicBlogsFromLocal();
			adapter.setData(records);
		}

	}

	@Override
	protected void findAndInitViews() {
	}

	class DownloadMoreMicblogTask extends
			AsyncTask<Long, Void, ResponseListResultTO<MicblogTO>> {
		@Override
		protected ResponseListResultTO<MicblogTO> doInBackground(Long... params) {
			ResponseListResultTO<MicblogTO> response = null;
			try {
				// The params are not read; the page comes from the shared currentPage field.
				response = micblogBiz.downloadMoreMicblog(Global.getToken(),
						currentPage);
				if (response != null) {
					if (response.code == 1) {
						// Only a success advances the page, so a failed fetch is retried for the
						// same page next time.
						currentPage++;
					} else if (response.code == -100) {
						// Token expired: log in again with the saved credentials and retry
						SharedPreferences prefer = MicblogListActivity.this
								.getPrefer();
						String username = prefer.getString(
								"prefer_username", "");
						String password = prefer.getString(
								"prefer_password", "");
						String compenyCD = prefer.getString(
								"prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username,
								password, compenyCD);

						// The retry and the token save happen only after a successful login;
						// otherwise the -100 reply is returned and adds no rows.
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = micblogBiz.downloadMoreMicblog(
									loginResult.token, currentPage);
							if (response != null && response.code == 1) {
								currentPage++;
							}

							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token",
									loginResult.token);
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
		protected void onPostExecute(ResponseListResultTO<MicblogTO> result) {
			if (result != null) {
				if (result.code == 1) {
					// Rows are appended; refresh and onCreate clear the adapter beforehand, so
					// page 1 rebuilds the list from empty.
					adapter.addAll(result.list);
					totalCount = result.totalCount;
				}
			}
			// Whatever the result, loading is cleared, the list header is reset and the tips bar
			// is hidden so the next load can start.
			loading = false;
			listFragment.reInitHeader();
			tipsBarFragment.hide();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so loading is true from here until
			// onPostExecute.
			tipsBarFragment.show();
			loading = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The tips bar is hidden on every resume, including a return from the edit or detail
		// screen.
		tipsBarFragment.hide();
	}
}
