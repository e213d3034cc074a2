/*
 * Tests of importing the phone's contacts into a customer's contacts. PhoneContacts.install
 * registers the in-memory phone book before the app can read it. Each test then fills it, seeds
 * Acme on the server and opens Acme's contacts. It opens the phone-contacts import from the add
 * popup, ticks rows, confirms, and counts the contacts on the server.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static com.nordenia.nsuperseller.employe.Employes.title;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyExistEmployeActivity;
import com.nordenia.nsuperseller.activity.SysContactActivity;
import com.nordenia.nsuperseller.to.CallableTitleTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

/** The customer is put on the server: its screens are tested in customer/. */
@RunWith(RobolectricTestRunner.class)
public class SysContactTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void thePhonesContactsTickedAreSavedAsTheCustomersWithTheirNumbers() throws Exception {
		PhoneContacts phone = PhoneContacts.install();
		phone.add("Zhao Li", "zhao li", "+86 139-0000-0001", "010-8888");
		phone.add("Qian Wu", "qian wu", "13900000002", "13900000003");
		// A contact with no number still appears in the list.
		phone.add("Sun Yi", "sun yi");
		Employes.customerOnServer(2, "Acme");

		CompanyExistEmployeActivity employes = Employes.openCustomerContacts("lilei", "li123", "Acme", 0);
		Employes.popup(employes, R.id.btn_contact);
		SysContactActivity sys = App.next(employes);
		ListView rows = sys.findViewById(R.id.list_content);
		assertEquals(3, count(rows));
		// The list follows the sort key (qian wu, sun yi, zhao li), so Qian Wu is row 1 and Zhao
		// Li row 3.
		assertEquals("Qian Wu", title(rows, 1));
		assertEquals("Zhao Li", title(rows, 3));

		rows.performItemClick(null, 1, 0);
		// Ticking rows 1 and 3 leaves Sun Yi out, so two contacts reach the server.
		rows.performItemClick(null, 3, 0);
		sys.findViewById(R.id.btn_op).performClick();
		App.waitFor(sys::isFinishing);
		assertEquals(2, ServerData.count("employes"));

		// the customer's contacts: the phone's numbers sorted into the mobiles and the phone
		App.back(sys, employes);
		ListView contacts = employes.findViewById(R.id.list_content);
		App.waitFor(() -> count(contacts) == 2);
		// Both of Qian Wu's numbers go to the two mobiles, and num stays empty, which leaves a
		// trailing space.
		assertEquals("Qian Wu 13900000002 13900000003 ", numbers(contacts, 1));
		// +86 139-0000-0001 is stored as 13900000001 in the first mobile, the second mobile stays
		// empty (two spaces), and 010-8888 becomes 0108888 in num.
		assertEquals("Zhao Li 13900000001  0108888", numbers(contacts, 2));
	}

	@Test
	public void aTurnedScreenStillSavesTheTickedContacts() throws Exception {
		PhoneContacts phone = PhoneContacts.install();
		phone.add("Zhao Li", "zhao li", "13900000001");
		Employes.customerOnServer(2, "Acme");

		CompanyExistEmployeActivity employes = Employes.openCustomerContacts("lilei", "li123", "Acme", 0);
		Employes.popup(employes, R.id.btn_contact);
		// The import screen is recreated before its list is used, so ticking and confirming run on
		// the rebuilt activity.
		SysContactActivity sys = App.recreate(App.next(employes));
		ListView rows = sys.findViewById(R.id.list_content);
		assertEquals(1, count(rows));
		rows.performItemClick(null, 1, 0);
		sys.findViewById(R.id.btn_op).performClick();
		App.waitFor(sys::isFinishing);
		assertEquals(1, ServerData.count("employes"));
	}

	private static String numbers(ListView rows, int position) {
		CallableTitleTO to = (CallableTitleTO) rows.getAdapter().getItem(position);
		// Joins the name, both mobiles and num with single spaces, so an empty field shows as two
		// spaces in a row.
		return to.getTitleName() + " " + to.getMobileOne() + " " + to.getMobileTwo() + " " + to.getNum();
	}
}
