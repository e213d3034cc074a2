/*
 * Shows the current user's companies from local storage in a pull-to-refresh list and returns the
 * tapped company's remote id and name to the caller. onCreate builds the title fragment and list
 * fragment, loads the records by the current user's remote id, and places both fragments in one
 * transaction.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.SimpleTextTitleAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.TitleTO;

import java.util.ArrayList;

/**
 * @className: ChooseCompanyActivity
 * @classDescription: 选择公司界面。
 */
public final class ChooseCompanyActivity extends BaseContentActivity {

    private FragmentManager fragmentManager;
    private NoneBtnNavFragment navFragment;
    private SwipeRefreshListFragment listFragment;

    private CompanyBiz companyBiz;

    private SimpleTextTitleAdapter<TitleTO> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);

        companyBiz = CompanyBiz.getInstance(ctx);
        navFragment = new NoneBtnNavFragment();
        navFragment.setTitle(R.string.my_customer);
        navFragment.setTitleClickable(false);

        // Records come from local data only; Global.getMine must already hold the logged-in user.
        ArrayList<TitleTO> records = companyBiz.getCompanyNameFromLocalByCreatorId(Global.getMine().remoteId);
        adapter = new SimpleTextTitleAdapter<TitleTO>(ctx, R.layout.list_item_of_simple_text, records);

        listFragment = new SwipeRefreshListFragment();
        listFragment.setListAdapter(adapter);
        listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {
            @Override
            public void onListItemClick(int position) {
                // The click position is one ahead of the adapter index, so position 1 reads the
                // first record.
                TitleTO to = adapter.getItem(position - 1);
                Intent intent = new Intent();
                intent.putExtra("extra_company_remote_id", to.getVoRemoteId());
                intent.putExtra("extra_company_name", to.getTitleName());
                // The result carries both extras and the screen closes at once, so only one
                // company can be chosen per launch.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The configured fragments above replace the ones a recreated activity restores.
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
