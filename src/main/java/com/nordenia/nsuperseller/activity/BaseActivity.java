/*
 * Base for the app's screens: it keeps the context, application object and connectivity service
 * for subclasses, reports pause and resume to JPush and Umeng, and closes the screen when the
 * app-wide exit broadcast arrives. Every setContentView variant calls findAndInitViews right after
 * inflating, so subclasses bind their views there and can use them as soon as setContentView
 * returns.
 */
package com.nordenia.nsuperseller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.nordenia.nsuperseller.Global;
import com.umeng.analytics.MobclickAgent;

/**
 * @className: BaseActivity
 * @classDescription: Activity基类。
 */
public abstract class BaseActivity extends Activity {

    protected Context ctx;

    /**
     * Image folder path on external storage, with tempImgName as a file name inside it.
     */
    protected String strImgPath = Environment.getExternalStorageDirectory().toString() + "/nsuperseller/";
    protected String tempImgName = "temp.jpg";

    protected Global global;

    protected ConnectivityManager connectManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        global = (Global) getApplication();
        connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onPause() {
        JPushInterface.onPause(ctx);
        MobclickAgent.onPause(ctx);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordenia.nsuperseller.EXIT.ALL");
        // The receiver is registered on resume but only unregistered in onDestroy, so it stays
        // active while the screen is paused or stopped.
        registerReceiver(broadcastReceiver, filter);
        MobclickAgent.onResume(ctx);
        JPushInterface.onResume(ctx);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        findAndInitViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        findAndInitViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        findAndInitViews();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each screen that has registered closes on the exit action, so one broadcast closes
            // all of them.
            finish();
        }
    };

    protected abstract void findAndInitViews();

    protected boolean hasNetWork() {
        // Reports a network as present whenever active network info exists, without checking
        // whether it is connected.
        NetworkInfo network = connectManager.getActiveNetworkInfo();
        return network != null;
    }

    protected SharedPreferences getPrefer() {
        // All screens share this one private preferences file, which holds the saved login values
        // read by the password screen.
        return getSharedPreferences("N_SUPEER_SELLER_SHARED", MODE_PRIVATE);
    }

    protected void toastMessage(int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    protected void toastMessage(String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }
}
