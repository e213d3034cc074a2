/*
 * Shows the message history of one group chat and lets the user post to it. onCreate loads the
 * group named by the intent extra and sets up the title fragment, the chat-bar fragment and the
 * chat adapter. onResume starts paging messages from the server with DownloadMoreRemoteWeixinTask
 * and listens on the message content URI; each change there reloads the whole list from local
 * storage through RefreshDataTask. After a fling, scrolling to the top requests the next page,
 * which is inserted at the top of the list. Each network task that gets code -100 logs in again
 * with the stored credentials and retries once, saving the new token in Global and the
 * preferences.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.ChatAdapter;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.biz.WeixinBiz;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.fragment.ChatBarFragment;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.ChatTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.WeixinGroupTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class WeixinGroupChatActivity extends BaseContentActivity {
    private ChatAdapter<ChatTO> adapter;
    private FragmentManager fragmentManager;
    private ListView chatList;
    /**
     * True while a page request is running, from onPreExecute to onPostExecute of
     * DownloadMoreRemoteWeixinTask; the scroll listener checks it so that a second page is not
     * requested in the meantime.
     */
    private boolean loading;
    /**
     * Number of the last page requested. It is incremented before each request and decremented if
     * that request throws, so the first request after creation asks for page 1.
     */
    private int page;
    private WeixinGroupTO weixinGroupTO;
    /**
     * Total message count from the last page response. It stays 0 until a response arrives, and
     * the adapter count is never below 0, so the scroll trigger cannot fire before then.
     */
    private int totalCount;
    private ImageButton bottomIBtn;
    private WeixinBiz weixinBiz;
    /**
     * Time of the newest locally stored message, read in onResume. Every page request, including
     * those started by scrolling, is anchored to this value.
     */
    private long lastMessageTime;
    private SharedPreferences prefer;
    /**
     * Drawable ids of the emoticon images, face_one through face_ninety in that order, handed to
     * the adapter in onCreate.
     */
    private int[] faceArr = new int[]{R.drawable.face_one,
            R.drawable.face_two, R.drawable.face_three, R.drawable.face_four,
            R.drawable.face_five, R.drawable.face_six, R.drawable.face_seven,
            R.drawable.face_eight, R.drawable.face_nine, R.drawable.face_ten,
            R.drawable.face_eleven, R.drawable.face_twelve,
            R.drawable.face_thirteen, R.drawable.face_fourteen,
            R.drawable.face_fifteen, R.drawable.face_sixteen,
            R.drawable.face_seventeen, R.drawable.face_eighteen,
            R.drawable.face_ninteen, R.drawable.face_twenty,
            R.drawable.face_twentyone, R.drawable.face_twentytwo,
            R.drawable.face_twentythree, R.drawable.face_twentyfour,
            R.drawable.face_twentyfive, R.drawable.face_twentysix,
            R.drawable.face_twentyseven, R.drawable.face_twentyeight,
            R.drawable.face_twentynine, R.drawable.face_thirty,
            R.drawable.face_thirtyone, R.drawable.face_thirtytwo,
            R.drawable.face_thirtythree, R.drawable.face_thirtyfour,
            R.drawable.face_thirtyfive, R.drawable.face_thirtysix,
            R.drawable.face_thirtyseven, R.drawable.face_thirtyeight,
            R.drawable.face_thirtynine, R.drawable.face_forty,
            R.drawable.face_fortyone, R.drawable.face_fortytwo,
            R.drawable.face_fortythree, R.drawable.face_fortyfour,
            R.drawable.face_fortyfive, R.drawable.face_fortysix,
            R.drawable.face_fortyseven, R.drawable.face_fortyeight,
            R.drawable.face_fortynine, R.drawable.face_fifty,
            R.drawable.face_fiftyone, R.drawable.face_fiftytwo,
            R.drawable.face_fiftythree, R.drawable.face_fiftyfour,
            R.drawable.face_fiftyfive, R.drawable.face_fiftysix,
            R.drawable.face_fiftyseven, R.drawable.face_fiftyeight,
            R.drawable.face_fiftynine, R.drawable.face_sixty,
            R.drawable.face_sixtyone, R.drawable.face_sixtytwo,
            R.drawable.face_sixtythree, R.drawable.face_sixtyfour,
            R.drawable.face_sixtyfive, R.drawable.face_sixtysix,
            R.drawable.face_sixtyseven, R.drawable.face_sixtyeight,
            R.drawable.face_sixtynine, R.drawable.face_seventy,
            R.drawable.face_seventyone, R.drawable.face_seventytwo,
            R.drawable.face_seventythree, R.drawable.face_seventyfour,
            R.drawable.face_seventyfive, R.drawable.face_seventysix,
            R.drawable.face_seventyseven, R.drawable.face_seventyeight,
            R.drawable.face_seventynine, R.drawable.face_eighty,
            R.drawable.face_eightyone, R.drawable.face_eightytwo,
            R.drawable.face_eightythree, R.drawable.face_eightyfour,
            R.drawable.face_eightyfive, R.drawable.face_eightysix,
            R.drawable.face_eightyseven, R.drawable.face_eightyeight,
            R.drawable.face_eightynine, R.drawable.face_ninety};
    /**
     * The Handler is created with the activity, so onChange runs on the main thread. It only fires
     * between onResume and onPause, when the observer is registered.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A new task is created for each change, because an AsyncTask instance can execute
            // only once.
            RefreshDataTask refreshTask = new RefreshDataTask();
            refreshTask.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_group_chat);
        weixinBiz = WeixinBiz.getInstanceWeixinBiz(ctx);
        // Defaults to 0 when the extra is absent. The group looked up on the next line is used
        // without a null check, so callers must pass the id of a known group.
        long weixinGroupRemoteId = getIntent().getLongExtra("extra_weixin_group_remote_id", 0L);
        weixinGroupTO = weixinBiz.getWeixinGroupTOByRemoteId(weixinGroupRemoteId);
        NoneBtnNavFragment navFragment = new NoneBtnNavFragment();
        navFragment.setTitle(weixinGroupTO.getTitleName());
        ChatBarFragment listFragment = new ChatBarFragment();
        listFragment.setOnSendClickListener(new ChatBarFragment.OnSendClickListener() {
            @Override
            public void onSend(String content) {
                SendChatTask sendTask = new SendChatTask();
                sendTask.execute(content);
            }
        });
        // The screen width in pixels is passed to the adapter, together with the format used for
        // message timestamps.
        Display display = getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);
        ArrayList<ChatTO> records = new ArrayList<ChatTO>();
        adapter = new ChatAdapter<ChatTO>(ctx, R.layout.list_item_of_chat, records, "yyyy-MM-dd HH:mm", displayPoint.x);
        adapter.setFaceArr(faceArr);
        // chatList is assigned in findAndInitViews, which must have run by this point or this call
        // throws.
        chatList.setAdapter(adapter);
        // After recreation these replace the fragments the FragmentManager restores, which have
        // no title and no send listener.
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.replace(R.id.frame_bar_container, listFragment);
        transcation.commit();
    }

    @Override
    protected void findAndInitViews() {
        chatList = (ListView) findViewById(R.id.list_chat);
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean hasScroll;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a fling arms the load-more trigger, so reaching the top by a slow drag or
                // by the first layout does not fetch a page.
                if (scrollState == SCROLL_STATE_FLING) {
                    hasScroll = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Requests older messages when the top row is visible, no request is pending and
                // fewer messages are loaded than the server total. hasScroll is cleared, so one
                // fling yields at most one request.
                if (hasScroll && !loading && firstVisibleItem == 0 &&
                        adapter != null && adapter.getCount() < totalCount) {
                    hasScroll = false;
                    DownloadMoreRemoteWeixinTask downloadMoreRemoteWeixinTask = new DownloadMoreRemoteWeixinTask();
                    downloadMoreRemoteWeixinTask.execute(lastMessageTime);
                }
                // Hides the jump-to-bottom button near the end of the list. With 50 items and 10
                // visible, the threshold is 40, so a first visible item of 39 (39+2=41) hides it.
                // The null check covers calls that arrive before bottomIBtn is assigned below.
                if ((firstVisibleItem + 2) > (totalItemCount - visibleItemCount) && bottomIBtn != null) {
                    bottomIBtn.setVisibility(View.GONE);
                }
            }
        });
        bottomIBtn = (ImageButton) findViewById(R.id.ibtn_bottom);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Without a network no paging starts, but the observer below is still registered, so local
        // changes still show.
        if (hasNetWork()) {
            // Read again on every resume, so paging anchors to the newest message stored while the
            // screen was away.
            lastMessageTime = weixinBiz.getLastMessageTimeByGroupRemoteId(weixinGroupTO.getVoRemoteId());
            DownloadMoreRemoteWeixinTask downloadMoreRemoteWeixinTask = new DownloadMoreRemoteWeixinTask();
            downloadMoreRemoteWeixinTask.execute(lastMessageTime);
        }
        // Publishes that this group chat is on screen. onPause writes module 2, chat type 0 and
        // target 0 in its place.
        Global.setCurrentModuel(1);
        Global.setChatType(2);
        Global.setChatTargetRemoteId(weixinGroupTO.getVoRemoteId());
        getContentResolver().registerContentObserver(NSuperSellerProvider.MESSAGE_CONTENT_URI, false, observer);
    }

    @Override
    protected void onPause() {
        Global.setCurrentModuel(2);
        Global.setChatType(0);
        Global.setChatTargetRemoteId(0L);
        getContentResolver().unregisterContentObserver(observer);
        super.onPause();
    }

    /**
     * Downloads messages newer than the given time as page 1, then loads the group's full local
     * history into the adapter. Errors are only logged, so the list is replaced from local storage
     * whether or not the download or its retry succeeded.
     */
    final class DownloadRemoteWeixinTask extends AsyncTask<Long, Void, ArrayList<ChatTO>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ChatTO> doInBackground(Long... params) {
            try {
                ResponseSimpleResultTO response = weixinBiz.downloadWeixinByTime(Global.getToken(), weixinGroupTO, params[0], 1);
                // -100 is handled as a rejected token. The stored credentials are used to log in,
                // and only when login returns code 1 is the token replaced in Global and the
                // preferences and the request sent once more.
                if (response != null && response.code == -100) {
                    SharedPreferences prefer = getPrefer();
                    String username = prefer.getString("prefer_username", "");
                    String password = prefer.getString("prefer_password", "");
                    String compenyCD = prefer.getString("prefer_company_code", "");
                    UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
                    LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
                    if (loginResult.code == 1) {
                        Global.setToken(loginResult.token);
                        Global.setMine(loginResult.user);
                        weixinBiz.downloadWeixinByTime(loginResult.token, weixinGroupTO, params[0], 1);
                        SharedPreferences.Editor editor = prefer.edit();
                        editor.putString("prefer_token", loginResult.token);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                NLog.e(e);
            }
            ArrayList<ChatTO> chats = weixinBiz.getChatByGroupRemoteId(global, weixinGroupTO.getVoRemoteId());
            return chats;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatTO> result) {
            if (result != null) {
                adapter.setData(result);
            }
        }


    }

    class DownloadMoreRemoteWeixinTask extends AsyncTask<Long, Void, ResponseListResultTO<ChatTO>> {


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts, so page and loading
            // change before the next scroll event can read them.
            page++;
            loading = true;
        }

        @Override
        protected ResponseListResultTO<ChatTO> doInBackground(Long... params) {
            ResponseListResultTO<ChatTO> response = null;
            try {
                response = weixinBiz.downloadMoreWeixinByTime(Global.getToken(), weixinGroupTO, params[0], page);
                if (response != null) {
                    // Same re-login and single retry as in DownloadRemoteWeixinTask; when a retry
                    // happens, totalCount below comes from the retried response.
                    if (response.code == -100) {
                        SharedPreferences prefer = getPrefer();
                        String username = prefer.getString("prefer_username", "");
                        String password = prefer.getString("prefer_password", "");
                        String compenyCD = prefer.getString("prefer_company_code", "");
                        UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
                        LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
                        if (loginResult.code == 1) {
                            Global.setToken(loginResult.token);
                            Global.setMine(loginResult.user);
                            response = weixinBiz.downloadMoreWeixinByTime(loginResult.token, weixinGroupTO, params[0], page);
                            SharedPreferences.Editor editor = prefer.edit();
                            editor.putString("prefer_token", loginResult.token);
                            editor.commit();
                        }
                    }
                    totalCount = response.totalCount;
                }
            } catch (Exception e) {
                NLog.e(e);
                // Undoes the increment from onPreExecute, so the next attempt asks for the same
                // page again.
                page--;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseListResultTO<ChatTO> result) {
            if (result != null && result.list != null) {
                // Inserts the page at the top of the list, the end that the scroll trigger
                // watches.
                adapter.insertAll(0, result.list);
            }
            // Cleared even when the request failed, so that the next fling can try again.
            loading = false;
        }
    }

    /**
     * Posts the chat-bar text to the group and shows the server's msg as a toast when the reply
     * code is not 1. The adapter is not changed here.
     */
    class SendChatTask extends AsyncTask<String, Void, ResponseSimpleResultTO> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ResponseSimpleResultTO doInBackground(String... params) {
            ResponseSimpleResultTO response = null;
            try {
                response = weixinBiz.submitMessageToGroup(Global.getToken(), params[0], weixinGroupTO);
                if (response != null && response.code == -100) {
                    SharedPreferences prefer = getPrefer();
                    String username = prefer.getString("prefer_username", "");
                    String password = prefer.getString("prefer_password", "");
                    String compenyCD = prefer.getString("prefer_company_code", "");
                    UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
                    LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
                    if (loginResult.code == 1) {
                        Global.setToken(loginResult.token);
                        Global.setMine(loginResult.user);
                        response = weixinBiz.submitMessageToGroup(loginResult.token, params[0], weixinGroupTO);
                        SharedPreferences.Editor editor = prefer.edit();
                        editor.putString("prefer_token", loginResult.token);
                        editor.commit();
                    }
                }
            } catch (MalformedURLException e) {
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseSimpleResultTO result) {
            if (result != null && result.code != 1) {
                toastMessage(result.msg);
            }
        }
    }

    /**
     * Reloads the group's complete local history off the main thread, then replaces the adapter
     * data. The Boolean parameters are not read.
     */
    class RefreshDataTask extends AsyncTask<Boolean, Void, ArrayList<ChatTO>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ChatTO> doInBackground(Boolean... params) {
            ArrayList<ChatTO> chats = weixinBiz.getChatByGroupRemoteId(global, weixinGroupTO.getVoRemoteId());
            return chats;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatTO> result) {
            adapter.setData(result);
            // Shows the jump-to-bottom button when the view is not near the end. With 60 items and
            // rows 10 to 19 visible, 10+2=12 is less than 60-9=51, so the button appears.
            if (chatList.getFirstVisiblePosition() + 2 < (adapter.getCount() - (chatList.getLastVisiblePosition() - chatList.getFirstVisiblePosition()))) {
                bottomIBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    public void goBottom(View v) {
        // Jumps to the last message and hides the clicked view. With an empty adapter the
        // selection index passed is -1.
        chatList.setSelection(adapter.getCount() - 1);
        v.setVisibility(View.GONE);
    }
}
