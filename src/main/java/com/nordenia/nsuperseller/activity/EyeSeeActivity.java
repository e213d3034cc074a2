package com.nordenia.nsuperseller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.syrovan.api.HMDefines;

/**
 * Eye视频查看界面
 * 
 */
public final class EyeSeeActivity extends BaseContentActivity {

	// 其它用到的变量

	private int deviceId;
	private int huamaiUserId;
	private int videoHandle;

	private ImageButton backIBtn;

	private boolean showBack;

	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceId = getIntent().getIntExtra("extra_device_id", 0);
		setContentView(R.layout.activity_eye_see);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		openVideo();
	}

	private void openVideo() {
		// 登录设备
		new Thread() {
			@Override
			public void run() {
				huamaiUserId = Global.getJni().loginEx(deviceId);
				// 获取设备能力级
				HMDefines.ChannelCapacity[] channelCapacity = Global.getJni().getChannelCapacity(huamaiUserId);
				if (channelCapacity != null) {
					// 开始视频
					HMDefines.OpenVideoParam param = new HMDefines.OpenVideoParam();
					param.channel = 0;
					param.codeStream = 1;
					param.videoType = 1;
					HMDefines.OpenVideoRes res = new HMDefines.OpenVideoRes();
					int handle = Global.getJni().startVideo(huamaiUserId, param, res);
					synchronized (EyeSeeActivity.this) {
						if (!destroyed) {
							videoHandle = handle;
							return;
						}
					}
					if (handle != 0) {
						Global.getJni().stopVideo(handle);
						Global.getJni().logout(huamaiUserId);
						Global.getJni().disconnectServer(Global.getServerId());
					}
				}
			}
		}.start();
	}

	@Override
	protected void findAndInitViews() {
		backIBtn = (ImageButton) findViewById(R.id.ibtn_back);
	}

	@Override
	protected void onPause() {
		synchronized (this) {
			if (videoHandle != 0) {
				Global.getJni().stopVideo(videoHandle);
				Global.getJni().logout(huamaiUserId);
				Global.getJni().disconnectServer(Global.getServerId());
				videoHandle = 0;
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		synchronized (this) {
			destroyed = true;
			if (videoHandle != 0) {
				Global.getJni().stopVideo(videoHandle);
				Global.getJni().logout(huamaiUserId);
				Global.getJni().disconnectServer(Global.getServerId());
				videoHandle = 0;
			}
		}
		super.onDestroy();
	}

	public void toggleBack(View v) {
		if (showBack) {
			backIBtn.setVisibility(View.GONE);
		} else {
			backIBtn.setVisibility(View.VISIBLE);
		}
		showBack = !showBack;
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBack = false;
		backIBtn.setVisibility(View.GONE);
	}
}
