/*
 * Lists the current user's companies from local storage, narrowed by the search box, so one can be
 * chosen. Tapping a row opens the employee edit screen with that company's remote id and name. The
 * add button opens the add-company screen instead. Either way the activity finishes, so the next
 * screen takes its place.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.SimpleTextTitleAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnSearchNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.TitleTO;

import java.util.ArrayList;

public final class EmployeChooseCompanyActivity extends BaseContentActivity {
	private FragmentManager fragmentManager;
	private OneIBtnSearchNavFragment navFragment;
	private SwipeRefreshListFragment listFragment;

	private SimpleTextTitleAdapter<TitleTO> adapter;

	private CompanyBiz companyBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_list);
		companyBiz = CompanyBiz.getInstance(ctx);
		// 先初始化标题和列表
		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.my_customer);
		navFragment.setTitleClickable(false);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.ADD.COMPANY");
				startActivity(intent);
				finish();
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			@Override
			public void onChange(CharSequence key) {
				// The adapter field is read when a key changes, not when the listener is set, so
				// assigning it further down in onCreate is enough.
				adapter.getFilter().filter(key);
			}
		});

		// Only companies whose creator is the logged-in user are read, and only once in onCreate;
		// the list is not reloaded when the activity resumes.
		ArrayList<TitleTO> records = companyBiz.getCompanyNameFromLocalByCreatorId(Global.getMine().remoteId);

		adapter = new SimpleTextTitleAdapter<TitleTO>(ctx, R.layout.list_item_of_simple_text, records);

		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			@Override
			public void onListItemClick(int position) {
				// The clicked position is one more than the adapter index, so position 1 selects
				// item 0.
				TitleTO to = adapter.getItem(position - 1);
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.EDIT");
				intent.putExtra("extra_company_remote_id", to.getVoRemoteId());
				intent.putExtra("extra_company_name", to.getTitleName());
				startActivity(intent);
				finish();
			}
		});

		// The configured fragments above replace the ones a recreated activity restores.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		// The title and the list go into separate containers of activity_company_list in one
		// transaction, so both appear together.
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {

	}
}
