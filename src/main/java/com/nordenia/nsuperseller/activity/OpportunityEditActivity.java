/*
 * Shows one sales opportunity on a screen that serves as a create form, a read-only detail view or
 * an edit form, switched by the editing flag. onCreate loads the stored opportunity named by the
 * remote id in the launching intent; when none is found, the screen starts in editing mode as a
 * new record. The single title-bar button either validates the fields and starts
 * SaveOpportunityTask, or, for the creator, turns editing on; refreshEditable restyles the fields
 * to match the flag, and onBackPressed turns it back off. The company, status and date handlers
 * write into fields that the save step copies into the opportunity; both background tasks leave
 * the screen with FLAG_ACTIVITY_CLEAR_TOP on success.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.OpportunityBiz;
import com.nordenia.nsuperseller.fragment.AlertMsgDialogFragment;
import com.nordenia.nsuperseller.fragment.DatePickerDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.fragment.StatusChooserDialogFragment;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.OpportunityVO;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 机会编辑页面
 * 
 */
public final class OpportunityEditActivity extends BaseContentActivity {

	/**
	 * Set in onCreate and used by the status, date and description dialogs; del calls
	 * getFragmentManager() directly instead.
	 */
	private FragmentManager fragmentManager;
	private OneIBtnNavFragment navFragment;

	private EditText nameEdit;
	private EditText moneyEdit;
	private EditText remarkEdit;
	private TextView balanceDateTV;
	private TextView companyTV;
	private TextView statusTV;
	
	private Button delBtn;
	
	/**
	 * Used only to display dates, as year, month and day joined by Chinese unit characters.
	 */
	private SimpleDateFormat dateFormatter;
	private InputMethodManager imm;
	private OpportunityBiz opportunityBiz;

	/**
	 * Maps a company remote id to its display name; onNewIntent adds the company picked in the
	 * chooser.
	 */
	private HashMap<Long, String> companyNameMap; // 公司名称
	/**
	 * Statuses in display order; entry 0 is the default for a new opportunity and the label shown
	 * when a stored status id is 0.
	 */
	private ArrayList<TitleTO> statusList;
	private HashMap<Long, String> statusNameMap;

	/**
	 * Null while creating; otherwise the loaded opportunity, or the one built on the first valid
	 * save attempt.
	 */
	private OpportunityVO opportunityVO;
	/**
	 * 0 means no company chosen: the save step refuses it, and chooseCompany opens the picker only
	 * while it is 0.
	 */
	private long companyRemoteId;
	/**
	 * Read only from the launching intent and passed unchanged to submitOpportunity.
	 */
	private long employeRemoteId;
	private long statusRemoteId;
	/**
	 * Seconds since the epoch, 0 meaning not set; display code multiplies by 1000 to get
	 * milliseconds for Date.
	 */
	private long balanceDate;
	
