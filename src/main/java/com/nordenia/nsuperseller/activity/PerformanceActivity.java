/*
 * Shows sales performance in three panels the user can switch between. One panel ranks the visible
 * users by this month's figures and one ranks them by this year's figures. The third is the
 * signed-in user's own chart of monthly goals against performance, with this month's totals.
 * onCreate chooses the users by group, builds two sorted list adapters and a popup whose buttons
 * change which panel is visible. A pre-draw listener waits until the chart frame has a size before
 * it fills the personal chart. findAndInitViews must have bound the list and chart fields before
 * onCreate uses them.
 */
package com.nordenia.nsuperseller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.PerformanceListAdapter;
import com.nordenia.nsuperseller.biz.GoalBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.utils.PerformanceComparetor;
import com.nordenia.nsuperseller.view.PerformanceView;
import com.nordenia.nsuperseller.vo.UserVO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PerformanceActivity extends BaseContentActivity {

	/*
	 * 切换方式
	 */
	private static final int SWITCH_MONTH = 1;
	private static final int SWITCH_YEAR = 2;
	private static final int SWITCH_MINE = 3;
	/**
	 * Stays 0 until the first pre-draw pass fills the personal chart and sets it to SWITCH_MINE;
	 * the popup buttons change panels without updating it.
	 */
	private int currentSwitch;

	/*
	 * 排序方式
	 */
	private static final int TYPE_YEAR = 1;
	private static final int TYPE_MONTH = 3;
	
	private RelativeLayout topBar;
	private Button changeBtn;
	private LinearLayout monthChartLinear;
	private LinearLayout yearChartLinear;
	private LinearLayout mineChartLinear;
	private FrameLayout mineChartContentFrame;
	/**
	 * Measured inside the pre-draw pass, when layout has given the frame a real size; the height
	 * leaves 50 pixels of the frame outside the chart.
	 */
	private int mineChartContentFrameWidth;
	private int mineChartContentFrameHeight;
	private NetworkImageView headNIV;
	private TextView currentGoalTV;
	private TextView currentPerformanceTV;
	private ListView monthPerformanceList;
	private ListView yearPerformanceList;

	/**
	 * Menu of the three panel choices, opened below the top bar by changeBtn.
	 */
	private PopupWindow addPop;
	
	private ArrayList<UserVO> users;
	private PerformanceListAdapter monthPerformanceListAdapter;
	private PerformanceListAdapter yearPerformanceListAdapter;
	
	private PerformanceView performanceView;
	private int currentYear;
	private int currentMonth;
	
	/**
	 * This month's goal and performance for the signed-in user, filled in the first pre-draw pass
	 * and shown rounded to whole numbers.
	 */
	private double goal;
	private double performance;
	
	/**
	 * Avatar size in pixels, read by findAndInitViews: 76 on screens wider than 480 pixels, else
	 * 48, so a 720-wide screen gets 76x76.
	 */
	private int width;
	private int height;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		if(displayPoint.x>480){//如果分辨率大于480
			width = 76;
			height = 76;
		}else{
			width = 48;
			height = 48;
		}
		setContentView(R.layout.activity_stat);
		
		UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
		/*
		 * 获取数据
		 */
		UserVO currentUser = Global.getMine();
		if(currentUser.group==0){
			//如果是最高组的，获取所有人员信息
			users = userBiz.getAllUserVO();
		}else{
			//否则仅获取自己和下级信息
			users = userBiz.getUnderlineAndMine(Global.getMine().remoteId);
		}
		/*
		 * 初始化PopupWindow
		 */
		LinearLayout popupRoot = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.popup_of_performance, null);
		addPop = new PopupWindow(popupRoot,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		
		Button myPerformanceBtn = (Button) popupRoot.findViewById(R.id.btn_my_performance);
		myPerformanceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice closes the menu, relabels changeBtn and shows exactly one panel,
				// leaving the other two INVISIBLE so they keep their layout space.
				addPop.dismiss();
				changeBtn.setText(R.string.my_performance_goal);
				monthChartLinear.setVisibility(View.INVISIBLE);//隐藏图表
				yearChartLinear.setVisibility(View.INVISIBLE);//隐藏图表
				mineChartLinear.setVisibility(View.VISIBLE);//显示图表
			}
		});
		Button monthPerformanceBtn = (Button) popupRoot.findViewById(R.id.btn_month_performance);
		monthPerformanceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPop.dismiss();
				changeBtn.setText(R.string.current_month_performance_sort);
				monthChartLinear.setVisibility(View.VISIBLE);//显示图表
				yearChartLinear.setVisibility(View.INVISIBLE);//隐藏图表
				mineChartLinear.setVisibility(View.INVISIBLE);//隐藏图表
			}
		});
		Button yearPerformanceBtn = (Button) popupRoot.findViewById(R.id.btn_year_performance);
		yearPerformanceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPop.dismiss();
				changeBtn.setText(R.string.current_year_performance_sort);
				monthChartLinear.setVisibility(View.INVISIBLE);//隐藏图表
				yearChartLinear.setVisibility(View.VISIBLE);//显示图表
				mineChartLinear.setVisibility(View.INVISIBLE);//隐藏图表
			}
		});
		
		/*
		 * 初始化列表
		 */
		Collections.sort(users, new PerformanceComparetor(1));//按当月业绩排序
		// The month adapter gets a copy of the month-sorted list, because the year sort below
		// reorders users in place and the year adapter keeps that same list object.
		monthPerformanceListAdapter = new PerformanceListAdapter(ctx, R.layout.list_item_of_performance, new ArrayList<UserVO>(users),displayPoint.x,TYPE_MONTH);
		monthPerformanceList.setAdapter(monthPerformanceListAdapter);
		Collections.sort(users, new PerformanceComparetor(2));//按年度业绩排序
		yearPerformanceListAdapter = new PerformanceListAdapter(ctx, R.layout.list_item_of_performance, users,displayPoint.x,TYPE_YEAR);
		yearPerformanceList.setAdapter(yearPerformanceListAdapter);
		
		/*
		 * 初始化当前时间
		 */
		GregorianCalendar calendar = new GregorianCalendar();
		currentYear = calendar.get(GregorianCalendar.YEAR);//获取当前年份
		currentMonth = calendar.get(GregorianCalendar.MONTH);//获取当前月份(0-11)
		
		/*
		 * 观察者
		 */
		ViewTreeObserver vto = mineChartContentFrame.getViewTreeObserver();
		// Runs before every draw of the frame, but the currentSwitch check lets the body run only
		// once, after the frame has a size; returning true lets each draw go ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if(currentSwitch==0){//初始化个人分析
					mineChartContentFrameWidth = mineChartContentFrame.getWidth();//获取宽度
					mineChartContentFrameHeight = mineChartContentFrame.getHeight()-50;//获取高度
					currentSwitch = SWITCH_MINE;//设置当前显示方式
					changeBtn.setText(R.string.my_performance_goal);//设置改变按钮上的文字
					/*
					 * 初始化图表
					 */
					if(performanceView==null){
						performanceView = new PerformanceView(ctx);
						performanceView.setWidth(mineChartContentFrameWidth);
						performanceView.setHeight(mineChartContentFrameHeight);
					}
					/*
					 * 给图表赋值
					 */
					GoalBiz goalBiz = GoalBiz.getInstanceGoalBiz(ctx);
					HashMap<Integer, Double> goalMap = goalBiz.getGaolMap(currentYear); //获取目标
					double goalMax = goalBiz.getMax(currentYear);//获取最大目标值
					OpportunityBiz opborbiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
					long userRemoteId = Global.getMine().remoteId;
					HashMap<Integer, Double> performanceMap = opborbiz.getPerformanceMap(currentYear,userRemoteId);
					double performanceMax = opborbiz.getMax(currentYear,userRemoteId);
					// The chart's scale is the larger of the year's highest goal and highest
					// performance, so neither curve runs off the top; for example, a goal max of
					// 5000 and a performance max of 6200 give 6200.
					double max = performanceMax>goalMax?performanceMax:goalMax;
					performanceView.setMaxPerformance(max);
					performanceView.setGoals(goalMap);
					performanceView.setPerformances(performanceMap);
					/*
					 * 计算本月目标和业绩
					 */
					goal = goalBiz.getGaolByDate(currentYear, currentMonth+1);
					performance = opborbiz.getPerformanceByDate(currentYear,currentMonth,userRemoteId);
					/*
					 * 头像
					 */
					ImageLoader mImageLoader = new ImageLoader(ctx, Global.getRequestQueue(ctx));
					// The avatar URL is the cloud picture folder followed by the user's head name;
					// the view shows the default head picture set in findAndInitViews until the
					// image loads or if loading fails.
					headNIV.setImageUrl(Global.getYunPicFolderUrl()+Global.getMine().headName, mImageLoader);
					/*
					 * 显示曲线
					 */
					mineChartContentFrame.removeAllViews();//首先移除之前的子View
					mineChartContentFrame.addView(performanceView);
					/*
					 * 设置当前目标和业绩
					 */
					String currentGoalTemplate = getString(R.string.current_goal_template);
					DecimalFormat formater = new DecimalFormat("#0");
					// The number is padded with a space on each side so that indexOf and
					// lastIndexOf can find it; with goal 1235, a template A{0}B becomes A 1235 B
					// and the green span runs from the first space to the last, covering the
					// leading space and 1235. This works only if the template has no other spaces.
					String currentGoal = currentGoalTemplate.replace("{0}", " "+formater.format(goal)+" ");
					SpannableString span = new SpannableString(currentGoal);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#8ecd00")), currentGoal.indexOf(" "), currentGoal.lastIndexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					currentGoalTV.setText(span);
					String currentPerformanceTemplate = getString(R.string.current_performance_template);
					String currentPerformance = currentPerformanceTemplate.replace("{0}", " "+formater.format(performance)+" ");
					SpannableString span1 = new SpannableString(currentPerformance);
					// Same space-bounded span as the goal line, in the performance colour.
					span1.setSpan(new ForegroundColorSpan(Color.parseColor("#ff4e14")), currentPerformance.indexOf(" "), currentPerformance.lastIndexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					currentPerformanceTV.setText(span1);
					// Makes the personal panel the starting view, matching the label just set on
					// changeBtn.
					monthChartLinear.setVisibility(View.INVISIBLE);
					yearChartLinear.setVisibility(View.INVISIBLE);
					mineChartLinear.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
	}
	
	/**
	 * Binds every view field and wires the menu and goal taps; it sizes the avatar from width and
	 * height, so those fields must already hold their values when it runs.
	 */
	@Override
	protected void findAndInitViews() {
		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		changeBtn = (Button) findViewById(R.id.btn_op);
		monthChartLinear = (LinearLayout) findViewById(R.id.linear_chart_month);
		yearChartLinear = (LinearLayout) findViewById(R.id.linear_chart_year);
		mineChartLinear = (LinearLayout) findViewById(R.id.linear_chart_mine);
		mineChartContentFrame = (FrameLayout) findViewById(R.id.frame_chart_mine_content);
		headNIV = (NetworkImageView) findViewById(R.id.niv_head);
		headNIV.setDefaultImageResId(R.drawable.default_head_rect);
		headNIV.setErrorImageResId(R.drawable.default_head_rect);
		// Changes the avatar's existing layout params in place to the size picked in onCreate.
		android.view.ViewGroup.LayoutParams params = headNIV.getLayoutParams();
		params.width = width;
		params.height = height;
		headNIV.setStyle(1);
		headNIV.setSideColor(Color.WHITE);
		headNIV.setSideWidth(4);
		currentGoalTV = (TextView) findViewById(R.id.tv_current_goal);
		currentPerformanceTV = (TextView) findViewById(R.id.tv_current_performance);
		monthPerformanceList = (ListView) findViewById(R.id.list_month_performance);
		yearPerformanceList = (ListView) findViewById(R.id.list_year_performance);
		
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button opens the menu below the top bar and closes it again.
				if(addPop.isShowing())
					addPop.dismiss();
				else{
					addPop.showAsDropDown(topBar);
				}
			}
		});
		// 点击当前目标，编辑目标
		currentGoalTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ctx, GoalEditActivity.class));
			}
		});
	}

	public void back(View v){
		finish();
	}

	
}
