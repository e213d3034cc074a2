/*
 * Shows the employees linked to one sales opportunity, loaded page by page from the server when
 * online or from local storage when offline. onCreate looks up the opportunity from the remote id
 * in the intent, builds the add popup, navigation bar and swipe-refresh list, and wires their
 * listeners; onResume then resets paging and starts the first download.
 * DownloadMoreExistEmployeTask appends each page to the shared adapter and advances currentPage,
 * logging in again once if the token has expired. The scroll listener asks for more pages until
 * totalCount is reached. Long-pressing a row unlinks that employee through RemoveRelativeTask and
 * reloads, and a letter bar jumps to names starting with a touched letter.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.SimpleTextTitleAdapter;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.ConfirmMsgDialogFragment;
import com.nordenia.nsuperseller.fragment.ConfirmMsgDialogFragment.OnDialogBtnListener;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment.OnOpClickListener;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment.OnListItemLongClickListener;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment.OnListScrollListener;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.OpportunityVO;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class OpportunityExistEmployeActivity extends BaseContentActivity {
    /** 其他栏UI */
    private LinearLayout letterLinear;
    /**
     * Shows the letter under the finger while the letter bar is touched; it is hidden again on
     * release.
     */
    private TextView overlayTV;

    /**
     * The one list model shared by both tasks, the click handlers and the letter bar; it is
     * cleared before every reload that restarts from page 1.
     */
    private SimpleTextTitleAdapter<TitleTO> adapter;
    /** 当前页码 */
    private long currentPage;
    /**
     * True from a download's onPreExecute until its onPostExecute, so the scroll listener does not
     * start a second page request while one is running.
     */
    private boolean loading;
    /**
     * Total number of linked employees as reported by the server; scroll paging stops once the
     * adapter holds this many rows, and it stays 0 until the first successful page.
     */
    private int totalCount;

    /** 弹窗相关 */
    private PopupWindow addPop;

    private SwipeRefreshListFragment listFragment;
    private OneIBtnNavFragment navFragment;
    private FragmentManager fragmentManager;

    private OpportunityBiz opportunityBiz;
    private EmployeBiz employeBiz;

    /** 相关的sys_opportunity对象 */
    private OpportunityVO opportunityVO;

    /**
     * 27 entries, "#" then a to z; the touch handler splits the bar's height into 27 equal slices
     * and maps the finger's slice to one of these.
     */
    private String[] letterArr = {
            "#" , "a" , "b" , "c" , "d" , "e" , "f" , "g" , "h" , "i" , "j" , "k" , "l" , "m" , "n" , "o" ,
            "p" , "q" , "r" , "s" , "t" , "u" , "v" , "w" , "x" , "y" , "z"
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employe_list);

        // 取得传入的Remote Id
        long opportunityRemoteId = getIntent().getLongExtra("extra_opportunity_remote_id", 0);
        opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
        // Every click handler and task below reads remoteId, companyRemoteId or name from this
        // object, so the lookup must find a record for the passed id (the intent default is 0).
        opportunityVO = opportunityBiz.getOpportunityByRemoteId(opportunityRemoteId);
        // Biz
        employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
        LinearLayout popupRoot = (LinearLayout)LayoutInflater.from(ctx).inflate(R.layout.popup_of_employ_add, null);
        // 宽高
        addPop = new PopupWindow(popupRoot, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Button addLogBtn = (Button) popupRoot.findViewById(R.id.btn_edit);
        addLogBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each popup button closes the popup before starting its screen, so it is not left
                // open when the user comes back.
                addPop.dismiss();
                Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.EDIT");
                // The company id is passed only when the opportunity belongs to a company
                // (non-zero); the opportunity id is always passed.
                if (opportunityVO.companyRemoteId != 0) {
                    intent.putExtra("extra_company_remote_id", opportunityVO.companyRemoteId);
                }
                intent.putExtra("extra_opportunity_remote_id", opportunityVO.remoteId);
                startActivity(intent);
            }
        });

        Button addEmployeBtn = (Button)popupRoot.findViewById(R.id.btn_import);
        addEmployeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addPop.dismiss();
                // 有客户的机会从该客户的联系人中选择，否则从没有归属的联系人中导入
                Intent intent = new Intent(opportunityVO.companyRemoteId != 0 ? "com.nordenia.nsuperseller.OPPORTUNITY.CHOOSE.EMPLOYE"
                        : "com.nordenia.nsuperseller.EMPLOYE.LIST.NO.OWNER");
                if (opportunityVO.companyRemoteId != 0) {
                    intent.putExtra("extra_company_remote_id", opportunityVO.companyRemoteId);
                }
                intent.putExtra("extra_opportunity_remote_id", opportunityVO.remoteId);
                startActivity(intent);
            }
        });

        // Third popup action: same extras as the other two, with the company id again only when
        // non-zero.
        Button addOpportunityBtn = (Button)popupRoot.findViewById(R.id.btn_contact);
        addOpportunityBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addPop.dismiss();
                Intent intent = new Intent("com.nordenia.nsuperseller.CONTACT.SYS");
                if (opportunityVO.companyRemoteId != 0) {
                    intent.putExtra("extra_company_remote_id", opportunityVO.companyRemoteId);
                }
                intent.putExtra("extra_opportunity_remote_id", opportunityVO.remoteId);
                startActivity(intent);
            }
        });
        // Navigation Fragment
        navFragment = new OneIBtnNavFragment();
        navFragment.setTitle(R.string.contact);
        // 是自己创建的销售机会才显示添加按钮
        if (opportunityVO.creatorRemoteId == Global.getMine().remoteId) {
            navFragment.setOpIBtnImage(R.drawable.simple_add);
        }
        navFragment.setTitle(R.string.relative_employe);
        navFragment.setOnOpClickListener(new OnOpClickListener() {

            @Override
            public void onClick(View root, View v) {
                // Offline, the popup is never shown and only a toast appears; online, the same
                // button both opens and closes it.
                if (hasNetWork()) {
                    if (addPop.isShowing()) {
                        addPop.dismiss();
                    } else {
                        addPop.showAsDropDown(root);
                    }
                } else {
                    toastMessage(R.string.not_found_net);
                }
            }
        });
        // adapters
        ArrayList<TitleTO> records = new ArrayList<TitleTO>();

        // Starts empty; rows arrive from onResume, pull-to-refresh or scroll paging.
        adapter = new SimpleTextTitleAdapter<TitleTO>(ctx, R.layout.list_item_of_simple_text,
                records);
        // 点击事件
        listFragment = new SwipeRefreshListFragment();
        listFragment.setListAdapter(adapter);

        listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener() {

            @Override
            public void onListItemClick(int position) {

                // The list position is shifted down by one before indexing the adapter, so
                // position 1 opens the first record.
                TitleTO to = adapter.getItem(position - 1);
                Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.MAIN");
                intent.putExtra("extra_employe_remote_id", to.getVoRemoteId());
                intent.putExtra("extra_company_name", to.getOtherDataOne());
                // With CLEAR_TOP, an employee screen already in the task is brought forward and
                // the activities above it are removed instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        listFragment.setOnListItemLongClickListener(new OnListItemLongClickListener() {

            @Override
            public void onListItemClick(int position) {

                // Final so the dialog callback below can read the pressed row after this method
                // returns.
                final TitleTO to = adapter.getItem(position - 1);

                ConfirmMsgDialogFragment confirmMsgDialogFragment = new ConfirmMsgDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("extra_msg", "取消 " + to.getTitleName() + " 与销售机会 "
                        + opportunityVO.name + " 的关联");

                confirmMsgDialogFragment.setArguments(bundle);
                confirmMsgDialogFragment.setOnDialogBtnListener(new OnDialogBtnListener() {

                    @Override
                    public void doPositiveClick() {

                        RemoveRelativeTask removeRelativeTask = new RemoveRelativeTask();
                        // The employee's remote id becomes params[0] of the removal task; the
                        // opportunity id comes from the field.
                        removeRelativeTask.execute(to.getVoRemoteId());
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                });
                confirmMsgDialogFragment.show(fragmentManager, "CONFIRM_MSG");
            }
        });

        listFragment.setOnSwipeRefreshListener(new SwipeRefreshListFragment.OnSwipeRefreshListener() {

            @Override
            public void onRefresh(View v) {

                // Pull-to-refresh restarts from page 1 with an empty adapter, the same reset
                // onResume does.
                currentPage = 1;
                adapter.clear();
                DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
                downloadMoreExistEmployeTask.execute();

            }
        });

        listFragment.setOnListScrollListener(new OnListScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Loads when fewer than 10 rows remain below the visible window, skipping the top
                // of the list; e.g. 30 rows, first visible 18, 5 visible: 23 > 20, so a page is
                // requested.
                if (!loading && firstVisibleItem + visibleItemCount > totalItemCount - 10
                        && firstVisibleItem != 0) {

                    // No request once every row is loaded; before the first page arrives
                    // totalCount is 0, so scrolling alone never starts loading.
                    if (adapter.getCount() < totalCount) {
                        DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
                        downloadMoreExistEmployeTask.execute();
                    }
                }

            }
        });

        // Fragment
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.replace(R.id.frame_content_container, listFragment);
        transcation.commit();

    }

    @Override
    protected void findAndInitViews() {
        // 其他栏
        letterLinear = (LinearLayout) findViewById(R.id.linear_letter);
        overlayTV = (TextView) findViewById(R.id.tv_overlay);

        letterLinear.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isMove = false;
                String tempText = letterArr[0];
                // Example: bar 552 px tall gives height 540 and per 20; a touch at y = 65 gives
                // index 3, which is "c".
                int height = v.getHeight() - 12;
                int per = height / 27;
                int index = (int) (event.getY() / per);
                // Touches dragged above or below the bar give indexes outside 0..26, so they are
                // clamped to the first or last letter.
                if (index < 0) {
                    index = 0;
                }
                if (index > 26) {
                    index = 26;
                }
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    String s = letterArr[index];
                    overlayTV.setText(letterArr[index]);
                    overlayTV.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    overlayTV.setText(letterArr[index]);
                    if (!tempText.equalsIgnoreCase(letterArr[index])) {
                        s = letterArr[index];
                        // -1 means no row starts with that letter, and the list is left where it
                        // is.
                        int position = adapter.getIndexByFirstLetter(letterArr[index]);
                        if (position != -1) {
                            listFragment.setSelection(position - 1);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    overlayTV.setVisibility(View.GONE);
                    if (!isMove) {
                        // On release the list jumps to the letter last shown in the overlay, so a
                        // plain tap also navigates.
                        int position = adapter.getIndexByFirstLetter(overlayTV.getText().toString());
                        if (position != -1) {
                            listFragment.setSelection(position - 1);
                        }
                    }
                    break;
                default:
                    break;
                }
                // Returning true consumes the gesture, which keeps MOVE and UP events arriving
                // after DOWN.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every return to the screen, so links added from the screens opened by the
        // popup show up.
        if (hasNetWork()) {

            currentPage = 1;
            adapter.clear();
            DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
            downloadMoreExistEmployeTask.execute();

        } else {

            // Offline the whole linked list is read locally in one go; there is no paging and
            // totalCount is not touched.
            ArrayList<TitleTO> records = employeBiz
                    .getOpportunityRelativeEmployeNameFromLocal(opportunityVO.remoteId);
            adapter.setData(records);
        }

        // The letter bar is shown only for more than 20 rows; in the online branch the adapter was
        // just cleared, and onPostExecute checks again once rows arrive.
        if (adapter.getCount() > 20) {
            letterLinear.setVisibility(View.VISIBLE);
        } else {
            letterLinear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the open popup and only leaves the screen when none is shown.
        if (addPop.isShowing()) {
            addPop.dismiss();
        } else {

            super.onBackPressed();
        }
    }

    /** 下载更多 */
    class DownloadMoreExistEmployeTask extends AsyncTask<Long, Void, ResponseListResultTO<TitleTO>> {

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected ResponseListResultTO<TitleTO> doInBackground(Long... params) {

            // Stays null if the request throws before returning, which onPostExecute treats as
            // nothing loaded.
            ResponseListResultTO<TitleTO> response = null;

            try {
                response = employeBiz.downloadOpportunitysExistEmploye(Global.getToken(),
                        opportunityVO, currentPage);
                if (response != null) {
                    // currentPage moves on only after a successful page, so a failed page is asked
                    // for again on the next load.
                    if (response.code == 1) {

                        currentPage++;
                    } else if (response.code == -100) {
                        // 如果过期重新登录
                        SharedPreferences prefer = getPrefer();
                        String username = prefer.getString("prefer_username", "");
                        String password = prefer.getString("prefer_password", "");
                        String compenyCD = prefer.getString("prefer_company_code", "");

                        UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
                        LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
                        // 登录成功则更新Token
                        if (loginResult.code == 1) {

                            Global.setToken(loginResult.token);
                            Global.setMine(loginResult.user);

                            // Retries once with the new token; currentPage was not advanced by the
                            // failed call, so the same page is requested.
                            response = employeBiz.downloadOpportunitysExistEmploye(loginResult.token,
                                    opportunityVO, currentPage);
                            if (response != null) {
                                if (response.code == 1) {

                                    currentPage++;
                                }
                            }
                            // 更新Token
                            Editor editor = prefer.edit();
                            editor.putString("prefer_token", loginResult.token);
                            editor.commit();
                        }
                    }
                }
            } catch (Exception e) {
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(ResponseListResultTO<TitleTO> result) {

            listFragment.reInitHeader();
            if (result != null) {
                if (result.code == 1) {
                    adapter.addAll(result.list);
                    // Refreshed from every successful page, so the scroll limit follows the
                    // server's current count.
                    totalCount = result.totalCount;
                    if (adapter.getCount() > 20) {
                        letterLinear.setVisibility(View.VISIBLE);
                    } else {
                        letterLinear.setVisibility(View.GONE);
                    }
                }
            }

            // Cleared after every outcome, success or not, so a failed request does not block
            // later scroll loads.
            loading = false;

        }
    }

    /** 取消员工与销售机会的关联 */
    class RemoveRelativeTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ResponseSimpleResultTO doInBackground(Long... params) {

            ResponseSimpleResultTO result = null;
            try {
                // params[0] is the remote id of the long-pressed employee.
                result = opportunityBiz.removeEmployeFromOpportunity(Global.getToken(),
                        opportunityVO.remoteId, params[0]);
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

                    // After a successful unlink the list is rebuilt the same way as in onResume,
                    // from the server or from local storage.
                    if (hasNetWork()) {

                        currentPage = 1;
                        adapter.clear();
                        DownloadMoreExistEmployeTask downloadMoreExistEmployeTask = new DownloadMoreExistEmployeTask();
                        downloadMoreExistEmployeTask.execute();

                    } else {

                        ArrayList<TitleTO> records = employeBiz
                                .getOpportunityRelativeEmployeNameFromLocal(opportunityVO.remoteId);
                        adapter.setData(records);
                    }

                    if (adapter.getCount() > 20) {
                        letterLinear.setVisibility(View.VISIBLE);
                    } else {
                        letterLinear.setVisibility(View.GONE);
                    }

                } else {
                    // Non-success codes show the server's message; a null result, from a caught
                    // exception, shows the generic save error instead.
                    toastMessage(result.msg);
                }
            } else {
                toastMessage(R.string.error_save);
            }

        }
    }
}
