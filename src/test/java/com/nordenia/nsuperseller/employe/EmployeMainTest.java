/*
 * Checks the contact screen's call and SMS pickers and its quick log. The contact is made through
 * the list with one phone and two mobiles, after the customer is put on the server. Picking a
 * number must start a dial or an SMS intent for that number. A sent log must appear in the
 * screen's log list and link to the contact on the server. A log added on the server meanwhile
 * must arrive with a pull to refresh.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static com.nordenia.nsuperseller.employe.Employes.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.to.LogTO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

/** The contact's customer is put on the server: the customer screens are tested in customer/. */
@RunWith(RobolectricTestRunner.class)
public class EmployeMainTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theDetailCallsAndTextsItsNumbersAndPostsAQuickLogToItsLogList() throws Exception {
		Employes.customerOnServer(2, "Acme");
		EmployeListActivity list = Employes.openList("lilei", "li123");
		EmployeMainActivity employe = Employes.create(list, "Anna", "010-1", "13900000001", "13900000002");
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);
		assertEquals("Acme", text(employe, R.id.tv_company_name));

		// call: the phone and both mobiles to choose from; SMS: the mobiles
		employe.findViewById(R.id.frame_call).performClick();
		ListView numbers = Employes.dialogList();
		// Call offers the phone first, then both mobiles; position 1 is the first mobile, which
		// the dial intent must carry.
		assertEquals(3, numbers.getCount());
		assertEquals("010-1", numbers.getItemAtPosition(0));
		numbers.performItemClick(null, 1, 1);
		Intent call = shadowOf(employe).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13900000001", call.getAction() + " " + call.getData());
		employe.findViewById(R.id.frame_sms).performClick();
		ListView mobiles = Employes.dialogList();
		// SMS offers only the two mobiles, so position 1 here is the second mobile.
		assertEquals(2, mobiles.getCount());
		mobiles.performItemClick(null, 1, 1);
		Intent sms = shadowOf(employe).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13900000002", sms.getAction() + " " + sms.getData());

		// a quick log, at the top of its log list
		ListView logs = employe.findViewById(R.id.list_logs);
		EditText content = employe.findViewById(R.id.edit_content);
		// The content field is focused before text is set, the way a user would start typing.
		App.focus(employe, content);
		content.setText("met at the fair");
		employe.findViewById(R.id.ibtn_send).performClick();
		App.waitFor(() -> count(logs) == 1);
		assertEquals("met at the fair", log(logs, 1).getContent());
		// The log row's server id must lead to a logs record whose ei is this contact.
		assertEquals(ei, ServerData.get("logs", log(logs, 1).getVoRemoteId()).getLong("ei"));

		// a log written on the server meanwhile comes with a pull to refresh
		ServerData.put("logs", "li", new JSONObject().put("ui", 2).put("ei", ei).put("tc", 1).put("ct", 0).put("c", "called")
				.put("lt", java.time.Instant.now().getEpochSecond() + 60).put("id", 0));
		App.pull(logs);
		App.waitFor(() -> count(logs) == 2);
		assertEquals("called met at the fair", log(logs, 1).getContent() + " " + log(logs, 2).getContent());
	}

	/**
	 * Reads the adapter item at a raw position and casts it to LogTO; the cast fails for any other
	 * item.
	 */
	static LogTO log(ListView rows, int position) {
		return (LogTO) rows.getAdapter().getItem(position);
	}
}
