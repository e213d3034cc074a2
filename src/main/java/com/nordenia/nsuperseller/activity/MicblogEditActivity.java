/*
 * Composes a micro-blog post made of text, images chosen in a picker, or both, and submits it.
 * Images come back in onActivityResult and are cached through micblogBiz. Their cache names are
 * kept in photosUrl, which both the nine-image grid and its delete callback work on. The confirm
 * button checks the input and starts SaveMicblogTask. The task uploads each cached image in order,
 * joins the returned names with commas and submits the post. On code -100 it logs in again with
 * the stored credentials and submits once more. The submiting flag blocks a second submit until
 * onPostExecute clears it.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.MicblogBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.NineImageFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.MicblogVO;

import java.util.ArrayList;

public final class MicblogEditActivity extends BaseContentActivity {
	/**
	 * Request code that goToCamera sends and onActivityResult matches to recognise the picker
	 * result.
	 */
	private static final int REQUEST_CHOOSE_IMG = 1;
	private FragmentManager fragmentManager;
	/**
	 * Cache file names of the chosen images, in grid order. The grid's delete callback removes
	 * from it by index, and the upload task reads it by index.
	 */
	private ArrayList<String> photosUrl;
	private EditText contentEdit;
	private MicblogBiz micblogBiz;
	private NineImageFragment nineImageFragment;
	/**
	 * True from a submit tap until onPostExecute, so taps made during a save start no second task.
	 */
	private boolean submiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_content_camera_edit);

		micblogBiz = MicblogBiz.getInstanceMicblogBiz(ctx);

		photosUrl = new ArrayList<String>();

		OneIBtnNavFragment navFragment = new OneIBtnNavFragment();
		navFragment.setOpIBtnImage(R.drawable.confirm);
		navFragment.setTitle(R.string.micblog);
		navFragment
				.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
					@Override
					public void onClick(View root, View v) {
						String content = contentEdit.getText().toString();
						// A post passes this check with text alone, with at least one image alone,
						// or with both.
						if (StringUtils.isNotEmpty(content)
								|| photosUrl.size() != 0) {
							if (hasNetWork()) {
								MicblogVO micblogVO = new MicblogVO();
								// An image-only post gets a fixed text as its content, so the
								// submitted VO never has empty content.
								if (StringUtils.isEmpty(content)) {
									micblogVO.content = "图片";
								} else {
									micblogVO.content = content;
								}

								// The network check and the VO still run while a save is in
								// progress; only starting the task is skipped.
								if (!submiting) {
									submiting = true;
									SaveMicblogTask saveTask = new SaveMicblogTask();
									saveTask.execute(micblogVO);
								}
							} else {
								toastMessage(R.string.not_found_net);
							}
						} else {
							toastMessage(R.string.content_empty);
						}
					}
				});

		nineImageFragment = new NineImageFragment();
		Bundle args = new Bundle();
		args.putString("extra_action",
				"com.nordenia.nsuperseller.SHOW.IMAGE");

		nineImageFragment.setArguments(args);

		nineImageFragment
				.setOnDelListener(new NineImageFragment.OnDelListener() {
					@Override
					public void onDel(int position) {
						// Removing the same index the grid removed keeps photosUrl in step with
						// what is shown, so the upload sends only the images still displayed.
						photosUrl.remove(position);
					}
				});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		// replace rather than add, so any fragments a recreated activity restores give way to
		// these configured ones.
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_nine_image_container, nineImageFragment);
		transcation.commit();

	}

	@Override
	protected void findAndInitViews() {
		// contentEdit is assigned here and read by the confirm listener only at tap time.
		this.contentEdit = (EditText) this.findViewById(R.id.edit_content);
	}

	class SaveMicblogTask extends
			AsyncTask<MicblogVO, Integer, ResponseSimpleResultTO> {

		/**
		 * Created only when there are photos to upload; it stays null for text-only posts, hence
		 * the null check before dismiss.
		 */
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;
		/**
		 * Snapshot of photosUrl.size() taken on the UI thread in onPreExecute; the upload loop
		 * uses it as its bound.
		 */
		private int photoSize;

		@Override
		protected ResponseSimpleResultTO doInBackground(MicblogVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				StringBuilder photosBuilder = new StringBuilder();
				// Progress is published before each upload: with 3 photos the dialog receives 1, 2
				// and 3 as each upload starts.
				for (int i = 0; i < photoSize; i++) {
					this.publishProgress(i + 1);
					String cacheFileName = photosUrl.get(i);
					cacheFileName = micblogBiz.uploadImage(cacheFileName);
					// Each name is prefixed with a comma, so names a and b give ",a,b", which
					// substring(1) turns into "a,b". With no photos, photos stays unset.
					photosBuilder.append(",").append(cacheFileName);
				}

				MicblogVO micblogVO = params[0];
				if (photosBuilder.length() > 0)
					micblogVO.photos = photosBuilder.substring(1);

				response = micblogBiz.submitMicblog(Global.getToken(),
						micblogVO);

				// Token expired: log in again with the saved credentials and retry
				if (response != null && response.code == -100) {
					SharedPreferences prefer = MicblogEditActivity.this
							.getPrefer();
					String username = prefer.getString(
							"prefer_username", "");
					String password = prefer.getString(
							"prefer_password", "");
					String compenyCD = prefer.getString(
							"prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username,
							password, compenyCD);

					// Only a login with code 1 stores the new token in Global and the preferences
					// and retries the submit. Otherwise the -100 response is returned and its msg
					// is shown.
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = micblogBiz.submitMicblog(loginResult.token,
								micblogVO);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token",
								loginResult.token);
						editor.commit();
					}
				}

			} catch (Exception e) {
				// An exception leaves response at its last assigned value. If it happens before
				// the first submit, for example during an upload, that value is null and
				// onPostExecute shows error_save.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The dialog exists here: progress is published only inside the photo loop, which runs
			// only when photoSize > 0, the same case that created the dialog.
			progressMsgDialogFragment.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				if (result.code == 1) {
					// A success closes the screen; any other code shows the server's message and
					// keeps the draft for another try.
					finish();
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
			if (progressMsgDialogFragment != null) {
				progressMsgDialogFragment.dismiss();
			}
			// Cleared after every outcome so the user can submit again.
			submiting = false;

		}

		@Override
		protected void onPreExecute() {
			photoSize = photosUrl.size();
			// Text-only posts skip the progress dialog entirely.
			if (photoSize > 0) {
				progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment();
				Bundle args = new Bundle();
				args.putInt(
						"extra_progress_max",
						photoSize);
				args.putString(
						"extra_progress_msg_template",
						getString(R.string.upload_image_msg_template));
				progressMsgDialogFragment.setArguments(args);
				progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the superclass.
		if (requestCode == REQUEST_CHOOSE_IMG) {
			// A null result, such as a cancelled picker, leaves the current selection unchanged.
			if (data != null) {
				if (hasNetWork()) {
					// A new selection replaces the previous images rather than adding to them.
					photosUrl.clear();

					@SuppressWarnings("unchecked")
					ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>) data
							.getSerializableExtra("extra_image_uri_list");
					for (ImageMediaTO to : list) {
						// Each picked path is cached through micblogBiz with the fixed arguments
						// shown. The returned name is what the task uploads later.
						String cacheFileName = micblogBiz.cacheImage(to.path,
								720, 540, "log");
						photosUrl.add(cacheFileName);
					}

					nineImageFragment.setImages(photosUrl);

				} else {
					toastMessage(R.string.not_found_net);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens the multi-image picker; its result returns to onActivityResult under
	 * REQUEST_CHOOSE_IMG.
	 */
	public void goToCamera(View v) {
		Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
		startActivityForResult(intent, REQUEST_CHOOSE_IMG);
	}

}
