/*
 * Seeds the fake server with two opportunities of the logged-in user (id 2) and twenty of user 3,
 * whom the list shows under the subordinates scope. It then checks the list's status filter, key
 * search, scope switch, paging and the opening of a row. Rows are read from position 1, the first
 * row. In the status list, positions 1 and 4 are all statuses and the won status (si 3); in the
 * scope dialog, position 1 is the subordinates.
 */
package com.nordenia.nsuperseller.opportunity;

import static com.nordenia.nsuperseller.opportunity.Opportunities.count;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.to.OpportunityTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class OpportunityListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void myOpportunitiesByStatusAndKeyTheSubordinatesPagedAndARowOpens() throws Exception {
		// lilei's two, and 20 of hanmeimei's, whom he leads (made on their devices)
		long acme = Opportunities.customerOnServer(2, "Acme");
		Opportunities.onServer(2, acme, "Big deal", 50000);
		long won = Opportunities.onServer(2, acme, "Small deal", 800);
		// Setting si straight in the server record makes this opportunity won before the list
		// first loads.
		ServerData.get("opportunities", won).put("si", 3);
		long han = Opportunities.customerOnServer(3, "Han's");
		for (int i = 1; i <= 20; i++) {
			// The money is 100 times i, so the last one made, Han 20, is the newest and heads the
			// page.
			Opportunities.onServer(3, han, "Han " + i, 100 * i);
		}
		OpportunityListActivity list = Opportunities.openList("lilei", "li123");
		ListView statuses = list.findViewById(R.id.frame_status_container).findViewById(R.id.list_content);
		ListView rows = list.findViewById(R.id.frame_opportunity_container).findViewById(R.id.list_content);
		// Only the user's own two load at first, with the newer one on top.
		App.waitFor(() -> count(rows) == 2);
		assertEquals("Small deal", name(rows, 1));

		// the statuses: all, then those of the base download; 赢单 keeps the won one
		assertEquals(5, count(statuses));
		statuses.performItemClick(null, 4, 0);
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Small deal", name(rows, 1));
		statuses.performItemClick(null, 1, 0);
		App.waitFor(() -> count(rows) == 2);

		// the key
		list.findViewById(R.id.ibtn_search).performClick();
		((EditText) list.findViewById(R.id.edit_key)).setText("big");
		// The search ignores case: the key big finds Big deal.
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Big deal", name(rows, 1));
		// A second tap on the search button leaves the search and brings both rows back.
		list.findViewById(R.id.ibtn_search).performClick();
		App.waitFor(() -> count(rows) == 2);

		// the subordinates' opportunities: a page of 16 with their creators, the next one on scrolling
		list.findViewById(R.id.tv_title).performClick();
		Opportunities.dialogList().performItemClick(null, 1, 1);
		// The subordinates scope loads one page of 16 of the 20.
		App.waitFor(() -> count(rows) == 16);
		assertEquals("Han 20 韩梅梅", name(rows, 1) + " " + ((OpportunityTO) rows.getAdapter().getItem(1)).getCreatorName());
		// Selecting the last loaded row, at position 16, loads the next page with the remaining 4.
		rows.setSelection(16);
		App.waitFor(() -> count(rows) == 20);
		// a status asks the server again: none of them is won
		statuses.performItemClick(null, 4, 0);
		App.waitFor(() -> count(rows) == 0);
		statuses.performItemClick(null, 1, 0);
		// Back on all statuses, the server is asked again and only the first page of 16 comes, not
		// the 20 loaded before.
		App.waitFor(() -> count(rows) == 16);

		// a row opens the opportunity
		rows.performItemClick(null, 2, 0);
		OpportunityMainActivity opportunity = App.next(list);
		App.waitFor(() -> "Han 19".equals(Opportunities.text(opportunity, R.id.tv_name)));
		assertEquals("Han's", Opportunities.text(opportunity, R.id.tv_company_name));
	}

	static String name(ListView rows, int position) {
		return ((OpportunityTO) rows.getAdapter().getItem(position)).getName();
	}
}
