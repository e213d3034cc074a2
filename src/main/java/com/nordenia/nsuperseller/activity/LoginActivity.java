/*
 * Shows the login screen and either signs in with the entered username, password and company code
 * or, when a saved token and cached users already exist, skips the form and goes straight into the
 * app. Both paths run an AsyncTask whose background step downloads base and CRM data and stores
 * the returned server times in the shared preferences, so the next start can pass them back. When
 * the CRM download returns code -100, the task logs in again with the stored credentials. On
 * success the task fills Global with the token, current user, company data and user map, then
 * starts the main activity by its action and finishes this one; on failure it restores the form.
 */
package com.nordenia.nsuperseller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.BaseBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.UserVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * <p>
 * 用户登录界面
 * </p>
 */
public final class LoginActivity extends BaseActivity {

	private EditText usernameEdit;

	private EditText passwordEdit;

	private EditText companyCodeEdit;

	private ImageView loadingImg;

	private ImageView logoImg;

	private InputMethodManager imm;

	private LinearLayout formLinear;

	// 登录成功后至少等待2秒再启动新activity
	private final long DELAY_TIME = 2000;

	/**
	 * Logo bounds captured when the form fade-out starts, so a failed login can put the logo back
	 * with layout() after its fill-after translate animation is cleared.
	 */
	private int logoOldLeft, logoOldTop, logoOldRight, logoOldBottom;

	// 存放登录过程中一些常用信息
	private SharedPreferences prefer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 初始化 input method manager
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Both tasks read and write the same prefer_ keys and read them back on the next launch,
		// so renaming one key breaks the cached start.
		this.prefer = getPrefer();

		// Push is initialised before either task runs; LoginTask later resumes it if stopped and
		// registers the user's remote id as the alias.
		JPushInterface.init(this);
		JPushInterface.setDebugMode(false);

		// 获取用户登录时使用的token
		String token = prefer.getString("prefer_token", null);
		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		// 获取缓存中用户信息
		HashMap<Long, UserVO> usersMap = userBiz.getAllUsersMap();
		// The cached path needs both a saved token and at least one user in the local store; a
		// token with an empty user map still shows the form.
		boolean isOffLineCache = token != null && usersMap.size() > 0;

