/*
 * Lets the user pick other users from a checkable list and create a group chat with them on the
 * server. onCreate builds the adapter and the title bar, and the title bar's confirm button sends
 * the chosen users to SaveWeiXinGroupTask. onResume refills the list each time the screen comes
 * back. The task calls createGroup in the background; if the reply carries code -100, it logs in
 * again with credentials stored in preferences, stores the new token and retries once. On code 1
 * it opens the group chat screen with the new group's remote id and finishes this screen.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.TitleWithFirstCharAdapter;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.biz.WeixinBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.to.WeixinGroupTO;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;

public final class WeixinCreateGroupActivity extends BaseContentActivity {

	private WeixinBiz weixinBiz;
	private FragmentManager fragmentManager;
	private TitleWithFirstCharAdapter<UserTO> adapter;

	private ListView contentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weixinBiz = WeixinBiz.getInstanceWeixinBiz(ctx);
		setContentView(R.layout.activity_weixin_create);
		// 加载运行时需要的组件
		OneIBtnNavFragment navFragment = new OneIBtnNavFragment();
		navFragment.setTitle(R.string.group_chat);
		navFragment.setOpIBtnImage(R.drawable.confirm);
		navFragment
				.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {

					@Override
					public void onClick(View root, View op) {
						ArrayList<UserTO> choosed = adapter.getChoosed();
						// An empty selection does nothing, so no request is sent without members.
						if (choosed.size() > 0) {
							SaveWeiXinGroupTask saveTask = new SaveWeiXinGroupTask();
							saveTask.execute(choosed);
						}
					}
				});

		// 获取屏幕大小
		Display display = getWindowManager().getDefaultDisplay();
		// The screen width in pixels (displayPoint.x) is handed to the adapter below.
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		// The adapter starts empty, and onResume supplies the real rows through setData.
		ArrayList<UserTO> records = new ArrayList<UserTO>();
		adapter = new TitleWithFirstCharAdapter<UserTO>(ctx,
				R.layout.list_item_of_title_with_first_char, records,
				displayPoint.x);
		// 设置可以选择
		adapter.setCheckable(true);
		// contentList must already have been assigned by findAndInitViews at this point, or this
		// call throws.
		contentList.setAdapter(adapter);

		// 动态加载fragment
		fragmentManager = getFragmentManager();
		// A recreated activity's restored nav fragment is replaced, so no second title fragment
		// stacks.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();

	}

	@Override
	protected void findAndInitViews() {
		contentList = (ListView) findViewById(R.id.list_content);
		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the tapped position to the adapter's choice tracking, which getChoosed
				// reads when confirm is pressed.
				adapter.changChoose(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);

		// Reloaded on every resume, with the signed-in user's remoteId passed to
		// getAllUserTOWithOut.
		ArrayList<UserTO> records = userBiz
				.getAllUserTOWithOut(Global.getMine().remoteId);
		adapter.setData(records);

	}

	final class SaveWeiXinGroupTask extends
			AsyncTask<ArrayList<UserTO>, Void, ResponseSingleResultTO<WeixinGroupTO>> {

		@Override
		protected void onPreExecute() {
		}

		// 在后台向服务端创建微信聊天组
		@Override
		protected ResponseSingleResultTO<WeixinGroupTO> doInBackground(
				ArrayList<UserTO>... params) {
			ResponseSingleResultTO<WeixinGroupTO> response = new ResponseSingleResultTO<WeixinGroupTO>();

			try {
				// params[0] is the selection list given to execute. A null response skips the
				// re-login branch and reaches onPostExecute as null, which ignores it.
				response = weixinBiz.createGroup(Global.getToken(), params[0]);
				if (response != null) {
					// 找到-100，表明是需要重新建立连接
					if (response.code == -100) {
						SharedPreferences prefer = getPrefer();
						// Missing preference entries fall back to empty strings, which are still
						// sent to login.
						String username = prefer
								.getString("prefer_username", "");
						String password = prefer
								.getString("prefer_password", "");
						String compenyCD = prefer
								.getString("prefer_company_code", "");
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						LoginResultTO loginResult = userBiz.login(username,
								password, compenyCD);
						// Only a login result with code 1 updates the global token and user and
						// triggers the retry; otherwise the -100 response is returned as is.
						if (loginResult.code == 1) {
							// 保存全局变量中
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);

							// 重新登录后再次创建，并将令牌保存到配置文件中
							response = weixinBiz.createGroup(loginResult.token,
									params[0]);

							// The token is saved under prefer_token only after the retry, so if
							// the retry throws, this save is skipped while Global already holds
							// the new token.
							SharedPreferences.Editor editor = prefer.edit();
							editor.putString("prefer_token",
									loginResult.token);
							editor.commit();

						}

					}
				}
			} catch (Exception ex) {
				// Any exception leaves response at whatever was last assigned: the freshly built
				// empty object, or the earlier reply if login or the retry threw.
				NLog.e(ex);
			}

			return response;
		}

		@Override
		protected void onPostExecute(ResponseSingleResultTO<WeixinGroupTO> result) {
			// Any result other than code 1, including null, leaves the user on this screen with
			// the selection intact.
			if (result != null && result.code == 1) {
				// 跳入到聊天界面中
				Intent intent = new Intent("com.nordenia.nsuperseller.WEIXIN.CHAT.GROUP");
				// 传递微信聊天组远程ID.
				intent.putExtra("extra_weixin_group_remote_id",
						result.object.getVoRemoteId());
				// 清除其上的界面
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// CLEAR_TOP drops any screens above an existing chat-group instance in the task,
				// and finish() removes this screen as well.
				startActivity(intent);
				// 并结束自身
				finish();
			}

		}

	}
}
