/*
 * Shows one sales opportunity with its log feed, and lets the user post text, location and
 * multi-image logs, delete their own logs and change the opportunity status. Each onResume reloads
 * the data: online, GetOpportunityTask fetches the opportunity and then starts DownloadLogsTask;
 * offline, both come from the local store. The log list supports pull-to-refresh, driven by the
 * header view's top padding, and load-more paging, driven by scroll position. The touch and scroll
 * handlers check the shared loading flag set by the two download tasks. Every networked task
 * except DelLogTask and SaveOpportunityStatusTask retries once after re-login when the server
 * answers with code -100.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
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
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.LogTypeChooserDialogFragment;
import com.nordenia.nsuperseller.fragment.NoneBtnNavFragment;
import com.nordenia.nsuperseller.fragment.ProgressMsgTemplateDialogFragment;
import com.nordenia.nsuperseller.fragment.SimpleLogEditFragment;
import com.nordenia.nsuperseller.fragment.StatusChooserDialogFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.LogVO;
import com.nordenia.nsuperseller.vo.OpportunityVO;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/***
 * 商机日志的Activity
 * 
 */

public final class OpportunityMainActivity extends BaseContentActivity {

	private TextView companyTV;
	private TextView statusTV;
	private FrameLayout statusFrame;
	private TextView nameTV;
	private TextView employeTV;
	private FrameLayout employeFrame;
	private ListView logsList;

	private NoneBtnNavFragment navFragment;
	private SimpleLogEditFragment logEditFragment;

	private FragmentManager fragmentManager;

	private InputMethodManager imm;

	/**
	 * Page number for load-more requests; reset to 1 on each onResume and advanced by
	 * DownloadMoreLogsTask.
	 */
	private long currentPage;
	
	/**
	 * Y position of the last ACTION_DOWN on the list, used to measure how far a pull has
	 * travelled.
	 */
	private float downY;
	
	private LogAdapter adapter;
	/**
	 * Total log count reported by the last successful load-more response; load-more stops once the
	 * adapter holds this many items.
	 */
	private int totalCount;
	/**
	 * Header padding computed during a pull; -120 keeps the refresh header hidden above the list.
	 */
	private int paddingTop;
	/**
	 * Set once a pull passes the threshold, so that lifting the finger starts a refresh; cleared
	 * when that refresh starts.
	 */
	private boolean needRefresh;
	/**
	 * True while DownloadLogsTask or DownloadMoreLogsTask runs; it blocks new pulls and load-more
	 * requests.
	 */
	private boolean loading;

	/**
	 * Refresh header added as the list's first row, so adapter positions are list positions minus
	 * one.
	 */
	private LinearLayout header;
	private ProgressBar headerRefreshProgress;
	private TextView headerRefreshText;

	/**
	 * Remote id from the launching intent; 0 when the extra is missing.
	 */
	private long opportunityRemoteId;
	/**
	 * Loaded in onResume, either by GetOpportunityTask or from the local store; the click handlers
	 * and tasks read its ids.
	 */
	private OpportunityVO opportunityVO;
	private OpportunityBiz opportunityBiz;
	private LogBiz logBiz;

	/**
	 * Obtained in onResume and released in onPause, so it is only used while the screen is
	 * resumed.
	 */
	private LocationBiz locationBiz;
	
	/**
	 * Title lookups loaded once in onCreate and passed to each submitLog call.
	 */
	private HashMap<Long, String> companyTitleMap;
	private HashMap<Long, String> employeTitleMap;
	private HashMap<Long, String> opportunityTitleMap;
	/**
	 * Passed whole to the status chooser dialog as its choices.
	 */
	private ArrayList<TitleTO> statusList;
	/**
	 * Maps a status remote id to the text shown in statusTV.
	 */
	private HashMap<Long, String> statusNameMap;

	/**
	 * Request code matched in onActivityResult to recognise the multi-image picker's reply.
	 */
	private static final int REQUEST_CHOOSE_IMG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fields below are initialised from base-class state such as ctx, so this call comes
		// first.
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
		logBiz = LogBiz.getInstanceLogBiz(ctx);
		currentPage = 1;

