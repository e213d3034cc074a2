/*
 * Lets the user pick a person to chat with from the users returned by UserBiz, narrowed by a text
 * filter, with a header row that opens the existing-groups screen. findAndInitViews wires up the
 * list, the filter box, the clear button and the header. onCreate attaches the adapter and the
 * title bar, and onResume replaces the adapter's data every time the screen comes back.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.TitleWithFirstCharAdapter;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.to.UserTO;

import java.util.ArrayList;

public final class WeixinCreateActivity extends BaseContentActivity{

	private TitleWithFirstCharAdapter<UserTO> adapter;
	private ListView contentList;
	private FragmentManager fragmentManager;
	private View header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_create);
		
		
		//初始化导航栏
		NoneBtnNavFragment navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.weixin);
		
		//初始化Adapter
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		ArrayList<UserTO> records = new ArrayList<UserTO>();
		adapter = new TitleWithFirstCharAdapter<UserTO>(ctx, R.layout.list_item_of_title_with_first_char, records, displayPoint.x);
		// contentList is assigned only in findAndInitViews, so that method must have run before
		// this line.
		contentList.setAdapter(adapter);
		
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}
	@Override
	protected void findAndInitViews() {
		contentList = (ListView) findViewById(R.id.list_content);
		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by the list header
				UserTO to = adapter.getItem(position - 1);
				Intent intent = new Intent("com.nordenia.nsuperseller.WEIXIN.CHAT.PERSONAL");
				// The chat screen receives only the chosen user's remote id.
				intent.putExtra("extra_user_remote_id", to.getVoRemoteId());
				startActivity(intent);
			}});
		
		final EditText keyEdit = (EditText) findViewById(R.id.edit_key);
		keyEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit reruns the adapter's filter with the whole current text; the clear
				// button's setText("") also arrives here and filters with an empty string.
				adapter.getFilter().filter(s);
			}});
		
		ImageButton clearIBtn = (ImageButton) findViewById(R.id.ibtn_clear);
		clearIBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				keyEdit.setText("");
			}});
		
		// Inflated without a parent and added below as the list header, which shifts every item
		// position in the list by one.
		header = LayoutInflater.from(ctx).inflate(R.layout.header_of_weixin_create, null);
		header.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.WEIXIN.GROUP.EXIST");
				startActivity(intent);
			}});
		contentList.addHeaderView(header);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		// Reloaded on every resume so users changed on other screens appear when returning here.
		ArrayList<UserTO> records = userBiz.getAllUserTO();
		adapter.setData(records);
	}
}
