/*
 * Covers opportunity rules that need special conditions: form validation, a server refusal
 * followed by a retry, offline reading from the local store, an outdated login token, an
 * opportunity deleted on another device, and a pull that must pick up new statuses and
 * opportunities. Refusals are seen through the latest toast under ShadowToast. That nothing went
 * further is seen through the shadow's next started activity and the ServerData count.
 * newFormForAcme prepares a new form with its customer and date already set, so the validation
 * checks concern only the name and money fields.
 */
package com.nordenia.nsuperseller.opportunity;

import static com.nordenia.nsuperseller.opportunity.Opportunities.count;
import static com.nordenia.nsuperseller.opportunity.Opportunities.text;
import static com.nordenia.nsuperseller.opportunity.OpportunityListTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.OpportunityEditActivity;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class OpportunityRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void anEmptyNameOrMoneyIsRefused() throws Exception {
		OpportunityEditActivity edit = newFormForAcme();

		((EditText) edit.findViewById(R.id.edit_money)).setText("100");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// With money filled but no name, the name check shows a toast and stops the save.
		assertEquals(edit.getString(R.string.opportunity_name_empty), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.edit_name)).setText("Pumps");
		((EditText) edit.findViewById(R.id.edit_money)).setText("");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// With a name but an empty money field, the money check shows a toast.
		assertEquals(edit.getString(R.string.money_empty), ShadowToast.getTextOfLatestToast());
		App.waitFor(() -> true);
		// Neither refusal may start the detail screen or send anything to the server.
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertEquals(0, ServerData.count("opportunities"));
	}

	@Test
	public void aMoneyOfALonePointIsRefusedAndASaveTheServerRefusedIsTriedAgain() throws Exception {
		OpportunityEditActivity edit = newFormForAcme();
		((EditText) edit.findViewById(R.id.edit_name)).setText("Pumps");
		((EditText) edit.findViewById(R.id.edit_money)).setText(".");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// A money made of only a decimal point counts as empty and gets the same toast as no money
		// at all.
		assertEquals(edit.getString(R.string.money_empty), ShadowToast.getTextOfLatestToast());

		// a name of blanks: the server refuses it; corrected, the same form saves
		((EditText) edit.findViewById(R.id.edit_name)).setText("  ");
		((EditText) edit.findViewById(R.id.edit_money)).setText("100");
		// A name of two blanks passes the form's empty check but the server refuses it. The
		// server's message reaches a toast and the form stays open.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> "销售机会名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) edit.findViewById(R.id.edit_name)).setText("Pumps");
		// The same form, once corrected, saves, and exactly one record exists on the server, so
		// the refused attempt stored nothing.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		OpportunityMainActivity opportunity = App.next(edit);
		App.waitFor(() -> "Pumps".equals(text(opportunity, R.id.tv_name)));
		assertEquals(1, ServerData.count("opportunities"));
	}

	@Test
	public void offlineTheListsAndTheDetailComeFromTheStore() throws Exception {
		// A subordinate's opportunity is on the server before the list opens, so it can be shown
		// later under the subordinates scope without the network.
		Opportunities.onServer(3, Opportunities.customerOnServer(3, "Han's"), "Han's deal", 100);
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		ListView logs = opportunity.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);

		// From here on the back end is unreachable, so everything below must come from the store
		// that was filled while online.
		Opportunities.goOffline();
		App.back(opportunity, list);
		ListView rows = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Pumps", name(rows, 1));
		list.findViewById(R.id.tv_title).performClick();
		// Scope position 1, the subordinates, shows only the one stored opportunity of user 3.
		Opportunities.dialogList().performItemClick(null, 1, 1);
		App.waitFor(() -> count(rows) == 1 && "Han's deal".equals(name(rows, 1)));

		list.findViewById(R.id.tv_title).performClick();
		// Scope position 0 brings back the user's own opportunities.
		Opportunities.dialogList().performItemClick(null, 0, 0);
		App.waitFor(() -> count(rows) == 1 && "Pumps".equals(name(rows, 1)));
		rows.performItemClick(null, 1, 0);
		OpportunityMainActivity offline = App.next(list);
		assertEquals("Pumps", text(offline, R.id.tv_name));
		ListView offlineLogs = offline.findViewById(R.id.list_logs);
		assertEquals(1, count(offlineLogs));
		// The detail's log list also comes from the store, with its creation log of type 30.
		assertEquals(30, OpportunityMainTest.log(offlineLogs, 1).getCreateType());
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheSubordinatesPageComes() throws Exception {
		Opportunities.onServer(3, Opportunities.customerOnServer(3, "Han's"), "Han's deal", 100);
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		ListView rows = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		// lilei logs in on another device
		ServerData.outdateToken(2);
		// Kept so the test can show below that the token changed.
		String outdated = Global.getToken();
		list.findViewById(R.id.tv_title).performClick();
		Opportunities.dialogList().performItemClick(null, 1, 1);
		// The subordinates page still arrives, because the refused request led to a new login and
		// was then repeated.
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Han's deal", name(rows, 1));
		assertNotEquals(outdated, Global.getToken());
		// The new token is also written to the shared preferences under prefer_token and matches
		// the one held in Global.
		assertEquals(Global.getToken(), list.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE)
				.getString("prefer_token", ""));
	}

	@Test
	public void anOpportunityDeletedMeanwhileGetsNoStatusAndCanNeitherBeSavedNorDeleted() throws Exception {
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		long oi = Opportunities.id(opportunity);
		// deleted on another device
		ServerData.get("opportunities", oi).put("id", 1);
		String gone = "该销售机会不存在或已被删除";

		opportunity.findViewById(R.id.frame_status).performClick();
		// Dialog position 1 would be the second status; the server refuses the change and si stays
		// 1.
		Opportunities.dialogList().performItemClick(null, 1, 1);
		App.waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, ServerData.get("opportunities", oi).getLong("si"));

		// Cleared so that the next wait cannot pass on the toast already shown.
		ShadowToast.reset();
		opportunity.findViewById(R.id.tv_name).performClick();
		OpportunityEditActivity edit = App.next(opportunity);
		// The first click makes the form editable and the second tries to save.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
		// The refused save leaves the form open.
		assertNull(shadowOf(edit).getNextStartedActivity());

		ShadowToast.reset();
		edit.findViewById(R.id.btn_del).performClick();
		// Confirming the delete is refused as well, and the form stays open.
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void aPullRefreshesTheStatusesAndNoChangeOfTheOpportunitiesIsMissed() throws Exception {
		long acme = Opportunities.customerOnServer(2, "Acme");
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		ListView statuses = list.findViewById(R.id.frame_status_container).findViewById(R.id.list_content);
		ListView rows = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		// Waits for the status list to fill, with all statuses plus the four statuses, before the
		// server changes.
		App.waitFor(() -> count(statuses) == 5);
		// meanwhile: a new status in the back office, and an opportunity from lilei's other device
		ServerData.put("statuses", "si", new JSONObject().put("n", "暂停").put("sc", 0));
		Opportunities.onServer(2, acme, "Pumps", 100);

		App.pull(statuses);
		App.waitFor(() -> count(statuses) == 6);
		// The opportunity made in the meantime reaches the row list only through its own pull.
		App.pull(rows);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Pumps", name(rows, 1));
	}

	/** Lilei's new opportunity form, its customer Acme and its date chosen. */
	private static OpportunityEditActivity newFormForAcme() throws Exception {
		// The list is opened only to reach the new form.
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityEditActivity edit = Opportunities.add(list);
		Opportunities.chooseCustomer(edit, "Acme");
		edit.findViewById(R.id.tv_balance_date).performClick();
		// Accepts the dialog's default date, so the date is never the reason a test's save is
		// refused.
		Opportunities.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		return edit;
	}
}
