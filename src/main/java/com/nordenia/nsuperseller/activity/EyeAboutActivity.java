/*
 * Shows the about screen under a title fragment and offers two actions: dialling a fixed number,
 * and opening a demo device. The demo action runs on a background thread and works through a fixed
 * order of steps on the demo server: connect, device list, user info, transfer info, device tree,
 * then lookup by serial number. The server id is kept in Global, where the video screen reads it
 * to disconnect. The video screen is then started with the device id that was found.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.syrovan.api.HMDefines;

/**
 * Eye关于界面
 * 
 */
public final class EyeAboutActivity extends BaseContentActivity {

	private FragmentManager fragmentManager;
	private NoneBtnNavFragment navFragment;

	// 其它用到的变量
	private TextView seeDemoTV;
	/**
	 * Set from the intent, and false when the extra is absent; when true, the demo link is hidden.
	 */
	private boolean hasDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasDevice = getIntent().getBooleanExtra("extra_has_device", false);
		setContentView(R.layout.activity_eye_about);

		/*
		 * 初始化视图
		 */
		// init views
		// init fragments
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.about);

		// add fragment to container
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		// Replace swaps out whatever fragment the container already holds instead of stacking
		// another title bar on top.
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
		seeDemoTV = (TextView) findViewById(R.id.tv_see_demo);
		if (hasDevice) {
			seeDemoTV.setVisibility(View.GONE);
		}
	}

	public void consult(View v) {
		// ACTION_DIAL only opens the dialer with the number filled in, so the user still places
		// the call.
		Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
		Uri uri = Uri.parse("tel:4000000000");
		intent.setData(uri);
		startActivity(intent);
	}

	public void seeDemo(View v) {
		// The server and the device are asked on a thread of their own, as the video screen does.
		new Thread() {
			@Override
			public void run() {
				// 连接服务器
				HMDefines.LoginServerInfo info = new HMDefines.LoginServerInfo();
				info.ip = Global.getDemoHost();
				info.port = Global.getDemoPort();
				info.user = Global.getDemoAccount();
				info.password = Global.getDemoPassword();
				info.model = Build.MODEL;
				info.version = Build.VERSION.RELEASE;
				// A zero id means the connection failed; any other value names this session for
				// each later call.
				int serverId = Global.getJni().connectServer(info);
				// 连接失败
				if (serverId == 0) {
					Global.getJni().disconnectServer(serverId);
					return;
				}
				// Kept in Global so that EyeSeeActivity.closeVideo can disconnect this same
				// session.
				Global.setServerId(serverId);

				// 获取设备列表
				int result = Global.getJni().getDeviceList(serverId);
				// From here on, each failed step disconnects the session and returns without
				// opening the video screen.
				if (result != 0) {
					Global.getJni().disconnectServer(serverId);
					return;
				}

				// 获取用户信息
				if (Global.getJni().getUserInfo(serverId) == null) {
					Global.getJni().disconnectServer(serverId);
					return;
				}

				// 获取传输信息
				if (Global.getJni().getTransferInfo(serverId) != 0) {
					Global.getJni().disconnectServer(serverId);
					return;
				}
				// 获取设备树信息
				int treeId = Global.getJni().getTree(serverId);

				// 找到设备
				int deviceId = Global.getJni().findDeviceBySn(treeId, Global.getDemoSN());

				Intent intent = new Intent("com.nordenia.nsuperseller.EYE.SEE");
				// EyeSeeActivity reads this extra with a default of 0.
				intent.putExtra("extra_device_id", deviceId);
				startActivity(intent);
			}
		}.start();
	}
}
