/*
 * Lets the user choose employees who are not yet linked to an opportunity and links them on the
 * server. The opportunity is looked up locally from the remote id in the intent. That opportunity
 * decides which employees are listed and which remote opportunity the save request targets. Taps
 * toggle a row's checked state, the search bar filters rows, and the confirm button passes the
 * checked rows to SaveRelativeTask. That task sends their remote ids as one comma-separated string
 * and closes the screen when the server reports success.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.CheckableTextTitleListAdapter;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.OpportunityVO;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class OpportunityChooseEmployeActivity extends BaseContentActivity {
	
	private OpportunityBiz opportunityBiz;
	private EmployeBiz employeBiz;
	
	/**
	 * Read by the employee query in onCreate and later by SaveRelativeTask on its background
	 * thread.
	 */
	private OpportunityVO opportunityVO;
	
	private OneIBtnSearchNavFragment navFragment;
	private SwipeRefreshListFragment listFragment;
	private CheckableTextTitleListAdapter<TitleTO> adapter;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employe_list);
		// 0L is used when the caller supplies no opportunity id.
		long oppoRemoteId = getIntent().getLongExtra("extra_opportunity_remote_id", 0L);
		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		opportunityVO = opportunityBiz.getOpportunityByRemoteId( oppoRemoteId );
		
		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.confirm);
		navFragment.setTitle(R.string.choose_contact); // "选择联系人"
		navFragment.setTitleClickable(false);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
			
			@Override
			public void onClick(View root, View v) {
				// The checked rows are read at click time and handed to a new task, since an
				// AsyncTask instance can run only once.
				ArrayList<TitleTO> choosed = adapter.getChoosed();
				SaveRelativeTask saveTask = new SaveRelativeTask();
				saveTask.execute(choosed);
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			
			@Override
			public void onChange(CharSequence key) {
				adapter.getFilter().filter(key);
			}
		});
		// Employees already related to this opportunity are left out, so only new links can be
		// chosen.
		ArrayList<TitleTO> records = employeBiz.getEmployeFromLocalWithoutRelatived(opportunityVO);
		adapter = new CheckableTextTitleListAdapter<TitleTO>(ctx, 
				R.layout.list_item_of_checkable_text, records);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			
			@Override
			public void onListItemClick(int position) {
				// Positions from the list fragment are treated as one ahead of adapter indexes; a
				// tap at position 3 toggles adapter item 2.
				adapter.changChoose(position-1);
			}
		});
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
	}
	
	
	// ---------------------- 保存联系人 ------------------------------
	/**
	 * 保存联系人
	 *
	 */
	class SaveRelativeTask extends AsyncTask<ArrayList<TitleTO>, Void, ResponseSimpleResultTO>{

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected ResponseSimpleResultTO doInBackground(ArrayList<TitleTO>... params) {
			// 进行网络请求
			ResponseSimpleResultTO result = null;
			// Each id gets a leading comma. For chosen ids 5 and 9 the builder holds ",5,9", and
			// the substring below sends "5,9".
			StringBuilder idBuilder = new StringBuilder();
			for (TitleTO to : params[0]) {
				idBuilder.append(",").append(to.getVoRemoteId());
			}
			
			try {
				// drop the leading comma; nothing chosen gives an empty id list
				result = opportunityBiz.addEmployeFromOpportunity(Global.getToken(), 
						opportunityVO.remoteId, idBuilder.length() > 0 ? idBuilder.substring(1) : "");
			} catch (MalformedURLException e) {
				// On a caught MalformedURLException, result stays null and onPostExecute shows the
				// generic save error.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(result!=null){
				// Code 1 means the links were saved. The screen then just closes and returns no
				// result to the caller; other codes show the server's message and keep the
				// selection.
				if(result.code == 1){
					finish();
					
				}else{
					// 显示异常信息
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}
		}
		
	}

}
