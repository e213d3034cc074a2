/*
 * Checks that contacts can be linked to an opportunity and unlinked, on the server and in the
 * local store. Each test puts customers and contacts on the server for user 2 and logs in through
 * the screens. It then creates, or syncs, one opportunity and opens its contacts screen. The
 * contacts are imported through that screen's add popup, which opens either the customer's contact
 * chooser or, for an opportunity without a customer, the list of contacts that belong to no
 * customer. The results are read back from the opportunity's "_ei" array on the server.
 */
package com.nordenia.nsuperseller.opportunity;

import static com.nordenia.nsuperseller.opportunity.Opportunities.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EmployeNoOwnerActivity;
import com.nordenia.nsuperseller.activity.OpportunityChooseEmployeActivity;
import com.nordenia.nsuperseller.activity.OpportunityExistEmployeActivity;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.TitleTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ServerData;

/**
 * The customers and contacts are put on the server (their screens are tested in customer/ and employe/) and come to
 * the store with the opportunity list's sync; the opportunities are the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class OpportunityContactsTest {

	/**
	 * The replacement back end that the app's calls reach during each test.
	 */
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void itsCustomersContactsAreTickedInTheChooserLinkedAndSyncedToTheStore() throws Exception {
		// All data belongs to user 2, the id the logged-in account must have for the screens to
		// list it.
		long ci = Opportunities.customerOnServer(2, "Acme");
		long ann = Opportunities.contactOnServer(2, ci, "Ann");
		Opportunities.contactOnServer(2, ci, "Bob");
		Opportunities.contactOnServer(2, 0, "Free");
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		long oi = Opportunities.id(opportunity);

		// the contacts screen's add popup: import the customer's contacts (not the one of no customer)
		OpportunityExistEmployeActivity contacts = openContacts(opportunity);
		popup(contacts, R.id.btn_import);
		OpportunityChooseEmployeActivity choose = App.next(contacts);
		ListView rows = choose.findViewById(R.id.list_content);
		// Only the customer's two contacts are offered. The one with customer 0 is left out, and
		// item 0 is the list's header.
		assertEquals(2, count(rows));
		assertEquals("Ann", ((TitleTO) rows.getAdapter().getItem(1)).getTitleName());
		rows.performItemClick(null, 1, 0);
		choose.findViewById(R.id.ibtn_op).performClick();
		App.waitFor(choose::isFinishing);
		// The server's "_ei" array holds exactly the ticked contact's id, e.g. "[" + ann + "]".
		assertEquals("[" + ann + "]", Opportunities.saved(oi).getJSONArray("_ei").toString());

		// back in the list, its sync brings the link; offline the contacts screen shows it from the store
		App.back(choose, contacts);
		App.back(contacts, opportunity);
		App.back(opportunity, list);
		ListView opportunities = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		// Both waits are needed: the list shows the opportunity, and the sync has stored one link
		// row, before the network is cut.
		App.waitFor(() -> count(opportunities) == 1
				&& Opportunities.stored(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI) == 1);
		Opportunities.goOffline();
		opportunities.performItemClick(null, 1, 0);
		// Offline, the contacts screen can only show the link from the local store.
		ListView linked = openContacts(App.next(list)).findViewById(R.id.list_content);
		assertEquals(1, count(linked));
		assertEquals("Ann", ((TitleTO) linked.getAdapter().getItem(1)).getTitleName());
	}

	@Test
	public void onlineTheLinkedContactsAreListedAndOneIsUnlinked() throws Exception {
		long ci = Opportunities.customerOnServer(2, "Acme");
		Opportunities.contactOnServer(2, ci, "Ann");
		long bob = Opportunities.contactOnServer(2, ci, "Bob");
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		long oi = Opportunities.id(opportunity);
		OpportunityExistEmployeActivity contacts = openContacts(opportunity);
		popup(contacts, R.id.btn_import);
		OpportunityChooseEmployeActivity choose = App.next(contacts);
		ListView choices = choose.findViewById(R.id.list_content);
		choices.performItemClick(null, 1, 0);
		// Positions 1 and 2 tick both of the customer's contacts.
		choices.performItemClick(null, 2, 0);
		choose.findViewById(R.id.ibtn_op).performClick();
		App.waitFor(choose::isFinishing);
		App.back(choose, contacts);
		ListView rows = contacts.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 2);

		// a long press on Ann unlinks her after the confirm dialog
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
		// The unlink happens only after the confirm dialog's positive button is pressed.
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Bob", ((TitleTO) rows.getAdapter().getItem(1)).getTitleName());
		// Only Bob is left in the server's "_ei" array.
		assertEquals("[" + bob + "]", Opportunities.saved(oi).getJSONArray("_ei").toString());
	}

	@Test
	public void anOpportunityOfNoCustomerTakesTickedContactsOfNoCustomer() throws Exception {
		// older data: an opportunity of no customer (the app's form asks for one)
		long oi = Opportunities.onServer(2, 0, "Loose", 100);
		long free = Opportunities.contactOnServer(2, 0, "Free");
		Opportunities.contactOnServer(2, Opportunities.customerOnServer(2, "Acme"), "Ann");
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		ListView opportunities = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		// The opportunity written straight to the server arrives through the list's sync before it
		// is opened.
		App.waitFor(() -> count(opportunities) == 1);
		opportunities.performItemClick(null, 1, 0);
		OpportunityExistEmployeActivity contacts = openContacts(App.next(list));

		popup(contacts, R.id.btn_import);
		// With no customer, the import opens the list of contacts without a customer rather than
		// the customer's contact chooser.
		EmployeNoOwnerActivity noOwner = App.next(contacts);
		ListView rows = noOwner.findViewById(R.id.list_content);
		// Only "Free" is listed, because the other contact belongs to a customer.
		App.waitFor(() -> count(rows) == 1);
		rows.performItemClick(null, 1, 0);
		noOwner.findViewById(R.id.btn_op).performClick();
		App.waitFor(noOwner::isFinishing);
		assertEquals("[" + free + "]", ServerData.get("opportunities", oi).getJSONArray("_ei").toString());
	}

	@Test
	public void theTurnedContactsScreenAndChooserLinkAndUnlinkAContact() throws Exception {
		long ci = Opportunities.customerOnServer(2, "Acme");
		long ann = Opportunities.contactOnServer(2, ci, "Ann");
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		long oi = Opportunities.id(opportunity);
		// Both screens are recreated as a turn would do, so linking and unlinking must work with
		// their restored state.
		OpportunityExistEmployeActivity contacts = App.recreate(openContacts(opportunity));
		popup(contacts, R.id.btn_import);
		OpportunityChooseEmployeActivity choose = App.recreate(App.next(contacts));
		ListView choices = choose.findViewById(R.id.list_content);
		assertEquals(1, count(choices));
		choices.performItemClick(null, 1, 0);
		choose.findViewById(R.id.ibtn_op).performClick();
		App.waitFor(choose::isFinishing);
		assertEquals("[" + ann + "]", Opportunities.saved(oi).getJSONArray("_ei").toString());

		App.back(choose, contacts);
		ListView rows = contacts.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> count(rows) == 0);
		// After the last unlink the server keeps an empty "_ei" array, not a missing one.
		assertEquals("[]", Opportunities.saved(oi).getJSONArray("_ei").toString());
	}

	/** The detail's contacts row: the opportunity's contacts screen. */
	static OpportunityExistEmployeActivity openContacts(OpportunityMainActivity opportunity) {
		// Waits until the detail has loaded, shown by a non-empty name, before opening its
		// contacts row.
		App.waitFor(() -> Opportunities.text(opportunity, R.id.tv_name).length() > 0);
		opportunity.findViewById(R.id.frame_employe).performClick();
		return App.next(opportunity);
	}

	/** Presses a button of the add popup that the screen's title bar opens. */
	static void popup(Activity screen, int id) {
		screen.findViewById(R.id.ibtn_op_one).performClick();
		// The popup is the latest one the application shadow recorded, and it must be showing
		// before one of its buttons is pressed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
	}
}
