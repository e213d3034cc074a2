/*
 * Lists all users from UserBiz under a title-only navigation fragment and copies a member's phone
 * number to the clipboard on a long press. findAndInitViews must have set memberList before
 * onCreate assigns the adapter. The long-press listener reads the adapter field only when it
 * fires, so it works once onCreate has created the adapter.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.MemberListAdapter;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.utils.StringUtils;

import java.util.ArrayList;

public final class MemberListActivity extends BaseContentActivity {

    private UserBiz userBiz;
    private MemberListAdapter adapter;
    private ListView memberList;
    private ClipData clipData;
    private ClipboardManager cmb;

    private NoneBtnNavFragment navFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);
        this.userBiz = UserBiz.getInstanceUserBiz(ctx);

        this.cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

        this.navFragment = new NoneBtnNavFragment();
        this.navFragment.setTitle(R.string.team_member);
        
        // 获取屏幕宽度
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        ArrayList<UserTO> datas = this.userBiz.getAllUserTO();
        // The window width in pixels from display.getSize is passed to the adapter along with the
        // row layout and the user list.
        adapter = new MemberListAdapter(ctx, R.layout.list_item_of_member, datas, point.x);
        memberList.setAdapter(adapter);
        // 初始化并配置界面
        this.fragmentManager = getFragmentManager();
        FragmentTransaction transcation = this.fragmentManager.beginTransaction();
        // replace puts the navigation fragment in the title container and drops any fragment
        // already there.
        transcation.replace(R.id.frame_title_container, this.navFragment);
        transcation.commit();
    }

    @Override
    protected void findAndInitViews() {
        this.memberList = (ListView) findViewById(R.id.list_member);

        this.memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                UserTO to = adapter.getItem(position);
                // Members with an empty phone number are silently ignored; otherwise the number
                // becomes the primary clip and a toast confirms the copy.
                if (StringUtils.isNotEmpty(to.getPhoneNum())) {
                    clipData = ClipData.newPlainText("CLIP_BOARD_CONTENT_TEXT", to.getPhoneNum());
                    cmb.setPrimaryClip(clipData);
                    toastMessage(R.string.num_copyed);
                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

}