		// The screen width in pixels is handed to LogAdapter, which receives it as a constructor
		// argument.
		Display display = getWindowManager().getDefaultDisplay();
		Point displayPoint = new Point();
		display.getSize(displayPoint);
		ArrayList<LogTO> logs = new ArrayList<LogTO>();
		adapter = new LogAdapter(ctx, R.layout.list_item_of_log, logs, displayPoint.x);

		setContentView(R.layout.activity_opportunity_main);

		initFragment();

		// initFragment must run before this so that both fragments exist when they are added to
		// their containers.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.add(R.id.frame_title_container, navFragment);
		transcation.add(R.id.frame_log_container, logEditFragment);
		transcation.commit();

		// Defaults to 0 when the extra is absent; onResume still looks that id up.
		opportunityRemoteId = getIntent().getLongExtra("extra_opportunity_remote_id", 0l);
		String companName = getIntent().getStringExtra("extra_company_name");
		
		
		// Without a company name in the intent, the company label is hidden and cannot be tapped.
		if (companName != null) {
			companyTV.setText(companName);
		} else {
			companyTV.setVisibility(View.GONE);
		}

		// These maps are read only here, so titles changed later on this screen are not picked up
		// until it is recreated.
		CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
		EmployeBiz employeBiz = EmployeBiz.getInstanceEmployeBiz(ctx);
		companyTitleMap = companyBiz.getCompanyTitleMapFromLocal();
		employeTitleMap = employeBiz.getEmployeTitleMapFromLocal();
		opportunityTitleMap = opportunityBiz.getOpportunityTitleMapFromLocal();
		statusList = opportunityBiz.getStatusNameFromLocal();
		statusNameMap = opportunityBiz.getStatusNameMapFromLocal();
	}
	
	/**
	 * Builds the title bar fragment and the log editor fragment, and routes the editor's button
	 * codes to their actions.
	 */
	private void initFragment() {
		navFragment = new NoneBtnNavFragment();
		navFragment.setTitle(R.string.opportunity);

		logEditFragment = new SimpleLogEditFragment();
		logEditFragment.setOnBtnClickListener(new SimpleLogEditFragment.OnBtnClickListener() {

			@Override
			public void onClick(View root, int whitch) {
				// Code 1 opens the log-type chooser, 2 opens the image picker, and 3 posts the
				// typed text straight away.
				switch (whitch) {
				case 1:
					LogTypeChooserDialogFragment logTypeChooserDialogFragment = new LogTypeChooserDialogFragment();
					logTypeChooserDialogFragment.setOnDialogItemClickListener(new LogTypeChooserDialogFragment.OnDialogItemClickListener() {

						@Override
						public void onItemClick(DialogInterface dialog, int which, String content) {
							if (which == 7) {// 带当前位置的日志
								// An empty location description shows error_get_location; a
								// missing network shows not_found_net; only when both checks pass
								// is the log saved.
								String location = locationBiz.getLocationDesc();
								if(StringUtils.isNotEmpty(location)) {
									if (hasNetWork()) {
										GregorianCalendar calendar = new GregorianCalendar();
										LogVO vo = new LogVO();
										// addTime is in seconds: for example, 1,700,000,000,123 ms
										// becomes 1,700,000,000.
										vo.addTime = calendar.getTimeInMillis() / 1000;
										// A company id of 0 is left off the log, so logs for
										// opportunities without a company carry no company link.
										if (opportunityVO.companyRemoteId != 0) {
											vo.companyRemoteId = opportunityVO.companyRemoteId;
										}
										vo.opportunityRemoteId = opportunityVO.remoteId;
										vo.content = logEditFragment.getContent();
										vo.createType = LogVO.CREATE_TYPE_NORMAL;
										vo.typeCode = LogVO.LOG_TYPE_NORMAL;
										vo.userRemoteId = Global.getMine().remoteId;
										vo.location = location;
										SaveLogTask saveTask = new SaveLogTask();
										saveTask.execute(vo);
									} else {
										toastMessage(R.string.not_found_net);
									}
								} else {
									toastMessage(R.string.error_get_location);
								}
							} else {
								// Every other type opens the log editor screen, passing the chosen
								// type and the opportunity (and company) ids instead of saving
								// here.
								Intent intent = new Intent("com.nordenia.nsuperseller.LOG.EDIT");
								intent.putExtra("extra_log_type", which);
								if (opportunityVO.companyRemoteId != 0) {
									intent.putExtra("extra_company_remote_id", opportunityVO.companyRemoteId);
								}
								intent.putExtra("extra_opportunity_remote_id", opportunityVO.remoteId);
								startActivity(intent);
							}
						}
					});
					logTypeChooserDialogFragment.show(fragmentManager, "LOG_TYPE");
					break;
				case 2:
					Intent intent = new Intent("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE");
					// The chosen images come back through onActivityResult under
					// REQUEST_CHOOSE_IMG.
					startActivityForResult(intent, REQUEST_CHOOSE_IMG);
					break;
				case 3:
					// Same fields as the location log except vo.location, which is left unset.
					if (hasNetWork()) {
						GregorianCalendar calendar = new GregorianCalendar();
						LogVO vo = new LogVO();
						vo.addTime = calendar.getTimeInMillis() / 1000;
						if (opportunityVO.companyRemoteId != 0) {
							vo.companyRemoteId = opportunityVO.companyRemoteId;
						}
						vo.opportunityRemoteId = opportunityVO.remoteId;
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
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void findAndInitViews() {
		companyTV = (TextView) findViewById(R.id.tv_company_name);
		companyTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.MAIN");
				intent.putExtra("extra_company_remote_id", opportunityVO.companyRemoteId);
				// CLEAR_TOP reuses an existing company screen in the back stack instead of
				// stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		statusTV = (TextView) findViewById(R.id.tv_status);

		statusFrame = (FrameLayout) findViewById(R.id.frame_status);

		nameTV = (TextView) findViewById(R.id.tv_name);
		nameTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.EDIT");
				intent.putExtra("extra_opportunity_remote_id", opportunityVO.remoteId);
				startActivity(intent);
			}
		});

		employeTV = (TextView) findViewById(R.id.tv_employe);

		employeFrame = (FrameLayout) findViewById(R.id.frame_employe);
		employeFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.EXIST.EMPLOYE");
				intent.putExtra("extra_opportunity_remote_id", opportunityVO.remoteId);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		logsList = (ListView) findViewById(R.id.list_logs);

		header = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.header_of_refresh, null);
		headerRefreshText = (TextView) header.findViewById(R.id.refresh_status);
		headerRefreshProgress = (ProgressBar) header.findViewById(R.id.refresh_progress);
		// A top padding of -120 shifts the header up out of sight until a pull changes it.
		header.setPadding(0, -120, 0, 0);

		// Passing false makes the header non-selectable, but it still occupies list position 0.
		logsList.addHeaderView(header, null, false);

		logsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting 1 skips the header row: list position 3 maps to adapter item 2.
				LogTO to = adapter.getItem(position - 1);
				// Only logs with createType 0 open the editor; taps on other logs do nothing.
				if (to.getCreateType() == 0) {
					// 跳转到log编辑页面
					Intent intent = new Intent("com.nordenia.nsuperseller.LOG.EDIT");
					intent.putExtra("extra_log_remote_id", to.getVoRemoteId());
					startActivity(intent);
				}
			}
		});

		// Implements pull-to-refresh by turning drag distance into header padding.
		logsList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// offsetY is negative when the finger moves down, so only downward drags at
					// the top of the list count.
					float offsetY = downY - event.getY();
					if (!loading && offsetY < 0 && logsList.getFirstVisiblePosition() == 0) {
						// Dragging down 150 px gives offsetY -150 and paddingTop 30, which is
						// above 5, so needRefresh is set and padding becomes 25. Dragging 100 px
						// gives -20, which changes nothing. Dragging 330 px gives 210, which is at
						// or above 200, so the header stays where it was.
						paddingTop = (int) (-120 - offsetY);
						if (paddingTop < 200) {
							headerRefreshText.setText(R.string.off_to_refresh);
							if (paddingTop > 5) {
								needRefresh = true;
								header.setPadding(0, paddingTop - 5, 0, 0);
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// The refresh fires only if the pull crossed the threshold; the header padding
					// is then set to 0 to show the spinner while the logs download.
					if (!loading && needRefresh) {
						headerRefreshProgress.setVisibility(View.VISIBLE);
						header.setPadding(0, 0, 0, 0);
						DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
						downloadLogsTask.execute(opportunityVO.companyRemoteId,
								opportunityVO.remoteId);
						needRefresh = false;
					}
					break;
				default:
					break;
				}

				// Returning false leaves the event to the ListView, so normal scrolling still
				// works during a pull.
				return false;
			}
		});

		logsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Starts loading ahead of the end: with 30 rows, the first visible at 15 and 8
				// visible, 23 > 20 triggers a load. firstVisibleItem != 0 keeps a list that is
				// already fully shown from paging.
				if (!loading && firstVisibleItem + visibleItemCount > totalItemCount - 10
						&& firstVisibleItem != 0
						&& adapter.getCount() < totalCount) {
					DownloadMoreLogsTask downloadMoreLogsTask = new DownloadMoreLogsTask();
					downloadMoreLogsTask.execute(opportunityVO.companyRemoteId,
							opportunityVO.remoteId);
				}
			}
		});
		
		logsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final LogTO to = adapter.getItem(position - 1);
				// Only logs with createType 0 written by the current user can be deleted; any
				// other long press returns false.
				if (to.getCreateType() == 0 && to.getUserRemoteId() == Global.getMine().remoteId) {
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
					// Returning true consumes the long press, so no item click follows it.
					return true;
				}
				return false;
			}
		});
		
		logsList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, so edits made in the log or opportunity editors are
		// shown afterwards.
		super.onResume();

		locationBiz = LocationBiz.getInstanceLocationBiz(ctx);
		
		// Resets paging because the reload below replaces the whole list.
		currentPage = 1;
		if (hasNetWork()) {
			GetOpportunityTask getOpportunityTask = new GetOpportunityTask();
			getOpportunityTask.execute(opportunityRemoteId);
		} else {
			// Offline path: name and logs come from the local store; statusTV is not set and the
			// edit panel stays visible.
			opportunityVO = opportunityBiz.getOpportunityByRemoteId(opportunityRemoteId);
			if (opportunityVO != null) {
				nameTV.setText(opportunityVO.name);
				ArrayList<LogTO> records = logBiz.getAllLogTOByOpportunity(opportunityVO);
				adapter.setData(records);
			} else {
				toastMessage(R.string.invalide_opportunity);
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Paired with the getInstanceLocationBiz call in onResume; onPause must not run before
		// onResume has set locationBiz.
		locationBiz.release();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_IMG) {
			// A null result intent leaves nothing to upload; other request codes go to the base
			// class.
			if (data != null) {
				if (hasNetWork()) {
					ArrayList<ImageMediaTO> list = (ArrayList<ImageMediaTO>) data.getSerializableExtra("extra_image_uri_list");
					SaveMultiImgLogTask saveMultiImgLogTask = new SaveMultiImgLogTask();
					saveMultiImgLogTask.setData(list);
					saveMultiImgLogTask.execute();
				} else {
					toastMessage(R.string.not_found_net);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens the status chooser preselected with the current status and submits the chosen one to
	 * the server.
	 */
	public void chooseStatus(View v) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_status_list", statusList);
		bundle.putSerializable("extra_current_status_remote_id", opportunityVO.statusRemoteId);

		StatusChooserDialogFragment statusChooserDialogFragment = new StatusChooserDialogFragment();
		statusChooserDialogFragment.setArguments(bundle);
		statusChooserDialogFragment.setOnDialogItemClickListener(new StatusChooserDialogFragment.OnDialogItemClickListener() {

			@Override
			public void onItemClick(DialogInterface dialog, int which, TitleTO content) {
				if (hasNetWork()) {
					// The label and opportunityVO change before the server replies; a failed save
					// is reported by toast only and nothing is reverted.
					statusTV.setText(content.getTitleName());
					opportunityVO.statusRemoteId = content.getVoRemoteId();
					// When the chosen status has otherLongDataOne equal to 2, balanceDate is
					// stamped with the current time in seconds.
					if (content.getOtherLongDataOne() == 2) {
						Date date = new Date(); 
						opportunityVO.balanceDate = date.getTime()/ 1000;
					}
					SaveOpportunityStatusTask saveOpportunityTask = new SaveOpportunityStatusTask();
					saveOpportunityTask.execute(opportunityVO);
				} else {
					toastMessage(R.string.not_found_net);
				}
			}
		});
		statusChooserDialogFragment.show(fragmentManager, "STATUS");
	}

	/**
	 * Fetches the opportunity by remote id, re-logging in on -100, then fills the header views and
	 * starts the first log download.
	 */
	final class GetOpportunityTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			try {
				// Uses the opportunityRemoteId field; the execute argument is not read.
				ResponseSimpleResultTO response = opportunityBiz.downloadOpportunityByRemoteId(opportunityRemoteId);
				if (response != null && response.code == -100) {
					SharedPreferences prefer = getPrefer();
					String username = prefer.getString("prefer_username", "");
					String password = prefer.getString("prefer_password", "");
					String compenyCD = prefer.getString("prefer_company_code", "");

					UserBiz userBiz = UserBiz.getInstanceUserBiz(ctx);
					LoginResultTO loginResult = userBiz.login(username, password, compenyCD);
					// Re-login reuses the credentials and company code saved in preferences; the
					// new token goes to Global and is written back to preferences.
					if (loginResult.code == 1) {
						Global.setToken(loginResult.token);
						Global.setMine(loginResult.user);
						// The retry's response is not kept; the opportunity is read from the local
						// store on the next step, whichever path ran.
						opportunityBiz.downloadOpportunityByRemoteId(opportunityRemoteId);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
				opportunityVO = opportunityBiz.getOpportunityByRemoteId(opportunityRemoteId);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			// Always returns null; onPostExecute decides success from the opportunityVO field
			// instead.
			return null;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (opportunityVO != null) {
				nameTV.setText(opportunityVO.name);
				statusTV.setText(statusNameMap.get(opportunityVO.statusRemoteId));
				// Users other than the opportunity's creator do not see the log editor panel.
				if (opportunityVO.creatorRemoteId != Global.getMine().remoteId) {
					logEditFragment.hide();
				}
				DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
				downloadLogsTask.execute(opportunityVO.companyRemoteId, opportunityVO.remoteId);
			} else {
				toastMessage(R.string.invalide_opportunity);
			}
		}
	}

	/**
	 * Deletes one log by remote id and, on success, reloads the list from the server.
	 */
	class DelLogTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO result = null;
			try {
				result = logBiz.delLog(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			// null means the request threw; a non-1 code shows the server's message.
			if (result != null) {
				if (result.code == 1) {
					DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
					downloadLogsTask.execute(opportunityVO.companyRemoteId,
							opportunityVO.remoteId);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_del);
			}
		}
	}

	/**
	 * Sends the opportunity with its new status id (and balanceDate, if set) and reloads the logs
	 * on success.
	 */
	class SaveOpportunityStatusTask extends AsyncTask<OpportunityVO, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(OpportunityVO... params) {
			ResponseSimpleResultTO result = null;
			try {
				result = opportunityBiz.submitOpportunityStatus(Global.getToken(), params[0]);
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
					if (hasNetWork()) {
						DownloadLogsTask downloadLogsTask = new DownloadLogsTask();
						downloadLogsTask.execute(opportunityVO.companyRemoteId, opportunityVO.remoteId);
					}
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
	}
	
	/**
	 * Submits one LogVO, re-logging in and resubmitting once on -100, and shows the saved log at
	 * the top of the list.
	 */
	class SaveLogTask extends AsyncTask<LogVO, Void, ResponseSingleResultTO<LogTO>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSingleResultTO<LogTO> doInBackground(LogVO... params) {
			ResponseSingleResultTO<LogTO> response = null;
			try {
				response = logBiz.submitLog(Global.getToken(), params[0], companyTitleMap, employeTitleMap, opportunityTitleMap);
				// The retry reuses the same LogVO with the refreshed token, so the log content is
				// kept.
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
		protected void onPostExecute(ResponseSingleResultTO<LogTO> result) {
			if (result != null) {
				if (result.code == 1) {
					// Inserts at index 0 rather than reloading, so paging state and totalCount are
					// unchanged.
					adapter.insert(result.object, 0);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
			
			// Closes the soft keyboard after the attempt, whether or not the save succeeded.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	/**
	 * Reloads the first page of logs for the company and opportunity ids passed as params[0] and
	 * params[1], replacing the adapter contents.
	 */
	class DownloadLogsTask extends AsyncTask<Long, Void, ResponseListResultTO<LogTO>> {

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before execute returns, so the touch and scroll
			// handlers see loading at once.
			loading = true;
		}

		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null;
			try {
				String token = Global.getToken();
				response = logBiz.downloadOpportunityLogs(token, params[0], params[1]);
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
						response = logBiz.downloadOpportunityLogs(loginResult.token, params[0], params[1]);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			if (result != null) {
				if (result.code == 1) {
					// setData replaces the whole list, dropping any pages added by load-more.
					adapter.setData(result.list);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
			// Hides the refresh header and clears loading in every outcome, so a failed download
			// does not block later pulls.
			header.setPadding(0, -120, 0, 0);
			loading = false;
		}
	}
	
	/**
	 * Appends the next page of logs and records the server's total count for the scroll check.
	 */
	class DownloadMoreLogsTask extends AsyncTask<Long, Void, ResponseListResultTO<LogTO>> {

		@Override
		protected void onPreExecute() {
			loading = true;
			// The page advances before the request, so a first load-more after onResume asks for
			// page 2.
			currentPage ++;
		}

		@Override
		protected ResponseListResultTO<LogTO> doInBackground(Long... params) {
			ResponseListResultTO<LogTO> response = null;
			try {
				response = logBiz.downloadMoreOpportunityLogs(Global.getToken(), params[0], params[1], currentPage);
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
						response = logBiz.downloadMoreOpportunityLogs(loginResult.token, params[0], params[1], currentPage);
						SharedPreferences.Editor editor = prefer.edit();
						editor.putString("prefer_token", loginResult.token);
						editor.commit();
					}
				}
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
				// Moving back one page on an exception makes the next scroll request the same page
				// again; a non-1 response keeps the advanced page.
				currentPage --;
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseListResultTO<LogTO> result) {
			// Failures are silent here; only loading is cleared.
			if (result != null && result.code == 1) {
				adapter.addAll(result.list);
				totalCount = result.totalCount;
			}
			loading = false;
		}
	}
	
	/**
	 * Uploads the picked images one by one, then submits a single log that lists the uploaded file
	 * names, with a numbered progress dialog.
	 */
	class SaveMultiImgLogTask extends AsyncTask<Void, Integer, ResponseSingleResultTO<LogTO>> {
		
		private ArrayList<ImageMediaTO> data;
		
		private int photoSize;
		private ProgressMsgTemplateDialogFragment progressMsgDialogFragment;
		
		/**
		 * Must be called before execute, because onPreExecute reads data.size().
		 */
		public void setData(ArrayList<ImageMediaTO> data) {
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			photoSize = data.size();
			// An empty selection shows no dialog, and progressMsgDialogFragment stays null.
			if (photoSize > 0) {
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
			String cacheFileName;
			ResponseSingleResultTO<LogTO> response = null;
			StringBuilder photosBuilder = new StringBuilder();
			try {
				for (int i = 0; i < photoSize; i ++) {
					// Progress is 1-based: the first image reports 1 of photoSize.
					publishProgress(i + 1);
					cacheFileName = data.get(i).path;
					// Each image is cached at 720x540 under "log", and the cached file, not the
					// original, is uploaded; an exception on any image skips the log submit and
					// response stays null.
					cacheFileName = logBiz.cacheImage(cacheFileName, 720, 540, "log"); //Cache image.
					cacheFileName = logBiz.uploadImage(cacheFileName);
					photosBuilder.append(",").append(cacheFileName);
				}
				
				LogVO log = new LogVO();
				log.addTime = System.currentTimeMillis() / 1000;
				if (opportunityVO.companyRemoteId != 0) {
					log.companyRemoteId = opportunityVO.companyRemoteId;
				}
				log.opportunityRemoteId = opportunityVO.remoteId;
				log.content = getString(R.string.image_record);
				// substring(1) drops the leading comma: uploaded names a and b build ",a,b", which
				// becomes "a,b".
				log.photos = photosBuilder.substring(1);
				log.userRemoteId = Global.getMine().remoteId;
				
				response = logBiz.submitLog(Global.getToken(), log, companyTitleMap, employeTitleMap, opportunityTitleMap);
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
			} catch (Exception e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return response;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Forwards the 1-based index from publishProgress to the dialog.
			progressMsgDialogFragment.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ResponseSingleResultTO<LogTO> result) {
			if (result != null) {
				if (result.code == 1) {
					adapter.insert(result.object, 0);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
			
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			// The dialog is dismissed only if onPreExecute created it.
			if (progressMsgDialogFragment != null) {
				progressMsgDialogFragment.dismiss();
			}
		}
	}
}
