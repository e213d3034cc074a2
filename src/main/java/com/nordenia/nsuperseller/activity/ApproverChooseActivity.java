/*
 * Lets the user pick more approvers from a grid of local users. The grid leaves out anyone already
 * in the "extra_approver_list" list passed in, and the list is fetched by getAllUserTOWithOut with
 * the current user's remote id. LoadDataTask builds this filtered list off the UI thread and hands
 * it to the adapter. Taps toggle a user's selection, the search box filters the adapter, and
 * confirm returns adapter.getChoosed() under the same extra with RESULT_OK. The search flag lets
 * Back clear an active filter before leaving.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ApproveChooseAdapter;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.to.UserTO;

import java.util.ArrayList;

/**
 * ApproverChooseActivity负责选择审批人的活动。
 * @see BaseContentActivity
 */
public final class ApproverChooseActivity extends BaseContentActivity {
	/*------成员变量--------*/
	private ApproveChooseAdapter adapter;
	private GridView userGrid;
	private UserBiz userBiz;
	/**
	 * Approvers the caller already chose; LoadDataTask calls contains on it, so the caller must
	 * supply this extra.
	 */
	private ArrayList<UserTO> approverList;
	/**
	 * True while the search box holds text, so Back clears the filter instead of closing.
	 */
	private boolean search;
	
	private OneIBtnSearchNavFragment navFragment;
	private FragmentManager fragmentManager;
	
	/*------实现abstract方法----------*/
	/**
	 * 查找和初始化Views。
	 */
	@Override
	protected void findAndInitViews() {
		userGrid = (GridView) findViewById(R.id.grid_choose);
	}
	/*------实现abstract方法----------*/
	
	/**
	 * 当Activity被首次创建，进行数据初始化工作
	 * 获取Intent中传入的审核人的列表，准备本地缓存数据。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_choose);
		
		userBiz = UserBiz.getInstanceUserBiz(ctx);
		Intent intent = getIntent();
		//获取传进来的approveList
		approverList = (ArrayList<UserTO>) intent.getSerializableExtra("extra_approver_list");
		
		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.confirm);
		navFragment.setTitle(R.string.choose_approve);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent();
				// The adapter only holds users who were not in approverList, so the result carries
				// just the picks made on this screen.
				intent.putExtra("extra_approver_list", adapter.getChoosed());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			@Override
			public void onChange(CharSequence key) {
				if (key.length() > 0) {
					search = true;
				}else{
					search = false;
				}
				// Filtering runs even for an empty key, which restores the full list.
				adapter.getFilter().filter(key);
			}
		});
		
		ArrayList<UserTO> records = new ArrayList<UserTO>();
		adapter = new ApproveChooseAdapter(ctx, R.layout.grid_item_of_approve_choose, records);
		userGrid.setAdapter(adapter);
		userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Toggles the selection of the tapped user; the grid position is used directly as
				// the adapter index.
				adapter.changChoose(position);
			}
		});
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
		
		LoadDataTask loadTask = new LoadDataTask();
		loadTask.execute();
	}
	
	/**
	 * 重写onBackPressed。
	 * 当处于搜索时，取消搜索。否则退出当前Activity。
	 */
	@Override
	public void onBackPressed() {
		if (search) {
			// Always sets search to false, since this branch runs only while it is true.
			search = !search;
			adapter.getFilter().filter("");
		}else{
			super.onBackPressed();
		}
	}
	
	//###############################内部类###################################
	/**
	 * 读取本地用户信息数据的任务类。
	 * 过滤Intent中传递过来的审批人。
	 */
	class LoadDataTask extends AsyncTask<Void, Void, ArrayList<UserTO>>{

		@Override
		protected void onPreExecute() {}

		@Override
		protected ArrayList<UserTO> doInBackground(Void... params) {
			ArrayList<UserTO> result = new ArrayList<UserTO>();
			ArrayList<UserTO> records = userBiz.getAllUserTOWithOut(Global.getMine().remoteId);
			for(UserTO user : records){
				// Membership is decided by UserTO.equals, so users already chosen are not shown
				// again.
				if (!approverList.contains(user)) {
					result.add(user);
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(ArrayList<UserTO> result) {
			// Replaces the adapter's empty initial list once the background load finishes.
			adapter.setData(result);
		}
	}
}
