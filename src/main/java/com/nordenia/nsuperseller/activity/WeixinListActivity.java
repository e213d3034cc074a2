/*
 * Shows a searchable list of recent chat conversations, under a title bar whose button opens the
 * create screen. onCreate builds the title and list fragments around one shared adapter, and
 * findAndInitViews connects the search box to that adapter's filter. onResume refreshes the
 * adapter every time the screen comes back. With a network it loads from the server through
 * DownloadRemoteWeixinTask; without one it reads local storage. The background task retries once
 * with a fresh login when the server answers -100, and only a successful, non-empty result
 * replaces the list.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.PopularTwoAdapter;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.biz.WeixinBiz;
import com.nordenia.nsuperseller.fragment.ListWithProgressAndCoverFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.WeixinTO;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public final class WeixinListActivity extends BaseContentActivity {
	
	// Data
	private int[] faceArr;

	private ListWithProgressAndCoverFragment listFragment;
	/**
	 * Shared by the list fragment, the search filter, the click handler and both refresh paths, so
	 * every setData call changes what all of them see.
	 */
	private PopularTwoAdapter<WeixinTO> adapter;
	
	private FragmentManager fragmentManager;
	
	// Biz
	private WeixinBiz weixinBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_list);
		
		// clear runs here, before the first load in onResume, so every load this screen makes
		// starts after it.
		weixinBiz = WeixinBiz.getInstanceWeixinBiz(ctx);
		weixinBiz.clear();
		
		// 表情资源
		faceArr = new int[] { R.drawable.face_one, R.drawable.face_two, R.drawable.face_three, R.drawable.face_four,
				R.drawable.face_five, R.drawable.face_six, R.drawable.face_seven, R.drawable.face_eight,
				R.drawable.face_nine, R.drawable.face_ten, R.drawable.face_eleven, R.drawable.face_twelve,
				R.drawable.face_thirteen, R.drawable.face_fourteen, R.drawable.face_fifteen, R.drawable.face_sixteen,
				R.drawable.face_seventeen, R.drawable.face_eighteen, R.drawable.face_ninteen, R.drawable.face_twenty,
				R.drawable.face_twentyone, R.drawable.face_twentytwo, R.drawable.face_twentythree,
				R.drawable.face_twentyfour, R.drawable.face_twentyfive, R.drawable.face_twentysix,
				R.drawable.face_twentyseven, R.drawable.face_twentyeight, R.drawable.face_twentynine,
				R.drawable.face_thirty, R.drawable.face_thirtyone, R.drawable.face_thirtytwo,
				R.drawable.face_thirtythree, R.drawable.face_thirtyfour, R.drawable.face_thirtyfive,
				R.drawable.face_thirtysix, R.drawable.face_thirtyseven, R.drawable.face_thirtyeight,
				R.drawable.face_thirtynine, R.drawable.face_forty, R.drawable.face_fortyone, R.drawable.face_fortytwo,
				R.drawable.face_fortythree, R.drawable.face_fortyfour, R.drawable.face_fortyfive,
				R.drawable.face_fortysix, R.drawable.face_fortyseven, R.drawable.face_fortyeight,
				R.drawable.face_fortynine, R.drawable.face_fifty, R.drawable.face_fiftyone, R.drawable.face_fiftytwo,
				R.drawable.face_fiftythree, R.drawable.face_fiftyfour, R.drawable.face_fiftyfive,
				R.drawable.face_fiftysix, R.drawable.face_fiftyseven, R.drawable.face_fiftyeight,
				R.drawable.face_fiftynine, R.drawable.face_sixty, R.drawable.face_sixtyone, R.drawable.face_sixtytwo,
				R.drawable.face_sixtythree, R.drawable.face_sixtyfour, R.drawable.face_sixtyfive,
				R.drawable.face_sixtysix, R.drawable.face_sixtyseven, R.drawable.face_sixtyeight,
				R.drawable.face_sixtynine, R.drawable.face_seventy, R.drawable.face_seventyone,
				R.drawable.face_seventytwo, R.drawable.face_seventythree, R.drawable.face_seventyfour,
				R.drawable.face_seventyfive, R.drawable.face_seventysix, R.drawable.face_seventyseven,
				R.drawable.face_seventyeight, R.drawable.face_seventynine, R.drawable.face_eighty,
				R.drawable.face_eightyone, R.drawable.face_eightytwo, R.drawable.face_eightythree,
				R.drawable.face_eightyfour, R.drawable.face_eightyfive, R.drawable.face_eightysix,
				R.drawable.face_eightyseven, R.drawable.face_eightyeight, R.drawable.face_eightynine,
				R.drawable.face_ninety };
		
		// Fragments
		OneIBtnNavFragment navFragment = new OneIBtnNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.weixin);
		navFragment
				.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
					@Override
					public void onClick(View root, View src) {
						// 开启微信创建页面
						Intent intent = new Intent("com.nordenia.nsuperseller.WEIXIN.CREATE");
						startActivity(intent);
					}
				});

		// 获取窗口尺寸
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		
		ArrayList<WeixinTO> records = new ArrayList<WeixinTO>();
		// The list starts empty, so the screen shows nothing until onResume's load arrives. The
		// time pattern and the display width in pixels are passed to the adapter's constructor.
		adapter = new PopularTwoAdapter<WeixinTO>(ctx, R.layout.list_item_of_popular_two, records, "HH:mm", displayPoint.x);
		adapter.setFaceArr(faceArr);
		listFragment = new ListWithProgressAndCoverFragment();
		listFragment.setListAdapter(adapter);
		listFragment
				.setOnListItemClickListener(new ListWithProgressAndCoverFragment.OnListItemClickListener() {

					@Override
					public void onListItemClick(int position) {
						WeixinTO to = adapter.getItem(position);
						// Both values are looked up by the clicked position in the adapter, so the
						// position must index the adapter's current data.
						long weixinRemoteId = adapter.getItemRemoteId(position);
						
						// An item whose type is neither 1 nor 2 builds an intent but starts
						// nothing, so the click is ignored.
						Intent intent = new Intent();
												
						// 开启微信聊天页面 (2: 群组, 1: 个人)
						if (to.getType() == 2) {
							intent.setAction("com.nordenia.nsuperseller.WEIXIN.CHAT.GROUP");
							// Group items send their id under the group key and personal items
							// under the user key, so each target action gets its own extra name.
							intent.putExtra("extra_weixin_group_remote_id",
									weixinRemoteId);

							startActivity(intent);
						} else if (to.getType() == 1) {
							intent.setAction("com.nordenia.nsuperseller.WEIXIN.CHAT.PERSONAL");
							intent.putExtra("extra_user_remote_id",
									weixinRemoteId);

							startActivity(intent);
						}
					}
				});
		
		// Swaps in fragments wired to this instance for the ones a recreated activity restores
		fragmentManager = getFragmentManager();
		// commit schedules the transaction rather than running it at once, so the fragments attach
		// after onCreate has returned.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
	}
	
	@Override
	protected void findAndInitViews() {
		
		final EditText keyEdit = (EditText) findViewById(R.id.edit_key);
		keyEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit filters with the whole current text. The clear button's setText also
				// fires this watcher, so clearing the box refilters the list too.
				adapter.getFilter().filter(s);
			}
		});
		
		final ImageButton clearIBtn = (ImageButton) findViewById(R.id.ibtn_clear);
		clearIBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyEdit.setText("");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This check runs on every resume, so coming back from a chat or create screen reloads the
		// list.
		if (hasNetWork()) {
			GregorianCalendar currentCalendar = new GregorianCalendar();
			DownloadRemoteWeixinTask downlaodWeixinTask = new DownloadRemoteWeixinTask();
			// The current time in milliseconds becomes params[0] and is sent with the download
			// request.
			downlaodWeixinTask.execute(currentCalendar.getTimeInMillis());
		} else {
			// The offline path reads and sets the data directly on the calling thread, with no
			// task.
			ArrayList<WeixinTO> records = weixinBiz.getWeixinsFromLocal();
			adapter.setData(records);
		}
	}
	
	final class DownloadRemoteWeixinTask extends AsyncTask<Long, Void, ResponseListResultTO<WeixinTO>> {
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected ResponseListResultTO<WeixinTO> doInBackground(Long... params) {
			// Starts as an empty result so there is always something to return. If a later call
			// throws, response keeps whatever was last assigned, and onPostExecute ignores it
			// unless its code is 1.
			ResponseListResultTO<WeixinTO> response = new ResponseListResultTO<WeixinTO>();
			try {
				response = weixinBiz
						.downloadRecentByReceiver(
								Global.getToken(), params[0]);
				// A -100 code triggers exactly one re-login with the credentials saved in
				// preferences, then one retried request. If the retry also fails, nothing further
				// is attempted.
				if (response != null
						&& response.code == -100) {
					
					// Token 过期, 重新登录
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username",
							"");
					String password = prefer.getString("prefer_password",
							"");
					String compenyCD = prefer
							.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password,
							compenyCD);
					// Only a login code of 1 updates the global token and user. Otherwise the -100
					// response is returned unchanged and the list is left as it is.
					if (loginResult.code == 1) {

						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);

						// 重新请求
						response = weixinBiz
								.downloadRecentByReceiver(loginResult.token, params[0]);
						
						// 存储新的
						SharedPreferences.Editor editor = prefer.edit();
						// The retried request already used loginResult.token directly, and the
						// token is stored under prefer_token only after that request has run.
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				// Any exception, including one from the login or the retry, is logged and
				// swallowed, and the current response is still returned.
				NLog.e(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<WeixinTO> response) {	
			if (response != null && response.code == 1) {
				// A code other than 1, or an empty list, leaves what the adapter already shows,
				// such as the empty startup list or earlier data, instead of clearing it.
				if (response.list.size() > 0) {
					adapter.setData(response.list);
				}
			}
		}
	}
}
