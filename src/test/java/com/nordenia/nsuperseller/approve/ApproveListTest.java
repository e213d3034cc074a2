/*
 * Covers the approval list's two tabs, the user's own approvals and those waiting on the user.
 * Both tabs are checked for paging, pull to refresh and the mark on the waiting tab's button. The
 * second test checks that a recreated list still loads, pulls and opens its rows.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.ApproveListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApproveListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void mineAndToApproveArePagedAndRefreshedOnPull() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		Approve.backTo(Approve.write(list, "出差申请", "去苏州两天", false, "王强"), list);
		// Seventeen approvals are stored on the back end by another user before the list pulls,
		// enough to need a second page.
		for (int i = 1; i <= 17; i++) {
			Approve.applyAs("hanmeimei", "han123", "报销 " + i, "2");
		}
		Approve.pull(list);
		Approve.loaded(list);
		assertEquals(1, Approve.count(list));
		assertEquals("出差申请", Approve.item(list, 0).title);
		assertEquals(list.getString(R.string.draft), Approve.rowResult(list, 0));

		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		// Seventeen are waiting but sixteen are shown, because the first page holds sixteen with
		// the newest first, so row 0 is the seventeenth.
		assertEquals(16, Approve.count(list));
		assertEquals("报销 17", Approve.item(list, 0).title);
		assertEquals("韩梅梅", ((TextView) Approve.row(list, 0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(list.getString(R.string.un_result), Approve.rowResult(list, 0));

		// another one comes: a pull brings it first; scrolling to the end loads the next page
		Approve.applyAs("hanmeimei", "han123", "报销 18", "2");
		Approve.pull(list);
		Approve.loaded(list);
		// After an eighteenth, a pull reloads only the first page: still sixteen rows with the new
		// one on top. Selecting the last row then loads the rest, 16 + 2 = 18, with the oldest
		// last.
		assertEquals(16, Approve.count(list));
		assertEquals("报销 18", Approve.item(list, 0).title);
		ListView rows = Approve.rows(list);
		rows.setSelection(rows.getCount() - 1);
		App.waitFor(() -> Approve.count(list) == 18);
		assertEquals("报销 1", Approve.item(list, 17).title);

		list.findViewById(R.id.btn_apply_by_me).performClick();
		Approve.loaded(list);
		// Back on the own tab, only the one own draft is listed; none of the waiting approvals
		// appear there.
		assertEquals(1, Approve.count(list));

		// back on the list, the red point after "to approve" tells of the stored approvals waiting
		Approve.returnTo(list);
		Approve.loaded(list);
		// The button's text gains a trailing space when the mark is set, which is what the wait
		// matches.
		App.waitFor(() -> (list.getString(R.string.approve_by_me) + " ").equals(Approve.text(list, R.id.btn_approve_by_me)));
	}

	@Test
	public void aTurnedListStillShowsPullsAndOpensTheApprovals() throws Exception {
		ApproveListActivity first = Approve.list("lilei", "li123");
		Approve.backTo(Approve.write(first, "出差申请", "去苏州两天", false, "王强"), first);
		// Recreated after the first draft, the new instance loads that row again, and a later
		// write and pull bring two rows, newest first.
		ApproveListActivity list = App.recreate(first);
		Approve.loaded(list);
		assertEquals(1, Approve.count(list));
		assertEquals("出差申请", Approve.item(list, 0).title);

		Approve.backTo(Approve.write(list, "请假", "周五请假一天", false, "王强"), list);
		Approve.pull(list);
		Approve.loaded(list);
		assertEquals(2, Approve.count(list));
		assertEquals("周五请假一天", Approve.text(Approve.open(list, 0), R.id.edit_content));
	}
}
