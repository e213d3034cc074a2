/*
 * Lets the user type a comment on a daily entry and submit it as a reply. onCreate reads the
 * parent entry's remote id from the intent and installs a nav bar whose save button checks the
 * text and the network, then runs SaveDailyReplyTask with a DailyReplyVO. The task submits through
 * DailyBiz off the UI thread, and if the token has expired it logs in again and retries once. On
 * success the activity closes, and any other outcome is reported by a toast.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.DailyBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.DailyReplyVO;

import java.net.MalformedURLException;

public final class DailyReplyActivity extends BaseContentActivity{
	private FragmentManager fragmentManager;
	private InputMethodManager imm;
	private EditText contentEdit;
	private DailyBiz dailyBiz;
	/**
	 * Remote id of the entry being replied to. It is 0 when the intent carries no
	 * extra_daily_remote_id, and it is sent unchanged as parentRemoteId.
	 */
	private long dailyRemoteId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_only_edit);
		dailyBiz = DailyBiz.getInstance(ctx);
		Intent intent = getIntent();
		dailyRemoteId = intent.getLongExtra("extra_daily_remote_id", 0);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 标题栏
		OneBtnNavFragment navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.save);
		navFragment.setTitleClickable(false);
		navFragment.setTitle(R.string.comment);
		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick() {
				String content  = contentEdit.getText().toString();
				// Empty text never reaches the network and only raises the content_empty toast. No
				// task starts without a connection either.
				if(StringUtils.isNotEmpty(content)){
					if(hasNetWork()){
						DailyReplyVO dailyReplyVO = new DailyReplyVO();
						dailyReplyVO.content = content;
						dailyReplyVO.parentRemoteId = dailyRemoteId;
						SaveDailyReplyTask saveTask = new SaveDailyReplyTask();
						saveTask.execute(new DailyReplyVO[]{dailyReplyVO});
					}else{
						toastMessage(R.string.not_found_net);
					}
				}else{
					toastMessage(R.string.content_empty);
				}
			}
		});
		
		// The nav fragment replaces the one a recreated activity restores, which has no listener.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager
				.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}
	
	@Override
	protected void findAndInitViews() {
		contentEdit = (EditText) findViewById(R.id.edit_content);
	}
	
	class SaveDailyReplyTask extends AsyncTask<DailyReplyVO, Void, ResponseSimpleResultTO>{
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(DailyReplyVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = dailyBiz.submitDailyReply(Global.getToken(), params[0]);
				if(response != null){
					if(response.code == -100){// Token失效，重新登录后重试
						// Credentials come from the preference keys written at login. Missing keys
						// fall back to empty strings, which are passed to login as they are.
						SharedPreferences prefer = getPrefer();
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username, password,
								compenyCD);
						// Only a successful login (code 1) causes a retry and stores the new token
						// in both Global and preferences. Otherwise the original -100 response is
						// returned and its msg is shown by onPostExecute.
						if (loginResult.code == 1) {
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);
							response = dailyBiz.submitDailyReply(Global.getToken(), params[0]);
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token", loginResult.token);
							editor.commit();
						}						
					}
				}
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			// Null here means the request threw MalformedURLException or submitDailyReply returned
			// null.
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// Code 1 means the reply was saved, so the screen closes. Any other code shows the
			// server's msg, and a null result falls back to the generic error_save text.
			if(result != null){
				if(result.code == 1){
					finish();
				}else {
					toastMessage(result.msg);	
				}
			}else {
				toastMessage(R.string.error_save);
			}
		}
	}
}