	/**
	 * True while the fields accept input; starts true only when no opportunity was loaded.
	 */
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opportunity_edit);

		dateFormatter = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
		opportunityBiz = OpportunityBiz.getInstanceOpportunityBiz(ctx);
		companyNameMap = CompanyBiz.getInstance(ctx).getCompanyTitleMapFromLocal();
		statusList = opportunityBiz.getStatusNameFromLocal();
		statusNameMap = opportunityBiz.getStatusNameMapFromLocal();

		Intent intent = getIntent();
		
		companyRemoteId = intent.getLongExtra("extra_company_remote_id", 0);
		employeRemoteId = intent.getLongExtra("extra_employe_remote_id", 0);
		long oppRemoteId = intent.getLongExtra("extra_opportunity_remote_id", 0);
		
		// Only a non-zero id is looked up; an id of 0 or one that is not found leaves
		// opportunityVO null, which selects create mode.
		if (oppRemoteId != 0) {
			opportunityVO = opportunityBiz.getOpportunityByRemoteId(oppRemoteId);
		}
		
		if (opportunityVO == null) {
			editing = true;
		}
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		navFragment = new OneIBtnNavFragment();
		
		if (editing) {
			navFragment.setOpIBtnImage(R.drawable.confirm);
			
			if (opportunityVO == null) { // 新增
				navFragment.setTitle(R.string.create_opportunity);
			} else {
				navFragment.setTitle(R.string.edit_opportunity);
			}
		} else {
			// Only the creator gets the edit icon; other users see the detail view with no button
			// image, and the click handler ignores them too.
			if (opportunityVO.creatorRemoteId == Global.getMine().remoteId) {
				navFragment.setOpIBtnImage(R.drawable.edit);
			}
			navFragment.setTitle(R.string.opportunity_detail);
		}

		navFragment.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {

			@Override
			public void onClick(View view, View v) {
				// Passes when editing, when creating, or when the current user created the
				// opportunity; a non-creator's press in the detail view does nothing.
				if (editing || opportunityVO == null || opportunityVO.creatorRemoteId == Global.getMine().remoteId) {
					if (editing) {
						String name = nameEdit.getText().toString();
						String money = moneyEdit.getText().toString();
						
						// Checks run in this order and stop at the first failure, so a single
						// toast names one missing value at a time.
						if (StringUtils.isEmpty(name)) {
							toastMessage(R.string.opportunity_name_empty);
						} else if (StringUtils.isEmpty(money)) {
							toastMessage(R.string.money_empty);
						} else if (companyRemoteId == 0) {
							toastMessage(R.string.miss_customer);
						} else if (balanceDate == 0) {
							toastMessage(R.string.balance_date_empty);
						} else if (hasNetWork()) {
							// Only emptiness was checked above. Text that Double.parseDouble
							// cannot read is reported before anything is saved.
							double moneyValue;
							try {
								moneyValue = Double.parseDouble(money);
							} catch (NumberFormatException e) {
								toastMessage(R.string.money_empty);
								return;
							}
							// The object built here stays in the field, so a failed save followed
							// by another press updates the same object.
							if (opportunityVO == null) {
								opportunityVO = new OpportunityVO();
							}
		
							opportunityVO.balanceDate = balanceDate;
							opportunityVO.companyRemoteId = companyRemoteId;
							opportunityVO.money = moneyValue;
							opportunityVO.name = nameEdit.getText().toString();
							opportunityVO.remark = remarkEdit.getText().toString();
							opportunityVO.statusRemoteId = statusRemoteId;
		
							SaveOpportunityTask saveTask = new SaveOpportunityTask();
							saveTask.execute(opportunityVO);
						} else {
							toastMessage(R.string.not_found_net);
						}
					} else {
						// Switches the detail view to the edit form without reloading; the next
						// press goes through the validation branch.
						editing = true;
						navFragment.setOpIBtnImage(R.drawable.confirm);
						
						refreshEditable();
					}
				}
			}
		});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
		
		// Applies the starting mode to the fields before they are filled below.
		refreshEditable();

		/* 显示数据 */
		if (opportunityVO != null) { // 查看或编辑
			nameEdit.setText(opportunityVO.name);
			// The company id from the intent is replaced by the stored one, which chooseCompany
			// then treats as already chosen.
			companyRemoteId = opportunityVO.companyRemoteId;
			companyTV.setText(companyNameMap.get(opportunityVO.companyRemoteId));
			moneyEdit.setText(String.valueOf(opportunityVO.money));
			
			statusRemoteId = opportunityVO.statusRemoteId;
			// A stored status id of 0 is shown with the first status's name, but statusRemoteId
			// stays 0 and is saved as 0.
			if (opportunityVO.statusRemoteId == 0) {
				statusTV.setText(statusList.get(0).getTitleName()); 
			} else {
				statusTV.setText(statusNameMap.get(opportunityVO.statusRemoteId));
			}
			
			// Converts stored seconds to milliseconds; for example 1,000 seconds becomes a Date at
			// 1,000,000 ms.
			Date date = new Date(opportunityVO.balanceDate*1000);
			balanceDate = opportunityVO.balanceDate;
			balanceDateTV.setText(dateFormatter.format(date));
			
			remarkEdit.setText(opportunityVO.remark);
			
			// Only the creator keeps the delete button.
			if (opportunityVO.creatorRemoteId != Global.getMine().remoteId) {
				delBtn.setVisibility(View.GONE);
			}
		} else { // 新增
			// A new opportunity started from a company already shows that company's name.
			if (companyRemoteId != 0) {
				companyTV.setText(companyNameMap.get(companyRemoteId));
			}
			
			// A new opportunity defaults to the first status in the list.
			TitleTO status = statusList.get(0);
			statusTV.setText(status.getTitleName());
			
			statusRemoteId = status.getVoRemoteId();
		}
	}

	@Override
	protected void findAndInitViews() {
		nameEdit = (EditText) findViewById(R.id.edit_name);
		companyTV = (TextView) findViewById(R.id.tv_company);
		moneyEdit = (EditText) findViewById(R.id.edit_money);
		statusTV = (TextView) findViewById(R.id.tv_status);
		balanceDateTV = (TextView) findViewById(R.id.tv_balance_date);
		remarkEdit = (EditText) findViewById(R.id.edit_remark);
		delBtn = (Button) findViewById(R.id.btn_del);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Receives the company picked in the chooser screen that chooseCompany opened, then shows
		// its name and records it in the map.
		companyRemoteId = intent.getLongExtra("extra_company_remote_id", 0);
		String companyName = intent.getStringExtra("extra_company_name");
		companyTV.setText(companyName);
		companyNameMap.put(companyRemoteId, companyName);
	}

	/**
	 * In edit mode the fields turn white and focusable, and the name field takes focus with its
	 * text selected; in view mode they turn light gray and stop taking input. The delete button is
	 * only ever hidden here, and only while creating.
	 */
	private void refreshEditable() {
		Resources res = getResources();

		if (editing) {
			nameEdit.setTextColor(Color.WHITE);
			nameEdit.setFocusable(true);
			nameEdit.setFocusableInTouchMode(true);
			nameEdit.setSelectAllOnFocus(true);
			nameEdit.requestFocus();

			companyTV.setTextColor(Color.WHITE);
			companyTV.setClickable(true);

			moneyEdit.setTextColor(Color.WHITE);
			moneyEdit.setFocusable(true);
			moneyEdit.setFocusableInTouchMode(true);

			statusTV.setTextColor(Color.WHITE);
			statusTV.setClickable(true);

			balanceDateTV.setTextColor(Color.WHITE);
			balanceDateTV.setClickable(true);

			remarkEdit.setTextColor(Color.WHITE);
			remarkEdit.setFocusable(true);
			remarkEdit.setFocusableInTouchMode(true);
			
			if (opportunityVO == null) {
				delBtn.setVisibility(View.GONE);
			}
			
			// Opens the soft keyboard on the focused view, normally the name field after
			// requestFocus above.
			imm.showSoftInput(getCurrentFocus(), 0);
		} else {
			nameEdit.setTextColor(res.getColor(R.color.light_gray));
			nameEdit.setFocusable(false);
			nameEdit.setFocusableInTouchMode(false);
			
			companyTV.setTextColor(res.getColor(R.color.light_gray));
			companyTV.setClickable(false);
			
			moneyEdit.setTextColor(res.getColor(R.color.light_gray));
			moneyEdit.setFocusable(false);
			moneyEdit.setFocusableInTouchMode(false);
			
			statusTV.setTextColor(res.getColor(R.color.light_gray));
			statusTV.setClickable(false);
			
			balanceDateTV.setTextColor(res.getColor(R.color.light_gray));
			balanceDateTV.setClickable(false);
			
			remarkEdit.setTextColor(res.getColor(R.color.light_gray));
			remarkEdit.setFocusable(false);
			remarkEdit.setFocusableInTouchMode(false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back while editing an existing opportunity returns to the detail view without saving;
		// typed values stay in the fields. While creating, or in the detail view, back leaves the
		// screen.
		if (editing && opportunityVO != null) {
			editing = false;
			navFragment.setOpIBtnImage(R.drawable.edit);
			navFragment.setTitle(R.string.opportunity_detail);
			
			refreshEditable();
		} else {
			super.onBackPressed();
		}
	}

	/* ------- events start -----------*/

	public void del(View v) {
		// Asks for confirmation; the positive button starts DelOpportunityTask with the
		// opportunity's remote id if a network is available, otherwise it shows a toast.
		DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
		delDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {

			@Override
			public void doPositiveClick() {
				if (hasNetWork()) {
					DelOpportunityTask delTask = new DelOpportunityTask();
					delTask.execute(opportunityVO.remoteId);
				} else {
					toastMessage(R.string.not_found_net);
				}
			}

			@Override
			public void doNegativeClick() {
			}
		});
		delDialogFragment.show(getFragmentManager(), "DEL_EMPLOYE");
	}

	public void chooseCompany(View v) {
		// The picker opens only while no company is set, so once a company is chosen it cannot be
		// changed from this screen.
		if (companyRemoteId == 0) {
			Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.CHOOSE.COMPANY");
			startActivity(intent);
		}
	}

	public void chooseStatus(View v) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_status_list", statusList);
		StatusChooserDialogFragment statusChooserDialogFragment = new StatusChooserDialogFragment();
		statusChooserDialogFragment.setArguments(bundle);
		statusChooserDialogFragment.setOnDialogItemClickListener(new StatusChooserDialogFragment.OnDialogItemClickListener() {

			@Override
			public void onItemClick(DialogInterface dialog, int which, TitleTO content) {
				statusTV.setText(content.getTitleName());
				statusRemoteId = content.getVoRemoteId();
				
				// When the chosen status's otherLongDataOne is 2, the balance date is set to the
				// current moment, stored in seconds and shown formatted.
				if (content.getOtherLongDataOne() == 2) {
					Date date = new Date();
					balanceDate = date.getTime()/1000;
					balanceDateTV.setText(dateFormatter.format(date));
				}
			}
		});
		statusChooserDialogFragment.show(fragmentManager, "STATUS");
	}

	public void setBalanceDate(View v) {
		DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
		datePickerDialogFragment.setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {

			@Override
			public void doPositiveClick(int year, int month, int day) {
				// The calendar is built at midnight in the default time zone from the picked
				// values; GregorianCalendar counts months from 0. Dividing milliseconds by 1000
				// gives the seconds that balanceDate holds.
				GregorianCalendar calendar = new GregorianCalendar(year, month, day);
				balanceDate = calendar.getTimeInMillis()/1000;
				balanceDateTV.setText(dateFormatter.format(calendar.getTime()));
			}

			@Override
			public void doNegativeClick() {
			}
		});
		datePickerDialogFragment.show(fragmentManager, "DATE");
	}
	
	/**
	 * Shows a fixed explanatory message in an alert dialog; statusDescription and
	 * balanceDateDescription below do the same with their own strings and the same tag.
	 */
	public void moneyDescription(View v) {
		AlertMsgDialogFragment alertMsgDialogFragment = new AlertMsgDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("extra_msg", getString(R.string.msg_money_description));
		alertMsgDialogFragment.setArguments(bundle);
		alertMsgDialogFragment.show(fragmentManager, "ALERT_MSG");
	}
	
	public void statusDescription(View v) {
		AlertMsgDialogFragment alertMsgDialogFragment = new AlertMsgDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("extra_msg", getString(R.string.msg_status_description));
		alertMsgDialogFragment.setArguments(bundle);
		alertMsgDialogFragment.show(fragmentManager, "ALERT_MSG");
	}
	
	public void balanceDateDescription(View v) {
		AlertMsgDialogFragment alertMsgDialogFragment = new AlertMsgDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("extra_msg", getString(R.string.msg_balance_date_description));
		alertMsgDialogFragment.setArguments(bundle);
		alertMsgDialogFragment.show(fragmentManager, "ALERT_MSG");
	}

	/* ------- events end -----------*/
	
	class SaveOpportunityTask extends
			AsyncTask<OpportunityVO, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(OpportunityVO... params) {
			// Stays null when submitOpportunity throws MalformedURLException; onPostExecute turns
			// null into the error_save toast.
			ResponseSimpleResultTO result = null;

			try {
				result = opportunityBiz.submitOpportunity(Global.getToken(),
						params[0], employeRemoteId);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {

			if (result != null) {
				// Code 1 means success: the opportunity main screen opens with the returned
				// objectId and the shown company name, and this screen finishes.
				if (result.code == 1) {
					Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.MAIN");
					intent.putExtra("extra_opportunity_remote_id", result.objectId);
					intent.putExtra("extra_company_name", companyTV.getText().toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(intent);
					finish();
				} else {
					// Any other code shows the message carried by the response.
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}

		}

	}

	/**
	 * Deletes the opportunity by remote id on a background thread; a null result comes only from
	 * MalformedURLException.
	 */
	class DelOpportunityTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			ResponseSimpleResultTO result = null;

			try {
				result = opportunityBiz.delOpportunity(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				// On code 1 the screen goes to the opportunity list and finishes; otherwise the
				// response's message is shown.
				if (result.code == 1) {
					Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.LIST");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 转到列表
					startActivity(intent);

					finish();
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_del);
			}
		}
	}
}
