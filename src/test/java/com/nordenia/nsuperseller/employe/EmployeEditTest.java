/*
 * Walks the contact edit form through create, read-only view, edit and delete. It also covers
 * choosing a customer, and adding one from the chooser while the form waits. The screens are
 * chained: the list's add button opens the form, and the form's customer field opens the chooser.
 * The chooser's add button opens the new-customer form, which returns its result to the waiting
 * contact form. Every save is checked twice, on the screens and in the records ServerData holds.
 * The last test recreates each screen right after it opens.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static com.nordenia.nsuperseller.employe.Employes.text;
import static com.nordenia.nsuperseller.employe.Employes.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EmployeAddCompanyActivity;
import com.nordenia.nsuperseller.activity.EmployeChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.EmployeEditActivity;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class EmployeEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void createWithANewCustomerOnTheWayThenReadOnlyAndEdit() throws Exception {
		EmployeListActivity list = Employes.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		EmployeEditActivity edit = App.next(list);
		// A form opened from the list's add button carries the create title.
		assertEquals(edit.getString(R.string.create_employe), text(edit, R.id.tv_title));

		// no customer yet: the chooser's add button makes one, and the form gets it back
		edit.findViewById(R.id.tv_company).performClick();
		EmployeChooseCompanyActivity choose = App.next(edit);
		choose.findViewById(R.id.ibtn_op).performClick();
		EmployeAddCompanyActivity addCompany = App.next(choose);
		// The chooser finishes as soon as the new-customer form opens. The saved customer
		// therefore goes back to the waiting contact form, which nextToExisting reaches.
		assertTrue(choose.isFinishing());
		((EditText) addCompany.findViewById(R.id.edit_name)).setText("Acme");
		addCompany.findViewById(R.id.btn_op).performClick();
		App.nextToExisting(addCompany, edit);
		assertTrue(addCompany.isFinishing());
		assertEquals("Acme", text(edit, R.id.tv_company));

		((EditText) edit.findViewById(R.id.edit_name)).setText("Anna");
		((EditText) edit.findViewById(R.id.edit_mobile_one)).setText("13900000001");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		EmployeMainActivity employe = App.next(edit);
		// The contact screen fills in after it opens, so the name is waited for before the
		// customer is checked.
		App.waitFor(() -> "Anna".equals(text(employe, R.id.tv_name)));
		assertEquals("Acme", text(employe, R.id.tv_company_name));
		// The server id comes from the intent extra; a missing extra gives 0.
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		JSONObject saved = ServerData.get("employes", ei);
		// The record must belong to owner 2, the same owner that EmployeListTest uses for the
		// logged-in account's own contacts. It must link through ci to a companies record named
		// Acme.
		assertEquals(2, saved.getLong("ui"));
		assertEquals("Acme", ServerData.get("companies", saved.getLong("ci")).getString("n"));
		assertEquals("13900000001", saved.getString("m1"));

		// the name opens the saved contact read-only, with the edit button; edited and saved again
		employe.findViewById(R.id.tv_name).performClick();
		EmployeEditActivity shown = App.next(employe);
		assertEquals(shown.getString(R.string.employe_detail), text(shown, R.id.tv_title));
		EditText name = shown.findViewById(R.id.edit_name);
		// Opened from the name, the form is read-only: the name field is not focusable. The first
		// op click makes it editable, and the second saves.
		assertFalse(name.isFocusable());
		assertEquals("13900000001", text(shown, R.id.edit_mobile_one));
		shown.findViewById(R.id.ibtn_op_one).performClick();
		assertTrue(name.isFocusable());
		name.setText("Anna Li");
		shown.findViewById(R.id.ibtn_op_one).performClick();
		EmployeMainActivity edited = App.next(shown);
		App.waitFor(() -> "Anna Li".equals(text(edited, R.id.tv_name)));
		assertEquals("Anna Li", ServerData.get("employes", ei).getString("n"));
		// Saving an edit updates the record instead of adding one, so the server still holds a
		// single contact.
		assertEquals(1, ServerData.count("employes"));
	}

	@Test
	public void createWithAChosenCustomerThenDelete() throws Exception {
		long ci = Employes.customerOnServer(2, "Acme");
		Employes.onServer(2, ci, "Ann", "");
		EmployeListActivity list = Employes.openList("lilei", "li123");
		// the customer chosen first
		EmployeMainActivity employe = Employes.create(list, "Bob", "", "", "");
		assertEquals("Acme", text(employe, R.id.tv_company_name));
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		App.back(employe, list);
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 2);
		// The new contact must follow the existing Ann, at position 2.
		assertEquals("Bob", title(rows, 2));

		// delete: the confirmation, then the list again, without the contact
		rows.performItemClick(null, 2, 0);
		EmployeMainActivity opened = App.next(list);
		App.waitFor(() -> "Bob".equals(text(opened, R.id.tv_name)));
		opened.findViewById(R.id.tv_name).performClick();
		EmployeEditActivity shown = App.next(opened);
		shown.findViewById(R.id.btn_del).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
		Intent back = shadowOf(shown).getNextStartedActivity();
		// Confirming the delete starts the EMPLOYE.LIST action and finishes the form.
		assertEquals("com.nordenia.nsuperseller.EMPLOYE.LIST", back.getAction());
		assertTrue(shown.isFinishing());
		// The record stays on the server, with its id field now 1.
		assertEquals(1, ServerData.get("employes", ei).getInt("id"));
		App.back(shown, list);
		App.waitFor(() -> count(rows) == 1);
		// Back on the list, only Ann is left, at position 1.
		assertEquals("Ann", title(rows, 1));
	}

	@Test
	public void afterTheScreensTurnTheFormItsCustomerChooserAndTheNewCustomerFormStillWork() throws Exception {
		Employes.customerOnServer(2, "Acme");
		EmployeListActivity list = Employes.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		// Each screen is recreated right after it opens, so every later step runs on a rebuilt
		// instance.
		EmployeEditActivity edit = App.recreate(App.<EmployeEditActivity>next(list));

		// the chooser, turned, still lists the customers and its add button opens the new customer form
		edit.findViewById(R.id.tv_company).performClick();
		EmployeChooseCompanyActivity choose = App.recreate(App.<EmployeChooseCompanyActivity>next(edit));
		ListView customers = choose.findViewById(R.id.list_content);
		// The one customer put on the server must be listed by the recreated chooser.
		assertEquals(1, count(customers));
		assertEquals("Acme", title(customers, 1));
		choose.findViewById(R.id.ibtn_op).performClick();
		EmployeAddCompanyActivity addCompany = App.recreate(App.<EmployeAddCompanyActivity>next(choose));

		// the turned form saves the customer, and the turned contact form saves the contact
		((EditText) addCompany.findViewById(R.id.edit_name)).setText("Bolt");
		addCompany.findViewById(R.id.btn_op).performClick();
		App.nextToExisting(addCompany, edit);
		assertEquals("Bolt", text(edit, R.id.tv_company));
		((EditText) edit.findViewById(R.id.edit_name)).setText("Anna");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		EmployeMainActivity employe = App.next(edit);
		App.waitFor(() -> "Anna".equals(text(employe, R.id.tv_name)));
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		// The customer made from the turned forms must be the one the saved contact links to on
		// the server.
		assertEquals("Bolt", ServerData.get("companies", ServerData.get("employes", ei).getLong("ci")).getString("n"));
	}
}
