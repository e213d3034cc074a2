/*
 * Shows one employee either read-only or as an editable form, and sends creates, edits and deletes
 * to the server in background tasks. onCreate reads the intent extras and loads the employee from
 * the local store when an employee id is given; it starts in editing mode only when no employee is
 * found. The editing flag is the shared state that the nav button handler, refreshEditable and
 * onBackPressed read and flip to switch between view and edit modes. Picking a company leaves
 * through chooseCompany and returns through onNewIntent, which sets the company id used at submit
 * time. A successful save or delete starts the employee main or list screen with CLEAR_TOP and
 * finishes this activity.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.fragment.DatePickerDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.EmployeVO;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public final class EmployeEditActivity extends BaseContentActivity {

    private OneIBtnNavFragment navFragment;
    private EditText nameEdit;
    private EditText numEdit;
    private EditText mobileOneEdit;
    private EditText mobileTwoEdit;
    private TextView birthdayTV;
    private TextView companyTV;
    private EditText remarkEdit;
    private Button delBtn;

    /**
     * Company handed in by the caller; when nonzero the company is fixed, so chooseCompany does
     * nothing and the company label is never made clickable.
     */
    private long companyRemoteId;
    /**
     * Company actually submitted: it starts as companyRemoteId and is overwritten by the loaded
     * employee's company or by onNewIntent. A value of 0 blocks submit with company_name_empty.
     */
    private long employeCompanyRemoteId;
    /**
     * Passed unchanged to submitEmploye with every save.
     */
    private long opportunityRemoteId;

    /**
     * Null means create mode; on save the same object is filled in and reused.
     */
    private EmployeVO employeVO;
    private EmployeBiz employeBiz;
    /**
     * Remote company id to title, loaded from the local store; onNewIntent adds the chosen company
     * so later lookups find it.
     */
    private HashMap<Long, String> companyNameMap;

    private InputMethodManager imm;
    private FragmentManager fragmentManager;
    private boolean editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employe_edit);

        employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
        CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
        companyNameMap = companyBiz.getCompanyTitleMapFromLocal();

        Intent intent = getIntent();
        companyRemoteId = intent.getLongExtra("extra_company_remote_id", 0L);
        employeCompanyRemoteId = companyRemoteId;
        long employeRemoteId = intent.getLongExtra("extra_employe_remote_id", 0L);
        opportunityRemoteId = intent.getLongExtra("extra_opportunity_remote_id", 0L);
        // An id of 0 means none was given; a lookup that returns null is treated the same way, as
        // create mode.
        if (employeRemoteId != 0L) {
            employeVO = employeBiz.getEmployeByRemoteId(employeRemoteId);
        }
        if (employeVO == null) {
            editing = true;
        }
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 顶部Fragment
        navFragment = new OneIBtnNavFragment();
        if (editing) {
            navFragment.setOpIBtnImage(R.drawable.confirm);
            if (employeVO == null) {
                navFragment.setTitle(R.string.create_employe);
            } else {
                navFragment.setTitle(R.string.edit_employe);
            }
        } else {
            // Only the creator gets the edit image; for anyone else the click handler ignores taps
            // through the same creator check.
            if (employeVO.creatorRemoteId == Global.getMine().remoteId) {
                navFragment.setOpIBtnImage(R.drawable.edit);
            }
            navFragment.setTitle(R.string.employe_detail);
        }
        navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
            @Override
            public void onClick(View root, View v) {
                // New employees are always editable by the current user, existing ones only by
                // their creator.
                if (employeVO == null
                        || employeVO.creatorRemoteId == Global.getMine().remoteId) {
                    if (editing) {
                        // 提交
                        String employeName = nameEdit.getText().toString();
                        if (StringUtils.isEmpty(employeName)) {
                            toastMessage(R.string.employe_name_empty);
                        } else if (employeCompanyRemoteId == 0L) {
                            toastMessage(R.string.company_name_empty);
                        } else if (hasNetWork()) {
                            // Created only after validation passes, so a rejected submit leaves
                            // employeVO null and the screen stays in create mode.
                            if (employeVO == null) {
                                employeVO = new EmployeVO();
                            }
                            employeVO.birthday = birthdayTV.getText().toString();
                            employeVO.companyRemoteId = employeCompanyRemoteId;
                            // On an edit this equals the stored creator, since only the creator
                            // reaches this branch.
                            employeVO.creatorRemoteId = Global.getMine().remoteId;
                            employeVO.mobileOne = mobileOneEdit.getText().toString();
                            employeVO.mobileTwo = mobileTwoEdit.getText().toString();
                            employeVO.name = nameEdit.getText().toString();
                            employeVO.num = numEdit.getText().toString();
                            employeVO.remark = remarkEdit.getText().toString();
                            SaveEmployeTask saveTask = new SaveEmployeTask();
                            saveTask.execute(employeVO);
                        } else {
                            toastMessage(R.string.not_found_net);
                        }
                    } else {
                        // A creator tapping in view mode switches to edit mode instead of
                        // submitting.
                        editing = true;
                        navFragment.setOpIBtnImage(R.drawable.confirm);
                        refreshEditable();
                    }
                }
            }
        });

        birthdayTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
                if (employeVO != null
                        && StringUtils.isNotEmpty(employeVO.birthday)) {
                    // Splits on runs of non-digits, e.g. 1990年05月07日 gives 1990, 05, 07; the
                    // trailing 日 yields no empty element because split drops trailing empty
                    // strings.
                    String[] birthdayStr = employeVO.birthday.split("\\D+");
                    Bundle args = new Bundle();
                    args.putStringArray("extra_birthday", birthdayStr);
                    datePickerDialogFragment.setArguments(args);
                }
                datePickerDialogFragment.setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {
                    @Override
                    public void doPositiveClick(int year, int month, int date) {
                        // GregorianCalendar counts months from 0, so month 4 formats as 05.
                        GregorianCalendar calendar = new GregorianCalendar(year, month, date);
                        // Same pattern the birthday split above parses back into year, month and
                        // day.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
                        birthdayTV.setText(formatter.format(calendar.getTime()));
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });
                datePickerDialogFragment.show(fragmentManager, "DATE");
            }
        });

        fragmentManager = getFragmentManager();
        // After a state restore the earlier nav fragment comes back with the activity, so it is
        // replaced with this configured one rather than added again, which would stack a second one.
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.commit();

        // Sets colours and focus for the current mode before the fields are filled.
        refreshEditable();
        if (employeVO != null) {
            nameEdit.setText(employeVO.name);
            numEdit.setText(employeVO.num);
            mobileOneEdit.setText(employeVO.mobileOne);
            mobileTwoEdit.setText(employeVO.mobileTwo);
            birthdayTV.setText(employeVO.birthday);
            companyTV.setText(companyNameMap.get(employeVO.companyRemoteId));
            remarkEdit.setText(employeVO.remark);
            // Keeps the submitted company equal to the stored one unless the user picks another.
            employeCompanyRemoteId = employeVO.companyRemoteId;

            // Only the creator may delete, so the button is hidden for everyone else.
            if (employeVO.creatorRemoteId != Global.getMine().remoteId) {
                delBtn.setVisibility(View.GONE);
            }
        } else if (companyRemoteId != 0L) {
            // A new employee under a fixed company shows that company's name from the start.
            companyTV.setText(companyNameMap.get(companyRemoteId));
        }
    }

    @Override
    protected void findAndInitViews() {
        nameEdit = (EditText) findViewById(R.id.edit_name);
        numEdit = (EditText) findViewById(R.id.edit_num);
        mobileOneEdit = (EditText) findViewById(R.id.edit_mobile_one);
        mobileTwoEdit = (EditText) findViewById(R.id.edit_mobile_two);
        birthdayTV = (TextView) findViewById(R.id.tv_bithday);
        companyTV = (TextView) findViewById(R.id.tv_company);
        remarkEdit = (EditText) findViewById(R.id.edit_remark);
        delBtn = (Button) findViewById(R.id.btn_del);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Runs when this existing instance receives a new intent, so the form contents survive;
        // the extras carry the company picked in the chooser.
        employeCompanyRemoteId = intent.getLongExtra("extra_company_remote_id", 0L);
        String companyName = intent.getStringExtra("extra_company_name");
        companyTV.setText(companyName);
        companyNameMap.put(employeCompanyRemoteId, companyName);
    }

    /**
     * 根据editing的值刷新页面
     */
    private void refreshEditable() {
        Resources res = getResources();
        // Edit mode: white text, focusable fields, and the name field focused with its text
        // selected.
        if (editing) {
            nameEdit.setTextColor(Color.WHITE);
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.setSelectAllOnFocus(true);
            nameEdit.requestFocus();
            numEdit.setTextColor(Color.WHITE);
            numEdit.setFocusable(true);
            numEdit.setFocusableInTouchMode(true);
            mobileOneEdit.setTextColor(Color.WHITE);
            mobileOneEdit.setFocusable(true);
            mobileOneEdit.setFocusableInTouchMode(true);
            mobileTwoEdit.setTextColor(Color.WHITE);
            mobileTwoEdit.setFocusable(true);
            mobileTwoEdit.setFocusableInTouchMode(true);
            birthdayTV.setTextColor(Color.WHITE);
            birthdayTV.setClickable(true);
            companyTV.setTextColor(Color.WHITE);
            // The company stays unclickable when the caller fixed it.
            if (companyRemoteId == 0L) {
                companyTV.setClickable(true);
            }
            remarkEdit.setTextColor(Color.WHITE);
            remarkEdit.setFocusable(true);
            remarkEdit.setFocusableInTouchMode(true);
            // Nothing to delete before the employee exists.
            if (employeVO == null) {
                delBtn.setVisibility(View.GONE);
            }
            // Opens the keyboard on the field that just took focus.
            imm.showSoftInput(getCurrentFocus(), 0);
        } else {
            // View mode: grey text and no focus, so taps neither edit nor raise the keyboard.
            nameEdit.setTextColor(res.getColor(R.color.light_gray));
            nameEdit.setFocusable(false);
            nameEdit.setFocusableInTouchMode(false);
            numEdit.setTextColor(res.getColor(R.color.light_gray));
            numEdit.setFocusable(false);
            numEdit.setFocusableInTouchMode(false);
            mobileOneEdit.setTextColor(res.getColor(R.color.light_gray));
            mobileOneEdit.setFocusable(false);
            mobileOneEdit.setFocusableInTouchMode(false);
            mobileTwoEdit.setTextColor(res.getColor(R.color.light_gray));
            mobileTwoEdit.setFocusable(false);
            mobileTwoEdit.setFocusableInTouchMode(false);
            birthdayTV.setTextColor(res.getColor(R.color.light_gray));
            birthdayTV.setClickable(false);
            companyTV.setTextColor(res.getColor(R.color.light_gray));
            companyTV.setClickable(false);
            remarkEdit.setTextColor(res.getColor(R.color.light_gray));
            remarkEdit.setFocusable(false);
            remarkEdit.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back while editing an existing employee returns to view mode; in create mode or view
        // mode it leaves the screen.
        if (editing && employeVO != null) {
            editing = false;
            navFragment.setOpIBtnImage(R.drawable.edit);
            navFragment.setTitle(R.string.employe_detail);
            refreshEditable();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Public with a View parameter, the form used by layout onClick handlers. The network is
     * checked only once the user confirms.
     */
    public void del(View v) {
        DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
        delDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
            @Override
            public void doPositiveClick() {
                if (hasNetWork()) {
                    DelEmployeTask delTask = new DelEmployeTask();
                    // The delete button is hidden whenever employeVO is null, so it is set when
                    // this runs.
                    delTask.execute(employeVO.remoteId);
                } else {
                    toastMessage(R.string.not_found_net);
                }
            }

            @Override
            public void doNegativeClick() {
            }
        });
        delDialogFragment.show(getFragmentManager(), "DEL_EMPLOYE");
    }

    public void chooseCompany(View v) {
        // The chooser's result comes back through onNewIntent.
        if (companyRemoteId == 0L) {
            Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.CHOOSE.COMPANY");
            startActivity(intent);
        }
    }

    class SaveEmployeTask extends AsyncTask<EmployeVO, Void, ResponseSimpleResultTO> {

        // 开始执行前调用
        @Override
        protected void onPreExecute() {
        }

        // 执行过程中调用
        @Override
        protected ResponseSimpleResultTO doInBackground(EmployeVO... params) {
            // Stays null when the request URL cannot be formed, which onPostExecute reports as
            // error_save.
            ResponseSimpleResultTO result = null;
            try {
                result = employeBiz.submitEmploye(Global.getToken(), params[0],
                        opportunityRemoteId);
            } catch (MalformedURLException e) {
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }
            return result;
        }

        // 执行后调用
        @Override
        protected void onPostExecute(ResponseSimpleResultTO result) {
            if (result != null) {
                // Code 1 is success; objectId becomes the employee id for the main screen, and the
                // company label text goes along so it can be shown without another lookup.
                if (result.code == 1) {
                    Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.MAIN");
                    intent.putExtra("extra_employe_remote_id", result.objectId);
                    intent.putExtra("extra_company_name", companyTV.getText().toString());
                    // CLEAR_TOP removes the screens above an existing main screen instead of
                    // stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Any other code shows the server's message and stays in edit mode so the user
                    // can retry.
                    toastMessage(result.msg);
                }
            } else {
                toastMessage(R.string.error_save);
            }
        }
    }

    class DelEmployeTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {

        // 开始执行前调用
        @Override
        protected void onPreExecute() {
        }

        // 执行过程中调用
        @Override
        protected ResponseSimpleResultTO doInBackground(Long... params) {
            // Stays null when the request URL cannot be formed, which onPostExecute reports as
            // error_del.
            ResponseSimpleResultTO result = null;
            try {
                result = employeBiz.delEmploye(Global.getToken(), params[0]);
            } catch (MalformedURLException e) {
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }
            return result;
        }

        // 执行后调用
        @Override
        protected void onPostExecute(ResponseSimpleResultTO result) {
            if (result != null) {
                // Code 1 is success: the list screen is brought forward with CLEAR_TOP and this
                // screen closes; any other code shows the server's message.
                if (result.code == 1) {
                    Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.LIST");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    toastMessage(result.msg);
                }
            } else {
                toastMessage(R.string.error_del);
            }
        }
    }
}
