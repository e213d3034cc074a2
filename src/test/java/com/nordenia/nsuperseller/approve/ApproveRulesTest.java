/*
 * Each test starts from a logged-in list and drives the edit, result or list screen into one
 * failing case. Going offline is done by clearing the active network info; a refused decision
 * comes from a status change made directly through the business layer; an unreachable server comes
 * from stopping the back end. Other logins replace the token behind the app's back. resultScreen
 * opens the decision screen from a detail's first approver row, the same way the result test does.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.ApproveEditActivity;
import com.nordenia.nsuperseller.activity.ApproveListActivity;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

/**
 * The rules that the approvals' jobs rest on: the required fields, no network, a failed or
 * refused call, and the re-login on an outdated token.
 */
@RunWith(RobolectricTestRunner.class)
public class ApproveRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aTitleATextAndAnApproverAreRequired() {
		ApproveListActivity list = Approve.list("lilei", "li123");
		ApproveEditActivity edit = Approve.create(list);
		// Fields are checked in order (title, content, approver), and each press reports only the
		// first one missing. Nothing is saved, so the list stays empty afterwards.
		Approve.navOne(edit);
		assertEquals(edit.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast());
		Approve.type(edit, "请假", "");
		Approve.navOne(edit);
		assertEquals(edit.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		Approve.type(edit, "请假", "周五请假一天");
		Approve.navOne(edit);
		assertEquals(edit.getString(R.string.no_approver), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		Approve.backTo(edit, list);
		assertEquals(0, Approve.count(list));
	}

	@Test
	public void withoutNetworkNothingIsDownloadedDeletedOrDecidedAndTheRedPointComesFromTheStore() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		Approve.backTo(Approve.write(list, "出差申请", "去苏州两天", true, "王强"), list);
		Approve.applyAs("hanmeimei", "han123", "报销", "2");
		// The applicant's own approval is opened before switching tabs, so that its nav action can
		// be tried once the network is gone.
		ApproveEditActivity mine = Approve.open(list, 0);
		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		Activity result = resultScreen(Approve.open(list, 0));

		// With no active network, both the agree press and the confirmed nav action stop at the
		// no-network toast and leave their screens open.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Approve.find(result.getWindow().getDecorView(), result.getString(R.string.agree)).performClick();
		assertEquals(result.getString(R.string.not_found_net), ShadowToast.getTextOfLatestToast());
		assertFalse(result.isFinishing());
		Approve.navOne(mine);
		Approve.confirm();
		assertEquals(mine.getString(R.string.not_found_net), ShadowToast.getTextOfLatestToast());
		assertFalse(mine.isFinishing());

		Approve.returnTo(list);
		Approve.loaded(list);
		// Offline, the waiting tab downloads nothing, so it is empty even though one approval is
		// waiting on the server.
		assertEquals(0, Approve.count(list));
		// the red point comes from the store by a check of its own, after the list's
		App.waitFor(() -> (list.getString(R.string.approve_by_me) + " ").equals(Approve.text(list, R.id.btn_approve_by_me)));
	}

	@Test
	public void aRefusedDecisionShowsTheServersMessageAndAnApprovalThatCantBeLoadedCloses() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		long id = Approve.applyAs("hanmeimei", "han123", "报销", "2");
		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		Activity result = resultScreen(Approve.open(list, 0));

		// the applicant calls it back to her drafts from her phone before the decision arrives
		String token = UserBiz.getInstanceUserBiz(list).login("hanmeimei", "han123", App.COMPANY_CODE).token;
		// The status change made through the business layer with the applicant's own token must
		// answer code 1; the approver's open screen still shows the earlier state.
		assertEquals(1, ApproveBiz.getInstanceApproveBiz(list).changeApproveStatus(token, id, 0).code);
		Approve.find(result.getWindow().getDecorView(), result.getString(R.string.agree)).performClick();
		// The toast must carry the text that the server returned, and the result screen stays open
		// for another try.
		App.waitFor(() -> "该审批已撤回".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(result.isFinishing());

		// the server can't be reached: the approval's screen has nothing to show and closes
		BackEnd.stop();
		Approve.rows(list).performItemClick(Approve.row(list, 0), 1, 0);
		ApproveEditActivity approval = App.next(list);
		App.waitFor(approval::isFinishing);
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheSaveOrDownloadGoesOn() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		// Logging in again makes the token the app holds outdated. The write that follows must
		// meet the refusal, log in again and still save the row. It leaves a new token both in
		// Global and in the shared preferences.
		String first = Global.getToken();
		UserBiz.getInstanceUserBiz(list).login("lilei", "li123", App.COMPANY_CODE);
		Approve.backTo(Approve.write(list, "出差申请", "去苏州两天", true, "王强"), list);
		assertEquals(1, Approve.count(list));
		String second = Global.getToken();
		assertNotEquals(first, second);
		assertEquals(second, list.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE).getString("prefer_token", null));

		// The same is done from the application context before the download: the waiting tab still
		// loads the one approval, and the token has changed once more.
		UserBiz.getInstanceUserBiz(RuntimeEnvironment.getApplication()).login("lilei", "li123", App.COMPANY_CODE);
		Approve.applyAs("hanmeimei", "han123", "报销", "2");
		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		assertEquals(1, Approve.count(list));
		assertEquals("报销", Approve.item(list, 0).title);
		assertNotEquals(second, Global.getToken());
	}

	/** On the approval's screen, the approver's approve button: the result screen. */
	private static Activity resultScreen(ApproveEditActivity detail) {
		((LinearLayout) detail.findViewById(R.id.linear_approver_container)).getChildAt(0).findViewById(R.id.btn_approve).performClick();
		// The start is only recorded, so the recorded intent is opened here as the result screen.
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		return App.open(new Intent(request.intent));
	}
}
