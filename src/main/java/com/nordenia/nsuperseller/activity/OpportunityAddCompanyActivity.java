/*
 * Collects a new customer company's details and an optional map location, then submits them to the
 * server. The save button in the title fragment checks that a name was typed and that the network
 * is up, builds a CompanyVO from the edit fields and the stored coordinates, and hands it to
 * SaveCompanyTask off the main thread. location() opens a location picker, and onActivityResult
 * writes the chosen coordinates, and sometimes an address, back into the state read at save time.
 * When the server accepts the company, the opportunity editor opens for it and this screen closes.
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

public final class OpportunityAddCompanyActivity extends BaseContentActivity {
	
	/**
	 * Obtained in onCreate and used only inside SaveCompanyTask.doInBackground.
	 */
	private CompanyBiz companyBiz;
	
	private EditText nameEdit,addressEdit,phoneEdit,websiteEdit,remarkEdit;
	private Button delBtn;
	
	private FragmentManager fragmentManager;
	private InputMethodManager imm;
	
	/**
	 * Request code shared by location() and onActivityResult so the picker's answer can be told
	 * apart from other results.
	 */
	private final int REQUEST_LOCATION = 1;
	/**
	 * Both coordinates start at the same default that onActivityResult falls back to when an extra
	 * is missing. Saving without picking a location therefore sends this default. The current
	 * values are also handed to the picker so it can start from the last chosen point.
	 */
	private double latitude = 2.147483647E09, logitude = 2.147483647E09;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_edit);
		
		companyBiz = CompanyBiz.getInstance(ctx);
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		OneBtnNavFragment navFragment = new OneBtnNavFragment();
		navFragment.setBtnTextId(R.string.save); // 保存
		navFragment.setTitle(R.string.add_customer); // 添加客户
		navFragment.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
			
			@Override
			public void onClick() {
				// Only the name is required; the other fields are sent as typed, and may be empty
				// strings.
				String companyName = nameEdit.getText().toString();
				if(StringUtils.isNotEmpty(companyName)){
					// The network is checked before any task starts, so an offline user gets a
					// toast instead of a failed request.
					if(hasNetWork()){
						CompanyVO companyVO = new CompanyVO();
						companyVO.address = addressEdit.getText().toString();
						companyVO.name = companyName;
						companyVO.num = phoneEdit.getText().toString();
						companyVO.remark = remarkEdit.getText().toString();
						companyVO.website = websiteEdit.getText().toString();
						companyVO.latitude = latitude;
						companyVO.longitude = logitude;
						
						// A new AsyncTask is created on each click because one instance can be
						// executed only once.
						SaveCompanyTask saveTask = new SaveCompanyTask();
						saveTask.execute(companyVO);
					}else{
						toastMessage(R.string.not_found_net);
					}
				}else{
					toastMessage(R.string.company_name_empty);
				}
			}
		});
		
		// On recreation the nav fragment replaces the one the fragment manager restores, which has
		// no listener.
		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();
		
	}
	
	@Override
	protected void findAndInitViews() {
		nameEdit = (EditText)findViewById(R.id.edit_name);
		phoneEdit = (EditText)findViewById(R.id.edit_phone);
		websiteEdit = (EditText)findViewById(R.id.edit_website);
		addressEdit = (EditText)findViewById(R.id.edit_address);
		remarkEdit = (EditText)findViewById(R.id.edit_remark);
		
		
		// 界面初始化
		delBtn	= (Button)findViewById(R.id.btn_del);
		// The shared edit layout has a delete button, but a company that is still being added has
		// nothing to delete.
		delBtn.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**
		 * 客户地理位置选择完成后返回
		 */
		switch (requestCode) {
		case REQUEST_LOCATION:
			// resultCode is not checked: any returned intent replaces both coordinates, and a null
			// intent keeps the previous ones.
			if(data!=null){
				latitude = data.getDoubleExtra("extra_latitude", 2.147483647E09);
				logitude = data.getDoubleExtra("extra_longitude", 2.147483647E09);
				
				// The picker's address fills the field only when it is empty, so an address the
				// user typed is kept.
				if(addressEdit.length()==0){
					addressEdit.setText( data.getStringExtra("extra_address") );
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/** 点击进行跳转， 到客户位置选择界面 */
	public void location(View v){
		Intent intent = new Intent("com.nordenia.nsuperseller.COMPANY.LOCATION");
		String address = addressEdit.getText().toString();
		// An empty address is left out, so the picker receives no address extra.
		if(address.length()>0){
			intent.putExtra("extra_address", address);
		}
		intent.putExtra("extra_latitude", latitude);
		intent.putExtra("extra_longitude", logitude);
		intent.putExtra("extra_markable", true);
		startActivityForResult(intent, REQUEST_LOCATION);
	}
	
	// ------------ 保存客户 ---------------------
	class SaveCompanyTask extends AsyncTask<CompanyVO, Void, ResponseSimpleResultTO>{

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected ResponseSimpleResultTO doInBackground(CompanyVO... params) {
			// 进行网络请求
			ResponseSimpleResultTO result = null;
			try {
				// params[0] is the single CompanyVO passed to execute. If a MalformedURLException
				// is caught, result stays null and onPostExecute shows the generic save error.
				result = companyBiz.submitCompany(Global.getToken(), params[0]);
			} catch (MalformedURLException e) {
				NLog.e(e);
				ExceptionUtils.reportError(ctx, e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ResponseSimpleResultTO result) {
			if(result!=null){
				// Code 1 means the server saved the company; any other code shows the server's own
				// message.
				if(result.code == 1){
					// 保存成功，进行创建商机页面
					Intent intent = new Intent("com.nordenia.nsuperseller.OPPORTUNITY.EDIT");
					// objectId is the new company's remote id. It is passed with the typed name so
					// the editor can attach the opportunity without another lookup, and finish()
					// keeps the form off the back stack.
					intent.putExtra("extra_company_remote_id", result.objectId);
					intent.putExtra("extra_company_name", nameEdit.getText().toString());
					startActivity(intent);
					finish();
					
				}else{
					// 显示异常信息
					toastMessage(result.msg);
				}
			}else{
				toastMessage(R.string.error_save);
			}
		}
		
	}
	
}
