/*
 * Tests of contact rules that span screens: the fields that saving requires, reading from the
 * local store offline, logging in again when the server drops the token, and saving or deleting a
 * contact the server has marked deleted. Each test logs in through Employes.openList. The server
 * is seeded through Employes, or through ServerData directly.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static com.nordenia.nsuperseller.employe.Employes.text;
import static com.nordenia.nsuperseller.employe.Employes.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EmployeEditActivity;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.to.LogTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

/** The customers are put on the server: their screens are tested in customer/. */
@RunWith(RobolectricTestRunner.class)
public class EmployeRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aContactNeedsANameAndACustomer() throws Exception {
		EmployeListActivity list = Employes.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		EmployeEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_mobile_one)).setText("13900000001");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// The name is checked first, so its message shows even though the customer is missing too.
		assertEquals(edit.getString(R.string.employe_name_empty), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.edit_name)).setText("Anna");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// With a name given, the missing customer is the next refusal.
		assertEquals(edit.getString(R.string.company_name_empty), ShadowToast.getTextOfLatestToast());
		App.waitFor(() -> true);
		assertNull(shadowOf(edit).getNextStartedActivity());
		// Neither refusal sent anything: the server holds no contacts.
		assertEquals(0, ServerData.count("employes"));
	}

	@Test
	public void offlineTheListsAndTheDetailComeFromTheStore() throws Exception {
		long ci = Employes.customerOnServer(2, "Acme");
		// A contact of user 3, which the subordinates' list must show.
		Employes.onServer(3, 0, "Han's", "");
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeMainActivity employe = Employes.create(list, "Anna", "", "", "");
		EditText content = employe.findViewById(R.id.edit_content);
		// The note field gets focus before its text is set and sent; sending adds one row to the
		// contact's logs.
		App.focus(employe, content);
		content.setText("met at the fair");
		employe.findViewById(R.id.ibtn_send).performClick();
		ListView logs = employe.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		App.back(employe, list);
		ListView rows = list.findViewById(R.id.list_content);
		// Anna must show once online, so the store holds her before the network goes.
		App.waitFor(() -> count(rows) == 1);

		Employes.goOffline();
		// The title opens a dialog whose list picks whose contacts show: item 1 shows the other
		// user's Han's, and item 0 the user's own Anna.
		list.findViewById(R.id.tv_title).performClick();
		Employes.dialogList().performItemClick(null, 1, 1);
		assertEquals(1, count(rows));
		assertEquals("Han's", title(rows, 1));
		list.findViewById(R.id.tv_title).performClick();
		Employes.dialogList().performItemClick(null, 0, 0);
		assertEquals(1, count(rows));
		assertEquals("Anna", title(rows, 1));

		rows.performItemClick(null, 1, 0);
		EmployeMainActivity offline = App.next(list);
		assertEquals("Anna", text(offline, R.id.tv_name));
		ListView offlineLogs = offline.findViewById(R.id.list_logs);
		assertEquals(1, count(offlineLogs));
		assertEquals("met at the fair", ((LogTO) offlineLogs.getAdapter().getItem(1)).getContent());
		// The stored log keeps its server id, and the server's log record carries Acme's id, the
		// customer of the contact.
		assertEquals(ci, ServerData.get("logs", ((LogTO) offlineLogs.getAdapter().getItem(1)).getVoRemoteId()).getLong("ci"));
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheSubordinatesListGoesOn() throws Exception {
		Employes.onServer(3, 0, "Han's", "");
		EmployeListActivity list = Employes.openList("lilei", "li123");
		ListView rows = list.findViewById(R.id.list_content);
		// lilei logs in on another device
		ServerData.outdateToken(2);
		// The current token is kept so the test can show it was replaced.
		String outdated = Global.getToken();
		list.findViewById(R.id.tv_title).performClick();
		// Item 1 of the title's dialog loads the subordinates' list, and that request meets the
		// refused token.
		Employes.dialogList().performItemClick(null, 1, 1);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Han's", title(rows, 1));
		// The list loaded with a new token, and that same token was written to the shared
		// preferences under prefer_token.
		assertNotEquals(outdated, Global.getToken());
		assertEquals(Global.getToken(), list.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE)
				.getString("prefer_token", ""));
	}

	@Test
	public void aContactDeletedMeanwhileCanNeitherBeSavedNorDeleted() throws Exception {
		Employes.customerOnServer(2, "Acme");
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeMainActivity employe = Employes.create(list, "Anna", "", "", "");
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		employe.findViewById(R.id.tv_name).performClick();
		EmployeEditActivity edit = App.next(employe);
		// deleted on another device
		ServerData.get("employes", ei).put("id", 1);

		edit.findViewById(R.id.ibtn_op_one).performClick();
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> "该联系人不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(edit).getNextStartedActivity());

		// The toast is cleared so that the wait below can only be met by the delete's own message.
		ShadowToast.reset();
		edit.findViewById(R.id.btn_del).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> "该联系人不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
		// After either refusal, the edit screen has started no other screen.
		assertNull(shadowOf(edit).getNextStartedActivity());
	}
}
