/*
 * Lets the user accept or reject one approval record with a typed comment; the record arrives in
 * the Intent as an ApproveVO under "extra_approve". agree and refuse each build an
 * ApproveResultVO, with result 1 or -1, and hand it to SubmitApproveResultTask. That task posts
 * the result with the global token and logs in once more with stored credentials if the server
 * answers -100. The activity finishes on code 1; otherwise it shows the server message or a
 * generic error.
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
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.ApproveResultVO;
import com.nordenia.nsuperseller.vo.ApproveVO;

/**
 * 编辑审批结果Activity类
 * @see BaseContentActivity
 */
public final class ApproveResultEditActivity extends BaseContentActivity {
	/*-----------UI控件------------*/
	private TextView titleTV;
	private EditText contentEdit;
	
	/*-------成员变量-------*/
	private ApproveBiz approveBiz;
	private ApproveVO approveVO;
	
	private NoneBtnNavFragment navFragment;
	private FragmentManager fragmentManager;
	
	/*------实现abstract方法----------*/
	/**
	 * 查找和初始化Views。
	 */
	@Override
	protected void findAndInitViews() {
		titleTV = (TextView) findViewById(R.id.tv_title);
		// Reads approveVO, so approveVO must already be set from the Intent when this runs.
		titleTV.setText(approveVO.title);
		contentEdit = (EditText) findViewById(R.id.edit_content);
	}
	/*------实现abstract方法----------*/
	
	/**
	 * 当Activity被首次创建，进行数据初始化工作
	 * 获取存放在Intent里的ApproveVO对象。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Read before setContentView, ahead of any view setup that needs the record's title.
		approveVO = (ApproveVO) intent.getSerializableExtra("extra_approve");
		approveBiz = ApproveBiz.getInstanceApproveBiz(ctx);
		setContentView(R.layout.activity_approve_result_edit);
		
		navFragment = new NoneBtnNavFragment();
		// On recreation the restored nav fragment is kept; the new instance goes unused and
		// fragmentManager stays null.
		if (savedInstanceState == null) {
			fragmentManager = getFragmentManager();
			FragmentTransaction transcation = fragmentManager.beginTransaction();
			transcation.add(R.id.frame_title_container, navFragment);
			transcation.commit();
		}
	}
	
	/**
	 * 响应同意按钮的点击事件。
	 * 对该审批单进行同意操作。
	 * @param v 触发点击事件的控件
	 */
	public void agree(View v){
		//提交审批结果
		ApproveResultVO result = new ApproveResultVO();
		result.approveRemoteId = approveVO.remoteId;
		result.comment = contentEdit.getText().toString();
		// 1 marks agreement; refuse sends -1 with the same id and comment.
		result.result = 1;
		// Without network nothing is sent and the typed comment stays in the field.
		if (hasNetWork()) {
			SubmitApproveResultTask submitTask = new SubmitApproveResultTask(); 
			submitTask.execute(result);
		}else{
			toastMessage(R.string.not_found_net);
		}
	}
	
	/**
	 * 响应不同意按钮的点击事件。
	 * 对该审批单进行不同意操作。
	 * @param v 触发点击事件的控件
	 */
	public void refuse(View v){
		//提交审批结果
		ApproveResultVO result = new ApproveResultVO();
		result.approveRemoteId = approveVO.remoteId;
		result.comment = contentEdit.getText().toString();
		result.result = -1;
		if (hasNetWork()) {
			SubmitApproveResultTask submitTask = new SubmitApproveResultTask(); 
			submitTask.execute(result);
		}else{
			toastMessage(R.string.not_found_net);
		}
	}
	
	//############################内部类#############################
	/**
	 * 提交审批结果的异步任务
	 */
	final class SubmitApproveResultTask extends AsyncTask<ApproveResultVO, Void, ResponseSimpleResultTO>{
		/**
		 * Fetched in onPreExecute on the UI thread, then read by doInBackground during a re-login.
		 */
		private SharedPreferences prefer;
		
		@Override
		protected void onPreExecute() {
			prefer = getPrefer();
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(ApproveResultVO... params) {
			ResponseSimpleResultTO response = null;
			try {
				// params[0] is the single ApproveResultVO passed to execute.
				response = approveBiz.submitApproveResult(Global.getToken(), params[0]);
				if (response != null && response.code == -100) {
					//token失效，重新登录一次
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					// If the login fails, the -100 response is returned, and onPostExecute shows
					// its msg.
					if (loginResult.code == 1) {
						//保存全局变量
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						//重新提交一次,不考虑网络错误
						response = approveBiz.submitApproveResult(Global.getToken(), params[0]);
						//重新保存SharePreferences
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// A null result comes from an exception or an empty response and falls to the generic
			// error toast.
			if (result != null) {
				if (result.code == 1) {
					//保存成功提交，返回上一个页面
					finish();
				}else{
					//提交失败，服务器返回信息
					toastMessage(result.msg);
				}
			}else{
				//提交失败
				toastMessage(R.string.error_submit);
			}
			
		}
		
	}
}
