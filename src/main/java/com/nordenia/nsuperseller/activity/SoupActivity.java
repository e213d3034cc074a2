/*
 * Startup screen that checks for an app update through UmengUpdateAgent before letting the user
 * continue. The update listener records that the check finished and whether it found an update;
 * when there is none, it turns the tip text into a pulsing tap prompt. enter acts only after the
 * check: with an update pending it starts the update flow again, otherwise it opens the login
 * screen and closes this one. Download progress feeds a horizontal dialog that is hidden whenever
 * the screen pauses.
 */
package com.nordenia.nsuperseller.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateConfig;
import com.umeng.update.UpdateResponse;

public final class SoupActivity extends BaseActivity {

	private ImageView soupIV;
	private TextView tipsTV;
	private boolean hasUpdate;
	private AlphaAnimation alphaAnimation;
	private boolean updateChecked;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soup);
		
		progressDialog = new ProgressDialog(ctx, 3);
		progressDialog.setTitle(R.string.downloading);
		progressDialog.setMessage(getString(R.string.download_progress));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress values from the download listener are set straight into this dialog, whose
		// range is 0 to 100.
		progressDialog.setMax(100);
		
		//版本更新设置
		UpdateConfig.setDebug(false);
		UmengUpdateAgent.setDeltaUpdate(true);//设置增量更新
		UmengUpdateAgent.setUpdateCheckConfig(false);//设置不进行开启自动更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);//设置不只在wifi状态才进行更新
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(ctx, updateInfo);
					hasUpdate = true;
					break;
				case 1: // has no update
				case 2: // none wifi
				case 3: // time out
					// Any of these results lets the user go on: the tip becomes the tap prompt and
					// starts pulsing.
					hasUpdate = false;
					tipsTV.setText(R.string.click_enter);
					tipsTV.setTextColor(Color.parseColor("#ccffffff"));
					tipsTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.white_right_arrow_with_circle, 0);
					tipsTV.setAnimation(alphaAnimation);
					alphaAnimation.start();
					break;
				}
				// Set for every status, including unlisted ones, which leave hasUpdate and the tip
				// as they were.
				updateChecked = true;
			}
		});
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
			@Override
			public void onClick(int status) {
				switch (status) {
				case 5: // update
					progressDialog.show();
					break;
				default:
					break;
				}
			}
		});
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadStart() {
				
			}
			@Override
			public void OnDownloadUpdate(int progress) {
				progressDialog.setProgress(progress);
			}
			@Override
			public void OnDownloadEnd(int result, String file) {
				progressDialog.dismiss();
			}
		});
		// Starts the check; the listener above starts alphaAnimation, which is built just below,
		// so the animation must exist before a result arrives.
		UmengUpdateAgent.update(ctx);
		
		// Fades between 20% and full opacity over 1.2 seconds each way, reversing without end.
		alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
		alphaAnimation.setDuration(1200);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
	}
	
	@Override
	protected void findAndInitViews() {
		soupIV = (ImageView) findViewById(R.id.img_soup);
		tipsTV = (TextView) findViewById(R.id.tv_tips);
	}
	
	@Override
	protected void onPause() {
		// Hides the download dialog whenever the screen leaves the foreground.
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		super.onPause();
	}
	
	public void enter(View v){
		if(updateChecked){
			if(hasUpdate){
				// With an update pending, a tap runs the check again, which shows the update
				// dialog instead of moving on.
				UmengUpdateAgent.update(ctx);
			}else{
				Intent intent = new Intent("com.nordenia.nsuperseller.LOGIN");
				startActivity(intent);
				finish();
			}
		}
	}
}
