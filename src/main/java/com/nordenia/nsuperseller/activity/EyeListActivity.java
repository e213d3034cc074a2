/*
 * Lists the user's Eye devices from the server and opens the video viewer for the tapped device.
 * The list downloads on every resume when there is network; without network the current contents
 * stay. An empty or failed result sets hasDevice to false without clearing rows already shown. The
 * nav button passes hasDevice to the about screen, which hides its demo link when devices exist. A
 * rejected token (-100) triggers one re-login with stored credentials and a single retry.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.EyeAdapter;
import com.nordenia.nsuperseller.biz.EyeBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.EyeTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Eye列表界面
 * 
 */
public final class EyeListActivity extends BaseContentActivity {

	private FragmentManager fragmentManager;
	private OneBtnNavFragment navFragment;
	private TipsBarFragment tipsBarFragment;

	private ListView listView;
	private EyeAdapter adapter;

	private EyeBiz eyeBiz;

	/**
	 * False until a download returns at least one device, so opening the about screen before the
	 * first result counts as having none.
	 */
	private boolean hasDevice;
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eye_list);

		/*
		 * 初始化视图
		 */
		// 业务操作对象
		// init business objects
		eyeBiz = EyeBiz.getInstanceEyeBiz(ctx);

		// init views
		// init fragments
		tipsBarFragment = new TipsBarFragment();

		navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.about);
		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent("com.nordenia.nsuperseller.EYE.ABOUT");
				intent.putExtra("extra_has_device", hasDevice);
				startActivity(intent);
			}
		});

		// 列表
		// list
		ArrayList<EyeTO> records = new ArrayList<EyeTO>();
		adapter = new EyeAdapter(ctx, R.layout.list_item_of_simple_text, records);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The device id in the intent is what the viewer logs in to.
				EyeTO to = adapter.getItem(position);
				Intent intent = new Intent("com.nordenia.nsuperseller.EYE.SEE");
				intent.putExtra("extra_device_id", to.deviceId);
				startActivity(intent);
			}
		});

		// add fragment to container, in place of the ones a recreated activity restores
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, tipsBarFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
		listView = (ListView) findViewById(R.id.list_eye);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 隐藏加载框
		tipsBarFragment.hide();
		// Without network nothing is requested and the previously shown rows remain.
		if (hasNetWork()) {
			DownloadEyeListTask downloadEyeListTask = new DownloadEyeListTask();
			downloadEyeListTask.execute();
		}
	}

	/**
	 * 获取Eye列表
	 */
	final class DownloadEyeListTask extends AsyncTask<Void, Void, List<EyeTO>> {

		/**
		 * Filled in onPreExecute, which runs on the main thread before doInBackground, so it is
		 * set before the re-login branch reads it.
		 */
		private SharedPreferences prefer;

		@Override
		protected List<EyeTO> doInBackground(Void... params) {
			List<EyeTO> result = null;
			try {
				ResponseListResultTO<EyeTO> response = eyeBiz.downloadEyeList(Global.getToken());
				if (response != null) {
					if (response.code == 1) {
						result = response.list;
					} else if (response.code == -100) {
						// 重新登录并再次执行本线程
						String username = prefer.getString("prefer_username", "");
						String password = prefer.getString("prefer_password", "");
						String compenyCD = prefer.getString("prefer_company_code", "");

						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						// 执行重新登陆及再次请求
						LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
						// After a successful login the global token and user are replaced before
						// the retry, so the retry sends the new token.
						if (loginResult.code == 1) {
							// 全局变量赋值
							Global.setToken(loginResult.token);
							Global.setMine(loginResult.user);

							response = eyeBiz.downloadEyeList(Global.getToken());

							if (response.code == 1) {
								result = response.list;
							}
						}
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
			// 显示加载框
			tipsBarFragment.show();
		}

		@Override
		protected void onPostExecute(List<EyeTO> result) {
			// 隐藏加载框
			tipsBarFragment.hide();
			// Only a non-empty result replaces the rows. An empty or null result just marks that
			// there are no devices and leaves the old rows displayed.
			if (result != null && result.size() > 0) {
				adapter.setData(result);
				hasDevice = true;
			} else {
				hasDevice = false;
			}
		}
	}
}
