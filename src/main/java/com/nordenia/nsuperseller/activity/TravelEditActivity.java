/*
 * Shows one travel record for creating, viewing or editing, and saves or deletes it through
 * TravelBiz on background tasks. onCreate picks the mode from the optional "extra_travel"
 * TravelTO. With no record, editing starts on and the screen is in create mode. With a record, the
 * screen opens read-only, and only the record's owner gets edit and delete buttons in the
 * TwoIBtnNavFragment bar. The bar's first button either checks the form and runs SaveTravelTask,
 * or turns on editing; the second button asks to delete. Dates are kept as epoch seconds, and
 * refreshEditable restyles every field whenever editing changes.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.biz.TravelBiz;
import com.nordenia.nsuperseller.fragment.DatePickerDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.TwoIBtnNavFragment;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TravelTO;
import com.nordenia.nsuperseller.utils.CalendarUtils;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.TravelVO;

import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public final class TravelEditActivity extends BaseContentActivity {
	
	private TwoIBtnNavFragment navFragment;
	private EditText destinationEdit;
	private TextView startDateTV, endDateTV;
	private EditText feeEdit;
	private EditText remarkEdit;
	private TextView companyTV;

	/**
	 * Formats the fee with at least one integer digit and exactly two decimals, e.g. 1500.5 shows
	 * as "1500.50".
	 */
	private DecimalFormat performanceFormat;
	private SimpleDateFormat dateFormatter;
	
	/**
	 * Null until a new travel is first saved; SaveTravelTask then fills it in, so later saves send
	 * the same remoteId and update that record.
	 */
	private TravelTO travelTO;
	/**
	 * True while the fields take input; read by the bar listener, onBackPressed and
	 * refreshEditable.
	 */
	private boolean editing;

	private TravelBiz travelBiz;
	private HashMap<Long, String> companyNameMap;
	private String companyName;
	private long companyRemoteId;
	private Button trackBtn;
	/**
	 * Start of the chosen day, in seconds since the epoch.
	 */
	private long startDateTime;
	/**
	 * Same unit as startDateTime; 0 means no end date was set.
	 */
	private long endDateTime;

	private FragmentManager fragmentManager;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		performanceFormat = new DecimalFormat("#0.00");
		setContentView(R.layout.activity_travel_edit);
		
		dateFormatter = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
		
		travelBiz = TravelBiz.getInstanceTravelBiz(ctx);
		CompanyBiz companyBiz = CompanyBiz.getInstance(ctx);
		companyNameMap = companyBiz.getCompanyTitleMapFromLocal();
		
		travelTO = (TravelTO) getIntent().getSerializableExtra("extra_travel");
		if (travelTO == null) {
			editing = true;
			trackBtn.setVisibility(View.GONE);
		}
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		navFragment = new TwoIBtnNavFragment();
		if (editing) {
			navFragment.setOneIBtnImage(R.drawable.confirm);
			if (travelTO == null) {
				navFragment.setTitle(R.string.create_travel);
			} else {
				navFragment.setTwoIBtnImage(R.drawable.del);
				navFragment.setTitle(R.string.edit_travel);
			}
		} else {
			// A viewer who does not own the record gets no edit or delete buttons, so the screen
			// stays read-only.
			if (travelTO.userRemoteId == Global.getMine().remoteId) {
				navFragment.setOneIBtnImage(R.drawable.edit);
				navFragment.setTwoIBtnImage(R.drawable.del);
			} else {
				editing = false;
			}
			navFragment.setTitle(R.string.travel_detail);
		}
		navFragment.setOnOpChooseListener(new TwoIBtnNavFragment.OnOpChooseListener() {

			@Override
			public void onChoose(int which) {
				switch (which) {
					case 1:
						if (editing) {
							String destination = destinationEdit.getText().toString();
							if (StringUtils.isEmpty(destination)) {
								toastMessage(R.string.destination_empty);
								return;
							}
							// The end date is optional (0 means unset), so the order check only
							// runs once an end date is picked; equal dates pass.
							if (endDateTime != 0l && endDateTime < startDateTime) {
								toastMessage(R.string.end_not_early_start);
								return;
							}
							if (hasNetWork()) {
								TravelVO travelVO = new TravelVO();
								travelVO.companyName = companyName;
								travelVO.companyRemoteId = companyRemoteId;
								travelVO.destination = destination;
								travelVO.endTime = endDateTime;
								
								// A fee that does not parse as a double stops the save and puts
								// focus back on the fee field, with no message shown.
								String feeStr = feeEdit.getText().toString();
								if (StringUtils.isNotEmpty(feeStr)) {
									try {
										travelVO.fee = Double.parseDouble(feeStr);
									} catch (NumberFormatException e) {
										feeEdit.requestFocus();
										return;
									}
								}
								travelVO.remark = remarkEdit.getText().toString();
								travelVO.startTime = startDateTime;
								// Sending the existing remoteId makes this an update; a new travel
								// sends none.
								if (travelTO != null) {
									travelVO.remoteId = travelTO.remoteId;
								}
								// 10 * 1000 * 1000 is 10,000,000; a fee above that is refused
								// before anything is sent.
								if (travelVO.fee > 10 * 1000 * 1000) {
									toastMessage(R.string.fee_too_much);
									return;
								}
								
								SaveTravelTask saveTask = new SaveTravelTask();
								saveTask.execute(travelVO);
							
							} else {
								toastMessage(R.string.not_found_net);
							}
						} else {
							// In view mode the first button is the edit button, so pressing it
							// only unlocks the fields and sends nothing.
							editing = true;
							navFragment.setOneIBtnImage(R.drawable.confirm);
							refreshEditable();
						}
						break;
					case 2:
						del();
						break;
					default:
						break;
				}
			}
		});
		
		fragmentManager = getFragmentManager();
		// On recreation the nav fragment restored by the FragmentManager is replaced by this
		// configured one, so no second copy stacks.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
		
		refreshEditable();
		if (travelTO != null) {
			destinationEdit.setText(travelTO.destination);

			GregorianCalendar calendar = new GregorianCalendar();
			CalendarUtils.zeroFromHour(calendar);
			// TravelTO times are in seconds, so they are multiplied by 1000 to get milliseconds
			// and divided by 1000 to go back, e.g. 1700000000 becomes 1700000000000 ms.
			calendar.setTimeInMillis(travelTO.startTime * 1000l);
			startDateTime = calendar.getTimeInMillis() / 1000;
			startDateTV.setText(dateFormatter.format(calendar.getTime()));
			
			// A stored endTime of 0 means no end date, so the end label stays empty and
			// endDateTime stays 0.
			if (!(travelTO.endTime == 0)) {
				calendar.setTimeInMillis(travelTO.endTime * 1000l);
				endDateTime = calendar.getTimeInMillis() / 1000;
				endDateTV.setText(dateFormatter.format(calendar.getTime()));
			}
			
			// A fee of 0 leaves the field blank instead of showing "0.00".
			if(!(travelTO.fee == 0)){
				feeEdit.setText(performanceFormat.format(travelTO.fee));
			}
			// The label takes its name from the local company map, while companyName keeps the
			// record's own name for the next save; a company missing from the map leaves the label
			// blank.
			companyTV.setText(companyNameMap.get(travelTO.companyRemoteId));
			companyName = travelTO.companyName;
			companyRemoteId = travelTO.companyRemoteId;
			remarkEdit.setText(travelTO.remark);
		} else {
			// A new travel starts on today's date with no end date.
			GregorianCalendar calendar = new GregorianCalendar();
			CalendarUtils.zeroFromHour(calendar);
			startDateTime = calendar.getTimeInMillis()/ 1000;
			String dateText = dateFormatter.format(calendar.getTime());
			startDateTV.setText(dateText);
		}
	}
	
	@Override
	protected void findAndInitViews() {
		destinationEdit = (EditText) findViewById(R.id.edit_destination);
		startDateTV = (TextView) findViewById(R.id.tv_start_date);
		endDateTV = (TextView) findViewById(R.id.tv_end_date);
		feeEdit = (EditText) findViewById(R.id.edit_fee);
		feeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// keep at most two decimal places
				String content = s.toString();
				// Cuts anything past two decimals, e.g. "12.345": the index is 2 and "345" has
				// length 3, so characters 5 to the end are deleted, giving "12.34". The delete
				// fires this watcher again, which then finds only two decimals and stops.
				if (content.contains(".")) {
					int index = content.indexOf(".");
					if (index != -1) {
						String floatPart = content.substring(index + 1);
						if (floatPart.length() > 2) {
							s.delete(index + 3, s.length());
						}

					}
				}
			}

		});
		companyTV = (TextView) findViewById(R.id.tv_company);
		remarkEdit = (EditText) findViewById(R.id.edit_remark);
		trackBtn = (Button) findViewById(R.id.btn_track);
	}
	
	/**
	 * Switches every input between white and editable, or light gray and locked, to match editing.
	 * Focus flags lock the EditTexts, and clickability locks the date and company labels.
	 */
	private void refreshEditable() {
		Resources res = getResources();
		if (editing) {
			destinationEdit.setTextColor(Color.WHITE);
			destinationEdit.setFocusable(true);
			destinationEdit.setFocusableInTouchMode(true);
			destinationEdit.setSelectAllOnFocus(true);
			destinationEdit.requestFocus();
			
			startDateTV.setTextColor(Color.WHITE);
			startDateTV.setClickable(true);
			endDateTV.setTextColor(Color.WHITE);
			endDateTV.setClickable(true);
			feeEdit.setTextColor(Color.WHITE);
			feeEdit.setFocusable(true);
			feeEdit.setFocusableInTouchMode(true);
			companyTV.setTextColor(Color.WHITE);
			companyTV.setClickable(true);
			remarkEdit.setTextColor(Color.WHITE);
			remarkEdit.setFocusable(true);
			remarkEdit.setFocusableInTouchMode(true);
			
			// Opens the keyboard on whatever view now has focus, which is the destination field
			// that was just focused above.
			if (imm != null) {
				imm.showSoftInput(getCurrentFocus(), 0);
			}
		} else {
			// Closes any open keyboard before the fields lose focusability.
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), 0);
			}
			
			destinationEdit.setTextColor(res.getColor(R.color.light_gray));
			destinationEdit.setFocusable(false);
			destinationEdit.setFocusableInTouchMode(false);
			
			startDateTV.setTextColor(res.getColor(R.color.light_gray));
			startDateTV.setClickable(false);
			endDateTV.setTextColor(res.getColor(R.color.light_gray));
			endDateTV.setClickable(false);
			feeEdit.setTextColor(res.getColor(R.color.light_gray));
			feeEdit.setFocusable(false);
			feeEdit.setFocusableInTouchMode(false);
			
			companyTV.setTextColor(res.getColor(R.color.light_gray));
			companyTV.setClickable(false);
			remarkEdit.setTextColor(res.getColor(R.color.light_gray));
			remarkEdit.setFocusable(false);
			remarkEdit.setFocusableInTouchMode(false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// While editing an existing travel, back returns to the read-only view instead of leaving
		// the screen; in create mode or view mode it leaves as usual.
		if (editing && travelTO != null) {
			editing = false;

			navFragment.setOneIBtnImage(R.drawable.edit);
			navFragment.setTitle(R.string.travel_detail);
			
			refreshEditable();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only chooseCompany starts a request for a result here, so any RESULT_OK is taken as a
		// chosen company and the id falls back to 0 if it is missing.
		if (resultCode == RESULT_OK) {
			companyName = data.getStringExtra("extra_company_name");
			companyRemoteId = data.getLongExtra("extra_company_remote_id", 0);
			
			companyTV.setText(companyName);
		}
	}
	
	/**
	 * Deletes only after the user confirms, and only when there is a network, using travelTO's
	 * remoteId.
	 */
	public void del() {
		DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
		delDialogFragment.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
			
			@Override
			public void doPositiveClick() {
				if (hasNetWork()) {
					DelTravelTask delTask = new DelTravelTask();
					delTask.execute(travelTO.remoteId);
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
	
	/**
	 * Opens the company chooser by its action string; the reply arrives in onActivityResult.
	 */
	public void chooseCompany(View v) {
		Intent intent = new Intent("com.nordenia.nsuperseller.CHOOSE.COMPANY");
		startActivityForResult(intent, 0);
	}
	
	public void setStartDate(View v) {
		DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
		datePickerDialogFragment.setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {
			
			@Override
			public void doPositiveClick(int year, int month,
					int day) {
				// This constructor takes a zero-based month and returns local midnight, so the
				// stored seconds mark the start of the chosen day.
				GregorianCalendar calendar = new GregorianCalendar(year, month, day);
				startDateTime = calendar.getTimeInMillis() / 1000;
				startDateTV.setText(dateFormatter.format(calendar.getTime()));
			}
			
			@Override
			public void doNegativeClick() {
				
			}
		});
		datePickerDialogFragment.show(fragmentManager, "DATE");
	}
	
	public void setEndDate(View v) {
		DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
		datePickerDialogFragment.setOnDialogBtnListener(new DatePickerDialogFragment.OnDialogBtnListener() {
			
			@Override
			public void doPositiveClick(int year, int month,
					int day) {
				GregorianCalendar calendar = new GregorianCalendar(year, month, day);
				// Same conversion as the start date; the order of start and end is only checked
				// when saving.
				endDateTime = calendar.getTimeInMillis() / 1000;
				endDateTV.setText(dateFormatter.format(calendar.getTime()));
			}
			
			@Override
			public void doNegativeClick() {
				
			}
		});
		datePickerDialogFragment.show(fragmentManager, "DATE");
	}
	
	/**
	 * Hands travelTO to the tracking screen; after a first save it holds the newly saved record.
	 */
	public void track(View v) {
		Intent intent = new Intent("com.nordenia.nsuperseller.TRACK");
		intent.putExtra("extra_travel", travelTO);
		startActivity(intent);
	}
	
	/**
	 * Sends the TravelVO off the UI thread and, if the save works, copies the form back into
	 * travelTO and returns the screen to view mode.
	 */
	class SaveTravelTask extends AsyncTask<TravelVO, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected ResponseSimpleResultTO doInBackground(TravelVO... params) {
			// Stays null when the URL is malformed, and onPostExecute reports that case as a
			// generic save error.
			ResponseSimpleResultTO result = null;
			try {
				result = travelBiz.submitTravel(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				// A code of 1 means success; the server's objectId becomes the record's remoteId,
				// so the next save is an update.
				if (result.code == 1) {
					if (travelTO == null) {
						travelTO = new TravelTO();
					}
					travelTO.remoteId = result.objectId;
					
					travelTO.companyName = companyName;
					travelTO.companyRemoteId = companyRemoteId;
					travelTO.destination = destinationEdit.getText().toString();
					travelTO.endTime = endDateTime;
					
					String feeStr = feeEdit.getText().toString();
					if (StringUtils.isNotEmpty(feeStr)) {
						travelTO.fee = Double.parseDouble(feeStr);
					}
					travelTO.remark = remarkEdit.getText().toString();
					travelTO.startTime = startDateTime;
					if (travelTO != null) {
						travelTO.remoteId = travelTO.remoteId;
					}
					// The saver becomes the owner, which matches the edit and delete buttons shown
					// below.
					travelTO.userRemoteId = Global.getMine().remoteId;
					editing = false;
					refreshEditable();
					navFragment.setTitle(R.string.travel_detail);
					navFragment.setOneIBtnImage(R.drawable.edit);
					navFragment.setTwoIBtnImage(R.drawable.del);
					// The track button shows only now that a saved record exists to track.
					trackBtn.setVisibility(View.VISIBLE);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
	}
	
	/**
	 * Deletes the record by remoteId off the UI thread and closes the screen when the server
	 * returns code 1.
	 */
	class DelTravelTask extends AsyncTask<Long, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			// A malformed URL leaves this null, which shows the generic delete error.
			ResponseSimpleResultTO result = null;
			try {
				result = travelBiz.delTravel(Global.getToken(), params[0]);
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
