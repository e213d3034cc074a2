/*
 * Checks the customer detail's contacts and opportunities screens. Each test creates a customer
 * through the list, puts contacts and opportunities for it directly on the server with
 * putContactsAndOpportunities, then opens the screens from the detail's frames. Online, contacts
 * come from the server 16 at a time, the next page on scrolling. Offline, once the list's sync has
 * stored them, they come from the store all at once, and a letter sidebar jumps to an initial.
 * Online, the sidebar shows only after more than 20 contacts are loaded.
 */
package com.nordenia.nsuperseller.customer;

import static com.nordenia.nsuperseller.customer.Customers.count;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyExistEmployeActivity;
import com.nordenia.nsuperseller.activity.CompanyExistOpportunityActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.CallableTitleTO;
import com.nordenia.nsuperseller.to.OpportunityTO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

/**
 * The customer's contacts and opportunities. Their own screens are tested in employe/ and
 * opportunity/, so the tests put them on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyExistTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void onlineTheContactsAndOpportunitiesArePagedFromTheServer() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		// 20 contacts: a first page of 16, then the remaining 4.
		putContactsAndOpportunities(ci, 20);

		company.findViewById(R.id.frame_employe).performClick();
		CompanyExistEmployeActivity employes = App.next(company);
		ListView rows = employes.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 16);
		// Selecting position 16, past the first page's rows, loads the next page.
		rows.setSelection(16);
		App.waitFor(() -> count(rows) == 20);

		company.findViewById(R.id.frame_opportunity).performClick();
		CompanyExistOpportunityActivity opportunities = App.next(company);
		ListView opportunityRows = opportunities.findViewById(R.id.list_content);
		// Only two opportunities, so one page holds them.
		App.waitFor(() -> count(opportunityRows) == 2);
	}

	@Test
	public void offlineTheyComeFromTheStoreWithTheLetterSidebar() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		putContactsAndOpportunities(ci, 22);
		// the list's sync brings them to the store
		App.back(company, list);
		ListView companies = list.findViewById(R.id.list_content);
		App.waitFor(() -> count(companies) == 1);
		// The detail is reopened only after the store holds all 22 contacts, since offline reads
		// come from there.
		App.waitFor(() -> Customers.stored(NSuperSellerProvider.EMPLOYE_CONTENT_URI) == 22);

		// From here on, every screen reads from the store.
		Customers.goOffline();
		companies.performItemClick(null, 1, 0);
		company = App.next(list);
		company.findViewById(R.id.frame_employe).performClick();
		CompanyExistEmployeActivity employes = App.next(company);
		ListView rows = employes.findViewById(R.id.list_content);
		// Offline, all 22 rows come at once with no paging, and position 1 is the first contact,
		// "a contact".
		assertEquals(22, count(rows));
		assertEquals("a contact", ((CallableTitleTO) rows.getAdapter().getItem(1)).getTitleName());
		View letters = employes.findViewById(R.id.linear_letter);
		assertEquals(View.VISIBLE, letters.getVisibility());
		// touching h jumps to the contacts starting with h
		float y = (letters.getHeight() - 12) / 27 * 8 + 1;
		long time = SystemClock.uptimeMillis();
		// The overlay letter is checked between the down and up events, while the finger is still
		// on the sidebar.
		letters.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("h", Customers.text(employes, R.id.tv_overlay));
		letters.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 5, y, 0));
		App.waitFor(() -> rows.getFirstVisiblePosition() == 7);

		company.findViewById(R.id.frame_opportunity).performClick();
		CompanyExistOpportunityActivity opportunities = App.next(company);
		ListView opportunityRows = opportunities.findViewById(R.id.list_content);
		assertEquals(2, count(opportunityRows));
		assertEquals("Deal 1", ((OpportunityTO) opportunityRows.getAdapter().getItem(1)).getName());
	}

	@Test
	public void onlineTheLetterSidebarShowsOnceMoreThan20ContactsAreLoaded() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		putContactsAndOpportunities(company.getIntent().getLongExtra("extra_company_remote_id", 0), 22);

		company.findViewById(R.id.frame_employe).performClick();
		CompanyExistEmployeActivity employes = App.next(company);
		ListView rows = employes.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 16);
		// With 16 loaded, the sidebar stays hidden. It shows below only once all 22, more than 20,
		// have come in.
		assertEquals(View.GONE, employes.findViewById(R.id.linear_letter).getVisibility());
		rows.setSelection(16);
		App.waitFor(() -> count(rows) == 22);
		assertEquals(View.VISIBLE, employes.findViewById(R.id.linear_letter).getVisibility());
	}

	@Test
	public void afterTheyTurnTheContactsAndOpportunitiesStillLoadAndOpen() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1");
		putContactsAndOpportunities(company.getIntent().getLongExtra("extra_company_remote_id", 0), 2);

		company.findViewById(R.id.frame_employe).performClick();
		// Both screens are rebuilt before their rows load, so loading and the row click are tested
		// on the new instance.
		CompanyExistEmployeActivity employes = App.recreate(App.<CompanyExistEmployeActivity>next(company));
		ListView rows = employes.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 2);
		rows.performItemClick(null, 1, 0);
		// The click's intent is read from the shadow rather than followed; only its action is
		// checked.
		assertEquals("com.nordenia.nsuperseller.EMPLOYE.MAIN", shadowOf(employes).getNextStartedActivity().getAction());

		company.findViewById(R.id.frame_opportunity).performClick();
		CompanyExistOpportunityActivity opportunities = App.recreate(App.<CompanyExistOpportunityActivity>next(company));
		ListView opportunityRows = opportunities.findViewById(R.id.list_content);
		App.waitFor(() -> count(opportunityRows) == 2);
		opportunityRows.performItemClick(null, 1, 0);
		assertEquals("com.nordenia.nsuperseller.OPPORTUNITY.MAIN", shadowOf(opportunities).getNextStartedActivity().getAction());
	}

	/** Contacts "a contact", "b contact" ... and the opportunities "Deal 1" and "Deal 2" of the customer, lilei's. */
	static void putContactsAndOpportunities(long ci, int contacts) throws Exception {
		for (int i = 0; i < contacts; i++) {
			// 'a' + i gives the initials a, b, c and so on, 22 contacts reaching v. The name is
			// also used as py, so sorting and the sidebar go by these letters.
			String name = (char) ('a' + i) + " contact";
			// m1 appends i to a fixed prefix: i = 5 gives 13900000005, and i = 12 gives one digit
			// more.
			ServerData.put("employes", "ei", new JSONObject().put("ui", 2).put("ci", ci).put("n", name).put("py", name)
					.put("m1", "1390000000" + i).put("id", 0));
		}
		for (int i = 1; i <= 2; i++) {
			// Two opportunities, "Deal 1" and "Deal 2", with em 1000.0 and 2000.0.
			ServerData.put("opportunities", "oi", new JSONObject().put("ui", 2).put("ci", ci).put("si", 1).put("t", "Deal " + i)
					.put("em", 1000.0 * i).put("r", "").put("ed", 0).put("id", 0));
		}
	}
}
