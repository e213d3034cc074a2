/*
 * Lets the user write a comment on a post whose remote id arrives as the extra_micblog_remote_id
 * extra. The save button checks for non-empty text and a network, then starts
 * SaveMicblogReplyTask. The task submits the reply with the current token. On code -100 it logs in
 * with the stored credentials, saves the new token and submits once more. A success closes the
 * screen; otherwise the server's message or error_save is shown.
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
import com.nordenia.nsuperseller.biz.MicblogBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.MicblogReplyVO;

import java.net.MalformedURLException;

public final class MicblogReplyActivity extends BaseContentActivity {

	private FragmentManager fragmentManager;
	private EditText contentEdit;
	private InputMethodManager imm;
	private MicblogBiz micblogBiz;
	/**
	 * Remote id of the post being commented on; it is 0 when the intent carries no such extra.
	 */
	private long micblogRemoteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_content_only_edit);

		micblogBiz = MicblogBiz.getInstanceMicblogBiz(ctx);
		
		Intent intent = getIntent();
		micblogRemoteId = intent.getLongExtra("extra_micblog_remote_id", 0);

		imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);

		OneBtnNavFragment navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.save);
		navFragment.setTitleClickable(false);
		navFragment.setTitle(R.string.comment);
		navFragment
				.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
					@Override
					public void onClick() {
						String content = contentEdit.getText().toString();
						// Only text is accepted here; an empty field shows content_empty and sends
						// nothing.
						if (StringUtils.isNotEmpty(content)) {
							if (hasNetWork()) {
								MicblogReplyVO micblogReplyVO = new MicblogReplyVO();
								micblogReplyVO.content = content;
								micblogReplyVO.parentRemoteId = micblogRemoteId;
								// Each tap that passes the checks starts its own task.
								SaveMicblogReplyTask saveTask = new SaveMicblogReplyTask();
								saveTask.execute(micblogReplyVO);
							} else {
								toastMessage(R.string.not_found_net);
							}
						} else {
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
		// contentEdit is read by the save listener at tap time.
		this.contentEdit = (EditText) this.findViewById(R.id.edit_content);
	}

	class SaveMicblogReplyTask extends
			AsyncTask<MicblogReplyVO, Void, ResponseSimpleResultTO> {

		@Override
		protected ResponseSimpleResultTO doInBackground(
				MicblogReplyVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				response = micblogBiz.submitMicblogReply(Global.getToken(),
						params[0]);
				
				// Token expired: log in again with the saved credentials and retry
				if (response != null && response.code == -100) {
					SharedPreferences prefer = MicblogReplyActivity.this.getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);

					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						// Global.getToken() already returns the new token set two lines above, so
						// the retry uses the fresh login.
						response = micblogBiz.submitMicblogReply(Global.getToken(), params[0]);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
				
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				if (result.code == 1) {
					// Success closes the screen; any other code shows the server's message and
					// keeps the typed text.
					finish();
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}

		/**
		 * Nothing runs before the background work; no progress is shown for a reply.
		 */
		@Override
		protected void onPreExecute() {

		}

	}
}
