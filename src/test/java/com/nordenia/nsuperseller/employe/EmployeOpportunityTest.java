/*
 * Tests of linking a contact to opportunities of its customer. putCustomerWithDeals seeds Acme
 * with Deal 1 and Deal 2. Each test creates the contact Anna through the contact list, opens her
 * opportunities from the detail screen, and works the chooser reached from the add popup. On the
 * server, a link is the contact's id in an opportunity's _ei array. In the local store it is a row
 * that stored() counts. The offline test relies on the contact list's sync copying the link into
 * that store before the network goes away.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EmployeChooseOpportunityActivity;
import com.nordenia.nsuperseller.activity.EmployeExistOpportunityActivity;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.OpportunityTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

/**
 * The contact's opportunities. Opportunities and their customer are put on the server, and the app
 * syncs them: their screens are tested in opportunity/ and customer/.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeOpportunityTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aContactIsLinkedToTickedOpportunitiesOfItsCustomerWhichItsListShowsOffline() throws Exception {
		// Anna's customer is the first in the chooser, Acme, the only customer seeded, so both
		// deals are hers to link.
		long[] deals = putCustomerWithDeals();
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeMainActivity employe = Employes.create(list, "Anna", "", "", "");
		// The detail screen's intent carries the new contact's server id, the value every link
		// must hold.
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		EmployeExistOpportunityActivity exist = openOpportunities(employe);

		// the add popup's import: the customer's opportunities, the newest first; Deal 2 ticked
		Employes.popup(exist, R.id.btn_import);
		EmployeChooseOpportunityActivity choose = App.next(exist);
		ListView rows = choose.findViewById(R.id.list_content);
		assertEquals(2, count(rows));
		// Newest first puts Deal 2, seeded second, at position 1 below the refresh header.
		assertEquals("Deal 2", opportunity(rows, 1).getName());
		rows.performItemClick(null, 1, 0);
		choose.findViewById(R.id.ibtn_op).performClick();
		App.waitFor(choose::isFinishing);
		// Only the ticked opportunity gets the link: Deal 2's _ei holds Anna's id, and Deal 1 has
		// no _ei array at all.
		assertEquals(ei, ServerData.get("opportunities", deals[1]).getJSONArray("_ei").getLong(0));
		assertNull(ServerData.get("opportunities", deals[0]).optJSONArray("_ei"));

		// the list's sync brings the link to the store; offline the contact's opportunities come from there
		App.back(choose, exist);
		App.back(exist, employe);
		App.back(employe, list);
		ListView contacts = list.findViewById(R.id.list_content);
		// Both conditions are awaited: the sync must show Anna and also write the one link into
		// the local store, or the offline list below would have nothing to show.
		App.waitFor(() -> count(contacts) == 1 && stored() == 1);
		Employes.goOffline();
		contacts.performItemClick(null, 1, 0);
		EmployeMainActivity offline = App.next(list);
		EmployeExistOpportunityActivity offlineExist = openOpportunities(offline);
		ListView linked = offlineExist.findViewById(R.id.list_content);
		// Offline, the opportunities screen lists the one stored link, Deal 2.
		assertEquals(1, count(linked));
		assertEquals("Deal 2", opportunity(linked, 1).getName());
	}

	@Test
	public void theLinkedOpportunitiesAreListedOnlineAndUnlinkedAfterTheConfirmation() throws Exception {
		long[] deals = putCustomerWithDeals();
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeMainActivity employe = Employes.create(list, "Anna", "", "", "");
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		// The links are written straight into the server records, so the screen can only learn of
		// them online; both deals start linked to Anna.
		for (long oi : deals) {
			ServerData.get("opportunities", oi).put("_ei", new JSONArray().put(ei));
		}
		EmployeExistOpportunityActivity exist = openOpportunities(employe);
		ListView rows = exist.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 2);

		// a long press asks, then unlinks
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
		// The name is read before the confirmation, while row 1 is still the opportunity being
		// unlinked.
		String name = opportunity(rows, 1).getName();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("取消 Anna 与销售机会 " + name + " 的关联",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> count(rows) == 1);
		assertNotEquals(name, opportunity(rows, 1).getName());
		// Either deal may have been row 1, so the two _ei lengths are summed: one still linked and
		// one emptied gives 1 + 0 = 1.
		assertEquals(1, ServerData.get("opportunities", deals[0]).getJSONArray("_ei").length()
				+ ServerData.get("opportunities", deals[1]).getJSONArray("_ei").length());
	}

	@Test
	public void theTurnedOpportunityChooserStillListsAndLinks() throws Exception {
		long[] deals = putCustomerWithDeals();
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeMainActivity employe = Employes.create(list, "Anna", "", "", "");
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		// Both the opportunities screen and the chooser are recreated before use, so the popup,
		// the list and the confirm work on rebuilt activities.
		EmployeExistOpportunityActivity exist = App.recreate(openOpportunities(employe));
		Employes.popup(exist, R.id.btn_import);
		EmployeChooseOpportunityActivity choose = App.recreate(App.<EmployeChooseOpportunityActivity>next(exist));
		ListView rows = choose.findViewById(R.id.list_content);
		assertEquals(2, count(rows));
		// With the newest first, position 2 is the older Deal 1, deals[0].
		rows.performItemClick(null, 2, 0);
		choose.findViewById(R.id.ibtn_op).performClick();
		App.waitFor(choose::isFinishing);
		assertEquals(ei, ServerData.get("opportunities", deals[0]).getJSONArray("_ei").getLong(0));
	}

	@Test
	public void theChooserOffersOnlyTheOpportunitiesNotYetLinked() throws Exception {
		putCustomerWithDeals();
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeExistOpportunityActivity exist = openOpportunities(Employes.create(list, "Anna", "", "", ""));
		Employes.popup(exist, R.id.btn_import);
		EmployeChooseOpportunityActivity choose = App.next(exist);
		ListView rows = choose.findViewById(R.id.list_content);
		// Position 2 links Deal 1, the older opportunity.
		rows.performItemClick(null, 2, 0);
		choose.findViewById(R.id.ibtn_op).performClick();
		App.waitFor(choose::isFinishing);
		App.back(choose, exist);
		// The link must reach the local store before the chooser opens again, since the check
		// below expects Deal 1 to be left out.
		App.waitFor(() -> stored() == 1);

		// Deal 1 is linked now: the import offers Deal 2 alone
		Employes.popup(exist, R.id.btn_import);
		EmployeChooseOpportunityActivity again = App.next(exist);
		ListView left = again.findViewById(R.id.list_content);
		// Only the one opportunity not yet linked is on offer.
		assertEquals(1, count(left));
		assertEquals("Deal 2", opportunity(left, 1).getName());
	}

	/** Lilei's customer Acme with the opportunities Deal 1 and Deal 2: their ids. */
	private static long[] putCustomerWithDeals() throws Exception {
		long ci = Employes.customerOnServer(2, "Acme");
		long[] deals = new long[2];
		for (int i = 0; i < 2; i++) {
			// Deal i + 1 goes in deals[i]. Each record is of user 2 and customer ci, with id 0
			// like the other seeded records, and its oi is read back from what ServerData.put
			// returns.
			deals[i] = ServerData.put("opportunities", "oi", new JSONObject().put("ui", 2).put("ci", ci).put("si", 1)
					.put("t", "Deal " + (i + 1)).put("em", 1000.0).put("r", "").put("ed", 0).put("id", 0)).getLong("oi");
		}
		return deals;
	}

	private static EmployeExistOpportunityActivity openOpportunities(EmployeMainActivity employe) {
		// Tapping the opportunity frame of the detail screen opens the contact's opportunities,
		// which App.next returns.
		employe.findViewById(R.id.frame_opportunity).performClick();
		return App.next(employe);
	}

	private static OpportunityTO opportunity(ListView rows, int position) {
		// Position 0 is the refresh header, so 1 is the first opportunity.
		return (OpportunityTO) rows.getAdapter().getItem(position);
	}

	/** The contact-opportunity links in the local store. */
	private static int stored() {
		// The query has no selection, so the count covers the links of every contact; the cursor
		// is closed before the count is returned.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
