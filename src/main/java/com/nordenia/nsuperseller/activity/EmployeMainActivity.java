/*
 * Shows one employee (contact) with company name, call, SMS and opportunity shortcuts above a list
 * of that employee's logs, and lets the user add text, location or image logs and delete their
 * own. On resume, GetEmployeTask loads the employee online and then chains DownloadLogsTask to
 * fill the list. Offline, the cached employee and logs are read from the local store instead.
 * Pulling the list down reloads the first page, and scrolling near the end asks for further pages.
 * Each network task except the delete task handles response code -100 the same way: it logs in
 * again with the credentials kept in preferences, stores the new token and retries once. The
 * fields loading, currentPage and employeVO are shared between the UI callbacks and the
 * AsyncTasks, and most click handlers assume employeVO is already set.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.adapter.LogAdapter;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.EmployeBiz;
import com.nordenia.nsuperseller.biz.LocationBiz;
import com.nordenia.nsuperseller.biz.LogBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.CallDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.LogTypeChooserDialogFragment;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.fragment.SimpleLogEditFragment;
import com.nordenia.nsuperseller.fragment.SmsDialogFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.EmployeVO;
import com.nordenia.nsuperseller.vo.LogVO;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public final class EmployeMainActivity extends BaseContentActivity {
	
	/**
	 * Request code given to the multi-image picker and matched again in onActivityResult.
	 */
	private final static int REQUEST_CHOOSE_IMG = 1;

	private TextView companyTV;
	private TextView nameTV;
	private TextView callTV;
	private TextView smsTV;
	private TextView opportunityTV;
	
	private FrameLayout callFrame;
	private FrameLayout smsFrameLayout;
	private FrameLayout opportunityFrame;
	
	private ListView logsList;
	
	private NoneBtnNavFragment navFragment;
	private SimpleLogEditFragment logEditFragment;
	
	private ProgressBar headerRefreshProgress;
	private TextView headerRefreshText;
	
	private FragmentManager fragmentManager;
	private InputMethodManager imm;
	
	private LogAdapter adapter;
	
	/**
	 * One-based page of the log list last requested. onResume resets it to 1, and
	 * DownloadMoreLogsTask advances it before each fetch.
	 */
	private long currentPage;
	/**
	 * Total log count reported by the server. It starts at 0 and is assigned only when a
	 * DownloadMoreLogsTask response succeeds. The scroll listener asks for more only while the
	 * adapter holds fewer rows than this.
	 */
	private int totalCount;
	
	/**
	 * True while a DownloadLogsTask or DownloadMoreLogsTask runs. The touch and scroll handlers
	 * check it so they do not start another list load on top of one in progress.
	 */
	private boolean loading;
	
	/**
	 * Armed during a downward drag once the header is pulled far enough. The next qualifying
	 * ACTION_UP consumes it to start a reload.
	 */
	private boolean needRefresh;
	
	/**
	 * Employee being shown. GetEmployeTask fills it, or onResume reads it from the local store
	 * when offline.
	 */
	private EmployeVO employeVO;
	private long employeRemoteId;
	
	private LinearLayout header;
	
	/**
	 * Id-to-title lookups read once in onCreate and passed along with every submitLog call.
	 */
	private HashMap<Long, String> companyTitleMap;
	private HashMap<Long, String> employeTitleMap;
	private HashMap<Long, String> opportunityTitleMap;
	
	/**
	 * downY is the Y of the last ACTION_DOWN, and paddingTop is the header top padding derived
	 * from the drag distance.
	 */
	private float downY;
	private int paddingTop;
	
	private LocationBiz locationBiz;
	
	private EmployeBiz employeBiz;
	private LogBiz logBiz;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
        logBiz = LogBiz.getInstanceLogBiz(ctx);
        
        currentPage = 1;
        
        Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
        
		// The adapter starts empty and gets the display width in pixels. The load tasks fill it
		// later.
		ArrayList<LogTO> logs = new ArrayList<LogTO>();
        adapter = new LogAdapter(ctx, R.layout.list_item_of_log, logs, displayPoint.x);
        
        setContentView(R.layout.activity_employe_main);
        
        // The fragments must be built and wired before the transaction below adds them to their
        // containers.
        initFragment();
        
        fragmentManager = getFragmentManager();
        FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.add(R.id.frame_title_container, navFragment);
        transcation.add(R.id.frame_log_container, logEditFragment);
        transcation.commit();

    	// Falls back to 0 when the launching intent carries no employee id.
    	employeRemoteId = getIntent().getLongExtra("extra_employe_remote_id", 0);
    	String companName = getIntent().getStringExtra("extra_company_name");
    	// This relies on companyTV already being bound by findAndInitViews. Without a company
    	// name, the company link is hidden.
    	if(companName != null) {
    		companyTV.setText(companName);
    	} else {
    		companyTV.setVisibility(View.GONE);
    	}
    	
	    CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
		EmployeBiz employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		OpportunityBiz opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
		// The title maps come from the local store only, so they hold whatever was cached when the
		// screen was created.
		companyTitleMap = companyBiz.getCompanyTitleMapFromLocal();
		employeTitleMap = employeBiz.getEmployeTitleMapFromLocal();
		opportunityTitleMap = opportunityBiz.getOpportunityTitleMapFromLocal();
    	
    }
    
    /**
     * Builds the title bar fragment and the log editor. The editor's button id selects the action:
     * 1 opens the log type chooser, 2 opens the multi-image picker, and 3 sends the typed text as
     * a normal log.
     */
    private void initFragment() {
    	navFragment = new NoneBtnNavFragment();
    	navFragment.setTitle(R.string.contact);
    	
    	logEditFragment = new SimpleLogEditFragment();
    	logEditFragment.setOnBtnClickListener(new SimpleLogEditFragment.OnBtnClickListener() {
			@Override
			public void onClick(View root, int whitch) {
				switch(whitch) {
				case 2:
					//启动相册
					Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
					// The chosen images come back through onActivityResult under
					// REQUEST_CHOOSE_IMG.
					startActivityForResult(intent, REQUEST_CHOOSE_IMG);
					break;
				case 3:
					// getCurrentFocus() is dereferenced directly, so a view must have focus when
					// the keyboard is hidden before sending.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					
					if(hasNetWork()) {
						GregorianCalendar calendar = new GregorianCalendar();
						LogVO vo = new LogVO();
						// addTime is stored in seconds, so 1700000000123 ms becomes 1700000000.
						vo.addTime = calendar.getTimeInMillis() / 1000;
						
						// A company id of 0 means the employee has no company, and the field is
						// then left unset.
						if(employeVO.companyRemoteId != 0) {
							vo.companyRemoteId = employeVO.companyRemoteId;
						}
						
						vo.employeRemoteId = employeVO.remoteId;
						vo.content = logEditFragment.getContent();
						vo.createType = LogVO.CREATE_TYPE_NORMAL;
						vo.typeCode = LogVO.LOG_TYPE_NORMAL;
						vo.userRemoteId = Global.getMine().remoteId;
						
						SaveLogTask saveTask = new SaveLogTask();
						saveTask.execute(vo);
					} else {
						toastMessage(R.string.not_found_net);
					}
					break;
				case 1:
					//开启日志类型选择界面
					LogTypeChooserDialogFragment logTypeChooserDialogFragment = new LogTypeChooserDialogFragment();
					logTypeChooserDialogFragment.setOnDialogItemClickListener(new LogTypeChooserDialogFragment.OnDialogItemClickListener() {
						@Override
						public void onItemClick(DialogInterface dialog, int which, String content) {
							// 类型 7 为定位日志，直接提交当前位置
							if(which == 7) {
								// An empty location description sends nothing and shows the
								// location error. Otherwise the log keeps the normal type code and
								// differs from a text log only by its location field.
								String locationDesc = locationBiz.getLocationDesc();
								if(StringUtils.isNotEmpty(locationDesc)) {
									if(hasNetWork()) {
										GregorianCalendar calendar = new GregorianCalendar();
										LogVO vo = new LogVO();
										vo.addTime = calendar.getTimeInMillis() / 1000;
										
										if(employeVO.companyRemoteId != 0) {
											vo.companyRemoteId = employeVO.companyRemoteId;
										}
										
										vo.employeRemoteId = employeVO.remoteId;
										
										vo.content = logEditFragment.getContent();
										vo.createType = LogVO.CREATE_TYPE_NORMAL;
										vo.typeCode = LogVO.LOG_TYPE_NORMAL;
										vo.userRemoteId = Global.getMine().remoteId;
										vo.location = locationDesc;
										
										SaveLogTask saveTask = new SaveLogTask();
										saveTask.execute(vo);
									} else {
										toastMessage(R.string.not_found_net);
									}
								} else {
									toastMessage(R.string.error_get_location);
								}
							} else {
								// Every other type opens the full log editor with the type and the
								// employee's ids, so the new log is linked to them.
								Intent intent = new Intent("com.nordenia.nsuperseller.LOG.EDIT");
								intent.putExtra("extra_log_type", which);
								if(employeVO.companyRemoteId != 0) {
									intent.putExtra("extra_company_remote_id", employeVO.companyRemoteId);
								}
								intent.putExtra("extra_employe_remote_id", employeVO.remoteId);
								startActivity(intent);
							}
						}
					});
					logTypeChooserDialogFragment.show(fragmentManager, "LOG_TYPE");
					break;
				default:
					break;
				}
			}
		});
    }

	@Override
	protected void findAndInitViews() {
		companyTV = (TextView)findViewById(R.id.tv_company_name);
		companyTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.MAIN");
				intent.putExtra("extra_company_remote_id", employeVO.companyRemoteId);
				
				// If the company screen is already in the task, the activities above it, this one
				// included, are finished.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		nameTV = (TextView)findViewById(R.id.tv_name);
		nameTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.EDIT");
				intent.putExtra("extra_employe_remote_id", employeVO.remoteId);
				
				startActivity(intent);
			}
		});
		
		callTV = (TextView)findViewById(R.id.tv_call);
		
		callFrame = (FrameLayout)findViewById(R.id.frame_call);
		callFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(employeVO == null) {
					return;
				}
				// Candidates are gathered in the order desk number, first mobile, second mobile,
				// skipping empty values.
				ArrayList<String> numList = new ArrayList<String>();
				if(StringUtils.isNotEmpty(employeVO.num)) {
					numList.add(employeVO.num);
				}
				if(StringUtils.isNotEmpty(employeVO.mobileOne)) {
					numList.add(employeVO.mobileOne);
				}
				if(StringUtils.isNotEmpty(employeVO.mobileTwo)) {
					numList.add(employeVO.mobileTwo);
				}
				
				// With two or more numbers the user picks one from a dialog, and with none a toast
				// is shown. With exactly one, the dialer opens prefilled, since ACTION_DIAL does
				// not place the call. For example, an empty desk number, a set mobileOne and an
				// empty mobileTwo give one entry, which goes straight to the dialer.
				if(numList.size() > 1) {
					CallDialogFragment callDialogFragment = new CallDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("extra_num_list", numList);
					callDialogFragment.setArguments(bundle);
					callDialogFragment.show(fragmentManager, "CALL_DIALOG");
				} else if(numList.size() == 1) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					Uri uri = Uri.parse("tel:" + numList.get(0));
					intent.setData(uri);
					startActivity(intent);
				} else {
					toastMessage(R.string.no_useable_num);
				}
			}
		});
		
		smsTV = (TextView)findViewById(R.id.tv_sms);
		smsFrameLayout = (FrameLayout)findViewById(R.id.frame_sms);
		smsFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the two mobile numbers are offered for SMS, never the desk number. The same
				// one, many or none branching as calling follows, using ACTION_SENDTO with an
				// smsto: URI.
				ArrayList<String> numList = new ArrayList<String>();
				if(StringUtils.isNotEmpty(employeVO.mobileOne)) {
					numList.add(employeVO.mobileOne);
				}
				if(StringUtils.isNotEmpty(employeVO.mobileTwo)) {
					numList.add(employeVO.mobileTwo);
				}
				
				if(numList.size() > 1) {
					SmsDialogFragment smsDialogFragment = new SmsDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("extra_num_list", numList);
					smsDialogFragment.setArguments(bundle);
					smsDialogFragment.show(fragmentManager, "SMS_DIALOG");
				} else if(numList.size() == 1) {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					Uri uri = Uri.parse("smsto:" + numList.get(0));
					intent.setData(uri);
					startActivity(intent);
				} else {
					toastMessage(R.string.no_useable_num);
				}
			}
		});
		
		opportunityTV = (TextView)findViewById(R.id.tv_opportunity);
		opportunityFrame = (FrameLayout)findViewById(R.id.frame_opportunity);
		opportunityFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.EXIST.OPPORTUNITY");
				intent.putExtra("extra_employe_remote_id", employeVO.remoteId);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		logsList = (ListView)findViewById(R.id.list_logs);
		//添加头部
		header = (LinearLayout)LayoutInflater.from(ctx).inflate(R.layout.header_of_refresh, null);
		headerRefreshText = (TextView)header.findViewById(R.id.refresh_status);
		headerRefreshProgress = (ProgressBar)header.findViewById(R.id.refresh_progress);

		// A top padding of -120 pixels keeps the refresh header hidden above the list until it is
		// pulled down.
		header.setPadding(0, -120, 0, 0);
		logsList.addHeaderView(header);

		logsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 位置 0 为刷新头部
				if(position < 1) {
					return;
				}
				// Adapter indexes are shifted by one because of the header. Only logs with create
				// type 0 open the editor, and taps on other kinds do nothing.
				LogTO to = adapter.getItem(position - 1);
				if(to.getCreateType() == 0) {
					Intent intent = new Intent("com.nordenia.nsuperseller.LOG.EDIT");
					intent.putExtra("extra_log_remote_id", to.getVoRemoteId());
					startActivity(intent);
				}
			}
		});

		logsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Saved so that ACTION_MOVE can measure the drag from the press point.
					downY = event.getY();
	            	break;
				case MotionEvent.ACTION_UP:
					// Release starts a first-page reload only if a drag armed needRefresh and no
					// load is running. The header then stays fully shown until DownloadLogsTask
					// hides it again.
					if(!loading && needRefresh) {
						headerRefreshProgress.setVisibility(View.VISIBLE);
						header.setPadding(0, 0, 0, 0);
						
						DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
						downloadLogsTask.execute(employeVO.companyRemoteId, employeVO.remoteId);
						needRefresh = false;
					}
				   break;
				case MotionEvent.ACTION_MOVE:
					// offsetY is negative while dragging down, and paddingTop is -120 - offsetY. A
					// 150 px drag gives paddingTop 30, so the header padding becomes 25 and a
					// refresh is armed. A 100 px drag gives -20, which stays hidden and arms
					// nothing. From a 320 px drag on, paddingTop reaches 200 and the header is no
					// longer moved.
					float offsetY = downY - event.getY();
					if(!loading && offsetY < 0) {
						if(logsList.getFirstVisiblePosition() == 0) {
							paddingTop = (int)(-120 - offsetY);
							
							if(paddingTop < 200) {
								headerRefreshText.setText(R.string.off_to_refresh);
								if(paddingTop > 5) {
									needRefresh = true;
									header.setPadding(0, paddingTop - 5, 0, 0);
								}
							}
						}
					} 
					break;
				}
				// Returning false leaves the event to the ListView, so normal scrolling and item
				// clicks keep working.
				return false;
			}
		});
		logsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is fetched when the last visible row is within 10 of the end, the
				// list is not at its top, and fewer rows are loaded than totalCount. For example,
				// first 20, 8 visible and 35 total gives 28 > 25, so a fetch starts if totalCount
				// allows.
				if(!loading && firstVisibleItem + visibleItemCount > totalItemCount - 10 
						&& firstVisibleItem != 0 && adapter.getCount() < totalCount) {
					DownloadMoreLogsTask downloadMoreLogsTask = new DownloadMoreLogsTask();
					downloadMoreLogsTask.execute(employeVO.companyRemoteId, employeVO.remoteId);
				}
			}
		});

		logsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 位置 0 为刷新头部
				if(position < 1) {
					return false;
				}
				final LogTO to = adapter.getItem(position - 1);
				// Only logs with create type 0 that the current user wrote can be deleted; a long
				// press on any other row does nothing.
				if(to.getCreateType() == 0 && to.getUserRemoteId() == Global.getMine().remoteId) {
					DeleteConfirmDialogFragment confirmDialogFragment = new DeleteConfirmDialogFragment();

					Bundle args = new Bundle();
					args.putString("extra_msg", getString(R.string.msg_del_confirm));
					confirmDialogFragment.setArguments(args);

					confirmDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
						@Override
						public void doPositiveClick() {
							if (hasNetWork()) {
								DelLogTask delTask = new DelLogTask();
								delTask.execute(to.getVoRemoteId());
							} else {
								toastMessage(R.string.not_found_net);
							}
						}
						@Override
						public void doNegativeClick() {
						}
					});
					confirmDialogFragment.show(fragmentManager, "DEL_LOG");
				}
                // The long press is reported as not consumed, so the list may also deliver a
                // normal item click.
                return false;
			}
		});
		
		logsList.setAdapter(adapter);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The location helper is obtained again on each resume because onPause releases it.
    	locationBiz = LocationBiz.getInstanceLocationBiz(ctx);

		// Every resume starts again from the first page.
		currentPage = 1;
		
		// Online, the employee download and the first log page run as chained tasks. Offline, the
		// cached employee and all its cached logs are shown at once.
		if(hasNetWork()) {
			GetEmployeTask getEmployeTask = new GetEmployeTask();
			getEmployeTask.execute(employeRemoteId);
		} else {
			employeVO = employeBiz.getEmployeByRemoteId(employeRemoteId);
			nameTV.setText(employeVO.name);
			ArrayList<LogTO> records = logBiz.getAllLogTOByEmploye(employeVO);
			adapter.setData(records);
		}
    }

    @Override
    protected void onPause() {
    	// Released before super.onPause, so location use stops while the screen is not visible.
    	locationBiz.release();
    	super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
    	case REQUEST_CHOOSE_IMG:
    		//得到返回的图片文件名及路径，进行模型的提交及保存操作
    		if(data != null) {
    			if(hasNetWork()) {
    				@SuppressWarnings("unchecked")
    				ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>)data.getSerializableExtra("extra_image_uri_list");
    				
    				SaveMultiImgLogTask saveMultiImgLogTask = new SaveMultiImgLogTask();
    				saveMultiImgLogTask.setData(list);
    				saveMultiImgLogTask.execute();
    			} else {
    				toastMessage(R.string.not_found_net);
    			}
    		}
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    		break;
    	}
    }
    
   /**
    * Downloads the employee by remote id, logging in again and downloading once more on code -100.
    * The returned value is always null, so onPostExecute relies on the employeVO field read back
    * from the local store.
    */
   final class GetEmployeTask extends AsyncTask<Long,Void,ResponseSimpleResultTO> {
		@Override
		protected void onPreExecute() {}
		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			try {
				ResponseSimpleResultTO response = employeBiz.downloadEmployeByRemoteId(params[0]);
				
				if(response != null && response.code == -100) {
					SharedPreferences prefer = getPrefer();
					// Empty strings are sent for any credential missing from preferences.
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD= prefer.getString("prefer_company_code", "");
					
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						
						// The result of this retry is not kept; only the local record read below
						// is used.
						employeBiz.downloadEmployeByRemoteId(params[0]);
						
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
				
				employeVO = employeBiz.getEmployeByRemoteId(params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(employeVO != null) {
				nameTV.setText(employeVO.name);
				
				// Users other than the employee's creator get the log editor hidden, so they can
				// only read the logs.
				if(employeVO.creatorRemoteId != Global.getMine().remoteId) {
					logEditFragment.hide();
				}
				
				DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
				downloadLogsTask.execute(employeVO.companyRemoteId, employeVO.remoteId);
			} else {
				toastMessage(R.string.invalide_employe);
			}
		}
	}
   
   /**
    * 提交日志，成功后插入列表顶部
    */
   class SaveLogTask extends AsyncTask<LogVO,Void,ResponseSingleResultTO<LogTO>> {
		@Override
		protected void onPreExecute() {}
		@Override
		protected ResponseSingleResultTO<LogTO> doInBackground(LogVO... params) {
			ResponseSingleResultTO<LogTO> response = null;
			try {
				response = logBiz.submitLog(Global.getToken(), params[0], companyTitleMap, employeTitleMap, opportunityTitleMap);
				//如果服务端返回token失效，则需要重新登录一次
				if(response != null && response.code == -100) {
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD= prefer.getString("prefer_company_code", "");
					
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						
						// One retry with the fresh token; a second failure reaches onPostExecute
						// and is shown as the response message.
						response = logBiz.submitLog(Global.getToken(), params[0], companyTitleMap, employeTitleMap, opportunityTitleMap);
						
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
		@SuppressWarnings("unchecked")
		protected void onPostExecute(ResponseSingleResultTO<LogTO> result) {
			if(result != null) {
				if(result.code == 1) {
					// Adapter index 0 is drawn just below the refresh header, so the new log
					// appears first.
					adapter.insert(result.object, 0);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
			
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
   
   /**
    * Uploads the picked images one at a time, then submits a single log that lists them all, with
    * a progress dialog sized to the image count.
    */
   class SaveMultiImgLogTask extends AsyncTask<Void,Integer,ResponseSingleResultTO<LogTO>> {
	   private ArrayList<ImageMediaTO> data;
	   private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;
	   private int photoSize;
	   
	   public void setData(ArrayList<ImageMediaTO> data) {
		  this.data = data;
	   }
	   
	   @Override
	   protected void onPreExecute() {
		   // photoSize is read here on the UI thread and bounds the loop in doInBackground, so
		   // setData must be called before execute.
		   photoSize = data.size();
		   
		   if(photoSize > 0) {
			   progressMsgDialogFragment = new ProgressMsgTemplateDialogFragment();
			   Bundle args = new Bundle();
			   args.putInt("extra_progress_max", photoSize);
			   args.putString("extra_progress_msg_template", getString(R.string.upload_image_msg_template));
			   progressMsgDialogFragment.setArguments(args);
			   progressMsgDialogFragment.show(fragmentManager, "PROGRESS");
		   }
	   }
	   @Override
	   protected ResponseSingleResultTO<LogTO> doInBackground(Void... params) {
		   ResponseSingleResultTO<LogTO> response = null;
		   StringBuilder photosBuilder = new StringBuilder();
		
		   try {
			   // Each image is scaled into a 720x540 cache file under "log" and uploaded. The name
			   // the upload returns is appended after a comma, so two images returning a and b
			   // build ",a,b".
			   for(int i = 0; i < photoSize; ++i) {
				   publishProgress(i + 1);
				   
				   String cacheFileName = data.get(i).path;
				   //缩放图片，得到缓存文件名
				   cacheFileName = logBiz.cacheImage(cacheFileName, 720, 540, "log");
				   //下面执行上传操作
				   cacheFileName = logBiz.uploadImage(cacheFileName);
					
				   photosBuilder.append(",").append(cacheFileName);
			   }
			
			   LogVO log = new LogVO();
			   log.addTime = System.currentTimeMillis() / 1000;
			   if (employeVO.companyRemoteId != 0) {
				   log.companyRemoteId = employeVO.companyRemoteId;
			   }
			   log.employeRemoteId = employeVO.remoteId;
			   log.content = getString(R.string.image_record);
			   // substring(1) drops the leading comma and gives "a,b". With no images the builder
			   // is empty, and the resulting exception is caught, leaving a null response and the
			   // save error toast.
			   log.photos = photosBuilder.substring(1);
			   log.userRemoteId = Global.getMine().remoteId;
			   
			   response = logBiz.submitLog(Global.getToken(), log, companyTitleMap, employeTitleMap, opportunityTitleMap);
			   //如果服务端返回token失效，则需要重新登录一次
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
					   
					   response = logBiz.submitLog(Global.getToken(), log, companyTitleMap, employeTitleMap, opportunityTitleMap);
					   
					   SharedPreferences.Editor editor = prefer.edit();
					   editor.putString("prefer_token", loginResult.token);
					   editor.commit();
				   }
			   }
		   } catch(Exception e) {
			   NLog.e(e);
			   ExceptionUtils.reportError(ctx, e);
		   }
	   
		   return response;
	   }
	   @Override
	   @SuppressWarnings("unchecked")
	   protected void onPostExecute(ResponseSingleResultTO<LogTO> result) {
		   if(result != null) {
			   if(result.code == 1) {
				   adapter.insert(result.object, 0);
			   } else {
				   toastMessage(result.msg);
			   }
		   } else {
			   toastMessage(R.string.error_save);
		   }
		
		   View focusView = getCurrentFocus();
		   if(focusView != null) imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		   // The dialog exists only when at least one image was chosen.
		   if(progressMsgDialogFragment != null) progressMsgDialogFragment.dismiss();
	   }
	   @Override
	   protected void onProgressUpdate(Integer... values) {
		   super.onProgressUpdate(values);
		   // Progress runs from 1 to photoSize, matching the maximum given to the dialog.
		   progressMsgDialogFragment.setProgress(values[0]);
	   }
   }
   
   /**
    * Loads the first page of the employee's logs and replaces the whole adapter content. The
    * employee load, pull-to-refresh and a successful delete each start it.
    */
   class DownloadLogsTask extends AsyncTask<Long,Void,ResponseListResultTO<LogTO>> {
		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work begins, so the touch and scroll
			// handlers see it at once.
			loading = true;
		}
		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null;
			try {
				String token = Global.getToken();
				response = logBiz.downloadEmployeLogs(token, params[0], params[1]);
				//如果服务端返回token失效，则需要重新登录一次
				if(response != null && response.code == -100) {
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD= prefer.getString("prefer_company_code", "");
					
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						
						response = logBiz.downloadEmployeLogs(loginResult.token, params[0], params[1]);
						
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch(Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}
		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			if(result != null) {
				if(result.code == 1) {
					adapter.setData(result.list);
				} else {
					toastMessage(result.msg);
				}
			} else {
				// A null response shows the save error string, as the save tasks do.
				toastMessage(R.string.error_save);
			}
			
			// Whatever the outcome, the header is hidden and loading is cleared, which ends any
			// pull-to-refresh.
			header.setPadding(0, -120, 0, 0);
			
			loading = false;
		}
	}
   
   class DownloadMoreLogsTask extends AsyncTask<Long,Void,ResponseListResultTO<LogTO>> {
		@Override
		protected void onPreExecute() {
			loading = true;
			// The page number advances on the UI thread before the request, so the first call
			// after a reset asks for page 2.
			++currentPage;
		}
		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null;
			
			try {
				response = logBiz.downloadMoreEmployeLogs(Global.getToken(), params[0], params[1], currentPage);
				//如果服务端返回token失效，则需要重新登录一次
				if(response != null && response.code == -100) {
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD= prefer.getString("prefer_company_code", "");
					
					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					if(loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						
						response = logBiz.downloadMoreEmployeLogs(loginResult.token, params[0], params[1], currentPage);
						
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
				// On an exception the page number is rolled back so that the same page is asked
				// for next time. A non-success response code keeps the advanced page.
				--currentPage;
			}
			
			return response;
		}
		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			if(result != null) {
				if(result.code == 1) {
					// Only a success appends rows and updates totalCount; failures here show no
					// message.
					adapter.addAll(result.list);
					
					totalCount = result.totalCount;
				}
			}
			
			loading = false;
		}
	}

	/**
	 * Deletes a log on the server by remote id. Unlike the other tasks, it does not log in again
	 * on code -100.
	 */
	class DelLogTask extends AsyncTask<Long,Void,ResponseSimpleResultTO> {
		@Override
		protected void onPreExecute() {}
		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO result = null;
			
			try {
				result = logBiz.delLog(Global.getToken(),params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				if (result.code == 1) {
					// After a delete, the first page is reloaded instead of removing the row,
					// which also drops any extra pages loaded so far.
					DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
					downloadLogsTask.execute(employeVO.companyRemoteId, employeVO.remoteId);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_del);
			}
		}
	}
}
