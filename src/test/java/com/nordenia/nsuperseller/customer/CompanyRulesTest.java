/*
 * Checks the rules the customer screens enforce against the back end: a nameless customer is
 * refused before anything reaches the server, and with no network the list filters and the detail
 * are filled from the local store. An outdated token is renewed while the list's refresh still
 * completes, and a customer removed on the server can be neither saved nor deleted. Every test
 * starts from a fresh login through Customers and waits with App.waitFor for asynchronous work
 * before asserting.
 */
package com.nordenia.nsuperseller.customer;

import static com.nordenia.nsuperseller.customer.Customers.count;
import static com.nordenia.nsuperseller.customer.Customers.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyEditActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.to.LogTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class CompanyRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		// The name field is left empty and only the phone is typed, so the save must hit the
		// empty-name rule.
		CompanyEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_phone)).setText("010-1");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		assertEquals(edit.getString(R.string.company_name_empty), ShadowToast.getTextOfLatestToast());
		App.waitFor(() -> true);
		assertNull(shadowOf(edit).getNextStartedActivity());
		// The server's "companies" table stays empty, which shows the refusal happens before any
		// upload.
		assertEquals(0, ServerData.count("companies"));
	}

	@Test
	public void offlineTheListsAndTheDetailComeFromTheStore() throws Exception {
		// This customer of user 3 exists only on the server; the test expects it under the title
		// dialog's second choice.
		Customers.onServer(3, "Han's", "");
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		ListView logs = company.findViewById(R.id.list_logs);
		App.waitFor(() -> CompanyMainTest.count(logs) == 1);

		// The network is dropped only after the creation log has loaded, so everything shown from
		// here on must come from the local store.
		Customers.goOffline();
		App.back(company, list);
		ListView rows = list.findViewById(R.id.list_content);
		// With the title dialog's first choice, the list holds only the customer created here;
		// choice 1 then shows only the server customer, which must already be in the store.
		assertEquals(1, count(rows));
		assertEquals("Acme", title(rows, 1));
		list.findViewById(R.id.tv_title).performClick();
		// No view is passed; the position is what selects the choice.
		Customers.dialogList().performItemClick(null, 1, 1);
		assertEquals(1, count(rows));
		assertEquals("Han's", title(rows, 1));

		list.findViewById(R.id.tv_title).performClick();
		// The list is switched back to choice 0 before row 1 is opened, so row 1 is the customer
		// created here.
		Customers.dialogList().performItemClick(null, 0, 0);
		rows.performItemClick(null, 1, 0);
		CompanyMainActivity offline = App.next(list);
		assertEquals("Acme", Customers.text(offline, R.id.tv_name));
		ListView offlineLogs = offline.findViewById(R.id.list_logs);
		assertEquals(1, CompanyMainTest.count(offlineLogs));
		// Offline, the detail still lists the creation log with the same create type that it
		// showed online.
		assertEquals(10, ((LogTO) offlineLogs.getAdapter().getItem(1)).getCreateType());
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheCallGoesOn() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		ListView rows = list.findViewById(R.id.list_content);
		// lilei logs in on another device and adds a customer there
		ServerData.outdateToken(2);
		// The token held before the refresh is kept, to check afterwards that it was replaced.
		String outdated = Global.getToken();
		Customers.onServer(2, "Acme", "");
		// This pull is the request that meets the outdated token; the list must still fill with
		// the customer added on the server, so the request went through after the new login.
		App.pull(rows);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Acme", title(rows, 1));
		// The renewed token must match both Global's copy and the one under "prefer_token" in the
		// N_SUPEER_SELLER_SHARED preferences, which persist across restarts.
		assertEquals(Global.getToken(), list.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE)
				.getString("prefer_token", ""));
		assertNotEquals(outdated, Global.getToken());
	}

	@Test
	public void aCustomerDeletedMeanwhileCanNeitherBeSavedNorDeleted() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		// Tapping the name on the detail opens the editor for this customer.
		company.findViewById(R.id.tv_name).performClick();
		CompanyEditActivity edit = App.next(company);
		// deleted on another device
		ServerData.get("companies", ci).put("id", 1);

		// Save is pressed twice; the test then expects an alert with the not-found message and no
		// screen started.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The app shows this literal text for a customer that is missing or deleted.
		assertEquals("客户不存在或已被删除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(edit).getNextStartedActivity());

		// Deleting asks for confirmation first; confirming must end in a toast with the same
		// message, and again no screen opens.
		edit.findViewById(R.id.btn_del).performClick();
		Customers.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> "客户不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(edit).getNextStartedActivity());
	}
}
