/*
 * Changes the user's password. The confirm button checks the three fields and the network, then
 * runs ChangePassTask with the old and new password. The task calls the server with the current
 * token, and when the token has expired it logs in again from saved preferences and retries once.
 * On success the saved password is updated and the screen closes; otherwise a message is shown.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;

import java.net.MalformedURLException;

/**
 * @className: ChangePassActivity
 * @classDescription: 修改密码界面。
 */
public final class ChangePassActivity extends BaseContentActivity {

    private FragmentManager fragmentManager;

    private EditText oldPassEdit;
    private EditText newPassEdit;
    private EditText repeatPassEdit;

    private UserBiz userBiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);

        userBiz = UserBiz.getInstanceUserBiz(ctx);

        OneBtnNavFragment navFragment = new OneBtnNavFragment();
        navFragment.setTitle(R.string.change_password);
        navFragment.setBtnTextId(R.string.confirm);
        navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
            @Override
            public void onClick() {
                String oldPass = oldPassEdit.getText().toString();
                String newPass = newPassEdit.getText().toString();
                String repeatPass = repeatPassEdit.getText().toString();

                // Checks stop at the first failure, so only one message shows; the repeat field
                // must match the new password exactly, including case and spaces.
                if (StringUtils.isEmpty(oldPass)) {
                    toastMessage(R.string.old_pass_empty);
                } else if (StringUtils.isEmpty(newPass)) {
                    toastMessage(R.string.new_pass_empty);
                } else if (!newPass.equals(repeatPass)) {
                    toastMessage(R.string.pass_not_equals);
                } else {
                    if (hasNetWork()) {
                        ChangePassTask task = new ChangePassTask();
                        // params[0] is the old password and params[1] the new one, as
                        // doInBackground reads them.
                        task.execute(oldPass, newPass);
                    } else {
                        toastMessage(R.string.not_found_net);
                    }
                }
            }
        });

        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.commit();
    }

    @Override
    protected void findAndInitViews() {
        oldPassEdit = (EditText) findViewById(R.id.edit_old_pass);
        newPassEdit = (EditText) findViewById(R.id.edit_new_pass);
        repeatPassEdit = (EditText) findViewById(R.id.edit_repeat_pass);
    }

    class ChangePassTask extends AsyncTask<String, Void, ResponseSimpleResultTO> {

        /**
         * Kept from doInBackground so onPostExecute, which gets only the response, can save the
         * new password.
         */
        private String newPass;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResponseSimpleResultTO doInBackground(String... params) {
            ResponseSimpleResultTO response = null;
            newPass = params[1];
            try {
                response = userBiz.changePass(Global.getToken(), params[0], params[1]);

                // token expired: log in again with the saved credentials and retry
                if (response != null && response.code == -100) {
                    // Relogin uses the username, password and company code stored in preferences;
                    // missing keys become empty strings.
                    SharedPreferences prefer = getPrefer();
                    String username = prefer.getString("prefer_username", "");
                    String password = prefer.getString("prefer_password", "");
                    String compenyCD = prefer.getString("prefer_company_code", "");

                    // This local shadows the field and comes from the same getInstanceUserBiz call.
                    UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
                    LoginResultTO loginResult = userBiz.login(username, password, compenyCD);

                    // Only a login code of 1 updates the global token and user and triggers the
                    // single retry; otherwise the expired-token response is returned as is.
                    if (loginResult.code == 1) {
                        Global.setToken(loginResult.token);
                        Global.setMine(loginResult.user);

                        response = userBiz.changePass(Global.getToken(), params[0], params[1]);

                        // Persisting the refreshed token keeps the saved copy in step with Global.
                        SharedPreferences.Editor editor = prefer.edit();
                        editor.putString("prefer_token", loginResult.token);
                        editor.commit();
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed URL leaves response null, which onPostExecute reports as a save
                // error.
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseSimpleResultTO result) {
            if (result != null) {
                if (result.code == 1) {
                    SharedPreferences prefer = getPrefer();
                    // The stored password is only overwritten when one was saved before, so a user
                    // who never stored it does not get one saved now.
                    if (prefer.contains("prefer_password")) {
                        prefer.edit().putString("prefer_password", newPass).apply();
                    }
                    finish();
                } else {
                    // Any other code shows the server's message and keeps the screen open for
                    // another try.
                    toastMessage(result.msg);
                }
            } else {
                toastMessage(R.string.error_save);
            }
        }
    }
}
