/*
 * Shows one customer either as read-only details or as an editable form, and creates, updates or
 * deletes it on the server. onCreate loads the record whose remote id comes in the intent; an id
 * of 0 starts an empty form in editing mode. The nav bar's single button either switches the
 * details into editing or submits the form. The location screen is opened for a result that sets
 * the coordinates and, when the address box is empty, the address. Saving and deleting run in
 * AsyncTasks that set the shared submitting flag before they start and clear it when they finish;
 * on success they move to the customer main or list screen with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.fragment.AlertMsgDialogFragment;
import com.nordenia.nsuperseller.fragment.DeleteConfirmDialogFragment;
import com.nordenia.nsuperseller.fragment.OneIBtnNavFragment;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.CompanyVO;

import java.net.MalformedURLException;

/**
 * 客户编辑页面
 * 
 */
public final class CompanyEditActivity extends BaseContentActivity {
	private EditText nameEdit; // 名称
	private EditText phoneEdit; // 电话
	private EditText websiteEdit; // 网址
	private EditText addressEdit; // 地址
	private EditText remarkEdit; // 备注
	private Button delBtn; // 删除按钮
	private ImageButton addressIBtn; // 地址图像按钮
	/**
	 * Request code passed to startActivityForResult in location and matched in onActivityResult.
	 */
	private final int REQUEST_LOCATION = 1; // 请求ID值
	private FragmentManager fragmentManager;
	private OneIBtnNavFragment navFragment; // 导航条
	private InputMethodManager imm; // 输入法管理器
	/**
	 * True while the inputs are writable; the nav button and onBackPressed change it, and
	 * refreshEditable and location read it.
	 */
	private boolean editing; // 正在编辑状态
	/**
	 * Set in onPreExecute of both tasks and cleared in onPostExecute; the nav button ignores taps
	 * while it is set, so a second tap cannot start another save.
	 */
	private boolean submitting; // 正在提交数据
	private CompanyVO companyVO; // 客户对象
	private CompanyBiz companyBiz; // 客户业务逻辑接口
	/**
	 * Integer.MAX_VALUE marks that no coordinates are set: in read-only mode the address image
	 * button is hidden while the longitude still holds it, and the value is passed to the location
	 * screen and saved unchanged.
	 */
	private double latitude = Integer.MAX_VALUE; // 纬度
	private double logitude = Integer.MAX_VALUE; // 经度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_edit);

		companyBiz = CompanyBiz.getInstance(ctx);
		// 获取传递来的值
		long companyRemoteId = getIntent().getLongExtra(
				"extra_company_remote_id", 0);
		// A missing or 0 extra means a new customer; a nonzero id loads the stored record and
		// copies its coordinates.
		if (companyRemoteId != 0) {
			companyVO = companyBiz.getCompanyByRemoteId(companyRemoteId);
			latitude = companyVO.latitude;
			logitude = companyVO.longitude;

			if (logitude == Integer.MAX_VALUE) {
				addressIBtn.setVisibility(View.GONE);
			}
		}

		// With no record loaded the screen starts in editing mode, so the form opens writable with
		// the confirm icon.
		if (companyVO == null) {
			editing = true;
		}

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		navFragment = new com.nordenia.nsuperseller.fragment.OneIBtnNavFragment();
		if (editing) {
			navFragment.setOpIBtnImage(R.drawable.confirm);
			if (companyVO == null) {
				navFragment.setTitle(R.string.create_customer);
			} else {
				navFragment.setTitle(R.string.edit_customer);
			}
		} else {
			// Only the creator gets the edit icon; for other users no icon is set here.
			if (companyVO.creatorRemoteId == Global.getMine().remoteId) {// 本人创建
				navFragment.setOpIBtnImage(R.drawable.edit);
			}
			navFragment.setTitle(R.string.customer_detail);
		}
		navFragment
				.setOnOpClickListener(new OneIBtnNavFragment.OnOpClickListener() {
					@Override
					public void onClick(View root, View v) {
						// The button acts only for a new customer or one created by the current
						// user; for anyone else a tap does nothing.
						if (companyVO == null
								|| companyVO.creatorRemoteId == Global
										.getMine().remoteId) {// 本人创建
							if (editing) {
								if (submitting) {
									return;
								}
								String companyName = nameEdit.getText()
										.toString();
								// The name is the one required field; an empty name stops the save
								// with a toast.
								if (!StringUtils.isNotEmpty(companyName)) {
									toastMessage(R.string.company_name_empty);
									return;
								}
								if (hasNetWork()) {
									// A new CompanyVO is made only for a new customer; an existing
									// one is updated in place, so fields the form does not set,
									// such as remoteId, stay on it.
									if (companyVO == null) {// 新增
										companyVO = new CompanyVO();
									}

									companyVO.address = addressEdit.getText().toString();
									companyVO.name = companyName;
									companyVO.num = phoneEdit.getText().toString();
									companyVO.remark = remarkEdit.getText().toString();
									companyVO.website = websiteEdit.getText().toString();
									companyVO.latitude = latitude;
									companyVO.longitude = logitude;

									// Each save uses a new task, because an AsyncTask instance can
									// be executed only once.
									SaveCompanyTask saveTask = new SaveCompanyTask();
									saveTask.execute(companyVO);
								} else {
									toastMessage(R.string.not_found_net);
								}
							} else {
								// In read-only mode the first tap only unlocks the inputs and
								// changes the icon to confirm; the next tap submits.
								editing = true;
								navFragment.setOpIBtnImage(R.drawable.confirm);
								refreshEditable(); // 刷新输入框
							}
						}
					}
				});

