/*
 * Checks deleting a log through a long-press on the customer detail's list. The logged-in user
 * creates a customer, whose creation log comes first, then posts a second log from the detail's
 * own editor. Long-pressing the creation log opens no dialog. Long-pressing the new log opens a
 * confirm dialog whose positive button removes it from the list. The server keeps the row but
 * marks it deleted, and the timeline, opened afterwards from the main grid, no longer lists it.
 */
package com.nordenia.nsuperseller.log;

import static com.nordenia.nsuperseller.log.Logs.count;
import static com.nordenia.nsuperseller.log.Logs.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.TimeLineActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class LogDeleteTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void ownLogIsDeletedAfterTheConfirmFromTheListsAndTheServer() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		ListView logs = company.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		EditText content = company.findViewById(R.id.edit_content);
		App.focus(company, content);
		content.setText("wrong customer");
		company.findViewById(R.id.ibtn_send).performClick();
		App.waitFor(() -> count(logs) == 2);
		// Lists are newest first, so the new log sits at position 1 and the creation log drops to
		// 2. Its server id is kept to check the server row and the timeline afterwards.
		long li = log(logs, 1).getVoRemoteId();

		// the log of the customer's creation offers no delete
		logs.getOnItemLongClickListener().onItemLongClick(logs, null, 2, 0);
		assertEquals(null, ShadowDialog.getLatestDialog());

		logs.getOnItemLongClickListener().onItemLongClick(logs, null, 1, 0);
		Logs.press(DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> count(logs) == 1);
		assertEquals(10, log(logs, 1).getCreateType());
		// The server row is kept but carries id 1 as its deleted mark, the same mark LogRulesTest
		// sets by hand.
		assertEquals(1, ServerData.get("logs", li).getInt("id"));

		App.back(company, main);
		main.findViewById(R.id.btn_four).performClick();
		TimeLineActivity timeline = App.next(main);
		ListView rows = timeline.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		// Only the creation log is left in the timeline, so its first row must be a different log.
		assertFalse(log(rows, 1).getVoRemoteId() == li);
	}
}
