/*
 * Shows a paged timeline and lets the user narrow it to one person through a chooser opened from
 * the title. Users in group 0 choose from getAllUserVO, others from getUnderlineAndMine for their
 * own id, with an "all" entry put first. DownloadTimelineTask fetches page 1 and replaces the list
 * on start, refresh and choice; DownloadMoreTimelineTask appends the next page when scrolling
 * nears the end. currentPage, userRemoteId, loading and totalResultCount are shared between the UI
 * callbacks and the tasks, and both tasks log in again and retry once when the server answers
 * -100.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
import com.nordenia.nsuperseller.adapter.TimeLineAdapter;
import com.nordenia.nsuperseller.biz.LogBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.UserScopeChooserDialogFragment;
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.UserVO;

import java.util.ArrayList;

public final class TimeLineActivity extends BaseContentActivity {

	/**
	 * Scope sent with a download: MEMBER_TYPE_ME when the chosen id is the signed-in user's,
	 * MEMBER_TYPE_UNDERLINE for any other non-zero id, and -1 when userRemoteId is 0.
	 */
	public static final int MEMBER_TYPE_ME = 1;
	public static final int MEMBER_TYPE_UNDERLINE = 0;
	private SwipeRefreshListFragment listFragment;
	private NoneBtnNavFragment navFragment;
	private TimeLineAdapter adapter;
	private LogBiz logBiz;
	/**
	 * Page of the last load-more; onPreExecute advances it and failures roll it back, while a
	 * choice or refresh resets it to 1.
	 */
	private long currentPage;
	private long userRemoteId;
	private FragmentManager fragmentManager;
	private boolean loading;
	private String[] userNameArr;
	private ArrayList<UserVO> userList;
	/**
	 * Server total for the current scope; load-more starts only while the adapter holds fewer rows
	 * than this.
	 */
	private int totalResultCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_list);

		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		UserVO currentUser = Global.getMine();
		if (currentUser.group == 0) {
			userList = userBiz.getAllUserVO();
		} else {
			userList = userBiz.getUnderlineAndMine(Global.getMine().remoteId);
		}
		logBiz = LogBiz.getInstanceLogBiz(ctx);
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.all);
		// Decided before "all" is inserted, so the title is clickable only when at least one real
		// user was loaded.
		if (userList.size() > 0) {
			navFragment.setTitleClickable(true);
		} else {
			navFragment.setTitleClickable(false);
		}
		// 插入首个“全部”
		UserVO user = new UserVO();
		user.nickname = getString(R.string.all);
		// Inserting at index 0 keeps userNameArr and userList aligned, so the chooser's which
		// indexes both.
		userList.add(0, user);
		// 处理用户列表
		int size = userList.size();
		userNameArr = new String[size];
		for (int i = 0; i < size; i++) {
			userNameArr[i] = userList.get(i).getName();
		}
		currentPage = 1;
		navFragment.setOnTitleClickListener(new NoneBtnNavFragment.OnTitleClickListener() {
			@Override
			public void onClick(View root, View v) {
				// 打开选择器
				UserScopeChooserDialogFragment userScopeChooserDialogFragment = new UserScopeChooserDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putStringArray("extra_user_name_arr", userNameArr);
				userScopeChooserDialogFragment.setArguments(bundle);
				// Picking entry which sets the title, empties the list, resets paging and, if
				// there is a network, loads page 1 for that entry's remoteId.
				userScopeChooserDialogFragment.setOnDialogItemClickListener(new UserScopeChooserDialogFragment.OnDialogItemClickListener() {

					@Override
					public void onItemClick(DialogInterface dialog, int which) {
						// 点击后更新ui
						navFragment.setTitle(userNameArr[which]);
						// 清空原本的内容
						adapter.clear();
						// 重置翻页
						currentPage = 1;
						// 设置新的userRemoteId
						userRemoteId = userList.get(which).remoteId;
						// 开始请求
						if (hasNetWork()) {
							DownloadTimelineTask downloadTimelineTask = new DownloadTimelineTask();
							downloadTimelineTask.execute();
						}
					}
				});
				userScopeChooserDialogFragment.show(fragmentManager, "USER_SCOPE");
			}
		});

		// The screen width in pixels is passed to the adapter along with the rows.
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		ArrayList<LogTO> records = new ArrayList<LogTO>();
		adapter = new TimeLineAdapter(ctx, R.layout.list_item_of_time_line, records, displayPoint.x);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setDividerHeight(0);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {

			@Override
			public void onListItemClick(int position) {
				// Position 1 maps to adapter entry 0, since the list position runs one ahead.
				long companyRemoteId = adapter.getCompanyRemoteId(position - 1);
				Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.MAIN");
				// CLEAR_TOP lets an existing company screen further down the task's activity stack
				// be brought back instead of another being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("extra_company_remote_id", companyRemoteId);
				startActivity(intent);
			}
		});
		listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {

			@Override
			public void onRefresh(View v) {
				// A pull refresh starts paging again from page 1 and replaces the list.
				currentPage = 1;
				DownloadTimelineTask downloadTimelineTask = new DownloadTimelineTask();
				downloadTimelineTask.execute();
			}
		});
		listFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 触底时拉取更多内容, 需要是当前列表有内容，并且是一屏显示不完时
				if (!loading && (firstVisibleItem + visibleItemCount) > (totalItemCount - 10) && firstVisibleItem != 0) {
					// Example: first visible 15, 8 visible and 30 loaded give 23 > 20, so a load
					// starts if totalResultCount exceeds the adapter's count; firstVisibleItem 0
					// blocks it while the list has not been scrolled.
					if (totalResultCount > adapter.getCount()) {
						DownloadMoreTimelineTask downloadMoreTimelineTask = new DownloadMoreTimelineTask();
						downloadMoreTimelineTask.execute();
					}
				}
			}
		});
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
		// Without a network the list stays empty until a refresh or a choice.
		if (hasNetWork()) {
			DownloadTimelineTask downloadTimelineTask = new DownloadTimelineTask();
			downloadTimelineTask.execute();
		}
	}

	@Override
	protected void findAndInitViews() {
	}

	final class DownloadTimelineTask extends AsyncTask<Void, Void, ResponseListResultTO<LogTO>> {
		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Void... params) {
			ResponseListResultTO<LogTO> response = null;
			try {
				int scope = -1;
				// 获取模式
				if (userRemoteId != 0l) {
					if (userRemoteId == Global.getMine().remoteId) {
						scope = TimeLineActivity.MEMBER_TYPE_ME;
					} else {
						scope = TimeLineActivity.MEMBER_TYPE_UNDERLINE;
					}
				}
				// Always page 1, because every caller of this task replaces the whole list.
				response = logBiz.downloadTimeline(Global.getToken(), scope, userRemoteId, 1);
				if (response != null) {
					// On -100 the stored credentials log in again; on success the new token and
					// user are set globally, page 1 is fetched again and the token is saved.
					if (response.code == -100) {
						// token无效，重新获取
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = logBiz.downloadTimeline(Global.getToken(), scope, userRemoteId, 1);
							// save token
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
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			// Called whether or not the download succeeded.
			listFragment.reInitHeader();
			if (result != null) {
				if (result.list != null) {
					// The list and total change only when a list arrived; a null result keeps the
					// current rows.
					adapter.setData(result.list);
					totalResultCount = result.totalCount;
				}
			}
		}
	}

	/**
	 * Fetches page currentPage and appends it; loading keeps onScroll from stacking a second
	 * request while this one runs.
	 */
	class DownloadMoreTimelineTask extends AsyncTask<Long, Void, ResponseListResultTO<LogTO>> {

		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null;
			try {
				int scope = -1;
				// 获取模式
				if (userRemoteId != 0l) {
					if (userRemoteId == Global.getMine().remoteId) {
						scope = TimeLineActivity.MEMBER_TYPE_ME;
					} else {
						scope = TimeLineActivity.MEMBER_TYPE_UNDERLINE;
					}
				}
				response = logBiz.downloadTimeline(Global.getToken(), scope, userRemoteId, currentPage);
				// A null answer or one that is neither success nor -100 rolls the page back, e.g.
				// 2 back to 1, so the next scroll asks for the same page again.
				if (response == null || (response.code != 1 && response.code != -100)) {
					currentPage--;
				}
				if (response != null) {
					if (response.code == -100) {
						// token无效，重新获取
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = logBiz.downloadTimeline(Global.getToken(), scope, userRemoteId, currentPage);
							// After a re-login the retry must succeed outright, otherwise the page
							// is rolled back.
							if (response == null || response.code != 1) {
								currentPage--;
							}
							// save token
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.commit();
						}
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
				// An exception also rolls the page back so the page is requested again.
				currentPage--;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
			// Advanced on the UI thread before doInBackground reads it, so after page 1 the
			// request asks for page 2.
			currentPage++;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			if (result != null) {
				if (result.code == 1) {
					// Rows are appended to those already shown, and the total is refreshed for the
					// next scroll check.
					adapter.addAll(result.list);
					totalResultCount = result.totalCount;
				}
			}
			// Cleared on every outcome so a later scroll can try again.
			loading = false;
		}

	}
}
