/*
 * Lets the user pick approvers for a draft approval and submit it. All users from UserBiz appear
 * in a grid, where taps toggle a choice and the search key filters the adapter. The confirm button
 * runs SubmitApproveTask, which uploads the draft's photos and attachments and joins the returned
 * names and the chosen users' remote ids into comma-separated strings. It then submits them and
 * opens the approve list action with CLEAR_TOP on success, or shows an error toast otherwise. The
 * search flag makes the back key clear the filter before it leaves the screen.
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
import android.widget.GridView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ApproveChooseAdapter;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.to.ApproveDraftTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.ApproveVO;

import java.io.File;
import java.util.ArrayList;

public final class ApproveChooseActivity extends BaseContentActivity{

	private FragmentManager fragmentManager;
	private GridView userGrid;

	private UserBiz userBiz;
	private ApproveBiz approveBiz;
	private ApproveChooseAdapter adapter;
	
	/**
	 * Draft taken from the intent; onPreExecute and doInBackground both read its lists, so it must
	 * be present before a submit starts.
	 */
	private ApproveDraftTO draftTO;

	private OneIBtnSearchNavFragment navFragment;

	/**
	 * True while the search key is non-empty; onBackPressed uses it to reset the filter instead of
	 * leaving.
	 */
	private boolean search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_choose);

		userBiz = UserBiz.getInstanceUserBiz(ctx);
		approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
		
		this.draftTO = (ApproveDraftTO) getIntent().getSerializableExtra("extra_approve_draft");

		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.confirm);
		navFragment.setTitle(R.string.choose_approve);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {

			@Override
			public void onClick(View root, View v) {
				// Guarantees at least one chosen user, which the id join in doInBackground relies
				// on when it drops the leading comma.
				if (adapter.getChoosed().size() > 0) {
					if (hasNetWork()) {
						SubmitApproveTask submitTask = new SubmitApproveTask();
						submitTask.execute();
					} else {
						toastMessage(R.string.not_found_net);
					}
				} else {
					toastMessage(R.string.not_choose_approve);
				}
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			@Override
			public void onChange(CharSequence key) {
				if (key.length() > 0) {
					search = true;
				} else {
					search = false;
				}
				// An empty key restores the full list, which is how onBackPressed clears a search.
				adapter.getFilter().filter(key);
			}
		});

		ArrayList<UserTO> records = userBiz.getAllUserTO();
		adapter = new ApproveChooseAdapter(ctx, R.layout.grid_item_of_approve_choose, records);
		// userGrid is found in findAndInitViews, so that must already have run at this point.
		userGrid.setAdapter(adapter);
		userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.changChoose(position);
			}
		});

		fragmentManager = getFragmentManager();
		// On recreation this replaces the restored nav fragment, which has no listeners.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}

	final class SubmitApproveTask extends AsyncTask<Void, Integer, ResponseSimpleResultTO> {
		
		/**
		 * These counts are set in onPreExecute; totalSize is the larger of the two, so one loop
		 * serves both lists, and it stays 0 when both lists are empty or null.
		 */
		private int photoSize;
		private int attachSize;
		private int totalSize;
		
		private SharedPreferences prefer;
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;

		@Override
		protected ResponseSimpleResultTO doInBackground(Void... params) {
			ResponseSimpleResultTO response = null;
			try {
				
				StringBuilder photosBuilder = new StringBuilder();
				
				StringBuilder attachNameBuilder = new StringBuilder();
				StringBuilder attachPathBuilder = new StringBuilder();
				
				// Index i handles photo i and attachment i when each exists; with 3 photos and 5
				// attachments, indexes 0-2 upload both and 3-4 only an attachment, and progress
				// runs 1 to 5 to match the dialog max.
				for (int i = 0; i < totalSize; i++) {
					// With nothing to upload the loop never runs, so progress is never published
					// to the dialog, which is only created in that case.
					publishProgress(i+1);
					
					if (i < photoSize) {
						String cacheFileName = draftTO.photoList.get(i);
						cacheFileName = approveBiz.uploadImage(cacheFileName);
						// Every name gets a leading comma and the first one is cut off later, so
						// ",a,b" becomes "a,b".
						photosBuilder.append(",").append(cacheFileName);
					}
					
					if (i < attachSize) {
						String cacheFileName = draftTO.attachPathList.get(i);
						// An attachment is first copied by cacheFile and then uploaded; the name
						// and absolute path of the returned file go into two parallel lists in the
						// same order.
						cacheFileName = approveBiz.cacheFile(cacheFileName, "approve");
						cacheFileName = approveBiz.uploadFile(cacheFileName);
						File cacheFile = new File(cacheFileName);
						attachNameBuilder.append(",").append(cacheFile.getName());
						attachPathBuilder.append(",").append(cacheFile.getAbsolutePath());
					}
				}

				StringBuilder approveIdBuilder = new StringBuilder();
				ArrayList<UserTO> approveList = adapter.getChoosed();
				for (UserTO to : approveList) {
					approveIdBuilder.append(",").append(to.getVoRemoteId());
				}
				// substring(1) drops the first comma and would throw with no chosen users; the
				// confirm handler prevents that case.
				String approveId = approveIdBuilder.substring(1);

				ApproveVO vo = new ApproveVO();
				// An empty builder stays an empty string, because substring(1) on it would throw.
				if (attachNameBuilder.length() > 0) {
					vo.attachName = attachNameBuilder.substring(1);
				} else {
					vo.attachName = attachNameBuilder.toString();
				}
				vo.title = draftTO.title;
				vo.content = draftTO.content;
				if (photosBuilder.length() > 0) {
					vo.photos = photosBuilder.substring(1);
				} else {
					vo.photos = photosBuilder.toString();
				}
				if (attachPathBuilder.length() > 0) {
					vo.attachURL = attachPathBuilder.substring(1);
				} else {
					vo.attachURL = attachPathBuilder.toString();
				}

				response = approveBiz.submitApprove(Global.getToken(), vo, approveId);
				// token expired: log in again with the stored credentials and retry once
				if (response != null && response.code == -100) {
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					// Only a login result with code 1 replaces and stores the token and retries
					// the submit once; any other result leaves the first response in place.
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						response = approveBiz.submitApprove(Global.getToken(), vo, approveId);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				// Any failure, an upload included, returns the response as last set (null if it
				// came before the submit), and onPostExecute reports anything other than code 1 as
				// an error.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			// Preferences are read here on the UI thread, so the re-login in the background can
			// use them.
			prefer = getPrefer();
			
			if (draftTO.photoList != null) {
				photoSize = draftTO.photoList.size();
			}
			if (draftTO.attachPathList != null) {
				attachSize = draftTO.attachPathList.size();
			}
			if (photoSize > 0 || attachSize > 0) {
				// For example, 2 photos and 4 attachments give a total of 4, which is both the
				// dialog max and the value put in place of {1} in the message template.
				totalSize = photoSize > attachSize ? photoSize : attachSize;
				progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment();
				Bundle args = new Bundle();
				args.putInt("extra_progress_max", totalSize);
				args.putString("extra_progress_msg_template", getString(R.string.upload_approve_msg_template).replace("{1}", String.valueOf(totalSize)));
				progressMsgDialogFragment.setArguments(args);
				progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The dialog always exists here, because progress is only published when totalSize >
			// 0, and that is also when the dialog is created.
			progressMsgDialogFragment.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null && result.code == 1) {
				Intent intent = new Intent("com.nordenia.nsuperseller.APPROVE.LIST");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				toastMessage(R.string.error_submit);
			}
			// This is null when there was nothing to upload, because no dialog was shown in that
			// case.
			if (progressMsgDialogFragment != null) {
				progressMsgDialogFragment.dismiss();
			}
		}
	}

	@Override
	protected void findAndInitViews() {
		userGrid = (GridView) findViewById(R.id.grid_choose);
	}

	@Override
	public void onBackPressed() {
		if (search) {
			search = false;
			
			adapter.getFilter().filter("");
		} else {
			super.onBackPressed();
		}
	}
}
