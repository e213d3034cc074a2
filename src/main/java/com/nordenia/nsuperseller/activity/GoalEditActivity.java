/*
 * Lets the user enter a monthly sales goal (amount, remark, month) and submits it in the
 * background. onCreate wires the views: the amount field is cut to two decimals as it is typed,
 * and a month label is backed by the shared calendar, which the date picker moves. save reads the
 * fields into a GoalVO and starts SaveGoalTask. The task submits the goal; on an expired token it
 * logs in again and retries once, and it closes the screen on success. The submitting flag is set
 * and cleared by the task's UI-thread callbacks, so only one submission runs at a time.
 */
package com.nordenia.nsuperseller.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.GoalBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.DatePickerDialogFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.GoalVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GoalEditActivity extends BaseContentActivity {

    private EditText performanceEdit;
    private EditText remarkEdit;
    private TextView dateTV;
    /**
     * Holds the chosen goal month. It starts at the current date, and save reads only its YEAR and
     * MONTH.
     */
    private GregorianCalendar calendar;
    /**
     * True from onPreExecute until onPostExecute; while it is set, save will not start another
     * task.
     */
    private boolean submitting;
    private SimpleDateFormat dateFormater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goal_edit);
        calendar = new GregorianCalendar();
        // The pattern shows only the year and month, because a goal applies to a whole month.
        dateFormater = new SimpleDateFormat("yyyy年MM月");
        performanceEdit = (EditText) findViewById(R.id.edit_performance);
        remarkEdit = (EditText) findViewById(R.id.edit_remark);
        dateTV = (TextView) findViewById(R.id.tv_date);
        performanceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the delete below, so the field never keeps more
                // than two digits after the dot.
                String content = s.toString();
                if (content.contains(".")) {
                    int index = content.indexOf(".");
                    if (index != -1) {
                        String floatPart = content.substring(index + 1);
                        if (floatPart.length() > 2) {
                            // Deleting here fires this callback again; the second pass sees
                            // exactly two decimals and changes nothing. Example: in "12.3456" the
                            // dot is at index 2, so everything from index 5 is removed, leaving
                            // "12.34".
                            s.delete(index + 3, s.length());
                        }
                    }
                }
            }
        });
        dateTV.setText(dateFormater.format(calendar.getTime()));
        dateTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
                datePickerDialogFragment
                        .setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {

                            @Override
                            public void doPositiveClick(int year, int month,
                                    int date) {
                                // The picked day is ignored and the day is pinned to 1. month goes
                                // straight into Calendar.set, so it must be zero-based like
                                // Calendar's.
                                calendar.set(year, month, 1);
                                dateTV.setText(dateFormater.format(calendar
                                        .getTime()));
                            }

                            @Override
                            public void doNegativeClick() {

                            }
                        });
                datePickerDialogFragment.show(getFragmentManager(), "DATE");
            }
        });
    }

    public void save(View v) {
        String money = performanceEdit.getText().toString();
        if (money.length() > 0) {
            GoalVO goal = new GoalVO();
            // Calendar.MONTH is zero-based, so March (2) is sent as 3.
            goal.month = calendar.get(Calendar.MONTH) + 1;
            try {
                // Text such as "." passes the length check but fails to parse, and gets the same
                // empty-amount message.
                goal.money = money.length() > 0 ? Double.parseDouble(money) : 0d;
            } catch (NumberFormatException e) {
                toastMessage(R.string.money_empty);
                return;
            }
            goal.remark = remarkEdit.getText().toString();
            goal.year = calendar.get(Calendar.YEAR);
            // A task already in flight is turned away with the no-network message. Because
            // onPreExecute sets the flag synchronously, a double tap cannot submit twice.
            if (!hasNetWork() || submitting) {
                toastMessage(R.string.not_found_net);
            } else {
                SaveGoalTask saveTask = new SaveGoalTask();
                saveTask.execute(goal);
            }
        } else {
            toastMessage(R.string.money_empty);
        }
    }

    public void cancel(View v) {
        finish();
    }

    class SaveGoalTask extends AsyncTask<GoalVO, Void, ResponseSimpleResultTO> {

        @Override
        protected void onPostExecute(ResponseSimpleResultTO result) {
            // Code 1 means success and closes the screen. Any other code shows the server's msg.
            // Null means the request threw or returned nothing.
            if (result != null) {
                if (result.code == 1) {
                    finish();
                } else {
                    toastMessage(result.msg);
                }
            } else {
                toastMessage(R.string.error_save);
            }
            // Cleared on every outcome so that the user can tap save again after a failure.
            submitting = false;
        }

        @Override
        protected void onPreExecute() {
            submitting = true;
        }

        @Override
        protected ResponseSimpleResultTO doInBackground(GoalVO... params) {
            ResponseSimpleResultTO response = null;
            try {
                GoalBiz goalBiz = GoalBiz.getInstanceGoalBiz(ctx);
                response = goalBiz.submitGoal(Global.getToken(), params[0]);
                // -100: token expired, log in again and retry once
                if (response != null && response.code == -100) {
                    // Stored credentials are replayed to get a fresh token. If that login fails,
                    // the original -100 response is returned and its msg is shown.
                    SharedPreferences prefer = getPrefer();
                    String username = prefer.getString("prefer_username", "");
                    String password = prefer.getString("prefer_password", "");
                    String compenyCD = prefer.getString("prefer_company_code", "");
                    UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
                    LoginResultTO loginResult = userBiz.login(username,
                            password, compenyCD);
                    if (loginResult.code == 1) {
                        // The token goes into Global before the retry, because the retry reads it
                        // from there. It is also written to preferences for later use.
                        Global.setToken(loginResult.token);
                        Global.setMine(loginResult.user);
                        response = goalBiz.submitGoal(Global.getToken(),
                                params[0]);
                        SharedPreferences.Editor editor = prefer.edit();
                        editor.putString("prefer_token", loginResult.token);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                // The response returned is whatever was last assigned: null if the first submit
                // threw, or the earlier -100 response if the failure came during re-login.
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }
            return response;
        }
    }

}
