/*
 * Builds a confirm dialog for logging off. Confirming wipes local state step by step, namely the
 * shared preferences, the push alias and tags, the database and Global. It then broadcasts an exit
 * action to close running activities, finishes the current one and starts the app's launch
 * activity again. Cancelling leaves all of that in place and calls UmengUpdateAgent.forceUpdate
 * instead.
 */
package com.nordenia.nsuperseller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.BaseBiz;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashSet;

public final class LogoffDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置Dialog风格
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.logoff);
		builder.setMessage(R.string.msg_logoff_confirm);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//清除偏好
	    		SharedPreferences prefer = getActivity().getSharedPreferences(
	    				"N_SUPEER_SELLER_SHARED", Activity.MODE_PRIVATE);
	    		// clear() followed by commit() removes every key in this preferences file and
	    		// writes the result synchronously before the next step runs.
	    		SharedPreferences.Editor editor = prefer.edit();
	    		editor.clear();
	    		editor.commit();
	    		//清空别名
	            JPushInterface.init(getActivity());
	            // An empty alias and an empty tag set replace whatever was registered for this
	            // device, and push is stopped after that.
	            JPushInterface.setAliasAndTags(getActivity(), 
	                    "", new HashSet<String>());
	            JPushInterface.stopPush(getActivity());
	            //数据库清空
	    		BaseBiz baseBiz = BaseBiz.getInstance(getActivity());
	    		baseBiz.clearDB();
	    		Global.clear();
	    		//结束所有正在运行的Activity
	    		Intent intent = new Intent("com.nordenia.nsuperseller.EXIT.ALL");
	    		// Only receivers registered for this action see the broadcast, so the current
	    		// activity is also finished directly.
	    		getActivity().sendBroadcast(intent);
				getActivity().finish();
				
				//实现真正完全重启
				intent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(getActivity().getPackageName());
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//检查更新
				UmengUpdateAgent.forceUpdate(getActivity());
			}
		});
		AlertDialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * 
	 * <p>
	 * Description:对话框中按钮的点击事件
	 * </p>
	 *
	 */
	public interface DialogBtnListener {
		/**
		 * 
		 * <p>
		 * Description:doPositiveClick
		 * </p>
		 *
		 */
		void doPositiveClick();

		/**
		 * 
		 * <p>
		 * Description:doNegativeClick：按钮的点击事件
		 * </p>
		 *
		 */
		void doNegativeClick();
	}


}
