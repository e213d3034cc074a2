/*
 * Plays one device's live video on a background thread and shows or hides a back button on tap.
 * The thread logs into the device, checks its channel capacity, starts channel 0, and hands the
 * handle over under the activity's lock. onDestroy sets a flag under the same lock, so exactly one
 * side stops the video, whichever comes second.
 */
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
	/**
	 * Zero means no video is open; it is read and written only while holding the activity's lock.
	 */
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
					// If onDestroy ran first, destroyed is true and closeOpenVideo saw a zero
					// handle, so this thread must stop the video itself. If this block ran first,
					// the handle is stored and onDestroy closes it.
					synchronized (EyeSeeActivity.this) {
						if (!destroyed) {
							videoHandle = handle;
							return;
						}
					}
					// Zero means startVideo opened nothing, so there is nothing to stop.
					if (handle != 0) {
						closeVideo(handle);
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
	protected void onDestroy() {
		synchronized (this) {
			destroyed = true;
		}
		closeOpenVideo();
		super.onDestroy();
	}

	/**
	 * Stops the video that is open, if one is, and leaves the device and the server. Only at destroy:
	 * nothing would open them again when a paused screen comes back.
	 */
	private synchronized void closeOpenVideo() {
		if (videoHandle != 0) {
			closeVideo(videoHandle);
			videoHandle = 0;
		}
	}

	private void closeVideo(int handle) {
		Global.getJni().stopVideo(handle);
		Global.getJni().logout(huamaiUserId);
		// Uses the server id that EyeAboutActivity stored when it connected.
		Global.getJni().disconnectServer(Global.getServerId());
	}

	public void toggleBack(View v) {
		if (showBack) {
			backIBtn.setVisibility(View.GONE);
		} else {
			backIBtn.setVisibility(View.VISIBLE);
		}
		// The flag always matches the button's visibility after each tap.
		showBack = !showBack;
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen starts with the button hidden, so the first tap shows it.
		showBack = false;
		backIBtn.setVisibility(View.GONE);
	}
}
