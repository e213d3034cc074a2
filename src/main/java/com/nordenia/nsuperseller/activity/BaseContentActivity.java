/*
 * Base for content screens that supplies an empty findAndInitViews and handles logoff by showing
 * the logoff dialog under the tag LOGOFF.
 */
package com.nordenia.nsuperseller.activity;

import com.nordenia.nsuperseller.fragment.LogoffDialogFragment;

/**
 * @className: BaseContentActivity
 * @classDescription: 有主要内容的Activity的基类。
 */
public abstract class BaseContentActivity extends BaseActivity implements Logoffable {

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void findAndInitViews() {
    }

    @Override
    public void logoff() {
        LogoffDialogFragment logoffDialogFragment = new LogoffDialogFragment();
        logoffDialogFragment.show(getFragmentManager(), "LOGOFF");
    }
}