		fragmentManager = getFragmentManager();
		// After recreation the fragment manager restores the earlier fragment; replacing it keeps
		// one nav bar in the container, the one with the listener.
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();

		// Sets colors, focus and visibility from editing before the stored values are filled into
		// the inputs.
		refreshEditable();
		if (companyVO != null) {
			nameEdit.setText(companyVO.name);
			phoneEdit.setText(companyVO.num);
			websiteEdit.setText(companyVO.website);
			addressEdit.setText(companyVO.address);
			remarkEdit.setText(companyVO.remark);

			// Only the creator may delete, so the delete button is hidden on other users' records.
			if (companyVO.creatorRemoteId != Global.getMine().remoteId) {// 非本人创建
				delBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void findAndInitViews() {
		nameEdit = (EditText) findViewById(R.id.edit_name);
		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		websiteEdit = (EditText) findViewById(R.id.edit_website);
		addressEdit = (EditText) findViewById(R.id.edit_address);
		remarkEdit = (EditText) findViewById(R.id.edit_remark);
		delBtn = (Button) findViewById(R.id.btn_del);
		addressIBtn = (ImageButton) findViewById(R.id.ibtn_address);
	}

	/**
	 * 刷新编辑框
	 */
	private void refreshEditable() {
		// Applies editing to all five inputs: white and focusable while editing, light gray and
		// not focusable otherwise. Editing also shows the address image button and asks for the
		// soft keyboard on the focused name box. Read-only mode hides that button only when no
		// longitude is set, so a stored location can still be viewed.
		Resources res = getResources();

		if (editing) {
			nameEdit.setTextColor(Color.WHITE);
			nameEdit.setFocusable(true);
			nameEdit.setFocusableInTouchMode(true);
			nameEdit.setSelectAllOnFocus(true);
			nameEdit.requestFocus();

			phoneEdit.setTextColor(Color.WHITE);
			phoneEdit.setFocusable(true);
			phoneEdit.setFocusableInTouchMode(true);

			websiteEdit.setTextColor(Color.WHITE);
			websiteEdit.setFocusable(true);
			websiteEdit.setFocusableInTouchMode(true);

			addressEdit.setTextColor(Color.WHITE);
			addressEdit.setFocusable(true);
			addressEdit.setFocusableInTouchMode(true);

			remarkEdit.setTextColor(Color.WHITE);
			remarkEdit.setFocusable(true);
			remarkEdit.setFocusableInTouchMode(true);

			// A new customer has no remote id yet, so delete is hidden.
			if (companyVO == null) {
				delBtn.setVisibility(View.GONE);
			}
			addressIBtn.setVisibility(View.VISIBLE);

			imm.showSoftInput(this.getCurrentFocus(), 0);
		} else {
			nameEdit.setTextColor(res.getColor(R.color.light_gray));
			nameEdit.setFocusable(false);
			nameEdit.setFocusableInTouchMode(false);

			phoneEdit.setTextColor(res.getColor(R.color.light_gray));
			phoneEdit.setFocusable(false);
			phoneEdit.setFocusableInTouchMode(false);

			websiteEdit.setTextColor(res.getColor(R.color.light_gray));
			websiteEdit.setFocusable(false);
			websiteEdit.setFocusableInTouchMode(false);

			addressEdit.setTextColor(res.getColor(R.color.light_gray));
			addressEdit.setFocusable(false);
			addressEdit.setFocusableInTouchMode(false);

			remarkEdit.setTextColor(res.getColor(R.color.light_gray));
			remarkEdit.setFocusable(false);
			remarkEdit.setFocusableInTouchMode(false);

			if (logitude == Integer.MAX_VALUE) {
				addressIBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back while editing an existing customer leaves editing mode instead of closing the
		// screen; typed text stays in the inputs but is not submitted. For a new customer or in
		// details mode, back closes the screen.
		if (editing && companyVO != null) {
			editing = false;
			navFragment.setOpIBtnImage(R.drawable.edit);
			navFragment.setTitle(R.string.customer_detail);
			refreshEditable();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LOCATION:
			// Returned data replaces both coordinates, and a missing extra falls back to
			// Integer.MAX_VALUE, meaning no location. The returned address is used only when the
			// address box is empty, so typed text is kept.
			if (data != null) {
				latitude = data.getDoubleExtra("extra_latitude",
						Integer.MAX_VALUE);
				logitude = data.getDoubleExtra("extra_longitude",
						Integer.MAX_VALUE);

				if (addressEdit.length() == 0) {
					String address = data.getStringExtra("extra_address");
					addressEdit.setText(address);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 定位图像按钮
	 * 
	 * @param v
	 */
	public void location(View v) {
		// Starts the location screen by action. It passes the current address if there is one,
		// both coordinates (possibly the Integer.MAX_VALUE marker) and extra_markable, which
		// carries the current editing flag.
		Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.LOCATION");
		String address = addressEdit.getText().toString();
		if (address.length() > 0) {
			intent.putExtra("extra_address", address);
		}
		intent.putExtra("extra_latitude", latitude);
		intent.putExtra("extra_longitude", logitude);
		intent.putExtra("extra_markable", editing);

		startActivityForResult(intent, REQUEST_LOCATION);
	}

	/**
	 * 删除按钮事件
	 * 
	 * @param v
	 */
	public void del(View v) {
		DeleteConfirmDialogFragment delDialogFragment = new DeleteConfirmDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("extra_msg",
				getString(R.string.msg_customer_del_confirm));

		delDialogFragment.setArguments(bundle);
		delDialogFragment
				.setOnDialogBtnListener(new DeleteConfirmDialogFragment.OnDialogBtnListener() {
					@Override
					public void doPositiveClick() {
						if (hasNetWork()) {
							DelCompanyTask delTask = new DelCompanyTask();
							// Deletes by companyVO.remoteId; refreshEditable hides the delete
							// button when there is no record.
							delTask.execute(companyVO.remoteId);
						} else {
							toastMessage(R.string.not_found_net);
						}
					}

					@Override
					public void doNegativeClick() {
					}
				});
		delDialogFragment.show(getFragmentManager(), "DEL_COMPANY");
	}

	/**
	 * 删除客户信息异步任务
	 * 
	 */
	class DelCompanyTask extends
			AsyncTask<Long, Void, ResponseSimpleResultTO> {
		@Override
		protected ResponseSimpleResultTO doInBackground(Long... params) {
			// Stays null when the URL is malformed; onPostExecute then shows the generic delete
			// error toast.
			ResponseSimpleResultTO result = null;
			try {
				result = companyBiz.delCompany(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			submitting = true;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				// Code 1 means success: opens the customer list, and if the list is already in the
				// task, the screens above it, this one included, are closed.
				if (result.code == 1) {
					Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.LIST");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_del);
			}
			submitting = false;
		}
	}

	/**
	 * 保存客户信息异步任务
	 * 
	 */
	class SaveCompanyTask extends
			AsyncTask<CompanyVO, Void, ResponseSimpleResultTO> {

		@Override
		protected ResponseSimpleResultTO doInBackground(CompanyVO... params) {
			// Stays null when the URL is malformed, which leads to the generic save error toast.
			ResponseSimpleResultTO result = null;
			try {
				result = companyBiz.submitCompany(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			submitting = true;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				// On success the objectId returned by the server opens the customer main screen;
				// finish closes this screen in case the main screen was not already below it.
				if (result.code == 1) {
					Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.MAIN");
					intent.putExtra("extra_company_remote_id", result.objectId);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					// Server errors show in a dialog that stays until dismissed, and the form
					// stays in editing mode so the user can try again.
					AlertMsgDialogFragment alertDialogFragment = new AlertMsgDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("extra_msg", result.msg);
					alertDialogFragment.setArguments(bundle);
					alertDialogFragment
							.show(fragmentManager, "ALERT_MSG");
				}
			} else {
				toastMessage(R.string.error_save);
			}

			submitting = false;
		}
	}
}
