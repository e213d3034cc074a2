/*
 * Creates, edits and deletes a customer through CompanyEditActivity, and checks the result in
 * three places: the server record through ServerData, the local store through
 * Customers.storedName, and the list's rows. After a save, the editor opens CompanyMainActivity.
 * Its intent extra extra_company_remote_id is the key for the server and store lookups. Each wait
 * targets the detail's name or the list's row count, because both fill in after the screen opens.
 */
package com.nordenia.nsuperseller.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyEditActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class CompanyEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aNewCustomerIsSavedToTheServerAndTheStoreAndShownInTheList() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		CompanyEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_name)).setText("Acme");
		((EditText) edit.findViewById(R.id.edit_phone)).setText("010-1234");
		((EditText) edit.findViewById(R.id.edit_website)).setText("acme.example");
		((EditText) edit.findViewById(R.id.edit_address)).setText("Street 1");
		((EditText) edit.findViewById(R.id.edit_remark)).setText("big one");
		// On a new customer, ibtn_op_one saves at once.
		edit.findViewById(R.id.ibtn_op_one).performClick();

		CompanyMainActivity company = App.next(edit);
		// The detail fills its name after it opens, so the lookups wait for it.
		App.waitFor(() -> "Acme".equals(Customers.text(company, R.id.tv_name)));
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		JSONObject saved = ServerData.get("companies", ci);
		// One string compares the owner (ui 2, lilei) and the five typed fields, which the server
		// stores as n, t, w, a and r.
		assertEquals("2 Acme 010-1234 acme.example Street 1 big one", saved.getLong("ui") + " " + saved.getString("n") + " "
				+ saved.getString("t") + " " + saved.getString("w") + " " + saved.getString("a") + " " + saved.getString("r"));
		// The local store holds the customer under the same remote id as the server.
		assertEquals("Acme", Customers.storedName(ci));

		App.back(company, list);
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> Customers.count(rows) == 1);
		assertEquals("Acme", Customers.title(rows, 1));
	}

	@Test
	public void aCustomerIsEditedAndAnotherDeletedAfterTheConfirmDialog() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		Customers.create(list, "Bolt", "021-1");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);

		// edit: the detail opens read-only, the edit button makes it editable, then saves
		company.findViewById(R.id.tv_name).performClick();
		CompanyEditActivity edit = App.next(company);
		assertEquals("010-1", Customers.text(edit, R.id.edit_phone));
		// The first press only makes the fields editable, so the phone can be changed before the
		// second press saves.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		((EditText) edit.findViewById(R.id.edit_phone)).setText("010-2");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		CompanyMainActivity edited = App.next(edit);
		App.waitFor(() -> "Acme".equals(Customers.text(edited, R.id.tv_name)));
		// Only the phone changed; the server record now holds the new one.
		assertEquals("010-2", ServerData.get("companies", ci).getString("t"));

		// delete
		edited.findViewById(R.id.tv_name).performClick();
		edit = App.next(edited);
		edit.findViewById(R.id.btn_del).performClick();
		// The delete button only asks first. Nothing is deleted until the dialog's positive button
		// is pressed.
		Customers.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// After a delete, the editor goes to a new list screen and not back to the detail.
		CompanyListActivity after = App.next(edit);
		ListView rows = after.findViewById(R.id.list_content);
		App.waitFor(() -> Customers.count(rows) == 1);
		assertEquals("Bolt", Customers.title(rows, 1));
		// The server record stays, with id 1, while records are put with id 0; the local store no
		// longer has the customer.
		assertEquals(1, ServerData.get("companies", ci).getInt("id"));
		assertNull(Customers.storedName(ci));
	}

	@Test
	public void afterTheEditorTurnsConfirmStillSavesTheNewCustomer() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		// The editor is rebuilt before anything is typed, so the save runs on the new instance.
		CompanyEditActivity edit = App.recreate(App.<CompanyEditActivity>next(list));
		((EditText) edit.findViewById(R.id.edit_name)).setText("Acme");
		edit.findViewById(R.id.ibtn_op_one).performClick();

		CompanyMainActivity company = App.next(edit);
		App.waitFor(() -> "Acme".equals(Customers.text(company, R.id.tv_name)));
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		assertEquals("Acme", ServerData.get("companies", ci).getString("n"));
	}
}
