/*
 * Shows one travel's check-ins as a list and as map markers, and lets the owner of a travel that
 * is under way add a check-in at the current location. onCreate builds the title bar, list and map
 * fragments and posts LoadDataTask, which fills the list from the travel's logs and starts
 * AddMarkerTask. AddMarkerTask builds marker options and camera bounds in the background, then
 * adds the markers on the UI thread, keyed by check-in time in markerMap. The title button runs
 * SaveCheckInLogTask, which appends the new log to travelTO.checkInLogs and then refreshes the
 * list and markers. The checking flag blocks overlapping check-ins, and locationBiz is taken in
 * onResume and released in onPause.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.CheckInLogAdapter;
import com.nordenia.nsuperseller.biz.LocationBiz;
import com.nordenia.nsuperseller.biz.TravelBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressDialogFragment;
import com.nordenia.nsuperseller.fragment.SwipeRefreshListFragment;
import com.nordenia.nsuperseller.to.CheckInLogTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.TravelTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.vo.CheckInLogVO;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public final class TrackActivity extends BaseContentActivity{
	private FragmentManager fragmentManager;
	private MapFragment mapFragment;
	private OneIBtnNavFragment navFragment;
	private AMap map;
	private TravelTO travelTO;
	private SwipeRefreshListFragment listFragment;
	private CheckInLogAdapter adapter;
	private TextView emptyTV;
	/**
	 * Maps a check-in time in seconds to its marker, so a list click can find the marker for the
	 * same log.
	 */
	private HashMap<Long, Marker> markerMap;
	private BitmapDescriptor redDesciptor, blueDesciptor;
	private Marker lastMarker;
	private CheckInLogTO lastCheckInLog;
	private LocationBiz locationBiz;
	// 记录签到开始时 当前列表的第一项
	private int currentFirstIndex;
	private TravelBiz travelBiz;
	//签到中标志
	private boolean checking;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);
		markerMap = new HashMap<Long, Marker>();
		travelBiz = TravelBiz.getInstanceTravelBiz(ctx);
		travelTO = (TravelTO) getIntent().getSerializableExtra("extra_travel");
		// A null list becomes an empty one, so the tasks can iterate and append without null
		// checks.
		if (travelTO.checkInLogs==null) {
			travelTO.checkInLogs = new ArrayList<CheckInLogTO>();
		}
		
		/*
		 唯一的击键导航栏
		 如果是自己的行程 且为进行中 会显示签到按钮
		 其它情况不显示
		 */
		navFragment = new OneIBtnNavFragment();
		navFragment.setTitle(R.string.track);
		redDesciptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.orange_marker));
		blueDesciptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.blue_marker));
		// The check-in button is set up only for the user's own travel; other travels get a title
		// bar without an action.
		if (travelTO.userRemoteId==Global.getMine().remoteId) {
			GregorianCalendar calendar = new GregorianCalendar();
			long todayTimeMilis = calendar.getTimeInMillis();
			// Travel times are in seconds and are multiplied by 1000 to compare with milliseconds.
			// An endTime of 0 means open-ended, so the button appears once the start has passed.
			// Otherwise it appears only when start < now <= end: startTime 100 and endTime 200
			// allow a now of 100001 to 200000 ms.
			if (travelTO.endTime!=0) {
				calendar.setTimeInMillis(travelTO.endTime*1000);
				if (todayTimeMilis<=travelTO.endTime*1000
						&&todayTimeMilis>travelTO.startTime*1000) {
					navFragment.setOpIBtnImage(R.drawable.location_btn);
					navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener()
					{
						@Override
						public void onClick(View root, View v)
						{
							// A second click while a check-in is still in flight is ignored; the
							// flag is cleared in SaveCheckInLogTask.onPostExecute.
							if (!checking) {
								checking = true;
								currentFirstIndex = listFragment.getFirstIndex();
								SaveCheckInLogTask saveTask = new SaveCheckInLogTask();
								saveTask.execute(travelTO);
							}
						}
					});
				}
			}else {
				if (todayTimeMilis>=travelTO.startTime*1000) {
					navFragment.setOpIBtnImage(R.drawable.location);
					navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener()
					{
						@Override
						public void onClick(View root, View v)
						{
							if (!checking) {
								checking = true;
								currentFirstIndex = listFragment.getFirstIndex();
								SaveCheckInLogTask saveTask = new SaveCheckInLogTask();
								saveTask.execute(travelTO);
							}
						}
					});
				}
			}
			
		}
		
		/*
		 签到记录列表
		 */
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		
		adapter = new CheckInLogAdapter(ctx, R.layout.list_item_of_check_in, new ArrayList<CheckInLogTO>());
		listFragment = new SwipeRefreshListFragment();
		listFragment.setListAdapter(adapter);
		listFragment.setDividerHeight(0);
		listFragment.setOnListItemClickListener(new SwipeRefreshListFragment.OnListItemClickListener()
		{
			@Override
			public void onListItemClick(int position)
			{
				// The adapter index is the click position minus one, and the marker is found by
				// the log's checkInTime.
				CheckInLogTO currentTO = adapter.getItem(position-1);
				Marker marker = markerMap.get(currentTO.checkInTime);
				marker.setIcon(redDesciptor);
				// Clicking the same point again leaves it highlighted. Clicking a different point
				// turns the old marker blue and records the new one.
				if (lastCheckInLog==null||lastCheckInLog.checkInTime!=currentTO.checkInTime) {// 两次点击不是同一个点时，还原上一个点
					if (lastMarker!=null) {
						lastMarker.setIcon(blueDesciptor);
					}
					lastMarker = marker;
					lastCheckInLog = currentTO;
				}
				map.invalidate();
			}
		});

		/*
		 地图
		 */
		try {
			// If initialization fails, the error is only logged and the map fragment is still
			// created.
			MapsInitializer.initialize(ctx);
		} catch (RemoteException e1) {
			NLog.e(e1);
		}
		AMapOptions amapOptions = new AMapOptions();
		amapOptions.compassEnabled(false);
		mapFragment = MapFragment.newInstance(amapOptions);

		fragmentManager = getFragmentManager();
		// All three containers are filled in one transaction, so the fragments are attached
		// together.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container,
				navFragment);
		transcation.replace(R.id.frame_map_container, mapFragment);
		transcation.replace(R.id.frame_list_container, listFragment);
		transcation.commit();
		
		//开始获取数据
		Handler h = new Handler();
		// Loading is posted through a Handler rather than run inline in onCreate.
		h.postAtTime(new Runnable()
		{
			@Override
			public void run()
			{
				LoadDataTask loadTask = new LoadDataTask();
				loadTask.execute();
			}
		}, 100);
		
	}

	@Override
	protected void findAndInitViews()
	{
		emptyTV = (TextView) findViewById(R.id.tv_empty);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Taken on every resume because onPause releases it, so check-ins only use it while the
		// activity is in the foreground.
		locationBiz= LocationBiz.getInstanceLocationBiz(ctx);
	}
	
	@Override
	protected void onPause()
	{
		locationBiz.release();
		super.onPause();
	}
	
	class SaveCheckInLogTask extends
			AsyncTask<TravelTO, Void, ResponseSingleResultTO<TravelTO>>
	{
		private ProgressDialogFragment progressDialogFragment;

		@Override
		protected ResponseSingleResultTO<TravelTO> doInBackground(
				TravelTO... params)
		{
			ResponseSingleResultTO<TravelTO> result = null;
			try {
				// Without a location description nothing is sent and result stays null, which
				// shows the failure toast.
				if (locationBiz.getLocationDesc()!=null) {
					TravelTO to = params[0];
					CheckInLogVO vo = new CheckInLogVO();
					vo.address = locationBiz.getLocationDesc();
					// Seconds, the same unit as CheckInLogTO.checkInTime, which keys the markers.
					vo.checkTime = System.currentTimeMillis()/1000;
					vo.lat = locationBiz.getLat();
					vo.lng = locationBiz.getLng();
					vo.relationRemoteId = to.remoteId;
					vo.relationType = CheckInLogVO.TYPE_TRAVEL;
					ResponseSimpleResultTO response = null;
					CheckInLogTO checkInLogTO = null;
					response = travelBiz.checkIn(Global.getToken(), vo);
					if (response!=null) {
						// On code 1 the local log is built from the values that were sent, not
						// from the server reply.
						if (response.code==1) {// 新增成功
							checkInLogTO = new CheckInLogTO();
							checkInLogTO.address = vo.address;
							checkInLogTO.checkInTime = vo.checkTime;
							checkInLogTO.lat = vo.lat;
							checkInLogTO.lng = vo.lng;
						}else if (response.code==-100) {// token失效，需要重新获取token
							// 获取保存在本机的用户名、密码、公司代码
							SharedPreferences prefer = ctx.getSharedPreferences("N_SUPEER_SELLER_SHARED", 0);
							String username = prefer.getString("prefer_username", "");
							String password = prefer.getString("prefer_password", "");
							String compenyCD = prefer.getString("prefer_company_code", "");
							UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
							LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
							if (loginResult.code==1) {// 登录成功，新的Token
								Global.setToken(loginResult.token);
								Global.setMine(loginResult.user);
								response = travelBiz.checkIn(loginResult.token, vo);
								if (response.code==1) {
									checkInLogTO = new CheckInLogTO();
									checkInLogTO.address = vo.address;
									checkInLogTO.checkInTime = vo.checkTime;
									checkInLogTO.lat = vo.lat;
									checkInLogTO.lng = vo.lng;
								}
								// 更新登录的Token
								SharedPreferences.Editor editor = prefer.edit();
								editor.putString("prefer_token", loginResult.token);
								editor.commit();
							}
						}
					}
					// to is the activity's travelTO, so the new log lands in the same list that
					// AddMarkerTask reads.
					if (checkInLogTO!=null) {
						to.checkInLogs.add(checkInLogTO);
					}
					// The server code is passed on even when it is not 1, so onPostExecute can
					// tell failure from success.
					if (response!=null) {
						result = new ResponseSingleResultTO<TravelTO>();
						result.code = response.code;
						result.msg = response.msg;
						result.object = to;
					}
				}
			} catch (Exception e) {
				// Any exception is logged and reported, and the null result shows the failure
				// toast.
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseSingleResultTO<TravelTO> result)
		{
			if (progressDialogFragment!=null) {
				progressDialogFragment.dismiss();
			}
			if (result!=null) {
				if (result.code==1) {// 新增成功
					if (result.object.checkInLogs.size()>0) {
						// The adapter is handed the whole travel list, which now includes the new
						// log.
						adapter.setData(result.object.checkInLogs);
						emptyTV.setVisibility(View.GONE);
					}
					// Markers are rebuilt for every log, and markerMap entries are overwritten by
					// check-in time.
					AddMarkerTask markerTask = new AddMarkerTask();
					markerTask.execute();
				}else {
					Toast.makeText(ctx, R.string.check_in_failed, Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(ctx, R.string.check_in_failed, Toast.LENGTH_SHORT).show();
			}
			// Reset on every path, so the button works again after either success or failure.
			checking = false;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialogFragment = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putString("extra_progress_msg", ctx.getString(R.string.check_in_ing));
			progressDialogFragment.setArguments(args);
			// Shown under the tag PROGRESS and dismissed in onPostExecute.
			progressDialogFragment.show(fragmentManager, "PROGRESS");
		}
	}

	/**
	 * 添加标记点<br>
	 * 返回值<br>
	 * Long:签到时间<br>
	 * MarkerOptions:标记点属性<br>
	 */
	class AddMarkerTask extends
			AsyncTask<Void, Void, HashMap<Long, MarkerOptions>>
	{
		/**
		 * Stays null when there are no logs, and then onPostExecute adds nothing.
		 */
		private LatLngBounds bounds;
		@Override
		protected HashMap<Long, MarkerOptions> doInBackground(Void... params)
		{
			HashMap<Long, MarkerOptions> result = new HashMap<Long, MarkerOptions>();
			if (travelTO.checkInLogs.size()>0) {
				LatLngBounds.Builder builder = LatLngBounds.builder();
				for (CheckInLogTO to : travelTO.checkInLogs)
				{
					MarkerOptions markerOption = new MarkerOptions();
					markerOption = markerOption.icon(blueDesciptor);
					LatLng latLng = new LatLng(to.lat, to.lng);
					markerOption = markerOption.position(latLng);
					// Two logs with the same check-in second share one key, so only one marker is
					// kept for them.
					result.put(to.checkInTime, markerOption);
					builder.include(latLng);
				}
				bounds = builder.build();
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(HashMap<Long, MarkerOptions> result)
		{
			if (bounds!=null) {
				// map is first assigned here; the list click handler calls map.invalidate().
				map = mapFragment.getMap();
				// Fits every check-in into view with 50 pixels of padding.
				CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, 50);
				map.moveCamera(camera);
				Set<Long> timeSet = result.keySet();
				for (Long time : timeSet)
				{
					Marker marker = map.addMarker(result.get(time));
					markerMap.put(time, marker);
				}
			}
		}

	}
	
	class LoadDataTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// No background work is done, because the logs came with the intent's TravelTO.
			return null;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Void result)
		{
			// With no logs, the empty label is shown and no marker task starts.
			if (travelTO.checkInLogs!=null&&travelTO.checkInLogs.size()>0) {
				adapter.setData(travelTO.checkInLogs);
				emptyTV.setVisibility(View.GONE);
				AddMarkerTask markerTask = new AddMarkerTask();
				markerTask.execute();
			}else {
				emptyTV.setVisibility(View.VISIBLE);
			}
		}
	}

}
