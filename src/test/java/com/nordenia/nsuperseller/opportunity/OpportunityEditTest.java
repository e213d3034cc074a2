/*
 * Drives the opportunity screens under Robolectric against the fake back end that BackEndRule
 * provides, and checks each change both on screen and in the server records read through
 * ServerData. Each test logs in with Opportunities.openList, then walks from the list to the edit
 * form, the detail and back, using App.next to reach each started screen and App.waitFor for the
 * asynchronous loads. Server records are checked by their short keys: ui user, ci customer, t
 * name, em money, si status, r remark, and ed balance date in seconds. storedMoney reads the
 * device's own store through the content provider, to show that the local and server copies agree.
 */
package com.nordenia.nsuperseller.opportunity;

import static com.nordenia.nsuperseller.opportunity.Opportunities.count;
import static com.nordenia.nsuperseller.opportunity.Opportunities.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.OpportunityAddCompanyActivity;
import com.nordenia.nsuperseller.activity.OpportunityChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.OpportunityEditActivity;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class OpportunityEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aNewOpportunityOfACustomerAddedOnTheWayIsSavedAndListed() throws Exception {
		// The list stays open under the form; the test comes back to it at the end to see the
		// saved row.
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityEditActivity edit = Opportunities.add(list);
		// a new one starts in the first status of the base download
		assertEquals("初步接触", text(edit, R.id.tv_status));

		// lilei has no customer yet: he adds one on the way, and it comes back to the open form
		Opportunities.chooseCustomer(edit, "Acme");
		assertEquals("Acme", text(edit, R.id.tv_company));
		((EditText) edit.findViewById(R.id.edit_name)).setText("Pumps");
		((EditText) edit.findViewById(R.id.edit_money)).setText("12000");
		// Opens the status dialog. Its position 1 is the second status, saved below as si 2,
		// because dialog positions count from 0 and status ids from 1 in these tests.
		edit.findViewById(R.id.tv_status).performClick();
		Opportunities.dialogList().performItemClick(null, 1, 1);
		assertEquals("需求确认", text(edit, R.id.tv_status));
		// the balance date: the year wheel turned on by one
		edit.findViewById(R.id.tv_balance_date).performClick();
		// The date dialog shows asynchronously, so its wheel is looked up only once it is showing.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// One step on the year wheel moves the default date, today, a year ahead; the positive
		// button then writes it to the form.
		Opportunities.turn((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.year), 1);
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The expected value is today's month and day in the next year, at local midnight because
		// the three-argument constructor sets no time. It is formatted with the form's Chinese
		// year-month-day pattern.
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar date = new GregorianCalendar(today.get(GregorianCalendar.YEAR) + 1, today.get(GregorianCalendar.MONTH),
				today.get(GregorianCalendar.DAY_OF_MONTH));
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE).format(date.getTime()), text(edit, R.id.tv_balance_date));
		((EditText) edit.findViewById(R.id.edit_remark)).setText("two pumps");
		// In a new form this one click saves and opens the detail; in an existing one the same
		// button first makes the form editable.
		edit.findViewById(R.id.ibtn_op_one).performClick();

		// App.next returns the detail that the save started; its fields fill in asynchronously,
		// hence the wait on the name.
		OpportunityMainActivity opportunity = App.next(edit);
		App.waitFor(() -> "Pumps".equals(text(opportunity, R.id.tv_name)));
		assertEquals("Acme 需求确认", text(opportunity, R.id.tv_company_name) + " " + text(opportunity, R.id.tv_status));
		JSONObject saved = ServerData.get("opportunities", Opportunities.id(opportunity));
		JSONObject customer = ServerData.get("companies", saved.getLong("ci"));
		// Worked expectation, in order: user id 2, the customer's name from the companies record
		// linked through ci, the name, the money as a double (12000 becomes 12000.0), status id 2,
		// the remark, and the balance date in epoch seconds, which is milliseconds divided by
		// 1000.
		assertEquals("2 Acme Pumps 12000.0 2 two pumps " + date.getTimeInMillis() / 1000, saved.getLong("ui") + " "
				+ customer.getString("n") + " " + saved.getString("t") + " " + saved.getDouble("em") + " " + saved.getLong("si") + " "
				+ saved.getString("r") + " " + saved.getLong("ed"));

		// Going back to the open list makes it reload, so it now holds exactly the one new row,
		// read at position 1.
		App.back(opportunity, list);
		ListView rows = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Pumps", OpportunityListTest.name(rows, 1));
	}

	@Test
	public void anOpportunityIsEditedAndAnotherDeletedAfterTheConfirmDialog() throws Exception {
		// a customer of lilei's, made on his other device, comes to the store with the list's sync
		Opportunities.customerOnServer(2, "Acme");
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		// The last argument of create is the status position, 0 being the first. This first
		// opportunity stays behind so the list still has a row after the second one is deleted.
		Opportunities.create(list, "Acme", "Valves", "300", 0);
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		long oi = Opportunities.id(opportunity);

		// edit: it opens read-only, the edit button makes it editable, then it saves
		opportunity.findViewById(R.id.tv_name).performClick();
		OpportunityEditActivity edit = App.next(opportunity);
		// The form shows the stored money as a double, so 12000 reads back as 12000.0.
		assertEquals("Acme 12000.0", text(edit, R.id.tv_company) + " " + text(edit, R.id.edit_money));
		// An existing opportunity opens read-only. This first click only makes it editable; the
		// second one, after the change, saves.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		((EditText) edit.findViewById(R.id.edit_money)).setText("15000");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		OpportunityMainActivity edited = App.next(edit);
		App.waitFor(() -> "Pumps".equals(text(edited, R.id.tv_name)));
		assertEquals(15000.0, ServerData.get("opportunities", oi).getDouble("em"), 0);
		// The new money must reach the local store as well, not only the server.
		assertEquals(15000.0, storedMoney(oi), 0);

		// delete
		edited.findViewById(R.id.tv_name).performClick();
		edit = App.next(edited);
		// Delete asks for confirmation; only the dialog's positive button carries it out and
		// returns to the list.
		edit.findViewById(R.id.btn_del).performClick();
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		OpportunityListActivity after = App.next(edit);
		ListView rows = after.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Valves", OpportunityListTest.name(rows, 1));
		// The server keeps a deleted record and marks it with id 1, while the local row is
		// removed, so storedMoney finds nothing.
		assertEquals(1, ServerData.get("opportunities", oi).getInt("id"));
		assertNull(storedMoney(oi));
	}

	@Test
	public void aNewOpportunityIsSavedThoughEachScreenOnTheWayWasTurned() throws Exception {
		// App.recreate rebuilds each screen the way turning the device does. Every step below
		// therefore runs on a fresh instance that must have kept its state.
		OpportunityListActivity list = App.recreate(Opportunities.openList("lilei", "li123"));
		OpportunityEditActivity edit = App.recreate(Opportunities.add(list));
		edit.findViewById(R.id.tv_company).performClick();
		OpportunityChooseCompanyActivity choose = App.recreate(App.next(edit));
		choose.findViewById(R.id.ibtn_op).performClick();
		OpportunityAddCompanyActivity add = App.recreate(App.next(choose));
		((EditText) add.findViewById(R.id.edit_name)).setText("Acme");
		add.findViewById(R.id.btn_op).performClick();
		// The new customer is carried back past the chooser to the existing form, which must have
		// kept it through its own earlier recreation.
		App.nextToExisting(add, edit);
		assertEquals("Acme", text(edit, R.id.tv_company));
		((EditText) edit.findViewById(R.id.edit_name)).setText("Pumps");
		((EditText) edit.findViewById(R.id.edit_money)).setText("12000");
		edit.findViewById(R.id.tv_balance_date).performClick();
		// The positive button takes the dialog's default date unchanged.
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.ibtn_op_one).performClick();

		OpportunityMainActivity opportunity = App.next(edit);
		App.waitFor(() -> "Pumps".equals(text(opportunity, R.id.tv_name)));
		App.back(opportunity, list);
		ListView rows = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Pumps", OpportunityListTest.name(rows, 1));
		// the turned list's title still offers the scopes
		list.findViewById(R.id.tv_title).performClick();
		assertEquals(2, Opportunities.dialogList().getCount());
	}

	/** The opportunity's money in the local store; null when it has none. */
	static Double storedMoney(long oi) {
		// Looks the row up by the server's id. The money is read from the first match, and a
		// missing row gives null rather than 0.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
				new String[] { "COL_MONEY" }, "COL_REMOTE_ID=?", new String[] { String.valueOf(oi) }, null);
		Double money = cursor.moveToFirst() ? cursor.getDouble(0) : null;
		cursor.close();
		return money;
	}
}
