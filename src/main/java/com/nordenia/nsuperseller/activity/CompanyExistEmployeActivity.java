/*
 * Shows a company's employees as a paged, pull-to-refresh list with an A-to-Z jump bar and a
 * drop-down of add actions. onCreate reads the company from the intent extra, builds the title and
 * list fragments and wires their listeners. onResume then reloads page 1 from the server when a
 * network is present, or fills the list from local storage when it is not.
 * DownloadMoreExistEmployeTask fetches one page per run and shares the currentPage, loading and
 * totalCount fields with the scroll listener. If the server answers -100, the task logs in again
 * with the stored credentials and retries the page.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.SimpleCallableTextTitleAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.CallableTitleTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.CompanyVO;

import java.util.ArrayList;

public final class CompanyExistEmployeActivity extends BaseContentActivity {

	/**
	 * Read in onCreate from the company remote id extra; its remoteId and creatorRemoteId drive
	 * the popup intents, the add-icon check and every download.
	 */
	private CompanyVO companyVO;

	private EmployeBiz employeBiz;

	private FragmentManager fragmentManager;
	private SwipeRefreshListFragment listFragment;
	private OneIBtnNavFragment navFragment;
	private SimpleCallableTextTitleAdapter adapter;

	private TextView overlayTV;
	private LinearLayout letterLinear;

	/**
	 * Holds 27 entries, "#" at index 0 and then a to z, matching the 27 equal slices the touch
	 * listener divides the bar into.
	 */
	private String[] letterArr = { "#", "a", "b", "c", "d", "e", "f", "g",
			"h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
			"u", "v", "w", "x", "y", "z" };

	/**
	 * Drop-down holding the edit, contact and import buttons; the nav button toggles it and the
	 * back key dismisses it first.
	 */
	private PopupWindow addPop;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so the scroll
	 * listener starts no second page load while one is running.
	 */
	private boolean loading;

	/**
	 * Next page to request; reset to 1 before a full reload and advanced only when a page comes
	 * back with code 1.
	 */
	private long currentPage;
	/**
	 * Server-reported total from the last successful page; it stays 0 until then, so scrolling
	 * cannot trigger a load before the first page arrives.
	 */
	private int totalCount;

	@Override
	protected void findAndInitViews() {
		letterLinear = (LinearLayout) findViewById(R.id.linear_letter);
		overlayTV = (TextView) findViewById(R.id.tv_overlay);

		/*
		 * 当触摸字母的时候显示一个提示；移走后马上消失，并且在ListView上实现scoll滚动到对应的letter的位置item
		 */
		letterLinear.setOnTouchListener(new View.OnTouchListener() {

			// Keeps its starting value, so during a move every letter except the first one scrolls
			// the list.
			String tempText = letterArr[0];

			// Maps the touch Y to a letter by taking 12 px off the bar height and splitting the
			// rest into 27 slices; for a 552 px bar each slice is 20 px, so y = 105 gives index 5,
			// the letter e. Indexes outside 0..26 are clamped. Returning true consumes the
			// gesture, so the view keeps receiving the move and up events that follow the down.
			public boolean onTouch(View v, MotionEvent event) {

				// 得到linearlayout的高度
				final int lH = v.getHeight() - 12;
				// 每一个字母所占的高度
				final int perH = lH / 27;
				// 返回移动的Y坐标.按到Y坐标转换为对应下标
				int index = (int) (event.getY() / perH);
				boolean isMove = false;
				if (index > 26) {
					index = 26;
				}
				// 手指移到字母栏上方时取第一个字母
				if (index < 0) {
					index = 0;
				}
				// 根据不同的触摸动作来作出不同的反映
				switch (event.getAction()) {
				// 按下事件
				case MotionEvent.ACTION_DOWN:
					String s = letterArr[index];
					overlayTV.setText(letterArr[index]);
					overlayTV.setVisibility(View.VISIBLE);
					break;
				// 抬起事件
				case MotionEvent.ACTION_UP:

					// On lift the overlay is hidden and the list jumps to the first adapter row
					// whose name starts with the letter still shown in the overlay; -1 means no
					// such row, and the list stays where it is.
					overlayTV.setVisibility(View.GONE);
					if (!isMove) {
						int position = adapter
								.getIndexByFirstLetter(overlayTV.getText()
										.toString());
						if (position != -1) {
							// Selects the row one before the adapter index that the letter lookup
							// returned.
							listFragment.setSelection(position - 1);
						}
					}
					break;
				// 移动事件
				case MotionEvent.ACTION_MOVE:
					// The overlay follows the finger, and the list scrolls live to each letter
					// passed over.
					overlayTV.setText(letterArr[index]);
					if (!tempText.equalsIgnoreCase(letterArr[index])) {
						s = letterArr[index];
						int position = adapter
								.getIndexByFirstLetter(letterArr[index]);
						if (position != -1) {
							listFragment.setSelection(position - 1);
						}
					}
					break;
				}
				return true;

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employe_list);

		// Defaults to 0 when the extra is absent.
		long companyRemoteId = getIntent().getLongExtra(
				"extra_company_remote_id", 0);
		CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
		companyVO = companyBiz.getCompanyByRemoteId(companyRemoteId);
		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);

		// 下拉菜单
		LinearLayout popupRoot = (LinearLayout) LayoutInflater.from(ctx)
				.inflate(R.layout.popup_of_company_add_employ, null);
		// Full-width popup sized to its content; the nav button shows it below the title bar's
		// root view.
		addPop = new PopupWindow(popupRoot, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		Button addLogBtn = (Button) popupRoot.findViewById(R.id.btn_edit);
		addLogBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPop.dismiss();
				Intent intent = new Intent(
						"com.nordenia.nsuperseller.EMPLOYE.EDIT");
				intent.putExtra("extra_company_remote_id",
						companyVO.remoteId);
				startActivity(intent);
			}

		});

		Button addOpportunityBtn = (Button) popupRoot
				.findViewById(R.id.btn_contact);
		addOpportunityBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPop.dismiss();
				Intent intent = new Intent("com.nordenia.nsuperseller.CONTACT.SYS");
				intent.putExtra("extra_company_remote_id",
						companyVO.remoteId);
				startActivity(intent);
			}

		});

		// 从没有归属的联系人中导入
		Button importBtn = (Button) popupRoot.findViewById(R.id.btn_import);
		importBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPop.dismiss();
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.LIST.NO.OWNER");
				intent.putExtra("extra_company_remote_id", companyVO.remoteId);
				startActivity(intent);
			}

		});

		// 初始化标题栏
		navFragment = new OneIBtnNavFragment();
		navFragment.setTitle(R.string.contact);

		// Only the company's creator gets the add icon on the nav button.
		if (companyVO.creatorRemoteId == Global.getMine().remoteId) {
			navFragment.setOpIBtnImage(R.drawable.simple_add);
		}

		navFragment.setTitle(R.string.contact);

		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {

			@Override
			public void onClick(View root, View v) {
				// The add popup opens or closes only when a network is present; otherwise a toast
				// is shown.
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

		// 初始化列表
		ArrayList<CallableTitleTO> records = new ArrayList<CallableTitleTO>();
		adapter = new SimpleCallableTextTitleAdapter(ctx,
				R.layout.list_item_of_simple_callable_text, records);

		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment
				.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {

					@Override
					public void onListItemClick(int position) {
						// Fragment positions are one ahead of adapter indexes, so position 1 opens
						// adapter item 0; the employee's remote id and the item's first extra data
						// go to the detail screen.
						CallableTitleTO to = adapter.getItem(position - 1);
						Intent intent = new Intent(
								"com.nordenia.nsuperseller.EMPLOYE.MAIN");
						intent.putExtra("extra_employe_remote_id",
								to.getVoRemoteId());
						intent.putExtra("extra_company_name",
								to.getOtherDataOne());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);// 跳转到联系人详细信息页面
					}

				});

		listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {

			@Override
			public void onRefresh(View v) {

				// A pull-to-refresh restarts from page 1 with an empty adapter, and the task
				// appends pages as they arrive.
				currentPage = 1;
				adapter.clear();

				DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
				downloadMoreExistEmployeTask.execute();
			}

		});

		listFragment.setOnListScrollListener(new SwipeRefreshListFragment.OnListScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads the next page only when no load is running, the last visible row is within
				// 10 of the end and the list is not at its top; for example, first 15 and 8
				// visible of 30 gives 23 > 20. The adapter must also hold fewer rows than the
				// server total.
				if ((!loading && (firstVisibleItem + visibleItemCount > totalItemCount - 10))
						&& firstVisibleItem != 0) {
					if (adapter.getCount() < totalCount) {
						DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
						downloadMoreExistEmployeTask.execute();
					}
				}
			}
		});

		// The configured fragments above replace the ones a recreated activity restores.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
	}

	@Override
	public void onBackPressed() {
		if (addPop.isShowing()) {
			addPop.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With a network each resume reloads from page 1; without one the list is filled from this
		// company's locally stored employees.
		if (hasNetWork()) {

			currentPage = 1;
			adapter.clear();

			DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
			downloadMoreExistEmployeTask.execute();
		} else {
			ArrayList<CallableTitleTO> records = employeBiz
					.getCompanyExistEmployeNameFromLocal(companyVO.remoteId);
			adapter.setData(records);
		}
		// The letter bar shows only past 20 rows. After a network reload the adapter has just been
		// cleared, so the bar is hidden here until onPostExecute sets it again when a page is
		// added.
		if (adapter.getCount() > 20) {
			letterLinear.setVisibility(View.VISIBLE);
		} else {
			letterLinear.setVisibility(View.GONE);
		}
	}

	class DownloadMoreExistEmployeTask extends
			AsyncTask<Long, Void, ResponseListResultTO<CallableTitleTO>> {

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected ResponseListResultTO<CallableTitleTO> doInBackground(
				Long... params) {
			ResponseListResultTO<CallableTitleTO> response = null;
			try {
				// Code 1 means success and moves currentPage on. Code -100 is handled below by
				// logging in with the stored username, password and company code and retrying the
				// same page once.
				response = employeBiz.downloadCompanyExistEmployes(
						Global.getToken(), companyVO, currentPage);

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

						// The new token and user are set globally before the retry, and the token
						// is written to preferences after it; commit writes synchronously on this
						// background thread.
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = employeBiz.downloadCompanyExistEmployes(
								loginResult.token, companyVO, currentPage);
						if (response != null) {
							if (response.code == 1) {
								currentPage++;
							}
						}
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();

					}
				}
			} catch (Exception e) {
				// Any exception is logged and reported, and the page counter stays on the failed page.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			// Returns the retried response after a re-login, or the first one otherwise;
			// onPostExecute uses it only when its code is 1.
			return response;
		}

		@Override
		protected void onPostExecute(
				ResponseListResultTO<CallableTitleTO> result) {
			// Called on every completion, successful or not.
			listFragment.reInitHeader();
			if (result != null) {
				if (result.code == 1) {

					adapter.addAll(result.list);
					letterLinear.setVisibility(adapter.getCount() > 20 ? View.VISIBLE : View.GONE);
					// Each successful page replaces totalCount, and that value bounds later scroll
					// loads.
					totalCount = result.totalCount;
				}
			}
			loading = false;
		}
	}

}
