/*
 * Shows a one-to-one chat with the user whose remote id comes in the launching intent, and pages
 * that conversation's messages in from the server. On each resume a DownloadMoreRemoteWeixinTask
 * requests the next page from the last message time stored for this user and puts it above the
 * rows already shown. Flinging to the top of the list requests further pages until the adapter
 * holds totalCount items. While resumed, the activity publishes the open chat through Global and
 * observes the message provider, so each change reloads the local conversation through
 * RefreshDataTask. Messages typed in the chat bar fragment go out through SendChatTask, and the
 * paging and send tasks log in again with saved credentials and retry once when the server answers
 * with code -100.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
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
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.UserVO;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class WeixinPersonalChatActivity extends BaseContentActivity {
    private WeixinBiz weixinBiz;
    private UserVO userVO;
    private ListView chatList;
    private ChatAdapter<ChatTO> adapter;
    private SharedPreferences prefer;

    private FragmentManager fragmentManager;
    private ImageButton bottomIBtn;

    /**
     * Time boundary read from local data in onResume and passed as the first argument of each
     * paging request.
     */
    private long lastMessageTime;
    /**
     * Page counter for downloadMoreWeixinByTime, advanced in onPreExecute before each request, so
     * the first request asks for page 1, and stepped back when that request throws.
     */
    private int page;
    /**
     * Total message count reported by the server; scroll paging stops once the adapter holds this
     * many rows, and while it is still 0 no scroll paging can start.
     */
    private int totalCount;

    /**
     * True from onPreExecute to onPostExecute of a paging task; only the scroll listener checks
     * it, so a fling cannot start a second page load while one is running.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weixin_person_chat);

        weixinBiz = WeixinBiz.getInstanceWeixinBiz(ctx);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; userVO is dereferenced right after, so the
        // lookup must find a user for the id.
        long userRemoteId = intent.getLongExtra("extra_user_remote_id", 0);
        UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
        userVO = userBiz.getUserByUserRemoteId(userRemoteId);

        NoneBtnNavFragment navFragment = new NoneBtnNavFragment();
        navFragment.setTitle(userVO.getName());

        ChatBarFragment chartFragment = new ChatBarFragment();
        chartFragment.setOnSendClickListener(new ChatBarFragment.OnSendClickListener() {
            @Override
            public void onSend(String content) {
                SendChatTask sendTask = new SendChatTask();
                sendTask.execute(content);
            }
        });

        // The screen width in pixels becomes the adapter's last constructor argument.
        Display display = getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);

        ArrayList<ChatTO> records = new ArrayList<ChatTO>();
        // Starts empty; rows arrive later through insertAll from paging and setData from the
        // provider refresh.
        adapter = new ChatAdapter<ChatTO>(ctx, R.layout.list_item_of_chat, records, "yyyy-MM-dd HH:mm", displayPoint.x);
        adapter.setFaceArr(faceArr);
        adapter.setPersonal(true);
        // chatList must already be assigned by findAndInitViews here, or this call throws a
        // NullPointerException.
        chatList.setAdapter(adapter);

        // On recreation these replace the fragments the FragmentManager restores, which have no
        // title and no send listener.
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.replace(R.id.frame_bar_container, chartFragment);
        transcation.commit();
    }

    @Override
    protected void findAndInitViews() {
        chatList = (ListView)findViewById(R.id.list_chat);
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set by a fling and cleared when it starts a load, so one fling starts at most one
            // page request even though onScroll fires many times while the top row stays visible.
            private boolean hasScroll;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_FLING){
                    hasScroll = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads earlier messages only when the top row is visible after a fling, no load
                // is running, and fewer rows are shown than the server total.
                if(hasScroll && !loading && firstVisibleItem == 0 && adapter != null && adapter.getCount() < totalCount) {
                    hasScroll = false;
                    DownloadMoreRemoteWeixinTask downloadMoreRemoteWeixinTask = new DownloadMoreRemoteWeixinTask();
                    downloadMoreRemoteWeixinTask.execute(lastMessageTime);
                }
                // Hides the jump-to-bottom button once the user is within two rows of the end,
                // e.g. 50 rows with 10 visible: first row 39 gives 41 > 40 and hides it, first row
                // 38 gives 40 > 40, which does not.
                if(firstVisibleItem + 2 >  totalItemCount - visibleItemCount) {
                    // The null check covers scroll callbacks that arrive before bottomIBtn is
                    // assigned on the last line of this method.
                    if(bottomIBtn != null) bottomIBtn.setVisibility(View.GONE);
                }
            }
        });
        bottomIBtn = (ImageButton)findViewById(R.id.ibtn_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only with a network connection: refreshes lastMessageTime and requests the next page;
        // unlike the scroll path this does not check loading.
        if(hasNetWork()) {
            lastMessageTime = weixinBiz.getLastMessageTimeByUserRemoteId(userVO.remoteId);
            DownloadMoreRemoteWeixinTask downloadMoreRemoteWeixinTask = new DownloadMoreRemoteWeixinTask();
            downloadMoreRemoteWeixinTask.execute(lastMessageTime);
        }
        // Marks this user's personal chat as the current one in Global while resumed; onPause sets
        // the values back.
        Global.setCurrentModuel(1);
        Global.setChatType(1);
        Global.setChatTargetRemoteId(userVO.remoteId);
        // Registered here and unregistered in onPause, so provider changes refresh the list only
        // while the activity is in the foreground.
        getContentResolver().registerContentObserver(
                NSuperSellerProvider.MESSAGE_CONTENT_URI, false, observer);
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
     * Scrolls to the last row and hides the view it was given; the View parameter lets it serve as
     * a click handler.
     */
    public void goBottom(View v) {
        chatList.setSelection(adapter.getCount() - 1);
        v.setVisibility(View.GONE);
    }

    final class DownloadRemoteWeixinTask extends AsyncTask<Long, Void, ArrayList<ChatTO>> {
        @Override
        protected ArrayList<ChatTO> doInBackground(Long... params) {
            try {
                ResponseSimpleResultTO response = weixinBiz.downloadWeixinByTime(Global.getToken(), userVO,
                        params[0], 1);

                if (response != null) {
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

                            response = weixinBiz.downloadWeixinByTime(loginResult.token, userVO, params[0], 1);

                            SharedPreferences.Editor editor = prefer.edit();
                            editor.putString("prefer_token", loginResult.token);
                            editor.commit();
                        }
                    }
                }
            } catch (Exception e) {
                NLog.e(e);
            }
            ArrayList<ChatTO> chats = weixinBiz.getChatByUserRemoteId(global, userVO.remoteId);

            return chats;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<ChatTO> result) {
            if(result != null) {
                adapter.setData(result);
            }
        }
    }

    final class DownloadMoreRemoteWeixinTask extends AsyncTask<Long, Void, ResponseListResultTO<ChatTO>> {
        @Override
        protected ResponseListResultTO<ChatTO> doInBackground(Long... params) {
            ResponseListResultTO<ChatTO> response = null;
            try {
                NLog.i("lastMessageTime: " + lastMessageTime);
                response = weixinBiz.downloadMoreWeixinByTime(Global.getToken(), userVO,
                        params[0], page);

                if (response != null) {
                    // Code -100 leads to one retry: log in with the credentials kept in
                    // preferences, put the new token and user into Global, repeat the same page
                    // request and save the token to preferences. If the login does not return code
                    // 1, the -100 response is kept.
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

                            response = weixinBiz.downloadMoreWeixinByTime(loginResult.token, userVO,
                                    params[0], page);

                            SharedPreferences.Editor editor = prefer.edit();
                            editor.putString("prefer_token", loginResult.token);
                            editor.commit();
                        }
                    }
                    // Taken from whichever response is current, the retried one when the login
                    // succeeded.
                    totalCount = response.totalCount;
                }
            } catch (Exception e) {
                NLog.e(e);
                // Undoes the increment from onPreExecute so the next attempt asks for the same
                // page, e.g. the request for page 3 throws, page returns to 2 and the next task
                // asks for 3 again.
                page--;
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the page number is already advanced
            // when the request is built.
            page++;
            loading = true;
        }

        @Override
        protected void onPostExecute(ResponseListResultTO<ChatTO> result) {
            if(result != null && result.list != null) {
                // Each page goes in at position 0, above the rows already shown, so pages fetched
                // by later flings stack on top of earlier ones.
                adapter.insertAll(0, result.list);
            }

            // Cleared on failure too, so the next fling can try again.
            loading = false;
        }
    }

    class RefreshDataTask extends AsyncTask<Boolean, Void, ArrayList<ChatTO>> {
        @Override
        protected ArrayList<ChatTO> doInBackground(Boolean... params) {
            // Reads the whole conversation from local storage, not from the network.
            ArrayList<ChatTO> chats = weixinBiz.getChatByUserRemoteId(global, userVO.remoteId);

            return chats;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<ChatTO> result) {
            // Replaces every row with the reloaded list.
            adapter.setData(result);

            // Shows the jump-to-bottom button when more than two rows lie below the visible
            // window, the counterpart of the hide test in the scroll listener, e.g. 50 rows with
            // rows 10 to 19 visible gives 12 < 41, so it shows.
            if(chatList.getFirstVisiblePosition() + 2 <
                    adapter.getCount()-(chatList.getLastVisiblePosition() - chatList.getFirstVisiblePosition())) {
                bottomIBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    class SendChatTask extends AsyncTask<String, Void, ResponseSimpleResultTO> {
        @Override
        protected ResponseSimpleResultTO doInBackground(String... params) {
            ResponseSimpleResultTO response = null;
            try {
                // Sends to the user of this screen with the token currently held in Global.
                response = weixinBiz.submitMessageToPersonal(Global.getToken(), params[0], userVO);
                if (response != null) {
                    // Same single re-login and retry as in the paging task, repeating the send
                    // with the new token.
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

                            response = weixinBiz.submitMessageToPersonal(loginResult.token, params[0], userVO);

                            SharedPreferences.Editor editor = prefer.edit();
                            editor.putString("prefer_token", loginResult.token);
                            editor.commit();
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // Only MalformedURLException is caught; it is logged and reported, and the task
                // returns null.
                NLog.e(e);
                ExceptionUtils.reportError(ctx, e);
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ResponseSimpleResultTO result) {
            // Shows the server message for any code other than 1; a null response shows nothing.
            if(result != null) {
                if (result.code != 1) {
                    toastMessage(result.msg);
                }
            }
        }
    }

    /**
     * Ninety face drawables in a fixed order, handed to the adapter in onCreate; as an instance
     * field initializer it is filled before onCreate runs.
     */
    private int[] faceArr = {
        R.drawable.face_one,
        R.drawable.face_two,
        R.drawable.face_three,
        R.drawable.face_four,
        R.drawable.face_five,
        R.drawable.face_six,
        R.drawable.face_seven,
        R.drawable.face_eight,
        R.drawable.face_nine,

        R.drawable.face_ten,
        R.drawable.face_eleven,
        R.drawable.face_twelve,
        R.drawable.face_thirteen,
        R.drawable.face_fourteen,
        R.drawable.face_fifteen,
        R.drawable.face_sixteen,
        R.drawable.face_seventeen,
        R.drawable.face_eighteen,

        R.drawable.face_ninteen,
        R.drawable.face_twenty,
        R.drawable.face_twentyone,
        R.drawable.face_twentytwo,
        R.drawable.face_twentythree,
        R.drawable.face_twentyfour,
        R.drawable.face_twentyfive,
        R.drawable.face_twentysix,
        R.drawable.face_twentyseven,

        R.drawable.face_twentyeight,
        R.drawable.face_twentynine,
        R.drawable.face_thirty,
        R.drawable.face_thirtyone,
        R.drawable.face_thirtytwo,
        R.drawable.face_thirtythree,
        R.drawable.face_thirtyfour,
        R.drawable.face_thirtyfive,
        R.drawable.face_thirtysix,

        R.drawable.face_thirtyseven,
        R.drawable.face_thirtyeight,
        R.drawable.face_thirtynine,
        R.drawable.face_forty,
        R.drawable.face_fortyone,
        R.drawable.face_fortytwo,
        R.drawable.face_fortythree,
        R.drawable.face_fortyfour,
        R.drawable.face_fortyfive,

        R.drawable.face_fortysix,
        R.drawable.face_fortyseven,
        R.drawable.face_fortyeight,
        R.drawable.face_fortynine,
        R.drawable.face_fifty,
        R.drawable.face_fiftyone,
        R.drawable.face_fiftytwo,
        R.drawable.face_fiftythree,
        R.drawable.face_fiftyfour,

        R.drawable.face_fiftyfive,
        R.drawable.face_fiftysix,
        R.drawable.face_fiftyseven,
        R.drawable.face_fiftyeight,
        R.drawable.face_fiftynine,
        R.drawable.face_sixty,
        R.drawable.face_sixtyone,
        R.drawable.face_sixtytwo,
        R.drawable.face_sixtythree,

        R.drawable.face_sixtyfour,
        R.drawable.face_sixtyfive,
        R.drawable.face_sixtysix,
        R.drawable.face_sixtyseven,
        R.drawable.face_sixtyeight,
        R.drawable.face_sixtynine,
        R.drawable.face_seventy,
        R.drawable.face_seventyone,
        R.drawable.face_seventytwo,

        R.drawable.face_seventythree,
        R.drawable.face_seventyfour,
        R.drawable.face_seventyfive,
        R.drawable.face_seventysix,
        R.drawable.face_seventyseven,
        R.drawable.face_seventyeight,
        R.drawable.face_seventynine,
        R.drawable.face_eighty,
        R.drawable.face_eightyone,

        R.drawable.face_eightytwo,
        R.drawable.face_eightythree,
        R.drawable.face_eightyfour,
        R.drawable.face_eightyfive,
        R.drawable.face_eightysix,
        R.drawable.face_eightyseven,
        R.drawable.face_eightyeight,
        R.drawable.face_eightynine,
        R.drawable.face_ninety,
    };

    /**
     * The Handler is created when the activity is constructed on the main thread, so onChange runs
     * there and each change starts a RefreshDataTask from the UI thread.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            RefreshDataTask refreshTask = new RefreshDataTask();
            refreshTask.execute();
        }
    };
}
