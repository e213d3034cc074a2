/*
 * Drives the approval list and edit screens through a draft's whole life for one user, against the
 * back end that the rule provides. The draft is saved, reopened, edited, submitted and then called
 * back, and a passed approval is copied into a new draft. Saves and loads finish asynchronously,
 * so each step waits on a title or bottom-button text before going on. List rows are read only
 * after the edit screen has been left.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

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
public class ApproveDraftTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aDraftIsReopenedEditedAndSubmittedThenCalledBackAfterAConfirm() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		// With false the written approval stays a draft, as the next assertion checks; the second
		// test writes with true so that another user can decide it.
		Approve.backTo(Approve.write(list, "请假", "周五请假一天", false, "王强"), list);
		assertEquals(list.getString(R.string.draft), Approve.rowResult(list, 0));

		ApproveEditActivity edit = Approve.open(list, 0);
		assertEquals(edit.getString(R.string.draft), Approve.title(edit));
		// A reopened draft keeps its single approver and starts locked; the first nav press
		// unlocks it, making the content focusable and the approver button visible.
		assertEquals(1, ((LinearLayout) edit.findViewById(R.id.linear_approver_container)).getChildCount());
		Approve.navOne(edit);
		assertTrue(edit.findViewById(R.id.edit_content).isFocusable());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ibtn_choose_approver).getVisibility());
		((EditText) edit.findViewById(R.id.edit_content)).setText("周五、周六请假两天");
		Approve.chooseApprovers(edit, "韩梅梅");
		Approve.navOne(edit);
		// The second nav press saves, and the content field losing focusability is the sign that
		// the save ended and the form is locked again.
		App.waitFor(() -> !edit.findViewById(R.id.edit_content).isFocusable());
		Approve.bottom(edit);
		// The bottom button submits, and the title changes only after the request completes, hence
		// the wait rather than an assertion.
		App.waitFor(() -> edit.getString(R.string.un_result_two).equals(Approve.title(edit)));
		Approve.backTo(edit, list);
		assertEquals("周五、周六请假两天", Approve.item(list, 0).content);
		assertEquals(list.getString(R.string.un_result_two), Approve.rowResult(list, 0));
		assertEquals(2, Approve.item(list, 0).needResult);

		// called back to the drafts, after the confirm that the screen asks for
		ApproveEditActivity again = Approve.open(list, 0);
		// A submitted approval offers the call-back action, which asks for a confirm first. The
		// bottom text turning back to submit shows that the call-back took effect.
		assertEquals(again.getString(R.string.back_draft), Approve.bottomText(again));
		Approve.bottom(again);
		Approve.confirm();
		App.waitFor(() -> again.getString(R.string.submit_approve).equals(Approve.bottomText(again)));
		Approve.backTo(again, list);
		assertEquals(list.getString(R.string.draft), Approve.rowResult(list, 0));
	}

	@Test
	public void aPassedApprovalIsCopiedIntoANewDraft() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		Approve.backTo(Approve.write(list, "季度预算", "第三季度市场预算 5 万", true, "王强"), list);
		// Another user decides the remote copy, and a pull is needed before the list shows the
		// passed state.
		Approve.decideAs("wangqiang", "wang123", Approve.item(list, 0).remoteId, 1);
		Approve.pull(list);
		Approve.loaded(list);
		assertEquals(list.getString(R.string.pass_result_two), Approve.rowResult(list, 0));

		ApproveEditActivity passed = Approve.open(list, 0);
		assertEquals(passed.getString(R.string.copy_create), Approve.bottomText(passed));
		// A passed approval's bottom action copies it and finishes the screen. Back on the list,
		// the new draft is row 0 and the passed original row 1.
		Approve.bottom(passed);
		App.waitFor(passed::isFinishing);
		Approve.returnTo(list);
		Approve.loaded(list);
		assertEquals(2, Approve.count(list));
		assertEquals("季度预算", Approve.item(list, 0).title);
		assertEquals(list.getString(R.string.draft), Approve.rowResult(list, 0));
		assertEquals(list.getString(R.string.pass_result_two), Approve.rowResult(list, 1));

		ApproveEditActivity copy = Approve.open(list, 0);
		assertEquals("第三季度市场预算 5 万", Approve.text(copy, R.id.edit_content));
		// The copy carries the content and the one approver over, so it can be submitted at once
		// without further editing.
		assertEquals(1, ((LinearLayout) copy.findViewById(R.id.linear_approver_container)).getChildCount());
		Approve.bottom(copy);
		App.waitFor(() -> copy.getString(R.string.un_result_two).equals(Approve.title(copy)));
	}
}
