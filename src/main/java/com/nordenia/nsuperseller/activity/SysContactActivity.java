/*
 * Lists the device's system contacts as a checkable list with a jump strip of section letters, and
 * uploads the checked ones as employees of a company. Contacts are reloaded from EmployeBiz on
 * each resume, a tap on a row toggles its check, and a touch on the strip picks one of 27 letters
 * and scrolls to the first row starting with it. The confirm button passes the checked entries to
 * SaveEmployTask, which submits them one by one in the background and retries after a fresh login
 * when the server answers -100.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.CheckableTextTitleListAdapter;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.AlertMsgDialogFragment;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.EmployeVO;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class SysContactActivity extends BaseContentActivity {

	private EmployeBiz employeBiz;
	private SwipeRefreshListFragment listFragment;
	private OneBtnNavFragment navFragment;
	private TipsBarFragment tipsBarFragment;
	private CheckableTextTitleListAdapter<TitleTO> adapter;
	private FragmentManager fragmentManager;
	private LinearLayout letterLinear;
	private TextView overlayTV;
	private boolean loading;
	/**
	 * Read from the launching intent and 0 when the extra is absent; the company id is stamped on
	 * every submitted employee and the opportunity id is passed with every submission.
	 */
	private long companyRemoteId;
	private long opportunityRemoteId;
	/**
	 * Index 0 is "#" and 1 to 26 are a to z, which is why a touch index is clamped to 0..26.
	 */
	private String[] letterArr = new String[]{"#" , "a" , "b" , "c" , "d" , "e" , "f" , "g" , "h" , "i" , "j" , "k" , "l" , "m" , "n" , "o" , "p" , "q" , "r" , "s" , "t" , "u" , "v" , "w" , "x" , "y" , "z"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employe_list);

		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		Intent intent = getIntent();
		companyRemoteId = intent.getLongExtra("extra_company_remote_id", 0);
		opportunityRemoteId = intent.getLongExtra("extra_opportunity_remote_id", 0);

		tipsBarFragment = new TipsBarFragment();

		navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.confirm);
		navFragment.setTitle(R.string.contact);
		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {

			@Override
			public void onClick() {
				// Only checked rows are submitted; with nothing checked the loop never runs, the
				// task returns null and the save error toast is shown.
				ArrayList<TitleTO> choosed = adapter.getChoosed();
				SaveEmployTask saveTask = new SaveEmployTask();
				saveTask.execute(choosed);
			}

		});

		// 初始化adapter
		ArrayList<TitleTO> records = new ArrayList<TitleTO>();
		adapter = new CheckableTextTitleListAdapter<TitleTO>(ctx, R.layout.list_item_of_checkable_text, records);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {

			@Override
			public void onListItemClick(int position) {
				// The list position runs one ahead of the adapter index, so row 1 toggles adapter
				// entry 0.
				adapter.changChoose(position - 1);
			}

		});

		// On recreation the configured fragments replace the restored ones, which lack the
		// listeners and the adapter.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		// Added rather than replaced so the tips bar sits alongside the list in the same
		// container.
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
				boolean isMove = false;
				String tempText = letterArr[0];
				// the 27 letters share the strip height; map the touch point to a letter
				int height = v.getHeight() - 12;
				// Example: a 552 px strip gives 540 / 27 = 20 px per letter, so y = 45 gives index
				// 2, "b"; touches beyond either end are clamped to "#" or "z".
				int per = height / 27;
				int index = (int) (event.getY() / per);
				if (index > 26) {
					index = 26;
				}
				if (index < 0) {
					index = 0;
				}
				switch (event.getAction()) {
					// Down only shows the overlay; scrolling happens on move and on release.
					case MotionEvent.ACTION_DOWN:
						String s = letterArr[index];
						overlayTV.setText(letterArr[index]);
						overlayTV.setVisibility(View.VISIBLE);
						break;

					case MotionEvent.ACTION_MOVE:
						overlayTV.setText(letterArr[index]);
						// Moving onto a letter other than "#" scrolls to the first row whose title
						// starts with it; -1 means no such row and the list stays where it is.
						if (!tempText.equalsIgnoreCase(letterArr[index])) {
							s = letterArr[index];
							int position = adapter.getIndexByFirstLetter(letterArr[index]);
							if (position != -1) {
								listFragment.setSelection(position);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						overlayTV.setVisibility(View.GONE);

						if (!isMove) {
							// Release jumps to whichever letter the overlay last showed, then the
							// overlay is already hidden.
							int position = adapter.getIndexByFirstLetter(overlayTV.getText().toString());
							if (position != -1) {
								listFragment.setSelection(position);
							}
						}
						break;
				}

				// Returning true keeps the strip receiving the rest of the gesture.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		tipsBarFragment.hide();
		// Reloaded on every resume, so the list reflects the contacts as they are when the screen
		// returns.
		ArrayList<TitleTO> records = employeBiz.getSysContacts();
		adapter.setData(records);
	}

	/**
	 * Submits the checked contacts in order and reports failures through errorMsg; onPreExecute
	 * must run first because it supplies prefer and resets errorMsg.
	 */
	class SaveEmployTask extends AsyncTask<ArrayList<TitleTO>, Void, ResponseSimpleResultTO> {
		private String errorMsg;
		private SharedPreferences prefer;

		@Override
		protected ResponseSimpleResultTO doInBackground(ArrayList<TitleTO>... params) {
			ResponseSimpleResultTO response = null;
			try {
				// Read once before the loop, so a re-login inside the loop does not change the
				// owner id of later employees.
				long userRemoteId = Global.getMine().remoteId;
				for (TitleTO to : params[0]) {
					EmployeVO employeVO = employeBiz.createEmploye(to, userRemoteId);
					employeVO.companyRemoteId = companyRemoteId;
					response = employeBiz.submitEmploye(Global.getToken(), employeVO, opportunityRemoteId);
					if (response != null) {
						// -100 is treated as a rejected token: the stored username, password and
						// company code log in again, and on success the new token and user are set
						// globally, the same employee is resubmitted and the token is saved.
						if (response.code == -100) {
							String username = prefer.getString("prefer_username", "");
							String password = prefer.getString("prefer_password", "");
							String compenyCD = prefer.getString("prefer_company_code", "");
							UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
							LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
							if (loginResult.code == 1) {
								Global.setToken(loginResult.token);
								Global.setMine(loginResult.user);
								response = employeBiz.submitEmploye(Global.getToken(), employeVO, opportunityRemoteId);
								// save token
								SharedPreferences.Editor editor = prefer.edit();
								editor.putString("prefer_token", loginResult.token);
								editor.commit();
							}
							// Skips the failure check below, so a resubmitted or still rejected
							// employee adds nothing to errorMsg.
							continue;
						}
						if (response.code != 1) {
							// Collects one "name: message" line per rejected employee.
							errorMsg += employeVO.name + ": " + response.msg + "\n";
						}
					}
				}

			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			// Only the last submission's response is returned; earlier outcomes survive only in
			// errorMsg.
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			tipsBarFragment.hide();
			if (result != null) {
				// The screen closes only when the last answer has code 1 and no failure line was
				// collected; any other non-null result opens the alert only if errorMsg holds
				// text.
				if (result.code == 1 && StringUtils.isEmpty(errorMsg)) {
					finish();
				} else {
					if (StringUtils.isNotEmpty(errorMsg)) {
						AlertMsgDialogFragment alertDialogFragment = new AlertMsgDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putString("extra_title", "以下通讯录导入失败");
						bundle.putString("extra_msg", errorMsg);
						alertDialogFragment.setArguments(bundle);
						alertDialogFragment.show(fragmentManager, "ALERT_DIALOG");
					}
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so prefer is set and errorMsg starts
			// empty instead of null when the loop appends to it.
			prefer = getPrefer();
			tipsBarFragment.show();
			errorMsg = "";
		}
	}
}
