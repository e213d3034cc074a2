/*
 * Shows the current user's companies from local storage so that one can be picked for a new
 * opportunity. Typing in the search bar filters the adapter. Tapping a row opens the opportunity
 * editor with that company's remote id and name. The add button instead starts the add-company
 * screen by its action name. Both paths finish this activity, so going back does not return to the
 * list.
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

public final class OpportunityChooseCompanyActivity extends BaseContentActivity {
	
	private CompanyBiz companyBiz;
	
	private OneIBtnSearchNavFragment navFragment;
	private SwipeRefreshListFragment listFragment;
	private SimpleTextTitleAdapter<TitleTO> adapter;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_list);
		
		companyBiz = CompanyBiz.getInstance(ctx);

		navFragment = new OneIBtnSearchNavFragment();
		navFragment.setOpIBtnImage(R.drawable.simple_add);
		navFragment.setTitle(R.string.choose_customer); // "选择客户"
		navFragment.setTitleClickable(false);
		navFragment.setOnOpClickListener(new OneIBtnSearchNavFragment.OnOpClickListener() {
			
			@Override
			public void onClick(View root, View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.ADD.COMPANY");
				startActivity(intent);
				// Finishing here makes the add-company screen replace this list rather than sit on
				// top of it.
				finish();
			}
		});
		navFragment.setOnKeyChangedListener(new OneIBtnSearchNavFragment.OnKeyChangedListener() {
			
			@Override
			public void onChange(CharSequence key) {
				// The adapter is assigned further down in onCreate, before the fragments are
				// committed, so it exists by the time the user can type.
				adapter.getFilter().filter(key);
			}
		});

		// Only companies whose creator id matches the signed-in user's remote id are listed, read
		// locally with no network request.
		ArrayList<TitleTO> records = companyBiz.getCompanyNameFromLocalByCreatorId( Global.getMine().remoteId );
		adapter = new SimpleTextTitleAdapter<TitleTO>(ctx, 
				R.layout.list_item_of_simple_text, records);
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
			
			@Override
			public void onListItemClick(int position) {
				// Positions from the list fragment are treated as one ahead of adapter indexes, so
				// a tap at position 1 picks adapter item 0.
				TitleTO to = adapter.getItem(position-1);
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.EDIT");
				intent.putExtra("extra_company_remote_id", to.getVoRemoteId());
				// The same two extras as the add-company screen sends on success, so the editor
				// gets the same input from either path.
				intent.putExtra("extra_company_name", to.getTitleName());
				startActivity(intent);
				finish();
			}
		});
		
		// Both fragments replace the ones the fragment manager restores after recreation.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.replace(R.id.frame_content_container, listFragment);
		transcation.commit();
		
	}
	
	@Override
	protected void findAndInitViews() {
	}

}