		if (isOffLineCache) { // 如果有缓存用户信息，那么使用用户缓存直接进入系统
			// The form is hidden at once and StartUpTask's loading animation is shown instead.
			formLinear.setVisibility(View.GONE);
			// 提交异步任务，加载base,crm等数据进行离线任务
			StartUpTask task = new StartUpTask();
			task.execute(new String[] { token });
		} else {
			// The loading image stays invisible until LoginTask's logo animation ends and fades it
			// in.
			loadingImg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void findAndInitViews() {
		formLinear = (LinearLayout) findViewById(R.id.linear_form);
		usernameEdit = (EditText) findViewById(R.id.edit_username);
		passwordEdit = (EditText) findViewById(R.id.edit_password);
		companyCodeEdit = (EditText) findViewById(R.id.edit_company_code);
		loadingImg = (ImageView) findViewById(R.id.img_loading);
		logoImg = (ImageView) findViewById(R.id.img_logo);
	}

	/**
	 * 登陆事件处理
	 * 
	 * @param v
	 *            登陆button对象
	 */
	public void login(View v) {
		// 获取输入的用户名、密码和公司代码
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String companyCode = companyCodeEdit.getText().toString();
		// Checks run in order and stop at the first empty field, so only one toast shows;
		// whitespace-only input passes because length is tested untrimmed.
		if (username.length() == 0) { // 用户名没有输入
			toastMessage(R.string.error_not_input_username);
			return;
		} else if (password.length() == 0) { // password没有输入
			toastMessage(R.string.error_not_input_password);
			return;
		} else if (companyCode.length() == 0) {
			toastMessage(R.string.error_not_input_company_code);
			return;
		} else {
			// 隐藏开“软键盘”
			if (this.imm != null) {
				View currentFocus = this.getWindow().getCurrentFocus();
				if (currentFocus != null) {
					this.imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
				}
			}
		}
		// 有网络连接
		if (this.hasNetWork()) {
			// 提交异步登陆验证任务
			LoginTask loginTask = new LoginTask();
			loginTask.execute(new String[] { username, password, companyCode });
		} else {
			toastMessage(R.string.not_found_net);
		}
	}

	/**
	 * Runs the online login. onPreExecute animates the form out, and doInBackground logs in and,
	 * on code 1, saves the account and downloads data. onPostExecute then either publishes the
	 * session or restores the form. The three params must be username, password and company code,
	 * in that order.
	 */
	final class LoginTask extends AsyncTask<String, Integer, LoginResultTO> {

		private String username, password, compenyCD;
		private UserBiz userBiz;

		@Override
		protected LoginResultTO doInBackground(String... params) {
			username = params[0];
			password = params[1];
			compenyCD = params[2];
			// userBiz is set in onPreExecute, which AsyncTask runs before this method; only code 1
			// leads to saving and downloading.
			LoginResultTO result = this.userBiz.login(username, password, compenyCD);

			if (result.code == 1) {
				// Timing starts after login returns, so the minimum wait covers only saving and
				// downloading.
				long beginTime = System.currentTimeMillis();
				SharedPreferences.Editor editor = prefer.edit();
				// 将token,username等存入SharedPreferences,token在下次登录时使用
				editor.putString("prefer_token", result.token);
				editor.putString("prefer_username", this.username);
				// The stored password lets later -100 responses log in again without asking the
				// user.
				editor.putString("prefer_password", this.password);
				editor.putString("prefer_company_code", this.compenyCD);
				// 当前用户在数据库中的id
				editor.putLong("prefer_user_remote_id", result.user.remoteId);
				// 用户昵称
				editor.putString("prefer_nickname", result.user.nickname);
				// 公司id
				editor.putLong("prefer_company_remote_id", result.user.companyRemoteId);
				// 公司名称
				editor.putString("prefer_company_name", result.companyName);
				// 登陆用户id
				editor.putLong("prefer_user_remote_id", result.user.remoteId);

				// The suffix is appended to headName as-is; StartUpTask rewrites this key the same
				// way on each cached start.
				editor.putString("prefer_head_url", result.user.headName + "!80");

				editor.commit();
				if (hasNetWork()) {
					BaseBiz baseBiz = BaseBiz.getInstance(ctx);
					try {
						// A first login passes 0, the same value StartUpTask uses when no time is
						// stored; the returned server times become the next start points.
						long serviceSysTime = baseBiz.initDownload(result.token, 0);
						long serviceCRMSysTime = 0;
						ResponseSimpleResultTO resp = baseBiz.downloadSimpleCRM(result.token, 0);
						// Both times are saved only when the CRM download succeeds, directly or
						// after re-login; if resp is null or has another code, nothing is saved
						// and the next start passes 0 again.
						if (resp != null) {
							if (resp.code == 1) {
								serviceCRMSysTime = resp.responseSysTime;
								editor = prefer.edit();
								editor.putLong("prefer_last_download_crm_time", serviceCRMSysTime);
								editor.putLong("prefer_last_download_base_time", serviceSysTime);
								editor.commit();
							} else if (resp.code == -100) {
								String username = prefer.getString("prefer_username", "");
								String password = prefer.getString("prefer_password", "");
								String compenyCD = prefer.getString("prefer_company_code", "");
								LoginResultTO loginResultTO = this.userBiz.login(username, password, compenyCD);
								if (loginResultTO.code == 1) {
									Global.setToken(loginResultTO.token);
									Global.setMine(loginResultTO.user);
									resp = baseBiz.downloadSimpleCRM(loginResultTO.token, serviceCRMSysTime);
									if (resp != null && resp.code == 1)
										serviceCRMSysTime = resp.responseSysTime;
									editor = prefer.edit();
									editor.putLong("prefer_last_download_base_time", serviceSysTime);
									editor.putLong("prefer_last_download_crm_time", serviceCRMSysTime);
									editor.putString("prefer_token", loginResultTO.token);
									editor.commit();
								}
							}
						}
					} catch (Exception e) {
						NLog.e(e);
						ExceptionUtils.reportError(ctx, e);
					}
				}

				long endTime = System.currentTimeMillis();
				// Example: if saving and downloading took 500 ms, the thread sleeps 1500 ms more;
				// at 2000 ms or more it does not sleep.
				if (endTime - beginTime < DELAY_TIME) {
					try {
						Thread.sleep(DELAY_TIME - (endTime - beginTime));
					} catch (InterruptedException e) {
						NLog.e(e);
						ExceptionUtils.reportError(ctx, e);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final LoginResultTO result) {

			// This runs on the UI thread, so Global setup and push alias registration go to a
			// separate thread while the main screen opens after 500 ms.
			if (result.code == 1) {

				new Thread() {

					// Counts alias retries for this thread; a non-zero result code retries
					// setAlias while index is below 10.
					private int index;

					@Override
					public void run() {
						if (JPushInterface.isPushStopped(ctx)) {
							JPushInterface.resumePush(ctx);
						}

						HashMap<Long, UserVO> usersMap = userBiz.getAllUsersMap();
						// The current user is looked up in the local user map by the remote id
						// saved in doInBackground; get returns null if that id is not in the map.
						UserVO mine = usersMap.get(prefer.getLong("prefer_user_remote_id", 0));
						Global.setUsers(usersMap);
						Global.setToken(result.token);
						Global.setMine(mine);
						Global.setCompanyRemoteId(result.user.companyRemoteId);
						Global.setYunFileFolderUrl(result.user.companyRemoteId);
						Global.setYunPicFolderUrl(result.user.companyRemoteId);
						Global.setCompanyName(result.companyName);

						setAlias();
					}

					private void setAlias() {
						HashSet<String> tags = new HashSet<String>();
						final String alias = String.valueOf(Global.getMine().remoteId);
						// An empty tag set is sent with the alias; the callback receives the push
						// service's result code.
						JPushInterface.setAliasAndTags(ctx, alias, tags, new TagAliasCallback() {

							@Override
							public void gotResult(int resultCode, String resultAlias, Set<String> aliases) {
								NLog.i("jp code: " + resultCode);
								// On code 0 the alias is registered with the server; a -100
								// response triggers a re-login with stored credentials and saves
								// the new token.
								if (resultCode == 0) {
									ResponseSimpleResultTO responseSimpleResultTO = userBiz.registerAliasCallback(result.token, alias);
									if (responseSimpleResultTO != null && responseSimpleResultTO.code == -100) {
										SharedPreferences prefer = getPrefer();
										String username = prefer.getString("prefer_username", "");
										String password = prefer.getString("prefer_password", "");
										String compenyCD = prefer.getString("prefer_company_code", "");
										UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
										LoginResultTO loginResultTO = userBiz.login(username, password, compenyCD);

										if (loginResultTO.code == 1) {

											Global.setToken(loginResultTO.token);
											Global.setMine(loginResultTO.user);
											responseSimpleResultTO = userBiz.registerAliasCallback(result.token, alias);
											if (responseSimpleResultTO != null && responseSimpleResultTO.code == 1) {
												responseSimpleResultTO = userBiz.registerAliasCallback(loginResultTO.token, alias);
											}
											SharedPreferences.Editor edi = prefer.edit();
											edi.putString("prefer_token", loginResultTO.token);
											edi.commit();
										}

									}

								} else if (index < 10) {
									// setAlias is called again before index is incremented,
									// allowing at most 10 more attempts.
									setAlias();
									index++;
								}
							}
						});
					}
				}.start();

				// The Handler is created on the UI thread here, so the main activity starts on the
				// UI thread 500 ms later, independently of the alias thread.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// 启动主activity
						Intent intent = new Intent("com.nordenia.nsuperseller.MAIN");
						startActivity(intent);
						LoginActivity.this.finish();
					}
				}, 500);

			} else {
				// 登陆失败，显示相关错误信息
				toastMessage(result.errorMsg);
				// Every animation is cleared, because fillAfter would otherwise keep the faded
				// form and the moved logo; the logo is then laid out at its saved bounds.
				loadingImg.clearAnimation();
				loadingImg.setVisibility(View.GONE);
				formLinear.clearAnimation();
				formLinear.setVisibility(View.VISIBLE);
				logoImg.clearAnimation();
				logoImg.layout(logoOldLeft, logoOldTop, logoOldRight, logoOldBottom);
				logoImg.invalidate();
			}
		}

		@Override
		protected void onPreExecute() {
			// userBiz is fetched here on the UI thread before the background step needs it.
			this.userBiz = UserBiz.getInstanceUserBiz(ctx);
			final Animation pullOutFormAni = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
			// fillAfter keeps the form faded out after the animation ends until onPostExecute
			// clears it on failure.
			pullOutFormAni.setFillAfter(true);
			pullOutFormAni.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// 获取移动前的logo ImageView的相关属性值 已备登陆出错时恢复到正确的位置
					logoOldLeft = logoImg.getLeft();
					logoOldTop = logoImg.getTop();
					logoOldRight = logoImg.getRight();
					logoOldBottom = logoImg.getBottom();
					// 动态的确定logo图标应该移动到的位置 没按百分比计算 而是按绝对像素计算移动的距离
					Display display = getWindowManager().getDefaultDisplay();
					Point point = new Point();
					// 传入参数设置Point为当前窗口的大小
					display.getSize(point);
					int y = point.y;
					// The Y delta runs from logoImg.getY() to a quarter of the window height minus
					// 88 px; for a 1920 px high window, 1920 / 4 - 88 = 392.
					int offset = y / 4 - 88;
					TranslateAnimation pullMoveUpLogoAni = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
							logoImg.getY(), Animation.ABSOLUTE, offset);
					pullMoveUpLogoAni.setDuration(1000);
					pullMoveUpLogoAni.setFillAfter(true);
					logoImg.startAnimation(pullMoveUpLogoAni);
					pullMoveUpLogoAni.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The loading image fades in only after the logo has finished moving,
							// which is why it starts invisible.
							Animation enterLoadingAni = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
							enterLoadingAni.setDuration(1000);
							loadingImg.startAnimation(enterLoadingAni);
							loadingImg.setVisibility(View.VISIBLE);
						}
					});

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			formLinear.startAnimation(pullOutFormAni);
		}

	}

	/**
	 * Runs the cached start. The param is the saved token, and the background step refreshes data
	 * from the stored download times. onPostExecute fills Global from the preferences and the
	 * local user map before opening the main activity. The loading drawable animates from
	 * onPreExecute until the delayed start.
	 */
	final class StartUpTask extends AsyncTask<String, Integer, String> {

		private AnimationDrawable anim;

		@Override
		protected String doInBackground(String... params) {

			String token = params[0];
			if (hasNetWork()) {
				BaseBiz baseBiz = BaseBiz.getInstance(ctx);
				try {
					long lastDownloadBaseTime = prefer.getLong("prefer_last_download_base_time", 0);
					// Passing the stored times makes the downloads start from the last saved
					// server times, or from 0 when none was saved.
					long serviceSysTime = baseBiz.initDownload(token, lastDownloadBaseTime);
					long lastDownloadCrmTime = prefer.getLong("prefer_last_download_crm_time", 0);
					ResponseSimpleResultTO resp = baseBiz.downloadSimpleCRM(token, lastDownloadCrmTime);
					if (resp != null) {
						if (resp.code == 1) {
							lastDownloadCrmTime = resp.responseSysTime;
							SharedPreferences.Editor editor = prefer.edit();
							editor.putLong("prefer_last_download_crm_time", lastDownloadCrmTime);
							editor.putLong("prefer_last_download_base_time", serviceSysTime);
							editor.commit();
						} else if (resp.code == -100) {
							String username = prefer.getString("prefer_username", "");
							String password = prefer.getString("prefer_password", "");
							String compenyCD = prefer.getString("prefer_company_code", "");
							UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
							LoginResultTO loginResultTO = userBiz.login(username, password, compenyCD);
							if (loginResultTO.code == 1) {
								Global.setToken(loginResultTO.token);
								Global.setMine(loginResultTO.user);
								resp = baseBiz.downloadSimpleCRM(loginResultTO.token, lastDownloadCrmTime);
								if (resp != null && resp.code == 1)
									lastDownloadCrmTime = resp.responseSysTime;
								SharedPreferences.Editor editor = prefer.edit();
								editor.putLong("prefer_last_download_crm_time", lastDownloadCrmTime);
								editor.putLong("prefer_last_download_base_time", serviceSysTime);
								editor.putString("prefer_token", loginResultTO.token);
								editor.commit();
							}
						}
					}

				} catch (Exception e) {
					NLog.e(e);
					ExceptionUtils.reportError(ctx, e);
				}
			}
			// The token is returned unchanged even if it was replaced above; onPostExecute reads
			// the saved token first and uses this value only as the fallback.
			return token;
		}

		@Override
		protected void onPostExecute(final String result) {
			if (result != null) {
				Handler handler = new Handler();
				// Waits DELAY_TIME - 800 = 1200 ms, so the loading animation is shown briefly
				// before the main activity opens.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						long companyRemoteId = prefer.getLong("prefer_company_remote_id", 0);
						// 获取用户信息，缓存至全局变量中
						UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
						HashMap<Long, UserVO> usersMap = userBiz.getAllUsersMap();
						UserVO mine = usersMap.get(prefer.getLong("prefer_user_remote_id", 0));
						Global.setUsers(usersMap);
						Global.setToken(prefer.getString("prefer_token", result));
						Global.setMine(mine);
						Global.setCompanyRemoteId(companyRemoteId);
						Global.setYunFileFolderUrl(companyRemoteId);
						Global.setYunPicFolderUrl(companyRemoteId);
						Global.setCompanyName(prefer.getString("prefer_company_name", ""));
						SharedPreferences.Editor editor = prefer.edit();
						// mine must be present in the local user map here; the head URL is rebuilt
						// from its headName on every cached start.
						editor.putString("prefer_head_url", mine.headName + "!80");
						editor.commit();

						anim.stop();

						Intent intent = new Intent();
						intent.setAction("com.nordenia.nsuperseller.MAIN");
						startActivity(intent);
						LoginActivity.this.finish();
					}

				}, DELAY_TIME - 800);

			} else {
				loadingImg.clearAnimation();
				loadingImg.setVisibility(View.GONE);
				formLinear.clearAnimation();
				formLinear.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			// The loading ImageView's background must be an AnimationDrawable; it is stopped in
			// the delayed runnable before the activity switch.
			this.anim = (AnimationDrawable) loadingImg.getBackground();
			anim.start();
		}

	}
}
