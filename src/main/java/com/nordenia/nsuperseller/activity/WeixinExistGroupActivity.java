/*
 * Shows the locally stored group chats in a list fragment with a search box above it, and opens
 * the group chat screen for a tapped row. onCreate builds the adapter, wires the title bar's add
 * button to the create-group screen and places both fragments. findAndInitViews connects the
 * search box to the adapter's filter. onResume reloads the groups each time, so the list is
 * refreshed whenever the screen comes back. The tapped row's remote id travels as the
 * extra_weixin_group_remote_id extra, the same key the create screen uses.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.HeadAndTitleAdapter;
import com.nordenia.nsuperseller.biz.WeixinBiz;
import com.nordenia.nsuperseller.fragment.ListWithProgressAndCoverFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.to.WeixinGroupTO;

import java.util.ArrayList;
import java.util.List;

public final class WeixinExistGroupActivity extends BaseContentActivity
{

    // 微信控制器
    private WeixinBiz weixinBiz;

    private FragmentManager fragmentManager;

    private ListWithProgressAndCoverFragment listFragment;

    private HeadAndTitleAdapter<WeixinGroupTO> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_list);

        weixinBiz = WeixinBiz.getInstanceWeixinBiz(ctx);

        OneIBtnNavFragment navFragment = new OneIBtnNavFragment();
        navFragment.setOpIBtnImage(R.drawable.simple_add);
        navFragment.setTitle(R.string.weixin);
        navFragment
                .setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener()
                {

                    @Override
                    public void onClick(View root, View op)
                    {
                        // Opens the create screen by its action string; this screen is not
                        // finished, so it stays below in the back stack.
                        Intent intent = new Intent(
                                "com.nordenia.nsuperseller.WEIXIN.GROUP.CREATE");
                        startActivity(intent);
                    }
                });

        // 获取屏幕大小
        Display display = getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);
        ArrayList<WeixinGroupTO> records = new ArrayList<WeixinGroupTO>();
        // The adapter starts empty with the screen width in pixels, and onResume fills it through
        // setData.
        adapter = new HeadAndTitleAdapter<WeixinGroupTO>(ctx,
                R.layout.list_item_of_head_and_title, records, displayPoint.x);

        listFragment = new ListWithProgressAndCoverFragment();
        // The fragment and this activity share the same adapter instance, so setData and filtering
        // done here change what the fragment lists.
        listFragment.setListAdapter(adapter);
        listFragment
                .setOnListItemClickListener(new ListWithProgressAndCoverFragment.OnListItemClickListener()
                {

                    @Override
                    public void onListItemClick(int position)
                    {
                        // 微信聊天组远程ID
                        long weixinGroupRemoteId = adapter
                                .getItemRemoteId(position);

                        Intent intent = new Intent(
                                "com.nordenia.nsuperseller.WEIXIN.CHAT.GROUP");
                        intent.putExtra(
                                "extra_weixin_group_remote_id",
                                weixinGroupRemoteId);
                        startActivity(intent);
                    }
                });

        // 动态加载fragment
        fragmentManager = getFragmentManager();
        // Both fragments replace the ones a recreated activity restores, which have no listeners.
        FragmentTransaction transcation = fragmentManager
                .beginTransaction();
        transcation.replace(R.id.frame_title_container, navFragment);
        transcation.replace(R.id.frame_content_container, listFragment);
        transcation.commit();
    }

    @Override
    protected void findAndInitViews()
    {
        // 查询
        final EditText keyEdit = (EditText) findViewById(R.id.edit_key);
        keyEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit re-runs the adapter's filter with the whole current text, so deleting
                // characters widens the results again.
                adapter.getFilter().filter(s);
            }
        });
        // 清除按钮
        ImageButton clearIBtn = (ImageButton) findViewById(R.id.ibtn_clear);
        clearIBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Setting empty text fires afterTextChanged above, which resets the filter without
                // an extra call here.
                keyEdit.setText("");
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate has built the adapter, and hands the freshly loaded list to it on
        // every resume.
        List<WeixinGroupTO> records = weixinBiz.getAllWeiXinGroupFromLocal();
        adapter.setData(records);
    }

}
