package com.nordenia.nsuperseller.customer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyEditActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class CompanyEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aNewCustomerIsSavedToTheServerAndTheStoreAndShownInTheList() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.btn_two).performClick();
		CompanyListActivity list = App.next(main);
		list.findViewById(R.id.ibtn_op).performClick();
		CompanyEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_name)).setText("Acme");
		((EditText) edit.findViewById(R.id.edit_phone)).setText("010-1234");
		((EditText) edit.findViewById(R.id.edit_website)).setText("acme.example");
		((EditText) edit.findViewById(R.id.edit_address)).setText("Street 1");
		((EditText) edit.findViewById(R.id.edit_remark)).setText("big one");
		edit.findViewById(R.id.ibtn_op_one).performClick();

		CompanyMainActivity company = App.next(edit);
		App.waitFor(() -> "Acme".equals(((TextView) company.findViewById(R.id.tv_name)).getText().toString()));
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		JSONObject saved = ServerData.get("companies", ci);
		assertEquals("2 Acme 010-1234 acme.example Street 1 big one", saved.getLong("ui") + " " + saved.getString("n") + " "
				+ saved.getString("t") + " " + saved.getString("w") + " " + saved.getString("a") + " " + saved.getString("r"));
		assertEquals("Acme", storedName(ci));

		App.back(company, list);
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> CompanyListTest.count(rows) == 1);
		assertEquals("Acme", CompanyListTest.title(rows, 1));
	}

	/** The customer's name in the local store; null when it has none. */
	static String storedName(long ci) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(NSuperSellerProvider.COMPANY_CONTENT_URI,
				new String[] { "COL_NAME" }, "COL_REMOTE_ID=?", new String[] { String.valueOf(ci) }, null);
		String name = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return name;
	}
}
