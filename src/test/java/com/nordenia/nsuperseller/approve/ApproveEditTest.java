/*
 * Checks the edit screen end to end for one user: title and content, two photos, an attachment and
 * approvers, then saving as a draft, submitting, and the list row that results. The second test
 * recreates the edit screen before any input, as a turn would. Everything typed or chosen then
 * lands on the new instance and must still reach the save.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
public class ApproveEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void anApprovalWithPhotosAttachmentAndApproversIsSavedAsDraftAndSubmitted() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		ApproveEditActivity edit = Approve.create(list);
		Approve.type(edit, "采购笔记本", "给新同事买两台笔记本");
		Approve.choosePhotos(edit, 2);
		Approve.chooseAttach(edit, "quote.txt", "两台 9800 元");
		Approve.chooseApprovers(edit, "王强", "韩梅梅");
		LinearLayout approvers = (LinearLayout) edit.findViewById(R.id.linear_approver_container);
		// Two chosen approvers give two rows here, and the list later shows 0/2 because neither
		// has decided yet.
		assertEquals(2, approvers.getChildCount());

		// The nav press saves a draft: the bottom button switching to submit marks the save as
		// done, while the title still reads draft.
		Approve.navOne(edit);
		App.waitFor(() -> edit.getString(R.string.submit_approve).equals(Approve.bottomText(edit)));
		assertEquals(edit.getString(R.string.draft), Approve.title(edit));
		// Submitting turns the bottom button into the call-back action and the title into the
		// waiting state.
		Approve.bottom(edit);
		App.waitFor(() -> edit.getString(R.string.back_draft).equals(Approve.bottomText(edit)));
		assertEquals(edit.getString(R.string.un_result_two), Approve.title(edit));

		Approve.backTo(edit, list);
		assertEquals(1, Approve.count(list));
		assertEquals("采购笔记本", ((TextView) Approve.row(list, 0).findViewById(R.id.tv_title)).getText().toString());
		assertEquals(edit.getString(R.string.un_result_two), Approve.rowResult(list, 0));
		assertEquals("0/2", ((TextView) Approve.row(list, 0).findViewById(R.id.tv_result_count)).getText().toString());
	}

	@Test
	public void aTurnedEditScreenStillTakesPhotosApproversAndSaves() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		ApproveEditActivity edit = App.recreate(Approve.create(list));
		Approve.type(edit, "团建", "周六去爬山");
		Approve.choosePhotos(edit, 2);
		// With two photos chosen, the second photo frame becomes visible.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.frame_two).getVisibility());
		Approve.chooseApprovers(edit, true, "王强");
		assertEquals(1, ((LinearLayout) edit.findViewById(R.id.linear_approver_container)).getChildCount());
		Approve.navOne(edit);
		App.waitFor(() -> edit.getString(R.string.submit_approve).equals(Approve.bottomText(edit)));
		assertEquals(edit.getString(R.string.draft), Approve.title(edit));

		Approve.backTo(edit, list);
		assertEquals(1, Approve.count(list));
		assertEquals("团建", Approve.item(list, 0).title);
	}
}
