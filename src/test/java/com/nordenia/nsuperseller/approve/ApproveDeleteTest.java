/*
 * Checks that the applicant can delete an approval from its edit screen, whether it was submitted
 * or is still a draft, using the Approve helpers. Approvals are written from the list, and the
 * test goes back to it after each one. deleteBy presses the given button, confirms, waits for the
 * screen to finish and then for the list to reload, so counts and items are read only after the
 * reload.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.ApproveEditActivity;
import com.nordenia.nsuperseller.activity.ApproveListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApproveDeleteTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theApplicantDeletesASubmittedApprovalAndADraftAfterTheirConfirms() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		// The last flag picks submitting (true) or saving as a draft (false), as the draft test
		// below shows.
		Approve.backTo(Approve.write(list, "出差申请", "去苏州两天", true, "王强"), list);
		Approve.backTo(Approve.write(list, "请假", "周五请假一天", false, "王强"), list);
		assertEquals(2, Approve.count(list));

		// submitted: the title bar's only button deletes
		ApproveEditActivity submitted = Approve.open(list, 1);
		deleteBy(submitted, R.id.ibtn_op_one, list);
		assertEquals(1, Approve.count(list));
		// The draft is all that remains, now at position 0.
		assertEquals("请假", Approve.item(list, 0).title);

		// a draft: its second button deletes (the first edits)
		ApproveEditActivity draft = Approve.open(list, 0);
		deleteBy(draft, R.id.ibtn_op_two, list);
		assertEquals(0, Approve.count(list));
	}

	@Test
	public void aNewApprovalJustSavedAsADraftDeletesByItsSecondButton() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		// The editor that has just saved the draft is the one that deletes it, with no trip to the
		// list in between.
		ApproveEditActivity draft = Approve.write(list, "请假", "周五请假一天", false, "王强");
		deleteBy(draft, R.id.ibtn_op_two, list);
		assertEquals(0, Approve.count(list));
	}

	/** Presses the approval's delete button, confirms, and is back on the reloaded list. */
	private static void deleteBy(ApproveEditActivity approval, int button, ApproveListActivity list) {
		approval.findViewById(button).performClick();
		// Nothing is deleted until the confirmation, so the wait for the screen to finish comes
		// after it.
		Approve.confirm();
		App.waitFor(approval::isFinishing);
		Approve.returnTo(list);
		// Waiting for the reload keeps the count checks from reading the list as it stood before
		// the delete.
		Approve.loaded(list);
	}
}
