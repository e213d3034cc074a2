/*
 * Follows one new opportunity's detail screen through its creation log, a status change from the
 * dialog, a quick log typed into the detail, and a log added on the server that a pull to refresh
 * brings in. Status changes and logs are checked both on screen and in the ServerData records,
 * matched by the opportunity's server id oi.
 */
package com.nordenia.nsuperseller.opportunity;

import static com.nordenia.nsuperseller.opportunity.Opportunities.count;
import static com.nordenia.nsuperseller.opportunity.Opportunities.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.to.LogTO;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class OpportunityMainTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theDetailSetsItsStatusAndPostsAQuickLogThatShowsInItsLogList() throws Exception {
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		OpportunityMainActivity opportunity = Opportunities.create(list, "Acme", "Pumps", "12000", 0);
		long oi = Opportunities.id(opportunity);
		assertEquals("Acme 初步接触", text(opportunity, R.id.tv_company_name) + " " + text(opportunity, R.id.tv_status));
		ListView logs = opportunity.findViewById(R.id.list_logs);
		// the log of its creation
		App.waitFor(() -> count(logs) == 1);
		// The log made on creation has create type 30.
		assertEquals(30, log(logs, 1).getCreateType());

		// the status: the dialog marks the current one; won sets the balance date to now
		opportunity.findViewById(R.id.frame_status).performClick();
		ListView statuses = Opportunities.dialogList();
		// The dialog marks position 0, the current first status, as checked.
		assertEquals(0, statuses.getCheckedItemPosition());
		// Taken before the click so that the balance date set on winning can be checked within a
		// window of 600 seconds.
		long before = Instant.now().getEpochSecond();
		// Dialog position 2 is the won status, stored on the server as si 3.
		statuses.performItemClick(null, 2, 2);
		assertEquals("赢单", text(opportunity, R.id.tv_status));
		App.waitFor(() -> Opportunities.saved(oi).optLong("si") == 3);
		assertTrue(Math.abs(Opportunities.saved(oi).getLong("ed") - before) < 600);

		// a quick log
		EditText content = opportunity.findViewById(R.id.edit_content);
		// The field is focused before typing, as a person would do, before the send button posts
		// the text.
		App.focus(opportunity, content);
		content.setText("sent the offer");
		opportunity.findViewById(R.id.ibtn_send).performClick();
		App.waitFor(() -> count(logs) == 2);
		assertEquals("sent the offer", log(logs, 1).getContent());
		JSONObject saved = ServerData.get("logs", log(logs, 1).getVoRemoteId());
		assertEquals(oi, saved.getLong("oi"));

		// a log written on the server meanwhile comes with a pull to refresh
		ServerData.put("logs", "li", new JSONObject().put("ui", 2).put("ci", saved.getLong("ci")).put("oi", oi).put("tc", 1)
				.put("ct", 0).put("c", "called").put("lt", Instant.now().getEpochSecond() + 60).put("id", 0));
		// (a pull while the reload that the status started still runs is ignored: pulled again, as a person does)
		App.waitFor(() -> {
			// Pulls again each time the wait finds fewer than three logs, because one pull may be
			// dropped while an earlier reload is still running.
			if (count(logs) < 3) {
				App.pull(logs);
			}
			return count(logs) == 3;
		});
		assertEquals("called", log(logs, 1).getContent());
	}

	static LogTO log(ListView rows, int position) {
		return (LogTO) rows.getAdapter().getItem(position);
	}
}
