/*
 * Helpers that walk the app's contact screens for the tests of this package, and seed the server
 * as another device would. openList and openCustomerContacts start from App.login and follow the
 * main screen's grid buttons, waiting for each list to fill, so the caller gets a screen ready to
 * use. The list helpers treat position 0 as the refresh header: count subtracts header views, and
 * title takes 1 as the first row. Seeding writes JSON records into ServerData and returns the id
 * the record was stored under.
 */
package com.nordenia.nsuperseller.employe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyExistEmployeActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.EmployeChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.EmployeEditActivity;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.TitleTO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

/** Drives the contact screens for the tests of this package. */
final class Employes {

	private Employes() {
	}

	/** From the app's start, logs the user in and opens the contact list from the main screen's grid. */
	static EmployeListActivity openList(String username, String password) {
		MainActivity main = App.login(username, password);
		// btn_three on the main screen opens the contact list; App.next returns the activity that
		// the click started.
		main.findViewById(R.id.btn_three).performClick();
		return App.next(main);
	}

	/**
	 * From the app's start, logs the user in and opens the contacts of the customer, the only one
	 * in the customer list (the customers' screens), once they show.
	 */
	static CompanyExistEmployeActivity openCustomerContacts(String username, String password, String customer, int contacts) {
		MainActivity main = App.login(username, password);
		// btn_two on the main screen opens the customer list.
		main.findViewById(R.id.btn_two).performClick();
		CompanyListActivity companies = App.next(main);
		ListView companyRows = companies.findViewById(R.id.list_content);
		// The list must show exactly one customer, so the first row below the header is the
		// customer meant.
		App.waitFor(() -> count(companyRows) == 1);
		companyRows.performItemClick(null, 1, 0);
		CompanyMainActivity company = App.next(companies);
		// Waits until the detail screen shows the expected name, which proves the right customer
		// opened.
		App.waitFor(() -> customer.equals(text(company, R.id.tv_name)));
		company.findViewById(R.id.frame_employe).performClick();
		CompanyExistEmployeActivity employes = App.next(company);
		// contacts is the number of rows the customer's contact list must reach before the screen
		// is returned, for example 0 for a customer with none.
		App.waitFor(() -> count(employes.findViewById(R.id.list_content)) == contacts);
		return employes;
	}

	/** Presses a button of the add popup that the screen's title bar opens. */
	static void popup(Activity screen, int id) {
		screen.findViewById(R.id.ibtn_op_one).performClick();
		// The popup is the latest one Robolectric saw; the assertion fails the test if the title
		// button did not show it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
	}

	/**
	 * Creates a contact with the list's add button, of the customer that the chooser lists first:
	 * its detail screen, once shown.
	 */
	static EmployeMainActivity create(EmployeListActivity list, String name, String num, String mobileOne, String mobileTwo) {
		list.findViewById(R.id.ibtn_op).performClick();
		EmployeEditActivity edit = App.next(list);
		// The customer is chosen before the fields are filled: the chooser opens over the edit
		// screen, and its first row is taken.
		edit.findViewById(R.id.tv_company).performClick();
		EmployeChooseCompanyActivity choose = App.next(edit);
		((ListView) choose.findViewById(R.id.list_content)).performItemClick(null, 1, 0);
		// nextToExisting brings the edit screen back to the front once the chooser is done, before
		// its fields are set.
		App.nextToExisting(choose, edit);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		((EditText) edit.findViewById(R.id.edit_num)).setText(num);
		((EditText) edit.findViewById(R.id.edit_mobile_one)).setText(mobileOne);
		((EditText) edit.findViewById(R.id.edit_mobile_two)).setText(mobileTwo);
		// ibtn_op_one saves; the detail screen that opens must then show the name before it is
		// returned.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		EmployeMainActivity employe = App.next(edit);
		App.waitFor(() -> name.equals(text(employe, R.id.tv_name)));
		return employe;
	}

	/** Puts a contact of the user ui (of the customer ci, 0 none) on the server, as another device would. */
	static long onServer(long ui, long ci, String name, String mobile) throws Exception {
		// The contact record has id 0, empty text fields apart from the given mobile, and py set
		// to the name in lower case, so "Free a" gets "free a"; the ei of the stored record is
		// returned.
		return ServerData.put("employes", "ei", new JSONObject().put("ui", ui).put("ci", ci).put("n", name)
				.put("py", name.toLowerCase()).put("t", "").put("m1", mobile).put("m2", "").put("b", "").put("r", "")
				.put("id", 0)).getLong("ei");
	}

	/** Puts a customer of the user ui on the server; its screens are tested in customer/. */
	static long customerOnServer(long ui, String name) throws Exception {
		// The customer record has the same shape: id 0 and py set to the lower-case name, so
		// "Acme" gets "acme"; the ci of the stored record is returned.
		return ServerData.put("companies", "ci", new JSONObject().put("ui", ui).put("n", name).put("py", name.toLowerCase())
				.put("t", "").put("a", "").put("w", "").put("r", "").put("l", "").put("id", 0)).getLong("ci");
	}

	/** The rows of a list below its refresh header. */
	static int count(ListView rows) {
		// For example, an adapter of 17 items under one header view gives 16 rows.
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount();
	}

	/** The title of the row at a list position (1 the first row below the header). */
	static String title(ListView rows, int position) {
		// Every row must hold a TitleTO, or the cast throws.
		return ((TitleTO) rows.getAdapter().getItem(position)).getTitleName();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list of the dialog shown last, once it shows. */
	static ListView dialogList() {
		// Waits until the dialog exists and shows before reading its list, since the click that
		// opens it may not have shown it yet.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** The device loses its network. */
	static void goOffline() {
		// A null active network makes the device offline for the rest of the test; nothing here
		// restores it.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}
}
