/*
 * Collects a new customer company's name, phone, website, address, remark and optional
 * coordinates, then submits it to the server. onCreate installs a title bar whose save button
 * checks the name and the network, copies the edit fields and the latitude and longitude fields
 * into a CompanyVO, and starts SaveCompanyTask. location() opens a location screen for a result,
 * and onActivityResult stores the coordinates that come back. When the save succeeds, the activity
 * opens the employee edit screen for the new company and finishes.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.biz.CompanyBiz;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.CompanyVO;

import java.net.MalformedURLException;

public final class EmployeAddCompanyActivity extends BaseContentActivity {
	/**
	 * Request code that onActivityResult matches so it knows the reply came from the location
	 * screen started in location().
	 */
	private final int REQUEST_LOCATION = 1;

	/* Fragment的引用 */
	private FragmentManager fragmentManager;
	/* Fragment的引用完毕 */
	/* 在 onCreate() 中会初始化以下成员变量的实例 */
	private CompanyBiz companyBiz;
	private InputMethodManager imm;
	/* 初始化完毕 */

	/* View的引用 */
	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText websiteEdit;
	private EditText addressEdit;
	private EditText remarkEdit;
	private Button delBtn;
	/* View的引用完毕 */

	private double latitude = Integer.MAX_VALUE;
	private double logitude = Integer.MAX_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_edit);
		// 初始化和业务逻辑相关的成员变量
		companyBiz = CompanyBiz.getInstance(ctx);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		OneBtnNavFragment navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.save);
		navFragment.setTitle(R.string.add_customer);
		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
			@Override
			public void onClick() {
				// Only the name is required; the other fields are copied as typed, empty strings
				// included.
				String companyName = nameEdit.getText().toString();
				if (StringUtils.isNotEmpty(companyName)) {
					if (hasNetWork()) {
						CompanyVO companyVO = new CompanyVO();
						companyVO.address = addressEdit.getText().toString();
						companyVO.name = companyName;
						companyVO.num = phoneEdit.getText().toString();
						companyVO.remark = remarkEdit.getText().toString();
						companyVO.website = websiteEdit.getText().toString();
						companyVO.latitude = latitude;
						companyVO.longitude = logitude;
						// The save runs off the UI thread. Each click builds a new task because an
						// AsyncTask instance can execute only once.
						SaveCompanyTask saveTask = new SaveCompanyTask();
						saveTask.execute(companyVO);
					} else {
						toastMessage(R.string.not_found_net);
					}
				} else {
					toastMessage(R.string.company_name_empty);
				}
			}
		});

		// The title fragment replaces the one a recreated activity restores, which has no listener.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
	}

	@Override
	protected void findAndInitViews() {
		nameEdit = (EditText) findViewById(R.id.edit_name);
		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		websiteEdit = (EditText) findViewById(R.id.edit_website);
		addressEdit = (EditText) findViewById(R.id.edit_address);
		remarkEdit = (EditText) findViewById(R.id.edit_remark);
		delBtn = (Button) findViewById(R.id.btn_del);
		// The company edit layout has a delete button, which stays hidden on this add screen.
		delBtn.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LOCATION:
			if (data != null) {
				// The returned coordinates overwrite the stored ones, and a missing extra falls
				// back to Integer.MAX_VALUE.
				latitude = data.getDoubleExtra("extra_latitude", Integer.MAX_VALUE);
				logitude = data.getDoubleExtra("extra_longitude", Integer.MAX_VALUE);
				// 如果地址栏没有内容则采用回传给地址
				if (addressEdit.length() == 0) {
					addressEdit.setText(data.getStringExtra("extra_address"));
				}
			}
			break;
        default:
            // Request codes other than REQUEST_LOCATION go to the base class handling.
            super.onActivityResult(requestCode, resultCode, data);
            break;
		}
	}

	/**
	 * Sends the current address, when one is typed, and the current coordinates to the location
	 * screen, and asks for a reply under REQUEST_LOCATION. Its View parameter lets it serve as a
	 * click handler.
	 */
	public void location(View v) {
		Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.LOCATION");
		String address = addressEdit.getText().toString();
		if (address.length() > 0) {
			intent.putExtra("extra_address", address);
		}
		intent.putExtra("extra_latitude", latitude);
		intent.putExtra("extra_longitude", logitude);
		intent.putExtra("extra_markable", true);
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	class SaveCompanyTask extends AsyncTask<CompanyVO, Void, ResponseSimpleResultTO> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ResponseSimpleResultTO doInBackground(CompanyVO... params) {
			ResponseSimpleResultTO result = null;
			try {
				// Runs on a background thread. The result stays null when a MalformedURLException
				// is caught, and onPostExecute then shows the generic save error.
				result = companyBiz.submitCompany(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if (result != null) {
				if (result.code == 1) {// 新增成功
					Intent intent = new Intent("com.nordenia.nsuperseller.EMPLOYE.EDIT");
					// The server's objectId for the new company and the typed name go to the
					// employee edit screen. finish() removes this form from the back stack.
					intent.putExtra("extra_company_remote_id", result.objectId);
					intent.putExtra("extra_company_name", nameEdit.getText().toString());
					startActivity(intent);
					finish();
				} else {
					// Any code other than 1 shows the message the server returned, and the form
					// stays open.
					toastMessage(result.msg);
				}
			} else {
				toastMessage(R.string.error_save);
			}
		}
	}
}
