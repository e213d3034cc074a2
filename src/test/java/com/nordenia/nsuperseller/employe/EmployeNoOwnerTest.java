/*
 * Robolectric tests of the screen that moves contacts with no customer into a customer's contact
 * list. Each test seeds the server through Employes and logs in as lilei. It reaches Acme's
 * contacts and opens the import from the add popup. Then it ticks rows, confirms, and reads the
 * server records to see which contacts took Acme's id. The second test also checks that a reload
 * on resume or on a pull replaces the list rather than adding rows to it.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static com.nordenia.nsuperseller.employe.Employes.title;
import static org.junit.Assert.assertEquals;

import android.app.Instrumentation;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyExistEmployeActivity;
import com.nordenia.nsuperseller.activity.EmployeNoOwnerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

/**
 * The customer is put on the server (its screens are tested in customer/), and so are the contacts with no
 * customer: the app makes none (a contact is saved with its customer).
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeNoOwnerTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aCustomerTakesTickedContactsOfNoCustomerFromAPagedList() throws Exception {
		// Ann already belongs to Acme, so Acme's contacts open with one row (the last argument
		// below), and the free list must leave her out.
		long ci = Employes.customerOnServer(2, "Acme");
		Employes.onServer(2, ci, "Ann", "");
		// Eighteen free contacts are two more than a page of 16, so all of them show only once the
		// second page is fetched.
		long[] free = new long[18];
		for (int i = 0; i < free.length; i++) {
			free[i] = Employes.onServer(2, 0, "Free " + (char) ('a' + i), "");
		}
		// A free contact of another user: the import must not count it, so the total is 18 rows,
		// not 19.
		Employes.onServer(3, 0, "Han's", "");

		CompanyExistEmployeActivity employes = Employes.openCustomerContacts("lilei", "li123", "Acme", 1);
		ListView rows = employes.findViewById(R.id.list_content);

		// the add popup's import of existing contacts: lilei's of no customer, a page of 16, then the rest
		Employes.popup(employes, R.id.btn_import);
		EmployeNoOwnerActivity noOwner = App.next(employes);
		ListView freeRows = noOwner.findViewById(R.id.list_content);
		// Positions start at 1 because position 0 is the refresh header, which count subtracts.
		App.waitFor(() -> count(freeRows) == 16);
		assertEquals("Free a", title(freeRows, 1));
		// Selecting position 16 scrolls to the end of the first page, which must bring the next
		// page: 16 + 2 = 18 rows.
		freeRows.setSelection(16);
		App.waitFor(() -> count(freeRows) == 18);

		// two ticked join the customer
		freeRows.performItemClick(null, 1, 0);
		// Position 18 is the last row, free[17], one that came with the second page.
		freeRows.performItemClick(null, 18, 0);
		noOwner.findViewById(R.id.btn_op).performClick();
		App.waitFor(noOwner::isFinishing);
		// Ticked rows 1 and 18 are free[0] and free[17]; free[1] was not ticked and keeps ci 0.
		assertEquals(ci, ServerData.get("employes", free[0]).getLong("ci"));
		assertEquals(ci, ServerData.get("employes", free[17]).getLong("ci"));
		assertEquals(0, ServerData.get("employes", free[1]).getLong("ci"));
		App.back(noOwner, employes);
		// Back on Acme's contacts: Ann plus the two that joined make 3 rows.
		App.waitFor(() -> count(rows) == 3);
	}

	@Test
	public void theListOfContactsOfNoCustomerIsShownOnceAfterATurnAReturnAndAPull() throws Exception {
		long ci = Employes.customerOnServer(2, "Acme");
		long free = Employes.onServer(2, 0, "Free a", "");
		Employes.onServer(2, 0, "Free b", "");
		CompanyExistEmployeActivity employes = Employes.openCustomerContacts("lilei", "li123", "Acme", 0);
		Employes.popup(employes, R.id.btn_import);
		// The import screen is recreated before its list is used, so the loading, the reloads and
		// the confirm all run on the rebuilt activity.
		EmployeNoOwnerActivity noOwner = App.recreate(App.<EmployeNoOwnerActivity>next(employes));
		ListView freeRows = noOwner.findViewById(R.id.list_content);
		// Waiting for at least 2 and then asserting exactly 2 catches a load that ran twice and
		// showed rows double.
		App.waitFor(() -> count(freeRows) >= 2);
		assertEquals(2, count(freeRows));

		// back on the screen (a call came in) and a pull: each loads the list again, no row twice
		Employes.onServer(2, 0, "Free c", "");
		// Pausing and then resuming mimics leaving the screen for a moment; the resume must reload
		// and show Free c, seeded in between.
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(noOwner);
		instrumentation.callActivityOnResume(noOwner);
		App.waitFor(() -> count(freeRows) >= 3);
		assertEquals(3, count(freeRows));
		Employes.onServer(2, 0, "Free d", "");
		App.pull(freeRows);
		App.waitFor(() -> count(freeRows) >= 4);
		assertEquals(4, count(freeRows));
		assertEquals("Free d", title(freeRows, 4));

		// the turned screen's confirm takes the ticked contact
		freeRows.performItemClick(null, 1, 0);
		noOwner.findViewById(R.id.btn_op).performClick();
		App.waitFor(noOwner::isFinishing);
		// Row 1 is Free a, the contact whose id free holds.
		assertEquals(ci, ServerData.get("employes", free).getLong("ci"));
	}
}
