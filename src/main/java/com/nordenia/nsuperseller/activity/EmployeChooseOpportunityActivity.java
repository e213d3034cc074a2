/*
 * Lets the user pick opportunities to link to the employee whose remote id arrives in the intent.
 * The list shows local opportunities not yet linked to that employee. Tapping a row toggles its
 * check, the search box filters the rows, and the confirm button sends the checked ones through
 * SaveRelativeTask. A successful reply finishes the activity; otherwise a message is shown and the
 * choices stay.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.CheckableOpportunityListAdapter;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.OpportunityTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.EmployeVO;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class EmployeChooseOpportunityActivity extends BaseContentActivity {
	private FragmentManager fragmentManager;
	private OneIBtnSearchNavFragment navFragment;
	private SwipeRefreshListFragment listFragment;

	private EmployeVO employeVO;

	private OpportunityBiz opportunityBiz;
	private EmployeBiz employeBiz;

	private CheckableOpportunityListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_opportunity_list);

		// Defaults to 0 when the extra is absent. The id is resolved to the local EmployeVO, which
		// both the list query and the save use.
		long employeRemoteId = getIntent().getLongExtra("extra_employe_remote_id", 0);
		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
		employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		employeVO = employeBiz.getEmployeByRemoteId(employeRemoteId);

		// 先初始化标题和列表
		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.confirm);
		navFragment.setTitle(R.string.choose_opportunity);
		navFragment.setTitleClickable(false);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				// Only the checked items are sent. With none checked, the task still runs and
				// submits an empty id string.
				ArrayList<OpportunityTO> choosed = adapter.getChoosed();
				SaveRelativeTask saveTask = new SaveRelativeTask();
				saveTask.execute(choosed);
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			@Override
			public void onChange(CharSequence key) {
				// The adapter field is read when a key changes, so it is assigned by then.
				adapter.getFilter().filter(key);
			}
		});

		// onResume runs after every onCreate and reloads the opportunities of the employee's
		// company that are not linked to the employee yet.
		ArrayList<OpportunityTO> records = opportunityBiz.getOpportunityFromLocalWithoutRelatived(employeVO);

		adapter = new CheckableOpportunityListAdapter(ctx, R.layout.list_item_of_checkable_opportunity, records);

		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// The position is one past the adapter index, so position 1 toggles item 0.
				adapter.changChoose(position - 1);
			}
		});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_opportunity_container, listFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<OpportunityTO> records = opportunityBiz.getOpportunityFromLocalWithoutRelatived(employeVO);
		// setData swaps the adapter's rows for the freshly queried ones.
		adapter.setData(records);
	}

	class SaveRelativeTask extends AsyncTask<ArrayList<OpportunityTO>, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ResponseSimpleResultTO doInBackground(ArrayList<OpportunityTO>... params) {
			ResponseSimpleResultTO result = null;
			StringBuilder idBuilder = new StringBuilder();
			for (OpportunityTO to : params[0]) {
				// Each id gets a leading comma. For example, ids 5 and 9 build ",5,9", and
				// dropping the first character gives "5,9".
				idBuilder.append(",").append(to.getVoRemoteId());
			}
			// 去掉开头的逗号，未选择时为空串
			String ids = idBuilder.length() > 0 ? idBuilder.substring(1) : "";
			try {
				// Runs on a background thread. The result stays null if a MalformedURLException is
				// caught, which onPostExecute reports as a generic save error.
				result = employeBiz.addOpportunityFromEmploye(Global.getToken(), employeVO.remoteId, ids);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				if (result.code == 1) {
					// Code 1 means the links were saved, and finishing returns to the previous
					// screen.
					finish();
				} else {
					// On failure the activity stays open with the choices intact, so the user can
					// confirm again.
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
	}
}
