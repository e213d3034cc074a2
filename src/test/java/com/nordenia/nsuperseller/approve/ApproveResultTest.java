/*
 * Plays both sides of a decision. The applicant submits two approvals to one approver, the test
 * switches to the approver, who agrees to one and refuses the other, then switches back to the
 * applicant. The applicant's list and detail must show both outcomes. The decide helper runs the
 * result screen by hand: it takes the intent that the detail screen started for a result and opens
 * that screen itself. It then hands the result back, after which the detail must reload with the
 * decision shown.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApproveResultTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theApproverAgreesToOneAndRefusesAnotherAndTheApplicantSeesBoth() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		// Written with true, this one is submitted straight away, while the second goes through
		// the form with an attachment.
		Approve.backTo(Approve.write(list, "出差申请", "去苏州两天", true, "王强"), list);
		ApproveEditActivity edit = Approve.create(list);
		Approve.type(edit, "采购申请", "买一台投影仪");
		Approve.chooseAttach(edit, "price.txt", "3200 元");
		Approve.chooseApprovers(edit, "王强");
		Approve.navOne(edit);
		App.waitFor(() -> edit.getString(R.string.submit_approve).equals(Approve.bottomText(edit)));
		Approve.bottom(edit);
		App.waitFor(() -> edit.getString(R.string.back_draft).equals(Approve.bottomText(edit)));

		list = Approve.switchTo("wangqiang", "wang123");
		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		// The waiting tab lists both approvals, newest first, so row 0 is the one submitted
		// through the form and row 1 the one written first.
		assertEquals(2, Approve.count(list));
		assertEquals(list.getString(R.string.un_result), Approve.rowResult(list, 0));
		decide(Approve.open(list, 0), R.string.agree, "同意，尽快采购");
		Approve.returnTo(list);
		Approve.loaded(list);
		// Returning reloads the list, so the row's state reflects the decision just made.
		assertEquals(list.getString(R.string.pass_result), Approve.rowResult(list, 0));
		decide(Approve.open(list, 1), R.string.refuse, "这次先不去");
		Approve.returnTo(list);
		Approve.loaded(list);
		assertEquals(list.getString(R.string.refuse_result), Approve.rowResult(list, 1));

		list = Approve.switchTo("lilei", "li123");
		assertEquals("采购申请", Approve.item(list, 0).title);
		// Back as the applicant, both rows show their outcome; 1/1 counts one decision out of one
		// approver.
		assertEquals(list.getString(R.string.pass_result_two), Approve.rowResult(list, 0));
		assertEquals("1/1", ((TextView) Approve.row(list, 0).findViewById(R.id.tv_result_count)).getText().toString());
		assertEquals(list.getString(R.string.refuse_result_two), Approve.rowResult(list, 1));
		// Row 1 is the refused one. Its detail shows the refusal as the title, the approver's
		// comment in the refusal's colour and a time, and it hides the no-result view.
		ApproveEditActivity detail = Approve.open(list, 1);
		assertEquals(list.getString(R.string.refuse_result_two), Approve.title(detail));
		View result = ((LinearLayout) detail.findViewById(R.id.linear_approver_container)).getChildAt(0);
		TextView comment = result.findViewById(R.id.tv_commment);
		assertEquals("这次先不去", comment.getText().toString());
		assertEquals(Color.parseColor("#d73737"), comment.getCurrentTextColor());
		assertNotEquals("", ((TextView) result.findViewById(R.id.tv_time)).getText().toString());
		assertEquals(View.GONE, result.findViewById(R.id.linear_no_result).getVisibility());
	}

	/**
	 * On the approval's screen, presses the approver's approve button, writes the comment and
	 * presses agree or refuse (the button with that text); back on the approval, which reloads.
	 */
	private static void decide(ApproveEditActivity detail, int button, String comment) {
		LinearLayout approvers = (LinearLayout) detail.findViewById(R.id.linear_approver_container);
		// Counted before deciding, so that after the reload the attachment rows can be checked not
		// to have been added twice.
		int attachments = ((LinearLayout) detail.findViewById(R.id.linear_attach_container)).getChildCount();
		approvers.getChildAt(0).findViewById(R.id.btn_approve).performClick();
		// Robolectric only records the started activity, so the test takes the recorded intent and
		// opens the result screen itself.
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.APPROVE.RESULT.EDIT", request.intent.getAction());
		Activity result = App.open(new Intent(request.intent));
		// The result screen must show the approval's title somewhere in its view tree.
		assertNotNull(Approve.find(result.getWindow().getDecorView(), Approve.text(detail, R.id.edit_title)));
		((EditText) result.findViewById(R.id.edit_content)).setText(comment);
		// The decision button is found by its text, since the caller passes the button's string
		// resource rather than a view id.
		Approve.find(result.getWindow().getDecorView(), result.getString(button)).performClick();
		App.waitFor(result::isFinishing);
		// Hands the finished screen's result code and data back to the detail, as the system
		// would; this is what triggers the reload awaited next.
		shadowOf(detail).receiveResult(request.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		App.waitFor(() -> ((LinearLayout) detail.findViewById(R.id.linear_approver_container)).getChildAt(0)
				.findViewById(R.id.linear_result).getVisibility() == View.VISIBLE);
		// After the reload there is still exactly one approver row and the same attachment count,
		// so the reload replaces rows instead of appending to them.
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.linear_approver_container)).getChildCount());
		assertEquals(attachments, ((LinearLayout) detail.findViewById(R.id.linear_attach_container)).getChildCount());
		// Finished so that the list is the screen the caller goes back to.
		detail.finish();
	}
}
